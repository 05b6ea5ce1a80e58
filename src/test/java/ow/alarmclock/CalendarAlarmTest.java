/*
 * Checks the calendar alarm. Among future events whose description carries the tag from
 * prefHashTag (#alarm unless changed), the one whose alarm time comes first is scheduled under
 * CALENDAR and shown in the main screen's view 30. A suffix such as _30min, _2h or _1d moves the
 * alarm that far before the event start, and the label then puts that offset before the title. The
 * alarm is recomputed when the calendar changes, when the user leaves the settings screen, and
 * after the calendar alarm has rung.
 */
package ow.alarmclock;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarAlarmTest extends AppTest {

    private static final long HOUR = 3600000;

    private static String shown(long alarm, String text) {
        // Builds the label in the same form: day.month. hour:minute in the default zone, then ": "
        // and the text. The alarm time, not the event start, is formatted.
        return new SimpleDateFormat("dd.MM. HH:mm").format(new Date(alarm)) + ": " + text;
    }

    @Test
    public void earliestTaggedAlarmIsShownAndScheduled() {
        long now = System.currentTimeMillis();
        addEvent(now - HOUR, "Past", "#alarm");
        addEvent(now + HOUR, "Untagged", "no tag");
        addEvent(now + 10 * HOUR, "Lunch", "#alarm");
        addEvent(now + 4 * HOUR, "Meeting", "#alarm_30min");
        addEvent(now + 6 * HOUR, "Flight", "bring passport #alarm_2h");
        addEvent(now + 30 * HOUR, "Trip", "#alarm_1d");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The alarm times are: Past -1h (already over), Meeting 4h - 30min = 3.5h, Flight 6h - 2h
        // = 4h, Lunch 10h and Trip 30h - 24h = 6h. The untagged event is ignored, so Meeting at
        // 3.5h wins; Flight counts too, even though its tag sits in the middle of the text.
        long alarm = now + 4 * HOUR - 30 * 60000;
        assertEquals(alarm, scheduled(CALENDAR).triggerAtTime);
        assertEquals(shown(alarm, "(-30min) Meeting"), text(main, 30));

        // a calendar change is announced to AgendaChangedReceiver, which recomputes the alarm
        // of several tags the earliest future one counts; the day before has passed
        addEvent(now + 3 * HOUR, "", "#alarm_1d #alarm_2h");
        assertEquals(now + HOUR, scheduled(CALENDAR).triggerAtTime);
        // An empty title is shown as (no title), after the offset of the winning tag.
        assertEquals(shown(now + HOUR, "(-2h) (no title)"), text(main, 30));
    }

    @Test
    public void settingsTagIsUsedWhenLeavingTheSettings() {
        long now = System.currentTimeMillis();
        addEvent(now + HOUR, "Gym", "#alarm");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ActivityController<openSettings> settings = Robolectric.buildActivity(openSettings.class).setup();
        ((android.preference.EditTextPreference) settings.get().findPreference("prefHashTag")).setText("#wake");
        // Pausing the settings activity applies the new tag. Gym carries only #alarm, so no event
        // is left and the calendar alarm is cancelled.
        settings.pause();
        assertEquals("No next event", text(main, 30));
        assertNull(scheduled(CALENDAR));

        // A plain tag without an offset rings at the event start, and the label shows the title
        // with no prefix.
        addEvent(now + 2 * HOUR, "Run", "#wake");
        assertEquals(now + 2 * HOUR, scheduled(CALENDAR).triggerAtTime);
        assertEquals(shown(now + 2 * HOUR, "Run"), text(main, 30));
    }

    @Test
    public void recomputedAfterTheCalendarAlarmRang() throws Exception {
        shortAlarms();
        long now = System.currentTimeMillis();
        addEvent(now + HOUR, "Gym", "#alarm");
        addEvent(now + 2 * HOUR, "Run", "#wake");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(shown(now + HOUR, "Gym"), text(main, 30));

        // The tag is written straight to the preferences, not through the settings screen. Once
        // the fired alarm ends, Run, the next #wake event, must be scheduled and shown.
        prefs(app, "prefHashTag", "#wake");
        awaitEnd(fire(CALENDAR));
        assertEquals(now + 2 * HOUR, scheduled(CALENDAR).triggerAtTime);
        assertEquals(shown(now + 2 * HOUR, "Run"), text(main, 30));
    }
}
