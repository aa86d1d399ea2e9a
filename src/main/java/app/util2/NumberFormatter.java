/*
 * Formats numbers and byte sizes as strings, using a fixed locale (US by default) or a locale
 * given per call. Output with fixed digits goes through one Formatter that writes into a shared
 * StringBuilder, which is cleared before each use. An instance must therefore not be shared
 * between threads. A negative digit count uses a DecimalFormat instead, which has no grouping and
 * prints the full fraction. BigDecimal values are converted to double first.
 */
package app.util2;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Formatter;
import java.util.Locale;

/**
 * This class provides methods for locale-aware number formatting
 */
public final class NumberFormatter {

    private Locale locale;
    private StringBuilder buffer;
    private Formatter formatter;
    private DecimalFormat decimalFormat;
    
    public NumberFormatter() {
        this(Locale.US);
    }
    
    public NumberFormatter(Locale locale) {
        this.locale = locale;
        buffer = new StringBuilder(60);
        formatter = new Formatter(buffer, this.locale);
        decimalFormat = new DecimalFormat("0", new DecimalFormatSymbols(this.locale));
        // 340 fraction digits covers the smallest double magnitudes, so the "0" pattern rounds
        // nothing; 1.5 gives "1.5" and 2.0 gives "2".
        decimalFormat.setMaximumFractionDigits(340);
    }
    
    public String formatTwoDecimals(double val) {
        return formatDoubleWithLocale(locale, val, 2);
    }
    
    public String formatDouble(double val, int digits) {
        return formatDoubleWithLocale(locale, val, digits);
    }
    
    public String formatPattern(String format, Object... val) {
        return formatPatternWithLocale(locale, format, val);
    }
    
    public String formatBigDecimal(BigDecimal val) {
        return formatBigDecimalWithLocale(locale, val, 2);
    }
    
    public String formatBigDecimalWithDigits(BigDecimal val, int digits) {
        return formatBigDecimalWithLocale(locale, val, digits);
    }
    
    public String formatDoubleWithLocale(Locale inlocale, double val, int digits) {
    	if (digits < 0) {
    		DecimalFormat df = decimalFormat;
    		// The cached format is reused for the instance locale; any other locale gets a fresh
    		// one built the same way.
    		if (!locale.equals(inlocale)) {
    			df = new DecimalFormat("0", new DecimalFormatSymbols(inlocale));
    			df.setMaximumFractionDigits(340);
    		}
    		return df.format(val);
    	}
        // For example, digits 2 and 3.14159 give "%.2f" and "3.14" in Locale.US, or "3,14" in a
        // locale with a decimal comma.
        return formatPatternWithLocale(inlocale, "%." + digits + "f", val);
    }
    
    public String formatPatternWithLocale(Locale inlocale, String format, Object... val) {
        // Formatter appends to the buffer, so it must be emptied or earlier output would be
        // returned too.
        buffer.setLength(0);
        // The locale argument overrides the formatter's own locale for this call only.
        return formatter.format(inlocale, format, val).toString();
    }
    
    public String formatBigDecimalWithLocale(Locale inlocale, BigDecimal val, int digits) {
        return formatDoubleWithLocale(inlocale, val.doubleValue(), digits);
    }
    
    public String formatBytes(long bytes) {
        return formatBytesWithUnits(bytes, true);
    }
    
    public String formatBytesWithUnits(long bytes, boolean binary) {
        final String[] units;
        final int base;
        if (binary) {
            units = new String[]{"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB", "ZiB", "YiB"};
            base = 1024;
        } else {
            units = new String[]{"B", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
            base = 1000;
        }
        
        double resultDouble = bytes;
        int unitCount = 0;
        // The comparison is strict: 1024 stays "1024 B", while 1536 binary divides once to "1.50
        // KiB". Negative sizes never enter the loop.
        while (resultDouble > base && unitCount < units.length) {
            resultDouble /= base;
            unitCount++;
        }
        
        final String formatPattern;
        if (unitCount == 0) {
            // Bytes
            formatPattern = "%.0f %s";
        } else {
            // kB - YiB
            formatPattern = "%.2f %s";
        }
        
        return formatPatternWithLocale(locale, formatPattern, resultDouble, units[unitCount]);
    }
    
    @Override
    public String toString() {
        // The buffer keeps the text of the most recent format call.
        return formatter.toString();
    }

}
