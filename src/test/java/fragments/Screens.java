package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import activities.FragmentHostActivity;
import activities.MainActivity;
import activities.PreferenceActivity;

/** What the screen tests do as the user does: open a module, wait for its rows, tap, read the views. */
public final class Screens {

    private Screens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the module of a drawer item from the main screen, in its own window. */
    public static FragmentHostActivity openModule(int module, String name) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectModule((NavigationView) main.findViewById(R.id.navigation), module);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(name, intent.getStringExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME"));
        return Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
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

    /** Taps an item of the bar that selecting rows of the list shows. */
    public static boolean tapSelectionAction(BaseDocumentListFragment list, int id) {
        return list.selectionHelper.getActionMode().getMenu().performIdentifierAction(id, 0);
    }

    public static Fragment module(FragmentHostActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.content_primary);
    }

    /** The rows are loaded on a background thread and delivered on the main looper. */
    public static void waitForRows(RecyclerView list, int count) throws InterruptedException {
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    public static void tapFirstRow(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performClick());
        idle();
    }

    /** The texts of the visible text views under the view. */
    public static ArrayList<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    public static ArrayList<String> snackbarTexts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        if (view.getId() == R.id.snackbar_text)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(snackbarTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The view of a drawer item. */
    public static View findItemView(View view, int id) {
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
