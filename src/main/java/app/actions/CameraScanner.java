/*
 * Scans barcodes from the device camera with the Google Vision detector and draws the preview onto
 * a SurfaceTexture passed in through setSurfaceTexture. Frames go from CameraSource into
 * InvertingDetector, which can retry on an inverted copy, then through TrackingProcessor to
 * ResultProcessor, which drops repeats and calls ScannerBase.notifyResult. The camera source is
 * built lazily on the first surface and released when the surface changes. stopRingtone fully
 * stops and discards it. Without Play Services or a camera, detector stays null and isOperational
 * reports false.
 */
package app.actions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.FocusingProcessor;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import camera.CameraSource;
import app.util2.AppLog;

/**
 * Uses SurfaceTexture for preview.
 */
final class CameraScanner extends ScannerBase {

  /**
   * Null when Play Services or a camera is missing; startPreview checks isOperational before using
   * it.
   */
  private Detector<Barcode> detector;
  /**
   * Built on the first startPreview and reused across surface changes until stopRingtone nulls it.
   */
  private CameraSource cameraSource;

  /**
   * Checks Google Play Services availability and creates the barcode detector
   * when the device has a back camera, the one CameraSource opens.
   */
  public CameraScanner(final Context context, final ScanPrefs prefs) {
    super(context, prefs);

    // Check the device for Google Play Services APK.
    GoogleApiAvailability GAPI = GoogleApiAvailability.getInstance();
    int resultCode = GAPI.isGooglePlayServicesAvailable(context);
    if (resultCode != ConnectionResult.SUCCESS) {
      GAPI.showErrorNotification(context, resultCode);
      // Leaves detector null, so isOperational stays false for this instance.
      return;
    }

    // The detector is built only when a back camera is reported; otherwise the scanner is not
    // operational.
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      // Only formats mapped in BarcodeFormat add bits, and the inversion retry follows
      // prefs.inverseScan.
      BarcodeDetector detector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(toVisionFlags(prefs.formats)).build();
      InvertingDetector inverting = new InvertingDetector(detector);
      inverting.setRetryInverted(prefs.inverseScan);
      this.detector = inverting;
    }
  }

  private void startPreview(final SurfaceTexture st) {
    if (!isOperational())
      return;
    if (cameraSource == null) {
      // Attached only when the source is first built, so the duplicate filter state survives later
      // restarts.
      this.detector.setProcessor(new TrackingProcessor(this.detector, new ResultProcessor(this)));
      this.cameraSource = new CameraSource.Builder(getContext(), detector)
        .setPreviewSize(1280, 960)
        .setFps(30.0f)
        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE).build();
    }
    try {

      // On any failure other than SecurityException, stopRingtone also drops cameraSource, so the
      // next surface builds a new one.
      cameraSource.start2(st);
    }
    catch (SecurityException e) {
      e.printStackTrace();
      AppLog.error(e);
    }
    catch (Exception e) {
      e.printStackTrace();
      AppLog.error(e);
      stopRingtone();
    }
  }

  private void stopPreview() {
    // Releases the camera but keeps cameraSource, so startPreview can restart it on the next
    // surface.
    if (cameraSource != null)
      cameraSource.releaseCamera();
  }

  /**
   * For example, EAN_8 and QR_CODE OR their two Vision flags into one mask, and an empty list
   * gives 0.
   */
  private static int toVisionFlags(final ArrayList<BarcodeFormat> formats) {
    int flags = 0;
    for (BarcodeFormat format : formats)
      flags |= format.toVisionFormat();
    return flags;
  }

  @Override
  public boolean isOperational() {
    return detector != null && detector.isOperational();
  }

  @Override
  protected boolean onSurfaceChanged(final SurfaceTexture was, final SurfaceTexture now) {
    // The old surface is torn down before the new one starts; passing null only stops the preview.
    if (was != null)
      stopPreview();
    if (now != null)
      startPreview(now);
    return true;
  }

  @Override
  public void stopRingtone() {
    // Stopping the camera source here also ends preview and detection, not just the sound.
    super.stopRingtone();
    if (cameraSource != null) {
      cameraSource.stop();
      cameraSource = null;
    }
  }

  @Override
  public boolean handleCommand(String cmd, Object... args) {
    switch (cmd) {
      case "toggleFlashMode":
        // cameraSource is null before the first surface and after release; the toggle then fails.
        if (cameraSource == null)
          return false;
        String mode = cameraSource.getFlashMode();
        final String on, off;
        on = Camera.Parameters.FLASH_MODE_TORCH;
        off = Camera.Parameters.FLASH_MODE_OFF;
        // Any mode other than off, including torch or an unknown value, switches to off.
        mode = off.equals(mode) ? on : off;
        cameraSource.setFlashMode(mode);
        // Success means the camera now reports the requested mode.
        return mode.equals(cameraSource.getFlashMode());
    }
    return super.handleCommand(cmd, args);
  }

  @Override
  public boolean supportsFlash() {
    return true;
  }

  // truncates duplicates
  private static final class ResultProcessor extends Tracker<Barcode> {
    private WeakReference<ScannerBase> scannerRef;
    private long lastTime;
    private String lastCode;

    public ResultProcessor(final ScannerBase scanner) {
      this.scannerRef = new WeakReference<>(scanner);
    }

    @Override
    public void onNewItem(int id, Barcode result) {
      super.onNewItem(id, result);
      long time = System.currentTimeMillis();
      // Drops the same raw value within 3000 ms of the last delivered one. "123" at t=0 is
      // delivered, at t=2000 dropped, and at t=3500 delivered again. lastTime moves only on
      // delivery.
      if (lastCode != null && lastCode.equals(result.rawValue) && (time - lastTime) < 3000 /* 3 sec */)
        return;
      lastCode = result.rawValue;
      lastTime = time;
      ScannerBase scanner = scannerRef.get();
      // fromVisionFormat may return null, which passes the format filter in notifyResult.
      if (scanner != null)
        scanner.notifyResult(result.rawValue, BarcodeFormat.fromVisionFormat(result.format));
    }
  }

  // focuses on the first detected item
  private static final class TrackingProcessor extends FocusingProcessor<Barcode> {
    public TrackingProcessor(final Detector<Barcode> detector, final Tracker<Barcode> tracker) {
      super(detector, tracker);
    }

    @Override
    public int selectFocus(Detector.Detections<Barcode> detection) {
      // Focus goes to the key of the first entry in the detected items.
      return detection.getDetectedItems().keyAt(0);
    }
  }

  // inverted frames retry scan
  private static final class InvertingDetector extends Detector<Barcode> {

    private Detector<Barcode> detector;
    private boolean retryInverted;

    public InvertingDetector(final Detector<Barcode> delegate) {
      this.detector = delegate;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public SparseArray<Barcode> detect(final Frame frame) {
      SparseArray<Barcode> result = detector.detect(frame);
      // Retries only when enabled and the plain pass found nothing, so a normal hit costs one
      // detect call.
      if (retryInverted && (result == null || result.size() == 0)) {
        ByteBuffer bitMap = invertFrame(frame);
        if (bitMap != null) {
          Frame.Metadata metadata = frame.getMetadata();
          // Keeps the id, rotation, timestamp and size of the source frame.
          Frame copy = new Frame.Builder()
            .setId(metadata.getId())
            .setRotation(metadata.getRotation()).setTimestampMillis(metadata.getTimestampMillis())
            .setImageData(bitMap, metadata.getWidth(), metadata.getHeight(), metadata.getFormat())
            .build();
          result = detector.detect(copy);
        }
      }
      return result;
    }

    @SuppressWarnings("NullableProblems")
    private ByteBuffer invertFrame(final Frame frame) {
      if (frame == null)
        return null;
      ByteBuffer bitMap = frame.getGrayscaleImageData();
      if (bitMap == null || !bitMap.hasArray())
        return null;
      // Writes the inverted values back into the array behind the returned buffer, and the retry
      // frame uses that same buffer.
      byte[] imageData = bitMap.array();
      // Bytes are signed, so the cast keeps the low eight bits. A stored -16 (gray 240) gives
      // 255+16=271, which becomes 15.
      for (int i = 0, N = imageData.length; i < N; ++i)
        imageData[i] = (byte) (255 - imageData[i]);
      return bitMap;
    }

    @Override
    public boolean isOperational() {
      return detector.isOperational();
    }

    @Override
    public void release() {
      super.release();
      detector.release();
    }

    @Override
    public boolean setFocus(int id) {
      return detector.setFocus(id);
    }

    public void setRetryInverted(final boolean value) {
      this.retryInverted = value;
    }
  }
}
