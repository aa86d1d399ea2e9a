package io;

import java.nio.ByteBuffer;

/** Copies between byte buffers and arrays without overflowing either side. */
public final class BufferUtils {

    /**
     * Puts at most len bytes of src, from off, into dst; returns the number copied, limited by
     * dst.remaining().
     */
    public static int put(ByteBuffer dst, byte[] src, int off, int len) {
        // Example: len 10 into 4 remaining bytes copies 4 and leaves the other 6 of src unread.
        int n = Math.min(len, dst.remaining());
        dst.put(src, off, n);
        return n;
    }

    /**
     * Takes at most dst.length bytes from src into the start of dst; returns the number taken.
     */
    public static int get(ByteBuffer src, byte[] dst) {
        // Bytes of dst beyond the returned count are left unchanged.
        int n = Math.min(dst.length, src.remaining());
        src.get(dst, 0, n);
        return n;
    }
}
