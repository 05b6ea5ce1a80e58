/*
 * Checks how the single alarm's day is chosen. The picker screen puts a time earlier than now on
 * tomorrow and stores a checked ringtone box as prefSimulateRingtone. Utilities.setSingleAlarm
 * rings on the next occurrence of the stored Calendar.DAY_OF_WEEK, whatever the locale's first
 * weekday. A time that has already passed on that day moves one week on.
 */
package ow.alarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.Locale;

public class SingleAlarmTest extends AppTest {

    @Test
    public void timeEarlierThanNowRingsTomorrowWithSimulatedRingtone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The single-alarm button opens the picker, and the intent it started builds the screen.
        main.findViewById(20).performClick();
        open_set_single_alarm screen = Robolectric.buildActivity(open_set_single_alarm.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        long now = System.currentTimeMillis();
        Calendar picked = Calendar.getInstance();
        // One minute ago, so today's time has passed and the alarm must fall on tomorrow, within
        // the next 24 hours.
        picked.add(Calendar.MINUTE, -1);
        TimePicker picker = (TimePicker) screen.findViewById(R.id.timePicker);
        picker.setCurrentHour(picked.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(picked.get(Calendar.MINUTE));
        ((CheckBox) screen.findViewById(R.id.buttonRingtone)).setChecked(true);
        click(screen, "OK");

        long alarm = scheduled(SINGLE).triggerAtTime;
        // For example, picking 08:14 at 08:15 gives an alarm tomorrow at 08:14, about 23 h 59 min
        // ahead.
        assertTrue(alarm > now && alarm <= now + 24 * 3600000);
        Calendar rings = Calendar.getInstance();
        rings.setTimeInMillis(alarm);
        assertEquals(picked.get(Calendar.HOUR_OF_DAY), rings.get(Calendar.HOUR_OF_DAY));
        assertEquals(picked.get(Calendar.MINUTE), rings.get(Calendar.MINUTE));
        // The checked ringtone box is stored as prefSimulateRingtone true.
        assertEquals("true", Utilities.loadPreferences(app, "prefSimulateRingtone", ""));
        assertEquals(String.format("Single alarm:  %02d:%02d", picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE)),
                text(main, 20));
    }

    @Test
    public void storedDayIsTheNextSuchWeekdayWhereverTheWeekStarts() {
        Locale before = Locale.getDefault();
        try {
            // Calendar's first day of the week is Sunday in the US and Monday in Germany, so a day
            // worked out from positions in the week would differ between the two.
            for (Locale locale : new Locale[] {Locale.US, Locale.GERMANY}) {
                Locale.setDefault(locale);
                for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
                    // 23:59 keeps the time ahead when the stored day is today, except in the last
                    // minute of the day, which the check below allows for.
                    prefs(app, "singleAlarmTimeSet", "true", "singleAlarmTimeHour", "23", "singleAlarmTimeMinute", "59",
                            "singleAlarmTimeDay", Integer.toString(day));
                    Utilities.setSingleAlarm(app);
                    long now = System.currentTimeMillis();
                    long alarm = scheduled(SINGLE).triggerAtTime;
                    Calendar rings = Calendar.getInstance();
                    rings.setTimeInMillis(alarm);
                    String what = locale + " day " + day;
                    // Calendar.DAY_OF_WEEK numbers Sunday 1 to Saturday 7 in every locale.
                    assertEquals(what, day, rings.get(Calendar.DAY_OF_WEEK));
                    // the current minute still counts as today
                    assertTrue(what, alarm > now - 60000 && alarm < now + 7 * 24 * 3600000L);
                }
            }
        } finally {
            // The default locale is shared by the whole JVM, so it is put back even when an
            // assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void passedTimeOnTheStoredDayRingsAWeekLater() {
        // as a reboot or a clock change finds it: today's single alarm two minutes ago
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -2);
        passed.set(Calendar.SECOND, 0);
        passed.set(Calendar.MILLISECOND, 0);
        prefs(app, "singleAlarmTimeSet", "true", "singleAlarmTimeHour", Integer.toString(passed.get(Calendar.HOUR_OF_DAY)),
                "singleAlarmTimeMinute", Integer.toString(passed.get(Calendar.MINUTE)),
                "singleAlarmTimeDay", Integer.toString(passed.get(Calendar.DAY_OF_WEEK)));
        Utilities.setSingleAlarm(app);
        // Same local hour and minute seven days on; for example, Tuesday 09:58 becomes next
        // Tuesday 09:58.
        passed.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(passed.getTimeInMillis(), scheduled(SINGLE).triggerAtTime, 1000);
    }
}
