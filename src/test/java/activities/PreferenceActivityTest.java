/*
 * Drives the settings screens. PreferenceActivity lists the sections, and openSettingsSection
 * yields a FragmentHostActivity controller whose content_primary holds the chosen section as a
 * PreferenceFragmentCompat. The helpers tap a preference, find the dialog the fragment shows under
 * the support library's dialog tag, and pick list rows or press buttons. They idle the main looper
 * after each step, so dialogs and fragment changes have happened before values are read back from
 * the "preferences" file, PreferencesStore or the konfig table. tearDown resets the static night
 * mode and closes the database, so one case's state does not carry into the next.
 */
package activities;

import static fragments.Screens.openSettingsSection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.io.ExtensionFilter;

import content.ConfigurationUtil;
import content.PreferencesStore;
import data.AppDatabase;
import fragments.SettingsFragment;

/**
 * The settings screen as the main screen's menu opens it: the section list, a section in
 * FragmentHostActivity (one pane), and the dialogs of the project's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    /**
     * JUnit builds a new instance for each case, so this field is read afresh from the application
     * the runner set up for that case.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // the default night mode is static
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Closes the database the case worked with, so the next case starts from a closed
        // instance.
        AppDatabase.getInstance().close();
    }

    /**
     * Runs the tasks queued on the main looper; clicks, dialog shows and fragment transactions
     * below are followed by this before any check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The section a one-pane FragmentHostActivity shows sits in content_primary; the cast fails if
     * that fragment is not a preference screen.
     */
    private static PreferenceFragmentCompat section(ActivityController<FragmentHostActivity> host) {
        return (PreferenceFragmentCompat) host.get().getSupportFragmentManager().findFragmentById(R.id.content_primary);
    }

    /** Taps the preference and returns the dialog it shows. */
    private static AlertDialog openDialog(PreferenceFragmentCompat fragment, String key) {
        // PreferenceFragmentCompat adds the dialog for a clicked dialog preference under that tag.
        // The lookup therefore goes through the fragment's own fragment manager, after the click
        // has been idled.
        fragment.findPreference(key).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Clicks the row at position in a list dialog, passing the position as the row id too, then
     * idles so what the click posts has run.
     */
    private static void choose(AlertDialog dialog, int position) {
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    /**
     * The private "preferences" file that the cases read back to check the stored values.
     */
    private SharedPreferences preferences() {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Seven headers run from general (index 0) to backup (index 6); choosing general opens
     * SettingsFragment, with its title on the host's toolbar.
     */
    @Test
    public void headersListTheSectionsAndOpenTheChosenOne() {
        PreferenceActivity activity = fragments.Screens.openSettings();
        NavigationView headers = (NavigationView) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment:preferences").getView();
        assertEquals(7, headers.getMenu().size());
        assertEquals(activity.getString(R.string.title_preferences_general), headers.getMenu().getItem(0).getTitle());
        assertEquals(activity.getString(R.string.title_preferences_backup), headers.getMenu().getItem(6).getTitle());

        ActivityController<FragmentHostActivity> host = openSettingsSection(R.id.menu_item_general);
        assertTrue(section(host) instanceof SettingsFragment);
        assertEquals(activity.getString(R.string.title_preferences_general),
                ((android.support.v7.widget.Toolbar) host.get().findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * Picking the third theme entry stores "DARK", switches the default night mode to yes and
     * replaces the host with a new instance in night configuration.
     */
    @Test
    public void darkThemeIsStoredAndRecreatesTheScreenInNightMode() {
        ActivityController<FragmentHostActivity> host = openSettingsSection(R.id.menu_item_general);
        FragmentHostActivity before = host.get();

        choose(openDialog(section(host), "general:theme"), 2); // Dark

        assertEquals("DARK", preferences().getString("general:theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // host.get() now returning a different instance shows the activity was recreated.
        assertNotSame(before, host.get());
        assertTrue(ConfigurationUtil.isNightMode(host.get().getResources().getConfiguration()));
    }

    @Test
    public void fontScaleIsStoredAndApplied() {
        ActivityController<FragmentHostActivity> host = openSettingsSection(R.id.menu_item_general);

        // Row 3 is stored as the integer 115 and shows up as a font scale of 1.15 in the
        // application's configuration.
        choose(openDialog(section(host), "general:font-scale"), 3); // Large, 115 %

        assertEquals(115, preferences().getInt("general:font-scale", 0));
        // The 0.001 delta absorbs float rounding of 115 / 100.
        assertEquals(1.15f, context.getResources().getConfiguration().fontScale, 0.001f);
    }

    /**
     * An edit-text dialog shows 500 for barcode:timeout; after 750 is typed and OK pressed,
     * PreferencesStore reads 750 back as an int.
     */
    @Test
    public void integerPreferenceEditedInItsDialogReachesPreferencesStore() {
        ActivityController<FragmentHostActivity> host = openSettingsSection(R.id.menu_item_barcodes);
        AlertDialog dialog = openDialog(section(host), "barcode:timeout");
        EditText edit = dialog.findViewById(android.R.id.edit);
        assertEquals("500", edit.getText().toString());

        edit.setText("750");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A new PreferencesStore reads the stored value, so the check goes through storage rather
        // than through the open dialog.
        assertEquals(750, new PreferencesStore(context).getBarcodeSettings().timeout);
    }

    @Test
    public void stringSetPreferenceStoresTheFormatsCommaJoined() {
        ActivityController<FragmentHostActivity> host = openSettingsSection(R.id.menu_item_barcodes);
        AlertDialog dialog = openDialog(section(host), "barcode:formats");
        dialog.getListView().performItemClick(null, 11, 11); // QR Code on
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(new PreferencesStore(context).getBarcodeSettings().formats
                .contains(app.actions.BarcodeFormat.QR_CODE));
        // Together the two assertions mean that four formats were on before and QR Code, turned on
        // here, is the fifth.
        assertEquals(5, new PreferencesStore(context).getBarcodeSettings().formats.size());
    }

    @Test
    public void resetNumberingSetsTheCountersToOneAndTheNumbersScreenSetsFk() {
        ActivityController<FragmentHostActivity> host = openSettingsSection(R.id.menu_item_general);
        AppDatabase database = AppDatabase.getInstance();
        // Both counters are set away from 1 (17 and 5), so the reset has a visible effect.
        database.execute("UPDATE konfig SET nrfk = ?, nrkp = ?", 17, 5);

        // The reset item is in the host's options menu; the dialog it raises lives in the
        // section's child fragment manager.
        shadowOf(host.get()).clickMenuItem(R.id.menu_item_reset_indexes);
        idle();
        DialogFragment dialog = (DialogFragment) section(host).getChildFragmentManager()
                .findFragmentByTag("dialog:resetNumbers");
        // the user types back the number the dialog shows
        String number = ((TextView) dialog.getView().findViewById(R.id.lblNumber)).getText().toString();
        ((EditText) dialog.getView().findViewById(R.id.txtInput)).setText(number);
        // button1 confirms with the code typed back.
        dialog.getView().findViewById(R.id.button1).performClick();
        idle();

        // After the reset, nrfk and nrkp both read 1.
        assertEquals(1, database.queryInt("SELECT nrfk FROM konfig"));
        assertEquals(1, database.queryInt("SELECT nrkp FROM konfig"));

        // menu "Document numbers" asks for the code too, then opens the numbers screen
        shadowOf(host.get()).clickMenuItem(R.id.menu_item_document_indexes);
        idle();
        dialog = (DialogFragment) section(host).getChildFragmentManager()
                .findFragmentByTag("dialog:documentNumbering");
        number = ((TextView) dialog.getView().findViewById(R.id.lblNumber)).getText().toString();
        ((EditText) dialog.getView().findViewById(R.id.txtInput)).setText(number);
        dialog.getView().findViewById(R.id.button1).performClick();
        idle();
        // The numbers screen is started as a new activity. Its intent is replayed through a second
        // FragmentHostActivity, and the section in that host's content_primary is taken.
        PreferenceFragmentCompat numbers = section(Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup());
        // The FK summary shows the counter that was just reset to 1.
        assertEquals("1", numbers.findPreference("FK").getSummary().toString());

        // 42 is stored in nrfk and echoed in the summary.
        setNumber(numbers, "42");
        assertEquals(42, database.queryInt("SELECT nrfk FROM konfig"));
        assertEquals("42", numbers.findPreference("FK").getSummary().toString());
        setNumber(numbers, "0"); // below the minimum of 1
        // 0 is refused, so nrfk keeps 42.
        assertEquals(42, database.queryInt("SELECT nrfk FROM konfig"));
    }

    /**
     * Opens the FK number dialog, replaces its text and confirms with the positive button.
     */
    private static void setNumber(PreferenceFragmentCompat numbers, String text) {
        AlertDialog edit = openDialog(numbers, "FK");
        ((EditText) edit.findViewById(android.R.id.edit)).setText(text);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Once the follow-up question is confirmed, a new device name empties the default database and
     * is stored. Other company databases are moved into .temp, and their server settings file is
     * removed.
     */
    @Test
    public void deviceNameChangeAfterConfirmationWipesTheDatabaseMovesTheOtherCompaniesAndStoresTheName() {
        ActivityController<FragmentHostActivity> host = openSettingsSection(R.id.menu_item_general);
        AppDatabase database = AppDatabase.getInstance();
        // A client row in the default database, which the wipe must remove (count 0 afterwards).
        database.execute("INSERT INTO klienci (id, skrot) VALUES (?, ?)", "K1", "Client");
        // a second company with its server settings
        assertTrue(database.openNamed(context, "north.dat"));
        assertTrue(database.openDefault(context));
        // commit() writes synchronously, so server_north.xml exists on disk before the check
        // below.
        context.getSharedPreferences("server_north", Context.MODE_PRIVATE).edit()
                .putString("exchange:primary-address", "ftp.north.example").commit();
        // The databases directory is the parent of default.dat's path; server_north.xml sits in
        // shared_prefs under the app's data directory.
        File databases = context.getDatabasePath("default.dat").getParentFile();
        File serverNorth = new File(context.getFilesDir().getParentFile(), "shared_prefs/server_north.xml");
        assertTrue(serverNorth.exists());

        AlertDialog dialog = openDialog(section(host), "general:device");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("tablet2");
        // Confirming the new name raises a second dialog, tagged dialog:nameChange, in the
        // section's child fragment manager; its button1 agrees.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DialogFragment question = (DialogFragment) section(host).getChildFragmentManager()
                .findFragmentByTag("dialog:nameChange");
        question.getView().findViewById(R.id.button1).performClick();
        idle();

        assertEquals("tablet2", new PreferencesStore(context).getDevice());
        assertEquals(0, database.queryInt("SELECT count(*) FROM klienci"));
        // the other company is moved aside with its settings, no longer listed
        assertEquals("[default.dat]", java.util.Arrays.toString(databases.list(new ExtensionFilter("dat"))));
        // north.dat is expected under .temp inside the databases directory.
        assertTrue(new File(databases, ".temp/north.dat").exists());
        assertFalse(serverNorth.exists());
    }

    /**
     * A document in north.dat blocks the change: a snackbar reports unsent documents, no dialog
     * opens and north.dat stays.
     */
    @Test
    public void deviceNameChangeIsRefusedWhileAnotherCompanyHasUnsentDocuments() {
        AppDatabase database = AppDatabase.getInstance();
        assertTrue(database.openNamed(context, "north.dat"));
        // The document is an FK with flags 0 and the current local time as its creation time.
        database.execute("INSERT INTO dokumenty (typ, flagi, utworzony) VALUES (?, ?, datetime('now', 'localtime'))", "FK", 0);
        // The default database is opened again before the screen, so the document sits in the
        // other company's database.
        assertTrue(database.openDefault(context));
        ActivityController<FragmentHostActivity> host = openSettingsSection(R.id.menu_item_general);

        // performClick is used instead of openDialog because no dialog is expected to appear.
        section(host).findPreference("general:device").performClick();
        idle();

        assertTrue(fragments.Screens.snackbarTexts(host.get().getWindow().getDecorView())
                .contains(context.getString(R.string.toast_document_unsent)));
        // No fragment under the preference dialog tag means the edit dialog never opened.
        assertEquals(null, section(host).getFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG"));
        assertTrue(context.getDatabasePath("north.dat").exists());
    }

    /**
     * With a smallest width of 600dp, the settings screen shows the general section in
     * content_secondary at once. Choosing another header swaps that pane instead of starting an
     * activity.
     */
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void onALargeScreenTheSectionsOpenBesideTheList() {
        PreferenceActivity activity = fragments.Screens.openSettings();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_secondary) instanceof SettingsFragment);

        NavigationView headers = (NavigationView) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment:preferences").getView();
        headers.getMenu().performIdentifierAction(R.id.menu_item_barcodes, 0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_secondary)
                instanceof fragments.BarcodePreferencesFragment);
        // No started activity confirms that the section opened in place.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

}
