/*
 * Backs up and restores the app's database files and shared-preference XML files between internal
 * storage and a backup folder in external app storage. A content type selects the data: 0 for
 * databases, 1 for settings, and 2 or more for the whole system. Single-type operations return a
 * status code (0 done, 1 partial, negative for errors), while whole-system ones return a boolean,
 * which backup and restore turn into 0 or -5. Every step that copies or replaces the live database
 * closes the shared AppDatabase first and reopens it afterwards, throwing IllegalStateException if
 * reopening fails. A full restore stages files under a .new suffix and swaps them in through .old
 * renames so it can roll back, and reading an older revision's backups may first ask the host
 * fragment for storage permission.
 */
package app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.text.format.DateFormat;
import android.view.View;

import com.mayer.esale3.R;

import content.CalendarUtils;
import content.IntentFactory;

import data.AppDatabase;

import fragments.BackupPreferencesFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.io.ExtensionFilter;
import app.io.FileNames;
import app.io.FileUtils;
import app.util2.AppLog;

// Tipos de contenido: 0 = base de datos, 1 = preferencias, 2 o más = sistema completo
public final class BackupManager {

    /**
     * Application context, so the manager does not hold on to an activity.
     */
    private Context context;
    /**
     * Host fragment, set only by the fragment constructor. prepareRestore and onPermissionResult
     * use it to request permission, show a snackbar and update the preference screen, so those
     * paths need that constructor.
     */
    private Fragment host;

    public BackupManager(Fragment fragment) {
        host = fragment;
        context = fragment.getContext().getApplicationContext();
    }

    public BackupManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Removes the *.new files from the app's databases and shared_prefs directories, which clears
     * staged copies left by an earlier or failed full restore. Once one delete fails, the
     * short-circuit in the condition skips the remaining files and the method returns false.
     */
    private boolean deleteNewFiles() {
        boolean success = true;
        File directory = new File(context.getFilesDir().getParentFile(), "databases");
        for(File file: directory.listFiles((FilenameFilter) new ExtensionFilter("new")))
            if(!success || !file.delete())
                success = false;
        directory = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        for(File file: directory.listFiles((FilenameFilter) new ExtensionFilter("new")))
            if(!success || !file.delete())
                success = false;
        return success;
    }

    /**
     * Works like deleteNewFiles but for *.old files, which hold the previous live data after a
     * full-restore swap.
     */
    private boolean deleteOldFiles() {
        boolean success = true;
        File directory = new File(context.getFilesDir().getParentFile(), "databases");
        for(File file: directory.listFiles((FilenameFilter) new ExtensionFilter("old")))
            if(!success || !file.delete())
                success = false;
        directory = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        for(File file: directory.listFiles((FilenameFilter) new ExtensionFilter("old")))
            if(!success || !file.delete())
                success = false;
        return success;
    }

    /**
     * Renames live .dat databases and .xml preferences to name.new, leaving XML files whose names
     * start with "com." in place. Rollback uses it to turn files that were already moved into
     * place back into staged copies.
     */
    private boolean renameToNew() {
        boolean success = true;
        File sourceDirectory = new File(context.getFilesDir().getParentFile(), "databases");
        for(File file: sourceDirectory.listFiles((FilenameFilter) new ExtensionFilter("dat")))
            if(!success || !file.renameTo(new File(file + ".new")))
                success = false;
        sourceDirectory = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        for(File file: sourceDirectory.listFiles((FilenameFilter) new ExtensionFilter("xml"))) {
            if(!file.getName().startsWith("com."))
                if(!success || !file.renameTo(new File(file + ".new")))
                    success = false;
        }
        return success;
    }

    /**
     * Moves the current live files aside as name.old so the staged .new files can take their
     * names, with the same "com." exclusion. After the first failed rename, the rest are not
     * attempted.
     */
    private boolean renameToOld() {
        boolean success = true;
        File sourceDirectory = new File(context.getFilesDir().getParentFile(), "databases");
        for(File file: sourceDirectory.listFiles((FilenameFilter) new ExtensionFilter("dat")))
            if(!success || !file.renameTo(new File(file + ".old")))
                success = false;
        sourceDirectory = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        for(File file: sourceDirectory.listFiles((FilenameFilter) new ExtensionFilter("xml"))) {
            if(!file.getName().startsWith("com."))
                if(!success || !file.renameTo(new File(file + ".old")))
                    success = false;
        }
        return success;
    }

