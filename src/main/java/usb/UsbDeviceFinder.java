/*
 * Scans UsbManager's attached devices and a device interface's endpoints. UsbDevicePrinter uses
 * getBulkEndpoints to pick its transfer endpoints.
 */
package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Map;

public final class UsbDeviceFinder
{
    /**
     * Returns the first device, in the map's iteration order, whose class equals deviceClass; any
     * negative class matches the first device found, and null comes back when nothing matches.
     */
    public static UsbDevice findDevice(UsbManager usbManager, int deviceClass) {

        Map<String, UsbDevice> devices = usbManager.getDeviceList();

        for(Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            UsbDevice device = entry.getValue();
            if(deviceClass < 0 || device.getDeviceClass() == deviceClass) {
                return device;
            }
        }

        return null;
    }

    /**
     * Matches whatever endpoint type is passed, not only bulk. The result is always a two-slot
     * array: slot 0 holds the first OUT endpoint and slot 1 the first IN endpoint. Either slot may
     * be null, and the scan stops early once both are filled.
     */
    public static UsbEndpoint[] getBulkEndpoints(UsbInterface usbInterface, int type) {

        UsbEndpoint[] bulkEndpoints = new UsbEndpoint[2];

        int endpointCount = usbInterface.getEndpointCount();
        UsbEndpoint usbEndpoint;

        int direction;

        for(int i=0; i<endpointCount; i++) {

            usbEndpoint = usbInterface.getEndpoint(i);

            if(usbEndpoint.getType() == type) {

                direction = usbEndpoint.getDirection();

                switch(direction) {
                    case UsbConstants.USB_DIR_OUT: {
                        if(bulkEndpoints[0] == null) {
                            bulkEndpoints[0] = usbEndpoint;
                        }

                        break;
                    }

                    case UsbConstants.USB_DIR_IN: {
                        if(bulkEndpoints[1] == null) {
                            bulkEndpoints[1] = usbEndpoint;
                        }

                        break;
                    }
                }

                if(bulkEndpoints[0] != null && bulkEndpoints[1] != null) {
                    return bulkEndpoints; // both directions have been found
                }
            }
        }

        return bulkEndpoints;
    }

}
