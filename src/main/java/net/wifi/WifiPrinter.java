package net.wifi;

import android.content.Context;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;

import net.TcpSocketChannel;

/**
 * Opens a raw TCP channel to a Wi-Fi Direct printer: connects to the peer (picked in
 * WifiPeerDialog), waits for the group to form and connects to the group owner's port.
 */
public final class WifiPrinter implements WifiP2pManager.ActionListener, WifiP2pManager.ConnectionInfoListener {

    private final Object lock = new Object();
    private boolean failed;
    private WifiP2pInfo info;

    private WifiPrinter() {
    }

    /**
     * Blocks up to 30 seconds for the group.
     * @throws IOException Wi-Fi Direct not supported, the connection was refused or timed out
     */
    public static ByteChannel open(Context context, String peerAddress, int port) throws IOException, InterruptedException {
        WifiP2pManager manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager == null) {
            throw new IOException("WiFi Direct not supported");
        }
        // Callbacks go to the main looper, so open must run off the main thread. Otherwise the
        // waits below would block the callbacks, and every call would time out.
        WifiP2pManager.Channel channel = manager.initialize(context, Looper.getMainLooper(), null);
        if (channel == null) {
            throw new IOException("WiFi Direct not available");
        }
        WifiPrinter printer = new WifiPrinter();
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = peerAddress;
        // Push-button WPS, so no PIN is needed.
        config.wps.setup = WpsInfo.PBC;
        // 0 asks the printer to become group owner, which is why the socket below goes to the
        // group owner's address.
        config.groupOwnerIntent = 0;
        manager.connect(channel, config, printer);

        // The group is polled once a second; the callbacks arrive on the main thread.
        for (int i = 0; i < 30; i++) {
            // The state is checked before each new request, so a result that already arrived is
            // used at once.
            synchronized (printer.lock) {
                if (printer.failed) {
                    throw new IOException("WiFi Direct connection refused");
                }
                WifiP2pInfo info = printer.info;
                if (info != null && info.groupFormed && info.groupOwnerAddress != null) {
                    return TcpSocketChannel.open(new InetSocketAddress(info.groupOwnerAddress, port));
                }
            }
            // The request is sent outside the lock; the reply takes the lock in
            // onConnectionInfoAvailable.
            manager.requestConnectionInfo(channel, printer);
            synchronized (printer.lock) {
                // A callback's notify ends the wait early; 30 rounds of at most 1 s make up the
                // 30-second limit.
                printer.lock.wait(1000);
            }
        }
        throw new IOException("WiFi Direct connection timeout");
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(int reason) {
        synchronized (lock) {
            // A refused connect stays failed for the rest of the call.
            failed = true;
            lock.notify();
        }
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        synchronized (lock) {
            // The info may describe a group not yet formed; the loop then keeps polling.
            this.info = info;
            lock.notify();
        }
    }
}
