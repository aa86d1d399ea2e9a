/*
 * Drives the tasks module end to end under Robolectric. Each test opens the default database,
 * seeds one task through saveTask and one row inserted directly, then opens the module from the
 * main screen with the Screens helpers. It selects rows by long press, reads the selection menu,
 * and finishes in the task editor, whose save is checked in the database. The database is opened
 * before every test and closed after it.
 */
package fragments;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.EditText;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import activities.FragmentHostActivity;
import activities.TaskCreatorActivity;
import data.AppDatabase;
import data.ScheduleEntry;

/**
 * The tasks module as the main screen opens it: a task chosen in the list is edited in the task
 * editor, as far as the profile's task edit mode allows.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private Context context;
    private AppDatabase database;

    /**
     * openDefault must succeed, or the test fails here before any screen is touched.
     */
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

    @Test
    public void aTaskAddedOnTheDeviceIsEditedFromTheList() throws Exception {
        ScheduleEntry task = new ScheduleEntry();
        task.clientId = "Z1";
        task.description = "Old title";
        // task.scheduleId is read after this call, to find the device task's row among the list's
        // item ids.
        database.saveTask(task);
        // a task of the office (nowe = 0)
        database.execute("INSERT INTO zadania (id, nazwa, nowe) VALUES (?, ?, ?)", "Z2", "Office task", 0);
        FragmentHostActivity host = openModule(R.id.menu_item_modules_tasks, TasksFragment.class.getName());
        TasksFragment tasks = (TasksFragment) module(host);
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 2);
        // Measuring the list and laying it out at 480×800 creates view holders for both rows;
        // without it findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // the default edit mode leaves the office's tasks alone
        int office = list.getAdapter().getItemId(0) == task.scheduleId ? 1 : 0;
        // office is the position of the Z2 row. If item 0 carries the saved task's id, the device
        // task is listed first, office is 1, and 1 - office then addresses the device task.
        assertTrue(list.findViewHolderForAdapterPosition(office).itemView.performLongClick());
        Menu menu = tasks.selectionHelper.getActionMode().getMenu();
        assertFalse(menu.findItem(R.id.menu_item_edit).isVisible());
        // This tap on the office row comes while the selection is active; idle() runs what it
        // posts before the device task is long-pressed.
        list.findViewHolderForAdapterPosition(office).itemView.performClick();
        idle();

        assertTrue(list.findViewHolderForAdapterPosition(1 - office).itemView.performLongClick());
        menu = tasks.selectionHelper.getActionMode().getMenu();
        assertTrue(menu.findItem(R.id.menu_item_edit).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.menu_item_edit, 0));

        // The edit action starts the editor through the host, so its intent is taken from the
        // host's shadow.
        Intent edit = shadowOf(host).getNextStartedActivity();
        TaskCreatorActivity editor = Robolectric.buildActivity(TaskCreatorActivity.class, edit).setup().get();
        assertEquals(context.getString(R.string.title_edit_task), editor.getSupportActionBar().getTitle().toString());
        EditText title = editor.findViewById(R.id.txtTitle);
        assertEquals("Old title", title.getText().toString());
        title.setText("New title");
        // The loop polls isFinishing() for up to 200 × 20 ms = 4 s, idling the main looper on each
        // pass so work posted back to it is delivered.
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("New title", database.queryString("SELECT nazwa FROM zadania WHERE id = ?", "Z1"));
        // Still two rows: the edit updated the existing task instead of adding one.
        assertEquals(2, database.queryInt("SELECT count(*) FROM zadania"));
    }
}
