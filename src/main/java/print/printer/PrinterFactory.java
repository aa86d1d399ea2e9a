package print.printer;

import android.content.Context;

import Formats.ConnectionType;

public final class PrinterFactory {

    public static BasePrinter createPrinter(Context context,
                                            PrinterConfig config) {
        if (config != null && config.type != null
                && config.type != ConnectionType.NONE
                && config.printerModel != null) {
            switch (config.printerModel) {
                case NOVITUS:
                    return new NovitusPrinter(context, config);
                case POSNET:
                    return new FiscalPrinterDriver(context, config);
            }
        }
        return null;
    }
}
