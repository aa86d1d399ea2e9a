/*
 * Prints one client's statement of unpaid documents through the inherited text printer: company
 * and client headers, a table of entries whose amount due (dozaplaty) is positive, the total due
 * in figures and in words, signature lines and a closing timestamp. printBody passes a JobId to
 * printDocument, which runs the sections in a fixed order. setupColumns chooses the column layouts
 * from settings.pageWidth, and printColumnHeaders and printDebtRows then read them. On wide paper,
 * printColumnHeaders raises pageWidth to 132 and switches to condensed, and printDebtRows sets it
 * back to 80, so these two must run as a pair in this order.
 */
package print.report;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mayer.esale3.R;

import app.text.MoneyWords;
import app.util2.DateFormats;
import app.util2.LicenseManager;
import app.util2.NumberFormatter;
import content.ProfileSettings;
import data.AppDatabase;
import data.ClientRecord;
import data.CompanyInfo;
import print.LineSpacing;
import print.Printable;
import print.PrinterCommand;
import print.jobs.JobId;

import java.io.IOException;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

final class ReceivablesReport extends DocumentPrinter {

    /**
     * Holds the profile settings; used here only to find which client field is printed as the
     * client code.
     */
    private ProfileSettings preferences;
    private NumberFormatter formatter;

    /**
     * Main table layout; secondaryColumns is assigned only in the default width branch, where each
     * entry takes two rows.
     */
    private ColumnList columns;
    private ColumnList secondaryColumns;

    /**
     * Shared database instance; the constructor opens the default database before any query.
     */
    private AppDatabase database = AppDatabase.getInstance();

    ReceivablesReport(Context context) {
        super(context);

        database.openDefault(context);

        preferences = new ProfileSettings(context);
        formatter = new NumberFormatter();
    }

    /**
     * CTRL_INIT comes first and CTRL_DEINIT last. Double line spacing is used only when it is both
     * configured and supported by the printer; otherwise single spacing is set.
     */
    private void printDocument(JobId id) throws IOException {
        writeControlCode(PrinterCommand.CTRL_INIT);

        if (settings.lineSpacing == LineSpacing.DOUBLE && settings.hasCommand(PrinterCommand.INTERLINE_DOUBLE)) {
            applyStyle(PrinterCommand.INTERLINE_DOUBLE);
        }
        else {
            applyStyle(PrinterCommand.INTERLINE_SINGLE);
        }

        // An unlicensed copy prints a centred demo banner above everything else.
        if (!LicenseManager.getInstance().isLicensed()) {
            writeLine("***** DEMO *****", Alignment.CENTER);
            newLine();
        }

        // The job id is used as the client's row id; the same client's code then filters every
        // receivables query.
        ClientRecord client = database.getClientByRowId(id.jobId);
        CompanyInfo companyInfo = database.getConfig();

        printCompanyHeader(companyInfo);
        printAccountTitle();
        printClientHeader(client);
        // Must come before printColumnHeaders and printDebtRows, which read the column layouts
        // built here.
        setupColumns();
        printColumnHeaders();
        printDebtRows(client);
        printBalance(client);
        printSignatures(companyInfo);
        newLine();
        writeLine(DateFormats.formatDate(new Date(), "#yyMMddHHmmss#"), Alignment.CENTER);
        writeSectionBreak();
        writeControlCode(PrinterCommand.CTRL_DEINIT);
    }

