package data;

import android.database.Cursor;

/**
 * Company (seller) and sales representative data from the single konfig row. The printouts name
 * some fields in more than one way; those names hold the same column.
 */
public final class CompanyInfo {
    /** Name (sprnazwa1) */ public String line1, companyLine1, name;
    /** Street (sprulica) */ public String line2, companyLine2, street;
    /** Postal code (sprkod) */ public String line3, companyLine3, postalCode;
    /** City (sprmiejscowosc) */ public String line4, companyLine4, city;
    /** Bank account (sprkonto) */ public String line5, bankAccount, bank;
    /** Registry number (sprkrs) */ public String line6, registryNumber, cro;
    /** Tax number (sprnip) */ public String line7, taxNumber;
    /** Phone (sprtelefon) */ public String phone;
    /** E-mail (spremail) */ public String email;
    /** Representative id (akwid) */ public String representativeCode, representativeName;
    /** Representative name, first line (akwnazwa1); signs as issuer */ public String representativeLine1, issuerName;
    /** Representative name, second line (akwnazwa2) */ public String representativeLine2, receiverName;

    /** Columns read by the cursor constructor, in its order. */
    public static String getColumns() {
        // The order must match the getString indexes in the constructor; add new columns at the
        // end and read the next index.
        return "sprnazwa1, sprulica, sprkod, sprmiejscowosc, sprkonto, sprkrs, sprnip, sprtelefon, spremail, akwid, akwnazwa1, akwnazwa2";
    }

    /**
     * Reads only the current row; the cursor must already be positioned on it.
     */
    public CompanyInfo(Cursor cursor) {
        // Each alias holds the value read here; assigning one alias later leaves the others
        // unchanged.
        line1 = companyLine1 = name = cursor.getString(0);
        line2 = companyLine2 = street = cursor.getString(1);
        line3 = companyLine3 = postalCode = cursor.getString(2);
        line4 = companyLine4 = city = cursor.getString(3);
        line5 = bankAccount = bank = cursor.getString(4);
        line6 = registryNumber = cro = cursor.getString(5);
        line7 = taxNumber = cursor.getString(6);
        phone = cursor.getString(7);
        email = cursor.getString(8);
        // Both names hold akwid, so representativeName carries the id column, not akwnazwa1.
        representativeCode = representativeName = cursor.getString(9);
        representativeLine1 = issuerName = cursor.getString(10);
        representativeLine2 = receiverName = cursor.getString(11);
    }
}
