package app.util2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the date changes: at midnight, and when the user sets the time or the
 * time zone.
 */
public final class DateChangeReceiver extends BroadcastReceiver {

    public interface Listener {
        void onDateChanged();
    }

    /**
     * The actions to register this receiver for.
     */
    public final IntentFilter intentFilter;

    private final Listener listener;

    public DateChangeReceiver(Listener listener) {
        this.listener = listener;
        // ACTION_DATE_CHANGED alone misses a clock or zone change that moves the day, so both are
        // added.
        intentFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every action is handled the same way; the intent is not inspected.
        listener.onDateChanged();
    }
}
