/*
 * Writes every LF as CR LF. A CR sets the flag a, so an LF that comes right after it passes bare,
 * while any other LF gets a CR written first. "A\nB" goes out as "A\r\nB", and "\r\n" is
 * unchanged. Array writes go through the single-byte write, so the flag carries across calls.
 */
package o.a.a.a.h;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Arka akış için CR <b>LF</b> normalleştirici.
 */
public final class e_2 extends FilterOutputStream {

    private boolean a = false;

    public e_2(OutputStream out) {
        super(out);
    }

    @Override
    public synchronized void write(int oneByte) throws IOException {

        switch (oneByte) {

            case '\n':
                if (!a) {
                    out.write('\r');
                }
                break;

            case '\r':
                a = true;
                out.write('\r');
                return;
        }
        a = false;
        out.write(oneByte);
    }

    @Override
    public synchronized void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {

        while (length-- > 0) {
            write(buffer[offset++]);
        }
    }
}
