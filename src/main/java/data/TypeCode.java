/*
 * Lists type codes whose first letter names a subtype (C, U or R) and whose remaining letters name
 * a base type, and maps each code to that pair. parse turns a string into a constant by exact
 * name, with a fallback; getBaseType and getSubType switch over every constant, and RankedRecord's
 * TypeCode constructor calls both.
 */
package data;

public enum TypeCode {
    /**
     * Every code but RK is C, U or R followed by a base-type name; only CT uses bare T, and RK is
     * the only code for bare K.
     */
    CT, CKT, CWKT, CKWT, CWKWT,
    UKT, UWKT, UKWT, UWKWT,
    RKT, RWKT, RKWT, RWKWT,
    CGKT, CWGKT, CGKWT, CWGKWT,
    UGKT, UWGKT, UGKWT, UWGKWT,
    RGKT, RWGKT, RGKWT, RWGKWT,
    CKGT, CWKGT, CKWGT, CWKWGT,
    UKGT, UWKGT, UKWGT, UWKWGT,
    RKGT, RWKGT, RKWGT, RWKWGT,
    CGKGT, CWGKGT, CGKWGT, CWGKWGT,
    UGKGT, UWGKGT, UGKWGT, UWGKWGT,
    RGKGT, RWGKGT, RGKWGT, RWGKWGT,
    RK;

    /**
     * Null or empty input returns defaultValue as given, even if it is null.
     */
    public static TypeCode parse(String s, TypeCode defaultValue) {
        if (s == null || s.length() == 0)
            return defaultValue;

        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
            // which falls back to the default; for example, "CKT" gives CKT but "ckt" gives
            // defaultValue.
            return valueOf(s);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * K and T are bare types; the W variants are what RankedRecord picks when keyName or label is
     * empty.
     */
    public static enum BaseType {
        K, T,
        KT, WKT, KWT, WKWT,
        GKT, WGKT, GKWT, WGKWT,
        KGT, WKGT, KWGT, WKWGT,
        GKGT, WGKGT, GKWGT, WGKWGT,
    }

    public static  enum SubType {C, R, U}

    /**
     * Returns the base type named by the code without its first letter; for example, UWGKT gives
     * WGKT and RK gives K.
     */
    public BaseType getBaseType() {
        switch (this) {
            case CT:
                return BaseType.T;
            case CKT:
            case RKT:
            case UKT:
                return BaseType.KT;
            case CKWT:
            case RKWT:
            case UKWT:
                return BaseType.KWT;
            case CWKT:
            case RWKT:
            case UWKT:
                return BaseType.WKT;
            case CWKWT:
            case RWKWT:
            case UWKWT:
                return BaseType.WKWT;
            case CGKT:
            case RGKT:
            case UGKT:
                return BaseType.GKT;
            case CGKWT:
            case RGKWT:
            case UGKWT:
                return BaseType.GKWT;
            case CWGKT:
            case RWGKT:
            case UWGKT:
                return BaseType.WGKT;
            case CWGKWT:
            case RWGKWT:
            case UWGKWT:
                return BaseType.WGKWT;
            case CKGT:
            case RKGT:
            case UKGT:
                return BaseType.KGT;
            case CWKGT:
            case RWKGT:
            case UWKGT:
                return BaseType.WKGT;
            case CKWGT:
            case RKWGT:
            case UKWGT:
                return BaseType.KWGT;
            case CWKWGT:
            case RWKWGT:
            case UWKWGT:
                return BaseType.WKWGT;
            case CGKGT:
            case RGKGT:
            case UGKGT:
                return BaseType.GKGT;
            case CGKWGT:
            case RGKWGT:
            case UGKWGT:
                return BaseType.GKWGT;
            case CWGKGT:
            case RWGKGT:
            case UWGKGT:
                return BaseType.WGKGT;
            case CWGKWGT:
            case RWGKWGT:
            case UWGKWGT:
                return BaseType.WGKWGT;
            case RK:
                return BaseType.K;
        }
        // Every constant has a case above, so null comes back only if a constant is added without
        // one.
        return null;
    }

    /**
     * Returns the subtype named by the code's first letter; for example, RK gives R.
     */
    public SubType getSubType() {
        switch (this) {
            case CT:
            case CKT:
            case CKWT:
            case CWKT:
            case CWKWT:
            case CGKT:
            case CGKWT:
            case CWGKT:
            case CWGKWT:
            case CKGT:
            case CKWGT:
            case CWKGT:
            case CWKWGT:
            case CGKGT:
            case CGKWGT:
            case CWGKGT:
            case CWGKWGT:
                return SubType.C;

            case UKT:
            case UKWT:
            case UWKT:
            case UWKWT:
            case UGKT:
            case UGKWT:
            case UWGKT:
            case UWGKWT:
            case UKGT:
            case UKWGT:
            case UWKGT:
            case UWKWGT:
            case UGKGT:
            case UGKWGT:
            case UWGKGT:
            case UWGKWGT:
                return SubType.U;

            case RK:
            case RKT:
            case RKWT:
            case RWKT:
            case RWKWT:
            case RGKT:
            case RGKWT:
            case RWGKT:
            case RWGKWT:
            case RKGT:
            case RKWGT:
            case RWKGT:
            case RWKWGT:
            case RGKGT:
            case RGKWGT:
            case RWGKGT:
            case RWGKWGT:
                return SubType.R;
        }

        // As in getBaseType, null is reached only for a constant missing from the cases.
        return null;
    }
}
