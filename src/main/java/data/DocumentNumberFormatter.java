/*
 * Builds a document's identifier string from a per-type pattern read from the konfig table.
 * loadConfig reads one row into a FormatContext holding ids, series name, sequence number and
 * pattern. buildNumber then scans the pattern for %-placeholders and formatToken renders each one
 * from that context. The result is written back into the document's documentId, salesPersonId and
 * number fields. An optional single digit after a placeholder letter sets the width of text and
 * numbers.
 */
package data;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import content.ProfileSettings;
import app.util2.DateFormats;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats document number according to settings.
 */
public final class DocumentNumberFormatter
{
    /**
     * Per-call snapshot of konfig values and document data that formatToken reads; loadConfig
     * builds a fresh one for every buildNumber call, so nothing is shared between calls.
     */
    private static final class FormatContext
    {
        public String template;
        public String pattern;
        public int sequenceNumber;
        public String seriesName;
        public String branchId;
        public String salesmanId;
        public String warehouseId;
        public DocumentType docType;
        public Date date;


        public FormatContext(SalesDocument document)
        {
            if (document == null)
                throw new IllegalArgumentException("Document is null");

            DocumentType type = document.type;
            if (type == null)
                throw new IllegalArgumentException("Document has no type");

            // The base type, not the document's own type, selects the konfig columns and supplies
            // the %T prefix, so types with the same base type read the same numbering columns.
            docType = type.getBaseType();
            date = document.created;
        }
    }


    private AppDatabase database;
    private ProfileSettings profile;
    private Resources resources;

    /**
     * Creates new formatter object.
     * @param db Current database context.
     * @param settings Current profile settings.
     * @param resources Current application resources.
     */
    public DocumentNumberFormatter(AppDatabase db, ProfileSettings settings, Resources resources)
    {
        if (db == null)
            throw new IllegalArgumentException("Database is null");
        if (settings == null)
            throw new IllegalArgumentException("Profile is null");
        if (resources == null)
            throw new IllegalArgumentException("Resources is null");

        database = db;
        profile = settings;
        this.resources = resources;
    }


    private FormatContext loadConfig(SalesDocument document, boolean retrieveNumber)
    {
        // The three %s are filled with the base type's string form, so each base type reads its
        // own nr, sr and sz columns; only the first row of the table is used.
        final String configQuery = "SELECT oddid, akwid, magid, szablon, nr%s, sr%s, sz%s FROM konfig";

        FormatContext context = new FormatContext(document);
        String sql;
        Cursor cursor = null;
        try
        {
            sql = String.format(configQuery, context.docType, context.docType, context.docType);
            cursor = database.query(sql);
            if (!cursor.moveToFirst())
                throw new IllegalStateException("No data in konfig table");

            context.branchId = cursor.getString(0);
            context.salesmanId = cursor.getString(1);
            context.warehouseId = cursor.getString(2);
            context.template = cursor.getString(3);
            if (retrieveNumber)
                context.sequenceNumber = Math.max(Math.max(profile.getMinNumberForType(document.type), 1), cursor.getInt(4));
            else
                context.sequenceNumber = document.number;
            context.seriesName = cursor.getString(5);
            context.pattern = cursor.getString(6);
        }
        finally
        {
            // Runs even when the table has no row and the exception above is thrown, so the cursor
            // is released on both paths.
            if (cursor != null)
                cursor.close();
        }

        // An empty template falls back to type prefix, number, year and salesman; the template
        // itself is only used as the fallback for an empty pattern.
        if (TextUtils.isEmpty(context.template))
            context.template = "%T/%N/%r/%A";
        if (TextUtils.isEmpty(context.pattern))
            context.pattern = context.template;

        return context;
    }

