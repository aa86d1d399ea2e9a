/*
 * Ends a line only at CR followed by LF, so a lone CR or LF stays inside the line. Characters are
 * read one at a time under the reader's lock, and the trailing CR is cut off.
 */
package o.a.a.a.h;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Satırları yalnızca CR LF dizisinde bölen {@link BufferedReader} tabanlı satır okuyucu.
 */
public final class a_2 extends BufferedReader {

    public a_2(Reader reader) {
        super(reader);
    }

    @Override
    public String readLine() throws IOException {
        StringBuilder builder = new StringBuilder();
        synchronized (lock) {
            boolean last_was_cr = false;
            int i;

            while ((i = read()) != -1) {

                if (last_was_cr && i == '\n') {
                    String line = builder.substring(0, builder.length() - 1);
                    return line;
                } else {
                    last_was_cr = (i == '\r');
                    builder.append((char) i);
                }
            }
        }
        String line = builder.toString();
        // At end of input an unterminated line is returned as read, and null is returned only when
        // no character was read.
        return (line.length() == 0 ? null : line);
    }
}
