/*
 * Keeps one SQLite connection at a time for the whole app and runs the work on it: opening or
 * creating the file, bringing its schema to version 13 with stepwise migrations and asset scripts,
 * general query helpers, tab-separated import and export of tables, and the reads and writes for
 * documents, plans, tasks, products, promotions, discounts and clients. Callers reach the single
 * instance through getInstance, and the query helpers check that a database is open, so openFile,
 * openDefault or openNamed must succeed first. Multi-table writes such as saveDocument,
 * deleteDocument and scheduleTask run inside one transaction, so stock, debts, counters and links
 * change together or not at all. Change listeners are called on the main looper; calls from other
 * threads are posted there.
 */
package data;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.AppApplication;
import content.PreferencesStore;
import content.ProfileSettings;
import encoding.Charsets;
import app.io.TokenReader;
import app.sqlite.CursorReader;
import app.sqlite.StatementBinder;
import app.util2.AppLog;
import app.util2.CalendarUtils;
import app.util2.DateFormats;
import app.util2.LicenseManager;
import app.util2.TextConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Singleton wrapper around the current SQLiteDatabase. It is also passed to
 * SQLiteDatabase.openDatabase as the DatabaseErrorHandler, so corruption in any file opened
 * through openFile reaches onCorruption. API 16 is targeted because rawQuery forwards a framework
 * CancellationSignal and applyPragmas calls setForeignKeyConstraintsEnabled, and both first
 * appeared at that level.
 */
@TargetApi(16)
public final class AppDatabase implements DatabaseErrorHandler {

    /**
     * Receiver of change notifications. isEnabled is checked only when the listener is the source
     * passed to notifyObservers: a source that returns false is skipped, while other listeners are
     * always called. onChanged receives the table and row ids, either of which may be null, and a
     * flag telling the listener whether it caused the change.
     */
    public interface ChangeListener {
        boolean isEnabled();
        void onChanged(String table, long[] rows, boolean source);
    }

    private static final String tag = AppDatabase.class.getSimpleName();
    /**
     * Created on first use by getInstance and kept for the life of the process, so all callers
     * share its open database, its attachments and its transaction state.
     */
    private static AppDatabase instance;

    /**
     * The open connection, or null before the first successful open and after
     * closeDatabase(false). openFile replaces it only after the new file has been opened and
     * migrated.
     */
    private SQLiteDatabase database;
    /**
     * Bare file name of the open database, without its directory, or null for an in-memory
     * database. isDefaultDatabase compares it with default.dat.
     */
    private String fileName;
    /**
     * Row count of the view last read by exportTable, including zero for an empty view.
     * getExportedRowCount returns it.
     */
    private int rowCount = 0;
    private double total = 0;

    /**
     * Bound to the main looper in the constructor. notifyObservers compares it with the current
     * looper to decide whether to call listeners at once or post a NotifyTask.
     */
    private Handler mainHandler;
    /**
     * Framework default handler that onCorruption forwards to after logging.
     */
    private DatabaseErrorHandler errorHandler;
    /**
     * Registered listeners in registration order, kept unique by equals in addObserver.
     * notifyObservers iterates this list directly on the main thread, so listeners should be added
     * and removed on that thread and not from inside onChanged.
     */
    private ArrayList<ChangeListener> observers = new ArrayList<>(6);

    private AppDatabase() {
        mainHandler = new Handler(Looper.getMainLooper());
        errorHandler = new DefaultDatabaseErrorHandler();
    }

    /**
     * Guard for methods that use the connection: throws IllegalStateException when nothing was
     * opened or the connection has since been closed.
     */
    private void checkOpen() {
        if (!isOpen()) throw new IllegalStateException("Database is closed");
    }