    /**
     * Drops the .new suffix to put staged files in place, so databases/main.dat.new becomes
     * databases/main.dat.
     */
    private boolean stripNewSuffix() {
        boolean success = true;
        File directory = new File(context.getFilesDir().getParentFile(), "databases");
        for(File file: directory.listFiles((FilenameFilter) new ExtensionFilter("new")))
            if(!success || !file.renameTo(new File(file.getPath().replace(".new", ""))))
                success = false;
        directory = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        for(File file: directory.listFiles((FilenameFilter) new ExtensionFilter("new")))
            if(!success || !file.renameTo(new File(file.getPath().replace(".new", ""))))
                success = false;
        return success;
    }

    /**
     * Reverses renameToOld by stripping .old, for when a swap has to be undone.
     */
    private boolean stripOldSuffix() {
        boolean success = true;
        File directory = new File(context.getFilesDir().getParentFile(), "databases");
        for(File file: directory.listFiles((FilenameFilter) new ExtensionFilter("old")))
            if(!success || !file.renameTo(new File(file.getPath().replace(".old", ""))))
                success = false;
        directory = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        for(File file: directory.listFiles((FilenameFilter) new ExtensionFilter("old")))
            if(!success || !file.renameTo(new File(file.getPath().replace(".old", ""))))
                success = false;
        return success;
    }

