package encoding;

import java.nio.charset.Charset;

/** Charsets of the app's files and devices. */
public final class Charsets {
    /** Logs, plain files, and printers without a charset of their own. */
    public static final Charset DEFAULT = Charset.forName("UTF-8");
    /** Asset SQL scripts. */
    public static final Charset SCRIPT = Charset.forName("UTF-8");
    /** Files exchanged with the ERP server. */
    public static final Charset EXCHANGE = Charset.forName("windows-1250");
    /** Protocol text of the fiscal printers (frame checksums). */
    public static final Charset PROTOCOL = Charset.forName("US-ASCII");
    /** Same as PROTOCOL. */
    public static final Charset charset = PROTOCOL;

    /**
     * The named charset, or DEFAULT when the name is null or Java does not know it (e.g. CP790,
     * the Mazovia code page of some printers).
     */
    public static Charset forName(String name) {
        // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
        // IllegalArgumentException subclasses, and IllegalArgumentException itself for null. Each
        // of these falls back to DEFAULT.
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            return DEFAULT;
        }
    }

    /** Same as forName. */
    public static Charset charsetFor(String name) {
        return forName(name);
    }
}
