package data;

import android.database.Cursor;

/** Visit code (kody_wizyt): code and description. */
public final class CodeName {
    /** The "no code" entry at the top of the list. */
    public static final CodeName EMPTY = new CodeName(null, "");

    public String code;
    public String description;

    /**
     * Private, so EMPTY is the only instance not built from a cursor.
     */
    private CodeName(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /** Reads kod and opis, in that order. */
    public CodeName(Cursor cursor) {
        this(cursor.getString(0), cursor.getString(1));
    }

    /** The description is what the list shows. */
    @Override
    public String toString() {
        // Returns null when opis is NULL.
        return description;
    }
}
