/*
 * Drives a fiscal printer for three kinds of work: a sales document, a date-range report, or a
 * test form for any other printable. The printer object is built once in the constructor from the
 * fiscal settings. run picks the routine by printable type. Each routine records its thread,
 * connects, reports progress through notifyState, and disconnects in its finally block. cancel
 * interrupts the recorded thread, and resume does nothing.
 */
package print;

import data.DateRangeList;
import data.DocumentLine;
import data.SalesDocument;

import content.PreferencesStore;

import print.printer.BasePrinter;
import print.printer.PrinterFactory;

import app.util2.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Created by PrintJob.create for the FISCAL printer type; no title is passed, so status.title
 * stays null.
 */
final class FiscalPrintJob extends PrintSession {

    /**
     * Set by each print routine and cleared in its finally block; volatile so that cancel on
     * another thread sees it.
     */
    private volatile Thread printThread;
    /**
     * When the factory returns null, every routine returns at once without reporting any state.
     */
    private BasePrinter printer;

    public FiscalPrintJob(PrintingService service, Printable printable, int copies) {
        super(service, printable, null, copies);

        printer = PrinterFactory.createPrinter(service, new PreferencesStore(service).getFiscalSettings());
    }

    /**
     * Sends a sales document as one device transaction and passes copies to printJob. A null
     * printer or document returns without reporting any state.
     */
    private void printSalesDocument(SalesDocument document, int copies) {
        if (printer == null) {
            return;
        }

        if (document == null) {
            return;
        }

        try {
            printThread = Thread.currentThread();
            notifyState(2, null);

            // A false result from connect2 becomes an IOException, reported as state 6.
            if (!printer.connect2()) {
                throw new IOException("Connection failure");
            }

            // cancelPrint is called before any new work is sent to the device.
            printer.cancelPrint();
            Date printerDate = printer.getDateTime();
            if (printerDate == null) {
                throw new IOException("Could not read device date");
            }
            // Dividing epoch milliseconds by 86400000 gives a UTC day number, so the device clock
            // and the document creation time must fall on the same UTC day. Example: 90000000 ms
            // is day 1 and 172800000 ms is day 2, which is a mismatch.
            long d1 = printerDate.getTime() / 86400000L;
            long d2 = document.created.getTime() / 86400000L;
            if (d1 != d2) {
                // The mismatch is reported through the generic catch as state 6, after the device
                // transaction is cancelled.
                throw new IllegalStateException("Date mismatch");
            }

            notifyState(3, null);
            // Document types without a case here print nothing but still end in state 5.
            switch (document.type) {
                case FK:
                case PR: {
                    ArrayList<DocumentLine> lineItems = document.getItems();
                    // A missing or empty item list prints nothing and still reports state 5.
                    if (lineItems == null || lineItems.isEmpty()) {
                        break;
                    }

                    // A transaction is printJob, then one call per line, then finishJob. Any false
                    // result aborts with an IOException, and the catch cancels on the device.
                    if (!printer.printJob(document, copies)) {
                        throw new IOException("Error while starting transaction");
                    }
                    for (DocumentLine itemToPrint : lineItems) {
                        // The interrupt flag is checked and cleared between lines, so a cancel
                        // stops the loop before the next line.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        if (!printer.printItem(itemToPrint)) {
                            throw new IOException("Error while adding item: " + itemToPrint.itemName);
                        }
                    }
                    if (!printer.finishJob()) {
                        throw new IOException("Error while ending transaction");
                    }
                    break;
                }

                case WO:
                case PO: {
                    ArrayList<DocumentLine> lineItems = document.getItems();
                    if (lineItems == null || lineItems.isEmpty()) {
                        break;
                    }

                    if (!printer.printJob(document, copies)) {
                        throw new IOException("Error while starting transaction");
                    }
                    for (DocumentLine itemToPrint : lineItems) {
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        // These types send each line through printTransaction instead of
                        // printItem.
                        if (!printer.printTransaction(itemToPrint)) {
                            throw new IOException("Error while adding container: " + itemToPrint.itemName);
                        }
                    }
                    if (!printer.finishJob()) {
                        throw new IOException("Error while ending transaction");
                    }
                    break;
                }

                case KP:
                case KPS: {
                    // Cash-in types send cashAmount as it is.
                    if (!printer.printAmount(document.cashAmount)) {
                        throw new IOException("Error while setting cash value");
                    }
                    break;
                }

                case KW:
                case KWS: {
                    // Cash-out types send the negated amount, e.g. a cashAmount of 50 is sent as
                    // -50.
                    if (!printer.printAmount(-document.cashAmount)) {
                        throw new IOException("Error while setting cash value");
                    }
                    break;
                }
            }

            notifyState(5, null);

        } catch (InterruptedException ex) {
            try {
                // On cancel or failure, the device print is cancelled only if the printer reports
                // ready. An IOException from this cleanup is ignored so that the original outcome
                // is still reported.
                if (printer.isReady()) {
                    printer.cancelPrint();
                }
            } catch (IOException ex2) {
                // ignore
            }
            notifyState(7, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.log(ex);
            try {
                if (printer.isReady()) {
                    printer.cancelPrint();
                }
            } catch (IOException ex2) {
                // ignore
            }
            notifyState(6, ex);

        } finally {
            // Disconnect runs on every path, including the throw after a failed connect2.
            printer.disconnect();
            printThread = null;
        }
    }

