/*
 * Enumerates printer presets and supplies their defaults. getCommands builds the command byte map
 * for a preset, either from stored preferences for USER_DEFINED or by reading the bundled printers
 * XML resource. parse turns a stored name back into a constant, and the getDefault methods give
 * the charset, feed, width and height values per model.
 */
package print;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.mayer.esale3.R;

import content.PreferencesStore;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

import app.util2.TextConverter;
import app.util2.XmlParserUtils;

public enum PrinterModel {
    USER_DEFINED, PCL_BASED, PJL_BASED, EPSON, EPSON_TM_U200, IBM, HP, HP_PCL, FP600,

    KAFKA_SQ, MEFA_2010K, NOVITUS, NOVITUS_II, PORTI_W40, ULT_1131,

    CPCL_BASED, CPCL_BASED_NARROW, VLINE_112,

    DATECS_DPP;

    /**
     * A null preset is treated like USER_DEFINED. Returns null when no printer element matches. On
     * a read error it returns whatever was gathered so far, and the parser is closed on every
     * path.
     */
    public static HashMap<PrinterCommand, byte[]> getCommands(Context context, PrinterModel preset) {

        if (preset == null || preset == USER_DEFINED) {
            PreferencesStore pref = new PreferencesStore(context);
            return pref.getDocumentBytes();
        }

        XmlResourceParser parser = null;
        HashMap<PrinterCommand, byte[]> commands = null;

        try {
            parser = context.getResources().getXml(R.xml.printers);
            XmlParserUtils.expectStartTag(parser, "printers");

            final String modelName = preset.toString();
            int event;

            while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                switch (event) {
                case XmlResourceParser.START_TAG:
                    final String tag = parser.getName();
                    if ("printer".equals(tag)) {
                        final int count = parser.getAttributeCount();

                        // The match is case-insensitive against the constant's name, so
                        // model="epson" selects EPSON. Printer elements with no attributes are
                        // skipped.
                        if (count != 0 && modelName.equalsIgnoreCase(parser.getAttributeValue(null, "model"))) {
                            commands = new HashMap<>(9);
                        }

                    } else if ("code".equals(tag) && commands != null) {
                        // Code elements count only after a matching printer has created the map. A
                        // code without a key is skipped, because break leaves only the switch.
                        String key = parser.getAttributeValue(null, "key");
                        if (key == null) {
                            break;
                        }
                        String value = parser.getAttributeValue(null, "value");
                        // The key must be a PrinterCommand constant name, and the value is a hex
                        // string that is converted to bytes.
                        commands.put(PrinterCommand.valueOf(key), TextConverter.hexToBytes(value));
                    }
                    break;
                case XmlResourceParser.END_TAG:
                    final String group = parser.getName();
                    // Parsing ends at the close of the matching printer, returning its map, or at
                    // the close of the root, returning null when nothing matched.
                    if ("printers".equals(group) || ("printer".equals(group) && commands != null)) {
                        return commands;
                    }
                    break;
                }
            }

        } catch (IOException | XmlPullParserException ex) {
            ex.printStackTrace();
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return commands;
    }

    /**
     * valueOf is case-sensitive, so a name like "epson" falls back to defaultModel, as null and
     * empty names do.
     */
    public static PrinterModel parse(String name, PrinterModel defaultModel) {
        if (name == null || name.length() == 0) {
            return defaultModel;
        }
        try {
            return PrinterModel.valueOf(name);
        } catch (IllegalArgumentException ex) {}
        return defaultModel;
    }

    public String getDefaultCharset() {
        switch (this) {
        case PCL_BASED:
        case PJL_BASED:
        case HP_PCL:
            return "ISO-8859-2";
        case DATECS_DPP:
            return "CP852";
        case PORTI_W40:
            return "CP790";
        }
        // null means the model has no default charset.
        return null;
    }

    public int getDefaultPageFeeds() {
        switch (this) {
        case EPSON:
        case EPSON_TM_U200:
        case HP:
        case HP_PCL:
        case IBM:
            return 10;

        case MEFA_2010K:
        case KAFKA_SQ:
        case ULT_1131:
        case FP600:
        case DATECS_DPP:
        case PORTI_W40:
            return 3;

        case NOVITUS_II:
            return 8;

        case NOVITUS:
        case VLINE_112:
            return 5;
        }
        // 0 is returned for models not listed, such as USER_DEFINED or CPCL_BASED.
        return 0;
    }

    public int getDefaultPageWidth() {
        switch (this) {
        case MEFA_2010K:
        case ULT_1131:
        case CPCL_BASED:
            return 50;

        case NOVITUS:
        case NOVITUS_II:
            return 40;

        case DATECS_DPP:
            return 48;
        }
        // Every model not listed, including USER_DEFINED and the PCL and Epson presets, gets 80.
        return 80;
    }

    public int getDefaultPageHeight() {
        switch (this) {
        case PCL_BASED:
        case PJL_BASED:
        case EPSON:
        case EPSON_TM_U200:
            return 80;
        case IBM:
        case HP:
        case HP_PCL:
            return 70;
        }
        return 0;
    }
}
