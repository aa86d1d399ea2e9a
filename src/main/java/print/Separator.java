/*
 * Lists the separator choices and parses a stored name back into one, falling back to a default.
 */
package print;

public enum Separator {
    NONE,
    LINE,
    EMPTY;

    /**
     * Null, empty or unknown names give def. Matching is exact, so "LINE" gives LINE while "line"
     * gives def.
     */
    public static Separator parse(String value, Separator def) {
        if (value == null || value.length() == 0) {
            return def;
        }
        try {
            return Separator.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return def;
        }
    }
}
