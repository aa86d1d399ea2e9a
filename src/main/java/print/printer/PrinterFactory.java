/*
 * Builds the driver for a PrinterConfig's protocol. It returns null for a null config, a missing
 * or NONE connection type, a missing protocol, or a protocol with no case, so callers must check
 * the result.
 */
package print.printer;

import android.content.Context;

import connection.ConnectionType;

public final class PrinterFactory {

    public static BasePrinter createPrinter(Context context,
                                            PrinterConfig config) {
        if (config != null && config.connectionType != null
                && config.connectionType != ConnectionType.NONE
                && config.protocol != null) {
            switch (config.protocol) {
                case NOVITUS:
                    return new NovitusPrinter(context, config);
                case POSNET:
                    return new FiscalPrinterDriver(context, config);
            }
        }
        return null;
    }
}
