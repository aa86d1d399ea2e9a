/*
 * Copies a file from the app's bundled assets to a path on disk, 8 KB at a time, after assetExists
 * confirms that the asset is listed. Every failure is reported as false rather than thrown, so
 * callers only learn whether the copy succeeded.
 */
package app.io;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetFiles {

    public static boolean copyAsset(AssetManager a_assets, String a_from, File a_to) {
        return AssetFiles.copyAssetWithOverwrite(a_assets, a_from, a_to, true);
    }

    /**
     * Returns false without touching the destination when the asset is not listed, the target is
     * null or a directory, or the target exists and overwriting is off.
     */
    public static boolean copyAssetWithOverwrite(AssetManager a_assets, String a_from, File a_to, boolean a_overwrite) {
        if (!assetExists(a_assets, a_from)) return false;
        if (a_to == null || a_to.isDirectory()) return false;
        if (a_to.exists() && !a_overwrite) return false;

        InputStream l_in = null;
        OutputStream l_out = null;

        try {
            File l_parent = a_to.getParentFile();
            // The mkdirs result is not checked; if the folders cannot be made, the
            // FileOutputStream below throws and the method returns false.
            if (l_parent != null && !l_parent.exists()) l_parent.mkdirs();

            l_in = a_assets.open(a_from);
            l_out = new FileOutputStream(a_to);

            byte[] l_buf = new byte[8192];
            int l_len;
            while ((l_len = l_in.read(l_buf)) != -1) {
                l_out.write(l_buf, 0, l_len);
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (l_in != null) try { l_in.close(); } catch (IOException e) { }
            if (l_out != null) try { l_out.close(); } catch (IOException e) { }
        }
    }

    /**
     * Checks whether the asset exists by listing the files of its parent
     * directory and comparing the names case-insensitively.
     */
    public static boolean assetExists(AssetManager a_assets, String a_asset) {
        if (a_assets == null || a_asset == null || a_asset.length() == 0) return false;

        // Example: "/fonts/Main.ttf" gives the name "Main.ttf" and the parent "/fonts", which is
        // trimmed to "fonts" because asset paths are relative. A bare "Main.ttf" has no parent, so
        // the asset root "" is listed.
        File l_file = new File(a_asset);
        String l_name = l_file.getName();
        String l_parent = l_file.getParent();

        if (l_parent == null || l_parent.length() <= 0) {
            l_parent = "";
        } else {
            if (l_parent.startsWith("/"))
                l_parent = l_parent.substring(1);
        }

        try {
            String[] l_list = a_assets.list(l_parent);
            for (String s : l_list) {
                if (l_name.equalsIgnoreCase(s)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
