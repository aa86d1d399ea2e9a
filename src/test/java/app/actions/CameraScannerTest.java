package app.actions;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.TextureView;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.dialog.CameraPreviewDialog;

/**
 * The camera scanner in its preview dialog: a preview frame holding an EAN-13 goes through
 * CameraSource's frame processor and the detector to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScannerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> codes = new ArrayList<>();
    private ScannerBase scanner;

    @After
    public void release() {
        if (scanner != null)
            scanner.stopRingtone();
        scanner = null;
    }

    @Test
    public void aLightOnDarkCodeIsReadOnlyWithInvertedScanOn() throws Exception {
        scanFrame(true, false);
        assertEquals("[]", codes.toString());
        release();
        scanFrame(true, true);
        assertEquals("[5901234123457 EAN_13]", codes.toString());
    }

    /**
     * Opens the scanner the settings choose in its preview dialog, as the document editor does,
     * and lets the camera deliver one frame holding an EAN-13.
     */
    private void scanFrame(boolean lightOnDark, boolean inverseScan) throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS).edit()
                .putString("barcode:interface", "EMBEDDED").putString("barcode:model", "CAMERA")
                .putBoolean("barcode:inverse-scan", inverseScan).commit();
        scanner = ScannerFactory.create(context);
        assertTrue(scanner instanceof CameraScanner);
        scanner.setListener(new ScannerBase.ResultListener() {
            @Override
            public void onResult(String code, BarcodeFormat format, Bundle bundle) {
                codes.add(code + " " + format);
            }
        });

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CameraPreviewDialog dialog = new CameraPreviewDialog();
        dialog.setController(scanner);
        dialog.show(activity.getSupportFragmentManager(), "dialog:preview");
        shadowOf(getMainLooper()).idle();
        // what the TextureView does once its surface exists
        TextureView preview = dialog.getView().findViewById(R.id.surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);

        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        while (shadowCamera.getAddedCallbackBuffers().isEmpty())
            Thread.sleep(10);
        // the camera fills the queued buffer: the luminance plane comes first
        byte[] buffer = shadowCamera.getAddedCallbackBuffers().get(0);
        BitMatrix image = new EAN13Writer().encode("5901234123457", com.google.zxing.BarcodeFormat.EAN_13, size.width, size.height);
        for (int y = 0; y < size.height; ++y)
            for (int x = 0; x < size.width; ++x)
                buffer[y * size.width + x] = (byte) (image.get(x, y) != lightOnDark ? 0 : 255);
        shadowCamera.invokePreviewCallback(buffer);
        for (int i = 0; i < 100 && codes.isEmpty(); ++i) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
