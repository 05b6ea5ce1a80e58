/*
 * Checks Utilities.setAlarmWeek. It schedules WEEKLY on the first set weekday whose time is still
 * ahead and stores that day's Monday-0 index in AlarmDayOfWeek. When no day is set, it stores 7
 * and leaves nothing pending. It also keeps the stored local time across a daylight-saving switch.
 */
package ow.alarmclock;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class WeekRulesTest extends AppTest {

    @Test
    public void nextWeeklyAlarmIsTheFirstSetDayAfterNow() {
        // only yesterday: six days ahead, across the week's end
        prefs(app, "AlarmTimeSet" + dayIndex(-1), "true");
        // For example, on a Wednesday, yesterday is index 1 and comes round again six days ahead,
        // next Tuesday. No hour or minute is stored, so the time is 00:00.
        Utilities.setAlarmWeek(app);
        assertEquals(at(6, 0, 0), scheduled(WEEKLY).triggerAtTime, 1000);
        // AlarmDayOfWeek holds the Monday-0 index of the chosen day.
        assertEquals(Integer.toString(dayIndex(-1)), Utilities.loadPreferences(app, "AlarmDayOfWeek", ""));

        // today at 00:00 has passed: the first set day after today wins
        prefs(app, "AlarmTimeSet" + dayIndex(0), "true", "AlarmTimeSet" + dayIndex(3), "true");
        Utilities.setAlarmWeek(app);
        assertEquals(at(3, 0, 0), scheduled(WEEKLY).triggerAtTime, 1000);

        // today alone rings again a week later
        prefs(app, "AlarmTimeSet" + dayIndex(-1), "false", "AlarmTimeSet" + dayIndex(3), "false");
        Utilities.setAlarmWeek(app);
        assertEquals(at(7, 0, 0), scheduled(WEEKLY).triggerAtTime, 1000);

        // no day set: nothing pending
        prefs(app, "AlarmTimeSet" + dayIndex(0), "false");
        Utilities.setAlarmWeek(app);
        assertNull(scheduled(WEEKLY));
        // With no set day, the stored index is 7, outside the range 0 to 6.
        assertEquals("7", Utilities.loadPreferences(app, "AlarmDayOfWeek", ""));
    }

    @Test
    public void weeklyAlarmKeepsItsLocalTimeAcrossAClockChange() {
        TimeZone before = TimeZone.getDefault();
        try {
            // summer time starts tomorrow and ends in twenty days
            Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            start.add(Calendar.DAY_OF_MONTH, 1);
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.DAY_OF_MONTH, 19);
            // The zone has no base offset. Its rule switches on the month and day of start and of
            // end (a day-of-week of 0 means that exact date), at 01:00, with the default saving of
            // one hour.
            TimeZone.setDefault(new SimpleTimeZone(0, "Summer", start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0,
                    3600000, end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 3600000));
            // The alarm is three days ahead at 07:00, inside summer time. at() gives 07:00 local,
            // so the trigger must follow the zone's rule rather than today's offset.
            prefs(app, "AlarmTimeSet" + dayIndex(3), "true", "AlarmTimeHour" + dayIndex(3), "7");
            Utilities.setAlarmWeek(app);
            assertEquals(at(3, 7, 0), scheduled(WEEKLY).triggerAtTime, 1000);
        } finally {
            // The default time zone is shared by the whole JVM, so it is restored even on failure.
            TimeZone.setDefault(before);
        }
    }
}
