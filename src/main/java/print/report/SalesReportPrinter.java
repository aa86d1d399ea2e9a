/*
 * Prints a sales summary for a DateRangeList: after printer setup and a demo banner when
 * unlicensed, it writes the company block from the database configuration, a centred title with
 * the start and end dates, and a table of report items, then ends with a section break. Column
 * widths depend on settings.pageWidth, and rows with a number use a five-column layout whose first
 * two columns line up with the four-column layout's first column.
 */
package print.report;

import android.content.Context;
import android.text.TextUtils;

import com.mayer.esale3.R;

import data.AppDatabase;
import data.CompanyInfo;
import data.DateRangeList;
import data.ReportItem;

import print.LineSpacing;
import print.Printable;
import print.PrinterCommand;

import app.util2.DateFormats;
import app.util2.LicenseManager;
import app.util2.NumberFormatter;

import java.io.IOException;
import java.util.List;

/**
 * Sales summary for a date range. The settings must be set before printBody, because the column
 * layout depends on pageWidth.
 */
final class SalesReportPrinter extends DocumentPrinter {

	private NumberFormatter formatter;
	private AppDatabase database;
	private ColumnList summaryColumns;
	private ColumnList columns;

	/**
	 * Opens the default database at construction; printBody reads the company configuration from
	 * it.
	 */
	SalesReportPrinter(Context context) {
		super(context);
		database = AppDatabase.getInstance();
		database.openDefault(context);
		formatter = new NumberFormatter();
	}

	/**
	 * Each layout fills pageWidth exactly, counting one character per separator: at 48,
	 * 11+11+11+12 plus 3 separators is 48, and 3+7+11+11+12 plus 4 is 48. The summary's 3 and 7
	 * plus a separator equal the first column's 11, so amounts line up. Unlisted widths get a
	 * 40-column layout, and a 132 setting arrives here as 80 after setSettings.
	 */
	private void setupColumns() {
		switch (settings.pageWidth) {
		case 48:
			columns = new ColumnList(4);
			columns.addColumn(11, Alignment.LEFT);
			columns.addColumn(11, Alignment.RIGHT);
			columns.addColumn(11, Alignment.RIGHT);
			columns.addColumn(12, Alignment.RIGHT);

			summaryColumns = new ColumnList(5);
			summaryColumns.addColumn(3, Alignment.LEFT);
			summaryColumns.addColumn(7, Alignment.RIGHT);
			summaryColumns.addColumn(11, Alignment.RIGHT);
			summaryColumns.addColumn(11, Alignment.RIGHT);
			summaryColumns.addColumn(12, Alignment.RIGHT);
			break;
		case 50:
			columns = new ColumnList(4);
			columns.addColumn(11, Alignment.LEFT);
			columns.addColumn(12, Alignment.RIGHT);
			columns.addColumn(12, Alignment.RIGHT);
			columns.addColumn(12, Alignment.RIGHT);

			summaryColumns = new ColumnList(5);
			summaryColumns.addColumn(3, Alignment.LEFT);
			summaryColumns.addColumn(7, Alignment.RIGHT);
			summaryColumns.addColumn(12, Alignment.RIGHT);
			summaryColumns.addColumn(12, Alignment.RIGHT);
			summaryColumns.addColumn(12, Alignment.RIGHT);
			break;
		case 64:
			columns = new ColumnList(4);
			columns.addColumn(13, Alignment.LEFT);
			columns.addColumn(16, Alignment.RIGHT);
			columns.addColumn(16, Alignment.RIGHT);
			columns.addColumn(16, Alignment.RIGHT);

			summaryColumns = new ColumnList(5);
			summaryColumns.addColumn(3, Alignment.LEFT);
			summaryColumns.addColumn(9, Alignment.RIGHT);
			summaryColumns.addColumn(16, Alignment.RIGHT);
			summaryColumns.addColumn(16, Alignment.RIGHT);
			summaryColumns.addColumn(16, Alignment.RIGHT);
			break;
		case 80:
			columns = new ColumnList(4);
			columns.addColumn(20, Alignment.LEFT);
			columns.addColumn(19, Alignment.RIGHT);
			columns.addColumn(19, Alignment.RIGHT);
			columns.addColumn(19, Alignment.RIGHT);

			summaryColumns = new ColumnList(5);
			summaryColumns.addColumn(3, Alignment.LEFT);
			summaryColumns.addColumn(16, Alignment.RIGHT);
			summaryColumns.addColumn(19, Alignment.RIGHT);
			summaryColumns.addColumn(19, Alignment.RIGHT);
			summaryColumns.addColumn(19, Alignment.RIGHT);
			break;
		default:
			columns = new ColumnList(4);
			columns.addColumn(10, Alignment.LEFT);
			columns.addColumn(9, Alignment.RIGHT);
			columns.addColumn(9, Alignment.RIGHT);
			columns.addColumn(9, Alignment.RIGHT);

			summaryColumns = new ColumnList(5);
			summaryColumns.addColumn(3, Alignment.LEFT);
			summaryColumns.addColumn(6, Alignment.RIGHT);
			summaryColumns.addColumn(9, Alignment.RIGHT);
			summaryColumns.addColumn(9, Alignment.RIGHT);
			summaryColumns.addColumn(9, Alignment.RIGHT);
			break;
		}
	}

