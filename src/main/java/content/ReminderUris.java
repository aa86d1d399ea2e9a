/*
 * Defines the fixed content URIs for the reminders provider and its reminders collection.
 */
package content;

import android.net.Uri;

public final class ReminderUris {
    public static final Uri remindersUri = Uri.parse("content://com.mayer.esale3.b2b.reminders");
    public static final Uri remindersListUri = Uri.parse("content://com.mayer.esale3.b2b.reminders/reminders");
}
