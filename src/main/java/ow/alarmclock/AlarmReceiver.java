/*
 * Wakes the device for a scheduled alarm: the broadcast takes WakefulIntentService's static wake
 * lock, then starts StartAlarm with the request code that tells which alarm fired.
 */
package ow.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that Utilities.setAlarm schedules and starts StartAlarm under the wake lock,
 * with the same request code.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The lock is taken before startService because the device may sleep after onReceive
        // returns and before the service runs.
        WakefulIntentService.acquireStaticLock(context);
        Intent service = new Intent(context, StartAlarm.class);
        // A missing extra becomes request code 0.
        service.putExtra("requestCode", intent.getIntExtra("requestCode", 0));
        context.startService(service);
    }
}
