/*
 * Checks the lists that openSettings fills in. The ringtone list opens with the app's internal
 * tone. The volume list offers every alarm-stream level from 0 up to the stream's maximum,
 * labelled Silent, then numbers, then Maximum. It also checks that every other setting key exists
 * on the screen.
 */
package ow.alarmclock;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

    @Test
    public void listsTheRingtonesAndVolumesAndKeepsEverySetting() {
        openSettings settings = Robolectric.buildActivity(openSettings.class).setup().get();

        ListPreference ringtone = (ListPreference) settings.findPreference("prefRingtone");
        assertEquals("Internal tone", ringtone.getEntries()[0]);
        assertEquals("internal", ringtone.getEntryValues()[0]);

        int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_ALARM);
        ListPreference volume = (ListPreference) settings.findPreference("prefMaxVolume");
        // There is one entry per level from 0 to max, so max + 1 entries, and each entry value is
        // the level number as a string.
        assertEquals(max + 1, volume.getEntries().length);
        assertEquals("Silent", volume.getEntries()[0]);
        assertEquals("1", volume.getEntries()[1]);
        assertEquals("Maximum", volume.getEntries()[max]);
        assertEquals(Integer.toString(max), volume.getEntryValues()[max]);
        // With nothing saved, the volume preference reads 6.
        assertEquals("6", volume.getValue());

        for (String key : new String[] {"prefHashTag", "prefNotification", "prefIncreaseVolume", "prefVibration",
                "prefSnoozeTime", "prefMaxSnooze", "prefMaxAlarmDuration", "prefCheckMovementDuration", "prefSensitivity"})
            assertNotNull(key, settings.findPreference(key));
    }
}
