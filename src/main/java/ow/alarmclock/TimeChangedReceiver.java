package ow.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeChangedReceiver extends BroadcastReceiver {

    private final Utilities utilities = new Utilities();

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
