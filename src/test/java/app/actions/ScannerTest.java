/*
 * Checks that ScannerFactory turns the stored barcode settings into the matching scanner class,
 * and that each built scanner passes codes to its listener. Every test goes through choose, which
 * releases the previous scanner, writes the settings, builds a new scanner, attaches a listener
 * that appends each code to the shared codes list, and enables it. Broadcasts and delayed key
 * handling run on Robolectric's paused main looper, so a test idles that looper before it reads
 * codes. release runs after each test to stop the scanner's ringtone.
 */
package app.actions;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The scanner the barcode settings choose, built by ScannerFactory as the document editor does,
 * delivering codes from a keyboard-wedge scanner and from vendor scanner broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Collects codes in arrival order from every scanner a test builds; its toString gives the
     * bracketed form the assertions compare against.
     */
    private final List<String> codes = new ArrayList<>();
    private ScannerBase scanner;

    /**
     * Stores the settings under the keys the barcode settings screen writes, then builds and
     * enables the scanner with a listener.
     */
    private ScannerBase choose(String model) {
        // Defaults the suffix setting to the line-feed character ('\n', value 10).
        return choose(model, '\n');
    }

    private ScannerBase choose(String model, int suffix) {
        // Drops any scanner built earlier in the same test before it is replaced.
        release();
        // commit writes synchronously, unlike apply, so ScannerFactory.create two lines down
        // already reads the new values.
        context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS).edit()
                .putString("barcode:interface", "EMBEDDED").putString("barcode:model", model)
                .putInt("barcode:suffix", suffix).commit();
        scanner = ScannerFactory.create(context);
        scanner.setListener(new ScannerBase.ResultListener() {
            @Override
            public void onResult(String code, BarcodeFormat format, Bundle bundle) {
                codes.add(code);
            }
        });
        // Enabling is what lets codes through; the content-broadcast test shows a disabled scanner
        // dropping them.
        scanner.setEnabled(true);
        return scanner;
    }

    @After
    public void release() {
        if (scanner != null)
            scanner.stopRingtone();
        scanner = null;
    }

    @Test
    public void factoryBuildsTheScannerTheSettingsChoose() {
        assertTrue(choose("KEYBOARD") instanceof KeyEventScanner);
        // A KeyEventScanner takes its input as key events, and hasKeyCallback must report that.
        assertTrue(scanner.hasKeyCallback());
        assertTrue(choose("MOBIPAD") instanceof DecodeBroadcastScanner);
        assertTrue(choose("WINMATE") instanceof ContentBroadcastScanner);

        // Only the interface changes and the model stays WINMATE, so the null result shows that
        // NONE alone makes the factory build no scanner.
        context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS).edit()
                .putString("barcode:interface", "NONE").commit();
        assertNull(ScannerFactory.create(context));
    }

    @Test
    public void contentBroadcastsReachTheListenerUnlessDisabled() {
        // Disabled right after choose enabled it, so the first broadcast exercises the disabled
        // path.
        choose("WINMATE").setEnabled(false);
        context.sendBroadcast(new Intent("android.intent.action.CONTENT_NOTIFY").putExtra("CONTENT", "96385074"));
        // Receivers run on the main looper, so codes cannot change until it idles.
        shadowOf(getMainLooper()).idle();
        assertTrue(codes.isEmpty());

        scanner.setEnabled(true);
        context.sendBroadcast(new Intent("android.intent.action.CONTENT_NOTIFY").putExtra("CONTENT", "96385074"));
        shadowOf(getMainLooper()).idle();
        // Only the second broadcast arrives: the first was dropped while disabled, not queued.
        assertEquals("[96385074]", codes.toString());
    }

    @Test
    public void keyboardCodeWithACapitalLetterComesWholeWithoutSuffix() {
        // With suffix 0 no key ends the code, so delivery depends on the one-second idle further
        // down.
        KeyEvent.Callback keyboard = (KeyEvent.Callback) choose("KEYBOARD", 0);
        KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        // getEvents yields the key events for each character; an extra left-shift press and
        // release are then inserted into that sequence, and the code must still come out as x7Q42.
        List<KeyEvent> keys = new ArrayList<>(Arrays.asList(map.getEvents("x7Q42".toCharArray())));
        keys.add(4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        keys.add(7, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
        // Each event goes straight to the scanner as its KeyEvent.Callback, with no view or window
        // in between.
        for (KeyEvent key : keys)
            key.dispatch(keyboard, null, null);
        // idleFor advances the paused looper's clock by one second and runs any task the scanner
        // posted with a delay up to then.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[x7Q42]", codes.toString());
    }
}
