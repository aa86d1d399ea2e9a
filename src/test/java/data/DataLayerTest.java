/*
 * Checks the app database as openDefault builds it: the schema version and views, the upgrade of
 * an older file, the model readers, a document's numbering, saving, reading and deletion, and
 * validation. Each test opens the shared AppDatabase singleton before it runs and closes it
 * afterwards. Test data goes in through exchange-file imports or plain SQL.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;



/**
 * The database as the app's start creates it from the asset scripts, and the model readers,
 * the document session, numbering and validation on top of it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Application context;
    private AppDatabase database;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        // openDefault reports success as a boolean, which each test requires before touching the
        // database.
        assertTrue(database.openDefault(context));
    }

    @After
    public void close() {
        database.close();
    }

    @Test
    public void firstStartCreatesTheSchemaFromTheScripts() {
        // Read through a separate read-only connection, so the version comes from the file itself;
        // 13 is the version the scripts must leave.
        assertEquals(13, SQLiteDatabase.openDatabase(database.getPath2(), null, SQLiteDatabase.OPEN_READONLY).getVersion());
        String[] views = {"klienci_list", "towary_list", "magazyny_list", "dokumenty_list", "pozycje_list",
                "rozliczenia_list", "rozrachunki_list", "zadania_list", "plan_list", "kaucje_list", "repozytorium_list",
                "historia_dokumenty_list", "historia_pozycje_list", "historia_obroty_list", "dokumenty_ext", "podmioty"};
        // Each listed view must be queryable; a view referring to a missing table or column would
        // fail here.
        for (String view : views) {
            Cursor cursor = database.query("SELECT * FROM " + view);
            assertNotNull(view, cursor);
            cursor.close();
        }
        // The config table must start with exactly one row.
        assertEquals(1, database.queryInt("SELECT count(*) FROM konfig"));
    }

    @Test
    public void anOlderDatabaseIsUpgraded() {
        String path = database.getPath2();
        // Closed first so the file can be altered through a raw connection.
        database.close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping one view and setting version 8 makes the file look like an older database that
        // lacks it.
        old.execSQL("DROP VIEW historia_obroty_list");
        old.setVersion(8);
        old.close();

        // open2 must upgrade the file from version 8 and recreate the dropped view, which the
        // query on the next line needs.
        assertTrue(database.open2(path));
        database.query("SELECT * FROM historia_obroty_list").close();
        database.close();
        // Reopened raw to confirm the upgrade also stored version 13.
        old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(13, old.getVersion());
        old.close();
    }

    @Test
    public void importedClientAndProductAreReadByTheModels() throws Exception {
        // Column names are exchange columns; the models map them, e.g. skrot to tag, nazwa1 to
        // text and dniplat to paymentDays.
        ExchangeRows.importRow(database, "klienci", "id", "K1", "skrot", "ACME", "nazwa1", "Acme Ltd", "nip", "1234567890", "dniplat", "14");
        ExchangeRows.importRow(database, "towary", "id", "T1", "skrot", "PEN", "nazwa", "Blue pen", "jm", "pcs", "vatstawka", "23", "cena", "2.50", "stan", "10");

        ClientRecord client = database.getClient("K1");
        assertEquals("ACME", client.tag);
        assertEquals("Acme Ltd", client.text);
        assertEquals("1234567890", client.nip);
        assertEquals(14, client.paymentDays);
        Product product = database.getMerchandiseById("T1");
        assertEquals("Blue pen", product.name);
        assertEquals("pcs", product.unit);
        // Stock is a floating value, compared within 0.001.
        assertEquals(10, product.stock, 0.001);
    }

    @Test
    public void documentWithTwoLinesIsNumberedSavedReadAndDeleted() throws Exception {
        ExchangeRows.importRow(database, "klienci", "id", "K1", "skrot", "ACME", "nazwa1", "Acme Ltd");
        ExchangeRows.importRow(database, "towary", "id", "T1", "skrot", "PEN", "nazwa", "Blue pen", "vatstawka", "23", "cena", "2.50", "stan", "10");
        ExchangeRows.importRow(database, "towary", "id", "T2", "skrot", "INK", "nazwa", "Ink", "vatstawka", "23", "cena", "4.00", "stan", "10");

        DocumentSession session = new DocumentSession(context);
        SalesDocument document = session.createDocument(DocumentType.FK, "K1", 0);
        for (String code : new String[] {"T1", "T2"}) {
            DocumentLine line = new DocumentLine(document, database.getMerchandiseById(code));
            line.quantity = 2;
            document.getItems().add(line);
        }
        // updateDocument gives the document its number, which must contain the type code FK.
        session.updateDocument(document, false);
        assertTrue(document.documentId, document.documentId.contains("FK"));
        // saveDocument returns the new row id, positive on success.
        long oid = database.saveDocument(document, session.getSettings());
        assertTrue(oid > 0);

        SalesDocument read = database.getDocument(oid);
        assertEquals(DocumentType.FK, read.type);
        assertEquals(document.documentId, read.documentId);
        // Both lines were stored as positions of the document.
        assertEquals(2, database.getPositions(oid).size());

        // Deleting must remove the document and also its position rows in pozycje.
        assertTrue(database.deleteDocument(oid, session.getSettings()));
        assertNull(database.getDocument(oid));
        assertEquals(0, database.queryInt("SELECT count(*) FROM pozycje WHERE uiddokumentu = ?", oid));
    }

    @Test
    public void validatorRefusesMissingClientAndOverdueLimit() throws Exception {
        // Stored before the DocumentSession is created, so the session can read it.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putInt("limit-control", 3).commit();
        // The client allows 50 overdue; the settlement below still owes 80 and its payment date is
        // long past, so the client exceeds the limit.
        ExchangeRows.importRow(database, "klienci", "id", "K1", "skrot", "ACME", "nazwa1", "Acme Ltd", "limitprzeterm", "50");
        ExchangeRows.importRow(database, "rozrachunki", "iderp", "R1", "idklienta", "K1", "typ", "FK", "numer", "FK/1",
                "datawyst", "2020.01.01", "dataplat", "2020.01.15", "dozaplaty", "80", "wartoscpocz", "80");

        DocumentSession session = new DocumentSession(context);
        session.createDocument(DocumentType.FK, null, 0);
        // A document with no client reports ENTITY_PRIMARY.
        DocumentValidator.ValidationResult empty = new DocumentValidator(session).validate(null, false);
        assertTrue(empty.errors.contains(DocumentValidator.ValidationIssue.ENTITY_PRIMARY));

        // A second document in the same session; validation checks the latest one, which now has a
        // client.
        session.createDocument(DocumentType.FK, "K1", 0);
        DocumentValidator.ValidationResult overdue = new DocumentValidator(session).validate(null, false);
        assertFalse(overdue.errors.contains(DocumentValidator.ValidationIssue.ENTITY_PRIMARY));
        // 80 overdue against a limit of 50 yields ENTITY_EXP_ACCOUNTS_LIMIT.
        assertTrue(overdue.errors.contains(DocumentValidator.ValidationIssue.ENTITY_EXP_ACCOUNTS_LIMIT));
    }
}
