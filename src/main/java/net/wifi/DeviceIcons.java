package net.wifi;

import android.net.wifi.p2p.WifiP2pDevice;

/** Icon levels for Wi-Fi Direct peers. */
public final class DeviceIcons {

    /**
     * The WPS category of the peer's primary device type ("3-0050F204-1" gives 3, a printer), or 0
     * when the type is missing or malformed.
     */
    public static int getImageLevel(WifiP2pDevice device) {
        String type = device != null ? device.primaryDeviceType : null;
        if (type == null) {
            return 0;
        }
        int dash = type.indexOf('-');
        try {
            // Without a dash the whole string is parsed, so "10" gives 10; a non-numeric prefix
            // lands in the catch and gives 0.
            return Integer.parseInt(dash != -1 ? type.substring(0, dash) : type);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
