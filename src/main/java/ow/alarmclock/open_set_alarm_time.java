/*
 * Edits the alarm time for one weekday, given by the position extra (0 = Monday to 6 = Sunday, as
 * setAlarmWeek reads them). The picker starts from the day's stored time, default 8:00. The save
 * buttons write AlarmTimeSet, hour and minute for one day or a group of days, then call
 * setAlarmWeek, which reads those keys, and only then close the screen. Delete clears just the
 * day's flag before rescheduling.
 */
package ow.alarmclock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

public class open_set_alarm_time extends AppCompatActivity {

    private TimePicker timePicker;
    private int position;
    private int hour;
    private int minute;

    private final Utilities utilities = new Utilities();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_set_alarm_time);

        // get day of week to set alarm for and other variables

        Intent intent = getIntent();
               // A missing position key yields 0, Monday.
               position = intent.getExtras().getInt("position");

        ActionBar actionBar = getSupportActionBar();
        // Day name stored by initialize under WeekDay0 to WeekDay6.
        actionBar.setTitle(utilities.loadPreferences(this, "WeekDay" + Integer.toString(position), "7"));

            hour = Integer.valueOf(utilities.loadPreferences(this, "AlarmTimeHour" + Integer.toString(position), "8"));
          // Minutes are stored zero-padded; Integer.valueOf reads "05" back as 5.
          minute = Integer.valueOf(utilities.loadPreferences(this, "AlarmTimeMinute" + Integer.toString(position), "00"));

        // initialize TimePicker and display current/last time for this day
        timePicker = findViewById(R.id.timePicker);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));

        Button btnWeekDays = findViewById(R.id.button_ApplyToAllWorkDays);
        Button btnWeekend = findViewById(R.id.button_ApplyToWeekend);

        // hide the button from this screen, only one of them would stay visible
        if (position < 5) {
            btnWeekend.setVisibility(View.INVISIBLE);
        }
        else {
            btnWeekDays.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_open_set_alarm_time, menu);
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

    public void buttonCancel(View view) {
        this.finish();
    }

    public void buttonDelete(View view) {
                // Only the flag is cleared; the stored time stays and the picker shows it next
                // time.
                utilities.savePreferences(this, "AlarmTimeSet" + Integer.toString(position), "false");
                utilities.setAlarmWeek(this);
        this.finish();
    }

    public void buttonOk(View view) {

          hour = timePicker.getCurrentHour();
        minute = timePicker.getCurrentMinute();

        // Written before setAlarmWeek, which reads these keys.
        utilities.savePreferences(this, "AlarmTimeSet" + Integer.toString(position), "true");
        utilities.savePreferences(this, "AlarmTimeActive" + Integer.toString(position), "true");
        utilities.savePreferences(this, "AlarmTimeHour" + Integer.toString(position), Integer.toString(hour));
        utilities.savePreferences(this, "AlarmTimeMinute" + Integer.toString(position), String.format("%02d", minute));

        utilities.setAlarmWeek(this);

        this.finish();
    }

    public void ApplyToAllDays (View view){

          hour = timePicker.getCurrentHour();
        minute = timePicker.getCurrentMinute();

        // All seven days get the same time and are enabled.
        for (int i=0; i <= 6; i++) {
            utilities.savePreferences(this, "AlarmTimeSet" + Integer.toString(i), "true");
            utilities.savePreferences(this, "AlarmTimeActive" + Integer.toString(i), "true");
            utilities.savePreferences(this, "AlarmTimeHour" + Integer.toString(i), Integer.toString(hour));
            utilities.savePreferences(this, "AlarmTimeMinute" + Integer.toString(i), String.format("%02d", minute));
        }

        utilities.setAlarmWeek(this);

        this.finish();

    }
    public void ApplyToAllWorkDays (View view){

          hour = timePicker.getCurrentHour();
        minute = timePicker.getCurrentMinute();

        // Monday to Friday, 0 to 4.
        for (int i=0; i <= 4; i++) {
            utilities.savePreferences(this, "AlarmTimeSet" + Integer.toString(i), "true");
            utilities.savePreferences(this, "AlarmTimeActive" + Integer.toString(i), "true");
            utilities.savePreferences(this, "AlarmTimeHour" + Integer.toString(i), Integer.toString(hour));
            utilities.savePreferences(this, "AlarmTimeMinute" + Integer.toString(i), String.format("%02d", minute));
        }

        utilities.setAlarmWeek(this);

        this.finish();
    }

    public void ApplyToWeekend(View view) {

        hour = timePicker.getCurrentHour();
        minute = timePicker.getCurrentMinute();

        // Saturday and Sunday, 5 and 6.
        for (int i=5; i <= 6; i++) {
            utilities.savePreferences(this, "AlarmTimeSet" + Integer.toString(i), "true");
            utilities.savePreferences(this, "AlarmTimeActive" + Integer.toString(i), "true");
            utilities.savePreferences(this, "AlarmTimeHour" + Integer.toString(i), Integer.toString(hour));
            utilities.savePreferences(this, "AlarmTimeMinute" + Integer.toString(i), String.format("%02d", minute));
        }

        utilities.setAlarmWeek(this);

        this.finish();
    }

}
