package content;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.util2.AppLog;
import app.util2.DateFormats;
import data.AppDatabase;
import data.ReminderService;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the reminders provider in step with the agenda (plan) of the company databases and asks
 * ReminderService to set the alarm for the next reminder.
 */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * Called once after a boot or an app start. The stored reminders survive in the provider, so
     * the ones that fell due meanwhile are shown and the alarm is set for the next one.
     */
    public static void start(Context context) {
        sendAction(context, "esale.intent.action.reminder.SHOW");
    }

    /**
     * Called after a time, time zone or package change: the triggers are local times turned into
     * milliseconds, so they are built again.
     */
    public static void restart(Context context) {
        refresh(context);
    }

    /**
     * Builds the reminders of the selected company database again. When it cannot be opened (for
     * example before the user unlocks the device), only the alarm is set from the stored rows.
     */
    public static void refresh(Context context) {
        AppDatabase database = AppDatabase.getInstance();
        // If the database does not open, the stored rows are kept and only the alarm is set.
        if (database.openDefault(context)) {
            update(context, database, null);
        } else {
            sendAction(context, "esale.intent.action.reminder.SET");
        }
    }

    /**
     * Replaces the reminders of the database (of one task when taskId is not null) with its pending
     * plan entries whose reminder time is still ahead, then sets the alarm.
     */
    public static void update(Context context, AppDatabase database, String taskId) {
        String name = database.getFileName();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The delete goes first in the same batch, so the rows of this database or task are
        // replaced, not added to.
        operations.add(newDelete(name, taskId));
        Cursor c = null;
        try {
            // Only rows with status -1 are read; a taskId adds its placeholder and its argument
            // together, keeping the two in step.
            c = database.query("SELECT _id, idzadania, nazwa, priorytet, dataprzypomnienia FROM plan_list WHERE status = ?" +
                    " AND dataprzypomnienia IS NOT NULL" + (taskId != null ? " AND idzadania = ?" : ""),
                    taskId != null ? new String[] {"-1", taskId} : new String[] {"-1"});
            long now = System.currentTimeMillis();
            while (c.moveToNext()) {
                // Reminder times are stored as local "yyyy-MM-dd HH:mm:ss" text; past ones are
                // skipped so they are not shown again.
                Date trigger = DateFormats.parseDate(c.getString(4), "yyyy-MM-dd HH:mm:ss");
                // Text that does not parse is skipped just like a past time.
                if (trigger == null || trigger.getTime() < now) {
                    continue;
                }
                ContentValues values = new ContentValues(6);
                values.put("database", name);
                values.put("agenda_uid", c.getLong(0));
                values.put("task_id", c.getString(1));
                values.put("message", c.getString(2));
                values.put("priority", c.getInt(3));
                // Stored as epoch milliseconds worked out from local-time text, so a zone change
                // needs the rebuild in restart.
                values.put("trigger", trigger.getTime());
                operations.add(ContentProviderOperation.newInsert(ReminderUris.remindersListUri)
                        .withValues(values)
                        .build());
            }
        } finally {
            if (c != null) {
                // Closed in finally so the cursor is released even if parsing or building an
                // insert throws.
                c.close();
            }
        }
        // Applied even when no row qualifies, so the delete still removes the old reminders.
        apply(context, operations);
    }

    /**
     * Removes the reminders of a database (all databases when null; one task when taskId is not
     * null) and sets the alarm for the remaining ones.
     */
    public static void clear(Context context, String database, String taskId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(1);
        operations.add(newDelete(database, taskId));
        apply(context, operations);
    }

    /**
     * Same as {@link #clear(Context, String, String)}.
     */
    public static void clearEvents(Context context, String database, String taskId) {
        clear(context, database, taskId);
    }

    private static ContentProviderOperation newDelete(String database, String taskId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ReminderUris.remindersListUri);
        // The task filter is used only together with a database; a taskId without one falls to the
        // branch that deletes everything.
        if (database != null && taskId != null) {
            builder.withSelection("database = ? AND task_id = ?", new String[] {database, taskId});
        } else if (database != null) {
            builder.withSelection("database = ?", new String[] {database});
        }
        return builder.build();
    }

    /**
     * Runs the operations in one transaction (a failure is logged and nothing changes), then asks
     * ReminderService to set the alarm.
     */
    private static void apply(Context context, ArrayList<ContentProviderOperation> operations) {
        try {
            // The batch uses the reminders provider's authority; on failure the exception is
            // logged and the alarm is still set.
            context.getContentResolver().applyBatch("com.mayer.esale3.b2b.reminders", operations);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(e);
        }
        // Reached after both success and failure, so the alarm always follows the stored rows.
        sendAction(context, "esale.intent.action.reminder.SET");
    }

    private static void sendAction(Context context, String action) {
        context.startService(new Intent(action, null, context, ReminderService.class));
    }
}
