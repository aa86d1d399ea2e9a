package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import activities.FragmentHostActivity;
import activities.MainActivity;
import activities.PreferenceActivity;
import activities.TransactionActivity;
import data.AppDatabase;
import data.DocumentType;

/** What the screen tests do as the user does: open a module, wait for its rows, tap, read the views. */
public final class Screens {

    private Screens() {
    }

    /**
     * Runs every task queued on the main looper, so posted callbacks, fragment transactions and
     * dialog shows take effect before the test reads the views.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the module of a drawer item from the main screen, in its own window. */
    public static FragmentHostActivity openModule(int module, String name) {
        return startModule(module, name).get();
    }

    /** As openModule, with the module window's controller, to send it behind the screen it starts. */
    public static ActivityController<FragmentHostActivity> startModule(int module, String name) {
        // setup() takes the activity through create, start and resume, so the drawer exists before
        // a module is selected in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectModule((NavigationView) main.findViewById(R.id.navigation), module);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checks that the drawer item leads to the expected fragment before the host window is
        // built from that same intent.
        assertEquals(name, intent.getStringExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME"));
        // The host window is created from the intent the main screen started. The controller is
        // returned so the caller can pause and stop the window later.
        return Robolectric.buildActivity(FragmentHostActivity.class, intent).setup();
    }

    /**
     * Starts a new document as the user does: for a client, with a tap on the client in the clients
     * module; without one, with the documents module's add button; then the type from the list.
     */
    public static ActivityController<TransactionActivity> newDocument(DocumentType type, String clientId) throws InterruptedException {
        ActivityController<FragmentHostActivity> screen = clientId == null
                ? startModule(R.id.menu_item_modules_documents, DocumentsFragment2.class.getName())
                : startModule(R.id.menu_item_modules_clients, ClientListFragment.class.getName());
        FragmentHostActivity host = screen.get();
        if (clientId == null) {
            host.findViewById(R.id.fab).performClick();
            pickType(module(host), "dialog:create", type);
        } else {
            AppDatabase database = AppDatabase.getInstance();
            RecyclerView list = host.findViewById(R.id.list);
            // Waits for every client row, since the wanted client may be at any position in the
            // list.
            waitForRows(list, database.queryInt("SELECT count(*) FROM klienci"));
            int row = 0;
            // The item ids are taken as rowids of klienci. clientId must name a client shown in
            // the list.
            while (!clientId.equals(database.queryString("SELECT id FROM klienci WHERE rowid = ?", list.getAdapter().getItemId(row))))
                row++;
            tapRow(list, row);
            pickType(module(host), "dialog:transaction", type);
        }
        Intent intent = shadowOf(host).getNextStartedActivity();
        // the list goes to the background behind the editor
        screen.pause().stop();
        return Robolectric.buildActivity(TransactionActivity.class, intent).setup();
    }

    /** Picks the document type in the type list the fragment shows. */
    public static void pickType(Fragment fragment, String tag, DocumentType type) {
        // The type dialog is shown through a fragment transaction, and idling commits it so
        // findFragmentByTag can find it.
        idle();
        ListView types = ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag)).getView().findViewById(R.id.list);
        int position = 0;
        while (types.getItemAtPosition(position) != type) position++;
        // The click, even with a null view and id 0, still reaches the list's item click listener
        // with the position.
        types.performItemClick(null, position, 0);
    }

    /** Taps an item of the main screen's menu that opens a screen in its own window. */
    public static FragmentHostActivity openFromMenu(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        return Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Opens Settings from the main screen's menu. */
    public static PreferenceActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        return Robolectric.buildActivity(PreferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Opens Settings, taps a section in its list and starts the section's own window. */
    public static ActivityController<FragmentHostActivity> openSettingsSection(int section) {
        PreferenceActivity settings = openSettings();
        NavigationView headers = (NavigationView) settings.getSupportFragmentManager()
                .findFragmentByTag("fragment:preferences").getView();
        headers.getMenu().performIdentifierAction(section, 0);
        return Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
    }

    /** Taps an item of the bar that selecting rows shows, as found among the screen's views. */
    public static boolean tapSelectionAction(View screen, int id) {
        return selectionBar(screen, id).performIdentifierAction(id, 0);
    }

    /** The menu of the bar that a selection shows, found among the views by one of its items. */
    private static Menu selectionBar(View view, int item) {
        // Only a menu bar holding the wanted item matches, so other menu bars in the tree are
        // passed over.
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(item) != null)
            return ((ActionMenuView) view).getMenu();
        // Depth-first search. For a view that is not a group, the loop condition is false at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu found = selectionBar(((ViewGroup) view).getChildAt(i), item);
            if (found != null) return found;
        }
        return null;
    }

    public static Fragment module(FragmentHostActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.content_primary);
    }

    /** The rows are loaded on a background thread and delivered on the main looper. */
    public static void waitForRows(RecyclerView list, int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s. Each pass idles the main looper so rows
        // posted from the background thread arrive. A null adapter counts as not loaded yet.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            Thread.sleep(50);
            idle();
        }
        // After the time limit this fails and reports the count actually reached.
        assertEquals(count, list.getAdapter().getItemCount());
    }

    public static void tapFirstRow(RecyclerView list) {
        tapRow(list, 0);
    }

    private static void tapRow(RecyclerView list, int row) {
        // No layout happens by itself here. Laying out in a 480x800 box creates holders only for
        // rows that fit, so the row must fall inside that box or the holder is null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performClick());
        // Runs what the click posted, such as starting the next screen.
        idle();
    }

    /** A long press on the first row starts the selection with it. */
    public static void selectFirstRow(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
    }

    /** The fragment of the type among the activity's fragments (e.g. a tab of the details screen). */
    public static Fragment findFragment(FragmentActivity activity, Class<?> type) {
        // Returns the first match in the manager's order, or null if there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return fragment;
        return null;
    }

    /** The texts of the visible text views under the view. */
    public static ArrayList<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        // Only the view's own visibility is checked, so children of a hidden group are still read.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    public static ArrayList<String> snackbarTexts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        // The match is by id alone and the view is cast, so the view with that id must be a
        // TextView. Visibility is not checked.
        if (view.getId() == R.id.snackbar_text)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(snackbarTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The view of a drawer item. */
    public static View findItemView(View view, int id) {
        // Returns the first match in depth order, compared by the menu item's id.
        if (view instanceof NavigationMenuItemView && ((NavigationMenuItemView) view).getItemData().getItemId() == id)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findItemView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }
}
