/*
 * Rings alarms end to end. Each test fires an alarm through AppTest.fire, lets StartAlarm run, and
 * checks what the user would notice: the notification, tone, vibration, alarm-stream volume and
 * wake lock. It then waits for the service to stop itself. A ringing ends through a tap on the
 * notification, an answered call, a moved phone, or the short rounds set before each test running
 * out. A single alarm is cleared afterwards, and a switched-off weekly alarm stays silent.
 */
package ow.alarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

public class RingingTest extends AppTest {

    @Before
    public void setUp() {
        shortAlarms();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
    }

    @Test
    public void testAlarmFromSettingsRingsUnderWakeLockAndRestoresVolume() throws Exception {
        openSettings settings = Robolectric.buildActivity(openSettings.class).setup().get();
        // The Test alarm entry in settings schedules TEST at or before now, so the alarm is due
        // immediately.
        click(settings, "Test alarm");
        assertTrue(scheduled(TEST).triggerAtTime <= System.currentTimeMillis());

        StartAlarm service = fire(TEST);
        // AlarmReceiver took the static wake lock before starting the service; the check further
        // down expects it released once the ringing ends.
        assertTrue(WakefulIntentService.lockStatic.isHeld());
        assertTrue(eventually(this::ringing));
        assertEquals("Tap to switch off the alarm",
                shadowOf(notifications()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // the volume ramp starts from silence
        assertTrue(eventually(() -> alarmVolume() == 1));
        awaitEnd(service);

        // No prefRingtone is stored, so the app's raw media resource is what plays.
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://ow.alarmclock/" + R.raw.media)), played.get(0));
        assertFalse(ringing());
        assertEquals(3, alarmVolume());
        assertFalse(WakefulIntentService.lockStatic.isHeld());
    }

    @Test
    public void singleAlarmRingsWithSavedSettingsAndIsClearedAfterwards() throws Exception {
        String tone = "content://media/internal/audio/media/7";
        // A maximum volume of 5 with volume increase turned off sets the stream straight to 5, and
        // the chosen ringtone URI is the source that plays.
        prefs(app, "prefMaxVolume", "5", "prefRingtone", tone, "singleAlarmTimeSet", "true");
        // Checkbox preferences are booleans, which prefs cannot write because it stores strings.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefIncreaseVolume", false).putBoolean("prefVibration", true).commit();
        Utilities.setSingleAlarm(app);

        StartAlarm service = fire(SINGLE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(eventually(() -> shadowOf(vibrator).isVibrating()));
        assertEquals(5, alarmVolume());
        assertEquals(DataSource.toDataSource(app, Uri.parse(tone)), played.get(0));
        awaitEnd(service);

        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(3, alarmVolume());
        // A single alarm rings once, so afterwards its set flag is stored as false.
        assertEquals("false", Utilities.loadPreferences(app, "singleAlarmTimeSet", ""));
    }

    private StartAlarm fireTestAlarm() throws InterruptedException {
        // The alarm is scheduled for now under TEST, fired at once, and returned only after the
        // notification shows.
        Utilities.setAlarm(System.currentTimeMillis(), TEST, app);
        StartAlarm service = fire(TEST);
        assertTrue(eventually(this::ringing));
        return service;
    }

    @Test
    public void notificationStopsTheRinging() throws Exception {
        // A long maximum duration keeps the alarm from ending by itself within the 10 s bound
        // below; sending the content intent stands for the user's tap.
        prefs(app, "prefMaxAlarmDuration", "30");
        StartAlarm service = fireTestAlarm();
        shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
        assertTrue(awaitEnd(service) < 10000);
    }

    @Test
    public void phoneCallMutesAnsweringStopsHangingUpRestores() throws Exception {
        // A fixed volume of 5 with no ramp gives an exact volume for each phone state: ringing
        // mutes to 0, idle returns to 5, and off-hook ends the alarm and restores 3.
        prefs(app, "prefMaxAlarmDuration", "30", "prefMaxVolume", "5");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefIncreaseVolume", false).commit();
        StartAlarm service = fireTestAlarm();
        assertEquals(5, alarmVolume());

        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(0, alarmVolume());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(5, alarmVolume());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(awaitEnd(service) < 10000);
        assertEquals(3, alarmVolume());
    }

    private void phone(String state) {
        // The phone-state broadcast goes to PhoneStateChangedReceiver, which relays it to
        // StartAlarm, and idling delivers both hops.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void movingThePhoneSwitchesTheAlarmOff() throws Exception {
        // The duration and snooze are set long, so the 15 s bound below is expected to be met
        // through the movement.
        prefs(app, "prefMaxAlarmDuration", "30", "prefSnoozeTime", "30", "prefMaxSnooze", "1");
        StartAlarm service = fireTestAlarm();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        long start = System.currentTimeMillis();
        float[] shake = {0, 0, 0};
        assertTrue(eventually(() -> {
            // Each poll raises x by 10, so every reading differs from the one before. The clone
            // gives each event its own array, untouched by later changes.
            shake[0] += 10;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, shake.clone()).build());
            return shadowOf(service).isStoppedBySelf();
        }));
        assertTrue(System.currentTimeMillis() - start < 15000);
    }

    @Test
    public void switchedOffWeeklyAlarmDoesNotRingAndIsOnAgain() throws Exception {
        int day = dayIndex(1);
        prefs(app, "AlarmTimeSet" + day, "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tomorrow's toggle is switched off before its alarm fires.
        main.findViewById(day + 10).performClick();
        assertEquals("Off", text(main, day + 10));

        awaitEnd(fire(WEEKLY));
        // A switched-off weekly alarm plays nothing, turns itself back on and schedules the next
        // weekly alarm.
        assertTrue(played.isEmpty());
        assertEquals("On", text(main, day + 10));
        assertNotNull(scheduled(WEEKLY));
    }
}
