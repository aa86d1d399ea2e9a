package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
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

import activities.FragmentHostActivity;
import activities.MainActivity;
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
    private long planId;

    @Before
    public void addTask() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
        database.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES (?, ?, ?)", "K1", "Acme", "Acme Trading");
        // a phone call to the client tomorrow at 10:00, reminded 30 minutes before
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        ScheduleEntry task = new ScheduleEntry();
        task.clientId = "Z1";
        task.name = "K1";
        task.description = "Quarterly visit";
        task.category = "Ask about the new catalogue";
        task.activityType = 4;
        task.parameters = "1";
        task.startDate = start.getTime();
        task.startTime = start.getTime();
        task.reminder = 30;
        database.saveTask(task);
        database.scheduleTask(task, null);
        CalendarUtils.update(context, database, task.clientId);
        planId = database.queryLong("SELECT rowid FROM plan WHERE idzadania = ?", "Z1");
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    private FragmentHostActivity open(String fragmentName, Bundle args) {
        Intent intent = new Intent(context, FragmentHostActivity.class)
                .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", fragmentName)
                .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS", args)
                .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:module")
                .putExtra("com.mayer.esale3.b2b.extra.PARENT_NAME", MainActivity.class.getName());
        return Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
    }

    private int reminderCount() {
        Cursor cursor = context.getContentResolver().query(ReminderUris.remindersListUri, null, "task_id = ?", new String[] {"Z1"}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void aPendingEntryIsCarriedOutAndCompletedWithAComment() throws Exception {
        assertEquals(1, reminderCount());
        FragmentHostActivity host = open(AgendaFragment.class.getName(), null);
        AgendaFragment agenda = (AgendaFragment) host.getSupportFragmentManager().findFragmentByTag("fragment:module");
        RecyclerView list = host.findViewById(R.id.list);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performClick());
        shadowOf(Looper.getMainLooper()).idle();

        // the task to carry out
        RealizationDialog realization = (RealizationDialog) agenda.getChildFragmentManager().findFragmentByTag("dialog:realization");
        assertEquals("Ask about the new catalogue", ((TextView) realization.getView().findViewById(R.id.description)).getText().toString());
        assertEquals(context.getString(R.string.task_action_contact) + " - " + context.getString(R.string.task_contact_phone),
                ((TextView) realization.getView().findViewById(R.id.action)).getText().toString());
        realization.getView().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SummaryDialog summary = (SummaryDialog) agenda.getChildFragmentManager().findFragmentByTag("dialog:summary");
        assertNull(agenda.getChildFragmentManager().findFragmentByTag("dialog:realization"));
        ((EditText) summary.getView().findViewById(R.id.comments)).setText("Ordered 20 boxes");
        summary.getView().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TaskRecord entry = database.getPlanEntry(planId);
        assertEquals(1, entry.status);
        assertEquals("Ordered 20 boxes", entry.notes);
        assertNotNull(entry.completionDate);
        // a finished entry reminds no more
        assertEquals(0, reminderCount());
    }

    @Test
    public void detailsOfAnEntryShowItsTaskTitleAndClient() {
        Bundle args = new Bundle();
        args.putLong("esale:ID", planId);
        FragmentHostActivity host = open(TaskDetailsFragment.class.getName(), args);

        assertEquals("Quarterly visit", ((TextView) host.findViewById(R.id.text1)).getText().toString());
        String shown = texts(host.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Acme Trading"));
        assertTrue(shown, shown.contains("Z1"));
        assertTrue(shown, shown.contains("Ask about the new catalogue"));
    }

    private static String texts(android.view.View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
