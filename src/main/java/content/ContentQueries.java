package content;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Dienstprogrammklasse für Anfragen an den Contentprovider.
 */
public final class ContentQueries {
	/**
	 * Führt eine ContentProvider Abfrage durch, um einen eindeutigen LongWert
	 * abzufragen
	 */
	public static long queryLong(ContentResolver resolver, Uri contentUri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder, long defaultValue) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(contentUri, projection, selection,
					selectionArgs, sortOrder);
			// Only the first column of the first row is read; no row or a null cursor returns
			// defaultValue.
			if (cursor != null && cursor.moveToNext()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return defaultValue;
	}
}
