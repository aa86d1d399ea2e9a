/*
 * Binds Java values to an SQLiteProgram's parameters, either in order or at a given index, and
 * picks the bind call from each value's runtime type.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

public final class StatementBinder {

  private SQLiteProgram program;

  private int nextIndex;

  public StatementBinder() {
    this(null);
  }

  public StatementBinder(SQLiteProgram program) {
    setProgram(program);
  }

  /**
   * Uses the current index and then advances it: after reset, the first call binds 1 and the next
   * binds 2.
   */
  public StatementBinder bindNext(Object value) {
    return bindAt(value, nextIndex++);
  }

  /**
   * Double and Float are tested before Number so they are not cut down to longValue; a Boolean
   * becomes 1 or 0, and any other object its toString. A program must be set first.
   */
  public StatementBinder bindAt(Object value, int index) {
    // index of statement is 1-based
    if (null == value) {
      program.bindNull(index);
    } else if (value instanceof Double || value instanceof Float) {
      program.bindDouble(index, ((Number) value).doubleValue());
    } else if (value instanceof Number) {
      program.bindLong(index, ((Number) value).longValue());
    } else if (value instanceof Boolean) {
      program.bindLong(index, ((Boolean) value) ? 1 : 0);
    } else if (value instanceof byte[]) {
      program.bindBlob(index, (byte[]) value);
    } else {
      program.bindString(index, value.toString());
    }
    return this;
  }

  public StatementBinder reset() {
    SQLiteProgram program = this.program;
    if (program != null) {
      program.clearBindings();
    }
    // Runs even without a program, so the count restarts at 1 either way.
    nextIndex = 1;
    return this;
  }

  public void setProgram(SQLiteProgram program) {
    this.program = program;
    reset();
  }
}