	private void writeCompanyInfo(CompanyInfo info) throws IOException {
		if (info == null) {
			return;
		}
		// Headings pass a null alignment, so they are written unpadded in wide style and the style
		// is undone right after.
		writeAligned(getString(R.string.entity_company), null, PrinterCommand.STYLE_WIDE);
		newLine();
		if (!TextUtils.isEmpty(info.name)) {
			writeLine(info.name);
		}
		if (!TextUtils.isEmpty(info.street)) {
			writeLine(info.street);
		}
		if (!TextUtils.isEmpty(info.postalCode)) {
			writeLine(info.postalCode);
		}
		if (!TextUtils.isEmpty(info.city)) {
			writeLine(info.city);
		}
		newLine();
		// The representative name is written on the heading's line after two spaces; without a
		// name, newLine ends that line.
		writeAligned(getString(R.string.entity_representative), null, PrinterCommand.STYLE_WIDE);
		if (!TextUtils.isEmpty(info.representativeName)) {
			writeLine("  " + info.representativeName);
		} else {
			newLine();
		}
		if (!TextUtils.isEmpty(info.phone)) {
			writeLine(info.phone);
		}
		if (!TextUtils.isEmpty(info.email)) {
			writeLine(info.email);
		}
		newLine();
		newLine();
	}

	private void writeItems(DateRangeList mainItems) throws IOException {
		applyStyle(PrinterCommand.STYLE_BOLD);
		writeDivider();
		// toHeader centres every header cell, and only the first is then right-aligned; columns
		// itself is not changed.
		ColumnList headers = columns.toHeader();
		headers.get(0).alignment = Alignment.RIGHT;
		writeRow(headers, getString(R.string.print_column_count), getString(R.string.print_column_net),
				getString(R.string.print_column_gross), getString(R.string.print_column_cash));
		writeDivider();
		applyStyle(PrinterCommand.STYLE_BOLD_END);
		List<ReportItem> items = mainItems.getItems();
		String[] data;
		for (ReportItem reportItem : items) {
			// Items with a number print five cells in summaryColumns; the rest are bold
			// four-column rows framed by dividers, with none before type 10 and none after type
			// 13. Missing amounts are passed as null so their cells print blank.
			if (reportItem.hasNumber()) {
				data = new String[5];
				data[0] = reportItem.getCode(getResources2());
				data[1] = Integer.toString(reportItem.number);
				data[2] = reportItem.hasQuantity() ? formatter.formatTwoDecimals(reportItem.quantity) : null;
				data[3] = reportItem.hasValue() ? formatter.formatTwoDecimals(reportItem.value) : null;
				data[4] = reportItem.hasTotal() ? formatter.formatTwoDecimals(reportItem.total) : null;
				writeRow(summaryColumns, data);
			} else {
				applyStyle(PrinterCommand.STYLE_BOLD);
				if (reportItem.type != 10) {
					writeDivider();
				}
				data = new String[4];
				data[0] = reportItem.getCode(getResources2());
				data[1] = reportItem.hasQuantity() ? formatter.formatTwoDecimals(reportItem.quantity) : null;
				data[2] = reportItem.hasValue() ? formatter.formatTwoDecimals(reportItem.value) : null;
				data[3] = reportItem.hasTotal() ? formatter.formatTwoDecimals(reportItem.total) : null;
				writeRow(columns, data);
				if (reportItem.type != 13) {
					writeDivider();
				}
				applyStyle(PrinterCommand.STYLE_BOLD_END);
			}
		}
		applyStyle(PrinterCommand.STYLE_BOLD);
		writeDivider();
		applyStyle(PrinterCommand.STYLE_BOLD_END);
	}

	private void writeTitle(DateRangeList mainItems) throws IOException {
		// At wide scale 2 alignToWidth halves the width, so on a 48-column page the title is
		// centred in 24 wide characters; both dates use dd.MM.yyyy.
		writeStyledLine(getString(R.string.print_report_title), Alignment.CENTER, PrinterCommand.STYLE_WIDE);
		writeLine(DateFormats.formatDate(mainItems.getStartDate(), "dd.MM.yyyy") + " - "
				+ DateFormats.formatDate(mainItems.getEndDate(), "dd.MM.yyyy"), Alignment.CENTER);
		newLine();
		newLine();
	}

	@Override
	protected void printBody(Printable data) throws IOException {
		DateRangeList mainItems = (DateRangeList) data;
		// Double line spacing is used only when configured and the printer has a command for it.
		// setupColumns must run before writeItems, which reads columns and summaryColumns;
		// writeSectionBreak then feeds to the page end or draws the section rule.
		writeControlCode(PrinterCommand.CTRL_INIT);
		if (settings.lineSpacing == LineSpacing.DOUBLE
				&& settings.hasCommand(PrinterCommand.INTERLINE_DOUBLE)) {
			applyStyle(PrinterCommand.INTERLINE_DOUBLE);
		} else {
			applyStyle(PrinterCommand.INTERLINE_SINGLE);
		}
		if (!LicenseManager.getInstance().isLicensed()) {
			writeLine("***** DEMO *****", Alignment.CENTER);
			newLine();
		}
		setupColumns();
		writeCompanyInfo(database.getConfig());
		writeTitle(mainItems);
		writeItems(mainItems);
		writeSectionBreak();
		writeControlCode(PrinterCommand.CTRL_DEINIT);
	}

}
