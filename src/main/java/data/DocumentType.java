package data;

import android.content.res.Resources;

import content.ProfileSettings;

import java.util.Locale;

/**
 * Document types. toString() gives the code stored in dokumenty.typ and used in konfig column
 * names (nr&lt;code&gt;, sr&lt;code&gt;, sz&lt;code&gt;).
 * <p>
 * The order is binding: DocumentSession.splitByType and DocumentHeaderFragment switch on
 * ordinal() (ZA 0, FK 1, PR 2, DD 4, DZ 5, DDZ 6, PO 14, WO 15, WPO 16, WG 18), and ExchangeClient
 * stores the ordinal in the preferences.
 */
public enum DocumentType {
    /**
     * New types go after INN; inserting one shifts the ordinals that the switches and the stored
     * preference depend on.
     */
    ZA, FK, PR, WIZ, DD, DZ, DDZ, MP, MW, ZP, LI, IN, KP, KW, PO, WO, WPO, KPS, WG, KWS,
    ZAM, OFE, REK, INN;

    /** Returns the type with the given code, or defaultType for null or an unknown code. */
    public static DocumentType parse(String code, DocumentType defaultType) {
        // valueOf throws NullPointerException on null rather than IllegalArgumentException, so
        // null is handled before it.
        if (code == null) return defaultType;
        try {
            // The match is exact and case-sensitive: "fk" or " FK" gives defaultType.
            return valueOf(code);
        } catch (IllegalArgumentException e) {
            return defaultType;
        }
    }

    /** Name from the string resource document_type_&lt;code&gt;. */
    public String getName(Resources resources) {
        return getString(resources, "document_type_");
    }

    /** With withCode the name starts with the code and a space ("FK Invoice"). */
    public String getName(Resources resources, boolean withCode) {
        return withCode ? name() + " " + getName(resources) : getName(resources);
    }

    /** Prefix for document numbers (%T), from the string resource document_prefix_&lt;code&gt;. */
    public String getPrefix(Resources resources) {
        return getString(resources, "document_prefix_");
    }

    private String getString(Resources resources, String prefix) {
        // Resources of the app package com.mayer.esale3 (strings_types.xml).
        int id = resources.getIdentifier(prefix + name().toLowerCase(Locale.US), "string", "com.mayer.esale3");
        // getIdentifier returns 0 for a missing resource; the bare code then serves as the name or
        // prefix.
        return id != 0 ? resources.getString(id) : name();
    }

    /** KPS and KWS number with KP and KW; the split types DDZ and WPO with DD and WO. */
    public DocumentType getBaseType() {
        switch (this) {
            case KPS: return KP;
            case KWS: return KW;
            case DDZ: return DD;
            case WPO: return WO;
            default: return this;
        }
    }

    /**
     * Cash documents; they have no lines (see isValueType).
     */
    public boolean isCashType() {
        return this == KP || this == KW || this == KPS || this == KWS;
    }

    /** Types with lines. */
    public boolean isValueType() {
        // Every type but the cash types and WIZ, so a new type has lines unless it is excluded
        // here.
        return !isCashType() && this != WIZ;
    }

    public boolean isSellingType() {
        return this == ZA || this == FK || this == PR || this == DD || this == DZ || this == DDZ;
    }

    /** Types whose primary party is a warehouse. */
    public boolean isWarehouseType() {
        return this == MP || this == MW || this == ZP || this == LI || this == IN;
    }

    /** Returnable packages (kaucje). */
    public boolean isDepositType() {
        return this == PO || this == WO || this == WPO;
    }

    /** Types with a payment (typplat, dniplat, kasa): they create a receivable. */
    public boolean isPayableType() {
        return this == FK || this == PR || this == DD || this == DZ || this == DDZ || isDepositType();
    }

    /**
     * Types that take money: the payable ones and the cash documents.
     */
    public boolean hasCash() {
        return isPayableType() || isCashType();
    }

    /** Lines priced at the purchase price and printed without prices. */
    public boolean isQuantityBased() {
        return this == MP || this == MW || this == ZP || this == LI || this == IN || this == WG;
    }

    /** Types that are split before they are saved, so they have no number of their own. */
    public boolean isVirtual() {
        return this == DDZ || this == WPO;
    }

    public boolean hasPayer() {
        return isSellingType() || isDepositType();
    }

    /**
     * The same types as hasPayer.
     */
    public boolean hasBuyer() {
        return hasPayer();
    }

    /** Types that need a party (LI and IN have none). */
    public boolean hasEntity() {
        return this != LI && this != IN;
    }

    /** Types checked against the debt and overdue limits. */
    public boolean hasLimits() {
        return this == ZA || this == FK || this == PR || this == DD || this == DDZ || this == KW || this == KWS;
    }

    /**
     * The same types as isSellingType.
     */
    public boolean hasHistory() {
        return isSellingType();
    }

    /** Types kept in repozytorium for the sales summary. */
    public boolean hasRepository() {
        return this == ZA || this == FK || this == PR || this == DD || this == DZ || isCashType()
                || this == MP || this == MW;
    }

    /** Deposit types are always calculated from gross prices. */
    public boolean hasPermanentCalculationType() {
        return isDepositType();
    }

    /** Types whose type can be changed to another one (ZA, FK, PR, DD, DDZ). */
    public boolean isChangableType() {
        return this == ZA || this == FK || this == PR || this == DD || this == DDZ;
    }

    /** FK can take over DD documents (collective invoice). */
    public boolean hasLinkedDocuments() {
        return this == FK;
    }

    /** A feature with requirement 2 is mandatory on documents that move goods. */
    public boolean hasStrictFeatures() {
        // ZA and ZP are excluded, and the cash types and WIZ never qualify.
        return isValueType() && this != ZA && this != ZP;
    }

    /** Types the fiscal print job handles. */
    public boolean isFiscalPrintable() {
        return this == FK || this == PR || this == WO || this == PO || isCashType();
    }

    /** Types with a printout title. */
    public boolean isPrintable() {
        return this != WIZ && !isVirtual() && this != ZAM && this != OFE && this != REK && this != INN;
    }

    /** Whether saving the type moves stock. */
    public boolean isChangingQuantities(ProfileSettings settings) {
        switch (this) {
            case ZA:
                return settings.isOrderReservation();
            case PO: case WO: case WPO:
                return settings.isDepositReservation();
            case FK: case PR: case DD: case DZ: case DDZ: case WG:
                return settings.isAmountReservation();
            // These move stock whatever the profile settings.
            case MP: case MW: case LI: case IN:
                return true;
            default:
                // WIZ, ZP, the cash types, ZAM, OFE, REK and INN.
                return false;
        }
    }

    /** Whether outgoing quantities are limited by stock. */
    public boolean hasLimitedQuantities(ProfileSettings settings) {
        switch (this) {
            case ZA:
                return !settings.isOrderNegativeAmounts();
            case WO: case WPO:
                return !settings.isDepositNegativeAmounts();
            case FK: case PR: case DD: case DDZ: case MW: case LI: case WG:
                return !settings.isNegativeAmounts();
            default:
                // MP, DZ, IN, PO, ZP and the remaining types are never limited; DZ may move stock
                // (isChangingQuantities) yet is never limited here.
                return false;
        }
    }
}
