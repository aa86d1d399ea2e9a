/*
 * Parses the leading dotted number of a version text into an int array and orders versions part by
 * part. Parts are compared from the left and the first difference decides; the shorter array is
 * padded with zeros, so "1.2" equals "1.2.0". The text form rebuilds the numbers only, so any
 * trailing text is dropped.
 */
package data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted numeric version such as "3.1.4"; any text after the numbers (e.g. "3.1.3 B2B") is
 * ignored. Missing parts compare as 0.
 */
public final class Version implements Comparable<Version> {
    /**
     * Leading spaces are allowed, but the number must come right after them, so "v3.1" does not
     * match.
     */
    private static final Pattern PATTERN = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)");

    public final int major;
    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
        this.major = parts[0];
    }

    /**
     * @return the version, or null when the text does not start with a number
     */
    public static Version parse(String text) {
        if (text == null)
            return null;

        final Matcher matcher = PATTERN.matcher(text);
        if (!matcher.find())
            return null;

        final String[] items = matcher.group(1).split("\\.");
        final int[] parts = new int[items.length];
        try {
            for (int i = 0; i < items.length; ++i)
                parts[i] = Integer.parseInt(items[i]);
        } catch (NumberFormatException e) {
            // A part too large for an int ends up here, so the whole text counts as unparsable.
            return null;
        }
        return new Version(parts);
    }

    @Override
    public int compareTo(Version another) {
        final int size = Math.max(parts.length, another.parts.length);
        for (int i = 0; i < size; ++i) {
            final int a = i < parts.length ? parts[i] : 0;
            final int b = i < another.parts.length ? another.parts[i] : 0;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Parts are printed as ints, so "03.1" prints as "3.1".
        for (int part : parts) {
            if (sb.length() != 0)
                sb.append('.');
            sb.append(part);
        }
        return sb.toString();
    }
}
