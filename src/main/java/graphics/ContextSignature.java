/*
 * Wraps the installed version code as a Glide key. The code's four bytes feed the disk cache
 * digest, and equality and hash use only that code, so images cached under another version code
 * don't match.
 */
package graphics;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Image cache key of the installed app version, so cached images are loaded again after an
 * update.
 */
public final class ContextSignature implements Key {

    private final int versionCode;

    public ContextSignature(Context context) {
        // Stays 0 if the package lookup fails, so the key is still built.
        int code = 0;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionCode = code;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Big-endian bytes of the int: version 12 gives 00 00 00 0C.
        messageDigest.update(ByteBuffer.allocate(4).putInt(versionCode).array());
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ContextSignature) && ((ContextSignature) o).versionCode == versionCode;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only versionCode.
        return versionCode;
    }
}
