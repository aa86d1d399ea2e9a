/*
 * Drives the task editor from the tasks module. launch() turns on task creation in the "profile"
 * preferences, opens the module, taps its add button and builds TaskCreatorActivity from the
 * intent that was started. Each case then fills or leaves the form, and saves through the options
 * menu or presses back. The checks cover the zadania and plan tables, the result code, the
 * reminders content provider and, for a reminder, the alarm that ReminderService sets.
 * waitUntilFinishing polls with short sleeps and main-looper idles until the editor finishes.
 */
package activities;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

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

import app.dialog.DateTimeDialog;
import app.dialog.MessageDialog;
import content.ReminderUris;
import data.AppDatabase;
import data.ReminderService;
import fragments.TaskEditorFragment;
import fragments.TasksFragment;

/**
 * The task editor as the tasks module's add button opens it: a new task with a reminder
 * is stored, planned and reminded; leaving unsaved asks first; a task without a title is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskCreatorActivityTest {

    /**
     * Application context and database, opened in open before each case and closed after it.
     */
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

    /** The add button of the tasks module, which the profile's task creation shows. */
    private TaskCreatorActivity launch() {
        // commit() stores the flag synchronously, so the module already sees it when it is opened
        // on the next line.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putBoolean("task-creation", true).commit();
        FragmentHostActivity tasks = openModule(R.id.menu_item_modules_tasks, TasksFragment.class.getName());
        tasks.findViewById(R.id.fab).performClick();
        // The intent the add button started is replayed through a full TaskCreatorActivity
        // lifecycle.
        return Robolectric.buildActivity(TaskCreatorActivity.class, shadowOf(tasks).getNextStartedActivity()).setup().get();
    }

    /**
     * Polls at most 200 times, sleeping 20 ms and idling the main looper each time (about 4 s in
     * all), then fails if the activity is still not finishing.
     */
    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Taps save in the options menu and runs what the tap posted.
     */
    private static void save(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        idle();
    }

    /**
     * A title, a start date and time, and a 30-minute reminder are entered. After saving, the task
     * row, the result intent, the plan entry, the reminder row and the alarm are checked against
     * the same time.
     */
    @Test
    public void aNewTaskWithAReminderIsStoredPlannedAndReminded() throws Exception {
        TaskCreatorActivity activity = launch();
        // The editor fragment owns the date dialog, so the dialog is looked up in its child
        // fragment manager.
        TaskEditorFragment editor = (TaskEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_primary);
        ((EditText) activity.findViewById(R.id.txtTitle)).setText("Quarterly visit");
        ((SwitchCompat) activity.findViewById(R.id.swStartDate)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.swTime)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.swReminder)).setChecked(true);
        ((EditText) activity.findViewById(R.id.txtReminder)).setText("30");
        // tomorrow at 10:00, picked in the date dialog
        Calendar start = Calendar.getInstance();
        // Tomorrow at 10:00:00.000. Zeroing seconds and milliseconds keeps the millisecond
        // comparisons exact, e.g. for the reminder trigger at 09:30:00.000.
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Tapping the start date field opens the DateTimeDialog tagged dialog:startDate; setDate
        // puts the calendar's time in it and button1 accepts.
        activity.findViewById(R.id.txtStartDate).performClick();
        idle();
        DateTimeDialog dateDialog = (DateTimeDialog) editor.getChildFragmentManager().findFragmentByTag("dialog:startDate");
        dateDialog.setDate(start.getTime());
        dateDialog.getView().findViewById(R.id.button1).performClick();
        idle();

        save(activity);
        waitUntilFinishing(activity);

        String id = database.queryString("SELECT id FROM zadania WHERE nazwa = ?", "Quarterly visit");
        assertNotNull(id);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent's ROWID extra must equal the new row's rowid; -1 is what the read
        // yields when the extra is missing.
        assertEquals(database.queryLong("SELECT rowid FROM zadania WHERE id = ?", id),
                shadowOf(activity).getResultIntent().getLongExtra("com.mayer.esale3.b2b.extra.ROWID", -1));
        // the plan entry and its reminder half an hour before
        start.add(Calendar.MINUTE, -30);
        // With 30 minutes taken off, a start of tomorrow 10:00 gives a plan reminder of tomorrow
        // 09:30:00 in the yyyy-MM-dd HH:mm:ss form; status -1 picks the row.
        assertEquals(app.util2.DateFormats.formatDate(start.getTime(), "yyyy-MM-dd HH:mm:ss"),
                database.queryString("SELECT dataprzypomnienia FROM plan WHERE idzadania = ? AND status = ?", id, -1));
        // The provider's row for the task holds the title as message and the reminder time in
        // milliseconds as trigger.
        Cursor reminders = context.getContentResolver().query(ReminderUris.remindersListUri, new String[] {"message", "trigger"},
                "task_id = ?", new String[] {id}, null);
        assertTrue(reminders.moveToFirst());
        assertEquals("Quarterly visit", reminders.getString(0));
        assertEquals(start.getTimeInMillis(), reminders.getLong(1));
        reminders.close();

        // the reminder service sets the alarm
        // (the app's start asked it to SHOW the due ones first)
        Intent set = shadowOf(context).getNextStartedService();
        // Started services with other actions are skipped until the one with the SET action.
        while (!"esale.intent.action.reminder.SET".equals(set.getAction()))
            set = shadowOf(context).getNextStartedService();
        // The service is created and handed that intent with flags 0 and start id 1.
        Robolectric.buildService(ReminderService.class, set).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Waits up to 100 rounds of 20 ms for the alarm to appear, then compares its trigger with
        // the reminder time.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++)
            Thread.sleep(20);
        assertEquals(start.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * With a title typed, back asks through dialog:abort. button2 keeps the editor open; button1
     * closes it with RESULT_CANCELED and nothing stored.
     */
    @Test
    public void leavingWithoutSavingAsksFirst() {
        TaskCreatorActivity activity = launch();
        ((EditText) activity.findViewById(R.id.txtTitle)).setText("Quarterly visit");

        activity.onBackPressed();
        idle();
        MessageDialog question = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog:abort");
        assertEquals(context.getString(R.string.message_task_cancel), ((TextView) question.getView().findViewById(R.id.txtField1)).getText().toString());
        // no: the editor stays
        question.getView().findViewById(R.id.button2).performClick();
        idle();
        assertFalse(activity.isFinishing());

        // A second back asks again, and this time the answer is yes.
        activity.onBackPressed();
        idle();
        question = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog:abort");
        question.getView().findViewById(R.id.button1).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // No zadania row means nothing was saved on the way out.
        assertEquals(0, database.queryInt("SELECT count(*) FROM zadania"));
    }

    /**
     * Saving with an empty title shows the no-name snackbar, keeps the editor open and stores no
     * row.
     */
    @Test
    public void aTaskWithoutATitleIsRefused() {
        TaskCreatorActivity activity = launch();
        save(activity);
        assertTrue(snackbarTexts(activity.getWindow().getDecorView()).contains(context.getString(R.string.toast_no_name)));
        assertFalse(activity.isFinishing());
        assertEquals(0, database.queryInt("SELECT count(*) FROM zadania"));
    }

}
