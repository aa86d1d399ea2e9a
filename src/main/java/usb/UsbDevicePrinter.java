/*
 * Exposes a USB device interface as a byte channel over its bulk endpoints. connect validates the
 * interface index, takes the first bulk OUT and IN endpoints from UsbDeviceFinder, opens the
 * device and claims the interface. read and write then move data with bulkTransfer in chunks of
 * the endpoint's maximum packet size, and read keeps bytes that did not fit in pending. The
 * scatter and gather forms loop over the single-buffer calls. Closing releases the interface and
 * the connection.
 */
package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;

import io.BufferUtils;

public final class UsbDevicePrinter extends AbstractInterruptibleChannel implements
        ByteChannel, GatheringByteChannel, ScatteringByteChannel {

    private UsbDeviceConnection connection;
    private UsbManager usbManager;

    private UsbInterface usbInterface;

    private UsbEndpoint outEndpoint, inEndpoint;

    private UsbDevice device;

    private ByteBuffer pending;

    private UsbDevicePrinter(UsbManager usbManager) {
        super();

        if(usbManager == null) {
            throw new IllegalArgumentException("UsbManager is null");
        }

        this.usbManager = usbManager;
    }

    public static UsbDevicePrinter open(UsbManager usbManager, UsbDevice device, int usbInterfaceIndex) throws IOException {

        UsbDevicePrinter printer = new UsbDevicePrinter(usbManager);

        if(device != null) {
            printer.connect(device, usbInterfaceIndex);
        }

        return printer;
    }

    /**
     * Requires a non-null device and an open, unconnected channel. An interface index outside 0 to
     * count-1 fails with IOException.
     */
    public void connect(UsbDevice device, int usbInterfaceIndex) throws IOException {

        if(device == null) {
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

            if(usbInterfaceIndex < 0 || usbInterfaceIndex >= device.getInterfaceCount()) {
                throw new IOException("Invalid interface index: " + usbInterfaceIndex);
            }

            UsbInterface usbInterface = device.getInterface(usbInterfaceIndex);

            UsbEndpoint[] bulkEndpoints = UsbDeviceFinder.getBulkEndpoints(usbInterface, UsbConstants.USB_ENDPOINT_XFER_BULK);

            // getBulkEndpoints puts OUT in slot 0 and IN in slot 1, either possibly null. The loop
            // copies each into its field by direction, skipping empty slots.
            if(bulkEndpoints != null) {

                for(UsbEndpoint endpoint : bulkEndpoints) {

                    if(outEndpoint != null && inEndpoint != null) {
                        break; // both endpoints have been found
                    }

                    if(endpoint == null) {
                        continue; // no endpoint in this direction
                    }

                    switch(endpoint.getDirection()) {
                        case UsbConstants.USB_DIR_OUT: {
                            if(outEndpoint == null) {
                                outEndpoint = endpoint;
                            }

                            break;
                        }

                        case UsbConstants.USB_DIR_IN: {
                            if(inEndpoint == null) {
                                inEndpoint = endpoint;
                            }

                            break;
                        }
                    }
                }
            }

            // One direction is enough: a device with only an OUT endpoint still connects, but
            // reading from it throws NonReadableChannelException.
            if(outEndpoint == null && inEndpoint == null) {
                throw new IOException("Could not find any endpoint");
            }

            this.usbInterface = usbInterface;

            connection = usbManager.openDevice(device);

            if(connection != null) {
                this.device = device;

                // Passing true forces Android to detach any kernel driver holding the interface.
                // If the claim fails, the connection is closed and cleared so isConnected stays
                // false.
                if(!connection.claimInterface(usbInterface, true)) {
                    connection.close();
                    connection = null;
                    throw new IOException("Could not claim an interface");
                }
            }

            completed = outEndpoint != null || inEndpoint != null;
        }
        finally {
            end(completed);
        }
    }

    public boolean isConnected() {
        return connection != null;
    }

    @Override
    protected void implCloseChannel() {
        // The interface is released before the connection is closed; the endpoint fields are kept.
        if(connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();

            connection = null;
        }
    }

    /**
     * Bytes left from an earlier read are drained first, keeping their order. Then bulk transfers
     * with a 500 ms timeout repeat until dst is full or a transfer returns negative (error or
     * timeout), so a read with no incoming data returns after one timeout. The result counts bytes
     * copied from both sources.
     */
    @Override
    public int read(ByteBuffer dst) throws ClosedChannelException {

        if(!isOpen()) {
            throw new ClosedChannelException();
        }

        if(!isConnected()) {
            throw new NotYetConnectedException();
        }

        if(inEndpoint == null) {
            throw new NonReadableChannelException();
        }

        if(dst.remaining() < 1) {
            return 0;
        }

        // chunk is allocated fresh for each call, so pending, which wraps it, is never overwritten
        // by a later read.
        byte[] chunk = new byte[inEndpoint.getMaxPacketSize()];

        boolean completed = false;

        int readBytes = 0, n;

        while(dst.hasRemaining() && pending != null && pending.hasRemaining()) {
            dst.put(pending.get());
            readBytes++;
        }

        try {

            begin();

            while(dst.hasRemaining() && (n = connection.bulkTransfer(inEndpoint, chunk, chunk.length, 500)) >= 0) {

                if(n > 0) {
                    int fit = Math.min(n, dst.remaining());
                    readBytes += BufferUtils.put(dst, chunk, 0, fit);

                    // With a 64-byte packet and 10 bytes free in dst, 10 bytes are copied and
                    // pending wraps chunk offsets 10 to 63 (54 bytes). The loop then ends because
                    // dst is full.
                    if(fit < n) {
                        pending = ByteBuffer.wrap(chunk, fit, n - fit);
                    }
                }
            }

            completed = true;
        }
        finally {
            end(completed);
        }

        return readBytes;
    }

    @Override
    public int write(ByteBuffer src) throws ClosedChannelException {

        if(!isOpen()) {
            throw new ClosedChannelException();
        }

        if(!isConnected()) {
            throw new NotYetConnectedException();
        }

        if(outEndpoint == null) {
            throw new NonWritableChannelException();
        }

        // remaining is recorded first so end can report whether every byte was sent.
        int remaining = src.remaining();

        if(remaining < 1) {
            return 0;
        }

        byte[] chunk = new byte[outEndpoint.getMaxPacketSize()];

        int writtenBytes = 0, n, taken;

        boolean completed = false;

        try {

            begin();

            while(src.hasRemaining()) {

                // The count returned by BufferUtils.get becomes the transfer length; the timeout
                // of 0 means no time limit.
                taken = BufferUtils.get(src, chunk);

                n = connection.bulkTransfer(outEndpoint, chunk, taken, 0);

                // Failed transfers (negative n) add nothing, so the result can fall short of
                // remaining, and end then receives false.
                if(n > 0) {
                    writtenBytes += n;
                }
            }

            completed = true;
        }
        finally {
            end(completed && writtenBytes == remaining);
        }

        return writtenBytes;
    }

    @Override
    public long read(ByteBuffer[] dsts) throws ClosedChannelException {
        return read(dsts, 0, dsts.length);
    }

    @Override
    public long write(ByteBuffer[] srcs) throws ClosedChannelException {
        return write(srcs, 0, srcs.length);
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws ClosedChannelException {

        long ret = 0;

        for(int i = offset; i < offset + length; i++) {
            ret += read(dsts[i]);
        }

        return ret;
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws ClosedChannelException {

        long ret = 0;

        for(int i = offset; i < offset + length; i++) {
            ret += write(srcs[i]);
        }

        return ret;
    }
}
