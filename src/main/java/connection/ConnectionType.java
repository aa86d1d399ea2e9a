/*
 * Lists the connection kinds. parse turns a name into a constant with a fallback, and isAvailable
 * checks the device hardware features for the kinds that need them.
 */
package connection;

import android.content.Context;
import android.content.pm.PackageManager;

public enum ConnectionType {

    MAIL,
    NONE, EMBEDDED, NETWORK, WIFI_DIRECT, BLUETOOTH, USB, APPLICATION;

    /**
     * Matching is exact and case-sensitive, so "usb" yields defaultType; null, empty and unknown
     * names do too.
     */
    public static ConnectionType parse(String name, ConnectionType defaultType) {

        if(name == null || name.length() == 0) {
            return defaultType;
        }

        try {
            return ConnectionType.valueOf(name);
        }
        catch(IllegalArgumentException ex) {
            return defaultType;
        }
    }

    /**
     * Only WIFI_DIRECT, BLUETOOTH and USB consult hardware features, and USB accepts either host
     * or accessory support; every other kind reports true.
     */
    public boolean isAvailable(Context context) {

        switch(this) {
            case WIFI_DIRECT:
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
            case BLUETOOTH:
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
            case USB: {
                PackageManager pm = context.getPackageManager();
                return pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST) || pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY);
            }
        }

        return true;
    }
}
