/*
 * Loads the app's profile settings from the "profile" SharedPreferences file and exposes each one
 * as a typed getter with a fixed key and default. The constructor first reconciles that file with
 * a per-database copy, so every database file keeps its own settings while all reads go through
 * the single "profile" store. Scalar getters go through try/catch wrappers that fall back to the
 * default on any read error. List getters split a comma-separated string of codes, drop empty and
 * unparseable entries, and some then apply fallback lists or LicenseManager filters.
 * AppDatabase.getInstance() must already have a file name when an instance is constructed.
 */
package content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.mayer.esale3.R;

import app.actions.ScannerBase;
import app.io.AssetFiles;
import app.io.FileNames;
import app.io.FileUtils;
import data.AppDatabase;
import data.DocumentType;
import data.PaymentType;
import data.TypeCode;
import app.util2.LicenseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Each instance holds the SharedPreferences and Resources captured at construction; getters read
 * from prefs on every call and cache nothing themselves.
 */
public final class ProfileSettings {
    /**
     * Assigned only in the constructor, after the file sync, and never reassigned.
     */
    private SharedPreferences prefs;
    /**
     * Used only to supply localized default titles for the print-title getters.
     */
    private Resources resources;

    public ProfileSettings(Context context) {
        // Android keeps SharedPreferences XML files in shared_prefs beside the app's files
        // directory, so this is where getSharedPreferences("profile") below reads profile.xml
        // from.
        File prefsDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        File prefsFile = new File(prefsDir, "profile.xml");
        // Per-database copy, named "profile_" plus the database file name run through
        // replaceExtension with ".xml"; switching databases therefore switches which copy gets
        // loaded.
        File dbProfileFile = new File(prefsDir, "profile_" + FileNames.replaceExtension(AppDatabase.getInstance().getFileName(), ".xml"));
        // Precedence: an existing per-database copy wins, then an existing default file, then the
        // bundled asset; if the asset copy also fails, nothing is written and every getter returns
        // its default.
        if (dbProfileFile.exists()) { //If current database user settings exists
            // Placing the per-database copy at profile.xml is what makes the getSharedPreferences
            // call below see this database's values.
            FileUtils.copyFileOverwrite(dbProfileFile, prefsFile, true); //Copy database user settings over default preferences file
        } else if (prefsFile.exists()) { //If default preferences file exists
            // First use of this database: it inherits whatever settings the default file currently
            // holds.
            FileUtils.copyFileOverwrite(prefsFile, dbProfileFile, true); //Copy default preferences file to database user settings
        } else if (AssetFiles.copyAsset(context.getAssets(), "profile.xml", prefsFile)) { //If default settings asset was copied
            prefsFile.setLastModified(0); //Reset modification time of the copied file
            // The seeded defaults become this database's copy, so the next construction for the
            // same database takes the first branch.
            FileUtils.copyFileOverwrite(prefsFile, dbProfileFile, true); //Copy default settings to database user settings
        }
        // Runs after the sync so the load sees the copied file; MODE_MULTI_PROCESS makes Android
        // check the file on disk again instead of reusing a copy already cached in the process.
        this.prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        this.resources = context.getResources();
    }

