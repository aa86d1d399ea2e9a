/*
 * Mutable scanner settings that ScannerFactory loads from PreferencesStore and passes to each
 * scanner it builds.
 */
package app.actions;

import java.util.ArrayList;

import connection.ConnectionType;

public final class ScanPrefs {
  public ConnectionType connectionType = ConnectionType.NONE;
  public DeviceType model;
  public ScanMode action = ScanMode.OPEN;
  public ReadMode readMode = ReadMode.SINGLE;
  /**
   * Symbologies accepted by notifyResult and made into detector flags by CameraScanner.
   */
  public ArrayList<BarcodeFormat> formats = new ArrayList<BarcodeFormat>(16);
  public int timeout = 500;
  public int suffix;
  public int prefix;
  public boolean sound = true;
  public boolean vibrate;
  public boolean inverseScan;
}