    /**
     * Prints the device report for the list's start and end dates. Unlike printSalesDocument,
     * nothing is cancelled on the device after a failure.
     */
    private void printDateRange(DateRangeList dateRange) {
        if (printer == null) {
            return;
        }

        if (dateRange == null) {
            return;
        }

        try {
            printThread = Thread.currentThread();
            notifyState(2, null);

            if (!printer.connect2()) {
                throw new IOException("Connection failure");
            }

            notifyState(3, null);
            printer.cancelPrint();
            // State 5 follows as soon as printDateReport returns.
            printer.printDateReport(dateRange.getStartDate(), dateRange.getEndDate());
            notifyState(5, null);

        } catch (InterruptedException ex) {
            notifyState(7, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.log(ex);
            notifyState(6, ex);

        } finally {
            printer.disconnect();
            printThread = null;
        }
    }

    /**
     * Prints a fixed test page framed by printDailyReport and resetDevice; a false result from
     * either becomes an IOException.
     */
    private void printTestForm() {
        if (printer == null) {
            return;
        }

        try {
            printThread = Thread.currentThread();
            notifyState(2, null);

            if (!printer.connect2()) {
                throw new IOException("Connection failure");
            }

            notifyState(3, null);
            printer.cancelPrint();
            if (!printer.printDailyReport()) {
                throw new IOException("Error while starting form");
            }

            // The heading is passed with 40, and the ruler line below is exactly 40 characters
            // long, made of four blocks of "123456789|".
            printer.printMessage("STRONA TESTOWA", 40);
            printer.printText(null);
            printer.printText("123456789|123456789|123456789|123456789|");
            // The next lines cover lower-case and upper-case letters, including non-ASCII ones,
            // and then punctuation.
            printer.printText("abcdefghijklmnopqrstuvwxyz \u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017c\u017a");
            printer.printText("ABCDEFGHIJKLMNOPQRSTUVWXYZ \u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u017b\u0179");
            printer.printText("~@#$%^&*?!+-=_|.,:;<>(){}[]/\\`'\"");
            printer.printText(null);

            if (!printer.resetDevice()) {
                throw new IOException("Error while ending form");
            }
            notifyState(5, null);

        } catch (InterruptedException ex) {
            notifyState(7, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.log(ex);
            notifyState(6, ex);

        } finally {
            printer.disconnect();
            printThread = null;
        }
    }

    /**
     * Does nothing when no routine has recorded its thread.
     */
    @Override
    public void cancel() {
        if (printThread != null) {
            printThread.interrupt();
        }
    }

    @Override
    public void resume() { /* not supported */ }

    /**
     * Dispatches by printable type; any printable that is neither a SalesDocument nor a
     * DateRangeList, including null, prints the test form.
     */
    @Override
    public void run() {
        if (printable instanceof SalesDocument) {
            printSalesDocument((SalesDocument) printable, status.copies);

        } else if (printable instanceof DateRangeList) {
            printDateRange((DateRangeList) printable);

        } else {
            printTestForm();
        }
    }
}
