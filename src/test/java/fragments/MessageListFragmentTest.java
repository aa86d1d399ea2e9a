/*
 * Robolectric tests of the messages module opened from the main screen. Each test seeds the
 * default database with one client and two merchandise rows, puts files into the messages folder
 * of that database, opens the module through the Screens helpers and drives its list. One test
 * taps a row, then swipes it away and undoes the removal; the other feeds a multi-finger gesture
 * to the list and counts the selected rows.
 */
package fragments;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import activities.FragmentHostActivity;
import content.IntentFactory;
import data.AppDatabase;

/**
 * The messages module as the main screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {

    private Context context;
    private AppDatabase database;

    @Before
    public void fillDatabase() throws Exception {
        // FileProvider keeps the roots of the first test's data folder in a static cache
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so access is opened first; being static, it is read with a null
        // receiver below.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
        database.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES (?, ?, ?)", "K1", "Client 1", "Client 1");
        database.execute("INSERT INTO towary (id, skrot, nazwa) VALUES (?, ?, ?)", "T1", "Tea", "Green tea");
        database.execute("INSERT INTO towary (id, skrot, nazwa) VALUES (?, ?, ?)", "T2", "Coffee", "Coffee");
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    @Test
    public void aMessageFileShowsOpensAndDeleteWithUndoKeepsIt() throws Exception {
        // The list is expected to read files from messages/ plus the base name of the open
        // database file, under the app's files folder, so the path is built from the same database
        // the fixture opened.
        File dir = new File(context.getFilesDir(), "messages/" + app.io.FileNames.getBaseName(database.getFileName()));
        dir.mkdirs();
        File message = new File(dir, "note.txt");
        try (FileWriter writer = new FileWriter(message)) {
            writer.write("Hello");
        }
        // A resolvable activity is registered for exactly the intent IntentFactory builds for this
        // file, so the tap has somewhere to go; the package and class names are arbitrary.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        Intent view = IntentFactory.makeViewFileIntent(message, null);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, viewer);

        FragmentHostActivity host = openModule(R.id.menu_item_modules_messages, "fragments.MessageListFragment");
        MessageListFragment fragment = (MessageListFragment) module(host);
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 1);

        tapFirstRow(list);
        // Robolectric records started activities instead of launching them, so the tap's result is
        // read from the host's queue, and its data URI must match the one built above.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(view.getData(), opened.getData());

        // a swipe asks, yes moves the file aside, undo puts it back
        fragment.onItemSwiped(list.findViewHolderForAdapterPosition(0), 4);
        // Posted fragment transactions run only when the main looper is idled; without this the
        // dialog is not yet findable by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog:remove");
        assertNotNull(dialog);
        fragment.onButtonClick(dialog, DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming takes the file away from its path; the snackbar's undo action must bring it
        // back to the same path.
        assertTrue(!message.exists());
        android.view.View undo = host.getWindow().getDecorView().findViewById(R.id.snackbar_action);
        assertTrue(undo.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message.exists());
    }

    @Test
    public void twoFingersOnARowSelectItThoughAThirdOffTheRowsLiftsLast() throws Exception {
        File dir = new File(context.getFilesDir(), "messages/" + app.io.FileNames.getBaseName(database.getFileName()));
        dir.mkdirs();
        new File(dir, "note.txt").createNewFile();
        FragmentHostActivity host = openModule(R.id.menu_item_modules_messages, "fragments.MessageListFragment");
        RecyclerView list = host.findViewById(R.id.list);
        waitForRows(list, 1);
        // Measuring and laying out the list at 480 by 800 gives the single row real bounds, so y,
        // its vertical middle, lies on the row and 790 lies below it.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
        float y = (row.getTop() + row.getBottom()) / 2f;

        // fingers 0 and 1 on the row, finger 2 below it; 0 and 1 lift first
        touch(list, MotionEvent.ACTION_DOWN, 0, y);
        // The index shifted into the action names which finger went down: index 1 here, index 2 in
        // the next call; each event lists every finger still down, with ids counted up from
        // firstId.
        touch(list, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, y, y);
        touch(list, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, y, y, 790);
        // ACTION_POINTER_UP with no index shifted in lifts index 0, finger 0; the next event lists
        // fingers 1 and 2 and lifts finger 1, so finger 2, below the row, ends the gesture with
        // ACTION_UP.
        touch(list, MotionEvent.ACTION_POINTER_UP, 0, y, y, 790);
        touch(list, MotionEvent.ACTION_POINTER_UP, 1, y, 790);
        touch(list, MotionEvent.ACTION_UP, 2, 790);
        idle();
        assertEquals(1, ((app.adapter.SelectionAdapter<?>) list.getAdapter()).getSelectedItemCount());
    }

    /** A touch event of the fingers firstId, firstId + 1, ... at the given heights, each finger in its own column. */
    private static void touch(RecyclerView list, int action, int firstId, float... heights) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[heights.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[heights.length];
        for (int i = 0; i < heights.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // x comes from the pointer id, not the array index, so a finger keeps its column
            // across events: ids 0, 1 and 2 sit at x 100, 140 and 180.
            coords[i].x = 100 + 40 * properties[i].id;
            coords[i].y = heights[i];
        }
        MotionEvent event = MotionEvent.obtain(0, 0, action, heights.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }
}
