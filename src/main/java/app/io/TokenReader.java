/*
 * Splits tab-separated text into fields, one call at a time. nextToken returns '\t' with the field
 * in currentToken, '\n' with a null token at each line end, and -1 at the end of input.
 * pendingChar holds the delimiter that ended the last field, so a line end or the end of input is
 * reported on the following call.
 */
package app.io;

import java.io.IOException;
import java.io.Reader;

public final class TokenReader {

    private Reader reader;
    private StringBuilder buffer;
    private int pendingChar;

    public String currentToken;

    /**
     * Tab-separated token parser. Carriage returns are skipped.
     */
    public TokenReader(Reader a_reader) {
        if (a_reader == null)
            throw new IllegalArgumentException("Reader is null");

        reader = a_reader;
        buffer = new StringBuilder(300);
    }

    public int nextToken() throws IOException {
        if (pendingChar == -1) {
            currentToken = null;
            return -1;
        } else if (pendingChar == '\n') {
            pendingChar = 0;
            currentToken = null;
            return '\n';
        }

        int l_char;

        while ((l_char = reader.read()) != -1) {
            switch (l_char) {
                case '\t':
                    currentToken = buffer.toString();
                    pendingChar = l_char;
                    buffer.setLength(0);
                    return '\t';
                case '\r':
                    break;
                case '\n':
                    // Example: "a\tb\n" yields '\t' with "a", '\t' with "b", then '\n', then -1.
                    // "a\t\n" also emits an empty last field because the tab is pending, while an
                    // empty line gives '\n' alone.
                    if (buffer.length() > 0 || pendingChar == '\t') {
                        currentToken = buffer.toString();
                        pendingChar = l_char;
                        buffer.setLength(0);
                        return '\t';
                    } else
                        pendingChar = 0;

                    currentToken = null;
                    return '\n';
                default:
                    buffer.append((char)l_char);
                    break;
            }
        }

        if (buffer.length() > 0 || pendingChar == '\t') {
            currentToken = buffer.toString();
            pendingChar = l_char;
            buffer.setLength(0);
            return '\t';
        } else
            pendingChar = l_char;

        currentToken = null;
        return -1;
    }

}