    /**
     * Sums of the widths per layout: 48 gives 44, 50 gives 46, 64 gives 60, narrow 80 gives 74,
     * wide 80 gives 126, and the default gives 38 plus a second row of 39. At 48, 50 and 64 the
     * entry number and document id go on their own line, so the table has five columns; at 80 they
     * are the first two.
     */
    private void setupColumns() {
        switch (settings.pageWidth) {
            case 48:
                columns = new ColumnList(5);
                columns.add(10, Alignment.RIGHT);
                columns.add(10, Alignment.RIGHT);
                columns.add(4, Alignment.RIGHT);
                columns.add(10, Alignment.RIGHT);
                columns.add(10, Alignment.RIGHT);
                break;

            case 50:
                columns = new ColumnList(5);
                columns.add(11, Alignment.RIGHT);
                columns.add(11, Alignment.RIGHT);
                columns.add(4, Alignment.RIGHT);
                columns.add(10, Alignment.RIGHT);
                columns.add(10, Alignment.RIGHT);
                break;

            case 64:
                columns = new ColumnList(7);
                columns.add(12, Alignment.RIGHT);
                columns.add(12, Alignment.RIGHT);
                columns.add(4, Alignment.RIGHT);
                columns.add(16, Alignment.RIGHT);
                columns.add(16, Alignment.RIGHT);
                break;

            case 80:
                columns = new ColumnList(7);

                // On wide paper the table is later printed at 132 condensed columns, hence the
                // 76-wide document id column.
                if (widePaper) {
                    columns.add(4, Alignment.LEFT);
                    columns.add(76, Alignment.LEFT);
                    columns.add(11, Alignment.RIGHT);
                    columns.add(11, Alignment.RIGHT);
                    columns.add(4, Alignment.RIGHT);
                    columns.add(10, Alignment.RIGHT);
                    columns.add(10, Alignment.RIGHT);
                }
                else {
                    columns.add(4, Alignment.LEFT);
                    columns.add(30, Alignment.LEFT);
                    columns.add(10, Alignment.RIGHT);
                    columns.add(10, Alignment.RIGHT);
                    columns.add(4, Alignment.RIGHT);
                    columns.add(8, Alignment.RIGHT);
                    columns.add(8, Alignment.RIGHT);
                }
                break;

            default:
                columns = new ColumnList(3);
                columns.add(16, Alignment.RIGHT);
                columns.add(16, Alignment.RIGHT);
                columns.add(6, Alignment.RIGHT);

                secondaryColumns = new ColumnList(3);
                secondaryColumns.add(16, Alignment.RIGHT);
                secondaryColumns.add(23, Alignment.RIGHT);
                break;
        }
    }

    /**
     * Prints nothing when there is no company record, and skips each empty line of the record.
     */
    private void printCompanyHeader(CompanyInfo companyInfo) throws IOException {
        if (companyInfo == null) {
            return;
        }

        writeAligned(getString(R.string.entity_company), null, PrinterCommand.STYLE_WIDE);
        newLine();

        if (!TextUtils.isEmpty(companyInfo.line1)) {
            writeLine(companyInfo.line1);
        }
        if (!TextUtils.isEmpty(companyInfo.line2)) {
            writeLine(companyInfo.line2);
        }
        if (!TextUtils.isEmpty(companyInfo.line3)) {
            writeLine(companyInfo.line3);
        }
        if (!TextUtils.isEmpty(companyInfo.line4)) {
            writeLine(companyInfo.line4);
        }
        if (!TextUtils.isEmpty(companyInfo.bank)) {
            writeLine(getFormattedString(R.string.print_bank, companyInfo.bank));
        }
        if (!TextUtils.isEmpty(companyInfo.cro)) {
            writeLine(getFormattedString(R.string.print_cro, companyInfo.cro));
        }
        if (!TextUtils.isEmpty(companyInfo.taxNumber)) {
            // The label is printed in the normal style and the tax number follows it in wide style
            // on the same line.
            writeText(getString(R.string.print_tax_number) + " ");
            writeStyledLine(companyInfo.taxNumber, null, PrinterCommand.STYLE_WIDE);
        }

        newLine();
        newLine();
    }

    private void printClientHeader(ClientRecord client) throws IOException {
        String codeField = preferences.getClientIdField();

        writeAligned(getString(R.string.entity_client), null, PrinterCommand.STYLE_WIDE);

        // With a code field configured, the code goes in brackets on the same line as the client
        // label and the "\r\n" ends that line; otherwise newLine ends it.
        if (!TextUtils.isEmpty(codeField)) {
            writeText(formatter.formatPattern("  [%s]\r\n", client.getField(codeField)));
        }
        else {
            newLine();
        }

        writeLine(client.text);

        if (!TextUtils.isEmpty(client.note)) {
            writeLine(client.note);
        }

        // Builds the address line: postal code and city, then the street after a comma, for
        // example "00-001 City, Street 1"; the line is printed only if it ends up non-empty.
        String line = "";

        if (!TextUtils.isEmpty(client.address.city)) {
            line += formatter.formatPattern("%s %s", client.address.postalCode, client.address.city);
        }

        if (!TextUtils.isEmpty(client.address.street)) {
            line += ", " + client.address.formatStreet();
        }

        if (!TextUtils.isEmpty(line)) {
            writeLine(line);
        }

        if (!TextUtils.isEmpty(client.nip)) {
            writeText(getString(R.string.print_tax_number) + " ");
            writeStyledLine(client.nip, null, PrinterCommand.STYLE_WIDE);
        }

        newLine();
    }

