package print.printer;

import Formats.ConnectionType;

public final class PrinterConfig {
    public PrinterModel printerModel;
    public ConnectionType type;
    public String host;
    public int port;
    public String macAddress;
    public int channel;
    public boolean enabled;
    public String encoding;

    public PrinterConfig() {
        type = ConnectionType.NONE;
        printerModel = PrinterModel.NOVITUS;
        enabled = true;
    }
}
