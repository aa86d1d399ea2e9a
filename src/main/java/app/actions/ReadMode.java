/*
 * Whether the scanner reads once or keeps reading; parse falls back to the given default.
 */
package app.actions;

/**
 * Repeat mode for scanner.
 */
public enum ReadMode {
  SINGLE,
  CONSTANT;

  public static ReadMode parse(final String value, final ReadMode defaultValue) {
    if (value != null && value.length() != 0)
      try {
        return ReadMode.valueOf(value);
      }
      catch (final IllegalArgumentException e) { /* ignore */ }
    return defaultValue;
  }
}
