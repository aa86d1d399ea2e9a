package print;

import connection.ConnectionType;

public final class PdfSettings {
    /**
     * Decides where a PDF goes; APPLICATION also keeps print.pdf after the job ends.
     */
    public ConnectionType target = ConnectionType.NONE;
    public boolean enabled = true;
    public boolean includeCompanyEmail = false;
    public boolean includeClientEmail = false;
    public boolean includePayerEmail = false;
    public boolean includeRecipientEmail = false;
}
