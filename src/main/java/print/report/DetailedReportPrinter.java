/*
 * Turns a report record and the rows of a database query into printer output. printBody sends the
 * init code, picks line spacing and adds a demo banner when unlicensed. It then builds the column
 * layouts and prints the company block, title, column headers, rows and totals, and ends with the
 * deinit code. setColumnLayout fills the three ColumnList fields from the report type and
 * settings.pageWidth, and printHeaders and printRowsAndTotal read those fields under the same type
 * and width switches, so it must run before either. Report types fall into three groups (0/1/4,
 * 2/3/5/6/11/12/13 and 7 to 10), which differ in how many amount columns each row and the totals
 * carry.
 */
package print.report;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mayer.esale3.R;

import app.sqlite.CursorReader;
import app.util2.DateFormats;
import app.util2.LicenseManager;
import app.util2.NumberFormatter;

import data.AppDatabase;
import data.CompanyInfo;
import data.ReportItem;

import java.io.IOException;

import print.LineSpacing;
import print.Printable;
import print.PrinterCommand;

/**
 * Prints a detailed report as a header block, a table with one row per cursor record, and a bold
 * totals row. The column layout depends on both the report type and settings.pageWidth.
 */
final class DetailedReportPrinter extends DocumentPrinter {
  /**
   * Shared database handle: the constructor opens its default database, and this instance supplies
   * both the company config and the per-report row query.
   */
  private AppDatabase database = AppDatabase.getInstance();
  /**
   * Formats both the cursor amounts and the report totals with two decimal places.
   */
  private NumberFormatter numberFormatter;
  private ColumnList headerColumns; // main row layout
  private ColumnList detailColumns; // second row layout on narrow paper
  private ColumnList totalColumns; // totals row layout

  /**
   * Opens the database here, so the queries made later in printBody run against an open database.
   */
  DetailedReportPrinter(Context context) {
    super(context);
    database.openDefault(context);
    numberFormatter = new NumberFormatter();
  }

