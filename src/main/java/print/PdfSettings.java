/*
 * Holds the PDF delivery options: where the PDF goes and which parties receive it by mail.
 */
package print;

import connection.ConnectionType;

public final class PdfSettings {
    /**
     * The defaults set delivery to NONE and select no mail recipient roles.
     */
    public ConnectionType connectionType = ConnectionType.NONE;
    public boolean enabled = true;
    public boolean dealer = false;
    public boolean client = false;
    public boolean payer = false;
    public boolean buyer = false;
}
