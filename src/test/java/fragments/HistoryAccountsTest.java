/*
 * Drives the history and accounts modules from the main screen under Robolectric, using the
 * Screens helpers. Each test adds rows to the AppDatabase singleton and opens a module. It taps
 * rows and checks the Intents that the screens start. It then builds the target activities from
 * those captured Intents and saves documents, to see the effect on the still-open lists and on the
 * tables. State is shared through the singleton opened in setup and closed in teardown.
 * SharedPreferences are written before a screen opens.
 */
package fragments;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import activities.DetailsActivity;
import activities.FragmentHostActivity;
import activities.TransactionActivity;
import data.AppDatabase;
import data.DocumentType;
import data.PlaceRecord;

/**
 * The history and accounts modules as the main screen opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAccountsTest {

    private Context context;
    private AppDatabase database;

    /**
     * Every test relies on the rows added here: client K1 and items T1 and T2, which the history
     * lines and the receivable point to.
     */
    @Before
    public void fillDatabase() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
        database.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES (?, ?, ?)", "K1", "Client 1", "Client 1");
        database.execute("INSERT INTO towary (id, skrot, nazwa) VALUES (?, ?, ?)", "T1", "Tea", "Green tea");
        database.execute("INSERT INTO towary (id, skrot, nazwa) VALUES (?, ?, ?)", "T2", "Coffee", "Coffee");
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    @Test
    public void aHistoryDocumentStartsANewDocumentAndItsDetailsShowItsLines() throws Exception {
        // Two lines of the same document FK/1 for K1. The history list therefore expects one row,
        // while the document's details later expect two lines.
        database.execute("INSERT INTO historia (idklienta, idtowaru, data, ilosc, cena, iddokumentu, typdokumentu) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "K1", "T1", "2026-01-05 10:00:00", 2, 10, "FK/1", "FK");
        database.execute("INSERT INTO historia (idklienta, idtowaru, data, ilosc, cena, iddokumentu, typdokumentu) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "K1", "T2", "2026-01-05 10:00:00", 1, 5, "FK/1", "FK");
        // Written before the module opens, so the screen reads it on start. pickType below then
        // chooses FK in the create dialog.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("history-quick-document-types", "FK, PR").commit();
        FragmentHostActivity host = openModule(R.id.menu_item_modules_history, "fragments.HistoryFragment");
        HistoryFragment fragment = (HistoryFragment) module(host);
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 1);

        // a tap asks for the type of the new document
        tapFirstRow(list);
        pickType(fragment, "dialog:create", DocumentType.FK);
        // Robolectric records each started activity. This pops the editor Intent, which is reused
        // later to build the TransactionActivity that saves the document.
        Intent editor = shadowOf(host).getNextStartedActivity();
        assertEquals("activities.TransactionActivity", editor.getComponent().getClassName());
        assertEquals(DocumentType.FK, editor.getSerializableExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE"));
        assertEquals("K1", editor.getStringExtra("com.mayer.esale3.b2b.extra.ENTITY_ID"));
        // The history document travels as a PlaceRecord whose name holds the document id FK/1.
        PlaceRecord history = editor.getParcelableExtra("com.mayer.esale3.b2b.extra.DOCUMENT_HISTORY");
        assertEquals("FK/1", history.name);

        // details: the info card and the lines of the history document
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // A long click starts selection mode. Its details action is searched from the window root
        // rather than from the fragment's own view.
        assertTrue(row.itemView.performLongClick());
        assertTrue(tapSelectionAction(fragment.getView().getRootView(), R.id.menu_item_details));
        Intent details = shadowOf(host).getNextStartedActivity();
        assertEquals(3, details.getIntExtra("com.mayer.esale3.b2b.extra.DETAILS", -1));
        // Built from the captured Intent, the details screen shows the id in
        // DocumentHistoryFragment's text3 and both lines in HistoryItemsFragment.
        DetailsActivity screen = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        View info = findFragment(screen, DocumentHistoryFragment.class).getView();
        assertEquals("FK/1", ((android.widget.TextView) info.findViewById(R.id.text3)).getText().toString());
        waitForRows((RecyclerView) findFragment(screen, HistoryItemsFragment.class).getView().findViewById(R.id.list), 2);

        // the document saved from it shows in the history list at once
        database.execute("UPDATE towary SET stan = ?", 10);
        TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class, editor).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The list in the original host grows from one row to two without reopening the module.
        waitForRows(list, 2);
    }

    @Test
    public void aReceivableIsSettledWithAKpDocument() throws Exception {
        // Receivable FK/7 for K1 with 80.5 left to pay of an initial 200.
        database.execute("INSERT INTO rozrachunki (iddokumentu, idklienta, typ, numer, dozaplaty, wartoscpocz) VALUES (?, ?, ?, ?, ?, ?)",
                "FK/7", "K1", "FK", 7, 80.5, 200);
        // Setup adds no rows to rozrachunki, so this query returns the _id of the single row
        // inserted above.
        long accountId = database.queryLong("SELECT _id FROM rozrachunki");
        FragmentHostActivity host = openModule(R.id.menu_item_modules_accounts, "fragments.SettlementsFragment");
        SettlementsFragment fragment = (SettlementsFragment) module(host);
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 1);

        tapFirstRow(list);
        // The row tap shows a dialog tagged dialog:transaction in the fragment's child manager.
        // onButtonClick is called directly with BUTTON_POSITIVE to take its confirming path.
        DialogFragment dialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog:transaction");
        fragment.onButtonClick(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent editor = shadowOf(host).getNextStartedActivity();
        assertEquals("activities.TransactionActivity", editor.getComponent().getClassName());
        assertEquals(DocumentType.KP, editor.getSerializableExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE"));
        assertEquals("K1", editor.getStringExtra("com.mayer.esale3.b2b.extra.ENTITY_ID"));
        // The account id ties the new KP to the receivable; the default of -1 would make this
        // assert fail.
        assertEquals(accountId, editor.getLongExtra("com.mayer.esale3.b2b.extra.ACCOUNT_ID", -1));

        // the KP of the remaining amount settles the receivable
        TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class, editor).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Saving records the KP amount 80.5 in rozliczenia under uidroz equal to the account id.
        // The remaining dozaplaty then drops from 80.5 to 0.
        assertEquals(80.5, database.queryDouble("SELECT kwota FROM rozliczenia WHERE uidroz = ?", accountId), 0.001);
        assertEquals(0, database.queryDouble("SELECT dozaplaty FROM rozrachunki"), 0.001);

        // a settled receivable offers no new cash document
        fragment.getChildFragmentManager().beginTransaction().remove(dialog).commitNow();
        tapFirstRow(list);
        assertTrue(snackbarTexts(host.getWindow().getDecorView()).contains(context.getString(R.string.toast_settlement_exists)));
    }
}
