/*
 * Shows the settings preference screen and fills two list preferences at runtime: prefRingtone
 * with an internal tone plus the device's alarm ringtones, and prefMaxVolume with steps from 0 to
 * the alarm stream's maximum. Leaving the screen recomputes the calendar alarm, and a button arms
 * a test alarm.
 */
package ow.alarmclock;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class openSettings extends PreferenceActivity {

    private final Utilities utilities = new Utilities();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_settings);
		addPreferencesFromResource(R.xml.settings);

        // ringtones
        Map<String, String> ringtoneList = getNotifications();
        final int size = ringtoneList.size();
        // Index 0 holds the internal tone, stored as "internal"; the rest store ringtone URIs.
        CharSequence[] entries = new CharSequence[size + 1];
        CharSequence[] entryValues = new CharSequence[size + 1];
        int i = 0;

        // internal tone
        entries[i] = "Internal tone";
        entryValues[i] = "internal";
        i++;

        // other tones
        for (Map.Entry<String, String> entry : ringtoneList.entrySet()) {
            entries[i] = entry.getKey();
            entryValues[i] = entry.getValue();
            i++;
        }

        ListPreference lp = (ListPreference) findPreference("prefRingtone");
        lp.setEntries(entries);
        lp.setEntryValues(entryValues);

        // max volume
        AudioManager audiomanager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        CharSequence[] entriesVol = new CharSequence[maxVolume+1];
        CharSequence[] entryValuesVol = new CharSequence[maxVolume+1];

        entriesVol[0] = "Silent";
        entryValuesVol[0] = "0";

        // Example with a maximum of 7: Silent, 1 to 6, Maximum, valued "0" to "7".
        for (i=1; i < maxVolume; i++){
            entriesVol[i] = Integer.toString(i);
            entryValuesVol[i] = Integer.toString(i);
        }

        entriesVol[maxVolume] = "Maximum";
        entryValuesVol[maxVolume]= Integer.toString(maxVolume);

        ListPreference lp2 = (ListPreference) findPreference("prefMaxVolume");
        lp2.setEntries(entriesVol);
        lp2.setEntryValues(entryValuesVol);

	}

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the calendar alarm follows the current preferences whenever the
        // screen leaves the foreground.
        utilities.setCalendarAlarm(this);
    }

    /**
     * Titles are keys, so of two ringtones with one title only the last read stays.
     */
    public Map<String, String> getNotifications() {

        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = manager.getCursor();

        Map<String, String> list = new HashMap<>();
        while (cursor.moveToNext()) {

            String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            int currentPosition = cursor.getPosition();
            Uri uri = manager.getRingtoneUri(currentPosition);
            String notificationUri = uri.toString();
            list.put(notificationTitle, notificationUri);
        }

        return list;
    }


    public void buttonTestAlarm(View view) {

        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();

        // Fires at once, the time being now; its own request code keeps it from replacing the
        // weekly, single or calendar alarm.
        utilities.setAlarm(now, 160119743 , this);

    }



}
