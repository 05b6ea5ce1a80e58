/*
 * Checks the screen that MainActivity builds: seven weekday rows starting on Monday, each with a
 * time text (ids 0 to 6) and an on/off toggle (ids 10 to 16), plus a single-alarm button (id 20)
 * and a next-event button (id 30). Clicking the toggle, the buttons, and the settings and help
 * menus on each screen must store the right preference, cancel the single alarm or start the right
 * activity.
 */
package ow.alarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTest {

    @Test
    public void showsTheWeekAndRefreshesWhenAPreferenceChanges() {
        // Two days ahead, so this is the only set day and therefore the next weekly alarm.
        int day = dayIndex(2);
        // The minute is stored as the string 05 and shown as 07:05.
        prefs(app, "AlarmTimeSet" + day, "true", "AlarmTimeHour" + day, "7", "AlarmTimeMinute" + day, "05");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        String[] names = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        for (int i = 0; i < 7; i++) {
            // The parent of the time view is the day's row, and its first child carries the day
            // name; rows start on Monday, matching dayIndex.
            ViewGroup row = (ViewGroup) main.findViewById(i).getParent();
            assertEquals(names[i], ((TextView) row.getChildAt(0)).getText().toString());
            assertEquals(i == day ? "07:05" : "not set", text(main, i));
            // the on/off toggle shows on the next weekly alarm's row only
            assertEquals(i == day ? View.VISIBLE : View.INVISIBLE, main.findViewById(i + 10).getVisibility());
        }
        // The toggle of the next weekly alarm starts as On, and views 20 and 30 show their empty
        // states.
        assertEquals("On", text(main, day + 10));
        assertEquals("No next event", text(main, 30));
        assertEquals("Set single alarm", text(main, 20));

        prefs(app, "singleAlarmTimeSet", "true", "singleAlarmTimeHour", "6", "singleAlarmTimeMinute", "30");
        // No new activity is built, so the running screen must pick up the preference change
        // itself.
        assertEquals("Single alarm:  06:30", text(main, 20));
    }

    @Test
    public void toggleSwitchesTheNextWeeklyAlarmOffAndOn() {
        int day = dayIndex(1);
        prefs(app, "AlarmTimeSet" + day, "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Tomorrow is the only set day, so its toggle is the visible one. One click stores
        // AlarmTimeActive as false and shows Off; the next click shows On again.
        main.findViewById(day + 10).performClick();
        assertEquals("Off", text(main, day + 10));
        assertEquals("false", Utilities.loadPreferences(app, "AlarmTimeActive" + day, ""));
        main.findViewById(day + 10).performClick();
        assertEquals("On", text(main, day + 10));
    }

    @Test
    public void singleAlarmButtonOpensThePickerOrCancelsTheAlarm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no single alarm set, the button opens the time picker screen.
        main.findViewById(20).performClick();
        assertEquals(open_set_single_alarm.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Day 1 is Calendar.SUNDAY, the form in which singleAlarmTimeDay is stored; setSingleAlarm
        // then schedules the alarm under SINGLE.
        prefs(app, "singleAlarmTimeSet", "true", "singleAlarmTimeDay", "1");
        Utilities.setSingleAlarm(app);
        assertNotNull(scheduled(SINGLE));
        // With an alarm pending, the same button cancels it and resets the label. The picker
        // intent was already taken from the queue above, so null here means nothing new was
        // started.
        main.findViewById(20).performClick();
        assertNull(scheduled(SINGLE));
        assertEquals("Set single alarm", text(main, 20));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void nextEventButtonOpensTheEventInTheCalendar() {
        // One hour ahead with the default tag, so this event becomes the next event shown in view
        // 30.
        addEvent(System.currentTimeMillis() + 3600000, "Dentist", "#alarm");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(30).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The ACTION_VIEW data is the events content URI followed by the row id of the event.
        assertEquals("content://com.android.calendar/events/1", view.getData().toString());
    }

    @Test
    public void menusOpenHelpAndSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(openSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_help);
        assertEquals(help.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The alarm-time and single-alarm screens carry the same help menu item; the alarm-time
        // screen is opened with position 0.
        Activity[] screens = {
                Robolectric.buildActivity(open_set_alarm_time.class, new Intent().putExtra("position", 0)).setup().get(),
                Robolectric.buildActivity(open_set_single_alarm.class).setup().get()};
        for (Activity screen : screens) {
            shadowOf(screen).clickMenuItem(R.id.action_help);
            assertEquals(help.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }

        // The local variable named help hides the class name for the rest of the method. The
        // screen must show the help_text string in some TextView.
        help help = Robolectric.buildActivity(help.class).setup().get();
        assertNotNull(find(help, help.getString(R.string.help_text)));
    }
}
