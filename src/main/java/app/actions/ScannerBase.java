/*
 * Base of the barcode scanners. It holds the listener, preferences and feedback resources, filters
 * codes, and hands them on the main thread to the ResultListener with fields parsed by
 * ProductCodeParser. Subclasses push codes into notifyResult and override the hooks isOperational,
 * supportsFlash, canStart, onSurfaceChanged and handleCommand, whose defaults here are permissive
 * or no-op. A code reaches the listener only while enabled and a listener is set.
 */
package app.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.util.ArraySet;
import android.view.KeyEvent;

import com.mayer.esale3.R;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * Barcodes scanner.
 */
public abstract class ScannerBase {

  /**
   * For results handling
   */
  public interface ResultListener {
    /**
     * Handle code scanned event.
     */
    void onResult(String code, BarcodeFormat format, Bundle bundle);
  }

  protected static final String tag = ScannerBase.class.getSimpleName();
  /**
   * Under ProductCodeParser's rules, "29BBBBXIIiiiX" on code "2912340012505" needs the literal 29,
   * takes PLU 1234, skips the X digits and reads quantity 01.250 = 1.25. The W patterns instead
   * read a value such as 123.45.
   */
  public static final Set<String> knownPatterns = new ArraySet<>(6);

  static {
    knownPatterns.add("29BBBBXIIiiiX");
    knownPatterns.add("27BBBBXIIiiiX");
    knownPatterns.add("25BBBBXIIiiiX");
    knownPatterns.add("23BBBBXWWWwwX");
    knownPatterns.add("24BBBBXWWWwwX");
    knownPatterns.add("26BBBBXWWWwwX");
  }

  /**
   * Millisecond patterns alternating wait and vibrate from a zero wait: one 100 ms pulse, or two
   * pulses 300 ms apart.
   */
  private static final long[] shortVibration = new long[] { 0, 100 };
  private static final long[] longVibration = new long[] { 0, 100, 300, 100 };

  private SurfaceTexture surfaceTexture;
  private ResultListener listener;
  private AudioManager audioManager;
  private Handler handler;
  private ProductCodeParser parser;
  private Vibrator vibrator;
  private ScanPrefs prefs;
  private boolean enabled;
  private Context appContext;
  private Ringtone ringtone;

  ScannerBase(final Context context, final ScanPrefs scanPrefs) {
    if (context == null)
      throw new IllegalArgumentException("Context is null");
    if (scanPrefs == null)
      throw new IllegalArgumentException("Prefs is null");
    // Keeps the application context so the scanner does not hold an activity.
    this.appContext = context.getApplicationContext();
    this.prefs = scanPrefs;
    this.parser = new ProductCodeParser(context);
    // Main-thread handler used to move deliveries off other threads.
    this.handler = new Handler(Looper.getMainLooper());
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // The ringtone and vibrator stay null when their preference is off, which turns off that part
    // of playFeedback.
    if (prefs.sound) {
      this.ringtone = RingtoneManager.getRingtone(
        context,
        new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                         .authority(context.getPackageName())
                         .appendPath(Integer.toString(R.raw.sfx_scan_success))
                         .build());
    }
    if (prefs.vibrate)
      this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  /**
   * Trigger {@link ResultListener}.
   */
  protected final void notifyResult(String code, BarcodeFormat format) {
    if (code == null || code.length() == 0)
      return;
    if (listener == null || !enabled)
      return;
    // A null format skips this filter, so codes of unknown symbology still pass.
    if (format != null && !prefs.formats.contains(format))
      return;
    // Delivers at once when already on the main thread; otherwise posts a task that holds only a
    // weak reference to the scanner.
    if (handler.getLooper() == Looper.myLooper())
      deliver(code, format);
    else
      handler.post(new DeliverTask(this, code, format));
  }

  /**
   * Triggered internally after all checks. Shouldn't be called directly.
   */
  protected final void deliver(String code, BarcodeFormat format) {
    if (listener != null) {
      // The bundle is null when no pattern matches, so listeners must accept null data.
      Bundle data = parser.decode(code);
      listener.onResult(code, format, data);
    }
  }

  public ScanPrefs getPrefs() {
    return prefs;
  }

  public Context getContext() {
    return appContext;
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // In CameraScanner this also stops the camera source.
      stopRingtone();
    }
    finally {
      super.finalize();
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean hasKeyCallback() {
    return this instanceof KeyEvent.Callback;
  }

  public void stopRingtone() {
    if (ringtone != null) {
      ringtone.stop();
      ringtone = null;
    }
  }

  public void setEnabled(boolean enabled) {
    if (this.enabled == enabled)
      return;
    // canStart gates both directions; when it returns false, the flag stays as it was.
    if (canStart())
      this.enabled = enabled;
  }

  public void playFeedback(boolean success) {
    // Only silent mode suppresses feedback; in vibrate mode the ringtone still plays.
    if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
      if (ringtone != null)
        ringtone.play();
      if (vibrator != null && vibrator.hasVibrator())
        vibrator.vibrate(success ? shortVibration : longVibration, -1);
    }
  }

  /**
   * Set notification listener.
   */
  public void setListener(ResultListener listener) {
    this.listener = listener;
  }

  /**
   * Set preview source.
   */
  public void setSurfaceTexture(SurfaceTexture st) {
    // Scanners without flash support never receive surfaces; passing the same texture again does
    // nothing.
    if (!supportsFlash() || (surfaceTexture == st))
      return;
    // A rejected texture is not stored, so the previous one stays the "was" argument of the next
    // call.
    if (onSurfaceChanged(surfaceTexture, st))
      surfaceTexture = st;
  }

  /**
   * Checks if scanner is able to work. Use it to prevent call methods that will finish without any failure.
   */
  public boolean isOperational() {
    return true;
  }

  /**
   * Called to check if flash toggling and preview surfaces are supported.
   */
  public boolean supportsFlash() {
    return false;
  }

  /**
   * Should be override to check if scanner can be started.
   * Method will be called inside {@link #setEnabled(boolean)}.
   */
  protected boolean canStart() {
    return true;
  }

  /**
   * Called by {@link #setSurfaceTexture(SurfaceTexture)}.
   *
   * @return returns true if surface was accepted
   */
  protected boolean onSurfaceChanged(SurfaceTexture was, SurfaceTexture now) {
    return true;
  }

  /**
   * Handle some text commands.
   */
  public boolean handleCommand(String cmd, Object... args) {
    return false;
  }

  private static final class DeliverTask implements Runnable {
    private final String code;
    private final BarcodeFormat format;
    private final WeakReference<ScannerBase> scannerRef;

    public DeliverTask(ScannerBase scanner, String code, BarcodeFormat format) {
      this.code = code;
      this.format = format;
      this.scannerRef = new WeakReference<ScannerBase>(scanner);
    }

    @Override
    public void run() {
      // If the scanner was collected before the task runs, the code is discarded.
      ScannerBase scanner = scannerRef.get();
      if (scanner != null)
        scanner.deliver(code, format);
    }
  }
}
