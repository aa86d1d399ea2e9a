package app.actions;

/**
 * Predefined supportable devices.
 * The app behavior may change according to the selected mobile device type.
 * @see device.ConnectionType#EMBEDDED
 */
public enum DeviceType {
  CAMERA,

  KEYBOARD,

  MOBIPAD,

  WINMATE;

  /**
   * Null, empty or unknown names give defaultValue; the constant names are the values stored in
   * preferences.
   */
  public static DeviceType parse(final String value, final DeviceType defaultValue) {
    if (value != null && value.length() != 0)
      try {
        return DeviceType.valueOf(value);
      }
      catch (final IllegalArgumentException e) {
        /* ignore */
      }
    return defaultValue;
  }
}
