/*
 * Checks the list behaviour shared by the table screens, using the warehouses module. The setup
 * seeds three rows into magazyny, opens the module through its menu item and waits until the list
 * shows all three. Each test then works the screen and reads the outcome from the adapter, the
 * saved preferences or the snackbars. The lists fill asynchronously, so every row count is polled
 * while the main looper is drained, rather than asserted right after an action.
 */
package fragments;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import activities.FragmentHostActivity;
import app.dialog.FilterDialog;
import app.dialog.ListDialog;
import content.PreferencesStore;
import data.AppDatabase;
import data.SqlCondition;

/**
 * The table list base on the warehouses list, as the main screen opens it: the quick filter, the
 * saved filters, the selection mode and the guards before a new document.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseDocumentListFragmentTest {

    private Context context;
    private AppDatabase database;
    private FragmentHostActivity host;
    private WarehousesFragment fragment;
    private RecyclerView list;

    @Before
    public void openList() throws Exception {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
        // M2 is the only row with blokada 1, and the texts of both M1 and M3 contain "north", so
        // the filter tests expect 1 row and 2 rows.
        database.execute("INSERT INTO magazyny (id, skrot, nazwa1, blokada) VALUES (?, ?, ?, ?)", "M1", "North", "North store", 0);
        database.execute("INSERT INTO magazyny (id, skrot, nazwa1, blokada) VALUES (?, ?, ?, ?)", "M2", "South", "South store", 1);
        database.execute("INSERT INTO magazyny (id, skrot, nazwa1, blokada) VALUES (?, ?, ?, ?)", "M3", "Northeast", "Port", 0);
        // Opens the module with the warehouses menu item and the fragment's class name, then takes
        // the fragment and its RecyclerView from the host.
        host = openModule(R.id.menu_item_modules_warehouses, WarehousesFragment.class.getName());
        fragment = (WarehousesFragment) module(host);
        list = host.findViewById(R.id.list);
        // Loading is asynchronous, so the list has to show all three rows before any test acts on
        // it.
        waitForRows(3);
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    /**
     * Polls at most 100 times with a 50 ms sleep, about 5 seconds in all. Each pass idles the main
     * looper so that results posted from background loading reach the adapter. The final assert
     * reports the real count if it never matches.
     */
    private void waitForRows(int count) throws InterruptedException {
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void quickFilterNarrowsTheRowsAndAnEmptyResultShowsTheEmptyView() throws Exception {
        EditText filter = host.findViewById(R.id.filter);
        // "north" matches "North store" and "Northeast" regardless of case, which leaves M1 and M3
        // (2 rows). "west" matches nothing, so the list falls to 0.
        filter.setText("north");
        waitForRows(2);
        filter.setText("west");
        waitForRows(0);
        // On an empty result the list shows the empty view with the warehouses' own message.
        assertEquals(android.view.View.VISIBLE, host.findViewById(R.id.empty_list).getVisibility());
        assertEquals(context.getString(R.string.empty_warehouses), ((TextView) host.findViewById(R.id.empty_list)).getText().toString());
    }

    @Test
    public void aNewFilterIsSavedForTheTableAndOfferedInTheFilterList() throws Exception {
        // The add-filter menu item shows a FilterDialog under the tag "dialog:filter-add". Idling
        // the looper lets that dialog attach before the lookup.
        shadowOf(host).clickMenuItem(R.id.menu_item_filter_add);
        shadowOf(Looper.getMainLooper()).idle();
        FilterDialog dialog = (FilterDialog) fragment.getChildFragmentManager().findFragmentByTag("dialog:filter-add");
        // column "blokada" equal to 1
        dialog.setSettings(new SqlCondition("magazyny", "blokada", "1", 0, 1));
        // The positive button applies the condition at once, leaving only M2. It also stores the
        // condition under the table name.
        fragment.onButtonClick(dialog, DialogInterface.BUTTON_POSITIVE);
        waitForRows(1);

        // Saved filters are kept per table, so reading them for "magazyny" returns only this one.
        ArrayList<SqlCondition> saved = new PreferencesStore(context).getFilters("magazyny");
        assertEquals(1, saved.size());
        assertEquals("blokada", saved.get(0).column);
        assertEquals("1", saved.get(0).expression);

        // Clearing the filter brings back all three rows, which shows the saved filter no longer
        // narrows the list by itself.
        shadowOf(host).clickMenuItem(R.id.menu_item_filter_clear);
        waitForRows(3);

        shadowOf(host).clickMenuItem(R.id.menu_item_filter);
        shadowOf(Looper.getMainLooper()).idle();
        // The filter menu item lists the saved filters for this table. Clicking the only entry
        // applies it again and narrows the list back to M2.
        ListDialog filters = (ListDialog) fragment.getChildFragmentManager().findFragmentByTag("dialog:filter");
        ListView view = filters.getView().findViewById(R.id.list);
        assertEquals(1, view.getAdapter().getCount());
        view.performItemClick(null, 0, view.getItemIdAtPosition(0));
        waitForRows(1);
    }

    @Test
    public void longPressStartsTheSelectionAndSelectAllTakesEveryRow() throws Exception {
        // The RecyclerView has to be measured and laid out before it creates view holders. Without
        // that, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        // A long press starts the action mode and selects the pressed row, so 1 row is selected.
        assertTrue(row.itemView.performLongClick());
        assertNotNull(fragment.selectionHelper.getActionMode());
        assertEquals(1, fragment.adapter.getSelectedItemCount());

        // Select all in the action bar marks all 3 rows.
        assertTrue(tapSelectionAction(fragment.getView().getRootView(), R.id.menu_item_select_all));
        assertEquals(3, fragment.adapter.getSelectedItemCount());
        // Finishing the action mode clears the selection and drops the mode.
        fragment.selectionHelper.getActionMode().finish();
        assertNull(fragment.selectionHelper.getActionMode());
        assertEquals(0, fragment.adapter.getSelectedItemCount());
    }

    @Test
    public void guardsStopANewDocumentAndSayWhy() throws Exception {
        // With no recovery file, no lock row and no send limit, none of the three guards blocks a
        // new document.
        assertFalse(fragment.checkRecoveryFile());
        assertFalse(fragment.isDocumentCreationLocked());
        assertFalse(fragment.checkExchangeRequired());

        // An empty file at recovery/default.bin under the app's files directory is enough for the
        // recovery guard. The guard also shows its reason as a snackbar.
        File recovery = new File(context.getFilesDir(), "recovery/default.bin");
        recovery.getParentFile().mkdirs();
        assertTrue(recovery.createNewFile());
        assertTrue(fragment.checkRecoveryFile());
        assertSnackbar(R.string.toast_document_unrecovered);

        // written by a B2B receive that found no client for the tax number
        database.execute("REPLACE INTO admin VALUES (?, ?)", "lock_type", 1);
        // The lock is read from the admin row with the key lock_type, and its snackbar names the
        // tax-number error.
        assertTrue(fragment.isDocumentCreationLocked());
        assertSnackbar(R.string.exchange_error_b2b_tin);

        // the profile allows two unsent documents
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putInt("max-send-documents", 2).commit();
        // One unsent document under a limit of 2 passes the guard. The second one reaches the
        // limit, so the guard then blocks and shows the unsent-documents snackbar.
        database.execute("INSERT INTO dokumenty (typ, flagi, utworzony) VALUES (?, ?, datetime('now', 'localtime'))", "FK", 0);
        assertFalse(fragment.checkExchangeRequired());
        database.execute("INSERT INTO dokumenty (typ, flagi, utworzony) VALUES (?, ?, datetime('now', 'localtime'))", "FK", 0);
        assertTrue(fragment.checkExchangeRequired());
        assertSnackbar(R.string.toast_document_unsent);
    }

    /**
     * Idles the looper so that a snackbar posted by the guard is shown. It then looks for the
     * expected text among the snackbar texts in the window, and uses that text as the failure
     * message.
     */
    private void assertSnackbar(int text) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getString(text), snackbarTexts(host.getWindow().getDecorView()).contains(context.getString(text)));
    }

}