    /**
     * The double getters below go through here, so they return a float widened to double. A key
     * holding a non-float value makes getFloat throw ClassCastException, which is logged and
     * answered with defaultValue.
     */
    private float getFloatPref(String key, float defaultValue) {
        try {
            return prefs.getFloat(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Same fallback as getFloatPref: a wrong-typed stored value, such as a string where an int is
     * expected, yields defaultValue instead of an exception.
     */
    private int getIntPref(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Boolean read with the same log-and-default fallback on a type mismatch.
     */
    private boolean getBooleanPref(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Returns defaultValue both when the key is missing and when the stored value is not a string;
     * a null default therefore passes through as null.
     */
    private String getStringPref(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Whitespace-only or empty values count as unset: "  " trims to "" and returns defaultValue,
     * while " Invoice " returns "Invoice". The default is returned untrimmed and must be non-null,
     * because a missing key sends it through trim().
     */
    private String getTrimmedStringPref(String key, String defaultValue) {
        String result = getStringPref(key, defaultValue).trim();
        return result.isEmpty() ? defaultValue : result;
    }

    /**
     * When the key is missing Android returns the passed default set object itself;
     * SharedPreferences requires callers not to modify a returned set.
     */
    private Set<String> getStringSetPref(String key, Set<String> defaultValue) {
        try {
            return prefs.getStringSet(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * License type 66 forces this on regardless of the stored flag, so the preference matters only
     * for other license types.
     */
    public boolean isDiscountableHistory() {
        if (LicenseManager.getInstance().isType(66)) return true;
        return getBooleanPref("discountable-history", false);
    }

    public boolean isOrderNegativeAmounts() {
        return getBooleanPref("order-negative-amounts", true);
    }

    public int getTaxNumberControl() {
        return getIntPref("tax-number-control", 0);
    }

    public boolean isDiscountablePromotional() {
        return getBooleanPref("discountable-promotional", true);
    }

    public boolean isOrderReservation() {
        return getBooleanPref("order-reservation", false);
    }

    /**
     * A missing key gives an empty list. Splitting "FK, PR ,,XX" yields "FK", "PR", "" and "XX";
     * the empty token is skipped and any token for which parse returns null is dropped, so order
     * is kept but bad codes vanish silently.
     */
    public ArrayList<DocumentType> getTaxNumberTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(6);
        String value = getStringPref("tax-number-types", null);
        if (value != null) {
            // The regex consumes whitespace only around commas, so leading or trailing spaces on
            // the whole string stay on the first or last token.
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        }
        return result;
    }

    public boolean isDocumentLeaveLock() {
        return getBooleanPref("document-leave-lock", false);
    }

    public int getOrderRealization() {
        return getIntPref("order-realization", 0);
    }

    public boolean isTaxNumberVerification() {
        return getBooleanPref("tax-number-verification", true);
    }

    /**
     * Switching on a null type throws NullPointerException. Paired types share one key, e.g. KP
     * and KPS both read min-cash-in-number; any type not listed gets 1 without a lookup.
     */
    public int getMinNumberForType(DocumentType type) {
        switch (type) {
            case KP:
            case KPS:
                return getIntPref("min-cash-in-number", 1);
            case KW:
            case KWS:
                return getIntPref("min-cash-out-number", 1);
            case DD:
                return getIntPref("min-delivery-note-number", 1);
            case DZ:
                return getIntPref("min-return-note-number", 1);
            default:
                return 1;
        }
    }

    /**
     * Integer.MIN_VALUE when unset, so callers can tell a missing key apart from a stored 0 or -1.
     */
    public int getOrderRealizationPrice() {
        return getIntPref("order-realization-price", Integer.MIN_VALUE);
    }

    public int getTradeConditionsEntity() {
        return getIntPref("trade-conditions-entity", 0);
    }

    /**
     * Starts from the configured list, or from every DocumentType when the key is absent, then
     * always strips four types and every type whose license feature is missing, so the result can
     * be smaller than what is stored.
     */
    public ArrayList<DocumentType> getDocumentTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(20);
        String value = getStringPref("document-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        } else {
            // A missing key means all enum constants in declaration order, before the removals
            // below.
            Collections.addAll(result, DocumentType.values());
        }
        // These four are removed even when listed explicitly; remove(Object) drops the first
        // occurrence only, whereas removeAll below drops every occurrence.
        result.remove(DocumentType.ZAM);
        result.remove(DocumentType.OFE);
        result.remove(DocumentType.REK);
        result.remove(DocumentType.INN);
        //Drop types whose feature is not licensed
        LicenseManager licenseManager = LicenseManager.getInstance();
        // Each check tests a separate feature number; e.g. without feature 8 the KP, KPS, KW and
        // KWS entries disappear even if the preference lists them. The checks are independent, so
        // several groups can be removed together.
        if (!licenseManager.hasFeature(1))
            result.removeAll(Arrays.asList(DocumentType.ZA));
        if (!licenseManager.hasFeature(2))
            result.removeAll(Arrays.asList(DocumentType.FK, DocumentType.PR, DocumentType.ZP));
        if (!licenseManager.hasFeature(4))
            result.removeAll(Arrays.asList(DocumentType.DD, DocumentType.DZ, DocumentType.DDZ, DocumentType.MP, DocumentType.MW,
                DocumentType.LI));
        if (!licenseManager.hasFeature(8))
            result.removeAll(Arrays.asList(DocumentType.KP, DocumentType.KPS, DocumentType.KW, DocumentType.KWS));
        if (!licenseManager.hasFeature(16))
            result.removeAll(Arrays.asList(DocumentType.PO, DocumentType.WO, DocumentType.WPO));
        if (!licenseManager.hasFeature(32))
            result.removeAll(Arrays.asList(DocumentType.WIZ, DocumentType.WG));
        if (!licenseManager.hasFeature(64))
            result.removeAll(Arrays.asList(DocumentType.IN));
        return result;
    }

    public boolean isOrderReservationRemoval() {
        return getBooleanPref("order-reservation-removal", false);
    }

    /**
     * A missing key falls back to "MP,MW,ZP", giving up to the three types MP, MW and ZP; unlike
     * getDocumentTypes, no license filtering is applied.
     */
    public ArrayList<DocumentType> getWarehouseQuickDocumentTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(20);
        for (String input : getStringPref("warehousde-quick-document-types", "MP,MW,ZP").split("\\s*[,]\\s*")) {
            if (TextUtils.isEmpty(input)) continue;
            DocumentType type = DocumentType.parse(input, null);
            if (type != null) result.add(type);
        }
        return result;
    }

    /**
     * A missing key makes every DocumentType editable; a stored empty string instead splits to a
     * single empty token, which is skipped, so nothing is editable.
     */
    public ArrayList<DocumentType> getEditableTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(20);
        String value = getStringPref("editable-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        } else {
            Collections.addAll(result, DocumentType.values());
        }
        return result;
    }

    public int getPackageEditLock() {
        return getIntPref("package-edit-lock", 0);
    }

    public boolean isZeroPrice() {
        return getBooleanPref("zero-price", false);
    }

    public boolean isEditableId() {
        return getBooleanPref("editable-id", false);
    }

    public String getPayerTagField() {
        return getStringPref("payer-tag-field", null);
    }

    public boolean isEditableTaskId() {
        return getBooleanPref("editable-task-id", false);
    }

    /**
     * A missing key yields G, P and K in that order; a stored value keeps its written order, and a
     * repeated code is added twice.
     */
    public ArrayList<PaymentType> getPaymentTypes() {
        ArrayList<PaymentType> result = new ArrayList<>(6);
        String value = getStringPref("payment-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                PaymentType type = PaymentType.parse(input, null);
                if (type != null) result.add(type);
            }
        } else {
            Collections.addAll(result, PaymentType.G, PaymentType.P, PaymentType.K);
        }
        return result;
    }

    /**
     * Unlike getDocumentTypes there is no all-types fallback: a missing key gives an empty list.
     */
    public ArrayList<DocumentType> getFeatureTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(6);
        String value = getStringPref("feature-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        }
        return result;
    }

    /**
     * The "" default splits to one empty token, so a missing key yields an empty list without a
     * null check.
     */
    public ArrayList<DocumentType> getPhotoHeaderTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(20);
        for (String input : getStringPref("photo-header-types", "").split("\\s*[,]\\s*")) {
            if (TextUtils.isEmpty(input)) continue;
            DocumentType type = DocumentType.parse(input, null);
            if (type != null) result.add(type);
        }
        return result;
    }

    public boolean isFiscalControl() {
        return getBooleanPref("fiscal-control", false);
    }

    public boolean isPreserveSent() {
        return getBooleanPref("preserve-sent", false);
    }

    /**
     * Parsed like the other lists, then cleared entirely when the license feature bit tested below
     * is absent, so without it the result is always empty.
     */
    public ArrayList<DocumentType> getFiscalTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(6);
        String value = getStringPref("fiscal-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                // A stored type that is not fiscal printable is skipped in the same way as an
                // unparseable code.
                if (type != null && type.isFiscalPrintable()) result.add(type);
            }
        } else {
            // The fallback for a missing key is added without the isFiscalPrintable filter applied
            // to stored entries.
            Collections.addAll(result, DocumentType.PR);
        }
        if (!LicenseManager.getInstance().hasFeatureBit(131072)) result.clear(); //Reset on missing license
        return result;
    }

    public boolean isPrintGasConversion() {
        return getBooleanPref("print-gas-conversion", false);
    }

    public String getFiscalField() {
        return getStringPref("fiscal-field", "id");
    }

    /**
     * Positive infinity when unset, so every finite amount compares below the threshold.
     */
    public float getPrintSplitPaymentThreshold() {
        return getFloatPref("print-split-payment-threshold", Float.POSITIVE_INFINITY);
    }

    public String getPrintTitleCashPayment() {
        // Blank or missing titles fall back to the localized resource string; the resource is
        // looked up on every call, even when the preference is set, because the argument is
        // evaluated first.
        return getTrimmedStringPref("print-title-cash-payment", resources.getString(R.string.print_title_cash_payment));
    }

    public boolean isForceCashPaymentReceipt() {
        return getBooleanPref("force-cash-payment-receipt", false);
    }

    public String getPrintTitleCashReceipt() {
        return getTrimmedStringPref("print-title-cash-receipt", resources.getString(R.string.print_title_cash_receipt));
    }

    /**
     * The "PR" default means a missing key gives a single PR entry, while a stored empty string
     * gives an empty list.
     */
    public ArrayList<DocumentType> getFormalTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(1);
        String value = getStringPref("formal-types", "PR");
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        }
        return result;
    }

    public String getPrintTitleDeliveryNote() {
        return getTrimmedStringPref("print-title-delivery-note", resources.getString(R.string.print_title_delivery_note));
    }

    public boolean isGpsTagging() {
        // The license bit is checked first, so without it the stored flag is ignored and the
        // result is false.
        if (!LicenseManager.getInstance().hasFeatureBit(1048576)) return false; //Check license
        return getBooleanPref("gps-tagging", false);
    }

    public String getPrintTitleFreebieDeliveryNote() {
        return getTrimmedStringPref("print-title-freebie-delivery-note", resources.getString(R.string.print_title_freebie_delivery_note));
    }

    /**
     * A missing key yields PR, PO, WO and WPO; a stored value replaces this list entirely.
     */
    public ArrayList<DocumentType> getGrossTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(6);
        String value = getStringPref("gross-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        } else {
            Collections.addAll(result, DocumentType.PR, DocumentType.PO, DocumentType.WO, DocumentType.WPO);
        }
        return result;
    }

    public String getPrintTitleInventoryReceipt() {
        return getTrimmedStringPref("print-title-inventory-receipt", resources.getString(R.string.print_title_inventory_receipt));
    }

    public boolean isHistoricalPriceDefault() {
        return getBooleanPref("historical-price-default", false);
    }

    public String getPrintTitleInventoryTransfer() {
        return getTrimmedStringPref("print-title-inventory-transfer", resources.getString(R.string.print_title_inventory_transfer));
    }

    /**
     * Same empty-default parsing as getPhotoHeaderTypes: a missing key gives an empty list.
     */
    public ArrayList<DocumentType> getHistoryQuickDocumentTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(20);
        for (String input : getStringPref("history-quick-document-types", "").split("\\s*[,]\\s*")) {
            if (TextUtils.isEmpty(input)) continue;
            DocumentType type = DocumentType.parse(input, null);
            if (type != null) result.add(type);
        }
        return result;
    }

    public String getPrintTitleInvoice() {
        return getTrimmedStringPref("print-title-invoice", resources.getString(R.string.print_title_invoice));
    }

    public boolean isInstantCashPayment() {
        return getBooleanPref("instant-cash-payment", false);
    }

    public String getPrintTitleInvoiceMore() {
        return getTrimmedStringPref("print-title-invoice-more", resources.getString(R.string.print_title_invoice_more));
    }

    public String getPrintTitleOrder() {
        return getTrimmedStringPref("print-title-order", resources.getString(R.string.print_title_order));
    }

    public boolean isIntegerAmounts() {
        return getBooleanPref("integer-amounts", false);
    }

    public String getPrintTitlePackageDelivery() {
        return getTrimmedStringPref("print-title-package-delivery", resources.getString(R.string.print_title_package_delivery));
    }

    /**
     * Integer.MIN_VALUE marks an unset key, as in getOrderRealizationPrice.
     */
    public int getItemDisplayPriceNumber() {
        return getIntPref("item-display-price-number", Integer.MIN_VALUE);
    }

    public String getPrintTitlePackageReceipt() {
        return getTrimmedStringPref("print-title-package-receipt", resources.getString(R.string.print_title_package_receipt));
    }

    public String getItemTagField() {
        return getStringPref("item-tag-field", null);
    }

    public String getPrintTitlePhysicalInventory() {
        return getTrimmedStringPref("print-title-physical-inventoryt", resources.getString(R.string.print_title_physical_inventory));
    }

    public int getLimitControl() {
        return getIntPref("limit-control", 1);
    }

    public String getPrintTitleReceipt() {
        return getTrimmedStringPref("print-title-receipt", resources.getString(R.string.print_title_receipt));
    }

    public int getLoopPrinting() {
        return getIntPref("loop-printing", 0);
    }

    public String getPrintTitleReceiptFiscal() {
        return getTrimmedStringPref("print-title-receipt-fiscal", resources.getString(R.string.print_title_receipt_fiscal));
    }

    /**
     * License type 66 overrides the stored value with 24; otherwise a missing key gives -1.
     */
    public int getAccessType() {
        if (LicenseManager.getInstance().isType(66)) return 24;
        return getIntPref("access-type", -1);
    }

    public boolean isMarginControl() {
        return getBooleanPref("margin-control", false);
    }

    public String getPrintTitleReceiptFiscalMore() {
        return getTrimmedStringPref("print-title-receipt-fiscal-more", resources.getString(R.string.print_title_receipt_fiscal_more));
    }

    /**
     * No fallback list: a missing key gives an empty list.
     */
    public ArrayList<DocumentType> getAgreementTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(6);
        String value = getStringPref("agreement-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        }
        return result;
    }

    public boolean isMarginControlLock() {
        return getBooleanPref("margin-control-lock", true);
    }

    public String getPrintTitleReturnNote() {
        return getTrimmedStringPref("print-title-return-note", resources.getString(R.string.print_title_return_note));
    }

    public int getAmountEditLock() {
        return getIntPref("amount-edit-lock", 0);
    }

    public int getMargin() {
        return getIntPref("margin", 0);
    }

    public String getPrintTitleScrapReport() {
        return getTrimmedStringPref("print-title-scrap-report", resources.getString(R.string.print_title_scrap_report));
    }

    public boolean isBarcodeMetaInclusive() {
        return getBooleanPref("barcode-meta-inclusive", false);
    }

    /**
     * Stored as a float and widened to double, so a stored 12.3 comes back as 12.300000190734863;
     * a missing key gives 100.
     */
    public double getMaxDiscount() {
        return getFloatPref("max-discount", 100);
    }

    public String getPrintTitleStockRequisition() {
        return getTrimmedStringPref("print-title-stock-requisition", resources.getString(R.string.print_title_stock_requisition));
    }

    /**
     * Falls back to ScannerBase.knownPatterns itself when the key is absent, so that shared set is
     * what callers receive.
     */
    public Set<String> getBarcodeMetaPatterns() {
        return getStringSetPref("barcode-meta-patterns", ScannerBase.knownPatterns);
    }

    public int getMaxItems() {
        return getIntPref("max-items", 0);
    }

    /**
     * A missing key gives an empty list; the capacity of 2 is only an initial size hint.
     */
    public ArrayList<DocumentType> getPrintoutTypesFk() {
        ArrayList<DocumentType> result = new ArrayList<>(2);
        String value = getStringPref("printout-types-fk", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        }
        return result;
    }

    public boolean isBlockFiscalReprint() {
        return getBooleanPref("block-fiscal-reprint", false);
    }

    /**
     * A missing key gives positive infinity, which widens to Double.POSITIVE_INFINITY, so every
     * finite value compares below it.
     */
    public double getMaxLimit() {
        return getFloatPref("max-limit", Float.POSITIVE_INFINITY);
    }

    public boolean isPrioritizedDiscounts() {
        return getBooleanPref("prioritized-discounts", false);
    }

    public int getMaxLimitTerm() {
        return getIntPref("max-limit-term", -1);
    }

    /**
     * Parsed like the other type lists, then cleared entirely when license bit 524288 is missing,
     * so the preference takes effect only with that license.
     */
    public ArrayList<DocumentType> getPromotionalTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(6);
        String value = getStringPref("promotional-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        }
        if (!LicenseManager.getInstance().hasFeatureBit(524288)) result.clear(); //Reset on missing license
        return result;
    }

    public String getBuyerTagField() {
        return getStringPref("buyer-tag-field", null);
    }

    public int getMaxPaymentTerm() {
        return getIntPref("max-payment-term", -1);
    }

    public boolean isPriceControl() {
        return getBooleanPref("price-control", false);
    }

    public int getClientAccessType() {
        return getIntPref("client-access-type", -1);
    }

    public int getMaxReceiveDays() {
        return getIntPref("max-receive-days", -1);
    }

    /**
     * Reads the same "price-control" key as isPriceControl; the two differ only when the key is
     * absent, false there and true here.
     */
    public boolean isPriceControlDefaultOn() {
        return getBooleanPref("price-control", true);
    }

    public int getClientControl() {
        return getIntPref("client-control", 0);
    }

    public int getMaxSendDays() {
        return getIntPref("max-send-days", -1);
    }

    public boolean isAmountReservation() {
        return getBooleanPref("amount-reservation", true);
    }

    public boolean isClientCreation() {
        return getBooleanPref("client-creation", true);
    }

    public int getMaxSendDocuments() {
        return getIntPref("max-send-documents", 0);
    }

    public boolean isQuickSale() {
        return getBooleanPref("quick-sale", true);
    }

    public int getClientEdit() {
        return getIntPref("client-edit", 1);
    }

    public int getMaxSettlements() {
        return getIntPref("max-settlements", 1);
    }

    public boolean isRealDiscounts() {
        return getBooleanPref("real-discounts", false);
    }

    public String getClientIdField() {
        return getStringPref("client-id-field", null);
    }

    public String getMerchIdField() {
        return getStringPref("merch-id-field", null);
    }

    /**
     * A missing key yields FK, PR and DD.
     */
    public ArrayList<DocumentType> getRealizationTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(3);
        String value = getStringPref("realization-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        } else {
            Collections.addAll(result, DocumentType.FK, DocumentType.PR, DocumentType.DD);
        }
        return result;
    }

    public int getClientLockType() {
        return getIntPref("client-lock-type", 2);
    }

    public String getMerchMessageField() {
        return getStringPref("merch-message-field", null);
    }

    /**
     * A missing key makes every DocumentType removable; an empty stored value makes none
     * removable.
     */
    public ArrayList<DocumentType> getRemovableTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(20);
        String value = getStringPref("removable-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        } else {
            Collections.addAll(result, DocumentType.values());
        }
        return result;
    }

    public String getClientMessageField() {
        return getStringPref("client-message-field", null);
    }

    public String getMerchPhotoField() {
        return getStringPref("merch-photo-field", "id");
    }

    public boolean isRequireClientGroup() {
        return getBooleanPref("require-client-group", false);
    }

    public int getClientPrintedNames() {
        return getIntPref("client-printed-names", 0);
    }

    public int getMerchandisePrintedNames() {
        return getIntPref("merchandise-printed-names", 1);
    }

    public boolean isRequireClientTrace() {
        return getBooleanPref("require-client-trace", false);
    }

    /**
     * A missing key parses the fifteen-code default with the same split, keeping the written
     * order.
     */
    public ArrayList<DocumentType> getClientQuickDocumentTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(20);
        for (String input : getStringPref("client-quick-document-types", "ZA,FK,PR,DD,DZ,DDZ,PO,WO,WPO,KP,KPS,KW,KWS,WG,WIZ")
                .split("\\s*[,]\\s*")) {
            if (TextUtils.isEmpty(input)) continue;
            DocumentType type = DocumentType.parse(input, null);
            if (type != null) result.add(type);
        }
        return result;
    }

    /**
     * Returns "" rather than null when unset.
     */
    public String getMerchandiseQuickDocumentClient() {
        return getStringPref("merchandise-quick-document-client", "");
    }

    /**
     * A missing key yields ZA, FK, PR, DD, DZ and DDZ.
     */
    public ArrayList<DocumentType> getServiceTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(6);
        String value = getStringPref("service-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        } else {
            Collections.addAll(result, DocumentType.ZA, DocumentType.FK, DocumentType.PR, DocumentType.DD, DocumentType.DZ,
                DocumentType.DDZ);
        }
        return result;
    }

    public String getClientTagField() {
        return getStringPref("client-tag-field", null);
    }

    public ArrayList<DocumentType> getMerchandiseQuickDocumentTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(20);
        for (String input : getStringPref("merchandise-quick-document-types", "").split("\\s*[,]\\s*")) {
            if (TextUtils.isEmpty(input)) continue;
            DocumentType type = DocumentType.parse(input, null);
            if (type != null) result.add(type);
        }
        return result;
    }

    public boolean isShowPayerAccounts() {
        return getBooleanPref("show-payer-accounts", false);
    }

    /**
     * Lowercasing with Locale.US keeps keys stable on devices whose locale changes letter case,
     * e.g. Turkish; "Klienci" becomes key "color-column-klienci". A stored value overrides the
     * built-in expression.
     */
    public String getColorColumn(String table) {
        if (table == null) throw new IllegalArgumentException("Table is null");
        table = table.toLowerCase(Locale.US);
        // The default expression is built on every call, even when a stored value exists, and for
        // a table with no built-in expression a missing key returns null.
        return getStringPref("color-column-" + table, getDefaultColorExpression(table));
    }

    public int getMileageControl() {
        return getIntPref("mileage-control", 0);
    }

    public boolean isShowPayerHistory() {
        return getBooleanPref("show-payer-history", false);
    }

    public double getDefaultAmount() {
        return getFloatPref("default-amount", 0);
    }

    /**
     * Negative infinity when unset, so every finite discount compares above the minimum.
     */
    public double getMinDiscount() {
        return getFloatPref("min-discount", Float.NEGATIVE_INFINITY);
    }

    public boolean isShowPromotional() {
        return getBooleanPref("show-promotional", false);
    }

    /**
     * Returns an SQL CASE expression that yields a colour string or NULL per row; the first
     * matching WHEN wins, so for towary a new row gets the new colour even when out of stock.
     * Unknown tables fall through the switch to null.
     */
    public String getDefaultColorExpression(String table) {
        if (table == null) throw new IllegalArgumentException("Table is null");
        // Lowercased here as well because this public method can be called directly, not only
        // through getColorColumn.
        table = table.toLowerCase(Locale.US);
        // A string switch compares with equals, so matching depends on the lowercasing above; a
        // null table never reaches it because of the check.
        switch (table) {
            case "klienci": //Clients
                return "CASE WHEN blokada THEN '#CC0000' " //Locked
                    + "WHEN limitdlugu > 0 AND dlug >= limitdlugu THEN '#FF8800' " //Debt limit exceeded
                    + "WHEN nowy THEN '#0099CC' ELSE NULL END";
            case "magazyny": //Warehouses
                return "CASE WHEN blokada THEN '#CC0000' ELSE NULL END";
            case "towary": //Merchandise
                return "CASE WHEN nowy THEN '#0000FF' " //New
                    + "WHEN blokada THEN '#CC0000' " //Locked
                    + "WHEN stan <= 0 THEN '#808080' " //Out of stock
                    + "WHEN promocja THEN '#669900' ELSE NULL END";
            case "zadania": //Tasks
                return "CASE WHEN nowe THEN '#0099CC' ELSE NULL END"; //New
            case "plan": //Plan
                // Rows whose status is 1 or 2 get '#808080'; any other status gets no colour.
                return "CASE WHEN status IN (1, 2) "
                    + "THEN '#808080' ELSE NULL END";
            case "rozrachunki": //Balances
                // SQLite accepts == as equality; the paid check comes first, so a fully paid
                // overdue balance still gets the paid colour rather than the overdue one.
                return "CASE WHEN dozaplaty == 0 THEN '#808080' " //Paid
                    + "WHEN dnipoterminie > 0 THEN '#CC0000' " //Term overdue
                    + "WHEN nowy THEN '#0099CC' ELSE NULL END"; //New
            case "dokumenty": //Documents
                // flagi & 9 is true whenever any of the tested bits is set, since SQLite treats a
                // nonzero integer as true; such rows take this colour even if created before
                // today.
                return "CASE WHEN flagi & 9 THEN '#808080' "
                    + "WHEN date(utworzony) < CURRENT_DATE THEN '#FF8800' ELSE NULL END"; //Before today
        }
        return null;
    }

    public double getMinMargin() {
        return getFloatPref("min-margin", Float.NEGATIVE_INFINITY);
    }

    public boolean isDepositNegativeAmounts() {
        return getBooleanPref("deposit-negative-amounts", false);
    }

    /**
     * Negative infinity when unset, so any finite order value passes a greater-or-equal
     * comparison.
     */
    public double getMinOrderValue() {
        return getFloatPref("min-order-value", Float.NEGATIVE_INFINITY);
    }

    public boolean isDepositReservation() {
        return getBooleanPref("deposit-reservation", true);
    }

    public boolean isMinPriceControl() {
        return getBooleanPref("min-price-control", false);
    }

    public boolean isDiscountControl() {
        return getBooleanPref("discount-control", false);
    }

    public boolean isMinPriceControlLock() {
        return getBooleanPref("min-price-control-lock", true);
    }

    /**
     * No fallback: a missing key gives an empty list.
     */
    public ArrayList<DocumentType> getSuspendedTypes() {
        ArrayList<DocumentType> result = new ArrayList<>(6);
        String value = getStringPref("suspended-types", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                DocumentType type = DocumentType.parse(input, null);
                if (type != null) result.add(type);
            }
        }
        return result;
    }

    public boolean isDiscountControlLock() {
        return getBooleanPref("discount-control-lock", true);
    }

    public int getModulesAccessType() {
        return getIntPref("modules-access-type", -1);
    }

    public boolean isTaskCreation() {
        return getBooleanPref("task-creation", false);
    }

    /**
     * A missing key yields every TypeCode in declaration order; a stored value sets both which
     * codes apply and their order, and a repeated code appears twice.
     */
    public ArrayList<TypeCode> getDiscountSequence() {
        ArrayList<TypeCode> result = new ArrayList<>(50);
        String value = getStringPref("discount-sequence", null);
        if (value != null) {
            for (String input : value.split("\\s*[,]\\s*")) {
                if (TextUtils.isEmpty(input)) continue;
                TypeCode type = TypeCode.parse(input, null);
                if (type != null) result.add(type);
            }
        } else {
            Collections.addAll(result, TypeCode.values());
        }
        return result;
    }

    public boolean isNegativeAmounts() {
        return getBooleanPref("negative-amounts", false);
    }

    public int getTaskEdit() {
        return getIntPref("task-edit", 1);
    }
}
