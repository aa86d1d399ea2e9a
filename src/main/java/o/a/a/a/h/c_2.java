/*
 * Input stream wrapper that closes the given socket after closing the wrapped stream, so closing
 * the stream also releases the connection.
 */
package o.a.a.a.h;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Akış kapatıldığında soketi de kapatan {@link FilterInputStream} özelleştirmesi.
 */
public class c_2 extends FilterInputStream {
    private final Socket a;

    public c_2(Socket socket, InputStream in) {
        super(in);
        this.a = socket;
    }

    @Override
    public void close() throws IOException {
        super.close();
        a.close();
    }
}
