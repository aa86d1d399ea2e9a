package app.util2;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics service the app reports to: no such service can be had here, so
 * events and user properties only go to the system log, and only while usage statistics are on.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private static final Analytics instance = new Analytics();

    private boolean enabled = true;

    public static Analytics getInstance() {
        return instance;
    }

    public void setUsageStatsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserProperty(String name, String value) {
        if (enabled)
            Log.i(TAG, name + " = " + value);
    }

    public void logEvent(String name, Bundle params) {
        if (enabled)
            Log.i(TAG, name + (params != null ? " " + params : ""));
    }
}
