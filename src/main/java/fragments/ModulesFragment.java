/*
 * Drives the main navigation drawer: each module item gets a count badge, and items are hidden
 * first by the license feature bits and then by the profile's module access mask. Counts come from
 * the shared database for table-backed modules and from file counts for companies and messages.
 * They are refreshed by database change callbacks, a date change receiver, and two directory
 * observers that collapse bursts of file events into one refresh on the main thread. Listeners and
 * observers are attached in onCreate and detached in onDestroy, while view references live only
 * from onCreateView to onDestroyView, so updateBadges and the preference callback check them for
 * null.
 */
package fragments;

import activities.MainActivity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.ConfigurationUtil;
import content.PreferencesStore;
import content.ProfileSettings;
import content.SharedFileObserver;

import data.AppDatabase;

import app.io.ExtensionFilter;
import app.io.FileNames;
import app.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Locale;

import app.util2.AppLog;
import app.util2.DateChangeReceiver;
import app.util2.IntArrayUtils;
import app.util2.LicenseManager;
import app.util2.ModuleAccess;

public final class ModulesFragment extends android.support.v4.app.Fragment implements AppDatabase.ChangeListener, NavigationView.OnNavigationItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, LicenseManager.LicenseListener, DateChangeReceiver.Listener {
    // module menu ids that need an open database
    private static final int[] moduleMenuIds = {
            R.id.menu_item_modules_agenda,
            R.id.menu_item_modules_tasks,
            R.id.menu_item_modules_documents,
            R.id.menu_item_modules_history,
            R.id.menu_item_modules_clients,
            R.id.menu_item_modules_warehouses,
            R.id.menu_item_modules_merchandise,
            R.id.menu_item_modules_accounts,
    };

    // singleton instance
    private static ModulesFragment instance;

    // user session with license data
    private LicenseManager session;

    // app database
    private AppDatabase database;

    // app preferences
    private PreferencesStore syncManager;

    // date change receiver
    private DateChangeReceiver networkReceiver;

    // database file observer
    private SharedFileObserver databaseObserver;

    // messages files observer
    private SharedFileObserver messagesObserver;

    // two pane layout flag
    private boolean hasSecondaryPane;

    // app settings file
    private ProfileSettings settings;

    // navigation drawer view
    private NavigationView navigationView;

    // navigation header view
    private TextView deviceText;

    // navigation header view
    private TextView databaseText;

    /**
     * Counts .dat files in the directory that holds default.dat, creating that directory first if
     * it is missing, so the companies badge shows how many database files exist.
     */
    private int countDatabaseFiles() {
        // get databases path and create directories if needed
        File pathDirectory = getContext().getDatabasePath("default.dat").getParentFile();
        if (!pathDirectory.exists()) pathDirectory.mkdirs();
        // return files count
        return FileUtils.countFiles(pathDirectory, new ExtensionFilter("dat"));
    }

    public static ModulesFragment getInstance() {
        return instance;
    }

