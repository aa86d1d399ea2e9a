/*
 * Robolectric tests run the transfer clients that TransferClientFactory builds for types 0, 1 and
 * 2 against loopback servers, started fresh for each test on a temporary home folder. Each client
 * is configured through ExchangeServers.configure, which writes the primary server settings of the
 * database "default", then connected, logged in and used for folders, uploads, listings and remote
 * times.
 */
package net.solsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The three transfer clients of the exchange (HTTP storage, commons-net FTP, own FTP) against the
 * loopback servers: login, listing and remote times the exchange rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferClientsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private ExchangeServers servers;

    @Before
    public void startServers() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Both servers keep their files in this one folder, so files a client uploads can be read
        // and retimed here directly.
        servers = new ExchangeServers(folder.newFolder("home"));
        servers.start();
    }

    @After
    public void stopServers() throws Exception {
        servers.stop();
    }

    @Test
    public void aWrongPasswordIsRefusedByEveryClient() {
        for (int type = 0; type <= 2; type++) {
            TransferClient client = TransferClientFactory.create(servers.configure(context, "default", type, "wrong"));
            // connect must still succeed with a wrong password; only login fails, leaving the
            // error code.
            assertTrue("type " + type, client.connect());
            assertFalse("type " + type, client.login());
            assertEquals("type " + type, "ERR_NOT_LOGGED_IN", client.getLastError());
            client.disconnect();
        }
    }

    @Test
    public void listingsAndRemoteTimesOfEveryClient() throws Exception {
        // a day of 1-9 is padded with a space in FTP listings ("Jan  5 10:00")
        Calendar time = Calendar.getInstance();
        time.set(time.get(Calendar.YEAR), Calendar.JANUARY, 5, 10, 0, 0);
        // set(year, month, day, ...) leaves the current milliseconds in place, so they are cleared
        // for the exact comparison at the end.
        time.set(Calendar.MILLISECOND, 0);
        for (int type = 0; type <= 2; type++) {
            TransferClient client = TransferClientFactory.create(servers.configure(context, "default", type, ExchangeServers.PASSWORD));
            assertTrue(client.connect());
            assertTrue(client.login());
            // Each type gets its own top folder, because all three clients write into the same
            // home.
            assertTrue(client.createDirectory("/esale" + type));
            assertTrue(client.createDirectory("/esale" + type + "/toppc/"));
            File local = folder.newFile();
            Files.write(local.toPath(), "data".getBytes(StandardCharsets.UTF_8));
            assertTrue(client.uploadOverwrite(local.getPath(), "/esale" + type + "/toppc/towary.ppc.zlw"));
            // The upload stamps the file with the current time, so the server-side file is retimed
            // to January 5 before it is listed.
            assertTrue(new File(servers.getHome(), "esale" + type + "/toppc/towary.ppc.zlw").setLastModified(time.getTimeInMillis()));

            ArrayList<RemoteFile> files = client.listFiles("/esale" + type + "/toppc/", "*.ppc.zlw");
            assertEquals("type " + type, 1, files.size());
            assertEquals("towary.ppc.zlw", files.get(0).getName());
            assertEquals("/esale" + type + "/toppc/towary.ppc.zlw", files.get(0).getPath());
            assertEquals(4, files.get(0).length());
            Calendar listed = Calendar.getInstance();
            listed.setTimeInMillis(files.get(0).getLastModified());
            // The listed time is checked only by its day, the padded case; getLastModified must
            // return the exact time set above.
            assertEquals("type " + type, 5, listed.get(Calendar.DAY_OF_MONTH));
            assertEquals("type " + type, time.getTimeInMillis(), client.getLastModified("/esale" + type + "/toppc/towary.ppc.zlw"));

            client.logout();
            client.disconnect();
        }
    }

    @Test
    public void theHttpStorageListsWithoutAnEncodingHeaderAFolderWithoutItsSlashAndConnectsAgain() throws Exception {
        // With no charset, the storage server lists without an encoding header; this test also
        // never calls login.
        servers.getStorageServer().listingCharset = null;
        TransferClient client = TransferClientFactory.create(servers.configure(context, "default", 0, ExchangeServers.PASSWORD));
        assertTrue(client.connect());
        assertTrue(client.createDirectory("/esale/toppc/"));
        File local = folder.newFile();
        assertTrue(client.uploadOverwrite(local.getPath(), "/esale/toppc/towary.ppc.zlw"));

        // The folder is named without its trailing slash here; String.valueOf of the list gives
        // the bracketed form.
        assertEquals("[towary.ppc.zlw]", String.valueOf(client.listNames("/esale/toppc")));
        client.disconnect();
        // The same client must connect again after a disconnect and still list the file.
        assertTrue(client.connect());
        assertEquals(1, client.listFiles("/esale/toppc/", "*.*").size());
        client.disconnect();
    }
}