    /**
     * The currency for the amount in words comes from the report locale.
     */
    private void printBalance(ClientRecord client) throws IOException {
        Currency basicCurrency = Currency.getInstance(getLocale());
        MoneyWords moneyWords = new MoneyWords(getResources2(), basicCurrency);

        // SQLite total() returns 0.0 when no rows match, so a client with nothing due prints 0.00.
        double value = database.queryDouble("SELECT total(dozaplaty) FROM rozrachunki WHERE idklienta = ? AND dozaplaty > 0", client.code);

        writeAligned(getString(R.string.print_payment) + " ", null, PrinterCommand.STYLE_BOLD);
        writeStyledLine(formatter.formatTwoDecimals(value), null, PrinterCommand.STYLE_WIDE);
        writeAligned(getString(R.string.print_in_words) + " ", null, PrinterCommand.STYLE_BOLD);

        writeLine(moneyWords.convert(value));
    }

    /**
     * Six blank lines leave room for signing.
     */
    private void printSignatures(CompanyInfo companyInfo) throws IOException {
        newLine();
        newLine();
        newLine();
        newLine();
        newLine();
        newLine();

        // print signature placeholders

        int width = settings.pageWidth / 8;

        writeRepeated(' ', width);
        writeRepeated('.', width * 2);
        writeRepeated(' ', width * 2);
        writeRepeated('.', width * 2);
        newLine();

        writeText(alignToWidth(getString(R.string.print_issuer_signature), Alignment.CENTER, width * 4));
        writeText(alignToWidth(getString(R.string.print_receiver_signature), Alignment.CENTER, width * 4));
        newLine();

        // print issuer and receiver names

        final String issuer = companyInfo != null && companyInfo.issuerName != null ? companyInfo.issuerName.toUpperCase(Locale.getDefault())
                : "";
        // A missing company record or name gives an empty string; names are upper-cased in the
        // default locale.
        final String receiver = companyInfo != null && companyInfo.receiverName != null ? companyInfo.receiverName.toUpperCase(Locale.getDefault())
                : "";

        // Widths 40 to 64 print the issuer and the receiver on separate lines, and 80 joins them
        // with a space on one line; every line is centred in width * 4. Any other width prints no
        // names.
        switch (settings.pageWidth) {
            case 40:
            case 48:
            case 50:
            case 64:
                writeLine(alignToWidth(issuer, Alignment.CENTER, width * 4));
                writeLine(alignToWidth(receiver, Alignment.CENTER, width * 4));
                break;

            case 80:
                writeLine(alignToWidth(issuer + " " + receiver, Alignment.CENTER, width * 4));
                break;
        }
    }