    /**
     * Returns the external backup folder for type 0 or 1, or null when external storage is
     * unavailable or not mounted. Any other type throws, so callers must handle 2 or more before
     * calling this.
     */
    private File getBackupDir(int contentType) {
        File backupDirectory;
        switch (contentType) {
            case 0:
                backupDirectory = context.getExternalFilesDir("backup/databases");
                break;
            case 1:
                backupDirectory = context.getExternalFilesDir("backup/shared_prefs");
                break;
            default:
                throw new IllegalArgumentException("Unknown content type: " + contentType);
        }
        if (backupDirectory != null)
            if (Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(backupDirectory)))
                return backupDirectory;
            else
                return null;
        return null;
    }

    /**
     * For an older revision, each versioned package segment in the path is rewritten to point one
     * version back, so a segment ending in 3 becomes one ending in 2. The replacements run from
     * lowest to highest, so a rewritten segment is not rewritten again. Returns null if that older
     * folder does not exist.
     */
    private File resolveBackupDir(int contentType, boolean olderRevision) {
        File backupDirectory = getBackupDir(contentType);
        if (backupDirectory == null) return null;
        if (olderRevision) {
            backupDirectory = new File(backupDirectory.getPath()
                    .replace("esale2", "esale")
                    .replace("esale3", "esale2")
                    .replace("esale4", "esale3")
                    .replace("esale5", "esale4"));
            if (!backupDirectory.exists()) return null;
        }
        return backupDirectory;
    }

    /**
     * Whole-system backup of the current revision only, so asking for an older revision returns
     * false at once. Existing backups are cleared first, so a failure part-way does not leave a
     * mixed set behind.
     */
    public boolean backupAll(boolean olderRevision) {
        // solo se respalda la revisión actual
        if (olderRevision) return false;
        if (clearAllBackups()) {

            // Prepare fs

            File backupTargetDir, backupSourceDir;
            AppDatabase db;

            backupSourceDir = new File(context.getFilesDir().getParentFile(), "databases");
            backupTargetDir = resolveBackupDir(0, false);
            db = AppDatabase.getInstance();

            // Copy db files while the database is closed

            String dbStorageDir = db.getPath2();
            // Without a database path nothing is copied and false is returned. The database is
            // closed while its files are copied, then reopened before the outcome is checked, so
            // the app gets its database back even when copying failed.
            if (dbStorageDir != null) {
                db.close();
                boolean dbBackupDone = true;
                for (File file: backupSourceDir.listFiles((FilenameFilter) new ExtensionFilter("dat"))) {
                    File targetFile = new File(backupTargetDir, file.getName());
                    // Free space is checked per file against that file's size alone, not against
                    // the total of all files.
                    if (backupTargetDir.getUsableSpace() < file.length()
                            || !FileUtils.copyFile(file, targetFile)) {
                        dbBackupDone = false;
                        break;
                    }
                }
                if (!db.open2(dbStorageDir))
                    throw new IllegalStateException("Unable to reopen database file: " + dbStorageDir);
                if (!dbBackupDone) {
                    // A partial database copy is discarded together with every other backup.
                    clearAllBackups();
                    return false;
                }
            } else
                return false;

            // Copy settings files

            backupSourceDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
            backupTargetDir = resolveBackupDir(1, false);
            boolean settingsBackupDone = true;
            for (File file: backupSourceDir.listFiles((FilenameFilter) new ExtensionFilter("xml"))) {
                File targetFile = new File(backupTargetDir, file.getName());
                // Files whose names start with "com." are not copied, though they still take part
                // in the free-space check.
                if (backupTargetDir.getUsableSpace() < file.length()
                        || (!file.getName().startsWith("com.")
                            && !FileUtils.copyFile(file, targetFile))) {
                    settingsBackupDone = false;
                    break;
                }
            }
            if (!settingsBackupDone) {
                clearAllBackups();
                return false;
            }
            return true;
        }
        return false;
    }

    public int backup(int contentType) {
        // Types of 2 or more go to backupAll, which refuses older revisions. Only exactly 2 can
        // succeed, and 3 or more always gives -5.
        if (contentType >= 2) return backupAll(contentType != 2) ? 0 : -5;
        File targetDir = getBackupDir(contentType);
        if (targetDir == null) return -1; // error de almacenamiento
        switch (contentType) {
            case 0:
                AppDatabase db = AppDatabase.getInstance();
                String dbStorageDir = db.getPath2();
                if (dbStorageDir == null) return -2; // error de source
                File sourceFile = new File(dbStorageDir);
                if (!sourceFile.exists()) return -2; // error de source
                File targetFile = new File(targetDir, sourceFile.getName());
                // Returns -3 when the backup folder has less usable space than the database file.
                if (targetDir.getUsableSpace() < sourceFile.length()) return -3; // sin espacio
                db.close();
                boolean success = FileUtils.copyFile(sourceFile, targetFile);
                if (!db.open2(dbStorageDir))
                    throw new IllegalStateException("Unable to reopen database file: " + dbStorageDir);
                return !success ? -4 : 0; // -4: no se pudo copiar
            case 1:
                String fileName = AppDatabase.getInstance().getFileName();
                // Settings backups cover up to four files: the general preferences, the profile,
                // and a profile file and a server file whose names come from the open database's
                // file name through replaceExtension.
                String[] dependencies = {
                        "preferences.xml",
                        "profile.xml",
                        "profile_" + FileNames.replaceExtension(fileName, ".xml"),
                        "server_" + FileNames.replaceExtension(fileName, ".xml")
                };
                int count = 0, work = 0;
                File sourceDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
                for (String name: dependencies) {
                    File source = new File(sourceDir, name);
                    if (source.exists()) {
                        count++;
                        File target = new File(targetDir, name);
                        if (FileUtils.copyFile(source, target))
                            work++;
                    }
                }
                // Missing files are not counted. The result is -2 if none of the four exists, -4
                // if none of those found could be copied, 0 if all were copied, and 1 if only some
                // were, so 3 found with 2 copied gives 1.
                return count == 0 ? -2 : work == 0 ? -4 : work == count ? 0 : 1;
        }
        return -1;
    }

    /**
     * Deletes every entry of one backup folder. It returns -1 when storage is unavailable, -2 for
     * an empty folder, -4 when nothing was deleted, 0 when all entries were, and 1 when only some
     * were.
     */
    public int clearBackupDir(int contentType) {
        int work = 0;
        File[] backups;
        File backupDirectory = getBackupDir(contentType);
        if (backupDirectory == null) return -1;
        backups = backupDirectory.listFiles();
        int count = backups == null ? 0 : backups.length;
        if (count == 0) return -2;
        for (File file: backups)
            if (file.delete())
                work++;
        return work == 0 ? -4 : work == count ? 0 : 1;
    }

    /**
     * Empties both backup folders of the current revision. Returns false if either folder is
     * unavailable, true when there was nothing to delete, and otherwise true only when every file
     * was deleted.
     */
    public boolean clearAllBackups() {
        File[] backups = null;
        File backupDirectory = resolveBackupDir(0, false);
        if (backupDirectory == null) return false;
        List<File> temp = new ArrayList<>();
        Collections.addAll(temp, backupDirectory.listFiles());
        backupDirectory = resolveBackupDir(1, false);
        if (backupDirectory == null) return false;
        Collections.addAll(temp, backupDirectory.listFiles());
        backups = temp.toArray(new File[temp.size()]);
        int count = backups == null ? 0 : backups.length;
        if (count == 0) return true;
        int work = 0;
        for (File file: backups)
            if (file.delete())
                work++;
        return work != 0 && work == count;
    }

    /**
     * For 2 or more this delegates to prepareRestore, which can request permission and return
     * false for now. For type 1, a single existing dependency file is enough to report a backup.
     */
    public boolean hasBackup(int contentType) {
        if (contentType >= 2) return prepareRestore(contentType != 2);
        File backupDirectory = getBackupDir(contentType);
        if (backupDirectory == null) return false;
        switch (contentType) {
            case 0:
                String dbStorageName = AppDatabase.getInstance().getFileName();
                return dbStorageName != null && new File(backupDirectory, dbStorageName).exists();
            case 1:
                String fileName = AppDatabase.getInstance().getFileName();
                String[] dependencies = {
                        "preferences.xml",
                        "profile.xml",
                        "profile_" + FileNames.replaceExtension(fileName, ".xml"),
                        "server_" + FileNames.replaceExtension(fileName, ".xml")
                };
                for (String name: dependencies)
                    if (new File(backupDirectory, name).exists())
                        return true;
                return false;
        }
        return false;
    }

    /**
     * Removes the backup of one content type. It returns -1 for a storage error, -2 when there is
     * nothing to delete, -4 when no delete succeeded, 1 for a partial delete and 0 when done.
     */
    public int deleteBackup(int contentType) {
        int work = 0, count = 0;
        File target;
        File backupDirectory = getBackupDir(contentType);
        if (backupDirectory == null) return -1;
        switch (contentType) {
            case 0:
                String dbStorageName = AppDatabase.getInstance().getFileName();
                if (dbStorageName == null) return -2; // error de target
                target = new File(backupDirectory, dbStorageName);
                if (!target.exists()) return -2; // error de target
                return target.delete() ? 0 : -4;
            case 1:
                String fileName = AppDatabase.getInstance().getFileName();
                String[] dependencies = {
                        "preferences.xml",
                        "profile.xml",
                        "profile_" + FileNames.replaceExtension(fileName, ".xml"),
                        "server_" + FileNames.replaceExtension(fileName, ".xml")
                };
                for (String name: dependencies) {
                    target = new File(backupDirectory, name);
                    if (target.exists()) {
                        count++;
                        if (target.delete())
                            work++;
                    }
                }
                return count == 0 ? -2 : work == 0 ? -4 : work == count ? 0 : 1;
        }
        return -1;
    }

    /**
     * Restores one content type, or the whole system for 2 or more, where success gives 0 and a
     * failed restoreAll gives -5.
     */
    public int restore(int contentType) {
        if (contentType >= 2) return restoreAll(contentType != 2) ? 0 : -5;
        File sourceDir = getBackupDir(contentType);
        if (sourceDir == null) return -1; // error de almacenamiento
        switch (contentType) {
            case 0:
                AppDatabase db = AppDatabase.getInstance();
                String dbStorageDir = db.getPath2();
                if (dbStorageDir == null) return -2; // error de target
                File targetFile = new File(dbStorageDir);
                File sourceFile = new File(sourceDir, targetFile.getName());
                if (!sourceFile.exists()) return -2; // error de source
                File parentDir = targetFile.getParentFile();
                if (parentDir.getUsableSpace() < sourceFile.length()) return -3; // sin espacio
                // The live database is renamed to .tmp rather than overwritten, so it can be put
                // back if copying or reopening the restored file fails.
                File tempFile = new File(dbStorageDir + ".tmp");
                db.close();
                if (targetFile.renameTo(tempFile)) {
                    boolean success = FileUtils.copyFile(sourceFile, targetFile) && db.open2(dbStorageDir);
                    if (success) {
                        // On success the old copy is dropped, calendar events tied to this
                        // database are cleared, and the restore is logged with the backup file's
                        // timestamp.
                        tempFile.delete();
                        CalendarUtils.clearEvents(context, db.getFileName(), null);
                        AppLog.log("Database restored: " + db.getFileName()
                                + " [" + DateFormat.format("yyyy.MM.dd hh:mm:ss",
                                new Date(sourceFile.lastModified())) + "]");
                        return 0; // réplica de origen completada
                    } else {
                        // Puts the previous database back under its own name before reopening it,
                        // so the app keeps working on its old data.
                        tempFile.renameTo(targetFile);
                        if (!db.open2(dbStorageDir))
                            throw new IllegalStateException("Unable to reopen database file: " + dbStorageDir);
                        return -4; // recuperación de respaldo completada, falló réplica
                    }
                } else {
                    // The live file could not be moved aside, so nothing was copied and the
                    // database is reopened unchanged.
                    if (!db.open2(dbStorageDir))
                        throw new IllegalStateException("Unable to reopen database file: " + dbStorageDir);
                    return -4; // no se pudo recuperar, error de renombrado
                }
            case 1:
                String fileName = AppDatabase.getInstance().getFileName();
                String[] dependencies = {
                        "preferences.xml",
                        "profile.xml",
                        "profile_" + FileNames.replaceExtension(fileName, ".xml"),
                        "server_" + FileNames.replaceExtension(fileName, ".xml")
                };
                int count = 0, work = 0;
                File targetDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
                for (String name: dependencies) {
                    sourceFile = new File(sourceDir, name);
                    if (sourceFile.exists()) {
                        count++;
                        targetFile = new File(targetDir, name);
                        if (FileUtils.copyFile(sourceFile, targetFile))
                            work++;
                    }
                }
                // Unlike the database case, each file that copied successfully stays restored even
                // when others fail, which gives 1.
                if (count == 0) return -2;
                if (work == 0) return -4;
                AppLog.log("Settings restored: " + fileName);
                return work == count ? 0 : 1;
        }
        return -1;
    }

    /**
     * Checks that both backup folders of the chosen revision exist and contain files. Reading an
     * older revision needs READ_EXTERNAL_STORAGE; without it, a request goes out through the host
     * fragment, false is returned, and onPermissionResult runs this check again once permission is
     * granted. When an older revision is ready, the host's option for restoring it is enabled,
     * which requires the host to be a BackupPreferencesFragment.
     */
    public boolean prepareRestore(boolean olderRevision) {
        if (olderRevision && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // el resultado llega a onPermissionResult con el código 102
            host.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    102);
            return false;
        }
        File sourceDirectory;
        sourceDirectory = resolveBackupDir(0, olderRevision);
        if (sourceDirectory == null) return false;
        if (sourceDirectory.listFiles().length == 0) return false;
        sourceDirectory = resolveBackupDir(1, olderRevision);
        if (sourceDirectory == null) return false;
        if (sourceDirectory.listFiles().length == 0) return false;
        if (olderRevision)
            ((BackupPreferencesFragment) host).setSystemRestoreOldEnabled(true);
        return true;
    }

    /**
     * Replaces the live database and preference files with a backup set in three phases. First it
     * copies each backup file beside the live one as name.new, then it swaps them in through .old
     * renames with the database closed. Last it deletes the .old files and the data tied to the
     * previous state.
     */
    public boolean restoreAll(boolean olderRevision) {

        // Prepare fs

        File backupSourceDir, backupTargetDir;
        File targetFile;
        AppDatabase db;

        // Both folders are checked before anything is touched, so a missing folder fails without
        // side effects.
        if (resolveBackupDir(0, olderRevision) == null)
            return false;
        if (resolveBackupDir(1, olderRevision) == null)
            return false;
        backupSourceDir = resolveBackupDir(0, olderRevision);
        backupTargetDir = new File(context.getFilesDir().getParentFile(), "databases");
        db = AppDatabase.getInstance();

        // Copiar a través de alias .new

        String dbStorageDir = db.getPath2(), backups = "";
        if (dbStorageDir == null) return false;
        // Leftover .new files from an earlier failed attempt are removed first so they cannot be
        // swapped in.
        deleteNewFiles(); // eliminar residuos si existen
        boolean copyingDone = true;
        for (File file: backupSourceDir.listFiles((FilenameFilter) new ExtensionFilter("dat"))) {
            targetFile = new File(backupTargetDir, file.getName() + ".new"); // alias
            if (backupTargetDir.getUsableSpace() < file.length()
                    || !FileUtils.copyFile(file, targetFile)) {
                copyingDone = false;
                break;
            }
            // Collects each restored database name with its backup file's modification time for
            // the log entry written at the end.
            backups += file.getName() + " ["
                    + DateFormat.format("yyyy.MM.dd hh:mm:ss",
                    new Date(file.lastModified())) + "], ";
        }
        // Any copy failure deletes all staged files, and the live data has not been changed yet.
        if (!copyingDone) {
            deleteNewFiles();
            return false;
        }

        backupSourceDir = resolveBackupDir(1, olderRevision);
        backupTargetDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        copyingDone = true;
        for (File file: backupSourceDir.listFiles((FilenameFilter) new ExtensionFilter("xml"))) {
            targetFile = new File(backupTargetDir, file.getName() + ".new"); // alias
            if (backupTargetDir.getUsableSpace() < file.length()
                    || !FileUtils.copyFile(file, targetFile)) {
                copyingDone = false;
                break;
            }
        }
        if (!copyingDone) {
            deleteNewFiles();
            return false;
        }

        // Cerrar db, renombrar archivos actuales a .old

        db.close();
        // The rollback reopens the database and the method returns false.
        if (!renameToOld()) {
            stripOldSuffix();
            deleteNewFiles();
            if (!db.open2(dbStorageDir))
                throw new IllegalStateException("Unable to reopen database file: " + dbStorageDir);
            return false;
        }

        // Renombrar archivos nuevos

        if (!stripNewSuffix()) {
            // If only some staged files took their place, those are renamed back to .new and the
            // originals get their names back from .old. All staged files are then deleted, which
            // returns to the state before the swap.
            renameToNew();
            stripOldSuffix();
            deleteNewFiles();
            if (!db.open2(dbStorageDir))
                throw new IllegalStateException("Unable to reopen database file: " + dbStorageDir);
            return false;
        }

        // Eliminar archivos antiguos y datos auxiliares

        deleteOldFiles();
        FileUtils.deleteRecursively(new File(context.getFilesDir(), "recovery"));
        FileUtils.deleteRecursively(new File(context.getFilesDir(), "messages"));
        FileUtils.deleteRecursively(new File(context.getExternalFilesDir("photos"), ""));
        CalendarUtils.clearEvents(context, null, null);

        // Abrir db, obtener path correcto si aplica

        if (!new File(dbStorageDir).exists()) {
            backupSourceDir = new File(context.getFilesDir().getParentFile(), "databases");
            File[] dbFiles = backupSourceDir.listFiles((FilenameFilter) new ExtensionFilter("dat"));
            if (dbFiles.length == 0)
                throw new IllegalStateException("Unable to reopen database file: " + dbStorageDir);
            dbStorageDir = dbFiles[0].getPath();
        }
        if (olderRevision)
            AppLog.log("System restored: " + backups);
        else
            AppLog.log("Previous system restored: " + backups);
        if (!db.open2(dbStorageDir))
            throw new IllegalStateException("Unable to reopen database file: " + dbStorageDir);
        return true;
    }


    /**
     * Handles only request code 102 and returns true for it, returning false for any other code so
     * the caller can pass it on. A grant reruns prepareRestore for the older revision. A denial
     * shows a snackbar whose action opens this app's system settings page when some activity can
     * handle that intent.
     */
    public boolean onPermissionResult(int requestCode, String[] permissions,
                                      int[] grantResults) {
        switch (requestCode) {
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    prepareRestore(true);
                else {
                    Snackbar s = Snackbar.make(host.getView(), R.string.toast_no_permission,
                            Snackbar.LENGTH_LONG);
                    s.setAction(R.string.button_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(android.provider
                                    .Settings
                                    .ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            if (IntentFactory.canResolve(context, intent))
                                host.startActivity(intent);
                        }
                    });
                    s.show();
                }
                return true;
        }
        return false;
    }
}
