package print.printer;

public enum PrinterModel {
    NOVITUS,
    POSNET;

    /**
     * Matches constant names exactly and case-sensitively; null, empty or unknown text gives
     * defaultValue.
     */
    public static PrinterModel parse(String str, PrinterModel defaultValue) {
        if (str == null || str.length() == 0)
            return defaultValue;

        try {
            return PrinterModel.valueOf(str);
        }
        catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }
}
