package print;

import connection.ConnectionType;

import java.util.HashMap;
import java.util.Locale;

/**
 * Values copied from preferences or model defaults. The fields are public and mutable, with no
 * checks.
 */
public final class PrinterSettings {
    public ConnectionType connection = ConnectionType.NONE;
    public LineSpacing lineSpacing = LineSpacing.SINGLE;
    public Separator fontStyle = Separator.NONE;
    public PrinterModel model = PrinterModel.USER_DEFINED;

    public String address;
    /**
     * Defaults to 9100 until it is set.
     */
    public int port = 9100;
    public String name;

    public int timeout;
    public int retries;
    public int copies;

    public boolean printLogo = true;
    public boolean printBarcode = true;
    public boolean cutPaper = true;
    public boolean autoCut;
    public boolean openDrawer = true;
    public boolean checkStatus = true;

    public String header;
    public String footer;

    public int density;
    public int feeds;

    public int pageWidth;
    public int pageHeight;

    public String charset;
    public int lineWidth = 40;

    public Locale locale;
    /**
     * Null when no command table was loaded. A key that is present may map to any byte array,
     * including an empty one.
     */
    public HashMap<PrinterCommand, byte[]> commands;

    /**
     * True only when the map exists and holds the key, whatever bytes are stored for it.
     */
    public boolean hasCommand(PrinterCommand code) {
        return commands != null && commands.containsKey(code);
    }
}
