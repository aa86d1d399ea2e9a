/*
 * Runs backup and restore jobs for four content types (0 database, 1 preferences, 2 system, 3 the
 * older system restore) from preference clicks and reports each result in a snackbar. A backup key
 * starts a BackupTask at once, while a restore key first shows a confirmation dialog whose tag
 * decides both how onDialogCreated sets it up and which restore onButtonClick starts. Each
 * BackupTask shows a progress dialog tagged "dialog:progress", calls fetchContent off the UI
 * thread, then dismisses the dialog and hands the result code to onBackupFinished. That method
 * re-enables restore entries after a backup, refreshes calendar data after some restores and
 * restarts the app after a system restore that returns 0.
 */
package fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.AdapterView;

import app.BackupManager;

import content.CalendarUtils;
import content.FragmentAsyncTask;

import com.mayer.esale3.R;

import app.dialog.DialogListener;
import app.dialog.ProgressDialog;
import app.dialog.RandomInputDialog;

import preference.CustomPreferenceDialogFragment;

import app.util2.AppRestarter;

/**
 * Acts as its own DialogListener, so every dialog it shows is set up and answered here, matched by
 * fragment tag.
 */
public final class BackupPreferencesFragment extends CustomPreferenceDialogFragment implements DialogListener {

    /**
     * Holds the task most recently started; onBackupFinished sets it back to null, while
     * onCancelled leaves it as it is.
     */
    private BackupTask currentTask;
    /**
     * Restore entries that are enabled only when the matching backup exists; the fields are null
     * until onCreatePreferences has run.
     */
    private Preference databaseRestorePref, preferencesRestorePref, systemRestorePref, systemRestoreOldPref;
    /**
     * Supplies the backup and restore calls and the per-type existence checks, and also takes the
     * permission results for its own requests.
     */
    private BackupManager permissionHelper;

