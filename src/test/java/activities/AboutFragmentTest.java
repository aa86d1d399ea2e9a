/*
 * Opens the about screen through Screens.openFromMenu with the about menu item and checks its rows
 * by key. The version row must carry the version title and summary. The two licence rows must be
 * hidden. A click on the information row must show a dialog whose message is the whats-new string.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fragments.AboutFragment;
import fragments.Screens;

/**
 * The about screen as the main screen's menu opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void showsTheAppVersionHidesTheLicenceRowsAndShowsWhatsNew() {
        Context context = RuntimeEnvironment.getApplication();
        // The cast requires that the menu item opens an AboutFragment.
        AboutFragment about = (AboutFragment) Screens.module(Screens.openFromMenu(R.id.menu_item_about));

        assertEquals(context.getString(R.string.prefs_about_app_version), about.findPreference("about:app-version").getTitle());
        assertEquals("3.1.3 B2B", about.findPreference("about:app-version").getSummary());
        assertFalse(about.findPreference("about:license-number").isVisible());
        assertFalse(about.findPreference("about:license-device").isVisible());

        // the information row shows its message in a dialog
        about.findPreference("about:whatsnew").performClick();
        // Runs the queued main-looper work so the dialog fragment is added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The support preference fragment shows its dialogs under this tag.
        DialogFragment dialog = (DialogFragment) about.getFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        // The platform message view of the dialog holds the text the preference supplies.
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.about_whats_new), message.getText().toString());
    }

}
