/*
 * Exercises backup and restore through the settings screen's backup section, and through
 * BackupManager directly. Taps go through preference rows. Restore rows open a confirmation dialog
 * whose shown number is typed back before button1 runs the restore. DialogUtils.confirm is
 * shadowed to answer true, external storage is marked mounted, AsyncTask work runs on the calling
 * thread, and the shared AppDatabase is opened before and closed after each test. As a result, one
 * idle of the main looper is enough before files, data and the result message are checked.
 * Messages are found by searching the window's view tree for their exact text.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

import activities.FragmentHostActivity;
import activities.MainActivity;
import app.BackupManager;
import app.util2.DialogUtils;
import content.ReminderUris;
import data.AppDatabase;

/**
 * Backup and restore as the settings screen offers them: PreferenceActivity, the backup section,
 * a tap on a row (restores are confirmed by typing back the number the dialog shows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.util2", shadows = BackupPreferencesFragmentTest.ShadowDialogUtils.class)
public class BackupPreferencesFragmentTest {

    /** The restart question blocks in a nested Looper.loop(); here the user answers OK at once. */
    @Implements(DialogUtils.class)
    public static class ShadowDialogUtils {
        @Implementation
        public static Boolean confirm(Context context, String title, String text) {
            // The restart question is always answered OK, so the system restore goes on to its
            // restart.
            return true;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private FragmentHostActivity host;

    @Before
    public void setUp() {
        // Marks the app's external files directory as mounted; the backup files checked below are
        // written there.
        ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // the backup task runs at once; its result arrives through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppDatabase.getInstance().openDefault(context); // as MainActivity does at the start
    }

    @After
    public void tearDown() {
        // Closes the singleton after each test so one test's connection does not carry into the
        // next.
        AppDatabase.getInstance().close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Settings from the main screen's menu, taps the backup section and returns the section it opens. */
    private BackupPreferencesFragment openBackupSection() {
        // host is kept for the window and started-intent checks that follow.
        host = Screens.openSettingsSection(R.id.menu_item_backup_restore).get();
        return (BackupPreferencesFragment) host.getSupportFragmentManager().findFragmentById(R.id.content_primary);
    }

    private static void click(BackupPreferencesFragment fragment, String key) {
        // performClick runs the row's handler; the idle lets the backup task's posted result reach
        // the screen.
        fragment.findPreference(key).performClick();
        idle();
    }

    /** Taps a restore row and types back the number of the confirmation dialog. */
    private static void restore(BackupPreferencesFragment fragment, String key, String tag) {
        click(fragment, key);
        // Each restore row's dialog is reached through its own fragment tag.
        View dialog = ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag)).getView();
        // The shown number is copied into the input, as the user types it back.
        String number = ((TextView) dialog.findViewById(R.id.lblNumber)).getText().toString();
        ((EditText) dialog.findViewById(R.id.txtInput)).setText(number);
        dialog.findViewById(R.id.button1).performClick();
        idle();
    }

    private int clients() {
        return AppDatabase.getInstance().queryInt("SELECT count(*) FROM klienci");
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Searches the view tree depth-first for a TextView whose whole text equals the given text;
     * partial matches do not count.
     */
    private boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void databaseBackupIsWrittenAndItsRestoreBringsDeletedRowsBack() {
        AppDatabase.getInstance().execute("INSERT INTO klienci (id, skrot) VALUES (?, ?)", "K1", "Client");
        BackupPreferencesFragment fragment = openBackupSection();
        // Restore starts disabled while no database backup exists.
        assertFalse(fragment.findPreference("backup:database-restore").isEnabled());

        click(fragment, "backup:database-backup");
        // The database backup is written as default.dat under backup/databases in external files.
        assertTrue(new File(context.getExternalFilesDir("backup/databases"), "default.dat").isFile());
        assertTrue(fragment.findPreference("backup:database-restore").isEnabled());
        assertTrue(shows(host.getWindow().getDecorView(), context.getString(R.string.toast_backup_successful)));

        // Deleted after the backup, so only the restore can bring the row back.
        AppDatabase.getInstance().execute("DELETE FROM klienci");
        restore(fragment, "backup:database-restore", "dialog:restore-database");

        assertEquals(1, clients());
    }

    @Test
    public void restoreWithTheBackupGoneSaysItFailed() {
        BackupPreferencesFragment fragment = openBackupSection();
        click(fragment, "backup:database-backup");
        // deleteBackup returns 0 on success, so the restore that follows finds no backup.
        assertEquals(0, new BackupManager(context).deleteBackup(0));

        restore(fragment, "backup:database-restore", "dialog:restore-database");

        assertTrue(shows(host.getWindow().getDecorView(), context.getString(R.string.toast_restore_failed)));
    }

    @Test
    public void settingsRestoreBringsTheOldValueBack() {
        preferences().edit().putString("general:device", "tablet").commit();
        BackupPreferencesFragment fragment = openBackupSection();
        click(fragment, "backup:preferences-backup");
        // Preferences are backed up as preferences.xml under backup/shared_prefs.
        assertTrue(new File(context.getExternalFilesDir("backup/shared_prefs"), "preferences.xml").isFile());

        preferences().edit().putString("general:device", "another device").commit();
        restore(fragment, "backup:preferences-restore", "dialog:restore-prefs");

        // The value written after the backup is replaced by the one saved in it.
        assertEquals("tablet", preferences().getString("general:device", null));
    }

    @Test
    public void systemRestoreReplacesEverythingClearsTheRestAndRestartsTheApp() throws IOException {
        AppDatabase.getInstance().execute("INSERT INTO klienci (id, skrot) VALUES (?, ?)", "K1", "Client");
        preferences().edit().putString("general:device", "tablet").commit();
        BackupPreferencesFragment fragment = openBackupSection();
        click(fragment, "backup:system-backup");
        assertTrue(fragment.findPreference("backup:system-restore").isEnabled());

        AppDatabase.getInstance().execute("DELETE FROM klienci");
        preferences().edit().putString("general:device", "another device").commit();
        // A recovery document, a message and a client photo that the system restore must remove.
        File recovery = new File(context.getFilesDir(), "recovery/document.xml");
        File message = new File(context.getFilesDir(), "messages/message.txt");
        File photo = new File(context.getExternalFilesDir("photos"), "K1.jpg");
        for (File file: new File[] {recovery, message, photo}) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        // A reminder belonging to another database, an hour ahead, which the restore must also
        // remove.
        ContentValues reminder = new ContentValues();
        reminder.put("database", "other.dat");
        reminder.put("agenda_uid", 1);
        reminder.put("task_id", "T1");
        reminder.put("trigger", System.currentTimeMillis() + 3600000);
        assertNotNull(context.getContentResolver().insert(ReminderUris.remindersListUri, reminder));

        restore(fragment, "backup:system-restore", "dialog:restore-system");

        assertEquals(1, clients());
        assertEquals("tablet", preferences().getString("general:device", null));
        assertFalse(recovery.exists() || message.exists() || photo.exists());
        try (Cursor c = context.getContentResolver().query(ReminderUris.remindersListUri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // No .new or .old database files may remain in the databases directory after the restore.
        String[] left = new File(context.getFilesDir().getParentFile(), "databases").list();
        for (String name: left)
            assertFalse(name, name.endsWith(".new") || name.endsWith(".old"));
        // The app restarts into MainActivity with FLAG_ACTIVITY_CLEAR_TASK, so no screen from
        // before the restore stays on the task.
        Intent restart = shadowOf(host).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void systemRestoreThatCannotMoveTheDatabaseAsideFailsAndKeepsMessages() throws IOException {
        BackupPreferencesFragment fragment = openBackupSection();
        click(fragment, "backup:system-backup");
        File message = new File(context.getFilesDir(), "messages/message.txt");
        // A non-empty directory at the database path plus .old blocks moving the current database
        // aside, which makes the restore fail.
        File blocker = new File(AppDatabase.getInstance().getPath2() + ".old", "file");
        for (File file: new File[] {message, blocker}) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }

        restore(fragment, "backup:system-restore", "dialog:restore-system");

        assertTrue(shows(host.getWindow().getDecorView(), context.getString(R.string.toast_restore_failed)));
        // The failed restore leaves the message file in place.
        assertTrue(message.exists());
        // Every activity started must lack FLAG_ACTIVITY_CLEAR_TASK, so there is no restart after
        // the failure.
        for (Intent started; (started = shadowOf(host).getNextStartedActivity()) != null; )
            assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void deletingOneBackupAndClearingAll() throws IOException {
        preferences().edit().putString("general:device", "tablet").commit();
        BackupManager backups = new BackupManager(context);
        // Backups of kinds 0 and 1 each return 0 on success.
        assertEquals(0, backups.backup(0));
        assertEquals(0, backups.backup(1));

        // Deleting kind 0 leaves kind 1 in place.
        assertEquals(0, backups.deleteBackup(0));
        assertFalse(backups.hasBackup(0));
        assertTrue(backups.hasBackup(1));
        assertEquals(-2, backups.deleteBackup(0)); // nothing left to delete

        // a full backup clears every earlier backup first
        File stale = new File(context.getExternalFilesDir("backup/databases"), "stale.dat");
        // A stray file in the database backup directory, which backup(2) must remove.
        assertTrue(stale.createNewFile());
        assertEquals(0, backups.backup(2));
        assertFalse(stale.exists());

        // clearBackupDir returns 0 when it removed a backup, and -2 once that kind is already
        // empty.
        assertEquals(0, backups.clearBackupDir(0));
        assertEquals(0, backups.clearBackupDir(1));
        assertFalse(backups.hasBackup(0) || backups.hasBackup(1));
        assertEquals(-2, backups.clearBackupDir(1));
    }

    @Test
    public void olderRevisionRestoreAsksForTheStoragePermission() {
        BackupPreferencesFragment fragment = openBackupSection();
        // Opening the section requests READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered with request code 102, the code the section responds to.
        fragment.onRequestPermissionsResult(102, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        idle();

        assertTrue(shows(host.getWindow().getDecorView(), context.getString(R.string.toast_no_permission)));
        // Without the permission, the message is shown and the older-revision restore row is
        // disabled.
        assertFalse(fragment.findPreference("backup:system-restore-old").isEnabled());
    }
}