    /**
     * Result codes 0 and 1 count as success and get a short snackbar; every other code, negative
     * ones included, gets the failure text for a long time. For example, isBackup false with code
     * 5 shows toast_restore_failed with LENGTH_LONG.
     */
    private void showResultSnackbar(boolean isBackup, int resultCode) {
        int messageRes;
        int duration;

        switch (resultCode) {
            case 0:
            case 1:
                messageRes = isBackup ? R.string.toast_backup_successful : R.string.toast_restore_successful;
                duration = Snackbar.LENGTH_SHORT;
                break;
            default:
                messageRes = isBackup ? R.string.toast_backup_failed : R.string.toast_restore_failed;
                duration = Snackbar.LENGTH_LONG;
                break;
        }

        // Anchored to the preference list view, so it must be called while the fragment's view
        // exists.
        Snackbar.make(getListView(), messageRes, duration)
                    .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate because onCreatePreferences runs during super.onCreate and
        // reads permissionHelper.
        permissionHelper = new BackupManager(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Lets the backup manager consume the permission results it asked for; only results it does
     * not claim reach the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!permissionHelper.onPermissionResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads and writes the "preferences" shared preferences file with MODE_MULTI_PROCESS before
     * the XML is inflated, so the inflated preferences are bound to that file.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        setPreferencesFromResource(R.xml.preferences_backup, rootKey);

        databaseRestorePref = findPreference("backup:database-restore");
        preferencesRestorePref = findPreference("backup:preferences-restore");
        systemRestorePref = findPreference("backup:system-restore");
        systemRestoreOldPref = findPreference("backup:system-restore-old");

        // Each restore entry starts enabled only if hasBackup reports a backup for its type code,
        // so restoring something that was never backed up cannot be chosen.
        databaseRestorePref.setEnabled(permissionHelper.hasBackup(0));
        preferencesRestorePref.setEnabled(permissionHelper.hasBackup(1));
        systemRestorePref.setEnabled(permissionHelper.hasBackup(2));
        systemRestoreOldPref.setEnabled(permissionHelper.hasBackup(3));
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (!preference.hasKey()) {
            return super.onPreferenceTreeClick(preference);
        }

        // Backup keys start the task straight away; restore keys only open a confirmation dialog,
        // and the restore itself starts in onButtonClick after a positive answer.
        switch (preference.getKey()) {
            case "backup:database-backup":
                currentTask = new BackupTask(0, true);
                currentTask.execute();
                return true;

            // The dialog tag is what onDialogCreated and onButtonClick later switch on, so each
            // tag here must match a case in both methods.
            case "backup:database-restore":
                RandomInputDialog randomInputDialog = new RandomInputDialog();
                randomInputDialog.show(getChildFragmentManager(), "dialog:restore-database");
                return true;

            case "backup:preferences-backup":
                currentTask = new BackupTask(1, true);
                currentTask.execute();
                return true;

            case "backup:preferences-restore":
                RandomInputDialog randomInputDialog2 = new RandomInputDialog();
                randomInputDialog2.show(getChildFragmentManager(), "dialog:restore-prefs");
                return true;

            case "backup:system-backup":
                currentTask = new BackupTask(2, true);
                currentTask.execute();
                return true;

            case "backup:system-restore":
                RandomInputDialog randomInputDialog3 = new RandomInputDialog();
                randomInputDialog3.show(getChildFragmentManager(), "dialog:restore-system");
                return true;

            case "backup:system-restore-old":
                RandomInputDialog randomInputDialog4 = new RandomInputDialog();
                randomInputDialog4.show(getChildFragmentManager(), "dialog:restore-system-old");
                return true;

            default:
                return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Called for every dialog this fragment shows; it fills in title, message and listener by tag,
     * so the code that shows a dialog only sets its tag and arguments.
     */
    @Override
    public void onDialogCreated(android.support.v4.app.DialogFragment dialog) {
        switch (dialog.getTag()) {
            case "dialog:progress":
                Bundle args = dialog.getArguments();
                // The arguments come from BackupTask.onPreExecute; a progress dialog without them
                // falls back to -1 and reaches the exception below.
                int contentType = args.getInt("contentType", -1);
                boolean isBackup = args.getBoolean("isBackup", true);
                int titleRes;
                int messageRes;

                switch (contentType) {
                    case 0:
                        if (isBackup) {
                            titleRes = R.string.title_backup_database;
                            messageRes = R.string.message_backup_data;
                        } else {
                            titleRes = R.string.title_restore_database;
                            messageRes = R.string.message_restore_data;
                        }
                        break;

                    case 1:
                        if (isBackup) {
                            titleRes = R.string.title_backup_settings;
                            messageRes = R.string.message_backup_settings;
                        } else {
                            titleRes = R.string.title_restore_settings;
                            messageRes = R.string.message_restore_settings;
                        }
                        break;

                    case 2:
                        if (isBackup) {
                            titleRes = R.string.title_backup_system;
                            messageRes = R.string.message_backup_system;
                        } else {
                            titleRes = R.string.title_restore_system;
                            messageRes = R.string.message_restore_system;
                        }
                        break;

                    // Type 3 only ever runs as a restore, so the restore texts are used whatever
                    // isBackup says.
                    case 3:
                        titleRes = R.string.title_restore_system_old;
                        messageRes = R.string.message_restore_system_old;
                        break;

                    default:
                        throw new IllegalArgumentException("Unknown content type: " + contentType);
                }

                // The cast assumes only BackupTask shows a dialog under this tag, always as a
                // ProgressDialog.
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setTitleRes(titleRes);
                progressDialog.setMessage(messageRes);
                progressDialog.setStyle(0);
                break;

            // Restore dialogs close on an outside touch and report their buttons to onButtonClick
            // through this listener.
            case "dialog:restore-database":
                RandomInputDialog dialog1 = (RandomInputDialog) dialog;
                dialog1.setTitleRes(R.string.title_restore_database);
                dialog1.setMessage(R.string.message_database_restore);
                dialog1.setCancelOnTouchOutside(true);
                dialog1.setListener(this);
                break;

            case "dialog:restore-prefs":
                RandomInputDialog dialog2 = (RandomInputDialog) dialog;
                dialog2.setTitleRes(R.string.title_restore_settings);
                dialog2.setMessage(R.string.message_preferences_restore);
                dialog2.setCancelOnTouchOutside(true);
                dialog2.setListener(this);
                break;

            case "dialog:restore-system":
                RandomInputDialog dialog3 = (RandomInputDialog) dialog;
                dialog3.setTitleRes(R.string.title_restore_system);
                dialog3.setMessage(R.string.message_system_restore);
                dialog3.setCancelOnTouchOutside(true);
                dialog3.setListener(this);
                break;

            case "dialog:restore-system-old":
                RandomInputDialog dialog4 = (RandomInputDialog) dialog;
                dialog4.setTitleRes(R.string.title_restore_system_old);
                dialog4.setMessage(R.string.message_system_restore_old);
                dialog4.setCancelOnTouchOutside(true);
                dialog4.setListener(this);
                break;
        }
    }

    /**
     * Every button dismisses the dialog; only BUTTON_POSITIVE then starts the restore task for the
     * type matching the tag, for example "dialog:restore-prefs" runs BackupTask(1, false).
     */
    @Override
    public void onButtonClick(android.support.v4.app.DialogFragment dialog, int buttonId) {
        switch (dialog.getTag()) {
            case "dialog:restore-database":
                if (buttonId != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    return;
                }

                // The confirmation is dismissed before the task starts, so it is gone before
                // onPreExecute shows the progress dialog.
                dialog.dismiss();

                currentTask = new BackupTask(0, false);
                currentTask.execute();
                break;

            case "dialog:restore-prefs":
                if (buttonId != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    return;
                }

                dialog.dismiss();

                currentTask = new BackupTask(1, false);
                currentTask.execute();
                break;

            case "dialog:restore-system":
                if (buttonId != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    return;
                }

                dialog.dismiss();

                currentTask = new BackupTask(2, false);
                currentTask.execute();
                break;

            case "dialog:restore-system-old":
                if (buttonId != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    return;
                }

                dialog.dismiss();

                currentTask = new BackupTask(3, false);
                currentTask.execute();
                break;
        }
    }

    @Override
    public void onItemClick2(android.support.v4.app.DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Callable from outside the fragment; it needs onCreatePreferences to have run first, because
     * the preference field is null until then.
     */
    public void setSystemRestoreOldEnabled(boolean enabled) {
        systemRestoreOldPref.setEnabled(enabled);
    }

    /**
     * Runs on the UI thread from onPostExecute. A non-negative code updates the entries, then the
     * snackbar is shown, then the app may restart. Example: a system backup (type 2) returning 0
     * enables the database, preferences and system restore entries; a database restore returning 0
     * refreshes calendar data.
     */
    protected void onBackupFinished(int contentType, boolean isBackup, int resultCode) {
        // A code of 0 or more counts here, while the snackbar treats only 0 and 1 as success, so a
        // code such as 2 still enables entries but shows the failure message.
        if (resultCode >= 0) {
            switch (contentType) {
                case 0:
                    if (isBackup) {
                        databaseRestorePref.setEnabled(true);
                    } else {
                        CalendarUtils.refresh(getContext());
                    }
                    break;

                case 1:
                    if (isBackup) {
                        preferencesRestorePref.setEnabled(true);
                    }
                    break;

                case 3:
                    if (!isBackup) {
                        CalendarUtils.refresh(getContext());
                    }
                    break;

                // A system backup covers the other kinds as well, so three restore entries are
                // enabled; the older system restore entry is left alone.
                case 2:
                    if (isBackup) {
                        databaseRestorePref.setEnabled(true);
                        preferencesRestorePref.setEnabled(true);
                        systemRestorePref.setEnabled(true);
                    } else {
                        CalendarUtils.refresh(getContext());
                    }
                    break;
            }
        }

        // Clearing currentTask after the snackbar marks that no task is running any more.
        showResultSnackbar(isBackup, resultCode);
        currentTask = null;

        // Only types 2 and 3, only restores and only code 0 restart the app; for example a type 3
        // restore returning 1 shows the success snackbar but does not restart.
        if (contentType >= 2 && !isBackup && resultCode == 0) { // System restore successful
            AppRestarter.restartApp(getActivity());
        }
    }

    /**
     * Called from BackupTask.doInBackground, so the backup manager's backup and restore run off
     * the UI thread; the returned code goes unchanged to onBackupFinished.
     */
    protected int fetchContent(int contentType, boolean isBackup) {
        if (isBackup) {
            return permissionHelper.backup(contentType);
        } else {
            return permissionHelper.restore(contentType);
        }
    }

    /**
     * Carries one content type and direction through the task lifecycle: onPreExecute shows
     * progress, doInBackground does the work, and onPostExecute or onCancelled removes the
     * progress dialog.
     */
    private final class BackupTask extends FragmentAsyncTask<Void, Void, Integer> {

        private int contentType;
        private boolean isBackup;

        /**
         * The backupInterface argument is stored as the content type code, 0 to 3, that every
         * switch in the fragment uses.
         */
        public BackupTask(int backupInterface, boolean isBackup) {
            super(BackupPreferencesFragment.this);
            this.contentType = backupInterface;
            this.isBackup = isBackup;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int resultCode = fetchContent(contentType, isBackup);

            // The result code is taken before the sleepUntil(800L) call and returned after it, so
            // the pause has no effect on the result.
            sleepUntil(800L);

            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The lookup can return null, for example when the progress dialog is already gone, so
            // the dismiss is guarded.
            ProgressDialog dialog = (ProgressDialog) getChildFragmentManager().findFragmentByTag("dialog:progress");

            if (dialog != null) {
				dialog.dismiss();
            }

            // Dismissing first keeps the progress dialog from staying on screen behind the
            // snackbar or an app restart.
            onBackupFinished(contentType, isBackup, result);
        }

        /**
         * Cancellation only closes the progress dialog; onBackupFinished is not called, so no
         * snackbar appears and currentTask keeps its value.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            ProgressDialog dialog = (ProgressDialog) getChildFragmentManager().findFragmentByTag("dialog:progress");

            if (dialog != null) {
				dialog.dismiss();
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog is visible while the
         * work runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // These two keys are the contract with onDialogCreated, which reads them to choose the
            // progress dialog's title and message.
            Bundle args = new Bundle(2);
            args.putInt("contentType", contentType);
            args.putBoolean("isBackup", isBackup);

            ProgressDialog progressDialog = new ProgressDialog();
            progressDialog.setArguments(args);
            progressDialog.show(getChildFragmentManager(), "dialog:progress");
        }

    }

}
