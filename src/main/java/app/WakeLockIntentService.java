package app;

import android.app.IntentService;
import android.content.Context;
import android.os.PowerManager;

/**
 * Servicio base que mantiene un wake lock parcial mientras procesa trabajos en segundo plano.
 */
public abstract class WakeLockIntentService extends IntentService {

    /**
     * Etiqueta del wake lock utilizada durante el procesamiento del servicio.
     */
    private String lockTag;

    /**
     * Referencia al wake lock del servicio.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Crea el servicio con la etiqueta indicada, usada también para el wake lock.
     *
     * @param logTag Nombre del servicio y etiqueta del wake lock.
     */
    public WakeLockIntentService(String logTag) {
        super(logTag);
        lockTag = logTag;
    }

    /**
     * Releases the lock as a last resort if onDestroy never ran.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Al crearse, adquiere el wake lock.
     */
    @Override
    public void onCreate() {
        // The lock is held for the whole life of the service, so the device stays awake until the
        // queued work finishes and onDestroy runs.
        super.onCreate();
        PowerManager powerManager;
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag);
        wakeLock.acquire();
    }

    /**
     * Al destruirse, libera el wake lock.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lock is set to null after release so that finalize does not release it a second
        // time.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

}
