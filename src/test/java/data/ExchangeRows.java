package data;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Test data as the office sends it: rows of exchange files imported through AppDatabase.importTable. */
public final class ExchangeRows {

    private ExchangeRows() {
    }

    /** Writes one row of an exchange file in the table's *_ext column order and imports it. */
    public static void importRow(AppDatabase database, String table, String... namesAndValues) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), table + ".txt");
        writeRow(database, file, table, namesAndValues);
        // Each call overwrites the table's file, so only this one row is imported.
        assertTrue(database.importTable(table, file.getPath(), null));
    }

    /** Writes one row of an exchange file in the table's *_ext column order. */
    public static void writeRow(AppDatabase database, File file, String table, String... namesAndValues) throws Exception {
        List<String> columns = new ArrayList<>();
        Cursor cursor = database.query("PRAGMA table_info(" + table + "_ext)");
        while (cursor.moveToNext())
            columns.add(cursor.getString(1));
        cursor.close();
        String[] row = new String[columns.size()];
        for (int i = 0; i < namesAndValues.length; i += 2)
            row[columns.indexOf(namesAndValues[i])] = namesAndValues[i + 1];
        // The file is written in the exchange charset that importTable reads.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding.Charsets.EXCHANGE)) {
            // Unset columns are written empty. Every field, the last one too, ends with a tab, and
            // the row ends with a newline.
            for (String value : row)
                writer.write((value != null ? value : "") + "\t");
            writer.write("\n");
        }
    }
}