    /**
     * Returns how many times the items occur in s, summed over all items. Null or empty items are
     * skipped, and matching is by substring and case-sensitive. Each search restarts just past the
     * previous hit, so occurrences never overlap. Example: s = "CASE a END CASE" with item CASE
     * finds hits at 0 and 11, the search from 15 fails, and the result is 2.
     */
    private static int countOccurrences(CharSequence s, CharSequence... items) {
        int count = 0;
        if (items != null && items.length != 0) {
            for (CharSequence item : items) {
                if (item != null && item.length() != 0) {
                    // Starting at minus the item length makes the first search begin at index 0.
                    int idx = 0 - item.length();
                    for (;;) {
                        idx = TextUtils.indexOf(s, item, idx + item.length());
                        if (idx == -1) break;
                        ++count;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Builds an INSERT with one positional placeholder per column of the table or view. The column
     * count comes from the cursor of an unfiltered query, which is closed without reading any
     * rows. A positive max caps the placeholder count, a negative one keeps every column, and zero
     * gives DEFAULT VALUES. Example: a five-column table with max 3 gives INSERT INTO t VALUES (?,
     * ?, ?). importTable passes -1.
     */
    private String buildInsertSql(String table, int max) {

        Cursor c = null;
        int count;
        try {
            c = database.query(table, null, null, null, null, null, null);
            count = c.getColumnCount();
        } finally {
            if (c != null) c.close();
        }

        StringBuilder sb = new StringBuilder(60);

        sb.append("INSERT INTO ");
        sb.append(table);

        if (max != 0) {
            sb.append(" VALUES (");
            if (max > 0) count = Math.min(count, max);
            for (int i = 0; i < count; ++i) {
                if (i != 0) sb.append(", ");
                sb.append('?');
            }
            sb.append(')');
        } else {
            sb.append(" DEFAULT VALUES");
        }

        return sb.toString();
    }

    /**
     * Builds UPDATE table SET c1 = ?, c2 = ? over every column in cursor order, with no WHERE
     * clause, so one execution writes the bound values into every row. Placeholder i binds column
     * i, which matches the field order importTable reads from a line.
     */
    private String buildUpdateSql(String table) {

        Cursor c = null;
        String[] cols;
        try {
            c = database.query(table, null, null, null, null, null, null);
            cols = c.getColumnNames();
        } finally {
            if (c != null) c.close();
        }

        StringBuilder sb = new StringBuilder(60);

        sb.append("UPDATE ");
        sb.append(table);
        sb.append(" SET ");

        int count = cols.length;
        for (int i = 0; i < count; ++i) {
            if (i != 0) sb.append(", ");
            sb.append(cols[i]);
            sb.append(" = ?");
        }

        return sb.toString();
    }

    /**
     * Connection settings that openFile applies to every database it opens, before the version
     * check. Foreign keys are enabled per connection, and the ON DELETE CASCADE links in
     * dokumenty_powiazania depend on them.
     */
    protected static void applyPragmas(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
        // SQLite applies a new page size only while the file has no content yet, so for an
        // existing file this statement has no effect.
        db.execSQL("PRAGMA page_size = 4096");
        db.execSQL("PRAGMA cache_size = -2000"); // 2 MB
        DatabaseUtils.longForQuery(db, "PRAGMA journal_size_limit = 0", null);
    }

    /**
     * Hook that openFile calls on every successful open, after the version transaction has ended
     * and the previous connection has been closed, but before the new connection is stored in
     * database.
     */
    protected static void afterUpgrade(SQLiteDatabase db) {

    }

    /**
     * Builds a fresh schema from four asset scripts inside openFile's version transaction. The
     * order matters: views, triggers and indexes refer to tables, and a trigger can be INSTEAD OF
     * a view, as tpromocje_ext is, so tables.sql has to run first.
     */
    protected static void createSchema(SQLiteDatabase db) {
        executeAssetScript(db, "database/tables.sql");
        executeAssetScript(db, "database/views.sql");
        executeAssetScript(db, "database/triggers.sql");
        executeAssetScript(db, "database/indexes.sql");
    }

    /**
     * Refuses downgrades. The exception is not a SQLiteException, so it passes through openFile's
     * catch to the caller. The version transaction then ends without being marked successful, and
     * the file is left unchanged.
     */
    protected static void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new UnsupportedOperationException("Can't downgrade database from version " +
                oldVersion + " to " + newVersion);
    }

    /**
     * Migrates one version at a time: each case turns version N into N + 1, the loop increments,
     * and the next case runs, so a file at version 4 runs cases 4 through 12 in order. openFile
     * calls this only when the stored version is nonzero and below 13, inside its transaction, so
     * a failing statement rolls back every step taken so far. A new migration needs a case for the
     * current latest version and a higher newVersion in openFile.
     */
    protected static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {

        while (oldVersion < newVersion) {

            switch (oldVersion) {

                case 1: // -> 2
                    db.execSQL("DROP TRIGGER IF EXISTS thistoria_ext");
                    break;

                case 2: // -> 3
                    db.execSQL("DROP VIEW IF EXISTS pozycje_ext");
                    break;

                case 3: // -> 4
                    // Version 4 creates zadania, plan and kaucje, adds price and tax columns, and
                    // adds the nrpo and nrwo counters and their templates to konfig. saveDocument
                    // and updateNumbering write those counters as nr followed by the type.
                    db.execSQL("CREATE TABLE IF NOT EXISTS zadania (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, id TEXT UNIQUE NOT NULL ON CONFLICT ROLLBACK, idklienta TEXT, nazwa TEXT, opis TEXT, kategoria TEXT, lokalizacja TEXT, datarozpoczecia TEXT, godzinarozpoczecia TEXT, datazakonczenia TEXT, godzinazakonczenia TEXT, czynnosc INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, parametry TEXT, priorytet INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, cykl INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, czestotliwosc INTEGER, numermiesiaca INTEGER, numerdnia INTEGER, czestotliwoscdniatygodnia INTEGER, dnitygodnia INTEGER, przypomienie INTEGER, nowe BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS plan (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, idzadania TEXT NOT NULL ON CONFLICT ROLLBACK, datarozpoczecia TEXT, datazakonczenia TEXT, datawykonania TEXT, dataprzypomnienia TEXT, status INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT -1, uwagi TEXT, UNIQUE(idzadania, datarozpoczecia, datazakonczenia) ON CONFLICT IGNORE)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS kaucje (idklienta TEXT NOT NULL ON CONFLICT ROLLBACK, idtowaru TEXT NOT NULL ON CONFLICT ROLLBACK, ilosc REAL NOT NULL ON CONFLICT REPLACE DEFAULT 0, PRIMARY KEY (idklienta, idtowaru))");
                    db.execSQL("ALTER TABLE towary ADD COLUMN cenak REAL");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN vatstawka REAL NOT NULL ON CONFLICT REPLACE DEFAULT -1");
                    db.execSQL("ALTER TABLE pozycje ADD COLUMN jm TEXT");
                    // Existing pozycje rows get vatstawka and jm from the towary row whose rowid
                    // equals pozycje.uidtowaru. These updates run after the ALTERs so the new
                    // columns exist. When no product matches, the NULL vatstawka is replaced by
                    // its default -1 through the column's ON CONFLICT REPLACE clause, and jm stays
                    // NULL.
                    db.execSQL("UPDATE pozycje SET vatstawka = (SELECT towary.vatstawka FROM towary WHERE towary.rowid = pozycje.uidtowaru)");
                    db.execSQL("UPDATE pozycje SET jm = (SELECT towary.jm FROM towary WHERE towary.rowid = pozycje.uidtowaru)");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN nrpo INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN nrwo INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN srpo TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN srwo TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN szpo TEXT");
                    db.execSQL("ALTER TABLE konfig ADD COLUMN szwo TEXT");
                    break;

                case 4: // -> 5
                    // Version 5 adds columns to dokumenty and klienci and creates adresy, the
                    // table that getAddress and getAddresses read.
                    db.execSQL("ALTER TABLE dokumenty ADD COLUMN idnabywcy TEXT");
                    db.execSQL("ALTER TABLE dokumenty ADD COLUMN idadresu TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN numerdomu TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN numerlokalu TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN wojewodztwo TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN powiat TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN gmina TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN poczta TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN kraj TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN idnabywcy TEXT");
                    db.execSQL("CREATE TABLE IF NOT EXISTS adresy (_id INTEGER PRIMARY KEY NOT NULL ON CONFLICT ROLLBACK, id TEXT UNIQUE NOT NULL ON CONFLICT ROLLBACK, idklienta TEXT NOT NULL ON CONFLICT ROLLBACK, typ INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, nazwa TEXT, adres TEXT, numerdomu TEXT, numerlokalu TEXT, kod TEXT, miejscowosc TEXT, wojewodztwo TEXT, powiat TEXT, gmina TEXT, poczta TEXT, kraj TEXT)");
                    break;

                case 5: // -> 6
                    // Version 6 adds cena, datawydania and uwagi to kaucje. This gives it the six
                    // columns, in this order, that the INSERT INTO kaucje VALUES (?, ?, ?, ?, ?,
                    // ?) in saveDocument relies on.
                    db.execSQL("ALTER TABLE kaucje ADD COLUMN cena REAL");
                    db.execSQL("ALTER TABLE kaucje ADD COLUMN datawydania TEXT");
                    db.execSQL("ALTER TABLE kaucje ADD COLUMN uwagi TEXT");
                    db.execSQL("ALTER TABLE klienci ADD COLUMN uwagi TEXT");
                    db.execSQL("ALTER TABLE towary ADD COLUMN opis TEXT");
                    db.execSQL("ALTER TABLE towary ADD COLUMN uwagi TEXT");
                    db.execSQL("ALTER TABLE rozrachunki ADD COLUMN uwagi TEXT");
                    db.execSQL("ALTER TABLE rozliczenia ADD COLUMN opis TEXT");
                    db.execSQL("ALTER TABLE historia ADD COLUMN opis TEXT");
                    db.execSQL("ALTER TABLE historia ADD COLUMN uwagi TEXT");
                    break;

                case 6: // -> 7
                    // Version 7 adds the table that links documents. Both columns reference
                    // dokumenty._id with cascading delete, so deleting a document also removes its
                    // link rows while foreign keys are on, and each pair can be stored only once.
                    db.execSQL("CREATE TABLE IF NOT EXISTS dokumenty_powiazania (uiddokumentu INTEGER NOT NULL ON CONFLICT ROLLBACK, uidpowiazania INTEGER NOT NULL ON CONFLICT ROLLBACK, FOREIGN KEY (uiddokumentu) REFERENCES dokumenty (_id) ON DELETE CASCADE ON UPDATE CASCADE, FOREIGN KEY (uidpowiazania) REFERENCES dokumenty (_id) ON DELETE CASCADE ON UPDATE CASCADE, UNIQUE(uiddokumentu, uidpowiazania) ON CONFLICT ROLLBACK)");
                    db.execSQL("DROP VIEW IF EXISTS dokumenty_ext");
                    // dokumenty_ext is rebuilt to leave out any document that appears as a linked
                    // uidpowiazania and any whose flagi has bit 1, 4 or 8 set (13 = 1 + 4 + 8). It
                    // shows KPS and KWS as KP and KW. exportTable reads this view when asked for
                    // dokumenty.
                    db.execSQL("CREATE VIEW dokumenty_ext AS SELECT dokumenty.id AS id, CASE dokumenty.typ WHEN 'KPS' THEN 'KP' WHEN 'KWS' THEN 'KW' ELSE dokumenty.typ END AS typ, dokumenty.numer AS numer, dokumenty.idplatnika AS idplatnika, dokumenty.idklienta AS idklienta, podmioty.skrot AS skrotklienta, ifnull(podmioty.nazwa1, trim(dokumenty.idklienta, 'ÿ')) AS nazwaklienta, dokumenty.idakwizytora AS idakwizytora, strftime('%Y.%m.%d', dokumenty.utworzony) AS datawyst, dokumenty.typplat AS typplat, dokumenty.dniplat AS dniplat, dokumenty.typreal AS typreal, dokumenty.dnireal AS dnireal, dokumenty.rabat AS rabat, dokumenty.netto AS netto, dokumenty.vat AS vat, ifnull(dokumenty.brutto, dokumenty.kasa) AS brutto, NULL AS rabatnetto, NULL AS rabatbrutto, NULL AS uidroz, NULL AS idroz, NULL AS typroz, NULL AS numerroz, CASE WHEN dokumenty.typ == 'PR' AND dokumenty.flagi & 2 THEN 'F' ELSE dokumenty.kodwiz END AS kodwiz, dokumenty.licznik AS licznik, dokumenty.komentarz AS komentarz, strftime('%Y.%m.%d %H:%M:%S', dokumenty.utworzony) AS czasstart, strftime('%Y.%m.%d %H:%M:%S', dokumenty.zatwierdzony) AS czasstop, dokumenty.marza AS marza, dokumenty.odbrutta AS odbrutta, dokumenty.gpsszerokosc AS gpsszerokosc, dokumenty.gpsdlugosc AS gpsdlugosc, strftime('%Y.%m.%d', dokumenty.gpsczasutc) AS gpsdata, time(dokumenty.gpsczasutc) AS gpsczas, idnabywcy AS idnabywcy, idadresu AS idadresu FROM dokumenty LEFT JOIN podmioty ON (dokumenty.idklienta = podmioty.id) AND (dokumenty.oidpodmiotu = podmioty.oid) WHERE (dokumenty.flagi & 13) = 0 AND (_id NOT IN (SELECT uidpowiazania FROM dokumenty_powiazania)) ORDER BY dokumenty.utworzony");
                    break;

                case 7: // -> 8
                    db.execSQL("DROP VIEW IF EXISTS obiekty");
                    // obiekty lists each product with oid 1, and the group of each product that
                    // has one with oid 0. The promotion queries resolve idobiektu by pairing it
                    // with typobiektu against these rows. A group shared by several products
                    // appears once per product.
                    db.execSQL("CREATE VIEW obiekty AS SELECT\t1 AS oid, id AS id, skrot AS skrot, nazwa AS nazwa, opak AS opak FROM towary UNION ALL SELECT 0 AS oid, grupa AS id, grupa AS skrot, grupa AS nazwa, 1 AS opak FROM towary WHERE grupa IS NOT NULL");
                    db.execSQL("ALTER TABLE promocje ADD COLUMN ogranicz INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE promocje ADD COLUMN typogranicz INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("ALTER TABLE promocje ADD COLUMN iloscopak BOOLEAN NOT NULL ON CONFLICT REPLACE DEFAULT 0");
                    db.execSQL("DROP TRIGGER IF EXISTS tpromocje_ext");
                    // The INSTEAD OF trigger lets rows be inserted into the promocje_ext view, as
                    // importTable does. Dates written with dots are stored with dashes, and
                    // iloscopak becomes 1 only for the text true, in any letter case. promocje_ext
                    // formats the dates back with dots, so an export followed by an import gives
                    // back the same values.
                    db.execSQL("CREATE TRIGGER IF NOT EXISTS tpromocje_ext INSTEAD OF INSERT ON promocje_ext BEGIN INSERT INTO promocje VALUES (NEW.id,NEW.nazwa,NEW.typ,replace(NEW.datarozpoczecia, '.', '-'),replace(NEW.datazakonczenia, '.', '-'),NEW.ogranicz,NEW.typogranicz,CASE lower(NEW.iloscopak) WHEN 'true' THEN 1 ELSE 0 END); END");
                    db.execSQL("DROP VIEW IF EXISTS promocje_ext");
                    db.execSQL("CREATE VIEW promocje_ext AS SELECT\tid,\tnazwa, typ,\tstrftime('%Y.%m.%d', datarozpoczecia) AS datarozpoczecia, strftime('%Y.%m.%d', datazakonczenia) AS datazakonczenia,\togranicz, typogranicz, iloscopak FROM promocje");
                    break;

                case 8: // -> 9
                    db.execSQL("DROP VIEW IF EXISTS historia_dokumenty");
                    // historia_dokumenty reduces history to one row per document, keyed by date,
                    // document id, type and client, and uses the smallest rowid of each group as
                    // _id. historia_dokumenty_list joins that row back to historia and klienci for
                    // display.
                    db.execSQL("CREATE VIEW historia_dokumenty AS SELECT min( historia.rowid ) AS _id FROM historia GROUP BY historia.data, historia.iddokumentu, historia.typdokumentu, historia.idklienta");
                    db.execSQL("DROP VIEW IF EXISTS historia_dokumenty_list");
                    db.execSQL("CREATE VIEW historia_dokumenty_list AS SELECT historia_dokumenty._id, historia.uiddokumentu, historia.iddokumentu, historia.typdokumentu, historia.idklienta, klienci.skrot AS skrotklienta, klienci.nazwa1 AS nazwa1klienta, klienci.nazwa2 AS nazwa2klienta, historia.data, historia.uwagi FROM historia_dokumenty INNER JOIN historia ON historia_dokumenty._id = historia.rowid INNER JOIN klienci ON historia.idklienta = klienci.id");
                    db.execSQL("DROP VIEW IF EXISTS historia_obroty");
                    db.execSQL("CREATE VIEW historia_obroty AS SELECT historia.rowid AS _id, total(historia.ilosc) AS sumailosci, total(historia.ilosc * historia.cena) AS sumawartosci, max(cena) AS cenamax, min(cena) AS cenamin FROM historia GROUP BY historia.idklienta, historia.idtowaru");
                    db.execSQL("DROP VIEW IF EXISTS historia_obroty_list");
                    // Adding 1e-11 before round moves values that sit just below a half upward.
                    // Example: 2.675 is stored as 2.67499999..., which rounds to 2.67, while
                    // 2.67500000001 rounds to 2.68.
                    db.execSQL("CREATE VIEW historia_obroty_list AS SELECT historia_obroty._id, historia.idklienta, historia.idtowaru, historia.ilosc, historia_obroty.sumailosci, historia.cena, round(historia_obroty.sumawartosci + 0.00000000001, 2) AS sumanetto, round(historia_obroty.sumawartosci * (1 + max(towary.vatstawka, 0) / 100.0) + 0.00000000001, 2) AS sumabrutto, historia.data, towary.skrot AS skrottowaru, towary.nazwa AS nazwatowaru, towary.grupa AS grupa, towary.producent AS producent, towary.jm AS jm, historia_obroty.cenamax, historia_obroty.cenamin FROM historia_obroty INNER JOIN historia ON historia_obroty._id = historia.rowid INNER JOIN towary ON historia.idtowaru = towary.id ORDER BY historia.data");
                    break;

                case 9: // -> 10
                    db.execSQL("DROP VIEW IF EXISTS historia_dokumenty");
                    // Version 10 adds each grouped document's total value as wartosc (the sum of
                    // ilosc*cena rounded to 2 places) and a per-line history view.
                    db.execSQL("CREATE VIEW historia_dokumenty AS SELECT min( historia.rowid ) AS _id, round(sum(ilosc*cena), 2) as wartosc FROM historia GROUP BY historia.data, historia.iddokumentu, historia.typdokumentu, historia.idklienta");
                    db.execSQL("DROP VIEW IF EXISTS historia_dokumenty_list");
                    db.execSQL("CREATE VIEW historia_dokumenty_list AS SELECT historia_dokumenty._id, historia.uiddokumentu, historia.iddokumentu, historia.typdokumentu, historia.idklienta, klienci.skrot AS skrotklienta, klienci.nazwa1 AS nazwa1klienta, klienci.nazwa2 AS nazwa2klienta, historia.data, historia.uwagi, historia_dokumenty.wartosc FROM historia_dokumenty INNER JOIN historia ON historia_dokumenty._id = historia.rowid INNER JOIN klienci ON historia.idklienta = klienci.id");
                    db.execSQL("DROP VIEW IF EXISTS historia_pozycje_list");
                    db.execSQL("CREATE VIEW historia_pozycje_list AS SELECT historia.rowid AS _id, historia.uiddokumentu, historia.iddokumentu, historia.typdokumentu, historia.idklienta, historia.idtowaru, towary.skrot AS skrottowaru, towary.nazwa AS nazwatowaru, towary.grupa AS grupa, towary.producent AS producent, towary.jm AS jm, historia.ilosc, historia.cena, historia.data, historia.opis, round(historia.ilosc*historia.cena + 0.00000000001, 2) AS wartosc FROM historia INNER JOIN towary ON historia.idtowaru = towary.id");
                    break;

                case 10: // -> 11
                    db.execSQL("DROP VIEW IF EXISTS historia_obroty_list");
                    // From version 11 the turnover list rounds each line before summing, so
                    // sumanetto equals the sum of the per-line values, and it takes the price
                    // range from a subquery grouped by client and product. The outer GROUP BY
                    // gives one row per client and product. Its plain columns, such as ilosc and
                    // cena, come from one row of the group that SQLite picks.
                    db.execSQL("CREATE VIEW historia_obroty_list AS SELECT historia.rowid AS _id, historia.idklienta, historia.idtowaru, historia.ilosc, total(historia.ilosc) AS sumailosci, historia.cena, total(round(historia.ilosc * historia.cena + 0.00000000001, 2)) AS sumanetto, total(round(historia.ilosc * historia.cena * (1 + max(towary.vatstawka, 0) / 100.0) + 0.00000000001, 2)) AS sumabrutto, historia.data, towary.skrot AS skrottowaru, towary.nazwa AS nazwatowaru, towary.grupa AS grupa, towary.producent AS producent, towary.jm AS jm, hist.cenamax, hist.cenamin FROM historia LEFT JOIN (SELECT idklienta AS idk, idtowaru AS idt, max(cena) AS cenamax, min(cena) AS cenamin FROM historia GROUP BY idklienta, idtowaru) AS hist ON historia.idklienta = hist.idk AND historia.idtowaru = hist.idt INNER JOIN towary ON historia.idtowaru = towary.id GROUP BY historia.idklienta, historia.idtowaru ORDER BY historia.data");
                    break;

                case 11: // -> 12
                    db.execSQL("DROP VIEW IF EXISTS historia_obroty_list");
                    // Version 12 adds only uwagi and opis to the turnover list view.
                    db.execSQL("CREATE VIEW historia_obroty_list AS SELECT historia.rowid AS _id, historia.idklienta, historia.idtowaru, historia.ilosc, total(historia.ilosc) AS sumailosci, historia.cena, total(round(historia.ilosc * historia.cena + 0.00000000001, 2)) AS sumanetto, total(round(historia.ilosc * historia.cena * (1 + max(towary.vatstawka, 0) / 100.0) + 0.00000000001, 2)) AS sumabrutto, historia.data, historia.uwagi, historia.opis, towary.skrot AS skrottowaru, towary.nazwa AS nazwatowaru, towary.grupa AS grupa, towary.producent AS producent, towary.jm AS jm, hist.cenamax, hist.cenamin FROM historia LEFT JOIN (SELECT idklienta AS idk, idtowaru AS idt, max(cena) AS cenamax, min(cena) AS cenamin FROM historia GROUP BY idklienta, idtowaru) AS hist ON historia.idklienta = hist.idk AND historia.idtowaru = hist.idt INNER JOIN towary ON historia.idtowaru = towary.id GROUP BY historia.idklienta, historia.idtowaru ORDER BY historia.data");
                    break;

                case 12: // -> 13
                    // Version 13 needs no statement here, because the view, trigger and index
                    // scripts run again after the loop on every upgrade.
                    break;

                default:
                    continue;
            }

            ++oldVersion;
        }

        // After any upgrade the view, trigger and index scripts run again against the existing
        // schema, which updates those objects without a numbered case. tables.sql is not run
        // again, so table changes still need a case above.
        executeAssetScript(db, "database/views.sql");
        executeAssetScript(db, "database/triggers.sql");
        executeAssetScript(db, "database/indexes.sql");
    }

    /**
     * Compiles a reusable statement on the open connection. The caller owns the statement and has
     * to close it, as the callers here do in finally blocks. Throws IllegalStateException when no
     * database is open and IllegalArgumentException for null or empty SQL.
     */
    public SQLiteStatement compileStatement(CharSequence sql) {
        checkOpen();
        if (TextUtils.isEmpty(sql)) throw new IllegalArgumentException("Sql is null or empty");
        return database.compileStatement(sql.toString());
    }

    /**
     * Tells listeners that anything may have changed, with both table and rows null. openFile and
     * closeDatabase call it after the connection has been swapped or dropped.
     */
    public void notifyChanged() {
        notifyObservers(null, null, null);
    }

    public void notifyRowsChanged(String table, long[] rows) {
        notifyObservers(table, rows, null);
    }

    public void notifyTableChanged(String table) {
        notifyObservers(table, null, null);
    }

    /**
     * Delivers a change on the main thread. There, each listener is called in order, except that
     * the source is skipped while its isEnabled returns false. On any other thread the arguments
     * are posted as a NotifyTask, which calls back here on the main thread and takes the direct
     * path, so listeners can run after this method has returned.
     */
    public void notifyObservers(String table, long[] rows, ChangeListener source) {

        if (mainHandler.getLooper() == Looper.myLooper()) {

            for (ChangeListener observer : observers) {
                // equals with a null source is false, so when no source is given every listener is
                // called and receives false.
                boolean isSource = observer.equals(source);
                if (!isSource || observer.isEnabled()) {
                    observer.onChanged(table, rows, isSource);
                }
            }
        } else {
            mainHandler.post(new NotifyTask(table, rows, source));
        }
    }

    /**
     * Ignores null and any listener already registered by equals, so adding the same listener
     * twice still gives one callback per change.
     */
    public void addObserver(ChangeListener observer) {
        if (observer == null) return;
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void removeObserver(ChangeListener observer) {
        if (observer == null) return;
        observers.remove(observer);
    }

    /**
     * Resets numbering counters in konfig to 1. A null set resets the fixed list below, and an
     * empty set does nothing. Otherwise the given set is modified: KPS and KWS are replaced by KP
     * and KW, because saveDocument writes those pairs to one counter. Example: {FK, KPS} becomes
     * {FK, KP} and runs UPDATE konfig SET nrFK = 1, nrKP = 1 in the set's iteration order. SQLite
     * matches the nr column names case-insensitively.
     */
    public void updateNumbering(Set<DocumentType> types) {
        if (types != null) {
            if (types.isEmpty()) return;

            if (types.remove(DocumentType.KPS)) types.add(DocumentType.KP);
            if (types.remove(DocumentType.KWS)) types.add(DocumentType.KW);

            StringBuilder sb = new StringBuilder(60);

            sb.append("UPDATE konfig SET ");

            Iterator<DocumentType> it = types.iterator();
            // The set is non-empty at this point, so the first next() always succeeds. The loop
            // writes a separator only between items.
            for (;;) {
                sb.append("nr").append(it.next()).append(" = 1");
                if (!it.hasNext()) break;
                sb.append(", ");
            }

            execute(sb);
        } else {
            execute("UPDATE konfig SET nrza = 1, nrfk = 1, nrpr = 1, nrdd = 1, nrdz = 1, nrmp = 1, nrmw = 1, nrzp = 1, nrli = 1, nrin = 1, nrkp = 1, nrkw = 1, nrwg = 1, nrwiz = 1, nrpo = 1, nrwo = 1");
        }
    }

    /**
     * Reports the SQLite library version by opening a temporary in-memory database, so it works
     * with no app database open. The cursor and the temporary database are both closed before
     * returning.
     */
    public static String getSqliteVersion() {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.create(null);
            c = db.rawQuery("SELECT sqlite_version()", null);
            if (c.moveToNext()) return c.getString(0);
            return null;
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }

    /**
     * Creates the shared instance on first use. The constructor only sets up the two handlers and
     * opens nothing, so a database still has to be opened before queries.
     */
    public static AppDatabase getInstance() {
        if (instance == null) instance = new AppDatabase();
        return instance;
    }

    /**
     * Called by SQLite when a file opened through openFile turns out to be corrupt. Logs the path,
     * then passes the database to the framework default handler.
     */
    @Override
    public void onCorruption(SQLiteDatabase db) {

        AppLog.info("Database corrupted; path = " + db.getPath());

        errorHandler.onCorruption(db); // default = delete
    }

    /**
     * Runs an SQL script from the app assets one statement at a time. Characters are collected
     * until a semicolon. Line breaks and tabs are dropped, not turned into spaces, so words on
     * separate lines need a space between them. A semicolon ends a statement only when the counts
     * of BEGIN plus CASE and END plus COMMIT are equal; otherwise it stays in the text. Example:
     * after BEGIN INSERT INTO t VALUES (1) the counts are 1 and 0, so the semicolon is kept; after
     * END they are 1 and 1, and the whole trigger runs.
     */
    private static void executeAssetScript(SQLiteDatabase db, String name) {

        BufferedReader reader = null;
        try {

            reader = new BufferedReader(new InputStreamReader(AppApplication.getInstance().getAssets().open(name), Charsets.SCRIPT));

            StringBuilder sb = new StringBuilder(600);

            for (int c; (c = reader.read()) != -1; ) {
                switch (c) {

                    case ';':
                        // A semicolon with nothing collected before it, such as an empty
                        // statement, is dropped.
                        if (sb.length() > 0) {
                            // a statement ends only when its BEGIN/CASE blocks are closed
                            if (countOccurrences(sb, "BEGIN", "CASE")
                                    == countOccurrences(sb, "END", "COMMIT")) {
                                db.execSQL(sb.toString());
                                sb.setLength(0);
                            } else {
                                sb.append(';');
                            }
                        }
                        break;

                    case '\n':
                    case '\r':
                    case '\t':
                        break;

                    default:
                        sb.append((char) c);
                        break;
                }
            }

            // Text after the last semicolon still runs if its blocks are balanced. An unbalanced
            // remainder is dropped without any error.
            if (sb.length() > 0) {
                if (countOccurrences(sb, "BEGIN", "CASE")
                        == countOccurrences(sb, "END", "COMMIT")) {
                    db.execSQL(sb.toString());
                    sb.setLength(0);
                }
            }

        } catch (IOException e) {
            // A read failure stops the script but keeps the statements already executed, which the
            // caller's transaction then commits. Errors from execSQL are not caught here and reach
            // the caller; in openFile they roll back the whole version change.
            e.printStackTrace();
            AppLog.error(e);
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean attach(String file, String alias) {
        if (file == null) throw new IllegalArgumentException("Path is null");
        if (TextUtils.isEmpty(alias)) throw new IllegalArgumentException("Alias is null or empty");

        if ("main".equalsIgnoreCase(alias) || "temp".equalsIgnoreCase(alias))
            throw new IllegalArgumentException("Main and temp databases cannot be attached or detached");

        if (isAttached(alias)) return true;

        SQLiteStatement ps = null;
        try {
            ps = compileStatement("ATTACH DATABASE " + DatabaseUtils.sqlEscapeString(file) + " AS " + alias);
            ps.execute();
        } finally {
            if (ps != null) ps.close();
        }

        return isAttached(alias);
    }

    public boolean detach(String alias) {
        if (TextUtils.isEmpty(alias)) throw new IllegalArgumentException("Alias is null or empty");

        if ("main".equalsIgnoreCase(alias) || "temp".equalsIgnoreCase(alias))
            throw new IllegalArgumentException("Main and temp databases cannot be attached or detached");

        if (!isAttached(alias)) return true;

        SQLiteStatement ps = null;
        try {
            ps = compileStatement("DETACH DATABASE " + alias);
            ps.execute();
        } finally {
            if (ps != null) ps.close();
        }

        return !isAttached(alias);
    }

    /**
     * Replaces the document's cash payment list in place with the rozliczenia_list rows for
     * doc.oid. If the document's list is null, nothing happens. Otherwise the list is cleared
     * first, so an empty result leaves it empty.
     */
    public void loadCashPayments(SalesDocument doc) {
        if (doc == null) throw new IllegalArgumentException("Document is null");

        ArrayList<DocumentRecord2> p = doc.getCashPayments();
        if (p == null) return;

        p.clear();

        Cursor c = null;
        try {
            c = query("SELECT * FROM rozliczenia_list WHERE uiddokumentu = " + doc.oid);
            while (c.moveToNext()) p.add(new DocumentRecord2(c));
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Refills the document's line list in place from pozycje_list, keyed by doc.oid, in the same
     * way. deleteDocument uses it to find the stock and deposit quantities to reverse.
     */
    public void loadPositions(SalesDocument doc) {
        if (doc == null) throw new IllegalArgumentException("Document is null");

        ArrayList<DocumentLine> p = doc.getItems();
        if (p == null) return;

        p.clear();

        Cursor c = null;
        try {
            c = query("SELECT * FROM pozycje_list WHERE uiddokumentu = " + doc.oid);
            while (c.moveToNext()) p.add(new DocumentLine(c));
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * True when at least one plan row has status 1. Status -1 is the column default and marks the
     * rows that scheduleTask rebuilds.
     */
    public boolean hasPendingPlans() {
        return hasRows("SELECT count(*) > 0 FROM plan WHERE status = ?", 1);
    }

    /**
     * Builds the summary between two days as rows of (code, count, net, gross, cash), one
     * ReportItem per row. When the license check for type 66 passes, only code 5 (ZA) is produced.
     * Otherwise codes 0 to 13 cover single types and signed balances: code 4 adds FK, PR and DD
     * and subtracts DZ, and code 9 adds KP and KPS and subtracts KW and KWS. total() returns 0.0
     * when no rows match, so an empty range gives zero sums rather than NULL.
     */
    public DateRangeList getSummary(Date dayFrom, Date dayTo) {
        Cursor c = null;

        String sql;

        if (LicenseManager.getInstance().isType(66)) {
            sql = "SELECT 5, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'ZA' AND utworzony BETWEEN ?1 AND ?2";
        } else {
            sql = "SELECT 0, count(*), round(total(netto), 2), round(total(brutto), 2), round(total(kasa), 2) FROM repozytorium WHERE typ = 'FK' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 1, count(*), round(total(netto), 2), round(total(brutto), 2), round(total(kasa), 2) FROM repozytorium WHERE typ = 'PR' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 2, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'DD' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 3, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'DZ' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 4, NULL, round(total(CASE typ WHEN 'DZ' THEN -netto ELSE netto END), 2), round(total(CASE typ WHEN 'DZ' THEN -brutto ELSE brutto END), 2), round(total(CASE typ WHEN 'DZ' THEN -kasa ELSE kasa END), 2) FROM repozytorium WHERE typ IN ('FK','PR','DD','DZ') AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 5, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'ZA' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 6, NULL, round(total(CASE typ WHEN 'DZ' THEN -netto ELSE netto END), 2), round(total(CASE typ WHEN 'DZ' THEN -brutto ELSE brutto END), 2), NULL FROM repozytorium WHERE typ IN ('FK','PR','DD','DZ','ZA') AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 7, count(*), NULL, NULL, round(total(kasa), 2) FROM repozytorium WHERE typ IN ('KP','KPS') AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 8, count(*), NULL, NULL, round(total(kasa), 2) FROM repozytorium WHERE typ IN ('KW','KWS') AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 9, NULL, NULL, NULL, round(total(CASE typ WHEN 'KW' THEN -kasa WHEN 'KWS' THEN -kasa ELSE kasa END), 2) FROM repozytorium WHERE typ IN ('KP','KPS','KW','KWS') AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 10, NULL, NULL, NULL, round(total(CASE typ WHEN 'KW' THEN -kasa WHEN 'KWS' THEN -kasa ELSE kasa END), 2) FROM repozytorium WHERE typ IN ('FK','PR','KP','KPS','KW','KWS') AND kasa != 0 AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 11, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'MP' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 12, count(*), round(total(netto), 2), round(total(brutto), 2), NULL FROM repozytorium WHERE typ = 'MW' AND utworzony BETWEEN ?1 AND ?2 UNION ALL SELECT 13, NULL, round(total(CASE typ WHEN 'MW' THEN -netto ELSE netto END), 2), round(total(CASE typ WHEN 'MW' THEN -brutto ELSE brutto END), 2), NULL FROM repozytorium WHERE typ IN ('MP','MW') AND utworzony BETWEEN ?1 AND ?2";
        }

        // Both bounds are compared with utworzony as text. The start is the bare day, which sorts
        // before any time on that day, and the end pattern ends in 23:59:59, so the whole last day
        // is included. ?1 and ?2 are numbered parameters, so these two strings serve every part of
        // the union.
        String dateFrom = DateFormats.formatDate(dayFrom, "yyyy-MM-dd");
        String dateTo = DateFormats.formatDate(dayTo, "yyyy-MM-dd 23:59:59");

        try {
            c = query(sql, dateFrom, dateTo);
            DateRangeList s = new DateRangeList(dayFrom, dayTo);
            ArrayList<ReportItem> p = s.getItems();
            while (c.moveToNext()) p.add(new ReportItem(c, dayFrom, dayTo));
            return s;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Opens the database named in preferences, or default.dat when no name is stored or the name
     * is empty. openNamed resolves the name inside the app's database directory.
     */
    public boolean openDefault(Context context) {

        PreferencesStore config = new PreferencesStore(context);

        String name = config.getDatabase();
        if (name == null || name.length() == 0) name = "default.dat";

        return openNamed(context, name);
    }

    /**
     * Resolves the name with Context.getDatabasePath. A null name opens an in-memory database
     * instead.
     */
    public boolean openNamed(Context context, String name) {
        return openFile(name != null ? context.getDatabasePath(name).getPath() : null, false);
    }

    /**
     * Opens the given path for writing. A null path means an in-memory database, as in openFile.
     */
    public boolean open2(final String path) {
        return openFile(path, false);
    }

    /**
     * Makes path the current database, or an in-memory one when path is null. Reopening the path
     * that is already open returns true at once. The new connection is opened, configured and
     * migrated to version 13 in one transaction before the old one is touched, so a failure keeps
     * the current database and returns false. A read-only file at another version cannot be
     * migrated and fails the same way. A newer file throws from onDowngrade instead of returning.
     */
    public boolean openFile(String path, boolean readOnly) {

        // An in-memory database reports its path as :memory:, so a null path is compared against
        // that.
        if (isOpen() && (path != null ? path : ":memory:").equals(database.getPath())) {
            return true;
        }

        SQLiteDatabase future = null;
        try {

            int flags;
            File file;

            if (path != null) {
                // Write-ahead logging lets readers run while a writer is active. The file is
                // created if it does not exist.
                flags = SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
                if (readOnly) flags |= SQLiteDatabase.OPEN_READONLY;

                file = new File(path);

                File parent = file.getParentFile();
                // mkdirs returns false when the directory already exists, so isDirectory tells an
                // existing directory apart from a real failure.
                if (parent != null && !parent.mkdirs() && !parent.isDirectory()) return false;

                // this is passed as the error handler, so corruption found while opening or later
                // goes to onCorruption.
                future = SQLiteDatabase.openDatabase(path, null, flags, this);
            } else {
                future = SQLiteDatabase.create(null);
                file = null;
            }

            applyPragmas(future);

            int oldVersion = future.getVersion();
            int newVersion = 13;

            // A version of 0 means a new or empty file. The version is written in the same
            // transaction as the schema change, so a rolled-back migration keeps the old number,
            // and the next open tries again from there.
            if (oldVersion != newVersion) {

                if (future.isReadOnly()) throw new SQLiteException(
                        "Can't upgrade read-only database from version " + oldVersion + " to " + newVersion);

                future.beginTransaction();

                try {
                    if (oldVersion == 0) {

                        createSchema(future);

                        AppLog.info("Database created; version = " + newVersion);
                    } else {

                        if (oldVersion > newVersion) {

                            onDowngrade(future, oldVersion, newVersion);

                            AppLog.info("Database downgraded; from = " + oldVersion + ", to = " + newVersion);
                        } else {

                            upgradeSchema(future, oldVersion, newVersion);

                            AppLog.info("Database updated; from = " + oldVersion + ", to = " + newVersion);
                        }
                    }

                    future.setVersion(newVersion);
                    future.setTransactionSuccessful();
                } finally {
                    future.endTransaction();
                }
            }

            // The old connection is closed only at this point, once the new one is ready.
            if (database != null) {
                SQLiteDatabase.releaseMemory(); // remove unused resources
                database.close();
            }

            afterUpgrade(future);

            // fileName is set together with database so that getFileName and isDefaultDatabase
            // describe the same file.
            fileName = file != null ? file.getName() : null;
            // database must point at the new connection before clearNewFlags runs, because that
            // method executes through this field.
            database = future;

            // Every successful writable open clears the "new" flags on products, and every
            // successful open tells all listeners that everything changed.
            if (!future.isReadOnly()) clearNewFlags();
            notifyChanged();

        } catch (SQLiteException e) {
            e.printStackTrace();
            AppLog.error(e);

            // Only the connection being opened is closed. database and fileName still describe the
            // previous file.
            if (future != null) future.close();

            return false;
        }

        return true;
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Compares only the bare file name, so a default.dat in any directory also counts.
     */
    public boolean isDefaultDatabase() {
        return database != null && "default.dat".equals(fileName);
    }

    public boolean isInTransaction() {
        return database != null && database.inTransaction();
    }

    public boolean isAttached(String name) {
        return getAttachedNames().contains(name);
    }

    /**
     * Exclusive is the default mode for the multi-step writes in this class. Android nests
     * transactions: if an inner level ends without setTransactionSuccessful, the outermost
     * transaction rolls back too.
     */
    public void beginTransaction() {
        beginTransactionMode(true);
    }

    /**
     * true runs BEGIN EXCLUSIVE. false runs BEGIN IMMEDIATE through beginTransactionNonExclusive.
     */
    public void beginTransactionMode(boolean exclusive) {
        checkOpen();
        if (exclusive) database.beginTransaction();
        else database.beginTransactionNonExclusive();
    }

    /**
     * Marks the current transaction level as successful and does nothing outside a transaction.
     * Errors, such as marking the same level twice, are printed and swallowed, so the caller gets
     * no exception.
     */
    public void setTransactionSuccessful() {
        checkOpen();

        if (!isInTransaction()) {
            return;
        }

        try {
            database.setTransactionSuccessful();
        } catch (IllegalStateException | SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the innermost transaction level and does nothing outside a transaction. The outermost
     * level commits only if every level was marked successful. Errors are printed and swallowed,
     * as in setTransactionSuccessful.
     */
    public void endTransaction() {
        checkOpen();

        if (!isInTransaction()) {
            return;
        }

        try {
            database.endTransaction();
        } catch (IllegalStateException | SQLiteException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        closeDatabase(false);
    }

    /**
     * With keepConnection, only SQLite's spare memory is released; the database stays open and no
     * listener is called. Otherwise the connection is closed, both fields are cleared, and
     * listeners are told that everything changed. If no database is open, nothing happens either
     * way.
     */
    public void closeDatabase(boolean keepConnection) {

        if (!isOpen()) {
            return;
        }

        SQLiteDatabase.releaseMemory();

        if (keepConnection) {
            return;
        }

        database.close();
        database = null;
        fileName = null;

        notifyChanged();
    }

    public ArrayList<String> getAttachedNames() {

        if (!isOpen()) {
            return new ArrayList<>(0);
        }

        Cursor c = null;
        try {
            c = query("PRAGMA database_list");

            ArrayList<String> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                a.add(c.getString(1));
            }

            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Runs a query that returns rows, with positional String arguments. A support-library
     * cancellation signal is unwrapped to the framework object, whose rawQuery overload needs API
     * 16; cancelling makes the query throw. The caller owns the cursor and has to close it.
     */
    public Cursor rawQuery(CharSequence sql, android.support.v4.os.CancellationSignal signal, String... args) {
        checkOpen();
        if (TextUtils.isEmpty(sql)) throw new IllegalArgumentException("Sql is null or empty");
        if (signal != null) return database.rawQuery(sql.toString(), args, (CancellationSignal) signal.getCancellationSignalObject());
        return database.rawQuery(sql.toString(), args);
    }

    public Cursor query(CharSequence sql, String... args) {
        return rawQuery(sql, null, args);
    }

    /**
     * Runs SQL that returns no rows, binding args by position as Object values. With no args, an
     * empty array is passed.
     */
    public void execute(CharSequence sql, Object... args) {
        checkOpen();
        if (TextUtils.isEmpty(sql)) throw new IllegalArgumentException("Sql is null or empty");
        database.execSQL(sql.toString(), args);
    }

    /**
     * Full path reported by SQLite (:memory: for an in-memory database), or null while the field
     * holds no connection.
     */
    public String getPath2() {
        return database != null ? database.getPath() : null;
    }

    public String getFileName() {
        return database != null ? fileName : null;
    }

    /**
     * Tests whether column, or any expression, can be selected from table by compiling a query
     * with WHERE 0, which returns no rows. A SQLiteException, for example from an unknown column,
     * gives false. where is appended directly after the table name inside a subquery, so it has to
     * include its own leading space and the WHERE keyword, such as " WHERE typ = 'FK'".
     */
    public boolean checkColumn(String table, String column, String where) {
        checkOpen();

        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException("Table is null or empty");
        }

        if (TextUtils.isEmpty(column)) {
            throw new IllegalArgumentException("Columns is null or empty");
        }

        Cursor cursor = null;
        try {

            if (where != null) {
                cursor = database.query("(select * from " + table + where + ") as t", new String[]{column}, "0", null, null, null, null);
            } else {
                cursor = database.query(table, new String[]{column}, "0", null, null, null, null);
            }

            cursor.moveToFirst();
            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs a one-value query and returns the first column of the first row as text. args bind by
     * position from 1 through bindObjectToProgram, which chooses the SQLite type from the Java
     * type. No row gives null.
     */
    public String queryString(CharSequence sql, Object... args) {
        SQLiteStatement ps = null;
        try {
            ps = compileStatement(sql);
            if (args != null) {
                for (int i = 0, count = args.length; i < count; ++i)
                    DatabaseUtils.bindObjectToProgram(ps, i + 1, args[i]);
            }
            return ps.simpleQueryForString();
        } catch (SQLiteDoneException ignored) {
            return null;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Works like queryString but returns a long. No row gives 0, which hasRows treats as false.
     */
    public long queryLong(CharSequence sql, Object... args) {

        SQLiteStatement ps = null;
        try {
            ps = compileStatement(sql);
            if (args != null) {
                for (int i = 0, count = args.length; i < count; ++i) {
                    DatabaseUtils.bindObjectToProgram(ps, i + 1, args[i]);
                }
            }
            return ps.simpleQueryForLong();
        } catch (SQLiteDoneException ignored) {
            return 0;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Reads the value as text and converts it with TextConverter.parseDoubleOrZero. When there is
     * no row, null is passed to that converter.
     */
    public double queryDouble(CharSequence sql, Object... args) {
        return TextConverter.parseDoubleOrZero(queryString(sql, args));
    }

    /**
     * Narrowing cast of queryLong: values outside the int range wrap, so 4294967297 becomes 1.
     */
    public int queryInt(CharSequence sql, Object... args) {
        return (int) queryLong(sql, args);
    }

    /**
     * Distinct values of one column, optionally filtered and sorted. Unlike checkColumn, where is
     * raw SQL appended after the WHERE keyword, so it must not contain that keyword. COLLATE
     * LOCALIZED is Android's locale-aware collation. ORDER BY 1 inherits it, so sorting follows
     * the device language rather than byte order.
     */
    public ArrayList<String> getDistinctValues(String table, String column, String where, boolean sort) {
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException("Table is null or empty");
        }

        if (TextUtils.isEmpty(column)) {
            throw new IllegalArgumentException("Column is null or empty");
        }

        String query = String.format("SELECT DISTINCT %s COLLATE LOCALIZED FROM %s", column, table);
        if (where != null) {
            query += " WHERE " + where;
        }
        if (sort) {
            query += " ORDER BY 1";
        }

        Cursor c = null;
        try {
            c = query(query);
            ArrayList<String> values = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
            return values;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public String getColumnType(String table, String column) {
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException("Table is null or empty");
        }

        if (TextUtils.isEmpty(column)) {
            return null;
        }

        Cursor c = null;
        String s = null;
        try {
            c = query(String.format("PRAGMA table_info(%s)", table));
            while (c.moveToNext()) if (column.equalsIgnoreCase(c.getString(1))) {
                s = c.getString(2);
                break;
            }
        } finally {
            if (c != null) c.close();
        }

        if (s != null && s.length() != 0) {
            return s;
        }

        s = "TEXT";
        try {
            s = queryString("SELECT typeof(" + column + ") FROM " + table + " LIMIT 1");
        } catch (Exception ignored) {
        }

        return s;
    }

    /**
     * Number of columns in a table or view, read from the cursor of an unfiltered query without
     * moving through any rows.
     */
    public int getColumnCount(String table) {
        checkOpen();

        Cursor c = null;
        try {
            c = database.query(table, null, null, null, null, null, null);
            return c.getColumnCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * True when the first column of the first row is nonzero. No row counts as false.
     */
    public boolean hasRows(CharSequence sql, Object... args) {
        return queryLong(sql, args) != 0;
    }

    /**
     * database is a schema name such as main or an attach alias. The table name is bound, and the
     * schema name is inserted as written.
     */
    public boolean hasTable(String database, String name) {
        return hasRows("SELECT count(*) > 0 FROM " + database + ".sqlite_master WHERE type = 'table' AND name = ?", name);
    }

    public int getExportedRowCount() {
        return rowCount;
    }

    /**
     * Writes every row of the name_ext view to fileName as tab-separated text in the EXCHANGE
     * charset: tabs between columns, nothing for NULL, CRLF between rows and none after the last.
     * An empty view returns true without creating the file. rowCount is set as soon as the query
     * succeeds. Cancellation is checked before each row and throws out of this method; the cursor
     * and writer are still closed, but a partial file remains.
     */
    public boolean exportTable(String name, String fileName, android.support.v4.os.CancellationSignal signal) {

        Cursor cursor = null;
        BufferedWriter writer = null;
        try {

            String sql = "SELECT * FROM " + name + "_ext";

            cursor = query(sql);
            rowCount = cursor.getCount();

            if (cursor.getCount() == 0) {
                return true;
            }

            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), Charsets.EXCHANGE));

            int n = cursor.getColumnCount();
            while (cursor.moveToNext()) {

                if (signal != null) {
                    signal.throwIfCanceled();
                }

                for (int i = 0; i < n; ++i) {
                    if (i != 0) {
                        writer.append('\t');
                    }

                    if (!cursor.isNull(i)) {
                        // CursorReader.readValue gives the text for each non-null cell. A NULL
                        // cell leaves the field empty, and importTable leaves empty fields
                        // unbound, which means NULL.
                        writer.append(CursorReader.readValue(cursor, i));
                    }
                }

                if (!cursor.isLast()) {
                    writer.append("\r\n");
                }
            }

            writer.flush();
            return true;
        } catch (IOException | SQLiteException e) {
            // The cursor position in the message is the zero-based row being written when the
            // failure occurred, or -1 if the query itself failed.
            Exception ex = new Exception("Export of " + name + " failed at position: " + (cursor != null ? cursor.getPosition() : -1), e);
            AppLog.error(ex);
            ex.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Loads a tab-separated file into name_ext. konfig is written with an UPDATE of every column
     * on every row. Any other name uses an INSERT with one placeholder per view column, which a
     * view accepts through an INSTEAD OF trigger such as the one on promocje_ext. Each tab token
     * binds the current field to the next placeholder, and each newline token runs the statement
     * and clears the bindings. No transaction is opened here, so unless the caller holds one,
     * lines already written stay when a later line fails.
     */
    public boolean importTable(String name, String fileName, android.support.v4.os.CancellationSignal signal) {

        String table = name + "_ext";
        int columnCount;
        String sql;

        if ("konfig".equalsIgnoreCase(name)) {
            sql = buildUpdateSql(table);
        } else {
            sql = buildInsertSql(table, -1);
        }
        columnCount = getColumnCount(table);

        SQLiteStatement ps = null;
        BufferedReader reader = null;
        int rows = 0;
        try {
            ps = compileStatement(sql);

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), Charsets.EXCHANGE));

            TokenReader tr = new TokenReader(reader);

            int index = 1;
            for (int t; (t = tr.nextToken()) != -1; ) {

                if (signal != null) {
                    signal.throwIfCanceled();
                }

                switch (t) {

                    case '\t':
                        // Fields beyond the view's column count are skipped. An empty field is
                        // left unbound, which after clearBindings means NULL.
                        if (index <= columnCount) {
                            if (tr.currentToken != null && tr.currentToken.length() > 0) {
                                ps.bindString(index, tr.currentToken);
                            }
                            ++index;
                        }
                        break;

                    case '\n':
                        ps.execute();
                        ps.clearBindings();

                        ++rows;
                        index = 1;
                        break;
                }
            }

            // A last line without a trailing newline still has pending bindings, so it runs here.
            // index 1 means nothing was read since the last newline.
            if (index > 1) {
                ps.execute();
            }

            return true;
        } catch (IOException | SQLiteException e) {
            // rows counts the lines executed before the failure, so it is also the zero-based
            // index of the line that failed.
            Exception ex = new Exception("Import of " + name + " failed at position: " + rows, e);
            AppLog.error(ex);
            ex.printStackTrace();
            return false;
        } finally {
            if (ps != null) {
                ps.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Finds the document types whose numbering template in konfig contains %X. Each szXX column
     * holds the template for one type. A NULL column falls back to konfig.szablon, or to
     * %T/%N/%r/%A when that is empty, and this built-in default contains no %X. The type comes
     * from the column name: szfk loses its sz prefix and becomes FK for DocumentType.parse, and
     * names it cannot parse are skipped. Returns null when konfig has no row.
     */
    public HashSet<DocumentType> getEnabledTypes() {

        String defaultDocumentTemplate = queryString("SELECT szablon FROM konfig");
        if (TextUtils.isEmpty(defaultDocumentTemplate)) {
            defaultDocumentTemplate = "%T/%N/%r/%A";
        }

        String sql = "SELECT szza, szfk, szpr, szdd, szdz, szkp, szkw, szmp, szmw, szzp, szin, szli, szwg, szpo, szwo, szwiz FROM konfig";

        Cursor cursor = null;
        try {
            cursor = query(sql);

            if (cursor.moveToNext()) {
                HashSet<DocumentType> results = new HashSet<DocumentType>(14);

                int count = cursor.getColumnCount();
                for (int i = 0; i < count; ++i) {

                    String value = cursor.getString(i);
                    if (value == null) {
                        value = defaultDocumentTemplate;
                    }

                    if (value.contains("%X")) {

                        DocumentType d = DocumentType.parse(cursor.getColumnName(i).substring(2).toUpperCase(Locale.US), null);
                        if (d != null) {
                            results.add(d);
                        }
                    }
                }

                return results;
            } else return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Holds the arguments of a notification posted from a background thread so it can be delivered
     * on the main looper.
     */
    private final class NotifyTask implements Runnable {

        private final String table;
        private final long[] rows;
        private final ChangeListener source;

        public NotifyTask(String table, long[] rows, ChangeListener source) {
            this.table = table;
            this.rows = rows;
            this.source = source;
        }

        @Override
        public void run() {
            notifyObservers(table, rows, source);
        }
    }

    // --- PLAN ---

    public TaskRecord getPlanEntry(long id) {
        // Loads one plan row by rowid, or null when that row does not exist.
        Cursor c = null;
        try {
            c = query("SELECT * FROM plan WHERE rowid = " + id);
            return c.moveToNext() ? new TaskRecord(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Inserts the entry when taskId is 0 and stores the new rowid back in taskId. Otherwise it
     * updates the row whose rowid is taskId. Returns that rowid, or -1 when nothing was inserted
     * or the update matched no row. plan's UNIQUE(idzadania, datarozpoczecia, datazakonczenia) ON
     * CONFLICT IGNORE silently skips a duplicate insert, and executeInsert then reports -1.
     */
    public long savePlanEntry(TaskRecord p) {
        if (p == null) throw new IllegalArgumentException("Agenda is null");

        String sql;
        SQLiteStatement ps = null;
        long id = -1;
        try {
            if (p.taskId == 0) {
                sql = String.format("INSERT INTO plan (%s) VALUES (%s)",
                        TaskRecord.getColumnNames(), TaskRecord.getPlaceholders());
                ps = compileStatement(sql);
                p.bindValues(new StatementBinder(ps));
                id = ps.executeInsert();
                if (id != -1) {
                    p.taskId = id;
                }
            } else {
                sql = String.format("UPDATE plan SET %s WHERE rowid = " + p.taskId, TaskRecord.getUpdateClause());
                ps = compileStatement(sql);
                p.bindValues(new StatementBinder(ps));
                if (ps.executeUpdateDelete() > 0) {
                    id = p.taskId;
                }
            }
        } finally {
            if (ps != null) ps.close();
        }

        return id;
    }

    /**
     * Deletes one plan row by rowid and reports whether a row was removed.
     */
    public boolean deletePlanEntry(long id) {
        SQLiteDatabase db = database;
        return db.delete("plan", "rowid = " + id, null) > 0;
    }

    /**
     * Checks for a plan row of task entityId with exactly these bounds. A null bound matches only
     * NULL, because = NULL never matches in SQL. Dates are compared as yyyy-MM-dd HH:mm:ss text,
     * so a row is found only if it was stored in that form. scheduleTask uses this check to avoid
     * creating the same occurrence twice.
     */
    public boolean hasPlanEntry(String entityId, Date dateFrom, Date dateTo) {
        if (entityId == null) return false;

        StringBuilder sb = new StringBuilder(60);
        sb.append("SELECT count(*) > 0 FROM plan WHERE idzadania = ?");
        if (dateFrom != null) {
            sb.append(" AND datarozpoczecia = '")
                    .append(DateFormats.formatDate(dateFrom, "yyyy-MM-dd HH:mm:ss"))
                    .append("'");
        } else {
            sb.append(" AND datarozpoczecia IS NULL");
        }
        if (dateTo != null) {
            sb.append(" AND datazakonczenia = '")
                    .append(DateFormats.formatDate(dateTo, "yyyy-MM-dd HH:mm:ss"))
                    .append("'");
        } else {
            sb.append(" AND datazakonczenia IS NULL");
        }

        return hasRows(sb, entityId);
    }

    // --- ZADANIA --- //

    public void rescheduleAll() {
        // Rebuilds the plan for every task in zadania from one start time taken once, so all tasks
        // share the same cut-off. Each task gets its own transaction in scheduleTask.
        Date start = new Date();
        Cursor c = null;
        try {
            c = query("SELECT * FROM zadania");
            while (c.moveToNext()) scheduleTask(new ScheduleEntry(c), start);
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Replaces the future plan of a saved task. Rows with status -1 are deleted and rebuilt, and
     * rows with any other status stay. A cyclic task gets one row per occurrence from start up to
     * 364 days later or its end date, whichever comes first; any other task gets at most one row.
     * Occurrences that ended before start are skipped, and hasPlanEntry keeps a kept occurrence
     * from getting a second row. Everything runs in one transaction, so a failure keeps the old
     * plan.
     */
    public void scheduleTask(ScheduleEntry t, Date start) {
        if (t == null) throw new IllegalArgumentException("Task is null");

        if (t.scheduleId == 0)
            throw new IllegalArgumentException("Invalid task uid");

        if (start == null) start = new Date();

        beginTransaction();
        try {
            // plan.idzadania holds the task's text id, taken from clientId, not its rowid.
            execute("DELETE FROM plan WHERE idzadania = ? AND status = ?", t.clientId, -1);

            TaskRecord a = new TaskRecord(t);

            Calendar d1 = Calendar.getInstance();
            CalendarUtils.setStartOfDay(d1);

            Calendar d2 = Calendar.getInstance();
            CalendarUtils.setEndOfDay(d2);

            Calendar s = Calendar.getInstance();
            s.setTime(start);

            if (t.cycle > 0) {
                // 364 days in milliseconds. The L suffix keeps the product in long arithmetic; as
                // an int, 31,449,600,000 would overflow.
                final long maxStart = start.getTime() + (364 * 24 * 60 * 60 * 1000L);
                final Calendar maxEnd = Calendar.getInstance();
                // The cut-off is the earlier of the task's end date and the 364-day limit, moved
                // to the end of that day so occurrences on the last day are included.
                maxEnd.setTimeInMillis(t.endDate != null ? Math.min(t.endDate.getTime(), maxStart) : maxStart);
                CalendarUtils.setEndOfDay(maxEnd);

                Date day = t.nextOccurrence(null, start);
                while (day != null) {

                    CalendarUtils.mergeDateAndTime(d1, day, t.startTime);
                    // The first occurrence that starts after the cut-off ends the loop.
                    if (d1.after(maxEnd)) break;
                    CalendarUtils.mergeDateAndTime(d2, day, t.endTime);

                    // An occurrence is kept unless both its start and its end lie before start.
                    // Example: with start at 10:00, an occurrence from 08:00 to 12:00 that day has
                    // an earlier start but a later end, so it is kept.
                    if (!d1.before(s) || !d2.before(s)) {
                        a.taskId = 0;
                        a.startDate = d1.getTime();
                        a.dueDate = d2.getTime();

                        if (!hasPlanEntry(t.clientId, a.startDate, a.dueDate)) {
                            if (t.startTime != null && t.reminder >= 0) {
                                // The reminder moves d1 back by reminder minutes, after startDate
                                // has already been copied from it. A reminder time that falls
                                // before start is stored as null. Example: an occurrence at 09:00
                                // with reminder 30 gets a reminder at 08:30.
                                d1.add(Calendar.MINUTE, -t.reminder);
                                a.reminderDate = d1.before(s) ? null : d1.getTime();
                            }

                            savePlanEntry(a);
                        }
                    }

                    day = t.nextOccurrence(day, start);
                }
            } else {

                // One row only. Both bounds are optional, and the reminder is set whenever there
                // is a start date, even without a start time.
                a.taskId = 0;

                if (t.startDate != null) {
                    CalendarUtils.mergeDateAndTime(d1, t.startDate, t.startTime);
                    a.startDate = d1.getTime();

                    if (t.reminder >= 0) {
                        d1.add(Calendar.MINUTE, -t.reminder);
                        a.reminderDate = d1.before(s) ? null : d1.getTime();
                    }
                } else {
                    a.startDate = null;
                }

                if (t.endDate != null) {
                    CalendarUtils.mergeDateAndTime(d2, t.endDate, t.endTime);
                    a.dueDate = d2.getTime();
                } else {
                    a.dueDate = null;
                }

                // The entry is saved unless its due date lies before start. An entry with no due
                // date is always kept.
                if (a.dueDate == null || !a.dueDate.before(start)) {
                    if (!hasPlanEntry(t.clientId, a.startDate, a.dueDate)) {
                        savePlanEntry(a);
                    }
                }
            }

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Loads one task by rowid, or null when it is missing.
     */
    public ScheduleEntry getTask(long id) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM zadania WHERE rowid = " + id);
            return c.moveToNext() ? new ScheduleEntry(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Loads a task by its text id, the value that plan.idzadania stores.
     */
    public ScheduleEntry getTaskById(String clientId) {
        if (clientId == null) throw new IllegalArgumentException("Id is null");
        Cursor c = null;
        try {
            c = query("SELECT * FROM zadania WHERE id = ?", clientId);
            return c.moveToNext() ? new ScheduleEntry(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Inserts or updates by scheduleId, with the same rowid rules and -1 result as savePlanEntry.
     */
    public long saveTask(ScheduleEntry t) {
        if (t == null) throw new IllegalArgumentException("Task is null");

        String sql;
        SQLiteStatement ps = null;
        long id = -1;
        try {
            if (t.scheduleId == 0) {
                sql = String.format("INSERT INTO zadania (%s) VALUES (%s)",
                        ScheduleEntry.getColumnNames(), ScheduleEntry.getPlaceholders());
                ps = compileStatement(sql);
                t.bindValues(new StatementBinder(ps));
                id = ps.executeInsert();
                if (id != -1) {
                    t.scheduleId = id;
                }
            } else {
                sql = String.format("UPDATE zadania SET %s WHERE rowid = " + t.scheduleId, ScheduleEntry.getUpdateClause());
                ps = compileStatement(sql);
                t.bindValues(new StatementBinder(ps));
                if (ps.executeUpdateDelete() > 0) {
                    id = t.scheduleId;
                }
            }
        } finally {
            if (ps != null) ps.close();
        }

        return id;
    }

    /**
     * Deletes the task, then its plan rows. The text id is read first because plan rows are keyed
     * by it and the task row is gone after the delete. Returns false when no task has that rowid,
     * and plan is then left untouched.
     */
    public boolean deleteTask(long id) {
        String code = queryString("SELECT id FROM zadania WHERE rowid = ?", id);
        SQLiteDatabase db = database;
        if (db.delete("zadania", "rowid = " + id, null) > 0) {
            db.delete("plan", "idzadania = ?", new String[]{code});
            return true;
        } else return false;
    }

    // --- KLIENCI ---

    public boolean hasReceivables(String entityId) {
        // True when any rozrachunki row belongs to the client. A null id gives false.
        return entityId != null && hasRows("SELECT count(*) > 0 FROM rozrachunki WHERE idklienta = ?", entityId);
    }

    // --- HISTORIA ---

    public boolean hasHistory(String entityId) {
        // True when the client appears in the per-document history view. A null id gives false.
        return entityId != null && hasRows("SELECT count(*) > 0 FROM historia_dokumenty_list WHERE idklienta = ?", entityId);
    }

    /**
     * The argument is used as a schema name: null means main, anything else is an attach alias.
     * Counts dokumenty rows whose flagi has neither bit 1 nor bit 4 set (5 = 1 + 4).
     */
    public boolean hasDocuments(String entityId) {
        return hasRows("SELECT count(*) > 0 FROM " + (entityId != null ? entityId : "main") + ".dokumenty WHERE (flagi & ?) = 0", 5);
    }

    /**
     * Performs the same check as hasDocuments, again using the argument as a schema name.
     */
    public boolean hasDocumentsFor(String entityId) {
        return hasDocuments(entityId);
    }

    /**
     * Loads one rozrachunki row by rowid, or null when it is missing.
     */
    public DocumentRecord getReceivable(long id) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM rozrachunki WHERE rowid = " + id);
            return c.moveToNext() ? new DocumentRecord(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Reads only the type code of a document. Returns null when the row is missing;
     * DocumentType.parse decides what an unknown code gives.
     */
    public DocumentType getDocumentType(long id) {
        Cursor c = null;
        try {
            c = query("SELECT typ FROM dokumenty WHERE rowid = " + id);
            return c.moveToNext() ? DocumentType.parse(c.getString(0), null) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Loads the document header only. loadPositions, loadCashPayments and loadLinkedIds load the
     * lines, cash payments and links separately.
     */
    public SalesDocument getDocument(long id) {
        Cursor c = null;
        try {
            c = query("SELECT * FROM dokumenty WHERE rowid = " + id);
            return c.moveToNext() ? new SalesDocument(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Stores a new document and all its side effects in one exclusive transaction: header, lines,
     * stock, deposits, receivable and client debt, cash settlements, number counter, history,
     * repository copy, last-document mark and links. Each call inserts a new dokumenty row and
     * overwrites doc.oid; nothing is updated in place. Any exception rolls everything back,
     * although in-memory ids such as doc.oid and each line's rowId may already be set.
     * deleteDocument reverses the stock, deposit, debt and settlement changes.
     */
    public long saveDocument(SalesDocument doc, ProfileSettings p) {

        if (doc == null) throw new IllegalArgumentException("Document is null");

        if (doc.type == null) throw new IllegalArgumentException("Document has no type");

        if (p == null) throw new IllegalArgumentException("Profile is null");

        String sql;
        SQLiteStatement ps = null;
        // One binder is pointed at each statement in turn with setProgram, so it always writes
        // into the statement compiled just before.
        StatementBinder pb = new StatementBinder();

        beginTransaction();
        try {
            sql = String.format("INSERT INTO dokumenty (%s) VALUES (%s)",
                    SalesDocument.columnsFor(doc.type),
                    SalesDocument.placeholdersFor(doc.type));
            try {
                ps = compileStatement(sql);
                pb.setProgram(ps);
                doc.bindTo(pb);
                doc.oid = ps.executeInsert();
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }

            // Lines are stored only for value documents that have items. Each line is tied to the
            // new header through documentUid.
            if (doc.type.isValueType() && doc.hasItems()) {

                ArrayList<DocumentLine> items = doc.getItems();
                if (items != null && !items.isEmpty()) {

                    sql = String.format("INSERT INTO pozycje (%s) VALUES (%s)",
                            DocumentLine.getInsertColumns(),
                            DocumentLine.getInsertPlaceholders());
                    try {
                        ps = compileStatement(sql);
                        pb.setProgram(ps);
                        for (DocumentLine line : items) {
                            line.documentUid = doc.oid;
                            line.bindInsert(pb);
                            line.rowId = ps.executeInsert();
                        }
                    } finally {
                        if (ps != null) {
                            ps.close();
                        }
                    }

                    // Stock and deposits change only when the profile says this type changes
                    // quantities and the document links no other documents.
                    if (doc.type.isChangingQuantities(p)
                            && !doc.hasAttachments())
                    {
                        if (doc.type == DocumentType.IN) {

                            // IN sets stock to the counted quantity and moves stanogolny by the
                            // difference. SQLite evaluates every SET expression against the old
                            // row, so stan on the right is the value before the update. Example:
                            // stan 7, stanogolny 10 and a count of 5 give stan 5 and stanogolny 10
                            // + 5 - 7 = 8. The fourth parameter keeps rows with typ 1 from ever
                            // being touched.
                            sql = "UPDATE towary SET stan = ?, stanogolny = stanogolny + ? - stan WHERE _id = ? AND typ != ?";

                            try {
                                ps = compileStatement(sql);
                                ps.bindLong(4, 1);
                                for (DocumentLine line : items) {
                                    ps.bindDouble(1, line.quantity);
                                    ps.bindDouble(2, line.quantity);
                                    ps.bindLong(3, line.itemUid);
                                    ps.execute();
                                }
                            } finally {
                                if (ps != null) {
                                    ps.close();
                                }
                            }
                        } else {

                            sql = "UPDATE towary SET stan = stan + ?, stanogolny = stanogolny + ? WHERE _id = ? AND typ != ?";

                            try {
                                ps = compileStatement(sql);
                                ps.bindLong(4, 1);
                                // The first group subtracts each line's quantity from both stock
                                // columns, and the second group adds it. Any other type compiles
                                // the statement but changes no stock.
                                switch (doc.type) {
                                    case ZA:
                                    case FK:
                                    case PR:
                                    case DD:
                                    case WO:
                                    case MW:
                                    case LI:
                                    case WG:
                                        for (DocumentLine line : items) {
                                            ps.bindDouble(1, -line.quantity);
                                            ps.bindDouble(2, -line.quantity);
                                            ps.bindLong(3, line.itemUid);
                                            ps.execute();
                                        }
                                        break;

                                    case DZ:
                                    case PO:
                                    case MP:
                                        for (DocumentLine line : items) {
                                            ps.bindDouble(1, line.quantity);
                                            ps.bindDouble(2, line.quantity);
                                            ps.bindLong(3, line.itemUid);
                                            ps.execute();
                                        }
                                        break;
                                }
                            } finally {
                                if (ps != null) {
                                    ps.close();
                                }
                            }
                        }

                        // --- KAUCJE --- //

                        if (doc.type.isDepositType()) {

                            // Updates deposit balances per client and product: PO lowers ilosc and
                            // WO raises it. When no kaucje row matches, one is inserted in
                            // kaucje's column order with the signed quantity, the line's gross
                            // price, the document day and the line description. Other deposit
                            // types change nothing here.
                            try {
                                sql = "UPDATE kaucje SET ilosc = ilosc + ? WHERE idklienta = ? AND idtowaru = ?";

                                ps = compileStatement(sql);
                                ps.bindString(2, doc.clientId);

                                if (doc.type == DocumentType.PO) {
                                    for (DocumentLine line : items) {
                                        ps.bindDouble(1, -line.quantity);
                                        ps.bindString(3, line.itemId);
                                        if (ps.executeUpdateDelete() == 0) {
                                            execute("INSERT INTO kaucje VALUES (?, ?, ?, ?, ?, ?)",
                                                    doc.clientId, line.itemId, -line.quantity, line.grossPrice,
                                                    DateFormats.formatDate(doc.created, "yyyy-MM-dd"),
                                                    line.description);
                                        }
                                    }
                                } else if (doc.type == DocumentType.WO) {
                                    for (DocumentLine line : items) {
                                        ps.bindDouble(1, line.quantity);
                                        ps.bindString(3, line.itemId);
                                        if (ps.executeUpdateDelete() == 0) {
                                            execute("INSERT INTO kaucje VALUES (?, ?, ?, ?, ?, ?)",
                                                    doc.clientId, line.itemId, line.quantity, line.grossPrice,
                                                    DateFormats.formatDate(doc.created, "yyyy-MM-dd"),
                                                    line.description);
                                        }
                                    }
                                }
                            } finally {
                                if (ps != null) {
                                    ps.close();
                                }
                            }
                        }
                    }
                }
            }

            // A deferred payment creates a receivable and adds the gross amount to the debt of the
            // payer, or of the client when no payer is set. deleteDocument makes the same payer
            // choice.
            if (doc.type.isPayableType() && !doc.isImmediatePayment()) {

                sql = String.format("INSERT INTO rozrachunki (%s) VALUES (%s)", DocumentRecord.getColumnNames(), DocumentRecord.getPlaceholders());
                try {
                    ps = compileStatement(sql);
                    pb.setProgram(ps);
                    DocumentRecord r = new DocumentRecord(doc);
                    r.bindValues(pb);
                    r.rowId = ps.executeInsert();
                } finally {
                    if (ps != null) {
                        ps.close();
                    }
                }

                execute("UPDATE klienci SET dlug = round(dlug + ?, 2) WHERE id = ?", doc.brutto, doc.payerId != null ? doc.payerId : doc.clientId);
            }

            // Cash documents store their settlement lines. KP and KW also change the amount left
            // to pay on each settled receivable, found by documentTypeUid as rozrachunki._id: KP
            // lowers it by the amount and KW raises it. Unless the client is anonymous, KP and KPS
            // lower the client's debt by cashAmount, and KW and KWS raise it.
            if (doc.type.isCashType()) {

                ArrayList<DocumentRecord2> p2 = doc.getCashPayments();
                if (p2 != null && !p2.isEmpty()) {

                    sql = String.format("INSERT INTO rozliczenia (%s) VALUES (%s)",
                            DocumentRecord2.getColumnNames(),
                            DocumentRecord2.getPlaceholders());
                    try {
                        ps = compileStatement(sql);
                        pb.setProgram(ps);
                        for (DocumentRecord2 r2 : p2) {
                            r2.documentUid = doc.oid;
                            r2.bindValues(pb);
                            r2.id = ps.executeInsert();
                        }
                    } finally {
                        if (ps != null) {
                            ps.close();
                        }
                    }

                    if (doc.type == DocumentType.KP || doc.type == DocumentType.KW) {

                        try {
                            sql = "UPDATE rozrachunki SET dozaplaty = round(dozaplaty + ?, 2) WHERE _id = ?";

                            ps = compileStatement(sql);
                            if (doc.type == DocumentType.KP) {
                                for (DocumentRecord2 r2 : p2) {
                                    ps.bindDouble(1, -r2.amount);
                                    ps.bindLong(2, r2.documentTypeUid);
                                    ps.execute();
                                }
                            } else {
                                for (DocumentRecord2 r2 : p2) {
                                    ps.bindDouble(1, r2.amount);
                                    ps.bindLong(2, r2.documentTypeUid);
                                    ps.execute();
                                }
                            }
                        } finally {
                            if (ps != null) {
                                ps.close();
                            }
                        }
                    }

                    if (!doc.isAnonymousClient()) {
                        switch (doc.type) {
                            case KP:
                            case KPS:
                                execute("UPDATE klienci SET dlug = round(dlug - ?, 2) WHERE id = ?", doc.cashAmount, doc.clientId);
                                break;
                            case KW:
                            case KWS:
                                execute("UPDATE klienci SET dlug = round(dlug + ?, 2) WHERE id = ?", doc.cashAmount, doc.clientId);
                                break;
                        }
                    }
                }
            }

            // Only a document without a modified time advances the counter, setting it to the
            // document's own number plus one. KPS and KWS write the KP and KW counters, as
            // updateNumbering expects. Example: a KPS numbered 41 runs UPDATE konfig SET nrKP =
            // 42. Locale.US keeps the digits ASCII.
            if (doc.modified == null) {

                DocumentType s = doc.type;

                switch (doc.type) {

                    case KPS:
                        s = DocumentType.KP;
                        break;

                    case KWS:
                        s = DocumentType.KW;
                        break;
                }

                execute(String.format(Locale.US, "UPDATE konfig SET nr%s = %d", s, doc.number + 1));
            }

            // History rows are copied from pozycje_list for this document, so they include the
            // lines just inserted. DZ documents never go into history.
            if (doc.type.hasHistory() && doc.type != DocumentType.DZ) {
                execute("INSERT INTO historia SELECT ?, idtowaru, ?, ilosc, cenan, uiddokumentu, ?, ?, opis, ? FROM pozycje_list WHERE uiddokumentu = ?",
                        doc.clientId,
                        DateFormats.formatDate(doc.created, "yyyy-MM-dd HH:mm:ss"),
                        doc.documentId,
                        doc.type,
                        doc.comment,
                        doc.oid);
            }

            // The repository copy comes from dokumenty_list after the header insert, so it
            // reflects the stored row.
            if (doc.type.hasRepository()) {
                execute("INSERT INTO repozytorium SELECT null, id, idklienta, typ, utworzony, zmodyfikowany, netto, brutto, kasa, skrotklienta, nazwa1klienta, nazwa2klienta FROM dokumenty_list WHERE _id = ?", doc.oid);
            }

            // Records the creation time of the latest new document under the admin key
            // last_document, replacing any earlier value.
            if (doc.modified == null) {
                execute("REPLACE INTO admin VALUES (?, ?)", "last_document", DateFormats.formatDate(doc.created, "yyyy-MM-dd HH:mm:ss"));
            }

            // Links each attached document and copies bit 8 of this document's flags onto it,
            // keeping its other bits. Example: linked flagi 5 with doc.flags 9 gives (5 & ~8) | (9
            // & 8) = 13.
            if (doc.hasAttachments()) {

                try {
                    sql = "INSERT INTO dokumenty_powiazania VALUES (?, ?)";

                    ps = compileStatement(sql);
                    ps.bindLong(1, doc.oid);
                    for (long id : doc.attachmentIds) {
                        ps.bindLong(2, id);
                        ps.executeInsert();
                        execute("UPDATE dokumenty SET flagi = (flagi & ~?) | ? WHERE _id = ?", 8, doc.flags & 8, id);
                    }
                } finally {
                    if (ps != null) {
                        ps.close();
                    }
                }
            }

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }

        return doc.oid;
    }

    /**
     * Deletes a document and reverses its effects in one transaction. The document, its lines,
     * payments and links are reloaded from the database, not taken from the caller. A missing
     * document returns false. The numbering counters in konfig stay as they are.
     */
    public boolean deleteDocument(long id, ProfileSettings p) {

        beginTransaction();
        try {
            SalesDocument doc = getDocument(id);
            if (doc == null) return false;

            if (doc.type.isValueType()) loadPositions(doc);
            if (doc.type.isCashType()) loadCashPayments(doc);
            loadLinkedIds(doc);

            if (doc.type.hasRepository()) {
                // Repository rows are found by the document's id and type. History rows are found
                // by creation time, id, type and client, the same values that saveDocument wrote.
                execute("DELETE FROM repozytorium WHERE id = ? AND typ = ?", doc.documentId, doc.type);
            }

            if (doc.type.isSellingType()) {
                execute("DELETE FROM historia WHERE data = ? AND iddokumentu = ? AND typdokumentu = ? AND idklienta = ?",
                        DateFormats.formatDate(doc.created, "yyyy-MM-dd HH:mm:ss"),
                        doc.documentId,
                        doc.type,
                        doc.clientId);
            }

            String sql;
            SQLiteStatement ps = null;

            // reverse the cash settlements
            if (doc.type.isCashType()) {

                // Cash reversal uses the opposite signs from saveDocument: KP gives the amount
                // back to the receivable and raises the client's debt, and KW does the reverse.
                ArrayList<DocumentRecord2> p2 = doc.getCashPayments();
                if (p2 != null && !p2.isEmpty()) {

                    if (doc.type == DocumentType.KP || doc.type == DocumentType.KW) {

                        try {
                            sql = "UPDATE rozrachunki SET dozaplaty = round(dozaplaty + ?, 2) WHERE _id = ?";

                            ps = compileStatement(sql);
                            if (doc.type == DocumentType.KP) {
                                for (DocumentRecord2 r2 : p2) {
                                    ps.bindDouble(1, r2.amount);
                                    ps.bindLong(2, r2.documentTypeUid);
                                    ps.execute();
                                }
                            } else {
                                for (DocumentRecord2 r2 : p2) {
                                    ps.bindDouble(1, -r2.amount);
                                    ps.bindLong(2, r2.documentTypeUid);
                                    ps.execute();
                                }
                            }
                        } finally {
                            if (ps != null) {
                                ps.close();
                            }
                        }
                    }

                    if (!doc.isAnonymousClient()) {
                        switch (doc.type) {
                            case KP:
                            case KPS:
                                execute("UPDATE klienci SET dlug = round(dlug + ?, 2) WHERE id = ?", doc.cashAmount, doc.clientId);
                                break;
                            case KW:
                            case KWS:
                                execute("UPDATE klienci SET dlug = round(dlug - ?, 2) WHERE id = ?", doc.cashAmount, doc.clientId);
                                break;
                        }
                    }
                }
            }

            // Only receivables still marked nowy are deleted, but the debt is lowered by the full
            // gross amount.
            if (doc.type.isPayableType() && !doc.isImmediatePayment()) {
                String payerId = doc.payerId;
                if (payerId == null) payerId = doc.clientId;

                execute("DELETE FROM rozrachunki WHERE idklienta = ? AND iddokumentu = ? AND typ = ? AND numer = ? AND nowy != 0",
                        payerId, doc.documentId, doc.type, doc.number);
                execute("UPDATE klienci SET dlug = round(dlug - ?, 2) WHERE id = ?", doc.brutto, payerId);
            }

            // reverse the stock changes
            if (doc.type.isValueType() && doc.hasItems()) {

                ArrayList<DocumentLine> items = doc.getItems();
                // IN is left out because it set absolute stock values, and the lines do not hold
                // the values from before. The other types reverse the signs used when saving.
                if (items != null && !items.isEmpty() && doc.type.isChangingQuantities(p)
                        && doc.type != DocumentType.IN && !doc.hasAttachments()) {

                    try {
                        sql = "UPDATE towary SET stan = stan + ?, stanogolny = stanogolny + ? WHERE _id = ? AND typ != ?";

                        ps = compileStatement(sql);
                        ps.bindLong(4, 1);
                        switch (doc.type) {
                            case ZA:
                            case FK:
                            case PR:
                            case DD:
                            case WO:
                            case MW:
                            case LI:
                            case WG:
                                for (DocumentLine line : items) {
                                    ps.bindDouble(1, line.quantity);
                                    ps.bindDouble(2, line.quantity);
                                    ps.bindLong(3, line.itemUid);
                                    ps.execute();
                                }
                                break;

                            case DZ:
                            case PO:
                            case MP:
                                for (DocumentLine line : items) {
                                    ps.bindDouble(1, -line.quantity);
                                    ps.bindDouble(2, -line.quantity);
                                    ps.bindLong(3, line.itemUid);
                                    ps.execute();
                                }
                                break;
                        }
                    } finally {
                        if (ps != null) {
                            ps.close();
                        }
                    }

                    // --- KAUCJE --- //

                    if (doc.type.isDepositType()) {

                        // Deposit reversal only adjusts existing kaucje rows. A row that was
                        // inserted on save stays, and after full reversal it holds zero.
                        try {
                            sql = "UPDATE kaucje SET ilosc = ilosc + ? WHERE idklienta = ? AND idtowaru = ?";

                            ps = compileStatement(sql);
                            ps.bindString(2, doc.clientId);

                            if (doc.type == DocumentType.PO) {
                                for (DocumentLine line : items) {
                                    ps.bindDouble(1, line.quantity);
                                    ps.bindString(3, line.itemId);
                                    ps.execute();
                                }
                            } else if (doc.type == DocumentType.WO) {
                                for (DocumentLine line : items) {
                                    ps.bindDouble(1, -line.quantity);
                                    ps.bindString(3, line.itemId);
                                    ps.execute();
                                }
                            }
                        } finally {
                            if (ps != null) {
                                ps.close();
                            }
                        }
                    }
                }
            }

            // The header is deleted last. Its dokumenty_powiazania rows go with it through ON
            // DELETE CASCADE while foreign keys are on.
            execute("DELETE FROM dokumenty WHERE _id = ?", id);

            setTransactionSuccessful();
        } finally {
            endTransaction();
        }

        return true;
    }

    /**
     * Sets attachmentIds to the ids linked to this document, or leaves it null when there are
     * none. Each array slot is filled at the cursor position of its row.
     */
    public void loadLinkedIds(SalesDocument doc) {
        if (doc == null) throw new IllegalArgumentException("Document is null");

        Cursor c = null;
        doc.attachmentIds = null;
        try {
            c = query("SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu = " + doc.oid);
            int count = c.getCount();
            if (count > 0) {
                doc.attachmentIds = new long[count];
                while (c.moveToNext()) doc.attachmentIds[c.getPosition()] = c.getLong(0);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Lists documents of the given type for the same client that are not yet linked to another
     * document, ordered by creation time. Rows already linked to this document stay in the list,
     * so an edit shows its current links. A document whose oid is 0 sees every linked row
     * excluded.
     */
    public ArrayList<Document> getLinkableDocuments(SalesDocument doc, DocumentType type) {
        if (doc == null) throw new IllegalArgumentException("Document is null");

        if (doc.clientId == null) throw new IllegalArgumentException("Document entityId is null");

        if (type == null) throw new IllegalArgumentException("Type is null");

        String sql = "SELECT _id, id, typ, numer FROM dokumenty WHERE idklienta = ? AND typ = ? AND _id NOT IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu != " + doc.oid + ") ORDER BY utworzony";

        Cursor c = null;
        try {
            c = query(sql, doc.clientId, type.toString());
            ArrayList<Document> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) a.add(new Document(c));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- DOKUMENT - POZYCJE --- //

    public ArrayList<DocumentLine> getPositions(long id) {
        // Returns a document's lines as a new list built from pozycje_list.
        Cursor c = null;
        try {
            c = query("SELECT * FROM pozycje_list WHERE uiddokumentu = " + id);
            ArrayList<DocumentLine> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) a.add(new DocumentLine(c));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- TOWARY --- //

    public boolean isNewMerchandise(long id) {
        // True when the product row exists and nowy is nonzero. SQLite column names are
        // case-insensitive, so _Id matches _id.
        return hasRows("SELECT nowy FROM towary WHERE _Id = ?", id);
    }

    public void setNew(long id, boolean v) {
        execute("UPDATE towary SET nowy = ? WHERE _Id = ?", v ? 1 : 0, id);
    }

    public void clearNewFlags() {
        // openFile runs this on each writable open. The WHERE clause leaves rows that are already
        // 0 unwritten.
        execute("UPDATE towary SET nowy = 0 WHERE nowy != 0");
    }

    public Product getMerchandise(long id) {
        Cursor c = null;
        try {
            // Loads one towary row by rowid, or null when it is missing.
            c = query("SELECT * FROM towary WHERE rowid = " + id);
            return c.moveToNext() ? new Product(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    public Product getMerchandiseById(String code) {
        if (code == null) throw new IllegalArgumentException("Id is null");
        Cursor c = null;
        try {
            // Loads a product by its text id, or null when none matches.
            c = query("SELECT * FROM towary WHERE id = ?", code);
            return c.moveToNext() ? new Product(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * The product of a scanned code: its own barcode or one of its extra codes in barkody.
     */
    public Product getMerchandiseByBarcode(String code) {
        Cursor c = null;
        try {
            // When several products match the code, only the first row is returned.
            c = query("SELECT * FROM towary WHERE barkod = ? OR id IN (SELECT idtowaru FROM barkody WHERE barkod = ?)", code, code);
            return c.moveToNext() ? new Product(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- HISTORIA --- //

    public PlaceRecord getDocumentHistory(long entityId) {
        // Loads one grouped history document by the _id of historia_dokumenty_list, which is the
        // smallest historia rowid of that document.
        Cursor c = null;
        PlaceRecord p = null;
        try {
            String _entityId = Long.valueOf(entityId).toString();
            String sql = "SELECT * FROM historia_dokumenty_list WHERE _id = " + _entityId;
            c = query(sql);
            if (c.moveToNext()) p = new PlaceRecord(c);
        } finally {
            if (c != null) c.close();
        }
        return p;
    }

    /**
     * Lists the product lines of one history document. The PlaceRecord fields are used this way:
     * email binds historia.data, phone binds historia.idklienta, and name and address filter
     * iddokumentu and typdokumentu when they are not empty. With stock, each quantity is capped at
     * current stock and products with no stock are left out. Products with nonzero blokada are
     * always left out. Without unlimited, rows are grouped by product, and SQLite fills the other
     * columns from one row of each group.
     */
    public ArrayList<ItemDraft> getHistoryItems(PlaceRecord p, boolean stock, boolean unlimited) {
        if (p == null) {
            throw new IllegalArgumentException("DocumentHistory is null");
        }
        if (p.phone == null) {
            throw new IllegalArgumentException("ClientId is null");
        }

        Cursor c = null;
        StringBuilder sb = new StringBuilder(120);

        try {

            sb.append("SELECT historia.uiddokumentu, ");
            sb.append("historia.iddokumentu, ");
            sb.append("historia.typdokumentu, ");
            sb.append("historia.idtowaru, ");
            sb.append("towary.jm, ");
            sb.append("round(");
            // min with two arguments is the scalar minimum, so each quantity is capped by the
            // product's current stock: 8 bought with 5 in stock gives 5.
            sb.append(stock
                    ? "min(historia.ilosc, towary.stan)"
                    : "historia.ilosc");
            sb.append(", 3), ");
            sb.append("round(historia.cena, 2), ");
            sb.append("historia.data, ");
            sb.append("historia.opis ");
            sb.append("FROM historia ");
            sb.append("INNER JOIN towary ON historia.idtowaru = towary.id ");
            sb.append("WHERE historia.data = ?");
            if (!TextUtils.isEmpty(p.name)) {
                sb.append(" AND historia.iddokumentu = ");
                // Text filters are escaped as SQL literals because they are appended to the query,
                // not bound.
                DatabaseUtils.appendEscapedSQLString(sb, p.name);
            }
            if (!TextUtils.isEmpty(p.address)) {
                sb.append(" AND historia.typdokumentu = ");
                DatabaseUtils.appendEscapedSQLString(sb, p.address);
            }
            sb.append(" AND historia.idklienta = ?");
            sb.append(" AND historia.ilosc > 0");
            if (stock) {
                sb.append(" AND towary.stan > 0");
            }
            sb.append(" AND towary.blokada = 0");
            if (!unlimited) {
                sb.append(" GROUP BY historia.idtowaru");
            }

            sb.append(" ORDER BY historia.data DESC, historia.rowid DESC");

            c = query(sb, p.email, p.phone);
            ArrayList<ItemDraft> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) a.add(new ItemDraft(c));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns the same columns as getHistoryItems for given historia rowids. A null array returns
     * null, and an empty array returns an empty list. The ids are longs written directly into the
     * IN list, and the query sets no order.
     */
    public ArrayList<ItemDraft> getHistoryByIds(long[] p, boolean stockFilter) {
        if (p == null) return null;
        if (p.length == 0) return new ArrayList<>();

        Cursor c = null;
        StringBuilder sb = new StringBuilder(120);
        try {
            sb.append("SELECT historia.uiddokumentu, ");
            sb.append("historia.iddokumentu, ");
            sb.append("historia.typdokumentu, ");
            sb.append("historia.idtowaru, ");
            sb.append("towary.jm, ");
            sb.append("round(");
            sb.append(stockFilter ? "min(historia.ilosc, towary.stan)" : "historia.ilosc");
            sb.append(", 3), ");
            sb.append("round(historia.cena, 2), ");
            sb.append("historia.data, ");
            sb.append("historia.opis ");
            sb.append("FROM historia ");
            sb.append("INNER JOIN towary ON historia.idtowaru = towary.id ");

            sb.append("WHERE historia.rowid IN (");
            for (int i = 0; i < p.length; ++i) {
                if (i != 0) sb.append(", ");
                sb.append(p[i]);
            }
            sb.append(") AND historia.ilosc > 0");

            if (stockFilter) {
                sb.append(" AND towary.stan > 0");
            }
            sb.append(" AND towary.blokada = 0");

            c = query(sb);
            ArrayList<ItemDraft> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) a.add(new ItemDraft(c));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns the last count history lines of one product for a client, newest first. When _head
     * is set and differs from the client, lines of both ids are included, and the arguments are
     * bound in placeholder order. A negative count gives a negative LIMIT, which SQLite treats as
     * no limit.
     */
    public ArrayList<ItemDraft> getItemHistory(String _entityId, String _head, String _item, int count) {
        if (_entityId == null) throw new IllegalArgumentException("ClientId is null");
        if (_item == null) throw new IllegalArgumentException("MerchandiseId is null");

        Cursor c = null;
        StringBuilder sb = new StringBuilder(120);
        try {
            sb.append("SELECT historia.uiddokumentu, ")
                    .append("historia.iddokumentu, ")
                    .append("historia.typdokumentu, ")
                    .append("historia.idtowaru, ")
                    .append("towary.jm, ")
                    .append("round(historia.ilosc, 3), ")
                    .append("round(historia.cena, 2), ")
                    .append("historia.data, ")
                    .append("historia.opis ")
                    .append("FROM historia ")
                    .append("INNER JOIN towary ON historia.idtowaru = towary.id ")

                    .append(_head != null && !_head.equals(_entityId) ? "WHERE historia.idklienta IN (?, ?)" : "WHERE historia.idklienta = ?")

                    .append(" AND historia.idtowaru = ?")
                    .append(" AND historia.ilosc > 0")
                    .append(" AND towary.blokada = 0 ")

                    .append("ORDER BY historia.data DESC, historia.rowid DESC ")
                    .append("LIMIT ").append(count);

            c = _head != null && !_head.equals(_entityId)
                    ? query(sb, _entityId, _head, _item)
                    : query(sb, _entityId, _item);
            ArrayList<ItemDraft> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) a.add(new ItemDraft(c));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- KODY WIZYT //

    public ArrayList<CodeName> getVisitCodes() {
        // Visit codes with CodeName.EMPTY first, so a list built from the result always offers an
        // empty choice.
        Cursor c = null;
        try {
            c = query("SELECT kod, opis FROM kody_wizyt");
            ArrayList<CodeName> a = new ArrayList<>(c.getCount() + 1);
            a.add(CodeName.EMPTY);
            while (c.moveToNext()) a.add(new CodeName(c));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- PROMOCJE... --- //

    public ScheduleItem getPromotion(String entityId) {
        // Loads one promotion header by id. getActivePromotions loads its details separately.
        if (entityId == null) throw new IllegalArgumentException("Id is null");
        Cursor c = null;
        try {
            c = query("SELECT * FROM promocje WHERE id = ?", entityId);
            return c.moveToNext() ? new ScheduleItem(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    public ArrayList<BonusPlan> getPromotionTiers(String entityId) {
        Cursor c = null;
        try {
            // Tiers of a promotion. getActivePromotions uses each tier's code to load that tier's
            // effects and freebies.
            c = query("SELECT id, idpromocji, typ, wartosc FROM promocje_progi WHERE idpromocji = ?", entityId);
            ArrayList<BonusPlan> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) a.add(new BonusPlan(c));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Conditions of a promotion with display data from obiekty, matched on both id and object
     * type. A condition whose object is missing gets NULL names through the LEFT JOIN.
     */
    public ArrayList<DiscountCriterion> getPromotionConditions(String promoId) {
        Cursor c = null;
        try {

            final String sql = "SELECT promocje_warunki.idpromocji, promocje_warunki.idobiektu, obiekty.skrot, " +
                    "obiekty.nazwa, promocje_warunki.typobiektu, promocje_warunki.ilosc, obiekty.opak FROM promocje_warunki " +
                    "LEFT JOIN obiekty ON (promocje_warunki.idobiektu = obiekty.id AND promocje_warunki.typobiektu = obiekty.oid) " +
                    "WHERE idpromocji = ?";

            c = query(sql, promoId);

            ArrayList<DiscountCriterion> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) a.add(new DiscountCriterion(c));
            return a;

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Effects of a promotion for one tier, or the untiered effects when tierId is null. idprogu =
     * NULL would never match, so IS NULL is used.
     */
    public ArrayList<BonusProduct> getPromotionEffects(String promoId, String tierId) {
        String sql;
        String[] args;
        final String qWhere = "SELECT promocje_efekty.idpromocji, promocje_efekty.idprogu, promocje_efekty.idobiektu, " +
                "obiekty.skrot, obiekty.nazwa, promocje_efekty.typobiektu, promocje_efekty.typ, promocje_efekty.ilosc, " +
                "promocje_efekty.wartosc, promocje_efekty.odbrutto, obiekty.opak FROM promocje_efekty " +
                "LEFT JOIN obiekty ON (promocje_efekty.idobiektu = obiekty.id AND promocje_efekty.typobiektu = obiekty.oid) ";
        if (tierId != null) {
            sql = qWhere + "WHERE idpromocji = ? AND idprogu = ?";
            args = new String[]{promoId, tierId};
        } else {
            sql = qWhere + "WHERE idpromocji = ? AND idprogu IS NULL";
            args = new String[]{promoId};
        }

        Cursor c = null;
        try {
            c = query(sql, args);
            ArrayList<BonusProduct> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) a.add(new BonusProduct(c));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Same selection as getPromotionEffects, read from promocje_gratisy.
     */
    public ArrayList<BonusProduct> getPromotionFreebies(String promoId, String tierId) {
        String sql;
        String[] args;
        final String qWhere = "SELECT promocje_gratisy.idpromocji, promocje_gratisy.idprogu, promocje_gratisy.idobiektu, " +
                "obiekty.skrot, obiekty.nazwa, promocje_gratisy.typobiektu, promocje_gratisy.typ, promocje_gratisy.ilosc, " +
                "promocje_gratisy.wartosc, promocje_gratisy.odbrutto, obiekty.opak FROM promocje_gratisy " +
                "LEFT JOIN obiekty ON (promocje_gratisy.idobiektu = obiekty.id AND promocje_gratisy.typobiektu = obiekty.oid) ";
        if (tierId != null) {
            sql = qWhere + "WHERE idpromocji = ? AND idprogu = ?";
            args = new String[]{promoId, tierId};
        } else {
            sql = qWhere + "WHERE idpromocji = ? AND idprogu IS NULL";
            args = new String[]{promoId};
        }

        Cursor c = null;
        try {
            c = query(sql, args);
            ArrayList<BonusProduct> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) a.add(new BonusProduct(c));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Loads the promotions valid on the document's creation day for this client, with their
     * details. A missing start or end date is replaced by that day, so it never excludes the
     * promotion. A promotion applies to everyone when idpodmiotu is NULL, to the client's code
     * with typpodmiotu 1, or to its group with typpodmiotu 0; one that matches several of these
     * appears once per match. Type 0 gets untiered effects and freebies, and type 1 gets
     * conditions, tiers and per-tier effects and freebies.
     */
    public ArrayList<ScheduleItem> getActivePromotions(SalesDocument document, ClientRecord client) {
        if (document == null) throw new IllegalArgumentException("Document is null");

        if (client == null) throw new IllegalArgumentException("Client is null");

        String date = DateFormats.formatDate(document.created, "yyyy-MM-dd");

        // Arguments must follow the placeholder order: the date three times, then the client code
        // and group, each only when its clause is added.
        ArrayList<String> args = new ArrayList<>(5);
        args.add(date);
        args.add(date);
        args.add(date);

        StringBuilder sb = new StringBuilder(120);

        sb.append("SELECT id, nazwa, typ, datarozpoczecia, datazakonczenia, ogranicz, typogranicz, iloscopak ")
                .append("FROM promocje ")
                .append("INNER JOIN promocje_podmioty ON promocje.id = promocje_podmioty.idpromocji ")
                .append("WHERE ")
                .append("(? BETWEEN ifnull(datarozpoczecia, ?) AND ifnull(datazakonczenia, ?)) AND ")
                .append("(promocje_podmioty.idpodmiotu IS NULL");

        if (client.code != null) {
            sb.append(" OR (promocje_podmioty.idpodmiotu = ? AND promocje_podmioty.typpodmiotu = 1)");
            args.add(client.code);
        }

        if (client.group != null) {
            sb.append(" OR (promocje_podmioty.idpodmiotu = ? AND promocje_podmioty.typpodmiotu = 0)");
            args.add(client.group);
        }

        sb.append(')');

        Cursor c = null;
        try {
            c = query(sb, args.toArray(new String[args.size()]));

            ArrayList<ScheduleItem> promotions = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                promotions.add(new ScheduleItem(c));
            }

            for (ScheduleItem promotion : promotions) {
                switch (promotion.type) {

                    case 0: {
                        promotion.setLabels(getPromotionEffects(promotion.id, null));
                        promotion.setAliases(getPromotionFreebies(promotion.id, null));
                    }
                    break;

                    case 1: {
                        promotion.setImages(getPromotionConditions(promotion.id));

                        ArrayList<BonusPlan> tiers = getPromotionTiers(promotion.id);
                        if (tiers == null) break;

                        promotion.setSubtasks(tiers);

                        for (BonusPlan tier : tiers) {
                            tier.setItems(getPromotionEffects(promotion.id, tier.code));
                            tier.setSecondaryItems(getPromotionFreebies(promotion.id, tier.code));
                        }
                    }
                    break;
                }
            }

            return promotions;

        } finally {
            if (c != null) c.close();
        }
    }

    public ArrayList<PriceLevel> getPriceLevels() {
        Cursor c = null;
        try {
            // Price levels -5 to 9 in id order. When none are stored, 15 unnamed levels covering
            // that range are returned instead.
            c = query("SELECT id, nazwa FROM ceny WHERE id BETWEEN -5 AND 9 ORDER BY id");
            ArrayList<PriceLevel> a = new ArrayList<>(c.getCount());
            while (c.moveToNext()) a.add(new PriceLevel(c));
            if (a.isEmpty()) for (int i = -5; i <= 9; ++i) a.add(new PriceLevel(null, i));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- MAGAZYNY --- //

    public Warehouse getWarehouse(long id) {
        Cursor c = null;
        try {
            // Loads one warehouse by rowid, or null when it is missing.
            c = query("SELECT * FROM magazyny WHERE rowid = " + id);
            return c.moveToNext() ? new Warehouse(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    public Warehouse getWarehouseById(String code) {
        if (code == null) throw new IllegalArgumentException("Id is null");
        Cursor c = null;
        try {
            // Loads a warehouse by its text id, or null when none matches.
            c = query("SELECT * FROM magazyny WHERE id = ?", code);
            return c.moveToNext() ? new Warehouse(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- KONFIG --- //

    public CompanyInfo getConfig() {
        Cursor c = null;
        try {
            // Reads the columns named by CompanyInfo from the first konfig row. Returns null when
            // konfig is empty.
            c = query(String.format("SELECT %s FROM konfig", CompanyInfo.getColumns()));
            return c.moveToNext() ? new CompanyInfo(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- ADRESY --- //

    public Address2 getAddress(String id) {
        if (id == null) throw new IllegalArgumentException("Id is null");
        Cursor c = null;
        try {
            // Loads one address by text id, whatever its typ.
            c = query("SELECT * FROM adresy WHERE id = ?", id);
            return c.moveToNext() ? new Address2(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    public ArrayList<Address2> getAddresses(String entityId) {
        if (entityId == null) throw new IllegalArgumentException("ClientId is null");
        Cursor c = null;
        try {
            // Addresses with typ 0 for a client, after a leading null entry, so a choice list
            // starts with no address selected.
            c = query("SELECT * FROM adresy WHERE idklienta = ? AND typ = 0", entityId);
            ArrayList<Address2> a = new ArrayList<>(c.getCount() + 1);
            a.add(null);
            while (c.moveToNext()) a.add(new Address2(c));
            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- RABATY --- //

    public ArrayList<RankedRecord> getDiscounts(ClientRecord p, Product p2, boolean all) {
        // Collects every discount row that could apply to this client and product from four
        // tables. Each part is tagged in its last column: KT for rabaty on idrklienta and
        // idrtowaru, GKGT for rabaty_gg on both groups, GKT for rabaty_gk on client group and
        // idrtowaru, and KGT for rabaty_gt on idrklienta and product group. In each part a NULL
        // key is a wildcard, and a key the caller lacks limits that part to wildcard rows. UNION
        // ALL needs all four tables to have the same number of columns.
        if (p == null) throw new IllegalArgumentException("Client is null");

        if (p2 == null) throw new IllegalArgumentException("Merchandise is null");

        StringBuilder sb = new StringBuilder(600);

        // args grows in the same order as the placeholders are written across the four parts.
        ArrayList<String> args = new ArrayList<>(8);

        // the last column of every part names the discount source
        String type = "KT";

        boolean clientId = p.idRecipient != null;
        boolean clientGroup = p.groupR != null;
        boolean productId = p2.discountId != null;
        boolean productGroup = p2.discountGroup != null;

        if (clientId && productId) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty WHERE ");
            sb.append("(idrklienta = ? OR idrklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(idrtowaru = ? OR idrtowaru IS NULL)");

            args.add(p.idRecipient);
            args.add(p2.discountId);

        } else if (clientId) {

            // Example: a client with idRecipient and a product without discountId select rabaty
            // rows whose idrklienta is that id or NULL and whose idrtowaru is NULL.
            sb.append("SELECT *, '").append(type).append("' FROM rabaty WHERE ");
            sb.append("(idrklienta = ? OR idrklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(idrtowaru IS NULL)");

            args.add(p.idRecipient);

        } else if (productId) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty WHERE ");
            sb.append("(idrklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(idrtowaru = ? OR idrtowaru IS NULL)");

            args.add(p2.discountId);

        } else {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty WHERE ");
            sb.append("(idrklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(idrtowaru IS NULL)");
        }

        sb.append(" UNION ALL ");

        type = "GKGT";

        if (clientGroup && productGroup) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gg WHERE ");
            sb.append("(gruparklienta = ? OR gruparklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(grupartowaru = ? OR grupartowaru IS NULL)");

            args.add(p.groupR);
            args.add(p2.discountGroup);

        } else if (clientGroup) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gg WHERE ");
            sb.append("(gruparklienta = ? OR gruparklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(grupartowaru IS NULL)");

            args.add(p.groupR);

        } else if (productGroup) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gg WHERE ");
            sb.append("(gruparklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(grupartowaru = ? OR grupartowaru IS NULL)");

            args.add(p2.discountGroup);

        } else {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gg WHERE ");
            sb.append("(gruparklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(grupartowaru IS NULL)");
        }

        sb.append(" UNION ALL ");

        type = "GKT";

        if (clientGroup && productId) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gk WHERE ");
            sb.append("(gruparklienta = ? OR gruparklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(idrtowaru = ? OR idrtowaru IS NULL)");

            args.add(p.groupR);
            args.add(p2.discountId);

        } else if (clientGroup) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gk WHERE ");
            sb.append("(gruparklienta = ? OR gruparklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(idrtowaru IS NULL)");

            args.add(p.groupR);

        } else if (productId) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gk WHERE ");
            sb.append("(gruparklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(idrtowaru = ? OR idrtowaru IS NULL)");

            args.add(p2.discountId);

        } else {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gk WHERE ");
            sb.append("(gruparklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(idrtowaru IS NULL)");
        }

        sb.append(" UNION ALL ");

        type = "KGT";

        if (clientId && productGroup) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gt WHERE ");
            sb.append("(idrklienta = ? OR idrklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(grupartowaru = ? OR grupartowaru IS NULL)");

            args.add(p.idRecipient);
            args.add(p2.discountGroup);

        } else if (clientId) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gt WHERE ");
            sb.append("(idrklienta = ? OR idrklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(grupartowaru IS NULL)");

            args.add(p.idRecipient);

        } else if (productGroup) {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gt WHERE ");
            sb.append("(idrklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(grupartowaru = ? OR grupartowaru IS NULL)");

            args.add(p2.discountGroup);

        } else {

            sb.append("SELECT *, '").append(type).append("' FROM rabaty_gt WHERE ");
            sb.append("(idrklienta IS NULL) ");
            sb.append("AND ");
            sb.append("(grupartowaru IS NULL)");
        }

        Cursor c = null;
        try {
            c = query(sb, args.toArray(new String[args.size()]));

            ArrayList<RankedRecord> a = new ArrayList<>(c.getCount());

            // The tag is always the last column, so its index comes from the column count.
            // TypeCode.BaseType.valueOf needs each tag to be a constant name of that enum.
            int index = c.getColumnCount() - 1;
            while (c.moveToNext()) {
                a.add(new RankedRecord(c, TypeCode.BaseType.valueOf(c.getString(index))));
            }

            // With all, the list is sorted in descending order of RankedRecord's natural order.
            // Otherwise it stays in query order.
            if (all) Collections.sort(a, Collections.<RankedRecord>reverseOrder());

            return a;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- KLIENCI --- //

    public ClientRecord getClientByRowId(long id) {
        Cursor c = null;
        try {
            // Loads one client by rowid, or null when it is missing.
            c = query("SELECT * FROM klienci WHERE rowid = " + id);
            return c.moveToNext() ? new ClientRecord(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    public ClientRecord getClient(String entityId) {
        if (entityId == null) throw new IllegalArgumentException("Id is null");
        Cursor c = null;
        try {
            // Loads one client by text id, or null when none matches.
            c = query("SELECT * FROM klienci WHERE id = ?", entityId);
            return c.moveToNext() ? new ClientRecord(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Inserts or updates like saveTask, except that the rowid is kept in timestamp: 0 inserts and
     * stores the new rowid there, and any other value updates that row.
     */
    public long saveClient(ClientRecord p) {
        if (p == null) throw new IllegalArgumentException("Client is null");

        String sql;
        SQLiteStatement ps = null;
        long id = -1;
        try {
            if (p.timestamp == 0) {
                sql = String.format("INSERT INTO klienci (%s) VALUES (%s)",
                        ClientRecord.columnNames(),
                        ClientRecord.placeholders());
                ps = compileStatement(sql);
                p.bindValues(new StatementBinder(ps));
                id = ps.executeInsert();
                if (id != -1) {
                    p.timestamp = id;
                }
            } else {
                sql = String.format("UPDATE klienci SET %s WHERE rowid = " + p.timestamp, ClientRecord.updateAssignments());
                ps = compileStatement(sql);
                p.bindValues(new StatementBinder(ps));
                if (ps.executeUpdateDelete() > 0) {
                    id = p.timestamp;
                }
            }
        } finally {
            if (ps != null) ps.close();
        }

        return id;
    }

    public boolean deleteClient(long id) {
        // Deletes one client row by rowid and reports whether a row was removed.
        SQLiteDatabase db = database;
        return db.delete("klienci", "rowid = " + id, null) > 0;
    }

    /**
     * Allowed values of one feature from cechy_wartosci. A null id returns null rather than an
     * empty list.
     */
    public ArrayList<String> getFeatureValues(String featureId) {
        if (featureId == null) return null;

        Cursor c = null;
        try {
            String sql = "SELECT wartosc FROM cechy_wartosci WHERE idcechy = ?";
            c = query(sql, featureId);
            ArrayList<String> values = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }

            return values;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
