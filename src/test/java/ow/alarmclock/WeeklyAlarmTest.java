/*
 * Drives the weekly alarm flow through Robolectric: openDay clicks a day's view on the main
 * activity, builds the time-setting activity from the intent that click started, and sets its
 * picker. Each test then presses a button by its label and checks the day texts on the main screen
 * and the weekly alarm that was scheduled. The helpers dayIndex, click, text, prefs, scheduled and
 * at, along with app and WEEKLY, come from AppTest.
 */
package ow.alarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeeklyAlarmTest extends AppTest {

    /**
     * The screen comes back unfinished with only its picker set, so the caller must still press a
     * button before anything is saved or scheduled.
     */
    private open_set_alarm_time openDay(MainActivity main, int day, int hour, int minute) {
        main.findViewById(day).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        open_set_alarm_time screen = Robolectric.buildActivity(open_set_alarm_time.class, intent).setup().get();
        TimePicker picker = (TimePicker) screen.findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        return screen;
    }

    @Test
    public void setTimeIsShownAndScheduled() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int day = dayIndex(3);
        open_set_alarm_time screen = openDay(main, day, 6, 45);
        click(screen, "OK");

        assertTrue(screen.isFinishing());
        assertEquals("06:45", text(main, day));
        assertEquals(View.VISIBLE, main.findViewById(day + 10).getVisibility());
        // The scheduled trigger time may differ from the expected one by up to 1000 ms.
        assertEquals(at(3, 6, 45), scheduled(WEEKLY).triggerAtTime, 1000);
    }

    @Test
    public void deleteRemovesTheDaysAlarm() {
        int day = dayIndex(1);
        // The flag is saved before the main activity is built, and the next assertion expects the
        // activity to schedule the weekly alarm from it while it is created.
        prefs(app, "AlarmTimeSet" + day, "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(scheduled(WEEKLY));

        click(openDay(main, day, 8, 0), "Delete");
        assertEquals("not set", text(main, day));
        assertNull(scheduled(WEEKLY));
    }

    @Test
    public void applyToAllDaysWorkdaysOrWeekend() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open_set_alarm_time monday = openDay(main, 0, 7, 0);
        assertEquals(View.INVISIBLE, monday.findViewById(R.id.button_ApplyToWeekend).getVisibility());
        click(monday, "Apply to workdays");
        // Indexes 0 to 4 are the workdays and 5 and 6 the weekend, so only the first five rows
        // take 07:00.
        for (int i = 0; i < 7; i++) assertEquals(i < 5 ? "07:00" : "not set", text(main, i));

        open_set_alarm_time sunday = openDay(main, 6, 9, 30);
        assertEquals(View.INVISIBLE, sunday.findViewById(R.id.button_ApplyToAllWorkDays).getVisibility());
        click(sunday, "Apply to weekend");
        for (int i = 0; i < 7; i++) assertEquals(i < 5 ? "07:00" : "09:30", text(main, i));

        // 00:00 has always passed today, so tomorrow's alarm is the next
        click(openDay(main, 2, 0, 0), "Apply to all days");
        for (int i = 0; i < 7; i++) assertEquals("00:00", text(main, i));
        assertEquals(at(1, 0, 0), scheduled(WEEKLY).triggerAtTime, 1000);
    }
}
