/*
 * Serves a single SQLite table of reminders through the ContentProvider interface. A collection
 * URI and a numeric single-row URI select between whole-table and one-row operations. onCreate
 * must run first, because it picks the storage context and builds the helper that every other
 * method opens. Writes notify observers of the URI used, and query registers its cursor on that
 * URI, so open cursors learn of changes. applyBatch and bulkInsert wrap the single-row methods in
 * one transaction.
 */
package content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public final class ReminderProvider extends ContentProvider {

    private static final String TAG = ReminderProvider.class.getSimpleName();
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Code 1 is the whole table; code 2 is "reminders/" followed by a numeric id.
        URI_MATCHER.addURI("com.mayer.esale3.b2b.reminders", "reminders", 1);
        URI_MATCHER.addURI("com.mayer.esale3.b2b.reminders", "reminders/#", 2);
    }

    private DatabaseHelper databaseHelper;
    private Context context;

    /**
     * Opens app_reminders.db at schema version 1 and sets connection options before the schema is
     * created.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "app_reminders.db", null, 1);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            db.enableWriteAheadLogging();
            // A negative cache_size is counted in KiB, so -2000 gives about 2000 KiB of page
            // cache.
            db.execSQL("PRAGMA page_size = 4096");
            db.execSQL("PRAGMA cache_size = -2000");
            DatabaseUtils.longForQuery(db, "PRAGMA journal_size_limit = 0", null);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ON CONFLICT REPLACE on priority stores the default 0 when a NULL priority is
            // written, instead of failing the NOT NULL check.
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY NOT NULL, database TEXT NOT NULL, agenda_uid INTEGER NOT NULL, task_id TEXT NOT NULL, message TEXT, priority INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, trigger INTEGER)");
            // The indexes serve lookups by database plus task_id, by database plus agenda_uid, and
            // by trigger time.
            db.execSQL("CREATE INDEX index_reminders_0 ON reminders (database, task_id)");
            db.execSQL("CREATE INDEX index_reminders_1 ON reminders (database, agenda_uid)");
            db.execSQL("CREATE INDEX index_reminders_2 ON reminders (trigger)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * On API 24 and later the database is moved into device-protected storage, so it can be opened
     * before the user unlocks the device. If the move fails, it is only logged and the
     * device-protected context is still returned.
     */
    private Context getDeviceProtectedContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceProtectedContext = context.createDeviceProtectedStorageContext();
            if (!deviceProtectedContext.moveDatabaseFrom(context, "app_reminders.db")) {
                Log.w(TAG, "Failed to migrate database: app_reminders.db");
            }
            return deviceProtectedContext;
        }
        return context;
    }

    @Override
    public boolean onCreate() {
        context = getDeviceProtectedContext(getContext());
        databaseHelper = new DatabaseHelper(context);
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The base implementation calls insert, update and delete here, and they reuse this
            // connection inside the open transaction. If any of them throws, the success mark is
            // skipped and endTransaction rolls everything back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int result = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // A row whose insert returns null is only left out of the count and does not abort
                // the batch. Each successful row still sends its own change notification.
                if (insert(uri, value) != null) {
                    result++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String where;

        int count;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                count = db.delete("reminders", selection, selectionArgs);
                break;
            case 2:
                // For a single-row URI the id is ANDed with any caller selection. The selection is
                // wrapped in parentheses so its OR terms cannot escape the id match.
                if (selection != null && selection.length() != 0) {
                    where = "_id = " + uri.getLastPathSegment() + " AND (" + selection + ")";
                } else {
                    where = "_id = " + uri.getLastPathSegment();
                }
                count = db.delete("reminders", where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        ContentResolver cr = context.getContentResolver();
        // Observers are notified only when at least one row was removed.
        if (cr != null && count > 0) {
            cr.notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                // Collection and single-row URIs get dir and item MIME types that share the same
                // subtype.
                return "vnd.android.cursor.dir/vnd.com.mayer.esale3.reminder";
            case 2:
                return "vnd.android.cursor.item/vnd.com.mayer.esale3.reminder";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch (URI_MATCHER.match(uri)) {
            case 1:
                long rowId = db.insert("reminders", null, values);
                // db.insert returns -1 on failure. That is reported to the caller as a null URI
                // and sends no notification. On success the new row id is appended, for example
                // reminders becomes reminders/42.
                if (rowId != -1) {
                    uri = ContentUris.withAppendedId(uri, rowId);
                } else {
                    uri = null;
                }
                break;
            case 2:
                throw new UnsupportedOperationException("Cannot insert into URI: " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (uri != null) {
            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                cr.notifyChange(uri, null);
            }
        }

        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        switch (URI_MATCHER.match(uri)) {
            case 1:
                builder.setTables("reminders");
                break;
            case 2:
                builder.setTables("reminders");
                // appendWhere is ANDed by the builder with the caller's selection.
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        ContentResolver cr = context.getContentResolver();
        if (cursor != null && cr != null) {
            // Ties the cursor to the queried URI so that notifyChange calls from the write methods
            // reach it.
            cursor.setNotificationUri(cr, uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String where;

        int count;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                count = db.update("reminders", values, selection, selectionArgs);
                break;
            case 2:
                if (selection != null && selection.length() != 0) {
                    where = "_id = " + uri.getLastPathSegment() + " AND (" + selection + ")";
                } else {
                    where = "_id = " + uri.getLastPathSegment();
                }
                count = db.update("reminders", values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        ContentResolver cr = context.getContentResolver();
        // As with delete, a zero-row update sends no notification.
        if (cr != null && count > 0) {
            cr.notifyChange(uri, null);
        }

        return count;
    }
}
