/*
 * Defines the payment methods as enum constants. parse() turns a stored code into a constant and
 * falls back to a caller-supplied default. getName() maps each constant to a localized label from
 * the app's string resources.
 */
package data;

import android.content.res.Resources;

import com.mayer.esale3.R;

public enum PaymentType {

    // Constant names are the codes that parse() looks up by name
    G, P, K, C, B, Z, S;

    /**
     * Null, empty and unrecognized codes all return def. Lookup goes through valueOf, which is
     * case-sensitive, so "g" also yields def.
     */
    public static PaymentType parse(String name, PaymentType def) {
        if (name == null || name.length() == 0) return def;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException ignore) {
            return def;
        }
    }

    public String getName(Resources resources) {
        switch (this) {
            case G:
                return resources.getString(R.string.payment_cash);
            case P:
                return resources.getString(R.string.payment_transfer);
            case K:
                return resources.getString(R.string.payment_credit);
            case C:
                return resources.getString(R.string.payment_check);
            case B:
                return resources.getString(R.string.payment_bond);
            case Z:
                return resources.getString(R.string.payment_cod);
            case S:
                return resources.getString(R.string.payment_split);
            default:
                return null;
        }
    }
}
