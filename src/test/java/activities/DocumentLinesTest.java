/*
 * Runs the transaction editor under Robolectric against the app database. Before each test the
 * database is opened and seeded with client K1 and product T1; after each test it is closed. Each
 * test starts an editor through Screens.newDocument and drives its pages and dialogs with the
 * private helpers. It then checks the session's document and, after the editor's save menu item,
 * the stored rows. The helpers idle the main looper after each action, since added fragments and
 * loaded lists appear only then.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import data.AppDatabase;
import data.DocumentLine;
import data.DocumentRecord2;
import data.DocumentType;
import data.SalesDocument;
import fragments.TransactionAccountsFragment;

/**
 * The lines of a document as the editor edits them: the sales line dialog with its prices and
 * policy limits, the client's discounts and special prices, a deposit line, the discount over
 * lines from the header menu, a promotion on its page and receivables settled on the accounts page.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentLinesTest {

    private Context context;
    private AppDatabase database;

    /**
     * Kept so closeDatabase can pause and stop the editor before the database closes.
     */
    private ActivityController<TransactionActivity> editor;

    @Before
    public void fillDatabase() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        // Each test needs an opened database; a failed open stops the test here.
        assertTrue(database.openDefault(context));
        database.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES (?, ?, ?)", "K1", "ACME", "Acme Ltd");
        // T1's values feed the worked numbers below: 2.5 with a rate of 23 and a stock of 100.
        database.execute("INSERT INTO towary (id, skrot, nazwa, jm, vatstawka, cena, cenam, stan) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                "T1", "PEN", "Blue pen", "pcs", 23, 2.5, 2.0, 100);
    }

    @After
    public void closeDatabase() {
        // a stopped editor's lists don't reload (and cancel their queries) when the database closes
        if (editor != null) editor.pause().stop();
        database.close();
    }

    private TransactionActivity start(DocumentType type, String client) throws InterruptedException {
        // The controller is stored in the field so the teardown can stop this editor.
        editor = fragments.Screens.newDocument(type, client);
        return editor.get();
    }

    private static Fragment page(TransactionActivity activity, int position) {
        // FragmentPagerAdapter tags its pages as "android:switcher:", the pager id and the
        // position, so this finds the page at a position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** The list of a page once it holds the row, laid out afresh (a selection leaves stale holders). */
    private static RecyclerView rows(TransactionActivity activity, int position, int row) throws InterruptedException {
        RecyclerView list = (RecyclerView) page(activity, position).getView().findViewById(R.id.list);
        // Polls up to 100 times at 50 ms for the adapter to hold more than row items (row 1 needs
        // two) and goes on after the last try regardless.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() <= row; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 480 by 800 layout gives the list bounds, so holders for the loaded rows exist
        // for findViewHolderForAdapterPosition.
        list.requestLayout();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Taps the row of a list page once its rows are loaded and laid out. */
    private static void tapRow(TransactionActivity activity, int position, int row) throws InterruptedException {
        rows(activity, position, row).findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the dialog shown in the fragment manager under the tag. */
    private static View dialog(android.support.v4.app.FragmentManager manager, String tag) {
        // Idling first lets a just-requested dialog fragment be added and create its view.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) manager.findFragmentByTag(tag)).getView();
    }

    /** Opens the sales line dialog for the product in the row of the merchandise page. */
    private static View openLine(TransactionActivity activity, int row) throws InterruptedException {
        // Page 1 of the pager is the merchandise list.
        tapRow(activity, 1, row);
        return dialog(activity.getSupportFragmentManager(), "dialog:item");
    }

    private static void save(View dialog) {
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_save, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Adds one line of quantity 1 for each of the first rows of the merchandise page. */
    private static ArrayList<DocumentLine> addLines(TransactionActivity activity, int count) throws InterruptedException {
        for (int row = 0; row < count; row++) {
            View dialog = openLine(activity, row);
            type(dialog, R.id.quantity, "1");
            save(dialog);
        }
        // Returns the document's items list after every line has been saved.
        return activity.getSession().getDocument().getItems();
    }

    @Test
    public void salesLineWithADiscountGivesItsNetGrossAndVatTotals() throws Exception {
        // A sales document for client K1.
        TransactionActivity activity = start(DocumentType.FK, "K1");
        View dialog = openLine(activity, 0);
        type(dialog, R.id.quantity, "4");
        type(dialog, R.id.discount, "10");
        // the comments dialog is the line dialog's own and set up by it
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_note, 0);
        // The comments dialog is looked up in the line dialog's child fragment manager, not in the
        // activity's.
        View comments = dialog(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog:item"))
                .getChildFragmentManager(), "dialog:comments");
        type(comments, R.id.txtInput, "Gift wrap");
        // button1 confirms the typed comment into the line.
        comments.findViewById(R.id.button1).performClick();
        save(dialog);

        SalesDocument document = activity.getSession().getDocument();
        DocumentLine line = document.getItems().get(0);
        assertEquals(4, line.quantity, 0.001);
        // The product's 2.5 less 10 % gives 2.25. At rate 23 that is 2.77 gross. Four pieces give
        // 9.00 net, 11.07 gross and 2.07 VAT.
        assertEquals(2.25, line.netPrice, 0.001);
        assertEquals(2.77, line.grossPrice, 0.001);
        assertEquals(10, line.discount, 0.001);
        assertEquals("Gift wrap", line.description);
        assertEquals(9.00, document.netto, 0.001);
        assertEquals(11.07, document.brutto, 0.001);
        assertEquals(2.07, document.vat, 0.001);

        // Saving the editor writes the line and the header, so the stored values match the
        // session's.
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(2.25, database.queryDouble("SELECT cenan FROM pozycje"), 0.001);
        assertEquals(9.00, database.queryDouble("SELECT netto FROM dokumenty"), 0.001);
    }

    @Test
    public void salesLineDialogOpensOnADocumentWithoutClient() throws Exception {
        TransactionActivity activity = start(DocumentType.FK, null);
        View dialog = openLine(activity, 0);
        assertEquals("Blue pen", ((TextView) dialog.findViewById(R.id.name1)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.history_panel).getVisibility());
    }

    @Test
    public void priceUnderThePolicyMinimumIsRefusedOrBeepsAsTheProfileSays() throws Exception {
        // Turns on the minimum-price control in the profile preferences before the editor starts.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putBoolean("min-price-control", true).commit();
        TransactionActivity activity = start(DocumentType.FK, "K1");
        View dialog = openLine(activity, 0);
        type(dialog, R.id.quantity, "1");
        // A net price of 1.50 is under what the policy allows for T1.
        type(dialog, R.id.net_price, "1.50");
        save(dialog);
        // The save is refused with a toast and the document keeps no line.
        assertEquals(context.getString(R.string.toast_item_invalid_min_price), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSession().getDocument().getItems().isEmpty());

        // without the lock the price only beeps and the line is stored
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putBoolean("min-price-control-lock", false).commit();
        // The line dialog is still open with 1.50 typed, so this second save re-submits the same
        // price.
        save(dialog);
        assertEquals(1.50, activity.getSession().getDocument().getItems().get(0).netPrice, 0.001);
    }

    @Test
    public void discountOverTheLinesChangesEveryLine() throws Exception {
        // A second product at 10.0 so the discount is checked on two different prices.
        database.execute("INSERT INTO towary (id, skrot, nazwa, jm, vatstawka, cena, stan) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "T2", "INK", "Ink", "pcs", 23, 10.0, 100);
        TransactionActivity activity = start(DocumentType.FK, "K1");
        addLines(activity, 2);

        shadowOf(activity).clickMenuItem(R.id.menu_item_rediscount);
        View dialog = dialog(page(activity, 0).getChildFragmentManager(), "dialog:rediscount");
        ((Spinner) dialog.findViewById(R.id.cmbAction)).setSelection(2);
        type(dialog, R.id.txtInput, "10");
        dialog.findViewById(R.id.button1).performClick();

        ArrayList<DocumentLine> lines = activity.getSession().getDocument().getItems();
        assertEquals(2, lines.size());
        for (DocumentLine line : lines) {
            assertEquals(10, line.discount, 0.001);
            // The net price is the price times 0.9, so 10.0 becomes 9.00 and 2.5 becomes 2.25.
            assertEquals(line.price * 0.9, line.netPrice, 0.001);
        }
    }

    @Test
    public void promotionForTwoPackagesAddsItsLinesAndDeactivationRemovesThem() throws Exception {
        database.execute("INSERT INTO towary (id, skrot, nazwa, jm, vatstawka, cena, stan) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "T2", "INK", "Ink", "pcs", 23, 10.0, 100);
        // Promotion P1 is seeded with one subject row, one effect row and one free-item row.
        database.execute("INSERT INTO promocje (id, nazwa, typ) VALUES (?, ?, ?)", "P1", "Pen with free ink", 0);
        database.execute("INSERT INTO promocje_podmioty (idpromocji) VALUES (?)", "P1");
        // a pen at 10 % off and an ink for free per package
        database.execute("INSERT INTO promocje_efekty (idpromocji, idobiektu, typobiektu, typ, ilosc, wartosc) VALUES (?, ?, ?, ?, ?, ?)",
                "P1", "T1", 1, 0, 1, 10);
        database.execute("INSERT INTO promocje_gratisy (idpromocji, idobiektu, typobiektu, typ, ilosc, wartosc) VALUES (?, ?, ?, ?, ?, ?)",
                "P1", "T2", 1, 0, 1, 100);
        // The profile lets FK documents take promotions, so page 3 lists P1.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("promotional-types", "FK").commit();
        TransactionActivity activity = start(DocumentType.FK, "K1");
        Fragment promotions = page(activity, 3);
        ExpandableListView list = (ExpandableListView) promotions.getView().findViewById(R.id.list);
        // Measuring and laying out the list creates the rows that getChildAt returns.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // the group row follows the header row
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        View dialog = dialog(promotions.getChildFragmentManager(), "dialog:activateMultiple");
        // Two packages of the promotion are activated.
        type(dialog, R.id.txtInput, "2");
        dialog.findViewById(R.id.button1).performClick();

        ArrayList<DocumentLine> lines = activity.getSession().getDocument().getItems();
        assertEquals(2, lines.size());
        // Each package adds one pen at 10 % off, so 2 pens at 2.25.
        assertEquals(2, lines.get(0).quantity, 0.001);
        assertEquals(2.25, lines.get(0).netPrice, 0.001);
        // The ink comes as a free line of 2 at a net price of 0.
        assertTrue(lines.get(1).free);
        assertEquals(2, lines.get(1).quantity, 0.001);
        assertEquals(0, lines.get(1).netPrice, 0.001);
        // Only the pens count toward the net total: 2 × 2.25 = 4.50.
        assertEquals(4.50, activity.getSession().getDocument().netto, 0.001);

        shadowOf(Looper.getMainLooper()).idle();
        // The second click on the now active group offers deactivation instead.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        dialog(promotions.getChildFragmentManager(), "dialog:deactivate").findViewById(R.id.button1).performClick();
        // lines is the document's items list fetched before deactivation, which is expected to be
        // empty now.
        assertTrue(lines.isEmpty());
    }

    @Test
    public void cashDocumentSettlesAReceivablePartlyFromTheAccountsPage() throws Exception {
        // One receivable R1 of 80 is still open for K1.
        database.execute("INSERT INTO rozrachunki (iderp, idklienta, iddokumentu, typ, dataplat, dozaplaty, wartoscpocz) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "R1", "K1", "FK/7/2024", "FK", "2024-01-15", 80, 80);
        TransactionActivity activity = start(DocumentType.KP, "K1");
        // Row 0 of the accounts page is R1.
        tapRow(activity, 1, 0);
        View dialog = dialog(page(activity, 1).getChildFragmentManager(), "dialog:specification");
        // The amount paid is prefilled with the full 80 still due.
        assertEquals("80.00", ((TextView) dialog.findViewById(R.id.paid)).getText().toString());
        type(dialog, R.id.paid, "30");
        save(dialog);

        ArrayList<DocumentRecord2> payments = activity.getSession().getDocument().getCashPayments();
        assertEquals(1, payments.size());
        assertEquals(30, payments.get(0).amount, 0.001);

        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        assertEquals(30, database.queryInt("SELECT kwota FROM rozliczenia"));
        // A 30 payment leaves 80 − 30 = 50 due.
        assertEquals(50, database.queryInt("SELECT dozaplaty FROM rozrachunki"));
    }

    @Test
    public void clientProductDiscountAndSpecialPriceGoToANewLine() throws Exception {
        // These idr values are the keys the rabaty rows below use.
        database.execute("UPDATE klienci SET idr = ?", "RK1");
        database.execute("UPDATE towary SET idr = ?", "RT1");
        database.execute("INSERT INTO towary (id, idr, skrot, nazwa, jm, vatstawka, cena, stan) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                "T2", "RT2", "INK", "Ink", "pcs", 23, 10.0, 100);
        // a discount for the pen, a fixed price for the ink
        database.execute("INSERT INTO rabaty (idrklienta, idrtowaru, rabat) VALUES (?, ?, ?)", "RK1", "RT1", 20);
        database.execute("INSERT INTO rabaty (idrklienta, idrtowaru, cena) VALUES (?, ?, ?)", "RK1", "RT2", 8.5);
        // Adds one pen and one ink line of quantity 1 each.
        ArrayList<DocumentLine> lines = addLines(start(DocumentType.FK, "K1"), 2);

        assertEquals(20, lines.get(0).discount, 0.001);
        // The pen's 20 % off 2.5 gives 2.00.
        assertEquals(2.00, lines.get(0).netPrice, 0.001);
        assertEquals(8.50, lines.get(1).netPrice, 0.001);
        // The fixed 8.50 against the 10.0 price is shown as a 15 % discount: (10 − 8.5) / 10.
        assertEquals(15, lines.get(1).discount, 0.001);
    }

    @Test
    public void prioritizedRulesChainByPriorityAndAnEndRuleStopsTheRest() throws Exception {
        // With prioritized discounts on, the rules are applied in priority order.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putBoolean("prioritized-discounts", true).commit();
        database.execute("UPDATE klienci SET idr = ?", "RK1");
        database.execute("UPDATE towary SET idr = ?, grupar = ?", "RT1", "GR");
        database.execute("INSERT INTO towary (id, idr, grupar, skrot, nazwa, jm, vatstawka, cena, stan) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                "T2", "RT2", "GR", "INK", "Ink", "pcs", 23, 10.0, 100);
        // 20 % for each product first, then 10 % for the group taken from what is left
        database.execute("INSERT INTO rabaty (idrklienta, idrtowaru, rabat, priorytet, sumowanie, koniec) VALUES (?, ?, ?, ?, ?, ?)",
                "RK1", "RT1", 20, 2, 0, 0);
        // This row differs from the pen's only in its last column, which is set to 1.
        database.execute("INSERT INTO rabaty (idrklienta, idrtowaru, rabat, priorytet, sumowanie, koniec) VALUES (?, ?, ?, ?, ?, ?)",
                "RK1", "RT2", 20, 2, 0, 1);
        // The group rule has the lower priority and is applied after the product rules.
        database.execute("INSERT INTO rabaty_gt (idrklienta, grupartowaru, rabat, priorytet, sumowanie) VALUES (?, ?, ?, ?, ?)",
                "RK1", "GR", 10, 1, 1);
        ArrayList<DocumentLine> lines = addLines(start(DocumentType.FK, "K1"), 2);

        // 100 - 80 * 90 / 100
        assertEquals(28, lines.get(0).discount, 0.001);
        // The pen pays 2.5 × 0.8 × 0.9 = 1.80.
        assertEquals(1.80, lines.get(0).netPrice, 0.001);
        // the ink's rule ends the walk before the group's
        assertEquals(20, lines.get(1).discount, 0.001);
        // The ink gets only its own 20 %: 10.0 × 0.8 = 8.00.
        assertEquals(8.00, lines.get(1).netPrice, 0.001);
    }

    @Test
    public void depositLineShowsTheClientsBalanceAndBooksIssuesAndReturns() throws Exception {
        // Client K1 already holds a balance of 5 of T1.
        database.execute("INSERT INTO kaucje (idklienta, idtowaru, ilosc) VALUES (?, ?, ?)", "K1", "T1", 5);
        TransactionActivity activity = start(DocumentType.WPO, "K1");
        View dialog = openLine(activity, 0);
        // The dialog shows that balance with the product's unit.
        assertEquals("5 pcs", ((TextView) dialog.findViewById(R.id.stock_deposit)).getText().toString());
        type(dialog, R.id.quantity, "3");
        type(dialog, R.id.returns, "2");
        save(dialog);

        DocumentLine line = activity.getSession().getDocument().getItems().get(0);
        assertEquals(3, line.quantity, 0.001);
        assertEquals(2, line.returns, 0.001);

        // the document is stored as an issue of 3 and a return of 2
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        // The stored balance becomes 5 + 3 − 2 = 6.
        assertEquals(6, database.queryDouble("SELECT ilosc FROM kaucje"), 0.001);
    }

    @Test
    public void distributedCashSettlesTheReceivableDueFirstFirst() throws Exception {
        // R1 is 80, due later than R2's 50.
        database.execute("INSERT INTO rozrachunki (iderp, idklienta, iddokumentu, typ, dataplat, dozaplaty, wartoscpocz) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "R1", "K1", "FK/9/2024", "FK", "2024-03-01", 80, 80);
        database.execute("INSERT INTO rozrachunki (iderp, idklienta, iddokumentu, typ, dataplat, dozaplaty, wartoscpocz) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "R2", "K1", "FK/7/2024", "FK", "2024-01-15", 50, 50);
        TransactionActivity activity = start(DocumentType.KP, "K1");
        TransactionAccountsFragment accounts = (TransactionAccountsFragment) page(activity, 1);
        // the list puts the receivable due first on top; both rows are picked
        assertTrue(rows(activity, 1, 1).findViewHolderForAdapterPosition(0).itemView.performLongClick());
        rows(activity, 1, 1).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The cash-distribution action is chosen from the selection's action menu.
        assertTrue(fragments.Screens.tapSelectionAction(accounts.getView().getRootView(), R.id.menu_item_cash_distribute));
        View dialog = dialog(accounts.getChildFragmentManager(), "dialog:cash-distribution");
        // The prefilled amount is the sum due: 80 + 50 = 130.
        assertEquals("130", ((TextView) dialog.findViewById(R.id.txtInput)).getText().toString());
        type(dialog, R.id.txtInput, "100");
        dialog.findViewById(R.id.button1).performClick();

        assertEquals(2, activity.getSession().getDocument().getCashPayments().size());
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        // 100 first clears R2's 50, which is due first, leaving 0 there.
        assertEquals(0, database.queryDouble("SELECT dozaplaty FROM rozrachunki WHERE iderp = ?", "R2"), 0.001);
        // The remaining 50 goes to R1, leaving 80 − 50 = 30.
        assertEquals(30, database.queryDouble("SELECT dozaplaty FROM rozrachunki WHERE iderp = ?", "R1"), 0.001);
    }
}
