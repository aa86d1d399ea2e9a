package data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import java.util.TimeZone;

import content.CalendarUtils;
import app.util2.AppLog;

/**
 * System broadcasts receiver for important events (boot done, time zone changed)
 */
public final class ReminderReceiver extends BroadcastReceiver
{
	/** The class name.*/
	private static final String TAG = ReminderReceiver.class.getSimpleName();
	
	/** Whether the 24-hour time format is set or not.*/
	private static boolean is24Hour;
	
	/** The current time zone ID.*/
	private static String timeZone;
	
	/** Whether the boot or package start broadcast was already handled.*/
	private static boolean started;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		
		if (action == null) {
			return;
		}
		switch (action) {
		default:
			break;
		case Intent.ACTION_BOOT_COMPLETED:
		case Intent.ACTION_LOCKED_BOOT_COMPLETED:
		// Several boot-like broadcasts share this branch; the started flag makes only the first
		// one start the calendar.
		case "android.intent.action.QUICKBOOT_POWERON":
		case "com.htc.intent.action.QUICKBOOT_POWERON":
		case "com.mayer.esale3.b2b.action.PACKAGE_STARTED":
			// The flags are static, so they last only as long as the process; a new process starts
			// again as not started.
			if (!started) {
				// Set the started flag
				started = true;
				// Get the hour format
				is24Hour = DateFormat.is24HourFormat(context);
				// Get the time zone
				timeZone = TimeZone.getDefault().getID();
				// Log only real boot events
				if (!"com.mayer.esale3.b2b.action.PACKAGE_STARTED".equals(action)) {
					AppLog.log("System boot completed; locked = " + !android.support.v4.os.UserManagerCompat.isUserUnlocked(context));
				}
				CalendarUtils.start(context);
			}
			break;
		// A package update restarts even if no boot broadcast was seen in this process.
		case Intent.ACTION_MY_PACKAGE_REPLACED:
			// Restart regardless of the started flag
			CalendarUtils.restart(context);
			break;
		case Intent.ACTION_TIME_CHANGED:
			// Check if the 24-hour format changed
			boolean now24Hour = DateFormat.is24HourFormat(context);
			// Save the new state
			if (now24Hour != is24Hour) {
				is24Hour = now24Hour;
			} else {
				// Restart only once started
				if (started) {
					CalendarUtils.restart(context);
				}
			}
			break;
		case Intent.ACTION_TIMEZONE_CHANGED:
			// Get the current time zone ID
			String timeZoneId = intent.getStringExtra("time-zone");
			// Get the saved time zone ID
			String previousTimeZoneId = timeZone;
			
			if (timeZoneId != null && !timeZoneId.equals(previousTimeZoneId)) {
				timeZone = timeZoneId;
				// Check if the new time zone has the same rules as the previous one
				boolean sameRules = previousTimeZoneId != null ? TimeZone.getTimeZone(timeZoneId).hasSameRules(TimeZone.getTimeZone(previousTimeZoneId)) : false;
				
				// Restart only once started and when the rules differ
				if (!sameRules && started) {
					CalendarUtils.restart(context);
				}
			}
			break;
		}
	}
}
