/*
 * Exposes a USB accessory as a channel built on AbstractChannel. connect opens the accessory
 * through UsbManager and wraps its single file descriptor in the inherited input and output
 * streams. Connection state is simply whether that descriptor is held. implCloseChannel lets the
 * superclass close first, then closes and clears the descriptor.
 */
package usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ClosedChannelException;

import io.AbstractChannel;

public final class UsbAccessoryPrinter extends AbstractChannel {

    private ParcelFileDescriptor fileDescriptor;
    private UsbManager usbManager;

    private UsbAccessory accessory;

    private UsbAccessoryPrinter(UsbManager usbManager) {
        super();

        if(usbManager == null) {
            throw new IllegalArgumentException("UsbManager is null");
        }

        this.usbManager = usbManager;
    }

    /**
     * A null accessory yields an open but unconnected printer that can be connected later.
     */
    public static UsbAccessoryPrinter open(UsbManager usbManager, UsbAccessory accessory) throws IOException {

        UsbAccessoryPrinter printer = new UsbAccessoryPrinter(usbManager);

        if(accessory != null) {
            printer.connect(accessory);
        }

        return printer;
    }

    @Override
    public boolean isConnected() {
        return this.fileDescriptor != null;
    }

    /**
     * Requires an open, not yet connected channel. The begin and end calls bracket the open, with
     * completed telling end whether it succeeded.
     */
    public void connect(UsbAccessory accessory) throws IOException {

        if(accessory == null) {
            throw new IllegalArgumentException("UsbDevice is null");
        }

        if(!isOpen()) {
            throw new ClosedChannelException();
        }

        if(isConnected()) {
            throw new AlreadyConnectedException();
        }

        boolean completed = false;

        try {

            begin();

            fileDescriptor = usbManager.openAccessory(accessory);

            // openAccessory returns null on failure, and fileDescriptor then stays null, so
            // isConnected remains false.
            if(fileDescriptor == null) {
                throw new IOException("Could not connect to usb accessory");
            }

            FileDescriptor fd = fileDescriptor.getFileDescriptor();

            this.accessory = accessory;

            // Both streams share one descriptor, so closing the descriptor affects both.
            inputStream = new FileInputStream(fd);
            outputStream = new FileOutputStream(fd);

            completed = true; // ok
        }
        finally {
            end(completed);
        }
    }

    @Override
    protected void implCloseChannel() {
        super.implCloseChannel();

        // A close failure is ignored, and the field is cleared in finally so isConnected reports
        // false afterwards.
        if(fileDescriptor != null) {

            try {
                fileDescriptor.close();
            }
            catch(IOException ex) {
                // ignored
            }
            finally {
                fileDescriptor = null;
            }
        }
    }

}
