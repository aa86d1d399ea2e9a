/*
 * Works the documents module from the main screen: the list, delete with the document's photos,
 * adding a document, realizing an order and the guards before a new document. The setup seeds one
 * client, one item and an order ZA/1 with one line of quantity 2. openModule reaches the module
 * either through the new-document menu item or through the drawer selection, and builds the host
 * from the intent the main screen starts. The tests then drive the list's selection actions and
 * dialogs, run TransactionActivity from the intent the module starts, and check what it writes to
 * dokumenty, pozycje, konfig and the files.
 */
package fragments;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import activities.DetailsActivity;
import activities.FragmentHostActivity;
import activities.MainActivity;
import activities.TransactionActivity;
import activities.TransactionActivityTest;
import app.dialog.DocumentRealizationDialog;
import app.io.FileNames;
import data.AppDatabase;
import data.DocumentType;

/**
 * The documents module as the main screen opens it: the list, delete, realize and the new document
 * guards; and the items tab of the document details.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    private Context context;
    private AppDatabase database;
    /**
     * The _id of the seeded order. The list's item ids and the realization extra are compared
     * against it.
     */
    private long documentId;

    @Before
    public void fillDatabase() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
        database.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES (?, ?, ?)", "K1", "Client 1", "Client 1");
        database.execute("INSERT INTO towary (id, skrot, nazwa, vatstawka, cena, stan) VALUES (?, ?, ?, ?, ?, ?)", "T1", "Tea", "Green tea", 23, 10, 20);
        // The seeded order is ZA number 1 for K1 as client, payer and buyer, with flagi 0.
        database.execute("INSERT INTO dokumenty (id, typ, numer, idklienta, idplatnika, idnabywcy, flagi, utworzony) VALUES (?, ?, ?, ?, ?, ?, ?, datetime('now', 'localtime'))",
                "ZA/1", "ZA", 1, "K1", "K1", "K1", 0);
        documentId = database.queryLong("SELECT _id FROM dokumenty WHERE id = ?", "ZA/1");
        long itemId = database.queryLong("SELECT _id FROM towary WHERE id = ?", "T1");
        // One line of quantity 2 at net price 10, gross price 12.3 and VAT rate 23. The
        // realization tests expect that quantity to carry over.
        database.execute("INSERT INTO pozycje (uiddokumentu, uidtowaru, ilosc, cena, cenan, cenab, vatstawka) VALUES (?, ?, ?, ?, ?, ?, ?)",
                documentId, itemId, 2, 10, 10, 12.3, 23);
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    /** Opens the documents module from the drawer's target, as MainActivity.selectModule does. */
    private FragmentHostActivity openModule(boolean autorun) throws Exception {
        // With autorun the main screen's new-document menu item is clicked; otherwise the drawer
        // selection for the documents module is made. Either way the started intent has to name
        // DocumentsFragment2.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (autorun)
            shadowOf(main).clickMenuItem(R.id.menu_item_modules_documents_new);
        else
            main.selectModule((android.support.design.widget.NavigationView) main.findViewById(R.id.navigation), R.id.menu_item_modules_documents);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("fragments.DocumentsFragment2", intent.getStringExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME"));
        return Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
    }

    /**
     * The module's fragment lives in the host's content_primary container.
     */
    private static DocumentsFragment2 module(FragmentHostActivity host) {
        return (DocumentsFragment2) host.getSupportFragmentManager().findFragmentById(R.id.content_primary);
    }

    /**
     * Idles the main looper first, so that a dialog committed by a menu action or a click is
     * attached before it is looked up by tag.
     */
    private static DialogFragment dialog(DocumentsFragment2 fragment, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aSavedDocumentShowsAndDeleteRemovesItWithItsLines() throws Exception {
        FragmentHostActivity host = openModule(false);
        DocumentsFragment2 fragment = module(host);
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 1);
        assertEquals(documentId, list.getAdapter().getItemId(0));
        // The photo folder is named after the database file's base name. Files for document ZA/1
        // start with "ZA.1.", while "ZA.12.jpg" shares the text "ZA.1" but belongs to another
        // number.
        File photos = context.getExternalFilesDir("photos/" + FileNames.getBaseName(database.getFileName()) + "/document");
        for (String name : new String[] {"ZA.1.jpg", "ZA.1.T1.jpg", "ZA.12.jpg"})
            assertTrue(new File(photos, name).createNewFile());

        selectFirstRow(list);
        assertTrue(tapSelectionAction(fragment.getView().getRootView(), R.id.menu_item_remove));
        // Confirming the remove dialog deletes the document and its line. It also deletes both of
        // its photos and leaves "ZA.12.jpg" in place.
        fragment.onButtonClick(dialog(fragment, "dialog:remove"), DialogInterface.BUTTON_POSITIVE);
        waitForRows(list, 0);
        assertEquals(0, database.queryInt("SELECT count(*) FROM dokumenty"));
        assertEquals(0, database.queryInt("SELECT count(*) FROM pozycje"));
        assertFalse(new File(photos, "ZA.1.jpg").exists());
        assertFalse(new File(photos, "ZA.1.T1.jpg").exists());
        assertTrue(new File(photos, "ZA.12.jpg").exists());
    }

    @Test
    public void aDocumentAddedFromTheModuleIsSavedWithItsLine() throws Exception {
        // The profile allows FK and PR, so the add button asks for the type in the "dialog:create"
        // dialog.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("document-types", "FK, PR").commit();
        FragmentHostActivity host = openModule(false);
        DocumentsFragment2 fragment = module(host);

        // the add button asks for the type; the editor gets a client and a line, and is saved
        View fab = host.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        pickType(fragment, "dialog:create", DocumentType.FK);
        // The editor is started for a result, so it is read from the results queue, not the plain
        // started-activity queue.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        TransactionActivity editor = Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
        TransactionActivityTest.pickFirstClient(editor);
        TransactionActivityTest.enterLine(editor, 1, "3");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("K1", database.queryString("SELECT idklienta FROM dokumenty WHERE typ = ?", "FK"));
        // the first invoice takes number 1 and the counter moves on
        assertEquals(1, database.queryInt("SELECT numer FROM dokumenty WHERE typ = ?", "FK"));
        assertEquals(2, database.queryInt("SELECT nrfk FROM konfig"));
        // A successful save leaves no recovery file behind.
        assertFalse(new File(context.getFilesDir(), "recovery/default.bin").exists());
        assertEquals(3, database.queryInt("SELECT ilosc FROM pozycje WHERE uiddokumentu = (SELECT _id FROM dokumenty WHERE typ = ?)", "FK"));
        // The list then shows the seeded order and the new invoice, 2 rows in all.
        waitForRows((RecyclerView) host.findViewById(R.id.list), 2);
    }

    @Test
    public void realizingAnOrderSavesItsLinesAsTheNewTypeAndRemovesIt() throws Exception {
        // The profile turns on order realization, lets ZA documents be removed, and removes the
        // order together with its reservation.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putInt("order-realization", 1)
                .putString("removable-types", "ZA").putBoolean("order-reservation-removal", true).commit();
        FragmentHostActivity host = openModule(false);
        DocumentsFragment2 fragment = module(host);
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 1);

        selectFirstRow(list);
        assertTrue(tapSelectionAction(fragment.getView().getRootView(), R.id.menu_item_realize));
        DialogFragment realization = dialog(fragment, "dialog:realize");
        assertNotNull(realization);
        fragment.onButtonClick(realization, DialogInterface.BUTTON_POSITIVE);

        // Confirming the realize dialog starts the editor as FK, with the order's _id passed as
        // REALIZATION_ID.
        Intent editor = shadowOf(host).getNextStartedActivity();
        assertEquals("activities.TransactionActivity", editor.getComponent().getClassName());
        assertEquals(DocumentType.FK, editor.getSerializableExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE"));
        assertEquals(documentId, editor.getLongExtra("com.mayer.esale3.b2b.extra.REALIZATION_ID", -1));

        // the editor builds the new document from the order, which goes with its reservation once
        // the document is saved
        TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class, editor).setup().get();
        // Opening the editor does not remove the order yet. It goes only when the new document is
        // saved, after which no ZA is left and the FK line has the order's quantity of 2.
        assertEquals(1, database.queryInt("SELECT count(*) FROM dokumenty WHERE typ = ?", "ZA"));
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, database.queryInt("SELECT count(*) FROM dokumenty WHERE typ = ?", "ZA"));
        assertEquals(2, database.queryInt("SELECT ilosc FROM pozycje WHERE uiddokumentu = (SELECT _id FROM dokumenty WHERE typ = ?)", "FK"));
    }

    @Test
    public void realizingAtAChosenPriceKeepsTheOrdersTermsOverTheClients() throws Exception {
        // The client's terms (rabat 5, numerceny 1, typplat P, dniplat 14) differ from the order's
        // (rabat 0, numerceny 2, typplat G, dniplat 7), so the saved FK shows which source won.
        database.execute("UPDATE klienci SET rabat = 5, numerceny = 1, typplat = 'P', dniplat = 14");
        database.execute("UPDATE dokumenty SET rabat = 0, numerceny = 2, typplat = 'G', dniplat = 7");
        FragmentHostActivity host = openModule(false);
        DocumentsFragment2 fragment = module(host);
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 1);

        selectFirstRow(list);
        assertTrue(tapSelectionAction(fragment.getView().getRootView(), R.id.menu_item_realize));
        DocumentRealizationDialog realization = (DocumentRealizationDialog) dialog(fragment, "dialog:realize");
        ((Spinner) realization.getView().findViewById(R.id.cmbPriceNumber)).setSelection(8);
        assertEquals(3, realization.getSelectedPriceValue());
        fragment.onButtonClick(realization, DialogInterface.BUTTON_POSITIVE);

        Intent editor = shadowOf(host).getNextStartedActivity();
        TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class, editor).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen price 3 overrides both the order and the client. The discount 0 and the 7
        // payment days come from the order, not from the client's 5 and 14.
        assertEquals(3, database.queryInt("SELECT numerceny FROM dokumenty WHERE typ = ?", "FK"));
        assertEquals(0, database.queryInt("SELECT rabat FROM dokumenty WHERE typ = ?", "FK"));
        assertEquals(7, database.queryInt("SELECT dniplat FROM dokumenty WHERE typ = ?", "FK"));
    }

    @Test
    public void newDocumentFromTheMainMenuStartsAtOnceUnlessARecoveryFileWaits() throws Exception {
        // With FK as the only allowed type, the new-document menu item opens the editor at once
        // without asking for a type.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("document-types", "FK").commit();
        FragmentHostActivity host = openModule(true);
        Intent editor = shadowOf(host).getNextStartedActivity();
        assertEquals("activities.TransactionActivity", editor.getComponent().getClassName());
        assertEquals(DocumentType.FK, editor.getSerializableExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE"));

        // A waiting recovery file blocks the floating button. No editor is started, and the
        // unrecovered-document snackbar explains why.
        File recovery = new File(context.getFilesDir(), "recovery/default.bin");
        recovery.getParentFile().mkdirs();
        assertTrue(recovery.createNewFile());
        module(host).onFabClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(snackbarTexts(host.getWindow().getDecorView()).contains(context.getString(R.string.toast_document_unrecovered)));
    }

    @Test
    public void detailsOfADocumentShowItsLines() throws Exception {
        FragmentHostActivity host = openModule(false);
        DocumentsFragment2 fragment = module(host);
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 1);
        selectFirstRow(list);
        assertTrue(tapSelectionAction(fragment.getView().getRootView(), R.id.menu_item_details));
        // The details screen is started with DETAILS set to 2 for a document, and the DATA bundle
        // carries the document type under "esale:OBJECT".
        Intent details = shadowOf(host).getNextStartedActivity();
        assertEquals(2, details.getIntExtra("com.mayer.esale3.b2b.extra.DETAILS", -1));
        assertEquals(DocumentType.ZA, details.getBundleExtra("com.mayer.esale3.b2b.extra.DATA").getSerializable("esale:OBJECT"));

        // the items tab of the details screen
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        // The items tab is a BasketItemsFragment whose list has to show the order's single line.
        waitForRows((RecyclerView) findFragment(activity, BasketItemsFragment.class).getView().findViewById(R.id.list), 1);
    }

}
