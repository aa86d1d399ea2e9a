package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import app.AppApplication;
import data.AppDatabase;
import data.DocumentLine;
import data.DocumentSession;
import data.DocumentType;
import data.DocumentValidator;
import data.SalesDocument;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    @Test
    public void unlicensedStartLeavesDemoAndLimitsDocumentsTo100() throws Exception {
        // the app's start (AppApplication.onCreate) has detected the licence type: no licence file
        Application context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof AppApplication);
        LicenseManager license = LicenseManager.getInstance();
        assertFalse(new File(context.getFilesDir(), "license.lic").exists());
        assertTrue(license.isType(0));
        assertEquals("Demo", LicenseManager.getTypeName(license.getLicenseType()));
        assertEquals(-1, license.getFlags());
        assertFalse(license.isLicensed());

        AppDatabase database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
        try {
            importRow(context, database, "klienci", "id", "K1", "skrot", "ACME", "nazwa1", "Acme Ltd");
            importRow(context, database, "towary", "id", "T1", "skrot", "PEN", "nazwa", "Blue pen", "vatstawka", "23", "cena", "2.50", "stan", "1000");
            DocumentSession session = new DocumentSession(context);
            SalesDocument document = session.createDocument(DocumentType.FK, "K1", 0);
            DocumentLine line = new DocumentLine(document, database.getMerchandiseById("T1"));
            line.setNetPrice(line.price);
            document.getItems().add(line);

            line.quantity = 30; // 30 x 2.50 + 23% = 92.25
            assertFalse(new DocumentValidator(session).validate(null, false).errors.contains(DocumentValidator.ValidationIssue.VALUE));
            line.quantity = 40; // 123.00
            assertTrue(new DocumentValidator(session).validate(null, false).errors.contains(DocumentValidator.ValidationIssue.VALUE));
        } finally {
            database.close();
        }
    }

    /** Writes one row of an exchange file in the table's *_ext column order and imports it. */
    private static void importRow(Application context, AppDatabase database, String table, String... namesAndValues) throws Exception {
        List<String> columns = new ArrayList<>();
        Cursor cursor = database.query("PRAGMA table_info(" + table + "_ext)");
        while (cursor.moveToNext())
            columns.add(cursor.getString(1));
        cursor.close();
        String[] row = new String[columns.size()];
        for (int i = 0; i < namesAndValues.length; i += 2)
            row[columns.indexOf(namesAndValues[i])] = namesAndValues[i + 1];
        File file = new File(context.getCacheDir(), table + ".txt");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding.Charsets.EXCHANGE)) {
            for (String value : row)
                writer.write((value != null ? value : "") + "\t");
            writer.write("\n");
        }
        assertTrue(database.importTable(table, file.getPath(), null));
    }
}
