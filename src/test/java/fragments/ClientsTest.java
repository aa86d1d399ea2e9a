/*
 * Works the clients module end to end. The main screen's drawer opens the client list, and the
 * floating button starts the client editor. The tests then check the editor's validation, its
 * payer picker, its VIES tax-number check and what it writes to klienci, along with the details
 * screen reached from the list. Each screen is a separate activity built from the intent that the
 * previous one started. Results are passed back by hand with receiveResult, and the list and
 * dialog states are polled while the main looper is drained. The default ProxySelector is saved on
 * construction and restored after each test, because the VIES test routes connections through its
 * own server.
 */
package fragments;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Locale;

import activities.ClientCreatorActivity;
import activities.DetailsActivity;
import activities.FragmentHostActivity;
import activities.MainActivity;
import app.dialog.MessageDialog;
import data.AppDatabase;
import net.standin.ViesServer;

/**
 * The clients module as the main screen opens it: the list, the editor with its pickers and its
 * VIES check, and the client's details.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /**
     * Extra key under which the editor and the payer picker return the rowid of the client they
     * produced or picked.
     */
    private static final String ROWID = "com.mayer.esale3.b2b.extra.ROWID";

    private Context context;
    private AppDatabase database;
    private FragmentHostActivity host;
    private ClientListFragment list;
    /**
     * Captured before any test runs so that close can undo the ProxySelector.setDefault call in
     * the VIES test. Without it, later tests in the same JVM would keep using that test's
     * selector.
     */
    private final ProxySelector proxy = ProxySelector.getDefault();

    @Before
    public void openClients() throws Exception {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        // Both rows use the role bits listed above: K1's rola 5 is 1 + 4 (recipient and payer),
        // while K2's rola 1 is recipient only. So the payer picker expects only K1.
        assertTrue(database.openDefault(context));
        // roles: 1 recipient, 4 payer, 8 buyer
        database.execute("INSERT INTO klienci (id, skrot, nazwa1, telefon, email, rola, uwagi) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "K1", "Alpha", "Alpha Trade", "555-0101", "alpha@example.com", 5, "Pays late");
        database.execute("INSERT INTO klienci (id, skrot, nazwa1, rola) VALUES (?, ?, ?, ?)", "K2", "Beta", "Beta Shop", 1);

        // The module is opened the way a user does it. Clicking the clients item in the drawer
        // makes MainActivity start an activity, and that intent has to name ClientListFragment.
        // The host is then built from that same intent.
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.navigation);
        idle();
        assertTrue(findItemView(navigation, R.id.menu_item_modules_clients).performClick());
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ClientListFragment.class.getName(), intent.getStringExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME"));
        host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        list = (ClientListFragment) find(host, ClientListFragment.class);
        // Waits until both seeded clients are loaded before any test runs.
        waitForRows(host, 2);
    }

    @After
    public void close() {
        ProxySelector.setDefault(proxy);
        database.close();
    }

    @Test
    public void aClientAddedInTheEditorIsInTheListAndTheDatabase() throws Exception {
        host.findViewById(R.id.fab).performClick();
        Intent request = shadowOf(host).getNextStartedActivity();
        // The floating button starts the editor, and the editor is built from the exact intent
        // that the list sent.
        ClientCreatorActivity editor = Robolectric.buildActivity(ClientCreatorActivity.class, request).setup().get();
        ((EditText) editor.findViewById(R.id.txtId)).setText("K9");
        ((EditText) editor.findViewById(R.id.txtName1)).setText("Gamma Ltd");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        waitUntilFinishing(editor);

        // On save the editor finishes with RESULT_OK and returns the new row's rowid. The query
        // checks that this rowid belongs to K9, carries its name and has nowy set to 1.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        long rowid = result.getLongExtra(ROWID, -1L);
        assertEquals("Gamma Ltd", database.queryString("SELECT nazwa1 FROM klienci WHERE rowid = ? AND id = 'K9' AND nowy = 1", rowid));

        // The result is passed back to the list by hand. The list then shows the stored-client
        // snackbar and reloads to 3 rows.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, result);
        assertSnackbar(host, R.string.toast_client_stored);
        waitForRows(host, 3);
    }

    @Test
    public void theEditorRefusesAMissingNameAndATakenId() throws Exception {
        host.findViewById(R.id.fab).performClick();
        ClientCreatorActivity editor = Robolectric.buildActivity(ClientCreatorActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.txtId)).setText("K1");
        // With an id but no name, saving stops at the name check first.
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertSnackbar(editor, R.string.toast_no_name);

        ((EditText) editor.findViewById(R.id.txtName1)).setText("Another Alpha");
        // Once a name is given, the id K1 is refused because a client already uses it. The editor
        // stays open and klienci still holds only the 2 seeded rows.
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertSnackbar(editor, R.string.toast_id_invalid);
        assertFalse(editor.isFinishing());
        assertEquals(2, database.queryInt("SELECT count(*) FROM klienci"));
    }

    @Test
    public void thePayerIsPickedFromThePayersOnly() throws Exception {
        host.findViewById(R.id.fab).performClick();
        ClientCreatorActivity editor = Robolectric.buildActivity(ClientCreatorActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The payer field opens PartnerPickerFragment in a new host instead of editing in place.
        editor.findViewById(R.id.cmbPayer).performClick();
        Intent request = shadowOf(editor).getNextStartedActivity();
        assertEquals(PartnerPickerFragment.class.getName(), request.getStringExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME"));

        FragmentHostActivity picker = Robolectric.buildActivity(FragmentHostActivity.class, request).setup().get();
        // Only K1 has the payer bit, so the picker shows a single row.
        RecyclerView rows = waitForRows(picker, 1);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Clicking the row finishes the picker at once, and its result carries K1's rowid under
        // the same extra key.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(database.queryLong("SELECT rowid FROM klienci WHERE id = 'K1'"), result.getLongExtra(ROWID, -1L));

        // Fed back to the editor, the picked payer is shown by its nazwa1. After saving, it is
        // stored as idplatnika of the new client.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("Alpha Trade", ((TextView) editor.findViewById(R.id.cmbPayer)).getText().toString());
        ((EditText) editor.findViewById(R.id.txtId)).setText("K9");
        ((EditText) editor.findViewById(R.id.txtName1)).setText("Gamma Ltd");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        waitUntilFinishing(editor);
        assertEquals("K1", database.queryString("SELECT idplatnika FROM klienci WHERE id = 'K9'"));
    }

    @Test
    public void detailsShowTheClientsCards() throws Exception {
        RecyclerView rows = host.findViewById(R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Row 0 is K1, whose texts appear on the details screen below. The long press selects it
        // so that the details action can use the selection.
        assertTrue(rows.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        assertTrue(tapSelectionAction(list.getView().getRootView(), R.id.menu_item_details));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The details screen is started with DETAILS set to 4 for a client.
        assertEquals(4, intent.getIntExtra("com.mayer.esale3.b2b.extra.DETAILS", -1));

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        idle();
        // Collects every text on the details screen, so the check does not depend on which card
        // shows a field. The whole list is used as the failure message.
        ArrayList<String> texts = texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Alpha"));
        assertTrue(texts.toString(), texts.contains("555-0101"));
        assertTrue(texts.toString(), texts.contains("alpha@example.com"));
        // the remarks row shows the remarks
        assertTrue(texts.toString(), texts.contains("Pays late"));
    }

    @Test
    public void theViesCheckFillsTheNameOfAValidNumberAndRefusesAnUnknownOne() throws Exception {
        // Registers one trader for PL with a name and a two-line address, and makes the default
        // ProxySelector send connections to this server.
        ViesServer vies = new ViesServer();
        vies.addTrader("PL", "5260250274", "ACME SP. Z O.O.", "UL. DLUGA 5\n00-950 WARSZAWA");
        ProxySelector.setDefault(vies.selector());

        host.findViewById(R.id.fab).performClick();
        ClientCreatorActivity editor = Robolectric.buildActivity(ClientCreatorActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ClientEditorFragment fragment = (ClientEditorFragment) find(editor, ClientEditorFragment.class);
        Spinner country = editor.findViewById(R.id.cmbCountry);
        // Selects Poland by scanning the country spinner's Locale items for the country code PL.
        for (int i = 0; i < country.getCount(); i++)
            if ("PL".equals(((Locale) country.getItemAtPosition(i)).getCountry()))
                country.setSelection(i);
        ((EditText) editor.findViewById(R.id.txtTin)).setText("526-025-02-74");
        shadowOf(editor).clickMenuItem(R.id.menu_item_validate_tin);
        // Polls up to 100 times at 50 ms for the result dialog, because the request runs off the
        // main thread.
        MessageDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            idle();
            dialog = (MessageDialog) fragment.getChildFragmentManager().findFragmentByTag("dialog:viesResult");
        }
        assertNotNull(dialog);
        assertTrue(texts(dialog.getDialog().getWindow().getDecorView()).toString().contains("ACME SP. Z O.O."));
        // The neutral button copies the found data into the form. The address "UL. DLUGA 5\n00-950
        // WARSZAWA" is split into its first line for the street, then "00-950" as the zip code and
        // "WARSZAWA" as the city.
        fragment.onButtonClick(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("ACME SP. Z O.O.", ((EditText) editor.findViewById(R.id.txtName1)).getText().toString());
        assertEquals("UL. DLUGA 5", ((EditText) editor.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("00-950", ((EditText) editor.findViewById(R.id.txtZipCode)).getText().toString());
        assertEquals("WARSZAWA", ((EditText) editor.findViewById(R.id.txtCity)).getText().toString());

        ((EditText) editor.findViewById(R.id.txtTin)).setText("1234563218");
        shadowOf(editor).clickMenuItem(R.id.menu_item_validate_tin);
        idle();
        for (int i = 0; i < 100 && fragment.getChildFragmentManager().findFragmentByTag("dialog:viesRequest") != null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertSnackbar(editor, R.string.toast_tax_number_not_found);
        vies.close();
    }

    @Test
    public void aTaxNumberWithDotsIsSaved() throws Exception {
        host.findViewById(R.id.fab).performClick();
        ClientCreatorActivity editor = Robolectric.buildActivity(ClientCreatorActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        Spinner country = editor.findViewById(R.id.cmbCountry);
        for (int i = 0; i < country.getCount(); i++)
            if ("PL".equals(((Locale) country.getItemAtPosition(i)).getCountry()))
                country.setSelection(i);
        ((EditText) editor.findViewById(R.id.txtId)).setText("K9");
        ((EditText) editor.findViewById(R.id.txtName1)).setText("Gamma Ltd");
        ((EditText) editor.findViewById(R.id.txtTin)).setText("526.025.02.74");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        idle();
        assertFalse(snackbarTexts(editor.getWindow().getDecorView()).contains(context.getString(R.string.toast_tax_number_invalid)));
        waitUntilFinishing(editor);
        assertEquals("526.025.02.74", database.queryString("SELECT nip FROM klienci WHERE id = 'K9'"));
    }

    @Test
    public void editingAClientKeepsItsRoute() throws Exception {
        // K1, the first row, gets route R2 and is marked new, and K2 gets R1. Saving K1 unchanged
        // from the editor has to leave R2 in place rather than take another row's route.
        database.execute("UPDATE klienci SET trasa = 'R2', nowy = 1 WHERE id = 'K1'");
        database.execute("UPDATE klienci SET trasa = 'R1' WHERE id = 'K2'");
        selectFirstRow(host.findViewById(R.id.list));
        assertTrue(tapSelectionAction(list.getView().getRootView(), R.id.menu_item_edit));
        ClientCreatorActivity editor = Robolectric.buildActivity(ClientCreatorActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        waitUntilFinishing(editor);
        assertEquals("R2", database.queryString("SELECT trasa FROM klienci WHERE id = 'K1'"));
    }

    /**
     * Returns the first fragment of the given type that the activity's support fragment manager
     * holds. It fails with the type's name if there is none.
     */
    private static Fragment find(android.support.v4.app.FragmentActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return fragment;
        throw new AssertionError(type.getName());
    }

    /**
     * Same polling as in the other list tests: up to 100 passes of 50 ms, idling the main looper
     * each time. It returns the list so callers can lay it out and click rows.
     */
    private static RecyclerView waitForRows(Activity activity, int count) throws InterruptedException {
        RecyclerView rows = activity.findViewById(R.id.list);
        for (int i = 0; i < 100 && rows.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(count, rows.getAdapter().getItemCount());
        return rows;
    }

    /**
     * Saving can finish the activity after background work, so the check polls isFinishing the
     * same way before asserting it.
     */
    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Gathers the text of every view with the snackbar text id in the activity's window. The
     * expected message has to be one of them, and the gathered texts are shown if it is not.
     */
    private void assertSnackbar(Activity activity, int text) {
        idle();
        ArrayList<String> texts = new ArrayList<>();
        for (View view : viewsWithId(activity.getWindow().getDecorView(), R.id.snackbar_text))
            texts.add(((TextView) view).getText().toString());
        assertTrue(texts.toString(), texts.contains(context.getString(text)));
    }

    /**
     * Depth-first walk that includes the starting view itself and then recurses into every child
     * of each ViewGroup.
     */
    private static ArrayList<View> viewsWithId(View view, int id) {
        ArrayList<View> found = new ArrayList<>();
        if (view.getId() == id)
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(viewsWithId(((ViewGroup) view).getChildAt(i), id));
        return found;
    }

}
