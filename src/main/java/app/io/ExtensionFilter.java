/*
 * Accepts files whose extension, as FileNames.getExtension finds it, equals the given one ignoring
 * case, for both File-based and name-based listing.
 */
package app.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public final class ExtensionFilter implements FileFilter, FilenameFilter {

    private String extension;

    public ExtensionFilter(String a_extension) {
        extension = a_extension;
    }

    @Override
    public boolean accept(File a_file) {
        return matchesExtension(a_file.getName());
    }

    @Override
    public boolean accept(File a_dir, String a_name) {
        return matchesExtension(a_name);
    }

    private boolean matchesExtension(String a_filename) {
        String l_extension = a_filename != null ? FileNames.getExtension(a_filename) : null;

        // A null filter extension accepts only names with no dot after the last separator; "pdf"
        // accepts "a.PDF" but not "a.pdf.bak".
        if (extension == null) {
            return l_extension == null;
        } else {
            return extension.equalsIgnoreCase(l_extension);
        }
    }

}
