package data;

import activities.MainActivity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import app.AlarmUtil;
import app.WakeLockIntentService;
import content.ContentQueries;
import content.ReminderUris;
import app.io.FileNames;
import app.util2.AppLog;
import app.util2.ParcelUtils;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * A background service for scheduling and displaying reminder notifications.
 */
public final class ReminderService extends WakeLockIntentService
{
	/** The intent filter.*/
	private IntentFilter filter = new IntentFilter();
	/** The class name.*/
	private static final String TAG = ReminderService.class.getSimpleName();
	/** The notification ID generator.*/
	private static int notificationId = 1;
	public ReminderService() {
		super(TAG);
		// Only these three actions are handled; onHandleIntent drops any other.
		filter.addAction("esale.intent.action.reminder.SET");
		filter.addAction("esale.intent.action.reminder.SHOW");
		filter.addAction("esale.intent.action.reminder.SNOOZE");
	}
	/**
	 * Clears the triggers of a group of reminders.
	 * @param group the group of reminders
	 */
	private void clearTriggers(ItemGroup group) {
		if (group == null || group.items == null || group.items.isEmpty()) {
			return;
		}
		ContentResolver resolver = getContentResolver();
		ContentValues newValues = new ContentValues(1);
		newValues.putNull("trigger");
		// All updates go in one batch; a failure is logged and the triggers stay as they were.
		ArrayList<ContentProviderOperation> operations = new ArrayList<>(group.items.size());
		
		for (NamedValue item : group.items) {
			operations.add(
			ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ReminderUris.remindersListUri, item.id))
				.withValues(newValues)
				.build()
			);
		}
		try {
			resolver.applyBatch("com.mayer.esale3.b2b.reminders", operations);
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(e);
		}
	}
	/**
	 * Finds all pending reminders.
	 * @return all reminders that have overdue triggers
	 */
	private ItemGroup findDueGroup() {
		ItemGroup itemGroup = null;
		Cursor c = null;
		ContentResolver resolver = getContentResolver();
		
		try {
			// trigger is in milliseconds; strftime gives seconds, so it is multiplied by 1000
			// before comparing.
			c = resolver.query(ReminderUris.remindersListUri, new String[] {
				"_id",
				"database",
				"message"
			}, "trigger IS NOT NULL AND trigger < CAST(strftime('%s', 'now') * 1000 AS INTEGER)", null, "priority ASC");
			
			// Returns null rather than an empty group when nothing is due.
			if (c != null && c.getCount() > 0) {
				itemGroup = new ItemGroup();
				
				while (c.moveToNext()) {
					itemGroup.items.add(new NamedValue(c));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return itemGroup;
	}
	/**
	 * Finds the group of reminders that share the nearest trigger.
	 * @return the group of reminders
	 */
	private ItemGroup findNextGroup() {
		ContentResolver resolver = getContentResolver();
		long trigger = ContentQueries.queryLong(resolver, ReminderUris.remindersListUri, new String[] {
			"min(trigger)"
		}, "trigger IS NOT NULL AND trigger >= CAST(strftime('%s', 'now') * 1000 AS INTEGER)", null, null, 0L);
		
		// Zero is the fallback when no future trigger exists, so nothing is scheduled.
		if (trigger == 0L) {
			return null;
		}
		ItemGroup itemGroup = null;
		Cursor c = null;
		
		try {
			// Every reminder sharing the earliest trigger goes into one group stamped with that
			// trigger.
			c = resolver.query(ReminderUris.remindersListUri, new String[] {
				"_id",
				"database",
				"message"
			}, "trigger = " + trigger, null, "priority ASC");
			
			if (c != null && c.getCount() > 0) {
				itemGroup = new ItemGroup();
				itemGroup.stamp = trigger;
				
				while (c.moveToNext()) {
					itemGroup.items.add(new NamedValue(c));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return itemGroup;
	}
	/**
	 * Schedules a new alarm for the next reminder, cancelling the previous one.
	 */
	public void scheduleAlarm() {
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		if (alarmManager == null) {
			return;
		}
		
		ItemGroup itemGroup = findNextGroup();
		boolean hasData = itemGroup != null && itemGroup.hasItems();
		// The same action, component and request code give the same PendingIntent, so this cancels
		// the alarm set earlier.
		Intent intent = new Intent("esale.intent.action.reminder.SHOW", null, this, ReminderService.class);
		
		if (hasData) {
			// The group is marshalled to bytes and read back in onHandleIntent with
			// ItemGroup.CREATOR.
			intent.putExtra("esale.intent.extra.REMINDER", ParcelUtils.marshall(itemGroup));
		}
		
		// FLAG_CANCEL_CURRENT replaces older extras, so the alarm always carries the current
		// group.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		alarmManager.cancel(pendingIntent);
		
		if (hasData) {
			// itemGroup.stamp is the earliest future trigger in milliseconds.
			AlarmUtil.set(alarmManager, 0, itemGroup.stamp, pendingIntent);
		}
	}

	/**
	 * Shows a notification for each group of due reminders.
	 * @param itemGroup the reminders, or {@code null} to load the overdue ones
	 */
	public void showNotifications(ItemGroup itemGroup) {
		if (itemGroup == null) {
			// Without a group from the alarm, the overdue reminders are loaded instead.
			itemGroup = findDueGroup();
		}
		if (itemGroup == null || itemGroup.items == null || itemGroup.items.isEmpty()) {
			return;
		}
		// Clear the triggers of the shown reminders
		clearTriggers(itemGroup);
		// Get the notification manager
		android.support.v4.app.NotificationManagerCompat m = android.support.v4.app.NotificationManagerCompat.from(this);
		// Count the reminders
		int count = itemGroup.itemCount();
		
		if (count < 1 || !m.areNotificationsEnabled()) {
			return;
		}
		// From API 26 a channel must exist before posting; the app's services share one.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new android.app.NotificationChannel("com.mayer.esale3", "eSale Reminders", android.app.NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Create a notification for each group
		for (Map.Entry<String, ItemGroup> entry : itemGroup.groupByName().entrySet()) {
			itemGroup = entry.getValue();
			// IDs come from a static counter that starts at 1 in each new process.
			int id = notificationId++;
			// Set the intent to run when clicked
			Intent intent = Intent.makeMainActivity(new ComponentName(this, MainActivity.class));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Set the intent to run when snooze is requested
			Intent intentSnooze = new Intent("esale.intent.action.reminder.SNOOZE", null, this, ReminderService.class);
			intentSnooze.setPackage(getPackageName());
			// The snooze intent carries the group as a parcelable, unlike the marshalled bytes of
			// the show alarm.
			intentSnooze.putExtra("esale.intent.extra.REMINDER", itemGroup);
			intentSnooze.putExtra("esale.intent.extra.NOTIFICATION_ID", id);
			// Build the snooze action
			android.support.v4.app.NotificationCompat.Action notificationAction = new android.support.v4.app.NotificationCompat.Action.Builder
					(
							R.drawable.ic_stat_action_snooze,
							getString(R.string.button_snooze),
							PendingIntent.getService
									(
											this,
											id,
											intentSnooze,
											PendingIntent.FLAG_UPDATE_CURRENT
									)
					).build();
			// Set up the notification style and text
			android.support.v4.app.NotificationCompat.InboxStyle style = new android.support.v4.app.NotificationCompat.InboxStyle();
			StringBuilder lines = new StringBuilder(60);
			ArrayList<String> names = itemGroup.firstFiveNames();
			
			// List items
			for (String name : names) {
				if (lines.length() > 0) {
					lines.append(", ");
				}
				lines.append(name);
				// Append the line
				style.addLine(name);
			}
			// The number of remaining items
			int left = itemGroup.itemCount() - names.size();
			if (left > 0) {
				lines.append("\u2026");
				style.setSummaryText(getResources().getQuantityString(R.plurals.notify_agenda_summary, left, left));
			}
			// Files named default.dat show the default company label; other names are shown
			// without their extension.
			String company = "default.dat".equals(entry.getKey()) ? getString(R.string.companies_default) : FileNames.replaceExtension(entry.getKey(), null);
			String mainLine = getResources().getQuantityString(R.plurals.notify_agenda_title, itemGroup.itemCount(), itemGroup.itemCount(), company);
			
			android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this, "com.mayer.esale3");
			builder
				.setContentTitle(mainLine)
				.setContentText(lines.toString())
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setTicker(mainLine)
				.setCategory("reminder")
				.setVisibility(0)
				.setSmallIcon(R.drawable.ic_stat_default)
				.setPriority(1)
				.setDefaults(-1)
				.setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.primary))
				.setStyle(style)
				.setAutoCancel(true)
				.addAction(notificationAction);
			// Show the notification
			m.notify(TAG, id, builder.build());
		}
	}
	/**
	 * Snoozes reminders by an hour.
	 * @param reminders the reminders to snooze
	 * @param id the notification ID
	 */
	public void snooze(ItemGroup reminders, int id) {
		// The notification is cancelled before the empty check, so it goes away even with no
		// reminders.
		android.support.v4.app.NotificationManagerCompat.from(this).cancel(TAG, id);
		if (reminders == null || reminders.items == null || reminders.items.isEmpty()) {
			return;
		}
		Calendar calendar = Calendar.getInstance();
		// Seconds are zeroed before adding 60 minutes; a snooze at 10:15:42 fires at 11:15:00.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MINUTE, 60);
		
		ContentResolver resolver = getContentResolver();
		ContentValues newValues = new ContentValues(1);
		newValues.put("trigger", calendar.getTimeInMillis());
		ArrayList<ContentProviderOperation> operations = new ArrayList<>(reminders.items.size());
		
		for (NamedValue item : reminders.items) {
			operations.add(
			ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ReminderUris.remindersListUri, item.id))
				.withValues(newValues)
				.build()
			);
		}
		try {
			resolver.applyBatch("com.mayer.esale3.b2b.reminders", operations);
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(e);
		}
	}		@Override
	protected void onHandleIntent(Intent intent) {
		// Check if the intent is valid
		if (intent == null) {
			return;
		}
		// Get the action
		final String action = intent.getAction();
		
		// Check if the action is valid
		if (!filter.hasAction(action)) {
			return;
		}
		// Parse the operation
		switch (action) {
		case "esale.intent.action.reminder.SHOW":
			showNotifications(ParcelUtils.fromBytes(intent.getByteArrayExtra("esale.intent.extra.REMINDER"), ItemGroup.CREATOR));
			// The alarm is rescheduled after every show or snooze so the next group gets its own
			// alarm.
			scheduleAlarm();
			break;
		case "esale.intent.action.reminder.SNOOZE":
			snooze(
					(ItemGroup)intent.getParcelableExtra("esale.intent.extra.REMINDER"),
					intent.getIntExtra("esale.intent.extra.NOTIFICATION_ID", 0)
					);
			scheduleAlarm();
			break;
		case "esale.intent.action.reminder.SET":
			scheduleAlarm();
			break;
		}
	}}
