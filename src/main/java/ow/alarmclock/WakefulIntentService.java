/*
 * Holds one process-wide partial wake lock that the receivers and the alarm service share.
 * Receivers call acquireStaticLock before starting the service, and onHandleIntent drops the lock
 * when the work is done. The lock is created on first use and kept in a static field, so every
 * later acquisition reuses the same object.
 */
package ow.alarmclock;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that keeps the device awake while an alarm is handled. The static lock is taken by
 * the receivers before the service starts and released when onHandleIntent is done.
 */
public abstract class WakefulIntentService extends IntentService {

    /**
     * Set on the first acquireStaticLock and never reset to null; it is package-visible, and
     * RingingTest reads it directly.
     */
    static PowerManager.WakeLock lockStatic = null;

    public WakefulIntentService(String name) {
        super(name);
    }

    // Not reference counted, so one release frees it however often it was taken (boot and alarm).
    public static synchronized void acquireStaticLock(Context context) {
        if (lockStatic == null) {
            // The application context is used so that the lock is not tied to the receiver's
            // short-lived context.
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoAlarmClock:WakefulIntentService");
            lockStatic.setReferenceCounted(false);
        }
        // Acquired without a timeout, so it stays held until onHandleIntent releases it.
        lockStatic.acquire();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (WakefulIntentService.class) {
            // Nothing is released when no receiver ever created the lock, for example when the
            // service is started directly.
            if (lockStatic != null && lockStatic.isHeld()) {
                lockStatic.release();
            }
        }
    }
}
