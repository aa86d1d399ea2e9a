/*
 * Names the output targets and decides which one can print a given object. forPrintable tries
 * MAIN, FISCAL and PDF in that order and returns the first that accepts the object, or null when
 * none does.
 */
package print;

import com.mayer.esale3.R;

import data.DateRangeList;
import data.ReportItem;
import data.SalesDocument;

public enum PrinterType {
    MAIN, FISCAL, PDF;

    public static PrinterType forPrintable(Object o) {
        for (PrinterType type : values()) {
            if (type.isPrintableSupported(o)) {
                return type;
            }
        }
        return null;
    }

    /**
     * PDF accepts exactly what MAIN accepts, so forPrintable never returns PDF. FISCAL wins only
     * for a sales document whose type is fiscal-printable but not printable and whose hasFlag2 is
     * false. null and report items go to MAIN.
     */
    public boolean isPrintableSupported(Object o) {
        switch (this) {
        case FISCAL:
            if (o instanceof SalesDocument) {
                SalesDocument doc = (SalesDocument) o;
                return doc.type.isFiscalPrintable() && !doc.hasFlag2();
            }
            if (o instanceof DateRangeList) {
                return true;
            }
            break;

        case MAIN:
        case PDF:
            if (o instanceof SalesDocument) {
                SalesDocument doc = (SalesDocument) o;
                return doc.type.isPrintable();
            }
            if (o instanceof DateRangeList) {
                return true;
            }
            if (o instanceof ReportItem) {
                return true;
            }
            if (o == null) {
                return true;
            }
        }
        return false;
    }

    public int getDescriptionRes() {
        switch (this) {
        case MAIN:
            return R.string.printer_type_basic;
        case PDF:
            return R.string.printer_type_pdf;
        case FISCAL:
            return R.string.printer_type_fiscal;
        }
        // Not reached by any of the three constants.
        throw new IllegalArgumentException("Unsupported type: " + this);
    }
}