    /**
     * Counts plain, non-hidden files in messages/<base name of the open database file>, so each
     * database file has its own message folder. A null result from listFiles counts as 0.
     */
    private int countMessageFiles() {
        File messagesDirectory = new File(getContext().getFilesDir(), "messages/" + FileNames.getBaseName(database.getFileName()));
        if (!messagesDirectory.exists()) messagesDirectory.mkdirs();
        // return files count
        File[] fileEntries = messagesDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory() && !pathname.isHidden();
            }
        });
        return (fileEntries != null) ? fileEntries.length : 0;
    }

    /**
     * Returns -1 to mean no badge. This happens for database modules while the database is closed,
     * for items with no case below, and when a query throws IllegalStateException, which is logged
     * and then swallowed.
     */
    private long moduleBadgeCount(int menuId) {
        // database modules need an open database
        if (IntArrayUtils.contains(moduleMenuIds, menuId) && !database.isOpen()) {
            return -1;
        }
        // query for badge counter
        try {
            switch (menuId) {
                case R.id.menu_item_modules_accounts:
                    return database.queryLong("SELECT count(*) FROM rozrachunki");

                case R.id.menu_item_modules_agenda:
                    // Counts plan rows open today with status -1. The start must be missing or not
                    // later than 23:59:59 today, and the end must be missing or not earlier than
                    // 00:00:00 today, both in local time. Example: a row running from yesterday to
                    // tomorrow is counted; one that ended yesterday is not.
                    return database.queryLong("SELECT count(*) FROM plan WHERE " +
                            "(datarozpoczecia IS NULL OR datarozpoczecia <= strftime('%Y-%m-%d 23:59:59', 'now', 'localtime')) AND " +
                            "(datazakonczenia IS NULL OR datazakonczenia >= strftime('%Y-%m-%d 00:00:00', 'now', 'localtime')) AND " +
                            "status = -1");

                case R.id.menu_item_modules_clients:
                    return database.queryLong("SELECT count(*) FROM klienci");

                case R.id.menu_item_modules_companies:
                    return countDatabaseFiles();

                case R.id.menu_item_modules_documents:
                    // The flagi value 4 is bound as a query parameter, and rows with that value
                    // are left out of the count.
                    return database.queryLong("SELECT count(*) FROM dokumenty WHERE flagi != ?", 4);

                case R.id.menu_item_modules_history:
                    return database.queryLong("SELECT count(*) FROM historia_dokumenty_list");

                case R.id.menu_item_modules_merchandise:
                    return database.queryLong("SELECT count(*) FROM towary");

                case R.id.menu_item_modules_messages:
                    return countMessageFiles();

                case R.id.menu_item_modules_tasks:
                    return database.queryLong("SELECT count(*) FROM zadania");

                case R.id.menu_item_modules_warehouses:
                    return database.queryLong("SELECT count(*) FROM magazyny");
            }
        } catch (final IllegalStateException exception) {
            exception.printStackTrace();
            AppLog.log(exception);
        }
        // no badge count
        return -1;
    }

    /**
     * Maps a changed table to its module item, lower-casing with Locale.US so matching does not
     * depend on the device language. Any other table name gives 0, which onChanged ignores.
     */
    private int menuIdForTable(String table) {
        if (table == null) return -1;
        // module menu id for given base table
        switch (table.toLowerCase(Locale.US)) {
            case "towary": return R.id.menu_item_modules_merchandise;
            case "klienci": return R.id.menu_item_modules_clients;
            case "magazyny": return R.id.menu_item_modules_warehouses;
            case "dokumenty": return R.id.menu_item_modules_documents;
            case "rozrachunki": return R.id.menu_item_modules_accounts;
            case "repozytorium": return R.id.menu_item_modules_reports;
            case "zadania": return R.id.menu_item_modules_tasks;
            case "plan": return R.id.menu_item_modules_agenda;
            case "historia": return R.id.menu_item_modules_history;
        }
        return 0;
    }

    /**
     * The badge is the item's action view and is expected to be a TextView; items without one are
     * skipped. Counts of 100000 and up show as 99999+, so 99999 shows as is and 123456 shows as
     * 99999+. A negative count clears the label.
     */
    private void setBadge(MenuItem item, long count) {
        if (item == null) return;
        // set badge text label
        TextView badgeLabel = (TextView) MenuItemCompat.getActionView(item);
        if (badgeLabel == null) return;

        if (count >= 0) {
            badgeLabel.setText((count < 100000) ? Long.toString(count) : "99999+");
        } else {
            badgeLabel.setText(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // update two pane flag
        hasSecondaryPane = (getActivity().findViewById(R.id.content_secondary) != null);
        // check for second pane visible
        if (hasSecondaryPane) {
            // Group 0 becomes single-choice checkable only in two-pane mode, where the checked
            // item marks the module shown beside the drawer. On first creation the first item is
            // checked and opened; after recreation this step is skipped.
            navigationView.getMenu().setGroupCheckable(0, true, true);
            // setup menu selection
            if (savedInstanceState == null) {
                MenuItem menuItem = navigationView.getMenu().getItem(0);
                navigationView.setCheckedItem(menuItem.getItemId());
                // show action fragment
                onNavigationItemSelected(menuItem);
            }
        }
        // update view components
        updateMenuState();
        // update database title and badge counters
        if (database.isOpen()) {
            // The database name is shown only for a non-default database. Badges are counted here
            // only on first creation with an open database; later counts come from the change
            // callbacks.
            if (!database.isDefaultDatabase()) databaseText.setText(FileNames.getBaseName(database.getFileName()));
            if (savedInstanceState == null) updateBadges();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get user session
        session = LicenseManager.getInstance();
        session.addListener(this);
        // database instance
        database = AppDatabase.getInstance();
        database.addObserver(this);
        // app preferences
        syncManager = new PreferencesStore(getContext());
        syncManager.addChangeListener(this);
        // create and start files watchers
        databaseObserver = new DatabaseObserver(this, getContext().getDatabasePath("default.dat").getParent());
        databaseObserver.startWatching();
        messagesObserver = new MessagesObserver(this, new File(getContext().getFilesDir(), "messages").getPath());
        messagesObserver.startWatching();
        // date change receiver
        networkReceiver = new DateChangeReceiver(this);
        // The receiver is registered on the context and is unregistered from it in onDestroy.
        getContext().registerReceiver(networkReceiver, networkReceiver.intentFilter);
        // app settings file
        settings = new ProfileSettings(getContext());
        // singleton reference
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The resource locale is updated before inflation so the drawer's labels use it.
        ConfigurationUtil.updateResourcesLocale(getResources());
        View rootView = inflater.inflate(R.layout.fragment_modules, container, false);
        // navigation view
        navigationView = rootView.findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);
        // check configuration
        Configuration configuration = getResources().getConfiguration();
        // check access and screen configuration
        if (!ModuleAccess.isInMultiWindow(this) && ConfigurationUtil.isLandscape(configuration) && !ConfigurationUtil.isLargeScreen(configuration)) {
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (position != 0) ? 1 : 2;
                }
            });
            RecyclerView recyclerView = (RecyclerView) navigationView.getChildAt(0);
            recyclerView.setLayoutManager(layoutManager);
        }
        // device and company views
        View headerView = navigationView.getHeaderView(0);
        deviceText = headerView.findViewById(R.id.text1);
        databaseText = headerView.findViewById(R.id.text2);
        deviceText.setText(syncManager.getDevice());
        // For license type 'B', the device line gets a hint, which shows while its text is empty.
        if (session.getLicenseType() == 'B') {
            deviceText.setHint(getResources().getString(R.string.prefs_hint_nip_own));
        }
        // return view
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop db and files observer
        databaseObserver.stopWatching();
        messagesObserver.stopWatching();
        // unregister date change receiver
        getContext().unregisterReceiver(networkReceiver);
        // remove this as database observer
        database.removeObserver(this);
        // remove this as license listener
        session.removeListener(this);
        // remove this as preferences listener
        syncManager.removeChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear view references
        navigationView.setNavigationItemSelectedListener(null);
        navigationView = null;
        databaseText = null;
        deviceText = null;
    }

    @Override
    public void onChanged(String table, long[] ids, boolean deleted) {
        // update all affected module
        if (table == null) {
            // When no table is named, every database module is refreshed, plus messages, whose
            // folder depends on the database file name.
            updateBadges(moduleMenuIds);
            updateBadges(R.id.menu_item_modules_messages);
        }
        else {
            // A known table refreshes only its own item; for example, a change to klienci updates
            // just the clients badge.
            int moduleMenuId = menuIdForTable(table);
            // update only affected module
            if (moduleMenuId != 0) {
                updateBadges(moduleMenuId);
            }
        }
    }

    /**
     * With ids given, only those items are counted; with none, every item of the top-level menu is
     * counted. Example: updateBadges() from onActivityCreated refreshes the whole drawer, while
     * updateBadges(agenda id) refreshes one item.
     */
    protected void updateBadges(int... menuIds) {
        if (navigationView == null) return;
        Menu menu = navigationView.getMenu();
        if (menu == null) return;
        // badge counters
        if (menuIds != null && menuIds.length > 0) {
            for (int menuId : menuIds) {
                setBadge(menu.findItem(menuId), moduleBadgeCount(menuId));
            }
        } else {
            MenuItem menuItem;
            for (int i = 0, count = menu.size(); i < count; i++) {
                menuItem = menu.getItem(i);
                setBadge(menuItem, moduleBadgeCount(menuItem.getItemId()));
            }
        }
    }

    /**
     * Applies the profile again after a data exchange replaced it.
     */
    public void reload() {
        // Re-reads license and profile access and applies them again to both menus.
        updateMenuState();
    }

    /**
     * Posts to the UI thread, so license and other callbacks can call it; it needs the fragment
     * attached to a MainActivity and a created view. Each run starts from a visible group, hides
     * items by license feature bits, and then ANDs each item's visibility with one bit of the
     * reread profile access mask. The bits run from 1 to 0x400 for agenda, tasks, documents,
     * history, clients, warehouses, merchandise, accounts, companies, messages and reports.
     * Example: mask 0x05 keeps agenda and documents as the license left them and hides the other
     * nine.
     */
    public void updateMenuState() {
        ((MainActivity) getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update resources locale
                ConfigurationUtil.updateResourcesLocale(getResources());
                // toolbar menu items
                Menu activityMenu = ((MainActivity) getActivity()).optionsMenu;
                // The three toolbar items for one license type are shown and enabled together; a
                // missing item or menu error is swallowed.
                if (activityMenu != null) try {
                    activityMenu.findItem(R.id.menu_item_b2b).setEnabled(session.isType(66))
                            .setVisible(session.isType(66));
                    activityMenu.findItem(R.id.menu_item_modules_exchange_sync).setEnabled(session.isType(66))
                            .setVisible(session.isType(66));
                    activityMenu.findItem(R.id.menu_item_modules_documents_new).setEnabled(session.isType(66))
                            .setVisible(session.isType(66));
                }
                catch (Exception exception) {
                    /* NOP */
                }
                // navigation menu
                Menu drawerMenu = navigationView.getMenu();
                // user license
                session.getLicenseType();
                session.getFlags();
                // show module items group
                try {
                    // Resets every item in group 0 to visible so each call works out visibility
                    // afresh. Without this, an item hidden once would not come back when the
                    // license or profile changes.
                    drawerMenu.setGroupVisible(0, true);
                } catch (Exception exception) {
                    /* NOP */
                }
                // check for demo or license mode
                if (session.isType(0)) {
                    TextView textView = navigationView.getHeaderView(0).findViewById(R.id.text1);
                    textView.setText("DEMO");
                }
                else if (session.isType(66)) {
                    TextView textView = navigationView.getHeaderView(0).findViewById(R.id.text1);
                    // An empty device line gets the placeholder text, and the clients item is
                    // hidden for this license type.
                    if (((String) textView.getText()).isEmpty()) {
                        textView.setText(R.string.prefs_hint_nip_own);
                    }
                    drawerMenu.findItem(R.id.menu_item_modules_clients).setVisible(false);
                }
                // check for document features
                if (!session.hasFeatureBit(1) &&
                        !session.hasFeatureBit(2) &&
                        !session.hasFeatureBit(4) &&
                        !session.hasFeatureBit(8) &&
                        !session.hasFeatureBit(16) &&
                        !session.hasFeatureBit(32) &&
                        !session.hasFeatureBit(64) &&
                        !session.hasFeatureBit(16)) {
                    drawerMenu.findItem(R.id.menu_item_modules_documents).setVisible(false);
                }
                // check for tasks
                if (!session.hasFeatureBit(256)) {
                    drawerMenu.findItem(R.id.menu_item_modules_agenda).setVisible(false);
                    drawerMenu.findItem(R.id.menu_item_modules_tasks).setVisible(false);
                }
                // check for history
                if (!session.hasFeatureBit(512)) {
                    drawerMenu.findItem(R.id.menu_item_modules_history).setVisible(false);
                }
                // check for warehouses
                if (!session.hasFeatureBit(4)) {
                    drawerMenu.findItem(R.id.menu_item_modules_warehouses).setVisible(false);
                }
                // check for account module
                if (!session.hasFeatureBit(1024)) {
                    drawerMenu.findItem(R.id.menu_item_modules_accounts).setVisible(false);
                }
                // check for companies
                if (!session.hasFeatureBit(2048)) {
                    drawerMenu.findItem(R.id.menu_item_modules_companies).setVisible(false);
                }
                // check for messages
                if (!session.hasFeatureBit(4096)) {
                    drawerMenu.findItem(R.id.menu_item_modules_messages).setVisible(false);
                }
                // check for reports button
                if (!session.hasFeatureBit(8192)) {
                    drawerMenu.findItem(R.id.menu_item_modules_reports).setVisible(false);
                }

                // update app settings file
                settings = new ProfileSettings(getContext());

                // check for agenda
                drawerMenu.findItem(R.id.menu_item_modules_agenda).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_agenda).isVisible() && ((settings.getModulesAccessType() & 1) != 0)
                );
                // check for tasks
                drawerMenu.findItem(R.id.menu_item_modules_tasks).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_tasks).isVisible() && ((settings.getModulesAccessType() & 2) != 0)
                );
                // check for documents
                drawerMenu.findItem(R.id.menu_item_modules_documents).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_documents).isVisible() && ((settings.getModulesAccessType() & 4) != 0)
                );
                // check for history
                drawerMenu.findItem(R.id.menu_item_modules_history).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_history).isVisible() && ((settings.getModulesAccessType() & 8) != 0)
                );
                // check for clients
                drawerMenu.findItem(R.id.menu_item_modules_clients).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_clients).isVisible() && ((settings.getModulesAccessType() & 0x10) != 0)
                );
                // check for warehouses
                drawerMenu.findItem(R.id.menu_item_modules_warehouses).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_warehouses).isVisible() && ((settings.getModulesAccessType() & 0x20) != 0)
                );
                // check for merchandise
                drawerMenu.findItem(R.id.menu_item_modules_merchandise).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_merchandise).isVisible() && ((settings.getModulesAccessType() & 0x40) != 0)
                );
                // check for accounts
                drawerMenu.findItem(R.id.menu_item_modules_accounts).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_accounts).isVisible() && ((settings.getModulesAccessType() & 0x80) != 0)
                );
                // check for companies
                drawerMenu.findItem(R.id.menu_item_modules_companies).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_companies).isVisible() && ((settings.getModulesAccessType() & 0x100) != 0)
                );
                // check for messages
                drawerMenu.findItem(R.id.menu_item_modules_messages).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_messages).isVisible() && ((settings.getModulesAccessType() & 0x200) != 0)
                );
                // check for reports
                drawerMenu.findItem(R.id.menu_item_modules_reports).setVisible(
                        drawerMenu.findItem(R.id.menu_item_modules_reports).isVisible() && ((settings.getModulesAccessType() & 0x400) != 0)
                );

                // check for two pane orientation mode
                if (hasSecondaryPane) {
                    // check for selected menu item
                    MenuItem menuItem;
                    // In two-pane mode, a checked item that became hidden is replaced. The search
                    // runs forward from its position to the first visible item and falls back to
                    // item 0, which is then checked and opened. Example: with item 3 checked and
                    // hidden and item 4 visible, item 4 is opened.
                    for (int i = 0, size = drawerMenu.size(); i < size; i++) {
                        menuItem = drawerMenu.getItem(i);
                        if (menuItem.isChecked()) {
                            // setup behaviour for selected menu item
                            if (!menuItem.isVisible()) {
                                menuItem = drawerMenu.getItem(0);
                                for (; i < drawerMenu.size(); i++) {
                                    if (drawerMenu.getItem(i).isVisible()) {
                                        menuItem = drawerMenu.getItem(i);
                                        break;
                                    }
                                }
                                // check and show first visible menu item if option is not visible
                                navigationView.setCheckedItem(menuItem.getItemId());
                                // show action fragment
                                onNavigationItemSelected(menuItem);
                            }

                            // The group is single-choice, so the scan stops at the first checked
                            // item.
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * MainActivity decides what to show; a detached fragment reports the selection as not handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // MainActivity reference
        MainActivity activity = (MainActivity) getActivity();
        // perform selection
        return (activity != null) && activity.selectModule(navigationView, menuItem.getItemId());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the database and device keys touch the header. The database line shows the new
        // file's base name, or is cleared for the default database.
        switch (key) {
            case "general:database":
                // update database title
                if (databaseText != null) {
                    if (!database.isDefaultDatabase()) {
                        databaseText.setText(FileNames.getBaseName(sharedPreferences.getString(key, null)));
                    } else {
                        databaseText.setText(null);
                    }
                }
                break;

            case "general:device":
                // update device title
                if (deviceText != null) {
                    deviceText.setText(sharedPreferences.getString(key, null));
                }
                break;
        }
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * A new license applies the menu again; errors thrown by updateMenuState, such as from a null
     * activity, are swallowed.
     */
    @Override
    public void onLicenseRegistered(int type, int expiry, long delta) {
        // update resources locale
        ConfigurationUtil.updateResourcesLocale(getResources());
        // update menu state
        try {
            updateMenuState();
        }
        catch (Exception exception) {
            /* NOP */
        }
    }

    @Override
    public void onDateChanged() {
        // update date related modules badges
        updateBadges(R.id.menu_item_modules_agenda);
    }

    // private file observer class
    private final static class DatabaseObserver extends SharedFileObserver implements Handler.Callback {
        /**
         * A weak reference keeps the observer from holding the fragment alive, and the handler
         * runs badge updates on the main looper.
         */
        private WeakReference<ModulesFragment> activityRef;
        private Handler handler = new Handler(Looper.getMainLooper(), this);

        public DatabaseObserver(ModulesFragment fragment, String path) {
            // moved, created and deleted entries
            super(path, 1984);
            this.activityRef = new WeakReference<>(fragment);
            setFileFilter(new ExtensionFilter("dat"));
            setFileFilter(new ExtensionFilter("dat"));
        }


        @Override
        public boolean handleMessage(Message msg) {
            // get fragment reference and update companies badge
            ModulesFragment fragment = activityRef.get();
            // If the fragment has been collected, the message is dropped.
            if (fragment != null) {
                fragment.updateBadges(R.id.menu_item_modules_companies);
            }
            return true;
        }

        /**
         * Each event cancels the pending message and posts a new one 100 ms later, so a burst of
         * file events ends in one refresh. Example: five events 20 ms apart give one update 100 ms
         * after the last.
         */
        @Override
        public void onEvent(int event, String path) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(event, 100);
        }
    }

    /**
     * Uses the same debounce as DatabaseObserver, but for the messages tree: it passes only plain,
     * non-hidden files and refreshes the messages badge.
     */
    private final static class MessagesObserver extends SharedFileObserver implements Handler.Callback {
        private WeakReference<ModulesFragment> activityRef;
        private Handler handler = new Handler(Looper.getMainLooper(), this);

        public MessagesObserver(ModulesFragment fragment, String path) {
            // moved, created and deleted entries
            super(path, 1984);
            this.activityRef = new WeakReference<>(fragment);
            this.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.isDirectory() && !pathname.isHidden();
                }
            });
        }


        @Override
        public boolean handleMessage(Message msg) {
            // get fragment reference and update messages badge
            ModulesFragment fragment = activityRef.get();
            if (fragment != null) {
                fragment.updateBadges(R.id.menu_item_modules_messages);
            }
            return true;
        }

        @Override
        public void onEvent(int event, String path) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(event, 100);
        }
    }
}
