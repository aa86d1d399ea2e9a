/*
 * Runs the document editor under different barcode model settings and checks that a code, whether
 * from a vendor broadcast, keyboard wedge keys or a camera frame, ends in the line dialog of the
 * matching product, in a line stored at once under the STORE action, or in a not-found message.
 * The voice tests grant RECORD_AUDIO, feed the latest speech recognizer a result or an error, and
 * count the merchandise rows. fillDatabase seeds K1, two products with barcodes and one extra code
 * in barkody. startEditor writes the settings before creating the editor.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import activities.TransactionActivity;
import data.AppDatabase;
import data.DocumentLine;
import data.DocumentType;
import fragments.Screens;

/**
 * Barcode and voice input in the document editor: the scanner the barcode settings choose finds
 * the product of a code and opens its line dialog on the merchandise page, and the voice search
 * narrows the merchandise list by the spoken name.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanInEditorTest {

    private Context context;
    private AppDatabase database;

    @Before
    public void fillDatabase() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
        database.execute("INSERT INTO klienci (id, skrot, nazwa1) VALUES (?, ?, ?)", "K1", "ACME", "Acme Ltd");
        database.execute("INSERT INTO towary (id, skrot, nazwa, jm, vatstawka, cena, stan, barkod) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                "T1", "PEN", "Blue pen", "pcs", 23, 2.5, 100, "5901234123457");
        database.execute("INSERT INTO towary (id, skrot, nazwa, jm, vatstawka, cena, stan, barkod) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                "T2", "CHEESE", "Cheese", "kg", 5, 30, 100, "1234");
        // An extra barcode for T1 in barkody; the keyboard test types it to show codes outside
        // towary.barkod are found too.
        database.execute("INSERT INTO barkody (idtowaru, barkod) VALUES (?, ?)", "T1", "4006381333931");
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    /** Stores the barcode settings as the settings screen does and opens a new invoice for K1. */
    private TransactionActivity startEditor(String model, String action) throws InterruptedException {
        // barcode:suffix is stored as the int of '\n', that is 10.
        context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS).edit()
                .putString("barcode:interface", "EMBEDDED").putString("barcode:model", model)
                .putString("barcode:action", action).putInt("barcode:suffix", '\n').commit();
        return Screens.newDocument(DocumentType.FK, "K1").get();
    }

    private static DialogFragment lineDialog(TransactionActivity activity) {
        // Idling first lets a dialog shown by posted work be found; the lookup gives null when no
        // dialog:item is open.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog:item");
    }

    /** Saves the open line dialog and returns the only line of the document. */
    private static DocumentLine saveLine(TransactionActivity activity) {
        View dialog = lineDialog(activity).getView();
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_save, 0);
        // Drains the save so the line is in the session document.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one line is asserted, so the returned line is the one just saved.
        assertEquals(1, activity.getSession().getDocument().getItems().size());
        return activity.getSession().getDocument().getItems().get(0);
    }

    @Test
    public void aVendorScannerBroadcastOpensTheLineOfTheProduct() throws Exception {
        TransactionActivity activity = startEditor("MOBIPAD", "OPEN");
        // With MOBIPAD, a com.se4500.onDecodeComplete broadcast with the code in its se4500 extra
        // opens the product's line.
        context.sendBroadcast(new Intent("com.se4500.onDecodeComplete").putExtra("se4500", "5901234123457"));

        // The dialog's plu argument is the scanned code itself.
        assertEquals("5901234123457", lineDialog(activity).getArguments().getString("plu"));
        DocumentLine line = saveLine(activity);
        assertEquals("T1", line.itemId);
        // Saved without typing, the line keeps quantity 1.
        assertEquals(1, line.quantity, 0.001);
    }

    @Test
    public void aKeyboardWedgeCodeOpensTheLineOfTheProductOfAnExtraCode() throws Exception {
        TransactionActivity activity = startEditor("KEYBOARD", "OPEN");
        for (char c : "4006381333931".toCharArray())
            type(activity, KeyEvent.KEYCODE_0 + c - '0');
        // The digits alone open nothing; only the Enter that follows ends the code.
        assertNull(lineDialog(activity));
        type(activity, KeyEvent.KEYCODE_ENTER);

        assertEquals("T1", saveLine(activity).itemId);
    }

    private static void type(TransactionActivity activity, int keyCode) {
        // A key press is a down and an up event, both sent through the activity's
        // dispatchKeyEvent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void aWeightCodeWithTheStoreActionAddsTheWeighedLineAtOnce() throws Exception {
        TransactionActivity activity = startEditor("WINMATE", "STORE");
        // 29 PLU 1234, check digit, weight 01.250 kg, check digit
        context.sendBroadcast(new Intent("android.intent.action.CONTENT_NOTIFY").putExtra("CONTENT", "2912340012505"));
        // Idling delivers the broadcast to the scanner's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // STORE adds the line without a dialog: T2 is matched by PLU 1234 and quantity 1.25 comes
        // from the weight digits.
        assertEquals(1, activity.getSession().getDocument().getItems().size());
        DocumentLine line = activity.getSession().getDocument().getItems().get(0);
        assertEquals("T2", line.itemId);
        assertEquals(1.25, line.quantity, 0.001);
    }

    @Test
    public void anUnknownCodeSaysItWasNotFound() throws Exception {
        TransactionActivity activity = startEditor("MOBIPAD", "OPEN");
        // With MOBIPAD a com.jb.action.GET_SCANDATA broadcast carries the code in data; 96385074
        // equals no stored barcode.
        context.sendBroadcast(new Intent("com.jb.action.GET_SCANDATA").putExtra("data", "96385074"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(lineDialog(activity));
        // The message is found by walking the whole decor view, since its holder is not known
        // here.
        assertTrue(shows(activity.getWindow().getDecorView(), "No product with the code 96385074"));
    }

    private static boolean shows(View view, String text) {
        // Depth-first search for a TextView whose whole text equals the string; it returns at the
        // first match and false when none is found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The merchandise page made current, as a tap on its tab does. */
    private static Fragment merchandisePage(TransactionActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // setCurrentItem(1) makes the pager create page 1, which is then found by its switcher
        // tag.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    /** The number of rows once the list has loaded the expected number. */
    private static int rows(Fragment page, int expected) throws InterruptedException {
        RecyclerView list = page.getView().findViewById(R.id.list);
        // This waits for an exact count, so a narrowing from 2 to 1 can be awaited; after about
        // five seconds it returns whatever count stands.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getAdapter().getItemCount();
    }

    @Test
    public void theVoiceSearchFindsTheProductByName() throws Exception {
        TransactionActivity activity = startEditor("KEYBOARD", "OPEN");
        Fragment page = merchandisePage(activity);
        // Both products are listed before any search.
        assertEquals(2, rows(page, 2));
        // the microphone is asked for first; the search opens once it is granted
        shadowOf(activity).clickMenuItem(R.id.menu_item_voice_search);
        // Before RECORD_AUDIO is granted the voice dialog is not shown; a permission request is
        // recorded instead.
        assertNull(page.getChildFragmentManager().findFragmentByTag("dialog:voice"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Granting in the shadow and then calling onRequestPermissionsResult with
        // PERMISSION_GRANTED plays out the user's allowing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        Bundle results = new Bundle();
        // One recognized phrase, blue pen, which is expected to leave only Blue pen listed.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("blue pen")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, rows(page, 1));
        // The voice dialog is closed once a result arrives.
        assertNull(page.getChildFragmentManager().findFragmentByTag("dialog:voice"));
    }

    @Test
    public void aVoiceSearchErrorIsShownAndTheMicrophoneRetries() throws Exception {
        // Granted before the editor starts, so the voice menu opens the dialog at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TransactionActivity activity = startEditor("KEYBOARD", "OPEN");
        Fragment page = merchandisePage(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_item_voice_search);
        shadowOf(Looper.getMainLooper()).idle();
        View voice = ((DialogFragment) page.getChildFragmentManager().findFragmentByTag("dialog:voice")).getView();

        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // ERROR_NO_MATCH is shown in text1 as No match found.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("No match found", ((TextView) voice.findViewById(R.id.text1)).getText().toString());
        // A tap on icon1 listens again through a new SpeechRecognizer, so the latest one differs
        // from first.
        voice.findViewById(R.id.icon1).performClick();
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // nothing was heard, so the list is not narrowed
        assertEquals(2, rows(page, 2));
    }

    @Test
    public void aCameraFrameHoldingAnEan13OpensTheLineOfTheProduct() throws Exception {
        // Dark bars on light, inverse scan off: the ordinary case.
        TransactionActivity activity = scanFrame(false, false);
        // a single read closes the preview
        assertNull(merchandisePage(activity).getChildFragmentManager().findFragmentByTag("dialog:camera"));
        assertEquals("T1", saveLine(activity).itemId);
    }

    @Test
    public void aLightOnDarkCodeIsReadOnlyWithInvertedScanOn() throws Exception {
        // A light-on-dark frame with inverse scan off opens no dialog within the wait.
        TransactionActivity first = scanFrame(false, true);
        assertNull(lineDialog(first));
        // the first document is left and discarded, as a new one can't start beside it
        first.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) first.getSupportFragmentManager().findFragmentByTag("dialog:abort")).getView().findViewById(R.id.button1).performClick();
        // With inverse scan on, the same light-on-dark frame is read.
        assertNotNull(lineDialog(scanFrame(true, true)));
    }

    /**
     * Opens the camera preview on the editor's merchandise page, with the inverted scan of the
     * barcode settings on or off, and lets the camera deliver one frame holding the EAN-13 of T1.
     */
    private TransactionActivity scanFrame(boolean inverseScan, boolean lightOnDark) throws Exception {
        // A camera feature, camera 0 and the CAMERA permission are set up so the preview can open
        // without a prompt.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Only inverse-scan is set here; startEditor then commits the model and action to the same
        // preferences.
        context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("barcode:inverse-scan", inverseScan).commit();
        TransactionActivity activity = startEditor("CAMERA", "OPEN");
        Fragment page = merchandisePage(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_item_scan);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment preview = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("dialog:camera");
        assertNotNull(preview);
        // what the TextureView does once its surface exists
        TextureView surface = preview.getView().findViewById(R.id.surface);
        // The surface is reported as 640x480.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);

        // the camera fills the buffer CameraSource queued: the luminance plane comes first
        Object scanner = ReflectionHelpers.getField(page, "scanner");
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Busy-waits in 10 ms steps until a callback buffer has been queued.
        while (shadowOf(camera).getAddedCallbackBuffers().isEmpty())
            Thread.sleep(10);
        byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // ZXing draws the code into a matrix of the preview size, where true marks a bar.
        BitMatrix image = new EAN13Writer().encode("5901234123457", com.google.zxing.BarcodeFormat.EAN_13, size.width, size.height);
        // Only the first width*height bytes, the luminance plane, are written. With lightOnDark
        // false a bar gives true != false, so byte 0, black, and a space gives 255; lightOnDark
        // true flips this so bars become 255.
        for (int y = 0; y < size.height; ++y)
            for (int x = 0; x < size.width; ++x)
                buffer[y * size.width + x] = (byte) (image.get(x, y) != lightOnDark ? 0 : 255);
        // Hands the filled buffer to the preview callback, as a captured frame.
        shadowOf(camera).invokePreviewCallback(buffer);
        // Waits up to 100 times 10 ms for the line dialog and returns either way, so callers check
        // lineDialog themselves.
        for (int i = 0; i < 100 && lineDialog(activity) == null; ++i)
            Thread.sleep(10);
        return activity;
    }
}
