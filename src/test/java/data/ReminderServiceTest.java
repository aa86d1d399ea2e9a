/*
 * Follows one agenda reminder from the plan to its notification and snooze. A task saved and
 * scheduled in the database is copied into the reminders provider by CalendarUtils.update, and the
 * provider's trigger column holds the alarm time. The service is then run for each intent the app
 * sends: first the started-service intent that sets the alarm, then the alarm's own intent that
 * posts the notification, and last the snooze action's intent. Each intent is handled on the test
 * thread, so every step's effects can be checked right after it.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import content.CalendarUtils;
import content.ReminderUris;

/**
 * Reminders of the agenda: the provider filled from the plan, the alarm set for the reminder time,
 * the notification it posts and its snooze.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

    private Application context;
    private AppDatabase database;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
    }

    @After
    public void close() {
        database.close();
    }

    /** Runs one started-service intent through the service, as its worker thread does. */
    private void run(Intent intent) {
        // Checks that the intent targets ReminderService before it is run.
        assertEquals(ReminderService.class.getName(), intent.getComponent().getClassName());
        // create runs the service's onCreate; onHandleIntent is then called directly rather than
        // on the worker thread.
        ReminderService service = Robolectric.buildService(ReminderService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private long trigger() {
        // Reads only the first row; each test has a single reminder.
        Cursor cursor = context.getContentResolver().query(ReminderUris.remindersListUri, new String[] {"trigger"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // A null trigger is returned as 0, which is how a reminder already shown reads further
        // down.
        long trigger = cursor.isNull(0) ? 0 : cursor.getLong(0);
        cursor.close();
        return trigger;
    }

    @Test
    public void theAlarmShowsTheReminderAtItsTimeAndSnoozeSetsItAnHourLater() {
        // Tomorrow at exactly 10:00:00.000, so the reminder time lies in the future and compares
        // to the millisecond.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        ScheduleEntry task = new ScheduleEntry();
        task.clientId = "Z1";
        task.description = "Quarterly visit";
        task.startDate = start.getTime();
        task.startTime = start.getTime();
        // In minutes: 30 x 60000 ms puts the trigger at 09:30 tomorrow.
        task.reminder = 30;
        database.saveTask(task);
        // scheduleTask puts the task in the plan, then CalendarUtils.update writes the client's
        // reminders to the provider.
        database.scheduleTask(task, null);
        CalendarUtils.update(context, database, task.clientId);
        assertEquals(start.getTimeInMillis() - 30 * 60000L, trigger());

        // the service sets the alarm for the reminder time
        run(shadowOf(context).getNextStartedService());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is set for the same time as the provider's trigger.
        assertEquals(start.getTimeInMillis() - 30 * 60000L, alarm.getTriggerAtMs());

        // the alarm fires
        run(shadowOf(alarm.operation).getSavedIntent());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The title is the quantity string for one entry, filled with the default company name.
        assertEquals(context.getResources().getQuantityString(R.plurals.notify_agenda_title, 1, 1, context.getString(R.string.companies_default)),
                shadowOf(notification).getContentTitle().toString());
        assertEquals("Quarterly visit", shadowOf(notification).getContentText().toString());
        // a tap opens the app
        assertEquals(activities.MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Once shown, the reminder's trigger is cleared.
        assertEquals(0, trigger());

        // snooze: the notification goes and the reminder comes back in an hour
        long before = System.currentTimeMillis();
        run(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals(0, shadowOf(manager).size());
        long snoozed = trigger();
        assertTrue(snoozed > before + 59 * 60000L && snoozed <= before + 60 * 60000L);
        // The snooze also sets a new alarm at the same time.
        assertEquals(snoozed, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }
}
