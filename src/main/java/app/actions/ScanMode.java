/*
 * Scanner working mode; parse maps an exact constant name and returns the default for null, empty
 * or unknown text.
 */
package app.actions;

/**
 * Scanner inner working mode.
 */
public enum ScanMode {
  OPEN,
  STORE;

  public static ScanMode parse(final String value, final ScanMode defaultValue) {
    if (value != null && value.length() != 0)
      try {
        return ScanMode.valueOf(value);
      }
      catch (final IllegalArgumentException e) {
        /* ignore */
      }
    return defaultValue;
  }
}
