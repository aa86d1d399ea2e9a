/*
 * Turns one sales, cash or warehouse document into fixed-width printer text and writes it through
 * the base printer's line, row and style helpers. printBody hands a SalesDocument to
 * printDocument, which may first retype the document according to forcedType and then prints its
 * sections in a fixed order: seller, title, parties, dates, item table, totals, tax summary,
 * amount in words, linked documents, signatures and footer. setupColumns fills the shared
 * leftTable and rightTable, which printTableHeaders and the item printers then write rows through,
 * so it must run before both. On wide paper printTableHeaders raises settings.pageWidth to 132 in
 * condensed mode and printItems sets it back to 80, so only the table prints at 132. Product,
 * client, address and warehouse data and the package totals come from AppDatabase, and options
 * come from both the inherited settings and settings2.
 */
package print.report;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mayer.esale3.R;

import app.text.MoneyWords;
import app.text.StringUtils;

import content.ProfileSettings;

import data.AppDatabase;
import data.Address2;
import data.ClientRecord;
import data.CompanyInfo;
import data.ColumnNameResolver;
import data.DocumentRecord;
import data.DocumentRecord2;
import data.DocumentLine;
import data.NamedEntity;
import data.DocumentType;
import data.PaymentType;
import data.Product;
import data.RateTotals;
import data.SalesDocument;
import data.Warehouse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import print.LineSpacing;
import print.PrinterCommand;
import print.Printable;

import app.util2.DateFormats;
import app.util2.LicenseManager;
import app.util2.MoneyMath;
import app.util2.NumberFormatter;

/**
 * Prints a sales or warehouse document as fixed-width text. The column layout depends on
 * settings.pageWidth (40, 48, 50, 64, 80) and, on wide paper, on a temporary width of 132.
 */
final class InvoicePrinter extends DocumentPrinter {
    /**
     * Obtained in the constructor and opened on the default database there. Every lookup in this
     * class goes through it: products per item line, clients, addresses, warehouses, linked
     * document ids and the raw SQL totals queries.
     */
    private AppDatabase database;
    /**
     * A second settings source alongside the inherited settings. It supplies the printed-name
     * options, the document titles, the split-payment threshold, the gas-conversion switch, the
     * client id field and the per-rate payables.
     */
    private ProfileSettings settings2;
    private NumberFormatter formatter;
    /**
     * Rebuilt by setupColumns for each non-cash-summary document and read by printTableHeaders and
     * the item printers. The number of values each writeRow passes must match the columns added
     * here. A branch that builds only leftTable leaves rightTable as it was, and the printers for
     * those layouts read only leftTable.
     */
    private ColumnList leftTable;
    private ColumnList rightTable;
    /**
     * Holds the document's type as it was before printDocument applied any forced type, because
     * document.type itself is overwritten when forcing applies.
     */
    private DocumentType previousType;
    /**
     * Set by the constructor and narrowed by printDocument: it stays non-null only when it is DD
     * or KP and differs from the document's own type. printTitle reads it, and a non-null value
     * makes the DD and KP titles print as a two-line combined heading.
     */
    protected DocumentType forcedType;
    /**
     * Copied from isRealDiscounts. When true, the discount column of every item layout shows
     * line.getNetAmount() instead of line.discount.
     */
    private boolean useAltPrice;
    /**
     * Copied from isIntegerAmounts. It picks 0 instead of 3 decimals for item quantities and for
     * the quantity and remainder figures of the package totals. The package count is printed with
     * 0 decimals in both cases.
     */
    private boolean compactDecimals;
    /**
     * The name of an optional per-item field that is printed in brackets beside the product name
     * and, through lookupTranslation, in the name column heading. When it is null or empty, names
     * print alone. The value is looked up on the document line first and on the product second.
     */
    private String extraAttribute;
    /**
     * True when the configured field name ended in '+'. It puts the bracketed value before the
     * name, as "[value] name", instead of after it, as "name [value]". The same order is used in
     * the table headings.
     */
    private boolean hasPlusSuffix;

    /**
     * The flag-style options are copied into fields here, so changes to the profile after
     * construction don't reach them. Titles, name options and thresholds are read from settings2
     * at print time instead.
     */
    InvoicePrinter(Context context, DocumentType type) {
        super(context);
        this.database = AppDatabase.getInstance();
        this.database.openDefault(context);
        this.settings2 = new ProfileSettings(context);
        this.formatter = new NumberFormatter();
        this.useAltPrice = this.settings2.isRealDiscounts();
        this.compactDecimals = this.settings2.isIntegerAmounts();
        this.extraAttribute = this.settings2.getMerchIdField();
        // The suffix is tested before trimming because trimming removes the '+' marker. For
        // example, a setting of "code+" leaves hasPlusSuffix true and extraAttribute set to the
        // trimmed name, which is then used for field lookups.
        if (this.extraAttribute != null) {
            this.hasPlusSuffix = this.extraAttribute.endsWith("+");
            this.extraAttribute = StringUtils.trimChar(this.extraAttribute, '+');
        }
        // Stored as given. printDocument decides for each document whether the forced type
        // applies.
        this.forcedType = type;
    }

    /**
     * 执行打印
     * Print the document to the device.
     */
    private void printDocument(SalesDocument document) throws IOException {
        // Recorded before the forcing logic below can overwrite document.type.
        previousType = document.type;
        // Forcing a type the document already has changes nothing. Nulling forcedType in that case
        // also keeps printTitle from printing the combined heading. For example, a forced KP on a
        // KP document leaves forcedType null.
        forcedType = (forcedType != document.type) ? forcedType : null;
        // A forced DD only relabels the document, so its items, totals and sections then follow
        // the DD rules in every method below.
        if (forcedType == DocumentType.DD) {
            document.type = DocumentType.DD;
        } else if (forcedType == DocumentType.KP) {
            // A forced KP also needs a payment row. A record built from the document itself is
            // appended to the document's cash payment list, which the cash item printer and the
            // KPS/KWS payment-title line read.
            DocumentRecord record = new DocumentRecord(document);
            DocumentRecord2 cashPayment = new DocumentRecord2(document, record);
            document.type = DocumentType.KP;
            document.getCashPayments().add(cashPayment);
        } else {
            // Any other forced type is discarded, so later methods see no forcing.
            forcedType = null;
        }
        // The printer is initialised before any text is written, and CTRL_DEINIT closes the job at
        // the end of this method.
        writeControlCode(PrinterCommand.CTRL_INIT);
        // Double line spacing needs both the setting and printer support for the command.
        // Otherwise single spacing is set explicitly, so a previous job's spacing doesn't carry
        // over.
        if (settings.lineSpacing == LineSpacing.DOUBLE && settings.hasCommand(PrinterCommand.INTERLINE_DOUBLE)) {
            applyStyle(PrinterCommand.INTERLINE_DOUBLE);
        } else {
            applyStyle(PrinterCommand.INTERLINE_SINGLE);
        }
        // Unlicensed installs get a centered banner above the whole document.
        if (!LicenseManager.getInstance().isLicensed()) {
            writeLine("***** DEMO *****", Alignment.CENTER);
            newLine();
        }
        // The company config is read once and shared by the seller block and the signatures.
        // Both tolerate a missing config.
        final CompanyInfo config = this.database.getConfig();
        // The header sections print in this order: seller, title, parties, dates. Each one ends
        // with its own blank line or lines.
        printSellerBlock(document, config);
        printTitle(document);
        printParties(document);
        printIssueDates(document);

        // These two types skip the item table below, so the first cash payment's title is the only
        // line describing what was paid. Further payments in the list are not printed here.
        if ((document.type == DocumentType.KPS || document.type == DocumentType.KWS)
            && document.getCashPayments() != null && !document.getCashPayments().isEmpty()) {
            writeAligned(getString(R.string.print_payment_title) + " ", null, PrinterCommand.STYLE_BOLD);
            writeLine(document.getCashPayments().get(0).title);
            newLine();
        }
        // The comment line is gated by the comments setting.
        if (settings.comments && !TextUtils.isEmpty(document.comment)) {
            writeAligned(getString(R.string.print_comments) + " ", null, PrinterCommand.STYLE_BOLD);
            writeLine(document.comment);
            newLine();
        }
        // setupColumns must come first, because printTableHeaders and printItems write rows
        // through the tables it builds. printTableHeaders must also precede printItems, because on
        // wide paper it switches the width to 132 and printItems switches it back.
        if (document.type != DocumentType.KPS && document.type != DocumentType.KWS) {
            setupColumns(document);
            printTableHeaders(document);
            printItems(document);
        }
        // The totals block is printed in bold. For cash types the whole block is skipped.
        if (!document.type.isCashType()) {
            applyStyle(PrinterCommand.STYLE_BOLD);
            // Gas conversion takes priority over the totalizers-gated package totals; at most one of
            // the two prints.
            if (this.settings2.isPrintGasConversion()) {
                final double[] totals = getConversionTotals(document);
                // totals[1] is the opak value of one matched row and totals[2] is the summed
                // quantity divided by opak. Both are shown with three decimals.
                writeText(getFormattedString(R.string.print_gas_conversion_1, this.formatter.formatDouble(totals[1], 3)));
                newLine();
                writeText(getFormattedString(R.string.print_gas_conversion_2, this.formatter.formatDouble(totals[2], 3)));
                newLine();
            } else if (settings.totalizers) {
                final double[] totals = this.getQuantityTotals(document);
                // The three figures are the total quantity, the whole packages and the leftover
                // quantity. For example, 25 units of a product with opak 12 give 25, 2 and 1.
                writeText(getFormattedString(R.string.print_total_amount, this.formatter.formatDouble(totals[0], this.compactDecimals ? 0 : 3), this.formatter.formatDouble(totals[1], 0), this.formatter.formatDouble(totals[2], this.compactDecimals ? 0 : 3)));
                newLine();
            }
            // The calculation basis line prints only for documents whose lines carry values.
            // netFromGross selects the gross-based wording and otherwise the net-based wording.
            if (!document.type.isQuantityBased()) {
                if (document.netFromGross) {
                    writeLine(getString(R.string.print_gross_calculation));
                } else {
                    writeLine(getString(R.string.print_net_calculation));
                }
            }
            applyStyle(PrinterCommand.STYLE_BOLD_END);
            newLine();
        }
        // The tail sections print in this order: tax summary, amount in words, linked documents,
        // signatures. Each method returns without output for document types it doesn't cover.
        printTaxSummary(document);
        printAmountInWords(document);
        printLinkedDocuments(document);
        printSignatures(document, config);
        // The notice prints only for FK documents. It needs brutto strictly above the threshold,
        // or payment type S at any amount. With a threshold of 1000, a brutto of exactly 1000
        // prints nothing unless the payment type is S.
        if (document.type == DocumentType.FK && (document.brutto > this.settings2.getPrintSplitPaymentThreshold() || document.paymentType == PaymentType.S)) {
            applyStyle(PrinterCommand.STYLE_BOLD);
            newLine();
            writeLine(getString(R.string.print_split_payment_info), Alignment.CENTER);
            applyStyle(PrinterCommand.STYLE_BOLD_END);
        }
        newLine();
        // The stamp is built from the current time when printing, not from the document's creation
        // date.
        writeLine(DateFormats.formatDate(new Date(), "#yyMMddHHmmss#"), Alignment.CENTER);
        // The payer's outstanding debt prints only for selling types with payments on and a
        // payer set. getClient's result is used without a null check.
        if (document.type.isSellingType() && this.settings.payments && document.payerId != null) {
            newLine();
            writeDivider(this.settings.pageWidth);
            final ClientRecord payer = this.database.getClient(document.payerId);
            // The debt figure is the payer's stored balance, formatted with two decimals.
            writeText(getString(R.string.print_payments) + " " + this.formatter.formatTwoDecimals(payer.debt));
        }
        // The footer text is split on "\n". A newline goes only between its lines, not after the
        // last one, because the section break follows directly.
        if (document.type.isSellingType() && !TextUtils.isEmpty(this.settings.footer)) {
            newLine();
            writeDivider(this.settings.pageWidth);
            final String[] lines = this.settings.footer.split("\n");
            for (int i = 0; i < lines.length; ++i) {
                if (i != 0) {
                    newLine();
                }
                writeText(lines[i]);
            }
        }
        // The section break and CTRL_DEINIT end the job. They are the counterpart of the CTRL_INIT
        // written at the start.
        this.writeSectionBreak();
        this.writeControlCode(PrinterCommand.CTRL_DEINIT);
    }

