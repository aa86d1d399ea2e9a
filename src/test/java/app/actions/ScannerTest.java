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
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The scanner the barcode settings choose, built by ScannerFactory as the document editor does,
 * delivering codes from a keyboard-wedge scanner and from vendor scanner broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> codes = new ArrayList<>();
    private ScannerBase scanner;

    /**
     * Stores the settings under the keys the barcode settings screen writes, then builds and
     * enables the scanner with a listener.
     */
    private ScannerBase choose(String model) {
        release();
        context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS).edit()
                .putString("barcode:interface", "EMBEDDED").putString("barcode:model", model)
                .putInt("barcode:suffix", '\n').commit();
        scanner = ScannerFactory.create(context);
        scanner.setListener(new ScannerBase.ResultListener() {
            @Override
            public void onResult(String code, BarcodeFormat format, Bundle bundle) {
                codes.add(code);
            }
        });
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
        assertTrue(scanner.hasKeyCallback());
        assertTrue(choose("MOBIPAD") instanceof DecodeBroadcastScanner);
        assertTrue(choose("WINMATE") instanceof ContentBroadcastScanner);

        context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS).edit()
                .putString("barcode:interface", "NONE").commit();
        assertNull(ScannerFactory.create(context));
    }

    @Test
    public void keyboardWedgeCodeEndingInEnterReachesTheListener() {
        KeyEvent.Callback keys = (KeyEvent.Callback) choose("KEYBOARD");
        for (char c : "5901234123457".toCharArray())
            type(keys, KeyEvent.KEYCODE_0 + c - '0');
        assertTrue(codes.isEmpty());
        type(keys, KeyEvent.KEYCODE_ENTER);

        assertEquals("[5901234123457]", codes.toString());
    }

    private static void type(KeyEvent.Callback keys, int keyCode) {
        new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).dispatch(keys, null, null);
        new KeyEvent(KeyEvent.ACTION_UP, keyCode).dispatch(keys, null, null);
    }

    @Test
    public void vendorBroadcastsReachTheListener() {
        choose("MOBIPAD");
        context.sendBroadcast(new Intent("com.se4500.onDecodeComplete").putExtra("se4500", "5901234123457"));
        context.sendBroadcast(new Intent("com.jb.action.GET_SCANDATA").putExtra("data", "4006381333931"));
        shadowOf(getMainLooper()).idle();

        choose("WINMATE");
        context.sendBroadcast(new Intent("android.intent.action.CONTENT_NOTIFY").putExtra("CONTENT", "96385074"));
        shadowOf(getMainLooper()).idle();

        assertEquals("[5901234123457, 4006381333931, 96385074]", codes.toString());
    }

    @Test
    public void aDisabledScannerDeliversNothing() {
        choose("WINMATE").setEnabled(false);
        context.sendBroadcast(new Intent("android.intent.action.CONTENT_NOTIFY").putExtra("CONTENT", "96385074"));
        shadowOf(getMainLooper()).idle();

        assertTrue(codes.isEmpty());
    }
}
