/*
 * Asks for USB permission and blocks until the answer arrives. Each request method resets the
 * result, registers this receiver for the permission action, and passes UsbManager a broadcast
 * PendingIntent carrying that action. It then waits on lock for up to 30 seconds, until onReceive
 * stores EXTRA_PERMISSION_GRANTED and notifies. The receiver is unregistered in finally after
 * every request.
 */
package usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbPermissionRequester extends BroadcastReceiver {

    private final Object lock = new Object();
    private boolean permissionGranted;
    private IntentFilter filter;
    private Context context;
    private UsbManager usbManager;

    public UsbPermissionRequester(Context context, UsbManager usbManager) {
        super();

        if(context == null) {
            throw new IllegalArgumentException("Context is null");
        }

        if(usbManager == null) {
            throw new IllegalArgumentException("UsbManager is null");
        }

        this.context = context.getApplicationContext();

        IntentFilter filter = new IntentFilter("com.example.sales.b2b.action.REQUEST_PERMISSION");
        this.filter = filter;

        this.usbManager = usbManager;
    }

    /**
     * A null accessory returns false without prompting. The result is reset so an earlier answer
     * is not reused, and a timeout returns false. registerReceiver without a Handler delivers
     * onReceive on the main thread, so calling this from the main thread blocks delivery: it then
     * waits the full 30 seconds and returns false.
     */
    public boolean requestAccessoryPermission(UsbAccessory accessory) throws InterruptedException {

        if(accessory == null) {
            return false;
        }

        permissionGranted = false;

        context.registerReceiver(this, filter);

        try {

            // Uses request code 0 and no flags; the action matches the filter this receiver is
            // registered with.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                            "com.example.sales.b2b.action.REQUEST_PERMISSION"), 0);

            usbManager.requestPermission(accessory, permissionIntent);

            synchronized (lock) {

                // we wait 30 seconds at most
                lock.wait(30000);

                return permissionGranted;
            }
        }
        finally {
            context.unregisterReceiver(this);
        }
    }

    /**
     * Follows the same register, request, wait and unregister sequence as
     * requestAccessoryPermission, for a UsbDevice; null returns false without prompting.
     */
    public boolean requestDevicePermission(UsbDevice device) throws InterruptedException {

        if(device == null) {
            return false;
        }

        permissionGranted = false;

        context.registerReceiver(this, filter);

        try {

            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                            "com.example.sales.b2b.action.REQUEST_PERMISSION"), 0);

            usbManager.requestPermission(device, permissionIntent);

            synchronized (lock) {

                // we wait 30 seconds at most
                lock.wait(30000);

                return permissionGranted;
            }
        }
        finally {
            context.unregisterReceiver(this);
        }
    }

    /**
     * Ignores null intents and actions outside the filter. A missing grant extra counts as denied,
     * and the notify releases the waiting request.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent == null) {
            return;
        }

        String action = intent.getAction();

        if(!filter.hasAction(action)) {
            return;
        }

        switch(action) {
            case "com.example.sales.b2b.action.REQUEST_PERMISSION": {
                synchronized (lock) {

                    permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    lock.notify();
                }

                break;
            }

        }
    }

}
