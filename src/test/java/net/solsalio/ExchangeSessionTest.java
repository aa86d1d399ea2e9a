/*
 * Sets up an ExchangeService under Robolectric, opens the default database with it, and starts the
 * loopback FTP and HTTP servers in a temporary home folder before each test. Each test seeds
 * either the database or the server's toppc folder, then calls exchange(). exchange() configures
 * and connects a transfer client, fills the session's private fields through the set, get and call
 * reflection helpers, and runs the steps. The assertions then read the files under the server home
 * and the rows in the database. The servers are stopped and the database closed after each test.
 */
package net.solsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.os.CancellationSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.io.LzwCodec;
import data.AppDatabase;
import data.ExchangeRows;
import encoding.Charsets;

/**
 * The send and receive steps of an exchange, driven behind the licence gate of run() (which no
 * test passes without a genuine licence): the session is set up as run() leaves it after the gate,
 * connected and logged in to a loopback server, then its steps run in run()'s order.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeSessionTest {

    /**
     * A new folder per test holds the server home and the temporary packed and plain files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ExchangeService service;
    private AppDatabase database;
    private ExchangeServers servers;

    @Before
    public void start() throws Exception {
        // The service is created but never started; it serves as the Context for the database, the
        // settings and the session.
        service = Robolectric.buildService(ExchangeService.class).create().get();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(service));
        // Both servers keep their files in this one home, so the FTP and HTTP tests find uploads
        // in the same layout.
        servers = new ExchangeServers(folder.newFolder("home"));
        servers.start();
    }

    @After
    public void stop() throws Exception {
        servers.stop();
        database.close();
    }

    @Test
    public void aSendPutsThePackedTablesOkAndCommandFileOnTheFtpServer() throws Exception {
        addDocument();
        // Transfer type 1 and action type 0: a send over the commons-net FTP client.
        ExchangeSession session = exchange(1, 0);

        File upload = uploadFolder();
        List<String> names = Arrays.asList(upload.list());
        // containsAll allows further files; it requires the packed tables of the seeded rows and
        // konfig, plus the ok marker.
        assertTrue(names.toString(), names.containsAll(Arrays.asList(
                "klienci.ppc.zlw", "naglowki.ppc.zlw", "pozycje.ppc.zlw", "konfig.ppc.zlw", "ok")));
        // The unpacked headers file starts with the document's id and type, separated by tabs, as
        // addDocument inserted them.
        assertTrue(unpack(new File(upload, "naglowki.ppc.zlw")).startsWith("D1\tZA\t"));
        // The command file lies in esale, beside the user folders, and is named after the user
        // demo.
        assertTrue(new File(servers.getHome(), "esale/fromppc.demo.cmd").isFile());
        // the sent documents leave the tablet and the new client is no longer new
        assertEquals(0, database.queryInt("SELECT count(*) FROM dokumenty"));
        assertEquals(0, database.queryInt("SELECT count(*) FROM klienci WHERE nowy != 0"));
        // the count and gross total the b2b send registration reports
        assertEquals(1, get(session, "documentCount"));
        // 12.3 is both the header's brutto and 2 × 6.15 from its line; the 0.001 delta absorbs
        // double rounding.
        assertEquals(12.3, (Double) get(session, "totalAmount"), 0.001);
    }

    @Test
    public void theSameSendOverTheHttpStorage() throws Exception {
        addDocument();
        // Transfer type 0 goes through the HTTP storage server, whose port configure writes into
        // the settings.
        exchange(0, 0);

        File upload = uploadFolder();
        assertTrue(Arrays.asList(upload.list()).containsAll(Arrays.asList("naglowki.ppc.zlw", "ok")));
        assertTrue(unpack(new File(upload, "naglowki.ppc.zlw")).startsWith("D1\tZA\t"));
        assertTrue(new File(servers.getHome(), "esale/fromppc.demo.cmd").isFile());
    }

    @Test
    public void aReceiveImportsTheFilesOfToppcAndRemovesThemFromTheServer() throws Exception {
        // assertTrue on mkdirs also proves that the folder did not exist before the test.
        File toppc = new File(servers.getHome(), "esale/demo/toppc");
        assertTrue(toppc.mkdirs());
        pack(new File(toppc, "klienci.ppc.zlw"), "klienci", "id", "K7", "skrot", "ACME", "nazwa1", "Acme Ltd");
        pack(new File(toppc, "towary.ppc.zlw"), "towary", "id", "T7", "skrot", "TEA", "nazwa", "Green tea");
        // The ok file is written after the packed tables, next to them in toppc.
        Files.write(new File(toppc, "ok").toPath(), "ok".getBytes());

        // Transfer type 2 with action type 1: a receive over the own FTP client.
        exchange(2, 1);

        assertEquals("Acme Ltd", database.queryString("SELECT nazwa1 FROM klienci WHERE id = ?", "K7"));
        assertEquals("Green tea", database.queryString("SELECT nazwa FROM towary WHERE id = ?", "T7"));
        // All three files, ok included, are gone from toppc after the receive.
        assertEquals(0, toppc.list().length);
    }

    /** One new client with a document of one line, as the document editor saves them. */
    private void addDocument() {
        // nowy = 1 marks the client as new; the send test expects this value to be reset to 0.
        database.execute("INSERT INTO klienci (id, skrot, nazwa1, nowy) VALUES (?, ?, ?, ?)", "K1", "ACME", "Acme Ltd", 1);
        database.execute("INSERT INTO towary (id, skrot, nazwa) VALUES (?, ?, ?)", "T1", "TEA", "Green tea");
        database.execute("INSERT INTO dokumenty (id, idklienta, typ, numer, utworzony, oidpodmiotu, brutto) "
                + "VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, ?, ?)", "D1", "K1", "ZA", 1, 1, 12.3);
        // The line refers to the document and the product by their _id, looked up by id in
        // subqueries, so the two inserts above must run first.
        database.execute("INSERT INTO pozycje (uiddokumentu, uidtowaru, ilosc, cena) VALUES "
                + "((SELECT _id FROM dokumenty WHERE id = ?), (SELECT _id FROM towary WHERE id = ?), ?, ?)", "D1", "T1", 2, 6.15);
    }

    /**
     * Sets the session up as run() does after the licence gate (connected, logged in, the user
     * folder "demo" of a company without a tax id), then runs its steps in run()'s order.
     */
    private ExchangeSession exchange(int transferType, int actionType) throws Exception {
        // Settings are written under the name default with the correct password, and the factory
        // picks the client for the transfer type.
        TransferClient connection = TransferClientFactory.create(
                servers.configure(service, "default", transferType, ExchangeServers.PASSWORD));
        // Connecting and logging in here makes a server problem fail at this point, not inside a
        // step.
        assertTrue(connection.connect());
        assertTrue(connection.login());
        ExchangeRequest request = new ExchangeRequest();
        request.actionType = actionType;
        request.dataType = 0;
        // The session's private fields are set next by reflection; userName demo produces the
        // esale/demo folder that the tests read.
        ExchangeSession session = new ExchangeSession(service, request);
        set(session, "connection", connection);
        set(session, "serverPath", "");
        set(session, "eSaleCode", "");
        set(session, "userName", "demo");
        set(session, "userDomain", "");
        set(session, "monitor", new CancellationSignal());
        // mkdirs returns false without failing when the folder already exists, so its result is
        // ignored.
        new File(service.getCacheDir(), "data").mkdirs();

        // All four steps run for either action type, in this order; sendCommandFile gets false.
        call(session, "createRemoteDirectories");
        call(session, "sendData");
        call(session, "sendCommandFile", false);
        call(session, "receiveData");
        // The connection is ended before the test inspects the files on the server.
        connection.logout();
        connection.disconnect();
        return session;
    }

    /** The one package folder fromppc/<yyyyMMddHHmmss>/ of the user folder. */
    private File uploadFolder() {
        File[] uploads = new File(servers.getHome(), "esale/demo/fromppc").listFiles();
        assertNotNull(uploads);
        assertEquals(1, uploads.length);
        // The name must be exactly 14 digits, so any other entry in fromppc fails here.
        assertTrue(uploads[0].getName(), uploads[0].getName().matches("\\d{14}"));
        return uploads[0];
    }

    private String unpack(File packed) throws Exception {
        // Each call takes a new temporary file, so several unpacks in one test do not overwrite
        // each other.
        File plain = folder.newFile();
        new LzwCodec().decompressFile(packed.getPath(), plain.getPath(), null);
        // Decoding with the exchange charset lets the text be compared with the Java strings in
        // the assertions.
        return new String(Files.readAllBytes(plain.toPath()), Charsets.EXCHANGE);
    }

    /** Writes one row of an exchange file in the table's *_ext column order and packs it. */
    private void pack(File packed, String table, String... namesAndValues) throws Exception {
        File plain = folder.newFile();
        // writeRow receives the column names and values alternately, as they come in
        // namesAndValues.
        ExchangeRows.writeRow(database, plain, table, namesAndValues);
        new LzwCodec().compressFile(plain.getPath(), packed.getPath(), null);
    }

    private static void set(ExchangeSession session, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in ExchangeSession itself, not inherited
        // ones.
        Field field = ExchangeSession.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(session, value);
    }

    private static Object get(ExchangeSession session, String name) throws Exception {
        Field field = ExchangeSession.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(session);
    }

    private static void call(ExchangeSession session, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++)
            types[i] = args[i] instanceof Boolean ? boolean.class : args[i].getClass();
        Method method = ExchangeSession.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // The step's own exception is rethrown without the reflection wrapper, so a failure shows
        // its real cause.
        try {
            method.invoke(session, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}
