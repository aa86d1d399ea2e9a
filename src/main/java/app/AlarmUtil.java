package app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Below API 19 set is already exact; from 19 it may be deferred, hence setExact, and from 23 the
 * variant that also fires in idle mode.
 */
public final class AlarmUtil {

    /** Sets an exact alarm where the platform has one (also in idle mode from API 23). */
    public static void set(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(type, triggerAtMillis, operation);
        } else {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }
}
