/*
 * Plays a looping alarm sound on the alarm audio stream when an alarm intent arrives, with an
 * optional volume ramp and vibration. The alarm ends on a stop tap, on an answered call, on
 * sustained phone movement, or after a bounded number of ring and snooze rounds. onHandleIntent
 * runs the whole alarm on the service's worker thread and sleeps in short steps between polls.
 * Meanwhile onSensorChanged, the stopAlarm receiver and the messageReceiver write the volatile
 * fields (x/y/z, stop_alarm, mute, currentVolume) that its loops read. Afterwards it restores the
 * saved alarm volume, removes its listeners and receivers, and, depending on the request code, has
 * Utilities schedule the next alarms.
 */
package ow.alarmclock;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The service is itself the sensor listener and the audio focus listener, so
 * registerListener(this) and abandonAudioFocus(this) need no separate objects; both focus and
 * accuracy callbacks are empty.
 */
public class StartAlarm extends WakefulIntentService implements SensorEventListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Latest accelerometer axes, written on the sensor callback thread and polled by the alarm
     * loops on the worker thread; volatile makes each new reading visible there.
     */
    private volatile float x, y, z;
    /**
     * True while a phone call is ringing; IncreaseVolume still counts currentVolume up but does
     * not apply it, so the ramped level can be restored once the call goes idle.
     */
    public volatile boolean mute = false;
    /**
     * Set by the stop notification, an off-hook call or sustained movement; every alarm loop tests
     * it, so once true the remaining rings and snoozes are skipped.
     */
    public volatile boolean stop_alarm = false;
    /**
     * Target level of the alarm stream, kept apart from the stream itself so a ringing call can
     * drop the stream to 0 and the idle state can put this value back.
     */
    volatile int currentVolume;

    private final Utilities utilities = new Utilities();
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;

    AudioManager am;

    public StartAlarm() {
        super("StartAlarm");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        boolean simulated_call = false;
        Log.e("AutoAlarmClock", "IntentService started at " + Long.toString(System.currentTimeMillis()));
        // A missing extra gives 0, which matches none of the codes tested below, so such an intent
        // rings but reschedules nothing afterwards.
        int requestCode = intent.getIntExtra("requestCode",0);

        boolean activatedAlarmTime = true;

        // Stored day index with default "7"; a non-numeric stored value makes Integer.valueOf
        // throw before anything rings.
        int day = Integer.valueOf(Utilities.loadPreferences(this, "AlarmDayOfWeek","7" ));

        // Only this request code can be suppressed by the per-day switch; the switch is set back
        // to "true" at the end either way, so a skip affects a single occurrence.
        if (requestCode == 160119741) {
            activatedAlarmTime = "true".equals(Utilities.loadPreferences(this, "AlarmTimeActive" + Integer.toString(day), "true"));
        }

        if (activatedAlarmTime) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            MediaPlayer mp = new MediaPlayer();
            this.am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

            mp.setAudioStreamType(AudioManager.STREAM_ALARM);

            stopAlarm receiver = new stopAlarm();
            boolean notification = pref.getBoolean("prefNotification", true);

            // Listens for a custom action whose extras carry a TelephonyManager call state; see
            // messageReceiver.
            BroadcastReceiver phoneStateReceiver = new messageReceiver();

            IntentFilter intentFilter = new IntentFilter("PhoneStateChanged16011974");
            registerReceiver(phoneStateReceiver, intentFilter);
            boolean increase_volume = pref.getBoolean("prefIncreaseVolume", true);
            // Saved so the user's own alarm stream level is put back once the alarm ends.
            int prev_volume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            boolean vibrate = pref.getBoolean("prefVibration", false);

            if (requestCode == 160119740) {
                // when simulating an incoming call, all possibly disturbing features are disabled (e.g. volume increase, vibration, ...)
                boolean simulateRingtone = "true".equals(Utilities.loadPreferences(this, "prefSimulateRingtone", "false"));
                if (simulateRingtone) {
                    increase_volume = false;
                    vibrate = false;
                    simulated_call = true;
                    notification = true;
                }
            }

            // max_volume is read as a stream index, with -1 resolved to the device maximum below;
            // when ramping, the stream starts at 0 and IncreaseVolume climbs toward this value.
            int max_volume = Integer.valueOf(Utilities.loadPreferences(this, "prefMaxVolume", "6"));

            // set the initial alarm volume (-1 stands for the device maximum)
            if (increase_volume) {
                am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
                currentVolume = 0;
                if (max_volume == -1) {
                    max_volume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                }
            } else {
                if (max_volume == -1) {
                    currentVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    am.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
                } else {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, max_volume, 0);
                    currentVolume = max_volume;
                }
            }

            //get all preferences for alarm
            int snooze_time = Integer.valueOf(Utilities.loadPreferences(this, "prefSnoozeTime", "600"));
            // Times are in seconds and are multiplied by 1000 against currentTimeMillis later;
            // check_movement_duration is sampled ten times per second.
            int max_snooze = Integer.valueOf(Utilities.loadPreferences(this, "prefMaxSnooze", "3"));
            int max_alarm_duration = Integer.valueOf(Utilities.loadPreferences(this, "prefMaxAlarmDuration", "60"));
            int check_movement_duration = Integer.valueOf(Utilities.loadPreferences(this, "prefCheckMovementDuration", "30"));

            // initialize the sensor & register x, y & z movement changes
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // SENSOR_DELAY_UI delivers readings often enough for the 100 ms polling loops below.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            boolean autoSwitchOff = false;

            // Initial read of x,y & z values
            try {
                // The wait lets the first sensor events arrive, so the baseline is a real reading
                // rather than the fields' initial zeros.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }

            float x_zero = x, y_zero = y, z_zero = z;


            // Read x,y & z values after 1 sec again and calculate the difference between the values.
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            float x1 = x, y1 = y, z1 = z;

            // device seems to be on a table, so automatic switch off of alarm volume can be activated
            if (Math.abs(x1 - x_zero) <= 0.5 && Math.abs(y1 - y_zero) <= 0.5 && Math.abs(z1 - z_zero) <= 0.5) {
                autoSwitchOff = true;
            }

            String ringtone = Utilities.loadPreferences(this, "prefRingtone", "internal");

            // unless an incoming call is simulated, use the configured ringtone (or the internal one as fallback)
            if (!simulated_call) {
                if ("internal".equals(ringtone)) {
                    try {
                        Uri my_uri = Uri.parse("android.resource://ow.alarmclock/" + R.raw.media);
                        mp.setDataSource(this, my_uri);
                        mp.prepare();
                        mp.setLooping(true);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Uri my_uri = Uri.parse(ringtone);
                        mp.setDataSource(this, my_uri);
                        mp.prepare();
                        mp.setLooping(true);
                    } catch (Exception e1) {
                        try {
                            Uri my_uri = Uri.parse("android.resource://ow.alarmclock/" + R.raw.media);
                            mp.setDataSource(this, my_uri);
                            mp.prepare();
                            mp.setLooping(true);
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                // A simulated call turns off movement handling and uses the device's default
                // ringtone, so it goes through the timed loop below and gets the notification.
                autoSwitchOff = false;
                try {
                    Uri my_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    mp.setDataSource(this, my_uri);
                    mp.prepare();
                    mp.setLooping(true);
                } catch (Exception e) {
                }
            }
            // Whenever movement cannot end the alarm, the notification is shown, so there is
            // always a stop action in that case.
            if (notification || !autoSwitchOff) {
                // Show notification
                showNotification(this);
                IntentFilter intentFilter1 = new IntentFilter("STOP_ALARM_16011974");
                registerReceiver(receiver, intentFilter1);
            }

            Log.e("AutoAlarmClock", "Notification: " + Boolean.toString(notification));
            Log.e("AutoAlarmClock", "Auto switch off: " + Boolean.toString(autoSwitchOff));
            Log.e("AutoAlarmClock", "Volume increase: " + Boolean.toString(increase_volume));

            // if there's no movement, then run the ring tone for the defined seconds in the auto switch off feature
            if (autoSwitchOff) {

                long Stop_alarm_time;
                boolean duration_check_completed = false;
                // Ring buffer with one slot per 100 ms sample over the check window, e.g. 30 s
                // gives 300 slots; 1 marks a moving sample.
                int duration_array[] = new int[check_movement_duration * 10];
                // Threshold compared against each axis change, in the accelerometer's units.
                float sensitivity = Float.valueOf(Utilities.loadPreferences(this, "prefSensitivity", "4.0"));

                int snoozeIndex = 0;
                Log.e("AutoAlarmClock", "Max. Snooze: " + Integer.toString(max_snooze));

                // snooze loop
                while (snoozeIndex <= max_snooze && !stop_alarm) {
                    Log.e("AutoAlarmClock", "Snooze Index: " + Integer.toString(snoozeIndex));
                    mp.start();
                    int WhileIndex = 0;

                    // With ramping on, vibration is instead started in steps by IncreaseVolume.
                    if (!increase_volume && vibrate) {
                        long[] pattern = {0, 200, 1000};
                        vib.vibrate(pattern, 0);
                    }

                    Stop_alarm_time = System.currentTimeMillis();
                    Stop_alarm_time = Stop_alarm_time + max_alarm_duration * 1000;

                    Log.e("AutoAlarmClock", "Before 1. while loop");

                    // Any axis moving beyond sensitivity from the baseline ends this ring and
                    // moves to the snooze; the last condition skips this loop entirely on the
                    // final round.
                    while ((Math.abs(x - x_zero) < sensitivity) && (Math.abs(y - y_zero) < sensitivity) && (Math.abs(z - z_zero) < sensitivity) && System.currentTimeMillis() < Stop_alarm_time && !stop_alarm && snoozeIndex != max_snooze) {
                        if (increase_volume) {
                            IncreaseVolume(WhileIndex, vibrate, vib, am, max_volume);
                        }
                        WhileIndex++;
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // stop alarm
                    if (snoozeIndex != max_snooze) {
                        mp.stop();
                        if (increase_volume) {
                            am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
                            currentVolume = 0;
                        }
                        if (vibrate) {
                            vib.cancel();
                        }
                        try {
                            mp.prepare();
                            mp.setLooping(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // The pause comes before the new baseline, so the movement check starts
                        // from where the phone settled after the ring ended.
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    x_zero = x;
                    y_zero = y;
                    z_zero = z;

                    // The final round's check window is max_alarm_duration long; a snooze lasts
                    // snooze_time.
                    if (snoozeIndex == max_snooze) {
                        Stop_alarm_time = System.currentTimeMillis();
                        Stop_alarm_time = Stop_alarm_time + max_alarm_duration * 1000;
                    } else {
                        Stop_alarm_time = System.currentTimeMillis();
                        Stop_alarm_time = Stop_alarm_time + snooze_time * 1000;
                        WhileIndex = 0;
                    }

                    int DurationCounter = 0;
                    // The buffer is cleared for each round, so a trigger needs fresh movement
                    // gathered inside this round.
                    for (int i = 0; i < check_movement_duration * 10; i++) {
                        duration_array[i] = 0;
                    }

                    Log.e("AutoAlarmClock", "Before 2. while loop");
                    //loop for movement in frame of X-seconds to switch off alarm
                    while (!duration_check_completed && !stop_alarm && System.currentTimeMillis() < Stop_alarm_time) {
                        if (snoozeIndex == max_snooze && increase_volume) {
                            IncreaseVolume(WhileIndex, vibrate, vib, am, max_volume);
                        }
                        WhileIndex++;
                        // write the status of last time period in the same array so it will moved by one position
                        if (Math.abs(x - x_zero) > sensitivity || Math.abs(y - y_zero) > sensitivity || Math.abs(z - z_zero) > sensitivity) {
                            duration_array[DurationCounter] = 1;
                        } else {
                            duration_array[DurationCounter] = 0;
                        }

                        x_zero = x;
                        y_zero = y;
                        z_zero = z;

                        // Wrapping the index keeps the buffer holding the most recent window of
                        // samples.
                        if (DurationCounter == (check_movement_duration * 10) - 1) { // resetting the array after the defined duration
                            DurationCounter = 0;
                        } else {
                            DurationCounter++;
                        }

                        int count = 0;
                        for (int h = 0; h < check_movement_duration * 10; h++) {
                            count = count + duration_array[h];
                        }

                        // trigger snooze / alarm
                        if (count > check_movement_duration * 7) {
                            duration_check_completed = true;
                            stop_alarm = true;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Log.e("AutoAlarmClock", "exception2");
                            e.printStackTrace();
                        }

                    }
                    snoozeIndex++;
                }
            } else {
                // Without movement handling there are up to six rounds, indices 0 to 5, each
                // ringing max_alarm_duration then silent for snooze_time. With 60 s and 600 s that
                // is about 66 minutes unless stop_alarm is set.
                max_snooze = 5;
                int snoozeIndex = 0;

                while (snoozeIndex <= max_snooze && !stop_alarm) {
                    mp.start();

                    int WhileIndex = 0;

                    if (!increase_volume && vibrate) {
                        long[] pattern = {0, 200, 1000};
                        vib.vibrate(pattern, 0);

                    }

                    long Stop_alarm_time = System.currentTimeMillis();
                    Stop_alarm_time = Stop_alarm_time + max_alarm_duration * 1000;
                    while (!stop_alarm && System.currentTimeMillis() < Stop_alarm_time) {
                        if (increase_volume) {
                            IncreaseVolume(WhileIndex, vibrate, vib, am, max_volume);
                        }
                        WhileIndex++;
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // stop alarm after max_alarm_duration
                    mp.stop();
                    if (increase_volume) {
                        am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
                        currentVolume = 0;
                    }
                    if (vibrate) {
                        vib.cancel();
                    }
                    try {
                        mp.prepare();
                        mp.setLooping(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Stop_alarm_time = System.currentTimeMillis();
                    Stop_alarm_time = Stop_alarm_time + snooze_time * 1000;
                    // Silence is polled once per second, so a stop during snooze takes effect
                    // within about a second.
                    while (!stop_alarm && System.currentTimeMillis() < Stop_alarm_time) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    snoozeIndex++;
                }
            }

            // the notification and its receiver exist under the same condition they were set up with
            if (notification || !autoSwitchOff) {
                NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Same id that showNotification posted with.
                nMgr.cancel(160119740);
                // unregisterReceiver throws IllegalArgumentException for a receiver that was not
                // registered, which is why this matches the registration condition.
                unregisterReceiver(receiver);
            }

            //Stop Vibrator /ringtone
            vib.cancel();
            // Player resources are released here, after the loops that reuse it.
            mp.stop();
            mp.reset();
            mp.release();
            am.abandonAudioFocus(this);

            sensorManager.unregisterListener(this);

            // Puts back the level saved at the start, overriding the ramp or mute settings.
            am.setStreamVolume(AudioManager.STREAM_ALARM, prev_volume, 0);
            unregisterReceiver(phoneStateReceiver);

            Log.e("AutoAlarmClock", "Alarm finished: code: " + Integer.toString(requestCode));
        }

        // This runs whether or not the alarm rang, so scheduling continues even for a suppressed
        // day.
        if (requestCode == 160119741) {
            Utilities.savePreferences(this, "AlarmTimeActive" + Integer.toString(day), "true");
        }

        if (requestCode == 160119740) {
            Utilities.savePreferences(this, "singleAlarmTimeSet", "false");
        }

        if (requestCode == 160119741) {
            Utilities.setAlarmWeek(this);
        }
        if (requestCode == 160119742) {
            Utilities.setCalendarAlarm(this);
        }
        super.onHandleIntent(intent);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // values for x, y & z from the Accelerometer
        x = event.values[0];
        y = event.values[1];
        z = event.values[2];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // Show the notification of the stop alarm to the user
    private void showNotification(Context context) {

        // Implicit broadcast with the action the stopAlarm receiver was registered for in
        // onHandleIntent.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("STOP_ALARM_16011974");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.alarm_icon3)
                        .setContentTitle(getResources().getString(R.string.notification_switch_off_alarm));


        mBuilder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notification when tapped; ongoing keeps it from being swiped
        // away, so tapping is the way to dismiss it.
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(160119740, mBuilder.build());

    }

    /**
     * Called on each roughly 100 ms loop pass with the pass count. When vibrating, a repeating
     * pattern {pause, buzz, pause} starts at pass 50 (200 ms buzz, 2000 ms gap), lengthens the
     * buzz to 500 ms at pass 108, and shortens the gap to 500 ms at pass 156. Every 50th pass,
     * including pass 0, raises the volume by one up to max_volume. From 0 with a maximum of 6 it
     * reaches 1 at pass 0 and 6 at pass 250, about 25 s.
     */
    private void IncreaseVolume(int WhileIndex, boolean vibrate, Vibrator vib, AudioManager am, int max_volume) {
        long[] pattern = {0, 200, 2000};

        // if vibration is activated then do the pattern accordingly
        if (vibrate) {
            switch (WhileIndex) {
                case 50:
                    vib.vibrate(pattern, 0);
                    break;
                case 108:
                    pattern[1] = 500;
                    vib.vibrate(pattern, 0);
                    break;
                case 156:
                    pattern[2] = 500;
                    vib.vibrate(pattern, 0);
                    break;
            }
        }

        // if it's not muted then increase the ring tone
        if ((WhileIndex % 50) == 0) {
            Log.e("AutoAlarmClock", "WhileIndex: " + Integer.toString(WhileIndex));
            Log.e("AutoAlarmClock", "Current volume: " + Integer.toString(currentVolume));
            if (currentVolume < max_volume) {
                currentVolume = currentVolume + 1;
                if (!this.mute) {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
                }
            }
        }
    }

    /**
     * Registered for the notification's stop action; setting the flag lets the worker's loops exit
     * at their next check.
     */
    public class stopAlarm extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stop_alarm = true;
        }
    }

    /**
     * Runs on the main thread while the worker polls, sharing am, currentVolume and the flags.
     * Off-hook stops the alarm, ringing silences the stream, and idle restores currentVolume and
     * clears mute.
     */
    public class messageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                if (bundle.containsKey(TelephonyManager.EXTRA_STATE)) {
                    if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(bundle.get(TelephonyManager.EXTRA_STATE))) {
                        stop_alarm = true;
                    }
                    if (TelephonyManager.EXTRA_STATE_IDLE.equals(bundle.get(TelephonyManager.EXTRA_STATE))) {
                        am.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
                        mute = false;
                    }
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(bundle.get(TelephonyManager.EXTRA_STATE))) {
                        am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
                        mute = true;
                    }
                }
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

}
