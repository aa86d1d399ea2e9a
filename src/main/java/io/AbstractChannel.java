package io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.spi.AbstractInterruptibleChannel;

/**
 * Byte channel over a pair of blocking streams. Subclasses connect their device and then set
 * inputStream and outputStream; closing the channel closes both streams.
 */
public abstract class AbstractChannel extends AbstractInterruptibleChannel implements ByteChannel {

    protected InputStream inputStream;
    protected OutputStream outputStream;

    public abstract boolean isConnected();

    /**
     * Reads what one read of the stream returns, at most dst.remaining() bytes; -1 at the end of
     * the stream.
     */
    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Closed is checked before connected, so a closed channel always reports
        // ClosedChannelException.
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
        if (!isConnected()) {
            throw new NotYetConnectedException();
        }
        // With nothing remaining the buffer is empty, and the read returns 0 without blocking.
        byte[] buffer = new byte[dst.remaining()];
        int n = 0;
        boolean completed = false;
        try {
            // begin() and end() make the blocking read interruptible. An interrupt or a close
            // during the read closes the channel, and end(false) then throws.
            begin();
            n = inputStream.read(buffer, 0, buffer.length);
            completed = true;
        } finally {
            end(completed);
        }
        // -1 and 0 copy nothing. n never exceeds dst.remaining(), so put copies all n bytes.
        if (n > 0) {
            BufferUtils.put(dst, buffer, 0, n);
        }
        return n;
    }

    /**
     * Writes all remaining bytes of src and flushes the stream.
     */
    @Override
    public int write(ByteBuffer src) throws IOException {
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
        if (!isConnected()) {
            throw new NotYetConnectedException();
        }
        // The bytes are taken from src before the write, so src's position has advanced even if
        // the write then fails.
        byte[] buffer = new byte[src.remaining()];
        BufferUtils.get(src, buffer);
        boolean completed = false;
        try {
            begin();
            outputStream.write(buffer);
            outputStream.flush();
            completed = true;
        } finally {
            end(completed);
        }
        // Reports the whole count, since the stream write either writes every byte or throws.
        return buffer.length;
    }

    /**
     * Closes both streams; errors are ignored and the fields are cleared.
     */
    @Override
    protected void implCloseChannel() {
        // Each stream is nulled even when its close fails, so a second close does nothing. The
        // output is closed even if the input's close fails.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignore) {
            } finally {
                inputStream = null;
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignore) {
            } finally {
                outputStream = null;
            }
        }
    }
}
