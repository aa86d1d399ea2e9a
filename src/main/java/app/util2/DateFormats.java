package app.util2;

import android.content.res.Resources;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and parsing with SimpleDateFormat patterns. Stored dates use fixed patterns,
 * so these work in Locale.US unless a locale is given.
 */
public final class DateFormats {

    /** Returns null for a null date. */
    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat is made on each call, since instances are not thread-safe.
        return date != null ? new SimpleDateFormat(pattern, Locale.US).format(date) : null;
    }

    /** Tries the patterns in turn; null when the text is null or none of them fits. */
    public static Date parseDate(String text, String... patterns) {
        if (text == null) return null;
        for (String pattern : patterns) {
            try {
                // parse(String) is lenient and may stop before the end of the text, so the first
                // pattern that fits a prefix wins.
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** Reads text with one of the patterns and writes it with pattern; null if it cannot be read. */
    public static String reformatDate(String text, String pattern, String... patterns) {
        return formatDate(parseDate(text, patterns), pattern);
    }

    /** As reformatDate, written in the given locale. */
    public static String reformatDateWithLocale(Locale locale, String text, String pattern, String... patterns) {
        Date date = parseDate(text, patterns);
        // Only the output uses locale; the input is always parsed in Locale.US.
        return date != null ? new SimpleDateFormat(pattern, locale).format(date) : null;
    }

    /** Name of a Calendar.DAY_OF_WEEK day in the locale of the resources. */
    public static String getDayName(Resources resources, int dayOfWeek) {
        // getWeekdays() leaves index 0 unused, so SUNDAY (1) through SATURDAY (7) index it
        // directly.
        return DateFormatSymbols.getInstance(resources.getConfiguration().locale).getWeekdays()[dayOfWeek];
    }

    /** Name of a Calendar.MONTH month (0 = January) in the locale of the resources. */
    public static String getMonthName(Resources resources, int month) {
        return DateFormatSymbols.getInstance(resources.getConfiguration().locale).getMonths()[month];
    }

    /** Date pattern of the locale for a DateFormat style (FULL, LONG, MEDIUM, SHORT). */
    public static String getDatePattern(Locale locale, int style) {
        // The cast needs the locale's DateFormat to be a SimpleDateFormat; any other type throws
        // ClassCastException.
        return ((SimpleDateFormat) DateFormat.getDateInstance(style, locale)).toPattern();
    }

    /**
     * Combined date and time pattern of the locale, read the same way as getDatePattern.
     */
    public static String getDateTimePattern(Locale locale, int dateStyle, int timeStyle) {
        return ((SimpleDateFormat) DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale)).toPattern();
    }
}
