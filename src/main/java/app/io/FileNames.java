package app.io;

import android.text.TextUtils;

import java.io.File;

import app.text.StringUtils;

public final class FileNames {

    /**
     * Replaces extension of a file name/path and returns the result as a new path. A
     * dot (.) will be added automatically. Example:
     * <pre>
     *     "/this/is/a/file.txt" -> "/this/is/a/file.pdf"
     *     "/this/is/a/file" -> "/this/is/a/file.pdf"
     * </pre>
     *
     * Note: Passing null as new extension.
     * <pre>
     *     "/this/is/a/file.txt" -> "/this/is/a/file"
     * </pre>
     *
     * @param a_fileNameOrPath file path or name or any text actually
     * @param a_newExtension new extension (null will remove the extension)
     * @return new file path
     */
    public static String replaceExtension(String a_fileNameOrPath, String a_newExtension) {
        if (TextUtils.isEmpty(a_fileNameOrPath)) return a_fileNameOrPath;

        int l_lastSlashIndex = a_fileNameOrPath.lastIndexOf(File.separatorChar);
        int l_lastDotIndex = a_fileNameOrPath.lastIndexOf('.');

        String l_result;

        // Only a dot after the last separator counts, so for "/dir.v2/file" the new extension is
        // appended instead of replacing ".v2/file".
        if (l_lastDotIndex > -1 && l_lastDotIndex > l_lastSlashIndex) {
            if (a_newExtension == null) {
                l_result = a_fileNameOrPath.substring(0, l_lastDotIndex);
            } else {
                // Leading dots are stripped from the new extension, so "pdf" and ".pdf" both give
                // exactly one dot.
                l_result = a_fileNameOrPath.substring(0, l_lastDotIndex) + "." + StringUtils.trimLeading(a_newExtension, '.');
            }
        } else {
            if (a_newExtension == null) {
                l_result = a_fileNameOrPath;
            } else {
                l_result = a_fileNameOrPath + "." + StringUtils.trimLeading(a_newExtension, '.');
            }
        }

        return l_result;
    }

    /**
     * Returns the extension of a file name/path without the preceding dot.
     * Example:
     * <pre>
     *     "/this/is/a/file.txt" -> "txt"
     * </pre>
     *
     * Returns null if an extension cannot be determined.
     *
     * @param a_fileNameOrPath file path or name or any text actually
     */
    public static String getExtension(String a_fileNameOrPath) {
        // A leading dot counts as an extension start, so ".profile" yields "profile" here and an
        // empty base name in getBaseName. "name." yields "".
        if (TextUtils.isEmpty(a_fileNameOrPath)) return null;

        int l_lastSlashIndex = a_fileNameOrPath.lastIndexOf(File.separatorChar);
        int l_lastDotIndex = a_fileNameOrPath.lastIndexOf('.');

        String l_result;

        if (l_lastDotIndex > -1 && l_lastDotIndex > l_lastSlashIndex) {
            l_result = a_fileNameOrPath.substring(l_lastDotIndex + 1);
        } else {
            l_result = null;
        }

        return l_result;
    }

    /**
     * Returns the file name (without path) of a file path. Example:
     * <pre>
     *     "/this/is/a/file.txt" -> "file.txt"
     * </pre>
     *
     * @param a_path file path
     * @return file name
     */
    public static String getFileName(String a_path) {
        if (TextUtils.isEmpty(a_path)) return a_path;

        // Only File.separatorChar is treated as a separator.
        int l_lastSlash = a_path.lastIndexOf(File.separatorChar);
        String l_result = a_path;

        if (l_lastSlash > -1) {
            l_result = a_path.substring(l_lastSlash + 1);
        }

        return l_result;
    }

    /**
     * Returns the base name of a file name/path. Example:
     *
     * <pre>
     *     "/this/is/a/file.txt" -> "file"
     * </pre>
     *
     * @param a_path file path
     * @return base name
     */
    public static String getBaseName(String a_path) {
        // The path is stripped first, so dots in folder names never reach the extension logic.
        return FileNames.replaceExtension(getFileName(a_path), null);
    }

    /**
     * Returns the leading base name of a file name/path. Example:
     *
     * <pre>
     *     "/this/is/a/file abc.txt" -> "file"
     *     "/this/is/a/filie_abc.txt" -> "filie_abc"
     * </pre>
     *
     * @param a_path file path
     * @return leading base name
     */
    public static String getLeadingBaseName(String a_path) {
        String l_baseName = getBaseName(a_path);

        // Only a space splits the name; underscores and other characters are kept, as in
        // "filie_abc".
        int l_blankPos = l_baseName.indexOf(" ");

        if (l_blankPos >= 0) {
            return l_baseName.substring(0, l_blankPos);
        }

        return l_baseName;
    }
}
