package app.actions;

import java.util.ArrayList;

import device.ConnectionType;

/**
 * Mutable holder filled from preferences; formats acts as a whitelist for delivered results.
 */
public final class ScanPrefs {
  public ConnectionType source = ConnectionType.NONE;
  public DeviceType deviceType;
  public ScanMode mode = ScanMode.OPEN;
  public ReadMode repeat = ReadMode.SINGLE;
  public ArrayList<BarcodeFormat> formats = new ArrayList<BarcodeFormat>(16);
  public int intervalMillis = 500;
  public int scanDelay;
  public int scanLimit;
  public boolean beep = true;
  public boolean vibrate;
  public boolean invertRetry;
}
