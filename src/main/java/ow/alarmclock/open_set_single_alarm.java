/*
 * Sets a one-time alarm: the picker starts from the last stored single time, default 8:00, and OK
 * saves hour, padded minute, weekday, the set flag and the ringtone checkbox, then has
 * setSingleAlarm arm it. The weekday is today unless the time is earlier than the current minute,
 * then tomorrow.
 */
package ow.alarmclock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Class to open a screen to set a single alarm
 */
public class open_set_single_alarm extends AppCompatActivity {

	private TimePicker timePicker;
	private int hour;
	private int minute;

    private final Utilities utilities = new Utilities();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_set_single_alarm);

		// set variables for last single alarm

		hour = Integer.valueOf(utilities.loadPreferences(this, "singleAlarmTimeHour", "8"));
		minute = Integer.valueOf(utilities.loadPreferences(this, "singleAlarmTimeMinute", "00"));
		timePicker = findViewById(R.id.timePicker);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));

	}

	public void buttonOk(View view){

		hour = timePicker.getCurrentHour();
		minute = timePicker.getCurrentMinute();

		// set date for first time

		Calendar calendar = Calendar.getInstance();
		int actualHour = calendar.get(Calendar.HOUR_OF_DAY);
		int actualMinute = calendar.get(Calendar.MINUTE);
		// A Calendar.DAY_OF_WEEK value, where 1 = Sunday and 7 = Saturday. setSingleAlarm schedules
		// the next such day from today on.
		int actualDay = calendar.get(Calendar.DAY_OF_WEEK);

		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);

		// Example: Saturday (7) at 22:00 with 06:30 picked gives 8, wrapped to 1, Sunday.
		if (hour < actualHour) {
			actualDay = actualDay + 1;
			if (actualDay > 7) actualDay = 1;
		}

		// A time equal to the current minute stays today.
		if (hour == actualHour && minute < actualMinute) {
			actualDay = actualDay + 1;
			if (actualDay > 7) actualDay = 1;
		}

		// Saved before setSingleAlarm, which reads these keys back.
		utilities.savePreferences(this,"singleAlarmTimeHour", Integer.toString(hour));
		utilities.savePreferences(this,"singleAlarmTimeMinute", String.format("%02d", minute));
		utilities.savePreferences(this,"singleAlarmTimeDay", Integer.toString(actualDay));

		// setSingleAlarm arms nothing unless this is "true".
		utilities.savePreferences(this,"singleAlarmTimeSet", "true");

		CheckBox chkBox = findViewById(R.id.buttonRingtone);

		// Stored as "true" or "false", like every preference here.
		if (chkBox.isChecked()) {
			utilities.savePreferences(this, "prefSimulateRingtone", "true");
		}
		else {
			utilities.savePreferences(this, "prefSimulateRingtone", "false");
		}

		// set single alarm

		utilities.setSingleAlarm(this);

		this.finish();
		
	}

	public void buttonCancel(View view) {
		this.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_open_set_single_alarm, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_help:
			Intent helpIntent= new Intent(this, help.class);
			startActivity(helpIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


}
