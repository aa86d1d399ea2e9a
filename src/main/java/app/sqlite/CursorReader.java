package app.sqlite;

import android.database.Cursor;

import java.math.BigDecimal;

public final class CursorReader {

  /**
   * The value of a column as text: integers as they are, reals in plain notation (no exponent),
   * everything else as the cursor gives it.
   */
  public static String readValue(Cursor cursor, int index) {
    switch (cursor.getType(index)) {
      case Cursor.FIELD_TYPE_INTEGER:
        return Long.toString(cursor.getLong(index));
      case Cursor.FIELD_TYPE_FLOAT:
        // valueOf goes through Double.toString's short digits, so 0.1 prints as 0.1 and 1.0E7
        // prints as 10000000.
        return BigDecimal.valueOf(cursor.getDouble(index)).toPlainString();
      default:
        return cursor.getString(index);
    }
  }

  /** The column as a string, or an empty string for NULL. */
  public static String getString(Cursor cursor, int index) {
    // An empty text column also gives "", so callers cannot tell it from NULL.
    return cursor.isNull(index) ? "" : cursor.getString(index);
  }
}
