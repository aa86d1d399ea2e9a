/*
 * Gathers file operations on local storage: copying with optional overwrite and atomic
 * replacement, recursive deletion, listing and counting directory entries through a
 * FilenameFilter, truncation, and resolving a MIME type or a shareable Uri for a file. Most
 * methods report failure by returning false, null or 0 instead of throwing. Copy and truncate
 * errors are also printed and passed to AppLog.
 */
package app.io;

import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import app.AppApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;

import app.util2.AppLog;

public final class FileUtils {

    /**
     * Convenience method for copying a_from -> a_to with overwriting enabled.
     *
     * @return true if file was copied successfully
     */
    public static boolean copyFile(File a_from, File a_to) {
        return FileUtils.copyFileOverwrite(a_from, a_to, true);
    }

    /**
     * Convenience method for copying a_from -> a_to.
     *
     * @return true if file was copied successfully
     */
    public static boolean copyFileOverwrite(File a_from, File a_to, boolean a_overwrite) {
        return FileUtils.copyFileWithOptions(a_from, a_to, a_overwrite, false);
    }

    /**
     * The result is checked by comparing the two file lengths after copying, so a short write
     * returns false even without an exception. Passing the same path for both arguments returns
     * true and copies nothing.
     */
    public static boolean copyFileWithOptions(File a_from, File a_to, boolean a_overwrite, boolean a_atomically) {
        if (a_from.equals(a_to)) return true;
        if (a_from.isDirectory() || !a_from.exists()) return false;
        if (a_to.isDirectory()) return false;
        if (a_to.exists() && !a_overwrite) return false;

        FileInputStream l_in = null;
        FileOutputStream l_out = null;
        AtomicFile l_af = null;

        try {
            File l_parent = a_to.getParentFile();
            if (l_parent != null && !l_parent.exists()) l_parent.mkdirs();

            l_in = new FileInputStream(a_from);

            // In atomic mode AtomicFile writes to a separate file and only finishWrite replaces
            // the target, so a failure partway through leaves any previous target content intact.
            // failWrite discards the partial data.
            if (a_atomically) {
                l_af = new AtomicFile(a_to);
                l_out = l_af.startWrite();
            } else {
                l_out = new FileOutputStream(a_to);
            }

            byte[] l_buf = new byte[8192];
            int l_len;
            while ((l_len = l_in.read(l_buf)) != -1) {
                l_out.write(l_buf, 0, l_len);
            }

            if (l_af != null) l_af.finishWrite(l_out);
        } catch (IOException e) {
            if (l_af != null) l_af.failWrite(l_out);
            e.printStackTrace();
            AppLog.logException(e);
            return false;
        } finally {
            if (l_in != null) try { l_in.close(); } catch (IOException e) { }
            if (l_out != null) try { l_out.close(); } catch (IOException e) { }
        }

        try {
            // Carrying over the source modification time is best effort; any exception is ignored
            // and does not affect the result.
            a_to.setLastModified(a_from.lastModified());
        } catch (Exception e) { }

        return a_to.length() == a_from.length();
    }

    /**
     * Deletes depth first, because File.delete only removes empty directories. It stops at the
     * first entry that cannot be deleted and leaves the rest in place. Returns false for null, for
     * a missing path, and when a directory cannot be listed.
     */
    public static boolean deleteRecursively(File a_fileOrDir) {
        if (a_fileOrDir != null && a_fileOrDir.exists()) {
            if (a_fileOrDir.isDirectory()) {
                File[] l_childs = a_fileOrDir.listFiles();
                if (l_childs == null) return false;

                for (File f : l_childs) {
                    if (!deleteRecursively(f)) {
                        return false;
                    }
                }
            }

            return a_fileOrDir.delete();
        } else {
            return false;
        }
    }

    /**
     * Returns number of files in directory accepted by the filter (all files
     * if the filter is null). Returns 0 if the directory is missing or cannot
     * be listed.
     */
    public static int countFiles(File a_dir, FilenameFilter a_filter) {
        int l_nofFiles = 0;

        if (a_dir != null && a_dir.exists()) {
            String[] l_fileNames = a_dir.list();
            if (l_fileNames == null) return 0;

            for (String s : l_fileNames) {
                if (a_filter == null || a_filter.accept(a_dir, s))
                    l_nofFiles++;
            }
        }

        return l_nofFiles;
    }

    /**
     * Returns the mime type for given file. If none can be found, the
     * generic `*\/*` will be returned.
     */
    public static String getMimeType(File a_file) {
        if (a_file == null)
            throw new IllegalArgumentException("File is null");

        // The extension is taken from the file Uri and lowercased, so "Report.PDF" gives "pdf" and
        // then "application/pdf". A name without a known extension falls back to the generic type.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(
                android.net.Uri.fromFile(a_file).toString()).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType == null || mimeType.length() == 0)
            mimeType = "*/*";

        return mimeType;
    }

    public static Uri getUriForFile(File a_file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(AppApplication.getContext(), "com.mayer.esale3.b2b.files", a_file);
        } else {
            return Uri.fromFile(a_file);
        }
    }

    /**
     * Unlike countFiles, returns null rather than an empty list when the directory is null,
     * missing or cannot be listed. A null filter keeps every name.
     */
    public static ArrayList<String> listFileNames(File a_dir, FilenameFilter a_filter) {
        if (a_dir == null || !a_dir.exists()) return null;

        String[] l_fileNames = a_dir.list();
        if (l_fileNames == null) return null;

        ArrayList<String> l_result = new ArrayList<>(l_fileNames.length);

        for (String s : l_fileNames) {
            if (a_filter == null || a_filter.accept(a_dir, s)) {
                l_result.add(s);
            }
        }

        return l_result;
    }

    public static ArrayList<File> listFiles(File a_dir) {
        return FileUtils.listFiles(a_dir, null);
    }

    /**
     * Filters the same way as listFileNames but wraps each accepted name in a File under a_dir.
     * Null again means the directory was missing or could not be listed.
     */
    public static ArrayList<File> listFiles(File a_dir, FilenameFilter a_filter) {
        if (a_dir == null || !a_dir.exists()) return null;

        String[] l_fileNames = a_dir.list();
        if (l_fileNames == null) return null;

        ArrayList<File> l_result = new ArrayList<>(l_fileNames.length);

        for (String s : l_fileNames) {
            if (a_filter == null || a_filter.accept(a_dir, s)) {
                l_result.add(new File(a_dir, s));
            }
        }

        return l_result;
    }

    /**
     * Will empty an existing file to a file size of 0 bytes.
     */
    public static boolean truncateFile(File a_file) {
        if (a_file == null || !a_file.exists() || a_file.isDirectory()) return false;
        // An already empty file returns true without being opened for writing.
        if (a_file.length() == 0) return true;

        RandomAccessFile l_raf = null;

        try {
            l_raf = new RandomAccessFile(a_file, "rw");
            l_raf.setLength(0);
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.logException(e);
            return false;
        } finally {
            if (l_raf != null) try { l_raf.close(); } catch (IOException e) { }
        }

        // Success is confirmed by reading the length again after the RandomAccessFile is closed.
        return a_file.length() == 0;
    }

}