  /**
   * Rebuilds the layouts for the given report. Each addColumn call adds one column with its width
   * and alignment, in print order. Each layout is built with exactly as many columns as the values
   * later written to it: for example, the 80-wide layout for types 0, 1 and 4 has six columns for
   * six row values.
   */
  private void setColumnLayout(ReportItem report) {
    switch (report.type) {
      // Rows of six values: number, document id, date and three amounts; the totals row holds a
      // label and three sums.
      case 0:
      case 1:
      case 4:
        switch (settings.pageWidth) {
          case 80:
            // At width 80 the document id keeps its own 28-character column on the same row as the
            // amounts.
            totalColumns = new ColumnList(4);
            totalColumns.addColumn(53, Alignment.CENTER);
            totalColumns.addColumn(8, Alignment.RIGHT);
            totalColumns.addColumn(8, Alignment.RIGHT);
            totalColumns.addColumn(8, Alignment.RIGHT);
            headerColumns = new ColumnList(6);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(28, Alignment.LEFT);
            headerColumns.addColumn(18, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            break;

          // At 64, 50 and 48 the document id is printed on a line of its own above each row, so
          // the header layout drops that column and keeps five.
          case 64:
            totalColumns = new ColumnList(4);
            totalColumns.addColumn(25, Alignment.CENTER);
            totalColumns.addColumn(12, Alignment.RIGHT);
            totalColumns.addColumn(12, Alignment.RIGHT);
            totalColumns.addColumn(12, Alignment.RIGHT);
            headerColumns = new ColumnList(5);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(19, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            break;

          case 50:
            totalColumns = new ColumnList(4);
            totalColumns.addColumn(23, Alignment.CENTER);
            totalColumns.addColumn(8, Alignment.RIGHT);
            totalColumns.addColumn(8, Alignment.RIGHT);
            totalColumns.addColumn(8, Alignment.RIGHT);
            headerColumns = new ColumnList(5);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(17, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            break;

          case 48:
            totalColumns = new ColumnList(4);
            totalColumns.addColumn(21, Alignment.LEFT);
            totalColumns.addColumn(8, Alignment.RIGHT);
            totalColumns.addColumn(8, Alignment.RIGHT);
            totalColumns.addColumn(8, Alignment.RIGHT);
            headerColumns = new ColumnList(5);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(15, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            break;

          // Any other width, such as 40, splits each record over two rows: headerColumns holds
          // number and id, and detailColumns holds date and the three amounts. The totals use the
          // same 13/8/8/8 widths as detailColumns, so the sums sit under the amount columns.
          default:
            totalColumns = new ColumnList(4);
            totalColumns.addColumn(13, Alignment.CENTER);
            totalColumns.addColumn(8, Alignment.RIGHT);
            totalColumns.addColumn(8, Alignment.RIGHT);
            totalColumns.addColumn(8, Alignment.RIGHT);
            headerColumns = new ColumnList(2);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(34, Alignment.LEFT);
            detailColumns = new ColumnList(4);
            detailColumns.addColumn(13, Alignment.RIGHT);
            detailColumns.addColumn(8, Alignment.RIGHT);
            detailColumns.addColumn(8, Alignment.RIGHT);
            detailColumns.addColumn(8, Alignment.RIGHT);
            break;
        }
        break;

      // Rows of five values: number, document id, date and two amounts; the totals hold a label
      // and two sums.
      case 2:
      case 3:
      case 5:
      case 6:
      case 11:
      case 12:
      case 13:
        switch (settings.pageWidth) {
          // Only width 80 keeps the document id inside the row; the other widths below print it on
          // a separate line, so their header layouts have four columns.
          case 80:
            totalColumns = new ColumnList(3);
            totalColumns.addColumn(54, Alignment.CENTER);
            totalColumns.addColumn(12, Alignment.RIGHT);
            totalColumns.addColumn(12, Alignment.RIGHT);
            headerColumns = new ColumnList(5);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(28, Alignment.LEFT);
            headerColumns.addColumn(19, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            break;

          case 64:
            totalColumns = new ColumnList(3);
            totalColumns.addColumn(38, Alignment.CENTER);
            totalColumns.addColumn(12, Alignment.RIGHT);
            totalColumns.addColumn(12, Alignment.RIGHT);
            headerColumns = new ColumnList(4);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(32, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            break;

          case 50:
            totalColumns = new ColumnList(3);
            totalColumns.addColumn(24, Alignment.CENTER);
            totalColumns.addColumn(12, Alignment.RIGHT);
            totalColumns.addColumn(12, Alignment.RIGHT);
            headerColumns = new ColumnList(4);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(18, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            break;

          case 48:
            totalColumns = new ColumnList(3);
            totalColumns.addColumn(22, Alignment.CENTER);
            totalColumns.addColumn(12, Alignment.RIGHT);
            totalColumns.addColumn(12, Alignment.RIGHT);
            headerColumns = new ColumnList(4);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(16, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            break;

          // Widths not listed, 40 among them, get 8-character amount columns instead of 12.
          default:
            totalColumns = new ColumnList(3);
            totalColumns.addColumn(22, Alignment.CENTER);
            totalColumns.addColumn(8, Alignment.RIGHT);
            totalColumns.addColumn(8, Alignment.RIGHT);
            headerColumns = new ColumnList(4);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(16, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            break;
        }
        break;

      // Rows of four values with a single amount; the totals row holds only the label and one sum.
      case 7:
      case 8:
      case 9:
      case 10:
        switch (settings.pageWidth) {
          // For this group, 80, 64, 50 and 48 all keep the document id inside the row; only 40
          // moves it to its own line and uses three columns.
          case 80:
            totalColumns = new ColumnList(2);
            totalColumns.addColumn(47, Alignment.CENTER);
            totalColumns.addColumn(32, Alignment.RIGHT);
            headerColumns = new ColumnList(4);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(41, Alignment.LEFT);
            headerColumns.addColumn(19, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            break;

          case 64:
            totalColumns = new ColumnList(2);
            totalColumns.addColumn(51, Alignment.CENTER);
            totalColumns.addColumn(12, Alignment.RIGHT);
            headerColumns = new ColumnList(4);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(32, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            break;

          case 50:
            totalColumns = new ColumnList(2);
            totalColumns.addColumn(41, Alignment.CENTER);
            totalColumns.addColumn(8, Alignment.RIGHT);
            headerColumns = new ColumnList(4);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(22, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            break;

          case 48:
            totalColumns = new ColumnList(2);
            totalColumns.addColumn(39, Alignment.CENTER);
            totalColumns.addColumn(8, Alignment.RIGHT);
            headerColumns = new ColumnList(4);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(20, Alignment.RIGHT);
            headerColumns.addColumn(12, Alignment.RIGHT);
            headerColumns.addColumn(8, Alignment.RIGHT);
            break;

          case 40:
            totalColumns = new ColumnList(2);
            totalColumns.addColumn(24, Alignment.CENTER);
            totalColumns.addColumn(15, Alignment.RIGHT);
            headerColumns = new ColumnList(3);
            headerColumns.addColumn(5, Alignment.LEFT);
            headerColumns.addColumn(18, Alignment.RIGHT);
            headerColumns.addColumn(15, Alignment.RIGHT);
            break;

          default:
            break;
        }
        break;

      default:
    }
  }

  /**
   * Prints the company and representative blocks from the stored config. A null config prints
   * nothing, and each address line is skipped when empty, so no blank line is left in its place.
   */
  private void printCompany(CompanyInfo info) throws IOException {
    if (info == null) return;
    // Company Info
    writeAligned(getString(R.string.entity_company), null, PrinterCommand.STYLE_WIDE);
    // Ends the wide heading's line before the address lines are written.
    newLine();
    if (!TextUtils.isEmpty(info.companyLine1)) writeLine(info.companyLine1);
    if (!TextUtils.isEmpty(info.companyLine2)) writeLine(info.companyLine2);
    if (!TextUtils.isEmpty(info.companyLine3)) writeLine(info.companyLine3);
    if (!TextUtils.isEmpty(info.companyLine4)) writeLine(info.companyLine4);
    newLine();
    // Representative Info
    writeAligned(getString(R.string.entity_representative), null, PrinterCommand.STYLE_WIDE);
    // Nothing ends the heading line, so a present name follows on the same line after two spaces;
    // with no name, newLine ends the heading line instead.
    if (!TextUtils.isEmpty(info.representativeName)) writeLine("  " + info.representativeName); else newLine();
    if (!TextUtils.isEmpty(info.representativeLine1)) writeLine(info.representativeLine1);
    if (!TextUtils.isEmpty(info.representativeLine2)) writeLine(info.representativeLine2);
    newLine();
    newLine(); // blank line
  }

  /**
   * Queries the report's rows by its label and writes one entry per record in cursor order. It
   * then writes a bold totals row taken from the report's own quantity, value and total fields;
   * nothing is summed from the rows here. Each branch must write the same cell set that
   * setColumnLayout built for that type and width.
   */
  private void printRowsAndTotal(ReportItem report) throws IOException {
    // Rows
    Cursor cursor = null;
    // The finally block closes the cursor even when a write throws IOException, and it runs before
    // the totals are printed.
    try {
      cursor = database.query(report.getLabel());

      switch (report.type) {
        case 0:
        case 1:
        case 4:
          switch (settings.pageWidth) {
            case 80:
              while (cursor.moveToNext()) {
                // The row number is the cursor position plus one, so the first record prints 1.
                // Column 1 is the document id, column 5 a date reformatted between the yyyy-MM-dd
                // and dd.MM.yyyy patterns, and columns 7, 8 and 9 the amounts under the net, gross
                // and cash captions. The flag is true for every record except the last.
                writeRow(headerColumns,
                    !cursor.isLast(),
                    String.valueOf(cursor.getPosition() + 1),
                    CursorReader.getString(cursor, 1),
                    DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(7)),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(8)),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(9)));
              }
              break;

            case 64:
            case 50:
            case 48:
              while (cursor.moveToNext()) {
                // On narrower paper the document id goes on its own line, mirroring the separate
                // id caption line that printHeaders prints for these widths.
                writeLine(CursorReader.getString(cursor, 1));
                writeRow(headerColumns,
                    !cursor.isLast(),
                    String.valueOf(cursor.getPosition() + 1),
                    DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(7)),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(8)),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(9)));
              }
              break;

            default:
              while (cursor.moveToNext()) {
                // Each record takes two writes. The first, with number and id, carries no flag
                // argument; the second, with date and amounts, gets the last-record flag.
                writeRow(headerColumns,
                    String.valueOf(cursor.getPosition() + 1),
                    CursorReader.getString(cursor, 1));
                writeRow(detailColumns,
                    !cursor.isLast(),
                    DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(7)),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(8)),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(9)));
              }
              break;
          }
          break;

        case 2:
        case 3:
        case 5:
        case 6:
        case 11:
        case 12:
        case 13:
          // Every width except 80 uses the split form: the id line first, then number, date and
          // amounts 7 and 8. Column 9 is not printed for these types.
          if (settings.pageWidth != 80) {
            while (cursor.moveToNext()) {
              writeLine(CursorReader.getString(cursor, 1));
              writeRow(headerColumns,
                  !cursor.isLast(),
                  String.valueOf(cursor.getPosition() + 1),
                  DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                  numberFormatter.formatTwoDecimals(cursor.getDouble(7)),
                  numberFormatter.formatTwoDecimals(cursor.getDouble(8)));
            }
          } else {
            while (cursor.moveToNext()) {
              writeRow(headerColumns,
                  !cursor.isLast(),
                  String.valueOf(cursor.getPosition() + 1),
                  CursorReader.getString(cursor, 1),
                  DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                  numberFormatter.formatTwoDecimals(cursor.getDouble(7)),
                  numberFormatter.formatTwoDecimals(cursor.getDouble(8)));
            }
          }
          break;

        case 7:
        case 8:
        case 9:
        case 10:
          switch (settings.pageWidth) {
            case 80:
            case 64:
            case 50:
            case 48:
              // For these widths the id stays in the row, and only amount column 9 is printed.
              while (cursor.moveToNext()) {
                writeRow(headerColumns,
                    !cursor.isLast(),
                    String.valueOf(cursor.getPosition() + 1),
                    CursorReader.getString(cursor, 1),
                    DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(9)));
              }
              break;

            default:
              // Remaining widths, which include 40, print the id on its own line before the
              // numbered row.
              while (cursor.moveToNext()) {
                writeLine(CursorReader.getString(cursor, 1));
                writeRow(headerColumns,
                    !cursor.isLast(),
                    String.valueOf(cursor.getPosition() + 1),
                    DateFormats.reformatDate(cursor.getString(5), "dd.MM.yyyy", "yyyy-MM-dd"),
                    numberFormatter.formatTwoDecimals(cursor.getDouble(9)));
              }
              break;
          }
          break;

        default:
      }
    } finally {
      if (cursor != null) cursor.close();
    }

    // Totals
    applyStyle(PrinterCommand.STYLE_BOLD);
    // Bold starts before the first divider and ends after the second, so both dividers and the
    // totals row between them print bold.
    writeDivider(settings.pageWidth);

    switch (report.type) {
      case 0:
      case 1:
      case 4:
        // Fills the four-column totals layout: a label, then quantity, value and total, each
        // right-aligned. The label is centered, except at width 48, where its column is
        // left-aligned.
        writeRow(totalColumns,
            getString(R.string.print_column_total),
            numberFormatter.formatTwoDecimals(report.quantity),
            numberFormatter.formatTwoDecimals(report.value),
            numberFormatter.formatTwoDecimals(report.total));
        break;

      case 2:
      case 3:
      case 5:
      case 6:
      case 11:
      case 12:
      case 13:
        // Two sums for this group, which fill the three-column totals layout.
        writeRow(totalColumns,
          getString(R.string.print_column_total),
          numberFormatter.formatTwoDecimals(report.quantity),
          numberFormatter.formatTwoDecimals(report.value));
        break;

      case 7:
      case 8:
      case 9:
      case 10:
        // Only report.total is printed for these types, beside the label.
        writeRow(totalColumns,
            getString(R.string.print_column_total),
            numberFormatter.formatTwoDecimals(report.total));
        break;

      default:
    }

    writeDivider(settings.pageWidth);
    applyStyle(PrinterCommand.STYLE_BOLD_END);
  }

  /**
   * Prints the column captions between two bold dividers, using headerColumns.toHeader() so the
   * captions take the same widths as the data rows. At narrower widths the document id caption
   * goes on its own line above the others, matching how printRowsAndTotal lays out each record.
   */
  private void printHeaders(ReportItem report) throws IOException {
    applyStyle(PrinterCommand.STYLE_BOLD);
    writeDivider(settings.pageWidth);
    switch (report.type) {
      case 0:
      case 1:
      case 4:
        switch (settings.pageWidth) {
          case 80:
            writeRow(headerColumns.toHeader(),
                getString(R.string.print_column_no),
                getString(R.string.print_column_doc_id),
                getString(R.string.print_column_created),
                getString(R.string.print_column_net),
                getString(R.string.print_column_gross),
                getString(R.string.print_column_cash));
            break;

          case 64:
          case 50:
          case 48:
            writeLine(getString(R.string.print_column_doc_id));
            writeRow(headerColumns.toHeader(),
                getString(R.string.print_column_no),
                getString(R.string.print_column_created),
                getString(R.string.print_column_net),
                getString(R.string.print_column_gross),
                getString(R.string.print_column_cash));
            break;

          // Width 40 uses the two-row layout, so the captions are split across headerColumns and
          // detailColumns just as each record is.
          case 40:
            writeRow(headerColumns.toHeader(),
                getString(R.string.print_column_no),
                getString(R.string.print_column_doc_id));
            writeRow(detailColumns.toHeader(),
                getString(R.string.print_column_created),
                getString(R.string.print_column_net),
                getString(R.string.print_column_gross),
                getString(R.string.print_column_cash));
            break;

          default:
        }
        break;

      case 2:
      case 3:
      case 5:
      case 6:
      case 11:
      case 12:
      case 13:
        switch (settings.pageWidth) {
          case 80:
            writeRow(headerColumns.toHeader(),
                getString(R.string.print_column_no),
                getString(R.string.print_column_doc_id),
                getString(R.string.print_column_created),
                getString(R.string.print_column_net),
                getString(R.string.print_column_gross));
            break;

          case 64:
          case 50:
          case 48:
          // Width 40 shares the split caption form. In setColumnLayout it falls to the default
          // branch, which uses 8-character amount columns.
          case 40:
            writeLine(getString(R.string.print_column_doc_id));
            writeRow(headerColumns.toHeader(),
                getString(R.string.print_column_no),
                getString(R.string.print_column_created),
                getString(R.string.print_column_net),
                getString(R.string.print_column_gross));
            break;

          default:
        }
        break;

      case 7:
      case 8:
      case 9:
      case 10:
        switch (settings.pageWidth) {
          case 80:
          case 64:
          case 50:
          case 48:
            writeRow(headerColumns.toHeader(),
                getString(R.string.print_column_no),
                getString(R.string.print_column_doc_id),
                getString(R.string.print_column_created),
                getString(R.string.print_column_cash));
            break;

          // In this group only width 40 moves the id caption to its own line, matching the default
          // branch of the row loop.
          case 40:
            writeLine(getString(R.string.print_column_doc_id));
            writeRow(headerColumns.toHeader(),
                getString(R.string.print_column_no),
                getString(R.string.print_column_created),
                getString(R.string.print_column_cash));
            break;

          default:
        }
        break;

      default:
    }
    writeDivider(settings.pageWidth);
    applyStyle(PrinterCommand.STYLE_BOLD_END);
  }

  /**
   * Prints the centered wide title with the report code filled into its format string. Below it,
   * one centered line shows the start and end dates, each as day.month.year, joined by a spaced
   * dash.
   */
  private void printTitle(ReportItem report) throws IOException {
    writeStyledLine(
      getFormattedString(R.string.print_detailed_report_title, report.getCode(getResources2())),
      Alignment.CENTER,
      PrinterCommand.STYLE_WIDE);
    writeLine(
      DateFormats.formatDate(report.startDate, "dd.MM.yyyy") + " - " +
      DateFormats.formatDate(report.endDate, "dd.MM.yyyy"),
      Alignment.CENTER);
    newLine();
    newLine(); // blank line
  }

  /**
   * Casts the printable to ReportItem, so passing any other Printable throws ClassCastException.
   * The init code written first is paired with CTRL_DEINIT at the end of the method.
   */
  @Override
  protected void printBody(Printable printable) throws IOException {
    ReportItem report = (ReportItem) printable;

    writeControlCode(PrinterCommand.CTRL_INIT);

    // Line spacing
    if (settings.lineSpacing == LineSpacing.DOUBLE &&
            settings.hasCommand(PrinterCommand.INTERLINE_DOUBLE))
    {
      // Double spacing is sent only when settings choose it and the printer has that command;
      // otherwise single spacing is sent, so one of the two is set on every print.
      applyStyle(PrinterCommand.INTERLINE_DOUBLE);
    } else {
      applyStyle(PrinterCommand.INTERLINE_SINGLE);
    }
    // Demo
    if (!LicenseManager.getInstance().isLicensed()) {
      // Unlicensed installs get a centered banner above the company block.
      writeLine("***** DEMO *****", Alignment.CENTER);
      newLine(); // blank line
    }

    // Must precede printHeaders and printRowsAndTotal, which read the layouts built here.
    setColumnLayout(report);

    // The sections print in a fixed order: company, title, captions, then rows with totals,
    // followed by a section break.
    printCompany(database.getConfig());
    printTitle(report);
    printHeaders(report);
    printRowsAndTotal(report);
    writeSectionBreak();

    writeControlCode(PrinterCommand.CTRL_DEINIT);
  }
}
