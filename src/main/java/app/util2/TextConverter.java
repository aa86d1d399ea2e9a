package app.util2;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Text to number conversions that fall back to a default instead of throwing, and hex strings.
 */
public final class TextConverter {

    /** Accepts '.' and the decimal separator of the default locale ("12,5" in Polish). */
    public static double parseDoubleOr(CharSequence text, double defaultValue) {
        if (text == null) return defaultValue;
        try {
            char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            // Grouping separators stay, so "1,234.5" gives the default; parseDouble also accepts
            // "NaN", "Infinity" and a trailing f or d.
            return Double.parseDouble(text.toString().trim().replace(separator, '.'));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double parseDoubleOrZero(CharSequence text) {
        return parseDoubleOr(text, 0.0);
    }

    public static int parseIntOr(CharSequence text, int defaultValue) {
        if (text == null) return defaultValue;
        try {
            // The text is trimmed; "+5" parses, while "5.0" gives the default.
            return Integer.parseInt(text.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntOrZero(CharSequence text) {
        return parseIntOr(text, 0);
    }

    public static long parseLongOr(String text, long defaultValue) {
        if (text == null) return defaultValue;
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Upper-case hex, two digits a byte. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF turns -1 into 255, so it prints "FF" instead of a sign-extended value.
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Reverse of bytesToHex, either case; null for null. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) return null;
        // An odd length drops the last character; a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** Plain notation without trailing zeros: 2.500 gives "2.5", 2.000 gives "2". */
    public static String toPlainString2(BigDecimal value) {
        // Zero is tested first: some BigDecimal versions do not strip the zeros of 0.000.
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /** Latitude and longitude in degrees with their hemispheres, e.g. "52.229676° N, 21.012229° E". */
    public static String formatCoordinates(Locale locale, double latitude, double longitude) {
        // The sign picks the hemisphere and abs gives the magnitude; 0 counts as N and E, and the
        // decimal separator follows locale.
        return String.format(locale, "%.6f° %s, %.6f° %s", Math.abs(latitude), latitude < 0 ? "S" : "N",
                Math.abs(longitude), longitude < 0 ? "W" : "E");
    }
}
