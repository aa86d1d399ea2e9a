/*
 * Lists the two fiscal printer protocols; parse turns a name into one, returning the default for
 * null, empty or unmatched text.
 */
package print.fiscal;

public enum FiscalProtocol {
    NOVITUS,
    POSNET;

    public static FiscalProtocol parse(String str, FiscalProtocol defaultValue) {
        if (str == null || str.length() == 0)
            return defaultValue;

        try {
            return FiscalProtocol.valueOf(str);
        }
        catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }
}