    @Override
    protected void printBody(Printable printable) throws IOException {
        if (printable instanceof SalesDocument) {
            printDocument((SalesDocument) printable);
        }
    }

    /**
     * Sums package figures for all lines of the document in one aggregate query. Index 0 is the
     * total quantity, index 1 the whole packages and index 2 the leftover quantity. The divisor
     * comes from towary.opak: a positive opak is used as is, a negative opak becomes 1/|opak|, and
     * zero becomes 1.
     */
    private double[] getQuantityTotals(SalesDocument document) {
        Cursor cursor = null;
        try {
            // total() yields 0.0 when no lines match, so a document without lines gets three zeros
            // rather than NULLs. The document id is joined on document.oid.
            cursor = this.database.query("SELECT total(pozycje.ilosc), total(cast(pozycje.ilosc / (CASE WHEN towary.opak > 0.0 THEN towary.opak WHEN towary.opak < 0.0 THEN 1.0 / abs(towary.opak) ELSE 1.0 END) as int)), total(pozycje.ilosc % (CASE WHEN towary.opak > 0.0 THEN towary.opak WHEN towary.opak < 0.0 THEN 1.0 / abs(towary.opak) ELSE 1.0 END)) FROM pozycje INNER JOIN towary ON pozycje.uidtowaru = towary._id WHERE pozycje.uiddokumentu = " + document.oid);
            final double[] totals = new double[3];
            // An aggregate query returns one row. The array starts at zero and covers an empty
            // cursor as well.
            if (cursor.moveToNext()) {
                totals[0] = cursor.getDouble(0);
                totals[1] = cursor.getDouble(1);
                totals[2] = cursor.getDouble(2);
            }
            return totals;
        } finally {
            // The cursor is closed in finally, so a failed read still releases it before the
            // exception leaves this method.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Turns the configured field name into a heading label. The column text for "pozycje" is tried
     * first, then the one for "towary". If neither yields text, the raw field name is returned
     * unchanged.
     */
    private String lookupTranslation(String s) {
        final ColumnNameResolver resolver = new ColumnNameResolver(this.getResources2(), "com.mayer.esale3.b2b");
        String translation = resolver.columnText("pozycje", s);
        if (translation == null) {
            translation = resolver.columnText("towary", s);
        }
        return (translation != null) ? translation : s;
    }

    /**
     * Returns the total quantity at index 0, an opak value at index 1 and the summed quantity/opak
     * at index 2. For example, lines of 10 and 20 units of products with opak 0.5 give 30, 0.5 and
     * 60.
     */
    private double[] getConversionTotals(SalesDocument document) {
        Cursor cursor = null;
        try {
            // Lines whose product has opak zero or negative are excluded, so they contribute to
            // none of the three figures. Because towary.opak is a bare column in an aggregate, its
            // value comes from one of the matched rows.
            cursor = this.database.query("SELECT total(pozycje.ilosc), towary.opak,total(pozycje.ilosc/towary.opak) FROM pozycje INNER JOIN towary ON pozycje.uidtowaru = towary._id WHERE (pozycje.uiddokumentu = " + document.oid + ") AND (towary.opak > 0.0)");
            final double[] totals = new double[3];
            if (cursor.moveToNext()) {
                totals[0] = cursor.getDouble(0);
                totals[1] = cursor.getDouble(1);
                totals[2] = cursor.getDouble(2);
            }
            return totals;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the printed product name for the configured name option.
     */
    private String formatGoodName(final Product good, final int option) {
        // A missing product prints as an empty name rather than failing.
        if (good == null) {
            return "";
        }
        // Option 0 gives "name description" when both are set and the name alone otherwise. Option
        // 2 gives the description only. Every other option gives the name only. When the chosen
        // parts are missing, option 0 falls back to the description, and the result is "" when
        // nothing applies.
        switch (option) {
            default: {
                if (good.name != null) {
                    return good.name;
                }
                return "";
            }
            case 0: {
                if (good.name != null && good.description != null) {
                    return good.name + " " + good.description;
                }
                if (good.name != null) {
                    return good.name;
                }
                break;
            }
            // With option 2 and no description, the break leads to the fallback below, which
            // checks the description again. The result is "" even when a name exists.
            case 2: {
                if (good.description != null) {
                    return good.description;
                }
                break;
            }
        }
        if (good.description != null) {
            return good.description;
        }
        return "";
    }

    /**
     * Runs while settings.pageWidth still holds the configured width, before printTableHeaders may
     * raise it to 132. That is why the wide-paper layouts are chosen inside case 80 by testing
     * widePaper. The four branches match the dispatch in printItems: cash, quantity-based,
     * deposit, and value documents.
     */
    private void setupColumns(SalesDocument document) {
        if (document.type.isCashType()) {
            // At 40, 48 and 50 each cash record uses two lines: leftTable is a single full-width
            // column, and rightTable holds number, type, number, date and sum. At 64 and 80 all
            // six values share one leftTable row.
            switch (this.settings.pageWidth) {
                case 48: {
                    this.leftTable = new ColumnList(1);
                    this.rightTable = new ColumnList(5);
                    this.leftTable.addColumn(48, Alignment.LEFT);
                    this.rightTable.addColumn(6, Alignment.LEFT);
                    this.rightTable.addColumn(6, Alignment.RIGHT);
                    this.rightTable.addColumn(10, Alignment.RIGHT);
                    this.rightTable.addColumn(11, Alignment.RIGHT);
                    this.rightTable.addColumn(11, Alignment.RIGHT);
                    break;
                }
                case 50: {
                    this.leftTable = new ColumnList(1);
                    this.rightTable = new ColumnList(5);
                    this.leftTable.addColumn(50, Alignment.LEFT);
                    this.rightTable.addColumn(6, Alignment.LEFT);
                    this.rightTable.addColumn(6, Alignment.RIGHT);
                    this.rightTable.addColumn(10, Alignment.RIGHT);
                    this.rightTable.addColumn(12, Alignment.RIGHT);
                    this.rightTable.addColumn(12, Alignment.RIGHT);
                    break;
                }
                case 64: {
                    this.leftTable = new ColumnList(6);
                    this.leftTable.addColumn(4, Alignment.LEFT);
                    // The second column is the page width less 42. At 64 that leaves 22 for the
                    // second value of the row.
                    this.leftTable.addColumn(this.settings.pageWidth - 4 - 38, Alignment.LEFT);
                    this.leftTable.addColumn(4, Alignment.RIGHT);
                    this.leftTable.addColumn(7, Alignment.RIGHT);
                    this.leftTable.addColumn(12, Alignment.RIGHT);
                    this.leftTable.addColumn(10, Alignment.RIGHT);
                    break;
                }
                case 80: {
                    this.leftTable = new ColumnList(6);
                    this.leftTable.addColumn(4, Alignment.LEFT);
                    this.leftTable.addColumn(38, Alignment.LEFT);
                    this.leftTable.addColumn(4, Alignment.RIGHT);
                    this.leftTable.addColumn(7, Alignment.RIGHT);
                    this.leftTable.addColumn(12, Alignment.RIGHT);
                    this.leftTable.addColumn(10, Alignment.RIGHT);
                    break;
                }
                default: {
                    this.leftTable = new ColumnList(1);
                    this.rightTable = new ColumnList(5);
                    this.leftTable.addColumn(40, Alignment.LEFT);
                    this.rightTable.addColumn(4, Alignment.LEFT);
                    this.rightTable.addColumn(4, Alignment.RIGHT);
                    this.rightTable.addColumn(8, Alignment.RIGHT);
                    this.rightTable.addColumn(10, Alignment.RIGHT);
                    this.rightTable.addColumn(10, Alignment.RIGHT);
                    break;
                }
            }
        } else if (document.type.isQuantityBased()) {
            // Unlisted widths (40, 48, 50) get two tables of two columns, printed as two lines per
            // item. The wide column is pageWidth - 6, so at 40 the name and the quantity each get
            // 34 characters beside the 5-character column.
            switch (this.settings.pageWidth) {
                default: {
                    this.leftTable = new ColumnList(2);
                    this.rightTable = new ColumnList(2);
                    this.leftTable.addColumn(5, Alignment.LEFT);
                    this.leftTable.addColumn(this.settings.pageWidth - 5 - 1, Alignment.LEFT);
                    this.rightTable.addColumn(this.settings.pageWidth - 5 - 1, Alignment.RIGHT);
                    this.rightTable.addColumn(5, Alignment.RIGHT);
                    break;
                }
                case 64: {
                    this.leftTable = new ColumnList(4);
                    this.leftTable.addColumn(5, Alignment.LEFT);
                    // At 64 the name column gets 64 - 25 = 39 characters beside number, quantity
                    // and unit.
                    this.leftTable.addColumn(this.settings.pageWidth - 5 - 20, Alignment.LEFT);
                    this.leftTable.addColumn(12, Alignment.RIGHT);
                    this.leftTable.addColumn(5, Alignment.RIGHT);
                    break;
                }
                case 80: {
                    this.leftTable = new ColumnList(4);
                    this.leftTable.addColumn(5, Alignment.LEFT);
                    // On wide paper the table prints at 132 characters, so the name column grows
                    // from 55 to 107 while the other columns keep their widths.
                    this.leftTable.addColumn(widePaper ? 107 : 55, Alignment.LEFT);
                    this.leftTable.addColumn(12, Alignment.RIGHT);
                    this.leftTable.addColumn(5, Alignment.RIGHT);
                    break;
                }
            }
        } else if (document.type.isDepositType()) {
            // Deposit layouts. discounts adds the price and discount columns. In the non-discount case
            // only four of the allocated six columns are added.
            switch (this.settings.pageWidth) {
                // At 48 and 50 the deposit rows hold only the figures, because printTableHeaders
                // and printDepositItems put the number and name on a separate line above each row.
                case 48: {
                    this.leftTable = new ColumnList(6);
                    if (this.settings.discounts) {
                        this.leftTable.addColumn(9, Alignment.RIGHT);
                        this.leftTable.addColumn(4, Alignment.RIGHT);
                        this.leftTable.addColumn(7, Alignment.RIGHT);
                        this.leftTable.addColumn(7, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        break;
                    } else {
                        this.leftTable.addColumn(10, Alignment.RIGHT);
                        this.leftTable.addColumn(5, Alignment.RIGHT);
                        this.leftTable.addColumn(15, Alignment.RIGHT);
                        this.leftTable.addColumn(15, Alignment.RIGHT);
                        break;
                    }
                }
                case 50: {
                    this.leftTable = new ColumnList(6);
                    if (this.settings.discounts) {
                        this.leftTable.addColumn(9, Alignment.RIGHT);
                        this.leftTable.addColumn(4, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        break;
                    } else {
                        this.leftTable.addColumn(10, Alignment.RIGHT);
                        this.leftTable.addColumn(5, Alignment.RIGHT);
                        this.leftTable.addColumn(16, Alignment.RIGHT);
                        this.leftTable.addColumn(16, Alignment.RIGHT);
                        break;
                    }
                }
                // At 64, and at 80 without wide paper, ColumnList is sized to exactly the columns
                // added, six with discounts and four without.
                case 64: {
                    if (this.settings.discounts) {
                        this.leftTable = new ColumnList(6);
                        this.leftTable.addColumn(10, Alignment.RIGHT);
                        this.leftTable.addColumn(4, Alignment.RIGHT);
                        this.leftTable.addColumn(11, Alignment.RIGHT);
                        this.leftTable.addColumn(11, Alignment.RIGHT);
                        this.leftTable.addColumn(11, Alignment.RIGHT);
                        this.leftTable.addColumn(12, Alignment.RIGHT);
                        break;
                    } else {
                        this.leftTable = new ColumnList(4);
                        this.leftTable.addColumn(10, Alignment.RIGHT);
                        this.leftTable.addColumn(5, Alignment.RIGHT);
                        this.leftTable.addColumn(23, Alignment.RIGHT);
                        this.leftTable.addColumn(23, Alignment.RIGHT);
                        break;
                    }
                }
                case 80: {
                    // The wide layouts add number and name columns in front, because at 132
                    // printDepositItems writes each item as a single row.
                    if (widePaper) {
                        if (this.settings.discounts) {
                            this.leftTable = new ColumnList(8);
                            this.leftTable.addColumn(3, Alignment.LEFT);
                            this.leftTable.addColumn(71, Alignment.LEFT);
                            this.leftTable.addColumn(9, Alignment.RIGHT);
                            this.leftTable.addColumn(4, Alignment.RIGHT);
                            this.leftTable.addColumn(10, Alignment.RIGHT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            this.leftTable.addColumn(10, Alignment.RIGHT);
                            this.leftTable.addColumn(10, Alignment.RIGHT);
                            break;
                        } else {
                            this.leftTable = new ColumnList(6);
                            this.leftTable.addColumn(3, Alignment.LEFT);
                            this.leftTable.addColumn(91, Alignment.LEFT);
                            this.leftTable.addColumn(9, Alignment.RIGHT);
                            this.leftTable.addColumn(4, Alignment.RIGHT);
                            this.leftTable.addColumn(10, Alignment.RIGHT);
                            this.leftTable.addColumn(10, Alignment.RIGHT);
                            break;
                        }
                    } else if (this.settings.discounts) {
                        this.leftTable = new ColumnList(6);
                        this.leftTable.addColumn(10, Alignment.RIGHT);
                        this.leftTable.addColumn(4, Alignment.RIGHT);
                        this.leftTable.addColumn(15, Alignment.RIGHT);
                        this.leftTable.addColumn(15, Alignment.RIGHT);
                        this.leftTable.addColumn(15, Alignment.RIGHT);
                        this.leftTable.addColumn(16, Alignment.RIGHT);
                        break;
                    } else {
                        this.leftTable = new ColumnList(4);
                        this.leftTable.addColumn(10, Alignment.RIGHT);
                        this.leftTable.addColumn(5, Alignment.RIGHT);
                        this.leftTable.addColumn(30, Alignment.RIGHT);
                        this.leftTable.addColumn(32, Alignment.RIGHT);
                        break;
                    }
                }
                // Width 40 deposit: no rightTable is built without discounts. The item printers
                // only use rightTable when discounts is on.
                default: {
                    this.leftTable = new ColumnList(4);
                    this.leftTable.addColumn(9, Alignment.RIGHT);
                    this.leftTable.addColumn(5, Alignment.RIGHT);
                    this.leftTable.addColumn(10, Alignment.RIGHT);
                    this.leftTable.addColumn(13, Alignment.RIGHT);
                    if (this.settings.discounts) {
                        this.rightTable = new ColumnList(2);
                        this.rightTable.addColumn(15, Alignment.RIGHT);
                        this.rightTable.addColumn(24, Alignment.RIGHT);
                        break;
                    }
                    break;
                }
            }
        } else {
            // Value documents. The default case covers width 40 and any width not listed. Each
            // item uses two rows: leftTable holds quantity, unit and prices, and rightTable holds
            // the remaining values.
            switch (this.settings.pageWidth) {
                default: {
                    this.leftTable = new ColumnList(4);
                    this.rightTable = new ColumnList(5);
                    this.leftTable.addColumn(9, Alignment.RIGHT);
                    this.leftTable.addColumn(5, Alignment.RIGHT);
                    this.leftTable.addColumn(10, Alignment.RIGHT);
                    this.leftTable.addColumn(13, Alignment.RIGHT);
                    // With discounts, rightTable holds five values: price, value, tax class, rate
                    // and the opposite-basis price. Without discounts it holds only the last
                    // three.
                    if (this.settings.discounts) {
                        this.rightTable.addColumn(7, Alignment.RIGHT);
                        this.rightTable.addColumn(7, Alignment.RIGHT);
                        this.rightTable.addColumn(10, Alignment.RIGHT);
                        this.rightTable.addColumn(5, Alignment.RIGHT);
                        this.rightTable.addColumn(7, Alignment.RIGHT);
                    } else {
                        this.rightTable.addColumn(19, Alignment.RIGHT);
                        this.rightTable.addColumn(6, Alignment.RIGHT);
                        this.rightTable.addColumn(13, Alignment.RIGHT);
                    }
                    break;
                }
                case 48: {
                    this.leftTable = new ColumnList(4);
                    this.rightTable = new ColumnList(5);
                    this.leftTable.addColumn(10, Alignment.RIGHT);
                    this.leftTable.addColumn(7, Alignment.RIGHT);
                    this.leftTable.addColumn(14, Alignment.RIGHT);
                    this.leftTable.addColumn(14, Alignment.RIGHT);
                    if (this.settings.discounts) {
                        this.rightTable.addColumn(8, Alignment.RIGHT);
                        this.rightTable.addColumn(9, Alignment.RIGHT);
                        this.rightTable.addColumn(14, Alignment.RIGHT);
                        this.rightTable.addColumn(5, Alignment.RIGHT);
                        this.rightTable.addColumn(8, Alignment.RIGHT);
                    } else {
                        this.rightTable.addColumn(26, Alignment.RIGHT);
                        this.rightTable.addColumn(6, Alignment.RIGHT);
                        this.rightTable.addColumn(14, Alignment.RIGHT);
                    }
                    break;
                }
                case 50: {
                    this.leftTable = new ColumnList(4);
                    this.rightTable = new ColumnList(5);
                    this.leftTable.addColumn(11, Alignment.RIGHT);
                    this.leftTable.addColumn(7, Alignment.RIGHT);
                    this.leftTable.addColumn(15, Alignment.RIGHT);
                    this.leftTable.addColumn(14, Alignment.RIGHT);
                    if (this.settings.discounts) {
                        this.rightTable.addColumn(8, Alignment.RIGHT);
                        this.rightTable.addColumn(10, Alignment.RIGHT);
                        this.rightTable.addColumn(15, Alignment.RIGHT);
                        this.rightTable.addColumn(5, Alignment.RIGHT);
                        this.rightTable.addColumn(8, Alignment.RIGHT);
                    } else {
                        this.rightTable.addColumn(28, Alignment.RIGHT);
                        this.rightTable.addColumn(6, Alignment.RIGHT);
                        this.rightTable.addColumn(14, Alignment.RIGHT);
                    }
                    break;
                }
                case 64: {
                    this.leftTable = new ColumnList(4);
                    this.rightTable = new ColumnList(5);
                    this.leftTable.addColumn(12, Alignment.RIGHT);
                    this.leftTable.addColumn(8, Alignment.RIGHT);
                    this.leftTable.addColumn(20, Alignment.RIGHT);
                    this.leftTable.addColumn(21, Alignment.RIGHT);
                    if (this.settings.discounts) {
                        this.rightTable.addColumn(10, Alignment.RIGHT);
                        this.rightTable.addColumn(10, Alignment.RIGHT);
                        this.rightTable.addColumn(20, Alignment.RIGHT);
                        this.rightTable.addColumn(8, Alignment.RIGHT);
                        this.rightTable.addColumn(12, Alignment.RIGHT);
                    } else {
                        this.rightTable.addColumn(42, Alignment.RIGHT);
                        this.rightTable.addColumn(6, Alignment.RIGHT);
                        this.rightTable.addColumn(14, Alignment.RIGHT);
                    }
                    break;
                }
                case 80: {
                    // The wide 80 layouts have 11 columns with discounts (number, name, quantity,
                    // unit, price, discount, price, value, tax class, rate, opposite price) and 9
                    // without. This matches the values printItemsTable passes at 132.
                    if (widePaper) {
                        if (this.settings.discounts) {
                            this.leftTable = new ColumnList(11);
                            this.leftTable.addColumn(3, Alignment.LEFT);
                            this.leftTable.addColumn(49, Alignment.LEFT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            this.leftTable.addColumn(4, Alignment.RIGHT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            this.leftTable.addColumn(14, Alignment.RIGHT);
                            this.leftTable.addColumn(4, Alignment.RIGHT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            break;
                        } else {
                            this.leftTable = new ColumnList(9);
                            this.leftTable.addColumn(3, Alignment.LEFT);
                            this.leftTable.addColumn(67, Alignment.LEFT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            this.leftTable.addColumn(4, Alignment.RIGHT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            this.leftTable.addColumn(14, Alignment.RIGHT);
                            this.leftTable.addColumn(4, Alignment.RIGHT);
                            this.leftTable.addColumn(8, Alignment.RIGHT);
                            break;
                        }
                    } else if (this.settings.discounts) {
                        this.leftTable = new ColumnList(9);
                        this.leftTable.addColumn(10, Alignment.RIGHT);
                        this.leftTable.addColumn(4, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        this.leftTable.addColumn(14, Alignment.RIGHT);
                        this.leftTable.addColumn(4, Alignment.RIGHT);
                        this.leftTable.addColumn(8, Alignment.RIGHT);
                        break;
                    } else {
                        this.leftTable = new ColumnList(7);
                        this.leftTable.addColumn(10, Alignment.RIGHT);
                        this.leftTable.addColumn(5, Alignment.RIGHT);
                        this.leftTable.addColumn(11, Alignment.RIGHT);
                        this.leftTable.addColumn(11, Alignment.RIGHT);
                        this.leftTable.addColumn(21, Alignment.RIGHT);
                        this.leftTable.addColumn(5, Alignment.RIGHT);
                        this.leftTable.addColumn(11, Alignment.RIGHT);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A missing company config prints nothing, not even the trailing blank lines, so the title
     * follows directly after the printer setup.
     */
    private void printSellerBlock(SalesDocument document, CompanyInfo companyInfo) throws IOException {
        if (companyInfo == null) {
            return;
        }
        if (document != null) {
            // The heading depends on the document type. Unlisted types and a null document get the
            // generic company heading.
            switch (document.type) {
                case ZA:
                case FK:
                case DD:
                case PR:
                case DZ: {
                    this.writeAligned(this.getString(R.string.entity_seller), null, PrinterCommand.STYLE_WIDE);
                    break;
                }
                case KW:
                case KWS: {
                    this.writeAligned(this.getString(R.string.entity_payer), null, PrinterCommand.STYLE_WIDE);
                    break;
                }
                case KP:
                case KPS: {
                    this.writeAligned(this.getString(R.string.entity_recipient), null, PrinterCommand.STYLE_WIDE);
                    break;
                }
                default: {
                    this.writeAligned(this.getString(R.string.entity_company), null, PrinterCommand.STYLE_WIDE);
                    break;
                }
            }
        } else {
            this.writeAligned(this.getString(R.string.entity_company), null, PrinterCommand.STYLE_WIDE);
        }
        newLine();
        // Each of the four free-text lines is skipped when it is empty, so blank config lines
        // leave no gaps.
        if (!TextUtils.isEmpty(companyInfo.line1)) {
            this.writeLine(companyInfo.line1);
        }
        if (!TextUtils.isEmpty(companyInfo.line2)) {
            this.writeLine(companyInfo.line2);
        }
        if (!TextUtils.isEmpty(companyInfo.line3)) {
            this.writeLine(companyInfo.line3);
        }
        if (!TextUtils.isEmpty(companyInfo.line4)) {
            this.writeLine(companyInfo.line4);
        }
        // Bank account, registry number and tax number are printed only when a document is given.
        // The tax number is printed in wide style after its label.
        if (document != null) {
            if (!TextUtils.isEmpty(companyInfo.bankAccount)) {
                this.writeLine(getFormattedString(R.string.print_bank, companyInfo.bankAccount));
            }
            if (!TextUtils.isEmpty(companyInfo.registryNumber)) {
                this.writeLine(getFormattedString(R.string.print_cro, companyInfo.registryNumber));
            }
            if (!TextUtils.isEmpty(companyInfo.taxNumber)) {
                this.writeText(this.getString(R.string.print_tax_number) + " ");
                this.writeStyledLine(companyInfo.taxNumber, null, PrinterCommand.STYLE_WIDE);
            }
        }
        // The representative block appears for warehouse-type documents or when no document is
        // given. A missing representative code still ends the heading line with a newline.
        if (document == null || document.type.isWarehouseType()) {
            newLine();
            this.writeAligned(this.getString(R.string.entity_representative), null, PrinterCommand.STYLE_WIDE);
            if (!TextUtils.isEmpty(companyInfo.representativeCode)) {
                writeLine("  " + companyInfo.representativeCode);
            } else {
                newLine();
            }
            if (!TextUtils.isEmpty(companyInfo.representativeLine1)) {
                writeLine(companyInfo.representativeLine1);
            }
            if (!TextUtils.isEmpty(companyInfo.representativeLine2)) {
                writeLine(companyInfo.representativeLine2);
            }
        }
        // Two blank lines separate the seller block from the title.
        newLine();
        newLine();
    }

    /**
     * Prints deposit lines. Empty or missing item lists print nothing. The layout follows
     * settings.pageWidth, which is 132 here only when printTableHeaders switched to wide paper.
     */
    private void printDepositItems(SalesDocument document) throws IOException {
        final ArrayList<DocumentLine> items = document.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        final int size = items.size();
        // The quantity decimals are decided once for all rows: 0 when compactDecimals is set and 3
        // otherwise.
        final int maxCount = compactDecimals ? 0 : 3;
        final int option = this.settings2.getMerchandisePrintedNames();
        final boolean netFromGross = document.netFromGross;
        switch (this.settings.pageWidth) {
            case 48:
            case 50:
            case 64:
            case 80: {
                int no = 1;
                for (DocumentLine line : items) {
                    // Each line triggers one product lookup, whose unit, name and field value are
                    // then used in the row.
                    final Product product = this.database.getMerchandise(line.itemUid);
                    final String goodName = this.formatGoodName(product, option);
                    if (TextUtils.isEmpty(this.extraAttribute)) {
                        // The name line mirrors the "No|name" heading: the number is left-aligned
                        // in 4 characters before the bar. For example, item 3 prints as "3   |"
                        // followed by the name.
                        this.writeText(this.formatter.formatPattern("%-4d|%s\r\n", no, goodName));
                    } else {
                        // The value on the document line wins. The product's field is consulted
                        // only when the line has none, and when both are null the name prints
                        // without brackets.
                        Object value = line.getField(this.extraAttribute);
                        if (value == null) {
                            value = product.getField(this.extraAttribute);
                        }
                        if (value != null) {
                            if (hasPlusSuffix) {
                                this.writeText(this.formatter.formatPattern("%-4d|[%s] %s\r\n", no, value, goodName));
                            } else {
                                this.writeText(this.formatter.formatPattern("%-4d|%s [%s]\r\n", no, goodName, value));
                            }
                        } else {
                            this.writeText(this.formatter.formatPattern("%-4d|%s\r\n", no, goodName));
                        }
                    }
                    if (this.settings.discounts) {
                        // With discounts, six values match the six columns of setupColumns. The
                        // price is raised by the VAT rate through applyMarkup when the document is
                        // net-from-gross. The discount is getNetAmount() or discount depending on
                        // useAltPrice, followed by the unit price and value on the chosen basis.
                        this.writeRow(leftTable, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? MoneyMath.applyMarkup(line.price, line.vatRate).doubleValue() : line.price), formatter.formatTwoDecimals(useAltPrice ? line.getNetAmount() : line.discount), formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()));
                    } else {
                        this.writeRow(leftTable, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()));
                    }
                    ++no;
                }
                break;
            }
            // At 132 the number and the possibly bracketed name become the first two cells of a
            // single row instead of a separate line.
            case 132: {
                int no = 1;
                for (DocumentLine line : items) {
                    final Product product = this.database.getMerchandise(line.itemUid);
                    String goodName = this.formatGoodName(product, option);
                    if (!TextUtils.isEmpty(this.extraAttribute)) {
                        Object value = line.getField(this.extraAttribute);
                        if (value == null) {
                            value = product.getField(this.extraAttribute);
                        }
                        if (value != null) {
                            if (hasPlusSuffix) {
                                goodName = this.formatter.formatPattern("[%s] %s", value, goodName);
                            } else {
                                goodName = this.formatter.formatPattern("%s [%s]", goodName, value);
                            }
                        }
                    }
                    if (this.settings.discounts) {
                        // The boolean passed to writeRow is false only for the last item, where no
                        // equals size.
                        this.writeRow(leftTable, no != size, Integer.toString(no), goodName, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? MoneyMath.applyMarkup(line.price, line.vatRate).doubleValue() : line.price), formatter.formatTwoDecimals(useAltPrice ? line.getNetAmount() : line.discount), formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()));
                    } else {
                        this.writeRow(leftTable, no != size, Integer.toString(no), goodName, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()));
                    }
                    ++no;
                }
                break;
            }
            // At 40 with discounts, each item takes three lines: the name line, then quantity,
            // unit, price and discount, then the price and value in rightTable.
            default: {
                int no = 1;
                for (DocumentLine line : items) {
                    final Product product = this.database.getMerchandise(line.itemUid);
                    final String goodName = this.formatGoodName(product, option);
                    if (TextUtils.isEmpty(this.extraAttribute)) {
                        this.writeText(this.formatter.formatPattern("%-4d|%s\r\n", no, goodName));
                    } else {
                        Object value = line.getField(this.extraAttribute);
                        if (value == null) {
                            value = product.getField(this.extraAttribute);
                        }
                        if (value != null) {
                            if (hasPlusSuffix) {
                                this.writeText(this.formatter.formatPattern("%-4d|[%s] %s\r\n", no, value, goodName));
                            } else {
                                this.writeText(this.formatter.formatPattern("%-4d|%s [%s]\r\n", no, goodName, value));
                            }
                        } else {
                            this.writeText(this.formatter.formatPattern("%-4d|%s\r\n", no, goodName));
                        }
                    }
                    if (this.settings.discounts) {
                        this.writeRow(leftTable, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? MoneyMath.applyMarkup(line.price, line.vatRate).doubleValue() : line.price), formatter.formatTwoDecimals(useAltPrice ? line.getNetAmount() : line.discount));
                        this.writeRow(rightTable, formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()));
                    } else {
                        this.writeRow(leftTable, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()));
                    }
                    ++no;
                }
                break;
            }
        }
    }

    /**
     * Prints the date block. For selling types and WO, labels are right-padded to a common width
     * so the values line up. Other types get a single issue-date line.
     */
    private void printIssueDates(SalesDocument document) throws IOException {
        final String issueDate = getString(R.string.print_issue_date);
        if (document.type.isSellingType() || document.type == DocumentType.WO) {
            // The variable payDate holds the payment-type label and payType the payment-date
            // label. Each label is printed beside its matching value: the payment type's name and
            // the due date respectively.
            final String payDate = getString(R.string.print_payment_type);
            final String payType = getString(R.string.print_payment_date);
            String delivery = null;
            String type = null;
            String date = null;
            // The padding width is the longest label that will appear, plus one. For example,
            // labels of 10, 13 and 15 characters give a width of 16.
            int width = issueDate.length();
            switch (document.type) {
                case ZA: {
                    type = getString(R.string.print_realization_type);
                    date = getString(R.string.print_realization_date);
                    width = Math.max(width, type.length());
                    width = Math.max(width, date.length());
                    break;
                }
                case PR:
                case FK: {
                    delivery = getString(R.string.print_delivery_date);
                    width = Math.max(width, delivery.length());
                    break;
                }
                case WO: {
                    delivery = getString(R.string.print_return_date);
                    width = Math.max(width, delivery.length());
                    break;
                }
            }
            width = Math.max(width, payDate.length());
            width = Math.max(width, payType.length());
            ++width;
            this.writeAligned(StringUtils.rightPad(issueDate, width), null, PrinterCommand.STYLE_BOLD);
            this.writeText(DateFormats.formatDate(document.created, "dd.MM.yyyy"));
            // Narrow widths print one label and value per line. A width not listed here, such as
            // 132, only ends the issue-date line.
            switch (this.settings.pageWidth) {
                case 40:
                case 48:
                case 50:
                case 64: {
                    this.newLine();
                    if (document.type == DocumentType.FK || document.type == DocumentType.PR || document.type == DocumentType.WO) {
                        this.writeAligned(StringUtils.rightPad(delivery, width), null, PrinterCommand.STYLE_BOLD);
                        this.writeLine(DateFormats.formatDate(document.getRealizationDate(), "dd.MM.yyyy"));
                    }
                    this.writeAligned(StringUtils.rightPad(payDate, width), null, PrinterCommand.STYLE_BOLD);
                    this.writeLine(document.paymentType.getName(this.getResources2()));
                    this.writeAligned(StringUtils.rightPad(payType, width), null, PrinterCommand.STYLE_BOLD);
                    this.writeLine(DateFormats.formatDate(document.getDueDate(), "dd.MM.yyyy"));
                    if (document.type == DocumentType.ZA) {
                        this.writeAligned(StringUtils.rightPad(type, width), null, PrinterCommand.STYLE_BOLD);
                        this.writeLine((document.realizationType != null) ? document.realizationType.getPrefix(this.getResources2()) : "");
                        this.writeAligned(StringUtils.rightPad(date, width), null, PrinterCommand.STYLE_BOLD);
                        this.writeLine(DateFormats.formatDate(document.getRealizationDate(), "dd.MM.yyyy"));
                        break;
                    }
                    break;
                }
                case 80: {
                    // At 80 a second label and value pair goes on the same line, after this many
                    // spaces. With a width of 16 the indent is 80 - (15 * 2 + 22) = 28.
                    final int indent = this.settings.pageWidth - ((width - 1) * 2 + 22);
                    if (document.type == DocumentType.FK || document.type == DocumentType.PR || document.type == DocumentType.WO) {
                        this.writeRepeated(' ', indent);
                        this.writeAligned(StringUtils.rightPad(delivery, width), null, PrinterCommand.STYLE_BOLD);
                        this.writeLine(DateFormats.formatDate(document.getRealizationDate(), "dd.MM.yyyy"));
                    } else {
                        this.newLine();
                    }
                    this.writeAligned(StringUtils.rightPad(payDate, width), null, PrinterCommand.STYLE_BOLD);
                    // The payment type name is padded to 10 characters so the indent that follows
                    // starts in the same column as on the issue-date line.
                    this.writeText(StringUtils.rightPad(document.paymentType.getName(this.getResources2()), 10));
                    this.writeRepeated(' ', indent);
                    this.writeAligned(StringUtils.rightPad(payType, width), null, PrinterCommand.STYLE_BOLD);
                    this.writeLine(DateFormats.formatDate(document.getDueDate(), "dd.MM.yyyy"));
                    if (document.type == DocumentType.ZA) {
                        this.writeAligned(StringUtils.rightPad(type, width), null, PrinterCommand.STYLE_BOLD);
                        this.writeText(StringUtils.rightPad((document.realizationType != null) ? document.realizationType.getPrefix(this.getResources2()) : "", 10));
                        this.writeRepeated(' ', indent);
                        this.writeAligned(StringUtils.rightPad(date, width), null, PrinterCommand.STYLE_BOLD);
                        this.writeLine(DateFormats.formatDate(document.getRealizationDate(), "dd.MM.yyyy"));
                        break;
                    }
                    break;
                }
                default: {
                    this.newLine();
                    break;
                }
            }
            // Only selling types show a delivery address, and only when it has both a street and a
            // city. At most its first two lines are printed.
            if (document.type.isSellingType() && document.addressId != null) {
                final Address2 deliveryAddress = this.database.getAddress(document.addressId);
                if (deliveryAddress != null && deliveryAddress.hasStreetAndCity()) {
                    newLine();
                    this.writeStyledLine(this.getString(R.string.print_delivery_address), null, PrinterCommand.STYLE_BOLD);
                    final ArrayList<String> addressLines = deliveryAddress.getLines();
                    if (addressLines.size() > 0) {
                        this.writeLine(addressLines.get(0));
                    }
                    if (addressLines.size() > 1) {
                        this.writeLine(addressLines.get(1));
                    }
                }
            }
        } else {
            // For other types the label and the date are separated by one space, without padding.
            this.writeAligned(issueDate, null, PrinterCommand.STYLE_BOLD);
            this.writeLine(" " + DateFormats.formatDate(document.created, "dd.MM.yyyy"));
        }
        newLine();
    }

    /**
     * Prints the party blocks chosen by document type. Party ids are resolved through the
     * database, and the client id field from settings2 is passed down as the label for each
     * client's bracketed id.
     */
    private void printParties(SalesDocument document) throws IOException {
        final String labelID = this.settings2.getClientIdField();
        switch (document.type) {
            case ZA:
            case PR:
            case FK:
            case DD: {
                ClientRecord receiver = this.database.getClient(document.clientId);
                ClientRecord recipient = null;
                ClientRecord payer = null;
                // A recipient is loaded only when it differs from the client. A payer is loaded
                // when it differs from the recipient, and also from the client when no distinct
                // recipient was loaded. For example, client A, recipient B and payer C give
                // recipient B and payer C, while client A, recipient A and payer C give payer C
                // alone.
                if (document.recipientId != null) {
                    if (!document.recipientId.equals(document.clientId)) {
                        recipient = this.database.getClient(document.recipientId);
                    }
                    if (document.payerId != null && !document.payerId.equals(document.recipientId) && (recipient != null || !document.payerId.equals(document.clientId))) {
                        payer = this.database.getClient(document.payerId);
                    }
                } else if (document.payerId != null && !document.payerId.equals(document.clientId)) {
                    recipient = this.database.getClient(document.payerId);
                }
                // When a second party was loaded, it prints under the buyer heading and the client
                // prints under the recipient heading that follows. With no second party, the
                // client prints directly under the buyer heading.
                this.writeAligned(this.getString(R.string.entity_buyer), null, PrinterCommand.STYLE_WIDE);
                if (recipient != null) {
                    this.printParty(recipient, labelID);
                    newLine();
                    this.writeAligned(this.getString(R.string.entity_recipient), null, PrinterCommand.STYLE_WIDE);
                }
                this.printParty(receiver, labelID);
                if (payer != null) {
                    newLine();
                    this.writeAligned(this.getString(R.string.entity_payer), null, PrinterCommand.STYLE_WIDE);
                    this.printParty(payer, labelID);
                    break;
                }
                break;
            }
            case DZ:
            case PO: {
                this.writeAligned(this.getString(R.string.entity_returner), null, PrinterCommand.STYLE_WIDE);
                this.printParty(this.database.getClient(document.clientId), labelID);
                break;
            }
            case KP:
            case KPS: {
                this.writeAligned(this.getString(R.string.entity_payer), null, PrinterCommand.STYLE_WIDE);
                if (!document.isAnonymousClient()) {
                    this.printParty(this.database.getClient(document.clientId), labelID);
                    break;
                }
                newLine();
                // For an anonymous client, the first and last characters of the client id are
                // dropped and the rest prints as a plain line. For example, an id "xabcx" prints
                // "abc".
                this.writeLine(document.clientId.substring(1, document.clientId.length() - 1));
                break;
            }
            case KW:
            case KWS:
            case WO:
            case WG: {
                this.writeAligned(this.getString(R.string.entity_recipient), null, PrinterCommand.STYLE_WIDE);
                if (!document.isAnonymousClient()) {
                    this.printParty(this.database.getClient(document.clientId), labelID);
                    break;
                }
                newLine();
                this.writeLine(document.clientId.substring(1, document.clientId.length() - 1));
                break;
            }
            case MP:
            case MW:
            case ZP: {
                this.writeAligned(this.getString(R.string.entity_warehouse), null, PrinterCommand.STYLE_WIDE);
                this.printParty(this.database.getWarehouseById(document.clientId), null);
                break;
            }
            case IN:
            case LI: {
                // The warehouse id comes from joining magazyny to konfig on its magid. When there
                // is no match, or no warehouse for that id, the whole block including its heading
                // is skipped.
                final String warehouseId = this.database.queryString("SELECT magazyny.id FROM magazyny INNER JOIN konfig ON magazyny.skrot = konfig.magid");
                Warehouse warehouse = null;
                if (warehouseId != null) {
                    warehouse = this.database.getWarehouseById(warehouseId);
                }
                if (warehouse != null) {
                    this.writeAligned(this.getString(R.string.entity_warehouse), null, PrinterCommand.STYLE_WIDE);
                    this.printParty(warehouse, null);
                    break;
                }
                break;
            }
            default:
                break;
        }
        newLine();
    }

    /**
     * Prints one party. A null party prints nothing. Only ClientRecord instances get the bracketed
     * id, the address and the tax number; other entities get their code line and names.
     */
    private void printParty(NamedEntity data, String labelID) throws IOException {
        if (data == null) {
            return;
        }
        final boolean isClient = data instanceof ClientRecord;
        if (isClient) {
            // A non-empty label field prints the client's value for that field in brackets after
            // two spaces. Otherwise an empty line ends the heading line.
            if (!TextUtils.isEmpty(labelID)) {
                this.writeText(this.formatter.formatPattern("  [%s]\r\n", ((ClientRecord) data).getField(labelID)));
            } else {
                newLine();
            }
        } else {
            writeLine("  " + data.code);
        }
        // Name option 1 prints the text only, and option 2 prints the note only, even when it is
        // empty. Any other value prints the text and adds the note when it is non-empty.
        switch (this.settings2.getClientPrintedNames()) {
            default: {
                this.writeLine(data.text);
                if (!TextUtils.isEmpty(data.note)) {
                    this.writeLine(data.note);
                    break;
                }
                break;
            }
            case 1: {
                this.writeLine(data.text);
                break;
            }
            case 2: {
                this.writeLine(data.note);
                break;
            }
        }
        if (isClient) {
            final ClientRecord entity = (ClientRecord) data;
            if (entity.address != null) {
                String text = "";
                // The postal code and city go first, trimmed so a missing postal code leaves no
                // leading space, and the formatted street is appended after a space. The postal
                // code and city part is written only when the city is non-empty, and the whole
                // line is skipped when nothing was added.
                if (!TextUtils.isEmpty(entity.address.city)) {
                    text += this.formatter.formatPattern("%s %s", (entity.address.postalCode != null) ? entity.address.postalCode : "", (entity.address.city != null) ? entity.address.city : "").trim();
                }
                if (!TextUtils.isEmpty(entity.address.street)) {
                    text = text + " " + entity.address.formatStreet();
                }
                if (!TextUtils.isEmpty(text)) {
                    this.writeLine(text);
                }
            }
            if (!TextUtils.isEmpty(entity.nip)) {
                this.writeText(this.getString(R.string.print_tax_number) + " ");
                this.writeStyledLine(entity.nip, null, PrinterCommand.STYLE_WIDE);
            }
        }
    }

    /**
     * Prints value-document lines, which carry tax class, rate and both price bases. The layout
     * follows settings.pageWidth: 40 to 64 use a name line plus two rows, 80 uses a name line plus
     * one row, and 132 uses one row per item.
     */
    private void printItemsTable(SalesDocument document) throws IOException {
        final ArrayList<DocumentLine> items = document.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        final int size = items.size();
        final int maxCount = this.compactDecimals ? 0 : 3;
        final int option = this.settings2.getMerchandisePrintedNames();
        final boolean netFromGross = document.netFromGross;
        switch (this.settings.pageWidth) {
            case 40:
            case 48:
            case 50:
            case 64: {
                int no = 1;
                for (DocumentLine line : items) {
                    final Product product = this.database.getMerchandise(line.itemUid);
                    final String goodName = this.formatGoodName(product, option);
                    if (TextUtils.isEmpty(this.extraAttribute)) {
                        this.writeText(this.formatter.formatPattern("%-4d|%s\r\n", no, goodName));
                    } else {
                        Object value = line.getField(this.extraAttribute);
                        if (value == null) {
                            value = product.getField(this.extraAttribute);
                        }
                        if (value != null) {
                            if (hasPlusSuffix) {
                                this.writeText(this.formatter.formatPattern("%-4d|[%s] %s\r\n", no, value, goodName));
                            } else {
                                this.writeText(this.formatter.formatPattern("%-4d|%s [%s]\r\n", no, goodName, value));
                            }
                        } else {
                            this.writeText(this.formatter.formatPattern("%-4d|%s\r\n", no, goodName));
                        }
                    }
                    if (this.settings.discounts) {
                        this.writeRow(leftTable, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? MoneyMath.applyMarkup(line.price, line.vatRate).doubleValue() : line.price), formatter.formatTwoDecimals(useAltPrice ? line.getNetAmount() : line.discount));
                        // Rates of zero or above print as numbers. A rate of -1.0 prints the short
                        // exempt label, and any other negative rate prints the short not-taxable
                        // label. The last cell shows the price on the opposite basis: net when the
                        // document is net-from-gross, gross otherwise.
                        this.writeRow(rightTable, no != size, formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()), product.pkwiuCode, (line.vatRate >= 0.0) ? formatter.formatDouble(line.vatRate, -1) : this.getString((line.vatRate == -1.0) ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short), formatter.formatTwoDecimals(netFromGross ? line.netPrice : line.grossPrice));
                    } else {
                        this.writeRow(leftTable, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()));
                        this.writeRow(rightTable, no != size, product.pkwiuCode, (line.vatRate >= 0.0) ? formatter.formatDouble(line.vatRate, -1) : this.getString((line.vatRate == -1.0) ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short), formatter.formatTwoDecimals(netFromGross ? line.netPrice : line.grossPrice));
                    }
                    ++no;
                }
                break;
            }
            // On 80-character paper every value for an item shares one leftTable row under its
            // name line, matching the 9 or 7 columns built by setupColumns.
            case 80: {
                int no = 1;
                for (DocumentLine line : items) {
                    final Product product = this.database.getMerchandise(line.itemUid);
                    final String goodName = this.formatGoodName(product, option);
                    if (TextUtils.isEmpty(this.extraAttribute)) {
                        this.writeText(this.formatter.formatPattern("%-4d|%s\r\n", no, goodName));
                    } else {
                        Object value = line.getField(this.extraAttribute);
                        if (value == null) {
                            value = product.getField(this.extraAttribute);
                        }
                        if (value != null) {
                            if (hasPlusSuffix) {
                                this.writeText(this.formatter.formatPattern("%-4d|[%s] %s\r\n", no, value, goodName));
                            } else {
                                this.writeText(this.formatter.formatPattern("%-4d|%s [%s]\r\n", no, goodName, value));
                            }
                        } else {
                            this.writeText(this.formatter.formatPattern("%-4d|%s\r\n", no, goodName));
                        }
                    }
                    if (this.settings.discounts) {
                        this.writeRow(leftTable, no != size, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? MoneyMath.applyMarkup(line.price, line.vatRate).doubleValue() : line.price), formatter.formatTwoDecimals(useAltPrice ? line.getNetAmount() : line.discount), formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()), product.pkwiuCode, (line.vatRate >= 0.0) ? formatter.formatDouble(line.vatRate, -1) : this.getString((line.vatRate == -1.0) ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short), formatter.formatTwoDecimals(netFromGross ? line.netPrice : line.grossPrice));
                    } else {
                        this.writeRow(leftTable, no != size, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()), product.pkwiuCode, (line.vatRate >= 0.0) ? formatter.formatDouble(line.vatRate, -1) : this.getString((line.vatRate == -1.0) ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short), formatter.formatTwoDecimals(netFromGross ? line.netPrice : line.grossPrice));
                    }
                    ++no;
                }
                break;
            }
            // At 132 the number and the name lead the row, so no separate name line is written.
            // The attribute value is merged into the name cell.
            case 132: {
                int no = 1;
                for (DocumentLine line : items) {
                    final Product product = this.database.getMerchandise(line.itemUid);
                    String goodName = this.formatGoodName(product, option);
                    if (!TextUtils.isEmpty(this.extraAttribute)) {
                        Object value = line.getField(this.extraAttribute);
                        if (value == null) {
                            value = product.getField(this.extraAttribute);
                        }
                        if (value != null) {
                            if (hasPlusSuffix) {
                                goodName = this.formatter.formatPattern("[%s] %s", value, goodName);
                            } else {
                                goodName = this.formatter.formatPattern("%s [%s]", goodName, value);
                            }
                        }
                    }
                    if (this.settings.discounts) {
                        this.writeRow(leftTable, no != size, Integer.toString(no), goodName, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? MoneyMath.applyMarkup(line.price, line.vatRate).doubleValue() : line.price), formatter.formatTwoDecimals(useAltPrice ? line.getNetAmount() : line.discount), formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()), product.pkwiuCode, (line.vatRate >= 0.0) ? formatter.formatDouble(line.vatRate, -1) : this.getString((line.vatRate == -1.0) ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short), formatter.formatTwoDecimals(netFromGross ? line.netPrice : line.grossPrice));
                    } else {
                        this.writeRow(leftTable, no != size, Integer.toString(no), goodName, formatter.formatDouble(line.quantity, maxCount), product.unit, formatter.formatTwoDecimals(netFromGross ? line.grossPrice : line.netPrice), formatter.formatTwoDecimals(netFromGross ? line.getGrossValue() : line.getNetValue()), product.pkwiuCode, (line.vatRate >= 0.0) ? formatter.formatDouble(line.vatRate, -1) : this.getString((line.vatRate == -1.0) ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short), formatter.formatTwoDecimals(netFromGross ? line.netPrice : line.grossPrice));
                    }
                    ++no;
                }
                break;
            }
        }
    }

    private void printLinkedDocuments(SalesDocument document) throws IOException {
        // Linked documents are gated by the linkedDocuments setting. Each attachment row id is resolved
        // to its document id.
        if (this.settings.linkedDocuments && document.hasAttachments()) {
            newLine();
            this.writeStyledLine(this.getString(R.string.print_linked_documents), null, PrinterCommand.STYLE_BOLD);
            newLine();
            // Each attachment row id costs one query, and each resulting document id prints on its
            // own line in list order.
            for (final long oid : document.attachmentIds) {
                this.writeLine(this.database.queryString("SELECT id FROM dokumenty WHERE rowid = ?", oid));
            }
        }
    }

    /**
     * Prints the payable or paid amount in figures and in words for the types listed. Other types
     * print nothing. The currency comes from the printer's locale, and Currency.getInstance throws
     * IllegalArgumentException when the locale has no supported country.
     */
    private void printAmountInWords(SalesDocument document) throws IOException {
        final Currency currency = Currency.getInstance(this.getLocale());
        final MoneyWords words = new MoneyWords(this.getResources2(), currency);
        switch (document.type) {
            case FK:
            case PR:
            case DD:
            case WO: {
                this.writeAligned(this.getString(R.string.print_payment) + " ", null, PrinterCommand.STYLE_BOLD);
                this.writeStyledLine(formatter.formatTwoDecimals(document.brutto), null, PrinterCommand.STYLE_WIDE);
                this.writeAligned(this.getString(R.string.print_in_words) + " ", null, PrinterCommand.STYLE_BOLD);
                this.writeLine(words.convert(document.brutto));
                // For immediate payments the full brutto is repeated as paid, labelled cash for
                // payment type G and card for any other type.
                if (document.isImmediatePayment()) {
                    if (document.paymentType == PaymentType.G) {
                        this.writeAligned(this.getString(R.string.print_cash_payment) + " ", null, PrinterCommand.STYLE_BOLD);
                    } else {
                        this.writeAligned(this.getString(R.string.print_card_payment) + " ", null, PrinterCommand.STYLE_BOLD);
                    }
                    this.writeLine(formatter.formatTwoDecimals(document.brutto));
                    break;
                }
                break;
            }
            case DZ:
            case PO: {
                // Returns are printed from the absolute brutto, so a brutto of -123.45 prints and
                // reads as 123.45.
                this.writeAligned(this.getString(R.string.print_return) + " ", null, PrinterCommand.STYLE_BOLD);
                this.writeStyledLine(formatter.formatTwoDecimals(Math.abs(document.brutto)), null, PrinterCommand.STYLE_WIDE);
                this.writeAligned(this.getString(R.string.print_in_words) + " ", null, PrinterCommand.STYLE_BOLD);
                this.writeLine(words.convert(Math.abs(document.brutto)));
                break;
            }
            case KW:
            case KWS:
            case KP:
            case KPS: {
                // Cash documents use cashAmount rather than brutto, also as an absolute value, in
                // figures and in words.
                this.writeAligned(this.getString(R.string.print_in_cash) + " ", null, PrinterCommand.STYLE_BOLD);
                this.writeStyledLine(formatter.formatTwoDecimals(Math.abs(document.cashAmount)), null, PrinterCommand.STYLE_WIDE);
                this.writeAligned(this.getString(R.string.print_in_words) + " ", null, PrinterCommand.STYLE_BOLD);
                this.writeLine(words.convert(Math.abs(document.cashAmount)));
                break;
            }
        }
    }

    /**
     * Prints quantity-only lines. At 64, 80 and 132, number, name, quantity and unit share one
     * row. Narrower widths use two rows per item, matching the two two-column tables that
     * setupColumns builds for them.
     */
    private void printQuantityItems(SalesDocument document) throws IOException {
        final ArrayList<DocumentLine> items = document.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        final int size = items.size();
        final int maxCount = compactDecimals ? 0 : 3;
        final int option = this.settings2.getMerchandisePrintedNames();
        switch (this.settings.pageWidth) {
            case 64:
            case 80:
            case 132: {
                int no = 1;
                for (DocumentLine line : items) {
                    final Product product = this.database.getMerchandise(line.itemUid);
                    String goodName = this.formatGoodName(product, option);
                    if (!TextUtils.isEmpty(this.extraAttribute)) {
                        Object value = line.getField(this.extraAttribute);
                        if (value == null) {
                            value = product.getField(this.extraAttribute);
                        }
                        if (value != null) {
                            if (hasPlusSuffix) {
                                goodName = this.formatter.formatPattern("[%s] %s", value, goodName);
                            } else {
                                goodName = this.formatter.formatPattern("%s [%s]", goodName, value);
                            }
                        }
                    }
                    // The boolean is false only for the last item.
                    this.writeRow(leftTable, no != size, Integer.toString(no), goodName, formatter.formatDouble(line.quantity, maxCount), product.unit);
                    ++no;
                }
                break;
            }
            default: {
                int no = 1;
                for (DocumentLine line : items) {
                    final Product product = this.database.getMerchandise(line.itemUid);
                    String goodName = this.formatGoodName(product, option);
                    if (!TextUtils.isEmpty(this.extraAttribute)) {
                        Object value = line.getField(this.extraAttribute);
                        if (value == null) {
                            value = product.getField(this.extraAttribute);
                        }
                        if (value != null) {
                            if (hasPlusSuffix) {
                                goodName = this.formatter.formatPattern("[%s] %s", value, goodName);
                            } else {
                                goodName = this.formatter.formatPattern("%s [%s]", goodName, value);
                            }
                        }
                    }
                    // The first row carries the number and name, and the second carries the
                    // quantity and unit in rightTable.
                    this.writeRow(leftTable, Integer.toString(no), goodName);
                    this.writeRow(rightTable, no != size, formatter.formatDouble(line.quantity, maxCount), product.unit);
                    ++no;
                }
                break;
            }
        }
    }

    /**
     * Prints cash payment records. Empty or missing lists print nothing, and a page width not
     * listed here prints no rows.
     */
    private void printCashItems(SalesDocument document) throws IOException {
        final ArrayList<DocumentRecord2> items = document.getCashPayments();
        if (items == null || items.isEmpty()) {
            return;
        }
        final int size = items.size();
        switch (this.settings.pageWidth) {
            case 40:
            case 48:
            case 50: {
                int no = 1;
                for (DocumentRecord2 record : items) {
                    // At narrow widths the record's typeId fills its own line, matching the single
                    // full-width leftTable column, and the remaining five values follow in
                    // rightTable.
                    this.writeLine(record.typeId);
                    this.writeRow(rightTable, no != size, Integer.toString(no), record.typeName, Integer.toString(record.number), DateFormats.formatDate(record.issueDate, "dd.MM.yyyy"), formatter.formatTwoDecimals(record.amount));
                    ++no;
                }
                break;
            }
            case 64:
            case 80: {
                int no = 1;
                for (DocumentRecord2 record : items) {
                    this.writeRow(leftTable, no != size, Integer.toString(no), record.typeId, record.typeName, Integer.toString(record.number), DateFormats.formatDate(record.issueDate, "dd.MM.yyyy"), formatter.formatTwoDecimals(record.amount));
                    ++no;
                }
                break;
            }
        }
    }

    /**
     * Prints the signature area. A unit is pageWidth / 8 in integer division, so 40 gives 5, 50
     * gives 6 and 80 gives 10. At 40 the dotted line is 5 spaces, 10 dots, 10 spaces and 10 dots,
     * and each caption is centered in a 20-character field beneath its line.
     */
    private void printSignatures(SalesDocument document, CompanyInfo companyInfo) throws IOException {
        for (int i = 0; i < 6; ++i) {
            newLine();
        }
        final int unit = this.settings.pageWidth / 8;
        this.writeRepeated(' ', unit);
        // For KW and KWS the issuer's dotted line is replaced by spaces of the same total width,
        // so the receiver's line keeps its column.
        if (document.type == DocumentType.KW || document.type == DocumentType.KWS) {
            this.writeRepeated(' ', unit * 4);
        } else {
            this.writeRepeated('.', unit * 2);
            this.writeRepeated(' ', unit * 2);
        }
        // KP, KPS and warehouse types get no receiver line. The same condition below leaves out
        // the receiver caption.
        if (document.type != DocumentType.KP && document.type != DocumentType.KPS && !document.type.isWarehouseType()) {
            this.writeRepeated('.', unit * 2);
        }
        this.newLine();
        if (document.type != DocumentType.KW && document.type != DocumentType.KWS) {
            this.writeText(this.alignToWidth(this.getString(R.string.print_issuer_signature), Alignment.CENTER, unit * 4));
        } else {
            this.writeRepeated(' ', unit * 4);
        }
        if (document.type != DocumentType.KP && document.type != DocumentType.KPS && !document.type.isWarehouseType()) {
            this.writeText(this.alignToWidth(this.getString(R.string.print_receiver_signature), Alignment.CENTER, unit * 4));
        }
        if (document.type != DocumentType.KW && document.type != DocumentType.KWS) {
            this.newLine();
            // The representative lines are upper-cased with the default locale. A missing config
            // or a missing line gives an empty string, which still prints as a padded line.
            final String firstLine = (companyInfo != null && companyInfo.representativeLine1 != null) ? companyInfo.representativeLine1.toUpperCase(Locale.getDefault()) : "";
            final String secondLine = (companyInfo != null && companyInfo.representativeLine2 != null) ? companyInfo.representativeLine2.toUpperCase(Locale.getDefault()) : "";
            // Except at 80, the two lines are stacked and each is centered under the issuer
            // caption. At 80 they are joined with a space into one centered line.
            if (this.settings.pageWidth != 80) {
                this.writeLine(this.alignToWidth(firstLine, Alignment.CENTER, unit * 4));
                this.writeLine(this.alignToWidth(secondLine, Alignment.CENTER, unit * 4));
            } else {
                this.writeLine(this.alignToWidth(firstLine + " " + secondLine, Alignment.CENTER, unit * 4));
            }
        }
    }

    /**
     * Uses the same type order as setupColumns and printTableHeaders, so the tables built there
     * match the rows written here.
     */
    private void printItems(SalesDocument document) throws IOException {
        if (document.type.isCashType()) {
            this.printCashItems(document);
        } else if (document.type.isQuantityBased()) {
            this.printQuantityItems(document);
        } else if (document.type.isDepositType()) {
            this.printDepositItems(document);
        } else {
            this.printItemsTable(document);
        }
        this.applyStyle(PrinterCommand.STYLE_BOLD);
        this.writeDivider(this.settings.pageWidth);
        this.applyStyle(PrinterCommand.STYLE_BOLD_END);
        // Undoes the wide-paper switch made in printTableHeaders: condensed mode ends and the
        // width returns to 80. Totals, the tax summary and the signatures are then laid out at 80
        // characters.
        if (!document.type.isCashType() && widePaper) {
            this.applyStyle(PrinterCommand.STYLE_CONDENSED_END);
            this.settings.pageWidth = 80;
        }
        newLine();
    }

    private void printTableHeaders(SalesDocument document) throws IOException {
        // On wide paper, non-cash tables print condensed at 132 characters. The widths chosen in
        // setupColumns under case 80 with widePaper fit that width, and the item printers take
        // their 132 branches.
        if (!document.type.isCashType() && widePaper) {
            this.settings.pageWidth = 132;
            this.applyStyle(PrinterCommand.STYLE_CONDENSED);
            charScale = 1.0;
        }
        this.applyStyle(PrinterCommand.STYLE_BOLD);
        this.writeDivider(this.settings.pageWidth);
        if (document.type.isCashType()) {
            switch (this.settings.pageWidth) {
                case 40:
                case 48:
                case 50: {
                    this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_doc_id));
                    this.writeRow(rightTable.toHeader(), this.getString(R.string.print_column_no), this.getString(R.string.print_column_type), this.getString(R.string.print_column_number), this.getString(R.string.print_column_from_day), this.getString(R.string.print_column_sum));
                    break;
                }
                case 64:
                case 80: {
                    this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_no), this.getString(R.string.print_column_doc_id), this.getString(R.string.print_column_type), this.getString(R.string.print_column_number), this.getString(R.string.print_column_from_day), this.getString(R.string.print_column_sum));
                    break;
                }
            }
        } else if (document.type.isQuantityBased()) {
            String goodName = null;
            // The name heading places the translated field label in the same position as the
            // bracketed value in the item rows, before or after the name according to
            // hasPlusSuffix.
            if (!TextUtils.isEmpty(this.extraAttribute)) {
                final String label = this.lookupTranslation(this.extraAttribute);
                if (hasPlusSuffix) {
                    goodName = this.formatter.formatPattern("[%s] %s", label, this.getString(R.string.print_column_name));
                } else {
                    goodName = this.formatter.formatPattern("%s [%s]", this.getString(R.string.print_column_name), label);
                }
            } else {
                goodName = this.getString(R.string.print_column_name);
            }
            switch (this.settings.pageWidth) {
                case 64:
                case 80:
                case 132: {
                    this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_no), goodName, this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit));
                    break;
                }
                default: {
                    this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_no), goodName);
                    this.writeRow(rightTable.toHeader(), this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), null);
                    break;
                }
            }
        } else if (document.type.isDepositType()) {
            String goodName = null;
            if (!TextUtils.isEmpty(this.extraAttribute)) {
                final String label = this.lookupTranslation(this.extraAttribute);
                if (hasPlusSuffix) {
                    goodName = this.formatter.formatPattern("[%s] %s", label, this.getString(R.string.print_column_name));
                } else {
                    goodName = this.formatter.formatPattern("%s [%s]", this.getString(R.string.print_column_name), label);
                }
            } else {
                goodName = this.getString(R.string.print_column_name);
            }
            // On normal paper a "No|name" heading line is written first, with "No" centered in 4
            // characters, mirroring each item's "%-4d|name" line. The name is centered in the rest
            // of the line, pageWidth minus the current linePosition.
            if (!widePaper) {
                this.writeText(this.alignToWidth(this.getString(R.string.print_column_no), Alignment.CENTER, 4));
                this.writeText("|");
                this.writeLine(this.alignToWidth(goodName, Alignment.CENTER, (int) (this.settings.pageWidth - this.linePosition)));
            }
            switch (this.settings.pageWidth) {
                case 48:
                case 50:
                case 64:
                case 80: {
                    if (this.settings.discounts) {
                        // The heading cells follow the basis of the document: the price and value
                        // columns read gross when netFromGross is set and net otherwise.
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(R.string.print_column_price), this.getString(R.string.print_column_discount), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net));
                        break;
                    } else {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net));
                        break;
                    }
                }
                case 132: {
                    if (this.settings.discounts) {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_no), goodName, this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(R.string.print_column_price), this.getString(R.string.print_column_discount), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net));
                        break;
                    } else {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_no), goodName, this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net));
                        break;
                    }
                }
                default: {
                    if (this.settings.discounts) {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(R.string.print_column_price), this.getString(R.string.print_column_discount));
                        this.writeRow(rightTable.toHeader(), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net));
                        break;
                    } else {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net));
                        break;
                    }
                }
            }
        } else {
            String goodName = null;
            if (!TextUtils.isEmpty(this.extraAttribute)) {
                final String label = this.lookupTranslation(this.extraAttribute);
                if (hasPlusSuffix) {
                    goodName = this.formatter.formatPattern("[%s] %s", label, this.getString(R.string.print_column_name));
                } else {
                    goodName = this.formatter.formatPattern("%s [%s]", this.getString(R.string.print_column_name), label);
                }
            } else {
                goodName = this.getString(R.string.print_column_name);
            }
            if (!widePaper) {
                this.writeText(this.alignToWidth(this.getString(R.string.print_column_no), Alignment.CENTER, 4));
                this.writeText("|");
                this.writeLine(this.alignToWidth(goodName, Alignment.CENTER, (int) (this.settings.pageWidth - this.linePosition)));
            }
            switch (this.settings.pageWidth) {
                case 40:
                case 48:
                case 50:
                case 64: {
                    if (this.settings.discounts) {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(R.string.print_column_price), this.getString(R.string.print_column_discount));
                        // The last heading names the opposite basis, net for net-from-gross
                        // documents, matching the last value cell printed by printItemsTable.
                        this.writeRow(rightTable.toHeader(), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net), this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate), this.getString(document.netFromGross ? R.string.print_column_price_net : R.string.print_column_price_gross));
                        break;
                    } else {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net));
                        this.writeRow(rightTable.toHeader(), this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate), this.getString(document.netFromGross ? R.string.print_column_price_net : R.string.print_column_price_gross));
                        break;
                    }
                }
                case 80: {
                    if (this.settings.discounts) {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(R.string.print_column_price), this.getString(R.string.print_column_discount), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net), this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate), this.getString(document.netFromGross ? R.string.print_column_price_net : R.string.print_column_price_gross));
                        break;
                    } else {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net), this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate), this.getString(document.netFromGross ? R.string.print_column_price_net : R.string.print_column_price_gross));
                        break;
                    }
                }
                case 132: {
                    if (this.settings.discounts) {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_no), goodName, this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(R.string.print_column_price), this.getString(R.string.print_column_discount), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net), this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate), this.getString(document.netFromGross ? R.string.print_column_price_net : R.string.print_column_price_gross));
                        break;
                    } else {
                        this.writeRow(leftTable.toHeader(), this.getString(R.string.print_column_no), goodName, this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit), this.getString(document.netFromGross ? R.string.print_column_price_gross : R.string.print_column_price_net), this.getString(document.netFromGross ? R.string.print_column_value_gross : R.string.print_column_value_net), this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate), this.getString(document.netFromGross ? R.string.print_column_price_net : R.string.print_column_price_gross));
                        break;
                    }
                }
            }
        }
        // The closing divider uses the current width, so it spans 132 characters on wide paper.
        this.writeDivider(this.settings.pageWidth);
        this.applyStyle(PrinterCommand.STYLE_BOLD_END);
    }

    /**
     * Chooses a title from settings2 by document type and prints it with the document id in wide,
     * centered style. Types without a title return before anything is written, including the blank
     * lines.
     */
    private void printTitle(SalesDocument document) throws IOException {
        String title = null;
        switch (document.type) {
            case ZA: {
                title = this.settings2.getPrintTitleOrder();
                break;
            }
            case FK: {
                title = this.settings2.getPrintTitleInvoice();
                break;
            }
            case PR: {
                // Documents with flag 2 set get an extra wide line above the title. The title
                // itself then comes from the "more" setting.
                if (document.hasFlag2()) {
                    this.writeStyledLine(this.settings2.getPrintTitleReceiptFiscal(), Alignment.CENTER, PrinterCommand.STYLE_WIDE);
                    title = this.settings2.getPrintTitleReceiptFiscalMore();
                    break;
                }
                title = this.settings2.getPrintTitleReceipt();
                break;
            }
            case DD: {
                // When DD or KP was forced, the first line is the type's own title with " No" and
                // " Nr" removed. The line after it carries the "more" title, with the document id
                // following it below or on the same line.
                if (forcedType != null) {
                    this.writeStyledLine(this.settings2.getPrintTitleDeliveryNote().replace(" No", "").replace(" Nr", ""), Alignment.CENTER, PrinterCommand.STYLE_WIDE);
                    title = this.settings2.getPrintTitleInvoiceMore();
                    break;
                }
                title = this.settings2.getPrintTitleDeliveryNote();
                break;
            }
            case DZ: {
                title = this.settings2.getPrintTitleReturnNote();
                break;
            }
            case KP:
            case KPS: {
                if (forcedType != null) {
                    this.writeStyledLine(this.settings2.getPrintTitleCashReceipt().replace(" No", "").replace(" Nr", ""), Alignment.CENTER, PrinterCommand.STYLE_WIDE);
                    title = this.settings2.getPrintTitleInvoiceMore();
                    break;
                }
                title = this.settings2.getPrintTitleCashReceipt();
                break;
            }
            case KW:
            case KWS: {
                title = this.settings2.getPrintTitleCashPayment();
                break;
            }
            case PO: {
                title = this.settings2.getPrintTitlePackageReceipt();
                break;
            }
            case WO: {
                title = this.settings2.getPrintTitlePackageDelivery();
                break;
            }
            case MW: {
                title = this.settings2.getPrintTitleInventoryTransfer();
                break;
            }
            case MP: {
                title = this.settings2.getPrintTitleInventoryReceipt();
                break;
            }
            case ZP: {
                title = this.settings2.getPrintTitleStockRequisition();
                break;
            }
            case LI: {
                title = this.settings2.getPrintTitleScrapReport();
                break;
            }
            case IN: {
                title = this.settings2.getPrintTitlePhysicalInventory();
                break;
            }
            case WG: {
                title = this.settings2.getPrintTitleFreebieDeliveryNote();
                break;
            }
            default: {
                return;
            }
        }
        // At 80 the title and the id share one line. At other widths they take two lines.
        if (this.settings.pageWidth != 80) {
            this.writeStyledLine(title, Alignment.CENTER, PrinterCommand.STYLE_WIDE);
            this.writeStyledLine(document.documentId, Alignment.CENTER, PrinterCommand.STYLE_WIDE);
        } else {
            this.writeStyledLine(title + " " + document.documentId, Alignment.CENTER, PrinterCommand.STYLE_WIDE);
        }
        newLine();
        newLine();
    }

    /**
     * Prints a per-rate tax table, which appears only for value documents. Its width is fixed at
     * 40 characters whatever the page width, with columns of 10, 9, 9 and 9.
     */
    private void printTaxSummary(SalesDocument document) throws IOException {
        if (document.type.isCashType() || document.type.isQuantityBased() || document.type.isDepositType()) {
            return;
        }
        final int width = 40;
        this.applyStyle(PrinterCommand.STYLE_BOLD);
        this.writeDivider(width);
        final ColumnList columns = new ColumnList(4);
        columns.addColumn(10, Alignment.LEFT);
        columns.addColumn(9, Alignment.RIGHT);
        columns.addColumn(9, Alignment.RIGHT);
        columns.addColumn(9, Alignment.RIGHT);
        // A null result means no per-rate rows. The header then leaves the rate cell blank, and
        // only the total row is printed.
        final HashMap<Double, RateTotals.Totals> totals = document.getPayables(this.settings2);
        this.writeRow(columns.toHeader(), (totals != null) ? this.getString(R.string.print_column_rate) : "", this.getString(R.string.print_column_net), this.getString(R.string.print_column_tax), this.getString(R.string.print_column_gross));
        this.writeDivider(width);
        this.applyStyle(PrinterCommand.STYLE_BOLD_END);
        if (totals != null) {
            // Rows follow HashMap iteration order, which is not sorted by rate. A divider goes
            // between rows but not after the last row, because the block below adds its own.
            for (Iterator<Map.Entry<Double, RateTotals.Totals>> it = totals.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<Double, RateTotals.Totals> entry = it.next();
                final Double rate = entry.getKey();
                final RateTotals.Totals value = entry.getValue();
                this.writeRow(columns, (rate >= 0.0) ? formatter.formatDouble(rate, -1) : this.getString((rate == -1.0) ? R.string.tax_rate_exempted_short : R.string.tax_rate_not_taxable_short), formatter.formatBigDecimal(value.net), formatter.formatBigDecimal(value.tax), formatter.formatBigDecimal(value.gross));
                if (it.hasNext()) {
                    this.writeDivider(width);
                }
            }
        }
        // With rate rows, the bold style starts at the divider above the total, so the total row
        // prints in bold. Without rate rows, the bold style starts only after the total row, for
        // the final divider.
        if (totals != null) {
            this.applyStyle(PrinterCommand.STYLE_BOLD);
            this.writeDivider(width);
        }
        // The total uses absolute values, so returns with negative amounts print as positive
        // figures.
        this.writeRow(columns, getString(R.string.print_column_total), formatter.formatTwoDecimals(Math.abs(document.netto)), formatter.formatTwoDecimals(Math.abs(document.vat)), formatter.formatTwoDecimals(Math.abs(document.brutto)));
        if (totals == null) {
            this.applyStyle(PrinterCommand.STYLE_BOLD);
        }
        this.writeDivider(width);
        this.applyStyle(PrinterCommand.STYLE_BOLD_END);
        newLine();
    }
}