    /**
     * Renders one placeholder letter; value is the trailing digit, or 0 when there is none. Text
     * fields are cut or left-padded to that width and numbers are zero-padded; null text fields
     * and unknown letters give an empty string.
     */
    private String formatToken(FormatContext context, char placeholder, int value)
    {
        switch (placeholder)
        {
            case 'M':
                return context.warehouseId == null ? "" : truncateOrPad(context.warehouseId, value);
            case 'N':
                return format(context.sequenceNumber, value);
            case 'O':
                return context.branchId == null ? "" : truncateOrPad(context.branchId, value);
            case 'D':
                return DateFormats.formatDate(context.date, "yyyy.MM.dd");
            case 'A':
                return context.salesmanId == null ? "" : truncateOrPad(context.salesmanId, value);
            case 'S':
                return context.seriesName == null ? "" : truncateOrPad(context.seriesName, value);
            case 'T':
                return context.docType == null ? "" : truncateOrPad(context.docType.getPrefix(resources), value);
            case 'X':
                //same as N
                return format(context.sequenceNumber, value);
            case 'r':
                // Only a width of 2 gives a two-digit year; any other digit, or none, gives four
                // digits.
                return DateFormats.formatDate(context.date, value == 2 ? "yy" : "yyyy");
            case 'd':
                if (context.date == null)
                    return "";

                if (value > 0)
                {
                    //Format day of month with leading zeroes
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(context.date);
                    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    // Builds a format such as %02d, so day 5 with width 2 gives 05 and with width
                    // 3 gives 005.
                    return String.format("%0" + value + "d", dayOfMonth); //NON-NLS
                }
                else
                {
                    //Format day of month with the date pattern
                    return DateFormats.formatDate(context.date, "dd");
                }
            case 'm':
                if (context.date == null)
                    return "";

                if (value > 0)
                {
                    //Format month with leading zeroes
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(context.date);
                    int month = calendar.get(Calendar.MONTH) + 1; //month is zero based
                    return String.format("%0" + value + "d", month); //NON-NLS
                }
                else
                {
                    //Format month with the date pattern
                    return DateFormats.formatDate(context.date, "MM");
                }
            case 'n':
                if (context.date == null)
                    return "";

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(context.date);
                // Day of year 32, the first of February, gives 032 with %n3 and 32 with a bare %n.
                int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                if (value > 0)
                    return String.format("%0" + value + "d", dayOfYear); //NON-NLS
                else
                    return Integer.toString(dayOfYear);
            default:
                return "";
        }
    }

    /**
     * Width 0 means no padding, and a longer number is never cut: 42 with width 5 gives 00042,
     * while 12345 with width 3 stays 12345.
     */
    private String format(int seqNumber, int minDigits)
    {
        if (minDigits > 0)
            return String.format("%0" + minDigits + "d", seqNumber); //NON-NLS

        return Integer.toString(seqNumber);
    }

    /**
     * A width of 0 or less returns the text unchanged; ABCDEF at width 3 gives ABC, and AB at
     * width 4 gives two spaces followed by AB.
     */
    private static String truncateOrPad(String text, int size)
    {
        //truncates long text, pads short text on the left
        if (text == null || size <= 0)
            return text;

        if (text.length() > size)
            return text.substring(0, size);
        else
            return String.format("%" + size + "s", text);
    }


    /**
     * Formats specified document.
     * @param document Document to be formatted.
     */
    public void format(SalesDocument document)
    {
        // Always takes a new sequence number from konfig rather than reusing the document's
        // current one.
        buildNumber(document, true);
    }

    /**
     * When retrieveNumber is false the document's current number is reused, so only the identifier
     * text and the salesperson id are refreshed from konfig.
     */
    public void buildNumber(SalesDocument document, boolean retrieveNumber)
    {
        FormatContext context = loadConfig(document, retrieveNumber);
        // Letters outside this set stay in the output as literal text. D never takes a width
        // digit, so %D5 renders the date followed by a literal 5. Only one digit is read, which
        // limits widths to 0 through 9.
        Matcher matcher = Pattern.compile("%[AMNOSTXdmnr][0-9]?|%[D]").matcher(context.pattern);
        StringBuffer builder = new StringBuffer(60);
        String placeholder;
        int requiredDigits;
        while (matcher.find())
        {
            placeholder = matcher.group();
            // %N5 gives width 5, while a bare %N gives 0, meaning no padding.
            requiredDigits = placeholder.length() > 2 ? Character.digit(placeholder.charAt(2), 10) : 0;

            matcher.appendReplacement(builder, formatToken(context, placeholder.charAt(1), requiredDigits));
        }

        matcher.appendTail(builder);

        // All three fields are overwritten, including number, which receives the value chosen in
        // loadConfig.
        document.documentId = builder.toString();
        document.salesPersonId = context.salesmanId;
        document.number = context.sequenceNumber;
    }
}
