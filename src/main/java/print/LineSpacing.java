/*
 * Lists the line spacing choices and parses a stored name back into one, falling back to a
 * default.
 */
package print;

public enum LineSpacing {
    SINGLE,
    DOUBLE;

    /**
     * Null, empty or unknown names give def. Matching is exact, so "DOUBLE" gives DOUBLE while
     * "double" gives def.
     */
    public static LineSpacing parse(String value, LineSpacing def) {
        if (value == null || value.length() == 0) {
            return def;
        }
        try {
            return LineSpacing.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return def;
        }
    }
}
