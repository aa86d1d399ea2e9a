/*
 * Drives TransactionActivity under Robolectric the way a user would. Each test starts an editor
 * through the Screens helpers or from a captured Intent, adds lines by tapping a page row and
 * saving the line dialog, and then checks the activity's result, its session document or the rows
 * written to the database. fillDatabase opens the shared AppDatabase singleton and seeds one
 * client K1 and one product T1 before every test, and closeDatabase closes it afterwards. The
 * helpers page, rows and enterLine each idle the main looper after a UI action, so posted work,
 * loaded rows and shown dialogs are visible before the next lookup.
 */
package activities;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import fragments.DocumentsFragment2;
import fragments.HistoryFragment;

import data.AppDatabase;
import data.DocumentType;
import data.SalesDocument;

/**
 * The document editor as the user starts it (a client's row, the documents module's add button or
 * row, a history document): lines added and edited through the line dialog, the save with
 * validation and numbering, and the recovery file.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionActivityTest {

    /**
     * The application context; it also gives the files directory for the recovery path and
     * resolves the validator's string.
     */
    private Context context;
    private AppDatabase database;
    /**
     * Recovery file path under the app's files directory; the leave test expects it to be gone
     * after a confirmed discard.
     */
    private File recovery;

    @Before
    public void fillDatabase() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        // If openDefault fails, the test stops here rather than running every later step against a
        // closed database.
        assertTrue(database.openDefault(context));
        // The only client, K1, which startNew passes to most editors and which is the single row
        // the client picker shows.
        database.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES (?, ?, ?)", "K1", "ACME", "Acme Ltd");
        // The only product, T1, so the merchandise page has exactly one row and a tap at position
        // 0 always hits it.
        database.execute("INSERT INTO towary (id, skrot, nazwa, jm, vatstawka, cena, stan) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "T1", "PEN", "Blue pen", "pcs", 23, 2.5, 100);
        recovery = new File(context.getFilesDir(), "recovery/default.bin");
    }

    @After
    public void closeDatabase() {
        // Closes the singleton after each test so the next @Before opens it afresh.
        database.close();
    }

    private static TransactionActivity start(Intent intent) {
        // setup() runs create, start, resume and visible, so the pager and its pages exist when
        // this returns.
        return Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
    }

    private static TransactionActivity startNew(String client) throws InterruptedException {
        // Screens.newDocument builds the editor for a new FK document; a null client leaves the
        // header empty, which the validator and picker tests rely on.
        return newDocument(DocumentType.FK, client).get();
    }

    /** The list of the pager's page at the position. */
    private static RecyclerView page(TransactionActivity activity, int position) throws InterruptedException {
        // Pages are found by the tag android:switcher:<pager id>:<position>; a page not yet
        // created gives null and the next line fails.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return rows((RecyclerView) page.getView().findViewById(R.id.list));
    }

    /** The list once its rows are loaded and laid out. */
    private static RecyclerView rows(RecyclerView list) throws InterruptedException {
        // Rows load asynchronously, so the loop sleeps 50 ms and drains the main looper up to 100
        // times, about five seconds, and stops at the first non-empty adapter; a list still empty
        // after that is returned as it is.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Views are not laid out on their own here, so without this measure and 480x800 layout
        // findViewHolderForAdapterPosition would find no holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Taps the first row of the page, types the quantity in the line dialog and saves the line. */
    public static void enterLine(TransactionActivity activity, int position, String quantity) throws InterruptedException {
        // Position 1 is the merchandise page and position 2 the document's own lines, so the same
        // helper either adds a product or edits the first existing line.
        page(activity, position).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Idling lets the tap's posted fragment transaction add dialog:item before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog:item")).getView();
        ((EditText) dialog.findViewById(R.id.quantity)).setText(quantity);
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_save, 0);
        // Drains the save so the line is in the session document before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedDocumentIsReopenedAndItsQuantityChanged() throws Exception {
        // The first editor stores a document with one line of quantity 2, the document the
        // documents module will list.
        TransactionActivity first = startNew("K1");
        enterLine(first, 1, "2");
        shadowOf(first).clickMenuItem(R.id.menu_item_save);
        // With a single stored document this returns its row id, which the edit intent must carry.
        long oid = database.queryInt("SELECT _id FROM dokumenty");

        // a tap on the document in the documents module, and yes to editing it
        ActivityController<FragmentHostActivity> documents = startModule(R.id.menu_item_modules_documents, DocumentsFragment2.class.getName());
        RecyclerView list = documents.get().findViewById(R.id.list);
        // Screens.waitForRows waits for the one stored document before the tap.
        waitForRows(list, 1);
        // A tap on a stored document asks whether to edit it; button1 of dialog:edit is the
        // confirming answer.
        tapFirstRow(list);
        ((DialogFragment) module(documents.get()).getChildFragmentManager().findFragmentByTag("dialog:edit"))
                .getView().findViewById(R.id.button1).performClick();
        // The editor's intent is taken from the shadow instead of being launched, so the test
        // starts the editor itself.
        Intent editor = shadowOf(documents.get()).getNextStartedActivity();
        assertEquals(oid, editor.getLongExtra("com.mayer.esale3.b2b.extra.DOCUMENT_ID", -1));
        // the list goes behind the editor, and doesn't reload when the test closes the database
        documents.pause().stop();
        TransactionActivity activity = start(editor);
        // Position 2 lists the stored line, so typing 5 replaces the quantity 2 rather than adding
        // a second line.
        enterLine(activity, 2, "5");
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Saving an edited document updates it in place: still one row, still numer 1, and the
        // single pozycje row holds 5.
        assertEquals(1, database.queryInt("SELECT count(*) FROM dokumenty"));
        assertEquals(1, database.queryInt("SELECT numer FROM dokumenty"));
        assertEquals(5, database.queryInt("SELECT ilosc FROM pozycje"));
    }

    @Test
    public void documentWithoutClientIsRefusedWithTheValidatorMessage() throws Exception {
        // No client, so saving has to fail validation.
        TransactionActivity activity = startNew(null);
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        // Idling lets the validation dialog be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog:validation");
        String message = ((TextView) dialog.getView().findViewById(R.id.txtField1)).getText().toString();
        // Only the missing-client string has to appear somewhere in txtField1, so contains is used
        // rather than equality.
        assertTrue(message, message.contains(context.getString(R.string.toast_no_selection_client)));
        // A refused save keeps the editor open and writes no document row.
        assertFalse(activity.isFinishing());
        assertEquals(0, database.queryInt("SELECT count(*) FROM dokumenty"));
    }

    /** Taps the client field of the header and picks the first client of the picker. */
    public static void pickFirstClient(TransactionActivity activity) throws InterruptedException {
        // The header's client field starts the picker for a result, and the picker is built from
        // that very intent.
        activity.findViewById(R.id.txtPrimaryEntityName).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(FragmentHostActivity.class, pick).setup().get();
        // The first picker row is K1, the only client; the tap picks it and finishes the picker.
        rows((RecyclerView) picker.findViewById(R.id.list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(picker.isFinishing());

        // Results are not routed between activities here, so the picker's result code and intent
        // are handed to the editor by hand, with the original intent identifying the request.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clientPickedInTheHeaderIsSetAndChecked() throws Exception {
        TransactionActivity activity = startNew(null);
        pickFirstClient(activity);
        // The pick sets clientId and the header shows nazwa1; the absence of dialog:validation
        // shows the picked client raised no validator message.
        assertEquals("K1", activity.getSession().getDocument().clientId);
        assertEquals("Acme Ltd", ((TextView) activity.findViewById(R.id.txtPrimaryEntityName)).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog:validation"));
    }

    @Test
    public void leavingAsksFirstAndDiscardsTheDocument() throws Exception {
        TransactionActivity activity = startNew("K1");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog:abort")).getView().findViewById(R.id.button1).performClick();
        // A confirmed leave cancels, finishes the editor and deletes the recovery file.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertFalse(recovery.exists());
    }

    @Test
    public void theProfilesLeaveLockKeepsTheDocumentOpen() throws Exception {
        // The profile's document-leave-lock is committed before the editor is created.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putBoolean("document-leave-lock", true).commit();
        TransactionActivity activity = startNew("K1");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // With the lock on, back shows no abort dialog and does not finish the editor.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog:abort"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void documentLeftByACrashComesBackFromTheRecoveryFile() throws Exception {
        // A line with quantity 4 is entered and the editor is then abandoned without save or back.
        enterLine(startNew("K1"), 1, "4");
        // the first editor is gone without saving; the app's start opens it again
        Intent editor = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        // The first activity MainActivity starts has to be the editor, which is then started from
        // that intent.
        assertEquals(TransactionActivity.class.getName(), editor.getComponent().getClassName());
        TransactionActivity activity = start(editor);
        SalesDocument document = activity.getSession().getDocument();
        // The restored document keeps client K1 and the quantity 4, and position 2 lists that one
        // line.
        assertEquals("K1", document.clientId);
        assertEquals(4, document.getItems().get(0).quantity, 0.001);
        assertEquals(1, page(activity, 2).getAdapter().getItemCount());
    }

    @Test
    public void copyFromAHistoryDocumentBringsItsLines() throws Exception {
        TransactionActivity first = startNew("K1");
        enterLine(first, 1, "6");
        shadowOf(first).clickMenuItem(R.id.menu_item_save);
        // The save also wrote historia_dokumenty_list; its row's _id reads the history record
        // back, and the record must exist.
        data.PlaceRecord history = database.getDocumentHistory(database.queryInt("SELECT _id FROM historia_dokumenty_list"));
        assertNotNull(history);

        // the history document selected in the history module, a new document from it
        FragmentHostActivity screen = openModule(R.id.menu_item_modules_history, HistoryFragment.class.getName());
        RecyclerView list = screen.findViewById(R.id.list);
        waitForRows(list, 1);
        // Screens.selectFirstRow selects the history document so its selection actions are
        // offered.
        selectFirstRow(list);
        // The assertion fails if the create-document action could not be tapped.
        assertTrue(tapSelectionAction(module(screen).getView().getRootView(), R.id.menu_item_create_document));
        // FK is picked in dialog:create, and the editor the module starts is then created from its
        // intent.
        pickType(module(screen), "dialog:create", DocumentType.FK);
        TransactionActivity activity = start(shadowOf(screen).getNextStartedActivity());
        // The new document copies the single history line with its quantity 6.
        assertEquals(1, activity.getSession().getDocument().getItems().size());
        assertEquals(6, activity.getSession().getDocument().getItems().get(0).quantity, 0.001);
    }

    @Test
    public void warehousePickedInTheHeaderIsStoredOnTheDocument() throws Exception {
        // A warehouse M2, the only row of magazyny, so it is the first row of the warehouse
        // picker.
        database.execute("INSERT INTO magazyny (id, skrot, nazwa1) VALUES (?, ?, ?)", "M2", "SHOP", "Shop warehouse");
        // An MW document with no party, so the header field is empty until the pick.
        TransactionActivity activity = newDocument(DocumentType.MW, null).get();
        // on a warehouse document the party field opens WarehouseSelectFragment (request 4)
        pickFirstClient(activity);
        enterLine(activity, 1, "2");

        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The warehouse id is stored in idklienta, the column that holds the client on other
        // types.
        assertEquals("M2", database.queryString("SELECT idklienta FROM dokumenty WHERE typ = ?", "MW"));
    }

    @Test
    public void typeChosenInTheHeaderIsTheTypeOfTheSavedDocument() throws Exception {
        TransactionActivity activity = startNew("K1");
        enterLine(activity, 1, "3");
        // Change type opens dialog:typeChange inside the header page, position 0, so it is found
        // through that page's child fragment manager.
        shadowOf(activity).clickMenuItem(R.id.menu_item_change_type);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment header = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        ListView types = ((DialogFragment) header.getChildFragmentManager()
                .findFragmentByTag("dialog:typeChange")).getView().findViewById(R.id.list);
        // The list is searched for the item equal to DocumentType.PR; if none matches, position
        // stays 0 and the first type is clicked.
        int position = 0;
        for (int i = 0; i < types.getAdapter().getCount(); i++)
            if (types.getAdapter().getItem(i) == DocumentType.PR) position = i;
        types.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved row for K1 has typ PR, not the FK it started with.
        assertEquals("PR", database.queryString("SELECT typ FROM dokumenty WHERE idklienta = ?", "K1"));
    }

    @Test
    public void suspendedDocumentIsStoredWithTheSuspendedFlag() throws Exception {
        TransactionActivity activity = startNew("K1");
        enterLine(activity, 1, "1");
        // Suspend comes before save; masking flagi with 8 gives 8 when that bit is set, whatever
        // the other bits hold.
        shadowOf(activity).clickMenuItem(R.id.menu_item_suspend);
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(8, database.queryInt("SELECT flagi & 8 FROM dokumenty WHERE idklienta = ?", "K1"));
    }
}
