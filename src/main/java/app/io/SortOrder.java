package app.io;

import java.io.File;
import java.util.Comparator;

/**
 * File names made safe for the file system, and the order of listed files.
 */
public final class SortOrder {

    /**
     * Newest files first.
     */
    public static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            // Arguments are swapped so the larger lastModified sorts first; files whose time reads
            // 0 sort last.
            return Long.compare(rhs.lastModified(), lhs.lastModified());
        }
    };

    private SortOrder() {
    }

    /**
     * Replaces the characters that a file name cannot hold with '_'.
     */
    public static String sanitize(String name) {
        // Each backslash, slash, colon, star, question mark, quote, angle bracket, pipe or control
        // character becomes one '_'.
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }
}
