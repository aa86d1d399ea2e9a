/*
 * Maps a printer type to the matching print session.
 */
package print;

import data.DocumentType;

public final class PrintJob {

    /**
     * FISCAL ignores documentType and docTitle, while PDF and MAIN build the same job with the pdf
     * flag true or false. A null or unlisted printer type returns null, so callers must check the
     * result.
     */
    public static PrintSession create(DocumentType documentType, PrinterType printerType, PrintingService service,
           Printable printable, String docTitle, int copies) {
        if (printerType == null) {
            return null;
        }

        switch (printerType) {
            case FISCAL:
                return new FiscalPrintJob(service, printable, copies);

            case PDF:
                return new DocumentPrintJob(service, printable, docTitle, copies, true, documentType);

            case MAIN:
                return new DocumentPrintJob(service, printable, docTitle, copies, false, documentType);
        }

        return null;
    }

}
