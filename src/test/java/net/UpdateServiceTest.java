/*
 * Runs UpdateService against a local update server reached through a replaced default
 * ProxySelector. Results are observed through the UPDATE_FOUND broadcasts collected in found and
 * through the files the service leaves in the cache. Each test registers packages on the server,
 * then starts the service with a CHECK or DOWNLOAD intent through run(). run() waits for the
 * service to stop itself, then drains the main looper so local broadcasts reach the receiver. The
 * selector and server are set up before every test and undone after it.
 */
package net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import content.PreferencesStore;
import net.standin.UpdateServer;

/**
 * The update check and download as About starts them, against the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private UpdateServer server;
    private ProxySelector systemSelector;
    private Application context;
    /**
     * Filled by the receiver registered in startServer; JUnit creates a new instance, and so a new
     * list, for each test.
     */
    private final List<Intent> found = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer();
        systemSelector = ProxySelector.getDefault();
        // The default selector is JVM-wide; replacing it lets the server's selector route
        // connections that consult it, so the service's requests for the update host reach the
        // local server.
        ProxySelector.setDefault(server.selector());
        context = RuntimeEnvironment.getApplication();
        // About's receiver of the "update found" broadcast
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found.add(intent);
            }
        }, new IntentFilter("esale.intent.action.update.UPDATE_FOUND"));
    }

    @After
    public void stopServer() throws Exception {
        // Because the default selector is process-wide, it is restored first, so later tests go
        // back to the system's selector.
        ProxySelector.setDefault(systemSelector);
        server.close();
    }

    @Test
    public void checkFindsTheNewerVersionAndDownloadStoresIt() throws Exception {
        byte[] apk = new byte[300000];
        // The fixed seed gives the same 300000 bytes on every run, so a failure can be reproduced.
        new Random(1).nextBytes(apk);
        server.addPackage(context.getPackageName(), "3.1.4", false, "/software/esale3.apk", apk);

        run(new Intent("esale.intent.action.update.CHECK", null, context, UpdateService.class)
                .putExtra("esale.intent.extra.SHOW_BETAS", true));
        assertEquals(1, found.size());
        assertEquals("3.1.4", found.get(0).getStringExtra("esale.intent.extra.VERSION"));
        assertFalse(found.get(0).getBooleanExtra("esale.intent.extra.BETA", true));
        Uri uri = found.get(0).getParcelableExtra("esale.intent.extra.URI");
        // This URI from the broadcast is passed unchanged as the data of the DOWNLOAD intent
        // below.
        assertEquals("http://updates.example/software/esale3.apk", uri.toString());

        run(new Intent("esale.intent.action.update.DOWNLOAD", uri, context, UpdateService.class));
        File installer = new File(context.getCacheDir(), "install/update.apk");
        // The length is checked before the content, so a truncated download fails with a plain
        // size mismatch.
        assertEquals(apk.length, installer.length());
        assertArrayEquals(apk, Files.readAllBytes(installer.toPath()));
    }

    @Test
    public void equalOtherMajorAndUnaskedBetaVersionsAreNoUpdate() throws Exception {
        String name = context.getPackageName();
        server.addPackage(name, "3.1.3", false, "/software/a.apk", new byte[1]);
        server.addPackage(name, "4.0.0", false, "/software/b.apk", new byte[1]);
        server.addPackage(name, "3.1.5", true, "/software/c.apk", new byte[1]);
        server.addPackage("other.app", "3.2.0", false, "/software/d.apk", new byte[1]);

        // Without SHOW_BETAS the test expects none of the four packages to count: the same
        // version, another major, a beta, and another package name.
        run(new Intent("esale.intent.action.update.CHECK", null, context, UpdateService.class));
        assertTrue(found.isEmpty());
        // The check date is stored even when no update is found.
        assertNotEquals(0, new PreferencesStore(context).getUpdateCheckDate());

        run(new Intent("esale.intent.action.update.CHECK", null, context, UpdateService.class)
                .putExtra("esale.intent.extra.SHOW_BETAS", true));
        // With betas asked for, only the 3.1.5 beta is reported.
        assertEquals(1, found.size());
        assertEquals("3.1.5", found.get(0).getStringExtra("esale.intent.extra.VERSION"));
        assertTrue(found.get(0).getBooleanExtra("esale.intent.extra.BETA", false));
    }

    /** Starts the service with the intent, as startService does, and waits until it stops itself. */
    private void run(Intent intent) throws InterruptedException {
        // startCommand(0, 1) passes flags 0 and start id 1.
        UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
        // Polls for up to 600 × 50 ms = 30 s for stopSelf; the assertion after it fails the test
        // if the service never stops.
        for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); ++i)
            Thread.sleep(50);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // LocalBroadcastManager delivers on the main looper, so found is filled only after this
        // idle.
        shadowOf(getMainLooper()).idle();
    }
}
