/*
 * Reads and writes the app's settings in one shared preferences file named "preferences", turning
 * flat prefixed keys such as "printer:", "fiscal:", "barcode:", "layout:" and "general:" into
 * settings objects and back. Getters build a fresh object each call and fill each field from its
 * key, using a fixed default when the key is absent. Some getters read extra keys or pick other
 * defaults only when LicenseManager reports a given feature bit. Single-value setters write
 * through apply(), so the write is asynchronous. The static helpers copy whole preference sets
 * with commit() and report whether the write succeeded.
 */
package content;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.actions.BarcodeFormat;
import app.actions.DeviceType;
import app.actions.ReadMode;
import app.actions.ScanMode;
import app.actions.ScanPrefs;
import connection.ConnectionType;
import data.SqlCondition;
import data.TableQuery;
import print.LineSpacing;
import print.PdfSettings;
import print.PrinterCommand;
import print.PrinterModel;
import print.PrinterSettings;
import print.PrinterType;
import print.Separator;
import print.fiscal.FiscalProtocol;
import print.printer.PrinterConfig;
import app.util2.LicenseManager;
import app.util2.LocaleUtils;
import app.util2.NumberFormatter;
import app.util2.TextConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PreferencesStore {

    //region Common methods
    private static SharedPreferences.Editor putValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String || value == null) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (int) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (long) value);
        } else if (value instanceof Set) {
            //noinspection unchecked
            editor.putStringSet(key, (Set<String>) value);
        }

        return editor;
    }

    /**
     * Copies every key unchanged and clears the destination first, so afterwards the destination
     * holds exactly the source's keys, apart from types putValue does not write.
     */
    public static boolean copyPreferences(SharedPreferences source, SharedPreferences dest) {
        return copyPreferencesMapped(source, dest, null, true);
    }

    /**
     * With a keyMap, only source keys present in the map are copied, each under its mapped name;
     * for example the map {"a" -> "b"} writes the value of source "a" to destination "b" and drops
     * every other key. With replaceAll, the destination is cleared first. The platform applies
     * clear() before the puts at commit time, so the copied keys survive.
     */
    public static boolean copyPreferencesMapped(SharedPreferences source, SharedPreferences dest, Map<String, String> keyMap, boolean replaceAll) {
        SharedPreferences.Editor editor = dest.edit();

        if (replaceAll) {
            editor.clear();
        }

        if (keyMap != null) {
            for (Map.Entry<String, ?> entry : source.getAll().entrySet()) {
                String key = keyMap.get(entry.getKey());

                if (key != null) {
                    putValue(editor, key, entry.getValue());
                }
            }
        } else {
            for (Map.Entry<String, ?> entry : source.getAll().entrySet()) {
                putValue(editor, entry.getKey(), entry.getValue());
            }
        }

        // commit() writes synchronously and returns false if the write failed, which is what the
        // caller receives.
        return editor.commit();
    }
    //endregion

    private SharedPreferences prefs;

    public PreferencesStore(Context context) {
        // Every PreferencesStore opens the same file, so instances built from different contexts
        // read and write the same keys.
        this.prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
    }


    //region Getters
    public PrinterConfig getFiscalSettings() {
        // Fiscal defaults differ from the main printer's defaults: here secure is true, port is 0,
        // and the protocol falls back to NOVITUS when the stored name is missing or does not
        // parse.
        PrinterConfig settings = new PrinterConfig();

        settings.connectionType = ConnectionType.parse(prefs.getString("fiscal:interface", null), ConnectionType.NONE);
        settings.address = prefs.getString("fiscal:address", null);
        settings.channel = prefs.getInt("fiscal:channel", 0);
        settings.secure = prefs.getBoolean("fiscal:secure", true);
        settings.networkAddress = prefs.getString("fiscal:network-address", null);
        settings.port = prefs.getInt("fiscal:port", 0);
        settings.protocol = FiscalProtocol.parse(prefs.getString("fiscal:protocol", null), FiscalProtocol.NOVITUS);
        settings.charset = prefs.getString("fiscal:charset", null);

        return settings;
    }

    public String getTheme() {
        return prefs.getString("general:theme", "DEFAULT");
    }

    public int getFontScale() {
        // -1 means no scale has been stored.
        return prefs.getInt("general:font-scale", -1);
    }

    public boolean isGrossPrices() {
        return prefs.getBoolean("general:gross-prices", false);
    }

    public boolean isKeepFilterMethod() {
        return prefs.getBoolean("general:keep-filter-method", true);
    }

    public boolean isKeepInputMethod() {
        return prefs.getBoolean("general:keep-input-method", false);
    }

    public String getDatabase() {
        return prefs.getString("general:database", "default.dat");
    }

    public long getUpdateCheckDate() {
        return prefs.getLong("general:update-check-date", 0L);
    }

    public int getVersion() {
        return prefs.getInt("general:version", 0);
    }

    /**
     * Column keys are numbered from 1 and carry the lower-cased table name as a suffix, for
     * example "layout:column-1-docs" for table "Docs". The presence of column 1 alone decides
     * whether stored columns are used. If it is present, every slot is read, and a missing or
     * empty slot becomes null.
     */
    public TableQuery getLayout(String table) {
        TableQuery query = new TableQuery(table);
        String suffix = "-" + table.toLowerCase(Locale.US);

        if (prefs.contains("layout:column-1" + suffix)) {
            // The number of slots comes from the new TableQuery's columns array, not from the keys
            // that exist.
            for (int i = 0, cnt = query.columns.length; i < cnt; ++i) {
                String name = "layout:column-" + (i + 1) + suffix;
                String column = prefs.getString(name, null);

                if (column != null && column.length() == 0)
                    column = null;

                query.columns[i] = column;
            }
        } else {
            query.columns = query.getDefaultColumns();
        }

        query.filterMode = prefs.getInt("layout:filter-mode" + suffix, 0);

        // Without the feature bit, any stored display mode is ignored and 0 is forced.
        if (LicenseManager.getInstance().hasFeatureBit(262144))
            query.displayMode = prefs.getInt("layout:display-mode" + suffix, query.getDefaultDisplayMode());
        else
            query.displayMode = 0;

        String columns = prefs.getString("layout:filter-columns" + suffix, null);

        // Null means never stored, so the defaults are used. An empty stored string skips both
        // branches and leaves filterColumns as the new TableQuery set it. Otherwise the list is
        // split on commas, trimming the spaces around them: "a , b" gives ["a", "b"].
        if (columns == null)
            query.filterColumns = query.getDefaultFilterColumns();
        else if (columns.length() > 0)
            query.filterColumns = columns.split("\\s*[,]\\s*");

        query.filterGroupColumn = prefs.getString("layout:filter-group-column" + suffix, query.getDefaultFilterGroupColumn());
        query.sortColumn = prefs.getString("layout:sort-column" + suffix, query.getDefaultSortColumn());
        query.sortDirection = prefs.getInt("layout:sort-direction" + suffix, query.getDefaultSortDirection());

        // An empty stored string is treated the same as no grouping or sorting column.
        if (query.filterGroupColumn != null && query.filterGroupColumn.length() == 0)
            query.filterGroupColumn = null;

        if (query.sortColumn != null && query.sortColumn.length() == 0)
            query.sortColumn = null;

        return query;
    }

    public long getMark(String type) {
        // The type is lower-cased, so "Doc" and "doc" share a mark. -1 means no mark has been set.
        return prefs.getLong(String.format("general:mark-%s", type.toLowerCase(Locale.US)), -1L);
    }

    public int getVersionPrevious() {
        return prefs.getInt("general:version-previous", 0);
    }

    public boolean isPriceParams() {
        return prefs.getBoolean("general:price-params", true);
    }

    /**
     * Each PrinterCommand supplies its own key, whose value is a hex string. A command whose
     * string is missing or decodes to no bytes is left out of the map, so callers must treat a
     * missing command as having no bytes.
     */
    public HashMap<PrinterCommand, byte[]> getDocumentBytes() {
        byte[] bytes;
        String enumName, bytesHex;
        HashMap<PrinterCommand, byte[]> result = new HashMap<>(9);

        for (PrinterCommand command : PrinterCommand.values()) {
            enumName = command.getPreferenceKey();
            bytesHex = prefs.getString(enumName, null);
            bytes = TextConverter.hexToBytes(bytesHex);

            if (bytes != null && bytes.length > 0) {
                result.put(command, bytes);
            }
        }

        return result;
    }

    public int getCopies() {
        return prefs.getInt("printer:copies", 1);
    }

    public PrinterSettings getPrinterSettings() {
        PrinterSettings settings = new PrinterSettings();

        settings.connectionType = ConnectionType.parse(prefs.getString("printer:interface", null), ConnectionType.NONE);
        settings.address = prefs.getString("printer:address", null);
        settings.channel = prefs.getInt("printer:channel", 0);
        settings.secure = prefs.getBoolean("printer:secure", false);
        settings.networkAddress = prefs.getString("printer:network-address", null);
        // The main printer defaults to port 9100, a 40-column page width and single line spacing.
        // Its secure flag defaults to false, unlike the fiscal one.
        settings.port = prefs.getInt("printer:port", 9100);
        settings.usbInterface = prefs.getInt("printer:usb-interface", 0);
        settings.macAddress = prefs.getString("printer:mac-address", null);
        settings.model = PrinterModel.parse(prefs.getString("printer:model", null), PrinterModel.USER_DEFINED);
        settings.charset = prefs.getString("printer:charset", null);
        // "_" is the default when no language is stored and is passed to LocaleUtils.parseLocale
        // as is.
        settings.language = LocaleUtils.parseLocale(prefs.getString("printer:language", "_"));
        settings.delay = prefs.getInt("printer:delay", 0);
        settings.delayEnd = prefs.getInt("printer:delay-end", 0);
        settings.delayCopy = prefs.getInt("printer:delay-copy", 0);
        settings.pageWidth = prefs.getInt("printer:page-width", 40);
        settings.pageHeight = prefs.getInt("printer:page-height", 0);
        settings.pageFeed = prefs.getInt("printer:page-feed", 0);
        settings.separator = Separator.parse(prefs.getString("printer:separator", null), Separator.NONE);
        settings.lineSpacing = LineSpacing.parse(prefs.getString("printer:line-spacing", null), LineSpacing.SINGLE);
        settings.footer = prefs.getString("printer:footer", null);
        settings.discounts = prefs.getBoolean("printer:discounts", true);
        settings.totalizers = prefs.getBoolean("printer:totalizers", true);
        settings.linkedDocuments = prefs.getBoolean("printer:linked-documents", true);
        settings.comments = prefs.getBoolean("printer:comments", true);
        settings.payments = prefs.getBoolean("printer:payments", true);

        return settings;
    }

    public PdfSettings getPdfSettings() {
        PdfSettings settings = new PdfSettings();

        // Without the feature bit, no key is read and the PdfSettings keeps its constructed
        // values.
        if (LicenseManager.getInstance().hasFeatureBit(4194304)) {
            settings.connectionType = ConnectionType.parse(prefs.getString("pdf:interface", null), ConnectionType.NONE);
            settings.dealer = prefs.getBoolean("pdf:dealer", false);
            settings.client = prefs.getBoolean("pdf:client", false);
            settings.payer = prefs.getBoolean("pdf:payer", false);
            settings.buyer = prefs.getBoolean("pdf:buyer", false);
        }

        return settings;
    }

    public boolean isAutoBackup() {
        return prefs.getBoolean("backup:auto-backup", false);
    }

    public boolean isWrapTextMethod() {
        return prefs.getBoolean("general:wrap-text-method", false);
    }

    public Locale getRegionLocale() {
        String locale = prefs.getString("general:region", "");
        return LocaleUtils.parseLocale(locale);
    }

    /**
     * Reads up to 10 filter slots, 0 to 9, for the table, using the same key pattern setFilters
     * writes with. A slot counts only if its column key exists. Empty slots are skipped, so a
     * filter's position in the list need not equal its slot number.
     */
    public ArrayList<SqlCondition> getFilters(String table) {
        ArrayList<SqlCondition> filters = new ArrayList<>(10 + 1);

        int max = 10;
        NumberFormatter nf = new NumberFormatter();
        String suffix = table.toLowerCase(Locale.US);

        for (int i = 0; i < max; ++i) {
            String column = prefs.getString(nf.formatPattern("general:filter-%d-%s-%s", i, "column", suffix), null);

            if (column == null)
                continue;

            // Each returned condition carries the table name exactly as passed, while the keys use
            // its lower-cased form.
            SqlCondition filter = new SqlCondition();

            filter.table = table;
            filter.column = column;
            filter.expression = prefs.getString(nf.formatPattern("general:filter-%d-%s-%s", i, "expression", suffix), null);
            filter.mode = prefs.getInt(nf.formatPattern("general:filter-%d-%s-%s", i, "mode", suffix), 0);
            filter.type = prefs.getInt(nf.formatPattern("general:filter-%d-%s-%s", i, "type", suffix), 0);

            filters.add(filter);
        }

        return filters;
    }

    public int getRediscountMode() {
        return prefs.getInt("general:rediscount-mode", 0);
    }

    /**
     * Falls back step by step. A missing or root region uses the device default, and Locale.US is
     * used if that is also null. A locale without a country then gets one from
     * LocaleUtils.countryForLanguage for its language, so callers normally receive a locale with
     * both parts.
     */
    public Locale getLocale() {
        Locale locale = getRegionLocale();

        if (locale == null || Locale.ROOT.equals(locale))
            locale = Locale.getDefault();

        if (locale == null)
            locale = Locale.US;

        if (locale.getCountry() == null || locale.getCountry().isEmpty())
            locale = new Locale(locale.getLanguage(), LocaleUtils.countryForLanguage(locale.getLanguage()));

        return locale;
    }

    public boolean isShowAvailMerch() {
        return prefs.getBoolean("general:show-avail-merch", false);
    }

    public boolean isShowEntityCodes() {
        return prefs.getBoolean("general:show-entity-codes", false);
    }

    public boolean isShowTurnoverMerch() {
        return prefs.getBoolean("general:show-turnover-merch", false);
    }

    public String getRegion() {
        return prefs.getString("general:region", "");
    }

    public String getDevice() {
        return prefs.getString("general:device", "");
    }

    public ScanPrefs getBarcodeSettings() {
        ScanPrefs settings = new ScanPrefs();

        // With the feature bit, a missing or unparsable interface or model defaults to EMBEDDED
        // and CAMERA. Without it the default is null, so callers must handle null connectionType
        // and model.
        if (LicenseManager.getInstance().hasFeatureBit(2097152)) {
            settings.connectionType = ConnectionType.parse(prefs.getString("barcode:interface", null), ConnectionType.EMBEDDED);
            settings.model = DeviceType.parse(prefs.getString("barcode:model", null), DeviceType.CAMERA);
        } else {
            settings.connectionType = ConnectionType.parse(prefs.getString("barcode:interface", null), null);
            settings.model = DeviceType.parse(prefs.getString("barcode:model", null), null);
        }

        settings.prefix = prefs.getInt("barcode:prefix", 0);
        settings.suffix = prefs.getInt("barcode:suffix", 0);
        // The timeout defaults to 500. The read action defaults to OPEN and the scan mode to
        // SINGLE.
        settings.timeout = prefs.getInt("barcode:timeout", 500);
        settings.action = ScanMode.parse(prefs.getString("barcode:action", null), ScanMode.OPEN);
        settings.readMode = ReadMode.parse(prefs.getString("barcode:scan-mode", null), ReadMode.SINGLE);
        settings.inverseScan = prefs.getBoolean("barcode:inverse-scan", false);
        settings.sound = prefs.getBoolean("barcode:sound", true);
        settings.vibrate = prefs.getBoolean("barcode:vibrate", false);

        // When nothing is stored, the default is the PRODUCT_FORMATS list joined with commas, so
        // it goes through the same split and parse as a stored value. Blank pieces and names
        // BarcodeFormat cannot parse are dropped without error, so "A, ,B" yields at most two
        // formats.
        String formats = prefs.getString("barcode:formats", TextUtils.join(",", BarcodeFormat.PRODUCT_FORMATS));
        String[] formatsArray = formats.split("\\s*[,]\\s*");

        for (String formatName : formatsArray) {
            if (!TextUtils.isEmpty(formatName)) {
                BarcodeFormat value = BarcodeFormat.parse(formatName, null);

                if (value != null)
                    settings.formats.add(value);
            }
        }

        return settings;
    }
    //endregion

    //region Setters
    public void setFontScale(int fontScale) {
        // Each setter opens its own editor and uses apply(), so the value is visible to getters at
        // once but reaches disk asynchronously, with no success result.
        this.prefs.edit().putInt("general:font-scale", fontScale).apply();
    }

    public void setGrossPrices(boolean grossPrices) {
        this.prefs.edit().putBoolean("general:gross-prices", grossPrices).apply();
    }

    public void setDatabase(String fileName) {
        this.prefs.edit().putString("general:database", fileName).apply();
    }

    public void setUpdateCheckDate(long date) {
        this.prefs.edit().putLong("general:update-check-date", date).apply();
    }

    public void setVersion(int version) {
        this.prefs.edit().putInt("general:version", version).apply();
    }

    public void setMark(String type, long changeId) {
        this.prefs.edit().putLong(String.format("general:mark-%s", type.toLowerCase(Locale.US)), changeId).apply();
    }

    public void setVersionPrevious(int versionPrevious) {
        this.prefs.edit().putInt("general:version-previous", versionPrevious).apply();
    }

    public void setPriceParams(boolean priceParams) {
        this.prefs.edit().putBoolean("general:price-params", priceParams).apply();
    }

    /**
     * A null or empty map returns without changes. Otherwise every PrinterCommand is visited, and
     * any command absent from the map, or mapped to no bytes, has its key removed. Passing a map
     * with only one command therefore erases the stored bytes of all the others.
     */
    public void setDocumentBytes(HashMap<PrinterCommand, byte[]> documentBytes) {
        if (documentBytes == null || documentBytes.isEmpty()) {
            return;
        }

        SharedPreferences.Editor editor = this.prefs.edit();

        for (PrinterCommand command : PrinterCommand.values()) {
            String enumName = command.getPreferenceKey();
            byte[] bytes = documentBytes.get(command);

            if (bytes != null && bytes.length > 0) {
                editor.putString(enumName, TextConverter.bytesToHex(bytes));
            } else {
                editor.remove(enumName);
            }
        }

        editor.apply();
    }

    public void setCopies(int copies) {
        this.prefs.edit().putInt("printer:copies", copies).apply();
    }

    /**
     * All filters are saved under the table of the first element, so the list is expected to hold
     * one table only. Null entries are skipped without using up a slot index. Slots after the
     * last saved filter, up to slot 9, are removed, so getFilters does not read older filters.
     */
    public void setFilters(ArrayList<SqlCondition> filters) {
        if (filters == null || filters.isEmpty())
            return;

        int idx = 0;
        NumberFormatter nf = new NumberFormatter();
        SharedPreferences.Editor editor = this.prefs.edit();
        // The suffix matches getFilters' lower-cased table name, so a list saved for "Docs" is
        // read back by getFilters("docs") or getFilters("Docs").
        String suffix = filters.get(0).table.toLowerCase(Locale.US);

        for (SqlCondition filter : filters) {
            if (filter == null)
                continue;

            // A null column is written with putString(null), which removes the key. getFilters
            // then treats that slot as empty even though its other keys are written.
            editor.putString(nf.formatPattern("general:filter-%d-%s-%s", idx, "expression", suffix), filter.expression)
                    .putString(nf.formatPattern("general:filter-%d-%s-%s", idx, "column", suffix), filter.column)
                    .putInt(nf.formatPattern("general:filter-%d-%s-%s", idx, "type", suffix), filter.type)
                    .putInt(nf.formatPattern("general:filter-%d-%s-%s", idx, "mode", suffix), filter.mode);

            ++idx;
        }

        for (; idx < 10; ++idx) {
            editor.remove(nf.formatPattern("general:filter-%d-%s-%s", idx, "expression", suffix))
                    .remove(nf.formatPattern("general:filter-%d-%s-%s", idx, "column", suffix))
                    .remove(nf.formatPattern("general:filter-%d-%s-%s", idx, "type", suffix))
                    .remove(nf.formatPattern("general:filter-%d-%s-%s", idx, "mode", suffix));
        }

        editor.apply();
    }

    public void setRediscountMode(int rediscountMode) {
        this.prefs.edit().putInt("general:rediscount-mode", rediscountMode).apply();
    }

    public void setShowAvailMerch(boolean showAvailMerch) {
        this.prefs.edit().putBoolean("general:show-avail-merch", showAvailMerch).apply();
    }

    /**
     * Returns true only when the stored interface for the printer type parses to something other
     * than NONE. A missing or unparsable value gives NONE and so false, and types not listed
     * return false.
     */
    public boolean isInterfaceConfigured(PrinterType type) {
        String prefName;
        ConnectionType defaultValue = ConnectionType.NONE;

        switch (type) {
            case MAIN:
                prefName = "printer:interface";
                break;
            case FISCAL:
                prefName = "fiscal:interface";
                break;
            case PDF:
                // Without the feature bit, the key looked up is the NONE constant's string form
                // rather than "pdf:interface".
                if (!LicenseManager.getInstance().hasFeatureBit(4194304)) {
                    prefName = defaultValue.toString();
                } else {
                    prefName = "pdf:interface";
                }

                break;
            default:
                return false;
        }

        String value = prefs.getString(prefName, null);

        // Comparison is by identity, which is how enum constants compare.
        return ConnectionType.parse(value, defaultValue) != defaultValue;
    }
    //endregion

    public void setShowEntityCodes(boolean showEntityCodes) {
        this.prefs.edit().putBoolean("general:show-entity-codes", showEntityCodes).apply();
    }

    public void setShowTurnoverMerch(boolean showTurnoverMerch) {
        this.prefs.edit().putBoolean("general:show-turnover-merch", showTurnoverMerch).apply();
    }

    public void setRegion(String region) {
        this.prefs.edit().putString("general:region", region).apply();
    }

    public void setTheme(String theme) {
        this.prefs.edit().putString("general:theme", theme).apply();
    }

    public void setDevice(String device) {
        this.prefs.edit().putString("general:device", device).apply();
    }

    //region Listeners
    public void addChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (listener == null)
            return;

        this.prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Removing a listener that was never added, or a null one, has no effect.
     */
    public void removeChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (listener == null)
            return;

        this.prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
    //endregion

    public void clearLayout(String table) {
        String suffix = "-" + table.toLowerCase(Locale.US);

        SharedPreferences.Editor editor = this.prefs.edit();

        for (int i = 0; i < 9; ++i)
            editor.remove("layout:column-" + (i + 1) + suffix);

        // The other layout keys are removed in the same editor and applied together with the
        // column removals.
        editor.remove("layout:filter-mode" + suffix)
                .remove("layout:display-mode" + suffix)
                .remove("layout:filter-columns" + suffix)
                .remove("layout:filter-group-column" + suffix)
                .remove("layout:sort-column" + suffix)
                .remove("layout:sort-direction" + suffix)
                .apply();
    }
}
