/*
 * Shows the module list and, when the layout has a secondary pane, the module picked from it
 * beside the list. Without that pane, each module and each menu screen opens in
 * FragmentHostActivity through an intent that names the fragment class, the title and this class
 * as parent. On a fresh start, onCreate opens the default database, adds the module list and
 * reopens an unfinished document from its recovery file. The activity is registered with
 * FragmentHostActivity from onCreate until onDestroy.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.mayer.esale3.R;

import java.io.File;

import app.io.FileNames;
import app.util2.AppLog;
import data.AppDatabase;
import fragments.AboutFragment;
import fragments.AgendaFragment;
import fragments.ClientListFragment;
import fragments.CompaniesFragment;
import fragments.DocumentsFragment2;
import fragments.HistoryFragment;
import fragments.MerchandiseFragment;
import fragments.MessageListFragment;
import fragments.ModulesFragment;
import fragments.ReportsFragment;
import fragments.SettlementsFragment;
import fragments.SyncPreferences;
import fragments.TasksFragment;
import fragments.WarehousesFragment;

/**
 * The launcher activity: the toolbar and the module panes.
 */
public class MainActivity extends app.BaseActivity {

    /**
     * The toolbar options menu, kept for the module drawer.
     */
    public Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Registered right after the toolbar is set, and cleared in onDestroy, so the registration
        // lasts as long as this activity.
        FragmentHostActivity.setMainActivity(this);
        // the modules count their rows in the database chosen in the settings
        AppDatabase.getInstance().openDefault(this);
        // the module list is the primary pane; after recreation the manager restores it
        if (savedInstanceState == null) {
            // Tagged "fragment:modules" so onCreateOptionsMenu can find the list again by that
            // tag, also after recreation.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_primary, new ModulesFragment(), "fragment:modules")
                    .commit();
            // a document left unsaved in the recovery file of the open database (the editor was
            // killed) comes back first, to be finished or discarded
            if (new File(getFilesDir(), "recovery/" + FileNames.replaceExtension(AppDatabase.getInstance().getFileName(), ".bin")).exists())
                startActivity(new Intent(this, TransactionActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Stored before the module list is asked to update, so optionsMenu is non-null whenever
        // updateMenuState is called from here.
        optionsMenu = menu;
        // the drawer shows the B2B items when the licence allows them
        ModulesFragment modules = (ModulesFragment) getSupportFragmentManager().findFragmentByTag("fragment:modules");
        // Skipped while the list is missing or has no view yet; the menu is inflated and returned
        // either way.
        if (modules != null && modules.getView() != null) modules.updateMenuState();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // AUTORUN is put as the string "true", not as a boolean extra, here and for the new
            // document item below.
            case R.id.menu_item_modules_exchange_sync:
                startActivity(makeHostIntent(SyncPreferences.class.getName(), getString(R.string.title_exchange))
                        .putExtra("com.mayer.esale3.b2b.extra.AUTORUN", "true"));
                return true;
            case R.id.menu_item_modules_documents_new:
                startActivity(makeHostIntent(DocumentsFragment2.class.getName(), getString(R.string.module_documents))
                        .putExtra("com.mayer.esale3.b2b.extra.AUTORUN", "true"));
                return true;
            case R.id.menu_item_settings:
                // Settings opens its own activity directly, not a fragment in
                // FragmentHostActivity.
                startActivity(new Intent().setClassName(this, PreferenceActivity.class.getName()));
                return true;
            case R.id.menu_item_help: {
                // the help page of the module shown beside the drawer, else the introduction
                NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);
                MenuItem checked = (navigationView != null) ? navigationView.getCheckedItem() : null;
                // CONTENT carries a menu item id: the checked drawer item, or the introduction
                // item when nothing is checked or the layout has no navigation view.
                startActivity(new Intent().setClassName(this, HelpActivity.class.getName()).putExtra("com.mayer.esale3.b2b.extra.CONTENT",
                        (checked != null) ? checked.getItemId() : R.id.menu_item_introduction));
                return true;
            }
            case R.id.menu_item_about:
                startActivity(makeHostIntent(AboutFragment.class.getName(), getString(R.string.title_about)));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fragment class name, toolbar title and this class as parent; callers add extras such as
     * AUTORUN or FRAGMENT_TAG to the returned intent.
     */
    private Intent makeHostIntent(String fragmentName, String title) {
        return new Intent(this, FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", fragmentName)
                .putExtra("com.mayer.esale3.b2b.extra.TITLE", title)
                .putExtra("com.mayer.esale3.b2b.extra.PARENT_NAME", MainActivity.class.getName());
    }

    /**
     * Opens the module of a drawer item: beside the drawer in two-pane mode (true, so the item
     * stays checked), else in its own window (false). Items without a module screen open nothing.
     */
    public boolean selectModule(NavigationView navigationView, int menuItemId) {
        String fragmentName;
        switch (menuItemId) {
            case R.id.menu_item_modules_agenda:
                fragmentName = AgendaFragment.class.getName();
                break;
            case R.id.menu_item_modules_tasks:
                fragmentName = TasksFragment.class.getName();
                break;
            case R.id.menu_item_modules_documents:
                fragmentName = DocumentsFragment2.class.getName();
                break;
            case R.id.menu_item_modules_history:
                fragmentName = HistoryFragment.class.getName();
                break;
            case R.id.menu_item_modules_clients:
                fragmentName = ClientListFragment.class.getName();
                break;
            case R.id.menu_item_modules_warehouses:
                fragmentName = WarehousesFragment.class.getName();
                break;
            case R.id.menu_item_modules_merchandise:
                fragmentName = MerchandiseFragment.class.getName();
                break;
            case R.id.menu_item_modules_accounts:
                fragmentName = SettlementsFragment.class.getName();
                break;
            case R.id.menu_item_modules_companies:
                fragmentName = CompaniesFragment.class.getName();
                break;
            case R.id.menu_item_modules_messages:
                fragmentName = MessageListFragment.class.getName();
                break;
            case R.id.menu_item_modules_reports:
                fragmentName = ReportsFragment.class.getName();
                break;
            case R.id.menu_item_modules_exchange:
                fragmentName = SyncPreferences.class.getName();
                break;
            // Any other id returns false before the navigation menu is read.
            default:
                return false;
        }
        // The item must be in navigationView's menu; its title serves both as the breadcrumb in
        // two-pane mode and as the window title otherwise.
        String title = navigationView.getMenu().findItem(menuItemId).getTitle().toString();
        // One tag per item id, so an instance of the same module already in the fragment manager
        // is found and reused rather than created twice.
        String tag = "fragment:module-" + menuItemId;

        // Two-pane mode is known only from the layout holding the secondary container.
        if (findViewById(R.id.content_secondary) != null) {
            FragmentManager fragments = getSupportFragmentManager();
            Fragment fragment = fragments.findFragmentByTag(tag);
            // the module is already shown
            if (fragment != null && fragment.isVisible())
                return true;
            try {
                // Popping the whole back stack first drops any screens pushed on top of the
                // current module, so the replace always starts from the base state.
                fragments.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // A module found by tag but not visible is reused, keeping its state; only a
                // missing one is instantiated, with no arguments.
                if (fragment == null)
                    fragment = Fragment.instantiate(this, fragmentName, null);
                fragments.beginTransaction()
                        .setBreadCrumbTitle(title)
                        .replace(R.id.content_secondary, fragment, tag)
                        .commit();
            } catch (final IllegalStateException e) {
                e.printStackTrace();
                AppLog.log(e);
                return false;
            }
            return true;
        }

        // The tag travels with the intent, and false keeps the drawer item unchecked, since the
        // module is not shown beside the drawer.
        startActivity(makeHostIntent(fragmentName, title)
                .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", tag));
        return false;
    }

    /**
     * Removes the module shown in the secondary pane.
     */
    public void closeSecondaryContent() {
        // Whatever fragment occupies the secondary pane; with no pane or an empty one nothing is
        // committed.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_secondary);
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so the registration does not outlive this activity.
        FragmentHostActivity.setMainActivity(null);
        super.onDestroy();
    }
}
