/*
 * Mutable settings: protocol chooses the driver, connectionType chooses TCP or Bluetooth, and the
 * other fields feed that link and the encoder.
 */
package print.printer;

import connection.ConnectionType;
import print.fiscal.FiscalProtocol;

public final class PrinterConfig {
    public FiscalProtocol protocol;
    public ConnectionType connectionType;
    public String networkAddress;
    public int port;
    public String address;
    public int channel;
    public boolean secure;
    public String charset;

    public PrinterConfig() {
        connectionType = ConnectionType.NONE;
        protocol = FiscalProtocol.NOVITUS;
        secure = true;
    }
}
