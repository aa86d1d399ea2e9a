package net.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import java.io.IOException;

/**
 * Turns Wi-Fi on or off and waits for the change, like
 * {@link bluetooth.BluetoothStateReceiver#setEnabled(boolean)} does for Bluetooth.
 */
public final class WifiEnabler extends BroadcastReceiver {

    private final Context context;
    private final WifiManager wifiManager;
    private final IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
    private final Object lock = new Object();

    public WifiEnabler(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Requests Wi-Fi on or off and waits up to 30 seconds for it.
     * @return true if Wi-Fi is in the requested state, false on timeout or a refused request
     * @throws IOException Wi-Fi not supported
     * @throws InterruptedException thread interrupted while waiting
     */
    public boolean ensureEnabled(boolean enabled) throws IOException, InterruptedException {
        if (wifiManager == null) {
            throw new IOException("WiFi not supported");
        }
        if (wifiManager.isWifiEnabled() == enabled) {
            return true;
        }
        context.registerReceiver(this, filter);
        try {
            if (!wifiManager.setWifiEnabled(enabled)) {
                return false;
            }
            synchronized (lock) {
                // The change may already be done when the request returns.
                if (wifiManager.isWifiEnabled() != enabled) {
                    lock.wait(30000);
                }
            }
            return wifiManager.isWifiEnabled() == enabled;
        } finally {
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || isInitialStickyBroadcast() || !filter.hasAction(intent.getAction())) {
            return;
        }
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        // Only final states wake the waiting thread, and not the sticky one that registering
        // delivers: that is the state before the request.
        if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }
}
