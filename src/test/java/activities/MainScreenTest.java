/*
 * Drives the app's main screen under Robolectric. Each case starts from AppStart.launch(), after
 * fillDatabase has opened the default database and added two warehouses, three clients and one
 * merchandise row. The cases check the drawer's module items and their row-count badges, and that
 * a badge follows a table change. They also check that a tapped module opens as a
 * FragmentHostActivity intent in one pane or as a fragment beside the drawer in two panes, and
 * what the options menu starts. Clicks and table notifications are followed by idling the main
 * looper, so work they post has run before anything is asserted.
 */
package activities;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import data.AppDatabase;
import fragments.MerchandiseFragment;

/**
 * The main screen as the launcher starts it: its title, the module drawer with its badges, a module opened
 * from the drawer, and the options menu (settings, help with its pages, about).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Drawer ids of the twelve modules the demo licence is expected to show; the first case checks
     * that each one is visible.
     */
    private static final int[] MODULES = {
            R.id.menu_item_modules_agenda, R.id.menu_item_modules_tasks, R.id.menu_item_modules_documents,
            R.id.menu_item_modules_history, R.id.menu_item_modules_clients, R.id.menu_item_modules_warehouses,
            R.id.menu_item_modules_merchandise, R.id.menu_item_modules_accounts, R.id.menu_item_modules_companies,
            R.id.menu_item_modules_messages, R.id.menu_item_modules_reports, R.id.menu_item_modules_exchange};

    /**
     * Application context and database handle, set anew in fillDatabase before each case.
     */
    private Context context;
    private AppDatabase database;

    @Before
    public void fillDatabase() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        // openDefault reports success as a boolean, and the inserts below need an open database,
        // so the case stops here if opening fails.
        assertTrue(database.openDefault(context));
        // Two warehouses, three clients and one merchandise row give the badge counts 2, 3 and 1
        // asserted later; accounts get no row and so show 0.
        database.execute("INSERT INTO magazyny (id, skrot, nazwa1) VALUES (?, ?, ?)", "M1", "North", "North store");
        database.execute("INSERT INTO magazyny (id, skrot, nazwa1) VALUES (?, ?, ?)", "M2", "South", "South store");
        // The loop runs i = 1..3 and inserts K1..K3, each with the same short and full name.
        for (int i = 1; i <= 3; i++)
            database.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES (?, ?, ?)", "K" + i, "Client " + i, "Client " + i);
        database.execute("INSERT INTO towary (id, skrot, nazwa) VALUES (?, ?, ?)", "T1", "Tea", "Green tea");
    }

    @After
    public void closeDatabase() {
        // Closing after each case lets the next case's fillDatabase open the database again.
        database.close();
    }

    /**
     * Reads the count a drawer item shows: its action view is cast to a TextView and its text
     * returned, e.g. "2" for the warehouses item after fillDatabase.
     */
    private static String badge(Menu menu, int id) {
        return ((TextView) MenuItemCompat.getActionView(menu.findItem(id))).getText().toString();
    }

    /**
     * Title bar, licence header and module visibility of the drawer, then the badges; accounts
     * shows "0" because fillDatabase adds no account rows.
     */
    @Test
    public void drawerShowsTheModulesOfTheDemoLicenceWithTheirRowCounts() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launch();
        NavigationView navigation = activity.findViewById(R.id.navigation);
        Menu menu = navigation.getMenu();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        // The action bar title matches the toolbar's, which shows the toolbar serves as the
        // support action bar.
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
        // The text1 view of the first header carries the licence name.
        assertEquals("DEMO", ((TextView) navigation.getHeaderView(0).findViewById(R.id.text1)).getText().toString());
        for (int id : MODULES)
            assertTrue(menu.findItem(id).getTitle().toString(), menu.findItem(id).isVisible());
        assertEquals("2", badge(menu, R.id.menu_item_modules_warehouses));
        assertEquals("3", badge(menu, R.id.menu_item_modules_clients));
        assertEquals("1", badge(menu, R.id.menu_item_modules_merchandise));
        assertEquals("0", badge(menu, R.id.menu_item_modules_accounts));
    }

    /**
     * A row added after launch must show up in the badge once the table change is announced.
     */
    @Test
    public void badgesFollowTheDatabase() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();

        // A third warehouse, so the expected count goes from 2 to 3.
        database.execute("INSERT INTO magazyny (id, skrot) VALUES (?, ?)", "M3", "East");
        // The change is announced for the magazyny table and the main looper is then idled, so the
        // badge is read only after any work posted in response has run.
        database.notifyTableChanged("magazyny");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", badge(menu, R.id.menu_item_modules_warehouses));
    }

    /**
     * In one pane a tapped module starts FragmentHostActivity; the intent names the fragment, the
     * title and the parent screen, and the started host then lists the table's rows.
     */
    @Test
    public void tappingAModuleOpensItsListWithTheRowsOfItsTable() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launch();
        NavigationView navigation = activity.findViewById(R.id.navigation);
        clickModule(navigation, R.id.menu_item_modules_warehouses);

        // getNextStartedActivity hands back the intent the click started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("fragments.WarehousesFragment", intent.getStringExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME"));
        assertEquals("Warehouses", intent.getStringExtra("com.mayer.esale3.b2b.extra.TITLE"));
        assertEquals(MainActivity.class.getName(), intent.getStringExtra("com.mayer.esale3.b2b.extra.PARENT_NAME"));

        // The captured intent is played through a full FragmentHostActivity lifecycle with
        // setup().
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        RecyclerView list = host.findViewById(R.id.list);
        // 2 is the number of warehouse rows inserted in fillDatabase.
        waitForRows(list, 2);
        assertEquals("Warehouses", ((Toolbar) host.findViewById(R.id.toolbar)).getTitle().toString());
        // Item 0 of the adapter is expected to carry the _id of M1, the first warehouse inserted.
        assertEquals(database.queryLong("SELECT _id FROM magazyny WHERE id = ?", "M1"), list.getAdapter().getItemId(0));
    }

    /**
     * The qualifiers give a landscape screen with a smallest width of 600dp. There the tapped
     * module is expected as a fragment in the main screen's content_secondary rather than as a new
     * activity.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void inTwoPanesTheModuleListOpensBesideTheDrawer() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launch();
        NavigationView navigation = activity.findViewById(R.id.navigation);
        clickModule(navigation, R.id.menu_item_modules_merchandise);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_secondary) instanceof MerchandiseFragment);
        // The drawer marks the module shown beside it as checked.
        assertTrue(navigation.getMenu().findItem(R.id.menu_item_modules_merchandise).isChecked());
        RecyclerView list = activity.findViewById(R.id.content_secondary).findViewById(R.id.list);
        // 1 is the single merchandise row T1.
        waitForRows(list, 1);

        // help opens on the page of the module beside the drawer, and its own drawer switches pages
        shadowOf(activity).clickMenuItem(R.id.menu_item_help);
        // The help intent's CONTENT extra carries the drawer id of the module shown beside the
        // drawer; 0 is what the read yields when the extra is missing.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(R.id.menu_item_modules_merchandise, help.getIntExtra("com.mayer.esale3.b2b.extra.CONTENT", 0));
        // The help screen is built from that intent. Its browser's last loaded URL shows the page
        // chosen, and the help drawer's clients item is expected to switch it to the clients page.
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        WebView browser = helpActivity.findViewById(R.id.browser);
        assertEquals("file:///android_res/raw/help_modules_documents.html", shadowOf(browser).getLastLoadedUrl());
        ((NavigationView) helpActivity.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.menu_item_modules_clients, 0);
        assertEquals("file:///android_res/raw/help_modules_clients.html", shadowOf(browser).getLastLoadedUrl());
    }

    /**
     * Under the demo licence the B2B items stay hidden, and settings, help and about each start
     * their own screen.
     */
    @Test
    public void optionsMenuOpensSettingsHelpAndAbout() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launch();
        // optionsMenu is read straight from the activity and must be set after launch, or the item
        // checks below could not reach the items.
        assertNotNull(activity.optionsMenu);
        // the B2B items are for a B2B licence only
        assertFalse(activity.optionsMenu.findItem(R.id.menu_item_b2b).isVisible());
        assertFalse(activity.optionsMenu.findItem(R.id.menu_item_modules_exchange_sync).isVisible());

        // Each click is followed by getNextStartedActivity, which takes that intent off the queue
        // so the next click's intent is the one read.
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        assertEquals("activities.PreferenceActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_item_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals("activities.HelpActivity", help.getComponent().getClassName());
        // Opened from the menu, help has no module to follow and gets the introduction id, which
        // loads help_introduction.html.
        assertEquals(R.id.menu_item_introduction, help.getIntExtra("com.mayer.esale3.b2b.extra.CONTENT", 0));
        WebView browser = Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.browser);
        assertEquals("file:///android_res/raw/help_introduction.html", shadowOf(browser).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.menu_item_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        // About has no activity of its own: FragmentHostActivity hosts AboutFragment, with the
        // main screen as parent.
        assertEquals(FragmentHostActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("fragments.AboutFragment", about.getStringExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME"));
        assertEquals(MainActivity.class.getName(), about.getStringExtra("com.mayer.esale3.b2b.extra.PARENT_NAME"));
    }

    /**
     * Taps the drawer item as the user does.
     */
    private static void clickModule(NavigationView navigation, int id) {
        // The first idle lets pending drawer work run before the item's view is looked up; that
        // view must exist before the tap. The idle after performClick runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View item = findItemView(navigation, id);
        assertNotNull(item);
        assertTrue(item.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

}
