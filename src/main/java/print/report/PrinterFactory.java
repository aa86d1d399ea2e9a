/*
 * Picks the printer by the runtime type of the Printable, checked in order: SalesDocument gets
 * InvoicePrinter with the document type, DateRangeList, ReportItem and JobId their report
 * printers, and anything else, including null, a test page.
 */
package print.report;

import android.content.Context;

import data.DateRangeList;
import data.DocumentType;
import data.ReportItem;
import data.SalesDocument;

import print.Printable;
import print.jobs.JobId;

public final class PrinterFactory {

	public static DocumentPrinter create(Context context, Printable data, DocumentType type) {
		if (data instanceof SalesDocument) {
			return new InvoicePrinter(context, type);
		}
		if (data instanceof DateRangeList) {
			return new SalesReportPrinter(context);
		}
		if (data instanceof ReportItem) {
			return new DetailedReportPrinter(context);
		} else if (data instanceof JobId) {
			return new ReceivablesReport(context);
		} else {
			return new TestPagePrinter(context);
		}
	}
}
