/*
 * Holds one printer's configuration as public mutable fields: the connection target, delays, which
 * optional document sections to print, page geometry, charset, language and the command byte map.
 * The defaults print every optional section except secure, with port 9100 and a 40-column page.
 */
package print;

import connection.ConnectionType;

import java.util.HashMap;
import java.util.Locale;

public final class PrinterSettings {
    public ConnectionType connectionType = ConnectionType.NONE;
    public LineSpacing lineSpacing = LineSpacing.SINGLE;
    public Separator separator = Separator.NONE;
    public PrinterModel model = PrinterModel.USER_DEFINED;

    public String address;
    public int port = 9100;
    public String macAddress;

    public int delayEnd;
    public int delayCopy;
    public int delay;

    public boolean discounts = true;
    public boolean totalizers = true;
    public boolean linkedDocuments = true;
    public boolean secure;
    public boolean comments = true;
    public boolean payments = true;

    public String charset;
    public String footer;

    public int pageFeed;
    public int pageHeight;

    public int channel;
    public int usbInterface;

    public String networkAddress;
    public int pageWidth = 40;

    public Locale language;
    public HashMap<PrinterCommand, byte[]> commands;

    /**
     * Returns false while no command map has been set, so callers need not check commands for
     * null.
     */
    public boolean hasCommand(PrinterCommand code) {
        return commands != null && commands.containsKey(code);
    }
}
