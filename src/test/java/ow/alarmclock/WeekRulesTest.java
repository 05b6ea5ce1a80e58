package ow.alarmclock;

import static org.junit.Assert.*;

import org.junit.Test;

public class WeekRulesTest extends AppTest {

    @Test
    public void nextWeeklyAlarmIsTheFirstSetDayAfterNow() {
        // only yesterday: six days ahead, across the week's end
        prefs(app, "AlarmTimeSet" + dayIndex(-1), "true");
        Utilities.setAlarmWeek(app);
        assertEquals(at(6, 0, 0), scheduled(WEEKLY).triggerAtTime, 3600000);
        assertEquals(Integer.toString(dayIndex(-1)), Utilities.loadPreferences(app, "AlarmDayOfWeek", ""));

        // today at 00:00 has passed: the first set day after today wins
        prefs(app, "AlarmTimeSet" + dayIndex(0), "true", "AlarmTimeSet" + dayIndex(3), "true");
        Utilities.setAlarmWeek(app);
        assertEquals(at(3, 0, 0), scheduled(WEEKLY).triggerAtTime, 3600000);

        // today alone rings again a week later
        prefs(app, "AlarmTimeSet" + dayIndex(-1), "false", "AlarmTimeSet" + dayIndex(3), "false");
        Utilities.setAlarmWeek(app);
        assertEquals(at(7, 0, 0), scheduled(WEEKLY).triggerAtTime, 3600000);

        // no day set: nothing pending
        prefs(app, "AlarmTimeSet" + dayIndex(0), "false");
        Utilities.setAlarmWeek(app);
        assertNull(scheduled(WEEKLY));
        assertEquals("7", Utilities.loadPreferences(app, "AlarmDayOfWeek", ""));
    }
}
