package ow.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After boot, reschedules the weekly, single and calendar alarms, then listens for clock changes
 * through a receiver registered on the application context.
 */
public class OnBootReceiver extends BroadcastReceiver{

    private final Utilities utilities =new Utilities();
	@Override  
	public void onReceive(Context context, Intent intent) {
        WakefulIntentService.acquireStaticLock(context);
		// Set the alarm here.
        utilities.setAlarmWeek(context);

        /* Check if single alarm is active */
        utilities.setSingleAlarm(context);
		
		/* Write next calendar event and start alarm clock */
		utilities.setCalendarAlarm(context);
		
		/* Time change reaction */
		TimeChangedReceiver.register(context);
		
	}
}