    /**
     * The dates come from SQLite strftime in day.month.year form. The index counts entries from 1;
     * the flag passed to writeRow is false only for the last entry.
     */
    private void printDebtRows(ClientRecord client) throws IOException {
        Cursor cursor = null;

        String sql = "SELECT iddokumentu, strftime('%d.%m.%Y', datawyst), strftime('%d.%m.%Y', dataplat), "
                + "dnipoterminie, wartoscpocz, dozaplaty FROM rozrachunki_list "
                + "WHERE idklienta = ? AND dozaplaty > 0";

        try {
            cursor = database.query(sql, client.code);

            int count = cursor.getCount();
            int index = 1;

            switch (settings.pageWidth) {
                case 48:
                case 50:
                case 64:
                    while (cursor.moveToNext()) {
                        writeText(formatter.formatPattern("%-4d|%s\r\n", index, cursor.getString(0)));

                        // Null amounts are passed to the row as null, not formatted.
                        writeRow(columns, index != count, cursor.getString(1), cursor.getString(2),
                                Integer.toString(cursor.getInt(3)),
                                cursor.isNull(4) ? null : formatter.formatTwoDecimals(cursor.getDouble(4)),
                                cursor.isNull(5) ? null : formatter.formatTwoDecimals(cursor.getDouble(5)));
                        index++;
                    }
                    break;

                // Case 132 is only reached on wide paper, after printColumnHeaders has raised
                // pageWidth.
                case 80:
                case 132:
                    while (cursor.moveToNext()) {
                        writeRow(columns, index != count, Integer.toString(index), cursor.getString(0),
                                cursor.getString(1), cursor.getString(2),
                                Integer.toString(cursor.getInt(3)),
                                cursor.isNull(4) ? null : formatter.formatTwoDecimals(cursor.getDouble(4)),
                                cursor.isNull(5) ? null : formatter.formatTwoDecimals(cursor.getDouble(5)));
                        index++;
                    }
                    break;

                // Narrow widths split each entry into three lines: number and document id, then
                // dates and days, then the two amounts in the secondary layout, which carries the
                // last-entry flag.
                default:
                    while (cursor.moveToNext()) {
                        writeText(formatter.formatPattern("%-4d|%s\r\n", index, cursor.getString(0)));

                        writeRow(columns, cursor.getString(1), cursor.getString(2), Integer.toString(cursor.getInt(3)));

                        writeRow(secondaryColumns, index != count,
                                cursor.isNull(4) ? null : formatter.formatTwoDecimals(cursor.getDouble(4)),
                                cursor.isNull(5) ? null : formatter.formatTwoDecimals(cursor.getDouble(5)));
                        index++;
                    }
            }
        }
        finally {
            // The cursor is closed even if writing a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        applyStyle(PrinterCommand.STYLE_BOLD);
        writeDivider(settings.pageWidth);
        applyStyle(PrinterCommand.STYLE_BOLD_END);

        // Ends the condensed mode started in printColumnHeaders and puts pageWidth back to 80, so
        // printSignatures sizes its lines for 80 columns.
        if (widePaper) {
            applyStyle(PrinterCommand.STYLE_CONDENSED_END);
            settings.pageWidth = 80;
        }

        newLine();
    }

    private void printColumnHeaders() throws IOException {
        // On wide paper the table is printed condensed at 132 columns; pageWidth is changed here,
        // so every switch on pageWidth after this point, including the row layout, sees 132 rather
        // than 80.
        if (widePaper) {
            settings.pageWidth = 132;
            applyStyle(PrinterCommand.STYLE_CONDENSED);
            charScale = 1.0;
        }

        applyStyle(PrinterCommand.STYLE_BOLD);
        writeDivider(settings.pageWidth);

        switch (settings.pageWidth) {
            case 48:
            case 50:
            case 64:
                writeText(alignToWidth(getString(R.string.print_column_no), Alignment.CENTER, 4));
                writeText("|");
                // The document id header is centred in whatever is left of the line after the
                // 4-wide number cell and the bar.
                writeLine(alignToWidth(getString(R.string.print_column_doc_id), Alignment.CENTER,
                        (int) (settings.pageWidth - linePosition)));
                writeRow(columns.toHeader(), getString(R.string.print_column_issue_date),
                        getString(R.string.print_column_payment_date), getString(R.string.print_column_payment_days),
                        getString(R.string.print_column_init_value), getString(R.string.print_column_value));
                break;

            case 80:
            case 132:
                writeRow(columns.toHeader(),
                        getString(R.string.print_column_no), getString(R.string.print_column_doc_id),
                        getString(R.string.print_column_issue_date), getString(R.string.print_column_payment_date),
                        getString(R.string.print_column_payment_days),
                        getString(R.string.print_column_init_value), getString(R.string.print_column_value));
                break;

            default:
                writeText(alignToWidth(getString(R.string.print_column_no), Alignment.CENTER, 4));
                writeText("|");
                writeLine(alignToWidth(getString(R.string.print_column_doc_id), Alignment.CENTER,
                        (int) (settings.pageWidth - linePosition)));
                writeRow(columns.toHeader(), getString(R.string.print_column_issue_date),
                        getString(R.string.print_column_payment_date), getString(R.string.print_column_payment_days));
                writeRow(secondaryColumns.toHeader(), getString(R.string.print_column_init_value),
                        getString(R.string.print_column_value));
        }

        writeDivider(settings.pageWidth);
        applyStyle(PrinterCommand.STYLE_BOLD_END);
    }

    private void printAccountTitle() throws IOException {
        writeStyledLine(getString(R.string.print_account_list_title), Alignment.CENTER, PrinterCommand.STYLE_WIDE);
        newLine();
        newLine();
    }

    @Override
    protected void printBody(Printable printable) throws IOException {
        // Any Printable other than a JobId prints nothing.
        if (printable instanceof JobId) {
            printDocument((JobId) printable);
        }
    }
}
