/*
 * Drives the agenda screen through the Screens helpers with one planned task. One test carries a
 * pending entry out through the realization and summary dialogs; the other opens an entry's
 * details screen from the selection bar. addTask inserts a client row, saves and schedules the
 * task, fills the reminders provider and keeps the plan row id the tests read back. The shared
 * AppDatabase is opened before and closed after each test. Dialogs are found by fragment tag and
 * activities by their started intent, with the main looper idled after each tap.
 */
package fragments;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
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

import java.util.Calendar;

import activities.DetailsActivity;
import activities.FragmentHostActivity;
import app.dialog.RealizationDialog;
import app.dialog.SummaryDialog;
import content.CalendarUtils;
import content.ReminderUris;
import data.AppDatabase;
import data.ScheduleEntry;
import data.TaskRecord;

/**
 * The agenda module as the main screen opens it: a pending entry is carried out and completed with
 * a comment; the details screen of an entry shows its task and client.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    private Context context;
    private AppDatabase database;
    /**
     * Row id of the task's plan entry, used to read its status after completion.
     */
    private long planId;

    @Before
    public void addTask() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
        // Inserted with SQL rather than an import, so only id, skrot and nazwa1 are set.
        database.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES (?, ?, ?)", "K1", "Acme", "Acme Trading");
        // a phone call to the client tomorrow at 10:00, reminded 30 minutes before
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        ScheduleEntry task = new ScheduleEntry();
        task.clientId = "Z1";
        // name holds the client id K1, which ties the entry to the client whose full name the
        // details screen shows.
        task.name = "K1";
        task.description = "Quarterly visit";
        task.category = "Ask about the new catalogue";
        // The realization dialog below shows this pair as the contact action by phone.
        task.activityType = 4;
        task.parameters = "1";
        task.startDate = start.getTime();
        task.startTime = start.getTime();
        task.reminder = 30;
        database.saveTask(task);
        database.scheduleTask(task, null);
        CalendarUtils.update(context, database, task.clientId);
        // Plan rows are read by rowid; idzadania links the row to task Z1.
        planId = database.queryLong("SELECT rowid FROM plan WHERE idzadania = ?", "Z1");
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    private FragmentHostActivity openAgenda() throws InterruptedException {
        FragmentHostActivity host = openModule(R.id.menu_item_modules_agenda, AgendaFragment.class.getName());
        // The list fills asynchronously, so the test waits for its one row before any tap.
        waitForRows((RecyclerView) host.findViewById(R.id.list), 1);
        return host;
    }

    private int reminderCount() {
        // Counts only the reminders of task Z1.
        Cursor cursor = context.getContentResolver().query(ReminderUris.remindersListUri, null, "task_id = ?", new String[] {"Z1"}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void aPendingEntryIsCarriedOutAndCompletedWithAComment() throws Exception {
        // Before it is carried out, the pending entry has its reminder.
        assertEquals(1, reminderCount());
        FragmentHostActivity host = openAgenda();
        AgendaFragment agenda = (AgendaFragment) module(host);
        // A tap on a pending entry opens the realization dialog, not the details.
        tapFirstRow((RecyclerView) host.findViewById(R.id.list));

        // the task to carry out
        RealizationDialog realization = (RealizationDialog) agenda.getChildFragmentManager().findFragmentByTag("dialog:realization");
        assertEquals("Ask about the new catalogue", ((TextView) realization.getView().findViewById(R.id.description)).getText().toString());
        assertEquals(context.getString(R.string.task_action_contact) + " - " + context.getString(R.string.task_contact_phone),
                ((TextView) realization.getView().findViewById(R.id.action)).getText().toString());
        // button1 confirms the realization and replaces that dialog with the summary dialog.
        realization.getView().findViewById(R.id.button1).performClick();
        idle();

        SummaryDialog summary = (SummaryDialog) agenda.getChildFragmentManager().findFragmentByTag("dialog:summary");
        assertNull(agenda.getChildFragmentManager().findFragmentByTag("dialog:realization"));
        ((EditText) summary.getView().findViewById(R.id.comments)).setText("Ordered 20 boxes");
        summary.getView().findViewById(R.id.button1).performClick();
        idle();

        TaskRecord entry = database.getPlanEntry(planId);
        // Status 1, the comment saved as notes and a completion date together show that the entry
        // was completed.
        assertEquals(1, entry.status);
        assertEquals("Ordered 20 boxes", entry.notes);
        assertNotNull(entry.completionDate);
        // a finished entry reminds no more
        assertEquals(0, reminderCount());
    }

    @Test
    public void detailsOfAnEntryShowItsTaskTitleAndClient() throws Exception {
        // the selection bar's details (a tap on a pending entry carries it out)
        FragmentHostActivity host = openAgenda();
        RecyclerView list = host.findViewById(R.id.list);
        // The row is selected rather than tapped, since a tap would carry the entry out.
        selectFirstRow(list);
        assertTrue(tapSelectionAction(module(host).getView().getRootView(), R.id.menu_item_details));
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The default of -1 makes a missing extra fail the check.
        assertEquals(0, intent.getIntExtra("com.mayer.esale3.b2b.extra.DETAILS", -1));
        // setup takes the activity through create, start and resume with the intent the agenda
        // sent.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        idle();

        assertEquals("Quarterly visit", ((TextView) details.findViewById(R.id.text1)).getText().toString());
        // texts collects the texts of the whole window, so a single string covers the client name,
        // task id and category checks.
        String shown = texts(details.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Acme Trading"));
        assertTrue(shown, shown.contains("Z1"));
        assertTrue(shown, shown.contains("Ask about the new catalogue"));
    }
}
