package o.a.a.a.h;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Akış kapatıldığında soketi de kapatan {@link FilterOutputStream} özelleştirmesi.
 */
public class d_2 extends FilterOutputStream {
    private final Socket a;

    public d_2(Socket socket, OutputStream out) {
        super(out);
        this.a = socket;
    }

    @Override
    public void close() throws IOException {
        // Closing the stream also closes the socket, which ends its input side too.
        super.close();
        a.close();
    }

    /*
     * Diziyi bayt bayt yazmak yerine doğrudan alttaki akışa yazar.
     */
    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Writes the range in one call instead of one write per byte as FilterOutputStream does.
        out.write(buffer, offset, count);
    }
}
