package graphics;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Image cache key of a file's last-modified time, so a file replaced at the same path loads
 * again.
 */
public final class LastModifiedSignature implements Key {

    private final long lastModified;

    public LastModifiedSignature(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // All eight bytes feed the disk key, so times that differ only in milliseconds give
        // different keys.
        messageDigest.update(ByteBuffer.allocate(8).putLong(lastModified).array());
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof LastModifiedSignature) && ((LastModifiedSignature) o).lastModified == lastModified;
    }

    @Override
    public int hashCode() {
        // Folds the high half into the low half, as Long.hashCode does.
        return (int) (lastModified ^ (lastModified >>> 32));
    }
}
