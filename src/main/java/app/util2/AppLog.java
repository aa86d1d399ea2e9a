/*
 * Appends timestamped entries to two log files in a "logs" folder under the app's files directory:
 * plain text goes to work.log and throwable stack traces to error.log. Each call opens the file in
 * append mode, writes one entry and closes it, so no writer is shared between calls. Before
 * writing, a file larger than 1 MiB is cut down by trimLogFile to roughly its last 512 KB. Every
 * entry starts with the current time, a fixed label and the database file name. Nothing is written
 * while the device user is still locked.
 */
package app.util2;

import android.content.Context;

import app.AppApplication;

import data.AppDatabase;

import encoding.Charsets;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

public final class AppLog {
    public static final String TAG = "i";

    // Other names the callers use: text goes to the work log, throwables to the error log.
    public static void info(String text) { appendWorkLog(text); }

    public static void log(String text) { appendWorkLog(text); }

    public static void log(Throwable error) { appendErrorLog(error); }

    public static void error(Throwable error) { appendErrorLog(error); }

    public static void logError(Throwable error) { appendErrorLog(error); }

    public static void logException(Throwable error) { appendErrorLog(error); }

    /**
     * Writes one line: the prefix, then the text, then a line break.
     */
    public static void appendWorkLog(String text) {
        PrintWriter printWriter = null;
        Context applicationContext = AppApplication.getInstance();
        // Before the user unlocks the device, credential-protected storage such as getFilesDir is
        // unavailable, so the entry is dropped instead of being written.
        if (android.support.v4.os.UserManagerCompat.isUserUnlocked(applicationContext)) {
            File globalFile = new File(applicationContext.getFilesDir(), "logs");
            // mkdirs returns false when the folder already exists; the result is ignored, so
            // repeated calls are harmless.
            globalFile.mkdirs();
            File file = new File(globalFile, "work.log");
            try {
                // 1048576 bytes is 1 MiB, and the size is checked only before the write, so the
                // file can grow slightly past it.
                if (file.exists() && file.length() > 1048576) {
                    trimLogFile(file);
                }
                // The true argument opens the file for appending, and BufferedOutputStream gets a
                // 600-byte buffer.
                printWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
                        new FileOutputStream(file, true), 600), Charsets.DEFAULT));
                // The pattern leaves the bracket open, so the label and database name below
                // complete the prefix before "] ".
                String prefix = DateFormats.formatDate(new Date(), "[dd-MM-yyyy HH:mm:ss; ");

                printWriter.print(prefix);
                printWriter.print("3.1.3 B2B; " + AppDatabase.getInstance().getFileName() + "] ");
                printWriter.println(text);
                printWriter.flush();
            } catch (IOException exception) {
                exception.printStackTrace();
            } finally {
                if (printWriter != null) {
                    printWriter.close();
                }
            }
        }
    }

    public static void appendErrorLog(Throwable error) {
        PrintWriter printWriter = null;
        Context applicationContext = AppApplication.getInstance();
        if (android.support.v4.os.UserManagerCompat.isUserUnlocked(applicationContext)) {
            File globalFile = new File(applicationContext.getFilesDir(), "logs");
            globalFile.mkdirs();
            File file = new File(globalFile, "error.log");
            try {
                if (file.exists() && file.length() > 1048576) {
                    trimLogFile(file);
                }
                printWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
                        new FileOutputStream(file, true), 600), Charsets.DEFAULT));
                String prefix = DateFormats.formatDate(new Date(), "[dd-MM-yyyy HH:mm:ss; ");

                printWriter.print(prefix);
                printWriter.print("3.1.3 B2B; " + AppDatabase.getInstance().getFileName() + "] ");
                // The first line of the stack trace shares the prefix line, and the println after
                // it leaves a blank line between entries.
                error.printStackTrace(printWriter);
                printWriter.println();
                printWriter.flush();
            } catch (IOException exception) {
                exception.printStackTrace();
            } finally {
                if (printWriter != null) {
                    printWriter.close();
                }
            }
        }
    }

    // Keeps only the last 512 KB of the file, starting at the next line boundary.
    private static void trimLogFile(File file) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        File temporaryFile = null;
        long trimmedLength = 0;
        byte[] buffer = null;
        int readBytes = 0;
        if (file != null && file.exists()) {
            // 524288 bytes is 512 KB, half of the 1 MiB trigger.
            trimmedLength = 524288;
            // Callers trim only files over 1 MiB, so this difference is always positive when
            // reached from them.
            if ((file.length() - trimmedLength) >= 0) {
                temporaryFile = new File(file.getPath() + ".tmp");
                boolean copied = false;
                try {
                    fileOutputStream = new FileOutputStream(temporaryFile);
                    fileInputStream = new FileInputStream(file);
                    // For a 1,200,000-byte file, this skips 675,712 bytes, leaving 524,288.
                    fileInputStream.skip(file.length() - trimmedLength);
                    while ('\n' != fileInputStream.read()) ;
                    buffer = new byte[8192];
                    while ((readBytes = fileInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, readBytes);
                    }
                    fileOutputStream.flush();
                    copied = true;
                } catch (IOException exception) {
                    exception.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    // If the copy fails, the temporary file is removed and the original log stays
                    // unchanged.
                    if (!copied) {
                        temporaryFile.delete();
                    }
                }
                if (copied) {
                    // The original is deleted first so the temporary copy can be renamed into its
                    // place.
                    file.delete();
                    temporaryFile.renameTo(file);
                }
            }
        }
    }
}
