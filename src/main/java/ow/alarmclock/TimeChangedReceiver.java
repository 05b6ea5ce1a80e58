package ow.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class TimeChangedReceiver extends BroadcastReceiver {

    private final Utilities utilities = new Utilities();
    private static TimeChangedReceiver registered = null;

    /**
     * Registers one receiver per process, from the main screen or after boot, on the application
     * context, so it keeps getting time changes after the activity or receiver that asked is gone.
     */
    public static synchronized void register(Context context) {
        if (registered == null) {
            registered = new TimeChangedReceiver();
            context.getApplicationContext().registerReceiver(registered, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        }
    }

    /**
     * Resets the weekly and single alarms after a clock change so they fire at the new time.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Intercept the time_changed intent and reset the alarms, so the alarms will be triggered if the time is changed
        Utilities.setAlarmWeek(context);
        Utilities.setSingleAlarm(context);
    }
}
