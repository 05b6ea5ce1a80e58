/*
 * Checks that pending alarms come back from the stored settings alone. After ACTION_BOOT_COMPLETED
 * the weekly, single and calendar alarms must all be pending again; after ACTION_TIME_CHANGED,
 * only the weekly and single ones. Both cases start from the same state, with every pending alarm
 * cancelled by hand.
 */
package ow.alarmclock;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

public class RescheduleTest extends AppTest {

    /** What a reboot or the clock change leaves: no alarm pending, the settings kept. */
    private void setAlarmsWithoutScheduling() {
        // The event insert and the preference writes may already schedule alarms, so every pending
        // alarm is cancelled afterwards; then only the broadcast under test can bring them back.
        addEvent(System.currentTimeMillis() + 3600000, "Gym", "#alarm");
        prefs(app, "AlarmTimeSet" + dayIndex(1), "true", "singleAlarmTimeSet", "true", "singleAlarmTimeDay", "1");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) am.cancel(alarm.operation);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootSchedulesWeeklySingleAndCalendarAlarms() {
        setAlarmsWithoutScheduling();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Tomorrow is the only set day and has no hour or minute stored, so the weekly alarm is
        // tomorrow at 00:00, give or take a second.
        assertEquals(at(1, 0, 0), scheduled(WEEKLY).triggerAtTime, 1000);
        assertNotNull(scheduled(SINGLE));
        assertNotNull(scheduled(CALENDAR));
    }

    @Test
    public void clockChangeSchedulesWeeklyAndSingleAlarms() throws Exception {
        // a new process, where nothing has yet registered for clock changes
        Field registered = TimeChangedReceiver.class.getDeclaredField("registered");
        registered.setAccessible(true);
        registered.set(null, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        setAlarmsWithoutScheduling();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        assertNotNull(scheduled(WEEKLY));
        assertNotNull(scheduled(SINGLE));
        // A clock change leaves the calendar alarm alone, so it stays cancelled.
        assertNull(scheduled(CALENDAR));
    }
}
