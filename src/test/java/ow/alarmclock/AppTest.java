/*
 * Base class for the Robolectric tests. Before each test it takes the application, records every
 * media source that a MediaPlayer prepares and adds an accelerometer. Its helpers follow an alarm
 * along the app's own path: they find the alarm by request code in the shadow AlarmManager, fire
 * it into AlarmReceiver and start the resulting StartAlarm, then poll the main looper until the
 * service stops itself. Other helpers write preferences, work out weekday indexes and times,
 * insert calendar events, and find or click views by the text they show.
 */
package ow.alarmclock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Android host's part for the tests: calendar, media, accelerometer, alarms, started services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Request codes of the four alarm kinds; scheduled() and fire() match them against the request
     * code of each PendingIntent.
     */
    static final int SINGLE = 160119740, WEEKLY = 160119741, CALENDAR = 160119742, TEST = 160119743;

    Application app;
    /**
     * Holds every data source handed to a MediaPlayer, in order. Tests read index 0 to learn which
     * tone played and check for an empty list to confirm silence. JUnit creates a new instance for
     * each test, so the list starts empty every time.
     */
    final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        host.CalendarStandIn.install();
        // every sound plays for a minute, as a device's media framework would
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // MediaInfo takes a duration and a preparation delay; a delay of 0 makes prepare
            // complete at once.
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // Without a registered accelerometer, getDefaultSensor returns null, and the movement test
        // would have no sensor to feed.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm scheduled under this request code, or null. */
    ShadowAlarmManager.ScheduledAlarm scheduled(int code) {
        // Returns the first pending alarm whose PendingIntent carries the code; a cancelled alarm
        // is no longer listed, so the result is null after a cancel.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == code) return alarm;
        return null;
    }

    /** AlarmManager fires the alarm; AlarmReceiver starts StartAlarm, which Android then creates and starts. */
    StartAlarm fire(int code) {
        // Requires a pending alarm with this code. The PendingIntent broadcast reaches
        // AlarmReceiver only once the main looper idles.
        alarms().fireAlarm(scheduled(code));
        idle();
        // Robolectric only records startService, so the intent AlarmReceiver passed is taken from
        // the queue and the service is built by hand: create, then onStartCommand with flags 0 and
        // start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(StartAlarm.class, started).create().startCommand(0, 1).get();
    }

    /** Waits up to 20 s for the condition, while the main thread goes on delivering broadcasts. */
    boolean eventually(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Each round idles the looper before sleeping 20 ms, so work that StartAlarm posts to the
        // main thread reaches the condition. On timeout the method returns false, and the caller
        // asserts on it.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits until StartAlarm's alarm has ended (the service stops itself); returns how long that took. */
    long awaitEnd(StartAlarm service) throws InterruptedException {
        // Timing starts at this call, not at the start of the alarm, so bounds such as 10000 in
        // RingingTest measure how soon the end followed an action.
        long start = System.currentTimeMillis();
        assertTrue(eventually(() -> shadowOf(service).isStoppedBySelf()));
        // One more idle delivers anything still queued on the main looper before callers check the
        // volume, notifications or vibration.
        idle();
        return System.currentTimeMillis() - start;
    }

    boolean ringing() {
        // Any posted notification counts as ringing; the tests expect the service's
        // tap-to-switch-off notification.
        return !shadowOf(notifications()).getAllNotifications().isEmpty();
    }

    int alarmVolume() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
    }

    android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void prefs(Context context, String... keyValues) {
        // Arguments alternate between key and value; an odd count makes keyValues[i + 1] run past
        // the end. Values are stored as strings, so boolean preferences are written with
        // putBoolean instead.
        for (int i = 0; i < keyValues.length; i += 2) Utilities.savePreferences(context, keyValues[i], keyValues[i + 1]);
    }

    /** Short alarm rounds, so that a ringing lasts a few seconds. */
    void shortAlarms() {
        prefs(app, "prefMaxAlarmDuration", "1", "prefSnoozeTime", "1", "prefMaxSnooze", "0", "prefCheckMovementDuration", "1");
    }

    /** Weekday index of the code (Monday = 0) for today plus the given days. */
    static int dayIndex(int daysAhead) {
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; adding 5 and taking mod 7
        // maps Monday (2) to 0 and Sunday (1) to 6. For example, on a Friday (6), dayIndex(2) = 13
        // % 7 = 6, which is Sunday, and dayIndex(-1) = 10 % 7 = 3, which is Thursday. daysAhead
        // must be at least -6 to keep the sum non-negative.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5 + daysAhead) % 7;
    }

    /** Today at hour:minute, plus the given days. */
    static long at(int daysAhead, int hour, int minute) {
        // Uses the default time zone as it stands at the call, so days are added in local calendar
        // terms and a daylight-saving switch in between keeps the wall-clock hour.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysAhead);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    void addEvent(long start, String title, String description) {
        // Only the start, title and description are written, and the alarm tags live in the
        // description.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        // Idling lets the app receive notice of the insert and recompute the calendar alarm before
        // the caller asserts.
        idle();
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView, and
        // NullPointerException if no view has that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view that shows this text, as the user taps it. */
    static void click(Activity activity, String label) {
        // Uses the first view found in depth-first order whose whole text equals the label;
        // Buttons and CheckBoxes are TextViews, so they match too.
        View view = find(activity, label);
        if (view == null) throw new AssertionError("no view shows " + label);
        view.performClick();
    }

    static View find(Activity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    private static View find(View view, String label) {
        // A matching TextView is returned before its own children are searched, and a ViewGroup's
        // children are tried in index order.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
