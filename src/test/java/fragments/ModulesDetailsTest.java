/*
 * Opens several modules through the main screen's drawer into a FragmentHostActivity. It follows
 * row taps into DetailsActivity screens, and for reports, into print service Intents. Each test
 * seeds the AppDatabase singleton, opened in setup, with SQL inserts and SharedPreferences. It
 * then checks adapter items, pager tab titles and visible texts. The openModule and waitForRows
 * declared in this class take precedence over same-named helpers brought in by the on-demand
 * static import of Screens.
 */
package fragments;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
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

import java.util.ArrayList;
import java.util.Calendar;

import activities.DetailsActivity;
import activities.FragmentHostActivity;
import activities.MainActivity;
import activities.TransactionActivity;
import app.adapter.FileListAdapter;
import app.adapter.PromotionConditionAdapter;
import app.adapter.ReportAdapter;
import app.dialog.DateTimeDialog;
import content.PreferencesStore;
import data.AppDatabase;
import data.DateRangeList;
import data.DocumentType;
import data.ReportItem;

/**
 * The companies, reports and merchandise modules as the drawer opens them, and the details screens
 * of merchandise (type 6), promotions (8, from the editor's promotions page), thresholds (9) and
 * report rows (10).
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesDetailsTest {

    private Context context;
    private AppDatabase database;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
    }

    @After
    public void close() {
        database.close();
    }

    @Test
    public void companiesModuleListsTheCompanyDatabasesAndSwitchesToATappedOne() throws Exception {
        // a second company database beside default.dat
        assertTrue(database.openNamed(context, "north.dat"));
        // Reopening default.dat after creating north.dat leaves default as the open database, so
        // the later switch to north.dat is an observable change.
        assertTrue(database.openDefault(context));

        FragmentHostActivity host = openModule(R.id.menu_item_modules_companies, "fragments.CompaniesFragment");
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 2);
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        // The test does not rely on the adapter's order of the two files. It finds north.dat's
        // index and expects default.dat at the other one, 1 - north; for example, north at 1 puts
        // default at 0.
        int north = "north.dat".equals(adapter.getItem(0).getName()) ? 0 : 1;
        assertEquals("default.dat", adapter.getItem(1 - north).getName());

        assertTrue(list.findViewHolderForAdapterPosition(north).itemView.performClick());
        // One tap both reopens the singleton on north.dat and stores that name as the database in
        // PreferencesStore.
        assertEquals("north.dat", database.getFileName());
        assertEquals("north.dat", new PreferencesStore(context).getDatabase());
    }

    @Test
    public void reportsModuleSumsTheDocumentsOfThePickedDaysOpensARowAndHandsThePrintoutsOn() throws Exception {
        // FK/1 (March 1: 100, 123, 123) and FK/2 (March 2: 50, 61.5, 0) fall inside the picked
        // range. FK/3 on March 3 lies outside it and must not be counted.
        insertDocument("FK/1", "FK", "2024-03-01 09:00:00", 100, 123, 123);
        insertDocument("FK/2", "FK", "2024-03-02 18:30:00", 50, 61.5, 0);
        insertDocument("FK/3", "FK", "2024-03-03 08:00:00", 1000, 1230, 1230);
        // A network printer is configured, so the print action has an interface to send to.
        context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS).edit()
                .putString("printer:interface", "NETWORK").putString("printer:network-address", "127.0.0.1").commit();

        FragmentHostActivity host = openModule(R.id.menu_item_modules_reports, "fragments.ReportsFragment");
        Fragment reports = host.getSupportFragmentManager().findFragmentById(R.id.content_primary);
        // The range is March 1 to March 2. Each pick goes through its own menu item and dialog
        // tag.
        pickDate(host, reports, R.id.menu_item_date_start, "dialog:date-from", 2024, Calendar.MARCH, 1);
        pickDate(host, reports, R.id.menu_item_date_end, "dialog:date-to", 2024, Calendar.MARCH, 2);

        RecyclerView list = host.findViewById(R.id.list);
        // The report adapter is expected to hold 14 rows for this range; waitForRows then lays
        // them out.
        waitForRows(list, 14);
        // Row 0 sums FK/1 and FK/2. That gives number 2, quantity 100 + 50 = 150 from the net
        // values, value 123 + 61.5 = 184.5 from the gross values, and total 123 + 0 = 123 from the
        // cash values.
        ReportItem invoices = ((ReportAdapter) list.getAdapter()).getItem(0);
        assertEquals(2, invoices.number);
        assertEquals(150, invoices.quantity, 0.001);
        assertEquals(184.5, invoices.value, 0.001);
        assertEquals(123, invoices.total, 0.001);
        assertTrue(texts(list).contains("Invoices"));

        // the summary's printout
        shadowOf(host).clickMenuItem(R.id.menu_item_print);
        idle();
        // The print dialog lives in the reports fragment's child manager; button1 confirms it.
        DialogFragment dialog = (DialogFragment) reports.getChildFragmentManager().findFragmentByTag("dialog:print");
        assertTrue(dialog.getView().findViewById(R.id.button1).performClick());
        // The summary reaches the print service as a DateRangeList parcelable whose first item
        // repeats the invoices count of 2.
        DateRangeList summary = nextPrintIntent().getParcelableExtra("esale.intent.extra.PRINTABLE");
        assertEquals(2, summary.getItems().get(0).number);

        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performClick());
        // Tapping row 0 starts a details screen of type 10 carrying that row.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(10, intent.getIntExtra("com.mayer.esale3.b2b.extra.DETAILS", -1));
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        idle();
        ArrayList<String> texts = texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Invoices"));
        // The details screen formats the sums with two decimals, so 150 and 184.5 appear as 150.00
        // and 184.50.
        assertTrue(texts.toString(), texts.contains("150.00"));
        assertTrue(texts.toString(), texts.contains("184.50"));

        // the row's printout (its documents)
        shadowOf(details).clickMenuItem(R.id.menu_item_print);
        idle();
        Fragment card = findFragment(details, ReportDetailsFragment.class);
        // This print dialog belongs to ReportDetailsFragment's child manager, not to the reports
        // fragment used earlier.
        dialog = (DialogFragment) card.getChildFragmentManager().findFragmentByTag("dialog:print");
        assertTrue(dialog.getView().findViewById(R.id.button1).performClick());
        // The row's printout carries the ReportItem itself, type 0 with its 2 documents.
        ReportItem row = nextPrintIntent().getParcelableExtra("esale.intent.extra.PRINTABLE");
        assertEquals(0, row.type);
        assertEquals(2, row.number);
    }

    @Test
    public void merchandiseDetailsShowTheItemAndItsPricesPerLevel() throws Exception {
        // Price 10 with the value 23 gives the expected display 10.00 (12.30), since 10 plus 23
        // percent is 12.30.
        database.execute("INSERT INTO towary (id, skrot, nazwa, vatstawka, cena1) VALUES (?, ?, ?, ?, ?)",
                "T1", "Tea", "Green tea", 23, 10);
        // A single price level, id 1, named Wholesale, so the prices list holds exactly one entry
        // and it starts with that name.
        database.execute("INSERT INTO ceny (id, nazwa) VALUES (?, ?)", 1, "Wholesale");

        FragmentHostActivity host = openModule(R.id.menu_item_modules_merchandise, "fragments.MerchandiseFragment");
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 1);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performClick());
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(6, intent.getIntExtra("com.mayer.esale3.b2b.extra.DETAILS", -1));

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        idle();
        assertEquals("[Info, Prices]", tabs(details).toString());
        ArrayList<String> texts = texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Green tea"));
        // The Prices page shows a ListView with the platform list id; each row is a TextView.
        ListView prices = details.findViewById(android.R.id.list);
        assertEquals(1, prices.getAdapter().getCount());
        String price = ((TextView) prices.getAdapter().getView(0, null, prices)).getText().toString();
        assertTrue(price, price.startsWith("Wholesale\n10.00 (12.30)"));
    }

    @Test
    public void promotionShowsItsThresholdsAndAThresholdOpensWithConditionsFromTheDatabase() throws Exception {
        database.execute("INSERT INTO towary (id, skrot, nazwa) VALUES (?, ?, ?)", "T1", "Tea", "Green tea");
        // Promotion P1 has one subject row, one condition on item T1 with quantity 2, and one
        // threshold S1 with value 10.
        database.execute("INSERT INTO promocje (id, nazwa, typ) VALUES (?, ?, ?)", "P1", "Tea week", 1);
        database.execute("INSERT INTO promocje_podmioty (idpromocji) VALUES (?)", "P1");
        database.execute("INSERT INTO promocje_warunki (idpromocji, idobiektu, typobiektu, ilosc) VALUES (?, ?, ?, ?)", "P1", "T1", 1, 2);
        database.execute("INSERT INTO promocje_progi (id, idpromocji, typ, wartosc) VALUES (?, ?, ?, ?)", "S1", "P1", 0, 10);
        database.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES (?, ?, ?)", "K1", "ACME", "Acme Ltd");
        // Written before the editor opens, so the FK invoice built below has a promotions page
        // listing P1.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("promotional-types", "FK").commit();

        // the promotion's row selected on the promotions page of a new invoice, then details
        TransactionActivity editor = newDocument(DocumentType.FK, "K1").get();
        ExpandableListView rows = findFragment(editor, PromotionsFragment.class).getView().findViewById(R.id.list);
        // An ExpandableListView has no child views until it is measured and laid out; without
        // this, getChildAt(1) would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // the group row follows the header row
        assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, rows.getItemIdAtPosition(1)));
        assertTrue(tapSelectionAction(editor.getWindow().getDecorView(), R.id.menu_item_details));
        Intent promotion = shadowOf(editor).getNextStartedActivity();
        // The promotion opens as details type 8, with info, thresholds and conditions tabs.
        assertEquals(8, promotion.getIntExtra("com.mayer.esale3.b2b.extra.DETAILS", -1));
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, promotion).setup().get();
        idle();
        assertEquals("[Info, Thresholds, Conditions]", tabs(details).toString());
        assertTrue(texts(details.getWindow().getDecorView()).contains("Tea week"));
        ThresholdsFragment thresholds = (ThresholdsFragment) findFragment(details, ThresholdsFragment.class);
        RecyclerView list = thresholds.getView().findViewById(R.id.list);
        waitForRows(list, 1);
        // Tapping threshold S1 starts another details screen, which is checked next.
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performClick());

        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(9, intent.getIntExtra("com.mayer.esale3.b2b.extra.DETAILS", -1));
        DetailsActivity threshold = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        idle();
        assertEquals("[Info, Conditions]", tabs(threshold).toString());
        ArrayList<String> texts = texts(threshold.getWindow().getDecorView());
        // The threshold's info shows both its own id S1 and its promotion's id P1.
        assertTrue(texts.toString(), texts.contains("S1"));
        assertTrue(texts.toString(), texts.contains("P1"));
        RecyclerView conditions = findFragment(threshold, PromotionConditionsFragment.class).getView().findViewById(R.id.list);
        waitForRows(conditions, 1);
        // The condition row names item T1 by its nazwa, Green tea, as read from the database.
        assertEquals("Green tea", ((PromotionConditionAdapter) conditions.getAdapter()).getItem(0).name);
    }

    private static Intent nextPrintIntent() {
        // Services started earlier in the test may come before the print request, so the recorded
        // starts are popped until one carries the print action.
        Intent print = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"esale.intent.action.printer.PRINT".equals(print.getAction()))
            print = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return print;
    }

    private void insertDocument(String id, String type, String created, double net, double gross, double cash) {
        // Arguments are bound in the column order listed: id, typ, utworzony, netto, brutto, kasa.
        database.execute("INSERT INTO repozytorium (id, typ, utworzony, netto, brutto, kasa) VALUES (?, ?, ?, ?, ?, ?)",
                id, type, created, net, gross, cash);
    }

    /**
     * Taps the module in the drawer of the main screen and starts the module screen it asks for.
     */
    private static FragmentHostActivity openModule(int id, String fragmentName) {
        // setup() takes the main screen through create, start and resume; idling then runs the
        // work it posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // a tall drawer, so that the items at its end are laid out too
        View navigation = main.findViewById(R.id.navigation);
        // An exact 480 by 4000 size lets the drawer lay out its last items too, so findItemView
        // can reach a module near its end.
        navigation.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        navigation.layout(0, 0, 480, 4000);
        assertTrue(findItemView(navigation, id).performClick());
        idle();
        // The drawer tap records the host Intent. Its fragment name is checked, then the host is
        // built from that same Intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(fragmentName, intent.getStringExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME"));
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        idle();
        return host;
    }

    private static void pickDate(FragmentHostActivity host, Fragment fragment, int menuItem, String tag,
                                 int year, int month, int day) {
        shadowOf(host).clickMenuItem(menuItem);
        idle();
        DateTimeDialog dialog = (DateTimeDialog) fragment.getChildFragmentManager().findFragmentByTag(tag);
        // The calendar starts at the current time, so only the date fields change and the time of
        // day is kept. The month is zero-based, so Calendar.MARCH is passed through.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        dialog.setDate(calendar.getTime());
        // button1 confirms the dialog. Idling lets the fragment apply the new date before the next
        // pick or the list wait.
        assertTrue(dialog.getView().findViewById(R.id.button1).performClick());
        idle();
    }

    /**
     * Collects the pager's page titles in order. The tests compare the list's text, such as
     * "[Info, Prices]".
     */
    private static ArrayList<String> tabs(DetailsActivity activity) {
        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(adapter.getPageTitle(i).toString());
        return titles;
    }

    private static void waitForRows(RecyclerView list, int count) throws InterruptedException {
        // Polls up to 100 times with a 50 ms sleep, about five seconds in all, and idles the main
        // looper each time. Real sleeps give work on other threads time to finish. The loop stops
        // as soon as an adapter exists and its count equals the expected value.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails with the actual count if the rows never arrived in time.
        assertEquals(count, list.getAdapter().getItemCount());
        // A laid-out list binds its view holders, so findViewHolderForAdapterPosition can return
        // rows to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
    }

}
