/*
 * Reschedules the calendar-based alarm through a Utilities helper whenever this broadcast receiver
 * is triggered.
 */
package ow.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AgendaChangedReceiver extends BroadcastReceiver {

    private final Utilities utilities =new Utilities();
    @Override
    public void onReceive(Context context, Intent intent) {
        utilities.setCalendarAlarm(context);
    }
}
