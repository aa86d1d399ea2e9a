/*
 * Checks that an app started without a licence file runs as the Demo type, and that the Demo limit
 * refuses a sales document whose value passes 100. The licence type is detected during
 * Robolectric's application start, so the test only inspects LicenseManager. It then imports one
 * client and one product through exchange files, builds an invoice in a DocumentSession and
 * validates it at two quantities.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.AppApplication;
import data.AppDatabase;
import data.ExchangeRows;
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
            // importRow writes these named column values into an exchange file and imports it;
            // columns not named stay empty.
            ExchangeRows.importRow(database, "klienci", "id", "K1", "skrot", "ACME", "nazwa1", "Acme Ltd");
            ExchangeRows.importRow(database, "towary", "id", "T1", "skrot", "PEN", "nazwa", "Blue pen", "vatstawka", "23", "cena", "2.50", "stan", "1000");
            DocumentSession session = new DocumentSession(context);
            SalesDocument document = session.createDocument(DocumentType.FK, "K1", 0);
            DocumentLine line = new DocumentLine(document, database.getMerchandiseById("T1"));
            // Uses the line's price, 2.50 from the imported product, as its net price.
            line.setNetPrice(line.price);
            document.getItems().add(line);

            line.quantity = 30; // 30 x 2.50 + 23% = 92.25
            // At 30 the gross value 92.25 stays under 100, so VALUE is absent; at 40 the net is
            // 100.00 and the gross 123.00, so VALUE appears.
            assertFalse(new DocumentValidator(session).validate(null, false).errors.contains(DocumentValidator.ValidationIssue.VALUE));
            line.quantity = 40; // 123.00
            assertTrue(new DocumentValidator(session).validate(null, false).errors.contains(DocumentValidator.ValidationIssue.VALUE));
        } finally {
            // Closed in finally so the shared AppDatabase instance is not left open for other
            // tests.
            database.close();
        }
    }
}
