package data;

import android.database.Cursor;

/** Magazyn */
public final class Warehouse extends NamedEntity {

    /** Reads a magazyny row: _id, id, skrot, nazwa1, nazwa2, adres, kod, miejscowosc, blokada. */
    public Warehouse(Cursor cursor) {
        // Columns are read by position, so the query must return them in the order listed above.
        timestamp = cursor.getLong(0);
        code = cursor.getString(1);
        tag = cursor.getString(2);
        text = cursor.getString(3);
        note = cursor.getString(4);
        // As for clients, enabled holds blokada.
        enabled = cursor.getInt(8) != 0;
    }
}
