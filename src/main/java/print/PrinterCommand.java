/*
 * Lists the printer control and text-style commands whose byte sequences a printer setup supplies.
 * Each command has an opposite that getInverse returns and a preference key for storing its bytes.
 * isControlCommand singles out the init/deinit pair.
 */
package print;

public enum PrinterCommand {
    CTRL_INIT, CTRL_DEINIT, INTERLINE_SINGLE, INTERLINE_DOUBLE, STYLE_BOLD, STYLE_BOLD_END, STYLE_CONDENSED, STYLE_CONDENSED_END, STYLE_WIDE, STYLE_WIDE_END;

    /**
     * Pairs are symmetric: BOLD maps to BOLD_END and back, and single spacing maps to double and
     * back. All ten constants have a case, so the final return is never reached.
     */
    public PrinterCommand getInverse() {
        switch (this) {
        case CTRL_INIT:
            return CTRL_DEINIT;
        case CTRL_DEINIT:
            return CTRL_INIT;
        case INTERLINE_SINGLE:
            return INTERLINE_DOUBLE;
        case INTERLINE_DOUBLE:
            return INTERLINE_SINGLE;
        case STYLE_BOLD:
            return STYLE_BOLD_END;
        case STYLE_BOLD_END:
            return STYLE_BOLD;
        case STYLE_WIDE:
            return STYLE_WIDE_END;
        case STYLE_WIDE_END:
            return STYLE_WIDE;
        case STYLE_CONDENSED:
            return STYLE_CONDENSED_END;
        case STYLE_CONDENSED_END:
            return STYLE_CONDENSED;
        }
        return this;
    }

    /**
     * Each constant has its own distinct key. The null after the switch is not reached by any
     * constant.
     */
    public String getPreferenceKey() {
        switch (this) {
        case CTRL_INIT:
            return "printer:command-init";
        case CTRL_DEINIT:
            return "printer:command-deinit";
        case INTERLINE_SINGLE:
            return "printer:command-single-line";
        case INTERLINE_DOUBLE:
            return "printer:command-double-line";
        case STYLE_BOLD:
            return "printer:command-bold";
        case STYLE_BOLD_END:
            return "printer:command-bold-end";
        case STYLE_WIDE:
            return "printer:command-wide";
        case STYLE_WIDE_END:
            return "printer:command-wide-end";
        case STYLE_CONDENSED:
            return "printer:command-condensed";
        case STYLE_CONDENSED_END:
            return "printer:command-condensed-end";
        }
        return null;
    }

    public boolean isControlCommand() {
        switch (this) {
        case CTRL_INIT:
        case CTRL_DEINIT:
            return true;
        }
        return false;
    }
}
