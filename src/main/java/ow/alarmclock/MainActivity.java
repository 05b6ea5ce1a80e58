/*
 * Shows one row per weekday with a label, an on/off button and an alarm-time button, plus buttons
 * for a one-off alarm and the next calendar event, all built in code rather than from a layout.
 * onCreate first lets Utilities schedule the weekly and calendar alarms, then creates the views
 * with fixed ids: 0–6 for time buttons, 10–16 for on/off buttons, 20 for the single alarm and 30
 * for the next event. onClick and refreshActivity find these views by the same ids, and both read
 * and write their state as strings in preferences through Utilities. While the activity is
 * resumed, any preference change triggers refreshActivity, so edits made here or in the opened
 * screens show up at once.
 */
package ow.alarmclock;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Held as a field because registration in onResume and removal in onPause must use the same
     * instance, and the preferences do not keep a strong reference to their listeners.
     */
    private SharedPreferences mPrefs = null;
    private PreferenceChangeListener mPreferenceListener = null;
    private final Utilities utilities =new Utilities();

    @Override
	protected void onCreate(Bundle savedInstanceState) {

        // Both dimensions are pixel values, used for margins and, with COMPLEX_UNIT_PX, as text
        // size, so no further scaling is applied to them.
        int padding = getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
        int textSize = getResources().getDimensionPixelOffset(R.dimen.textfontsize);
		super.onCreate(savedInstanceState);

		// Runs before the weekday labels are read below; a label whose key is missing shows
		// "Noday".
		utilities.initialize(this);

        utilities.setAlarmWeek(this);

        /* Write next calendar event and start alarm clock */
        utilities.setCalendarAlarm(this);

        /* Set up the GUI */

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lpLl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
       
        // Weight 1 lets the weekday label take the spare width of the row, pushing the two buttons
        // toward the right edge.
        LinearLayout.LayoutParams lpDayOfWeek = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lpDayOfWeek.setMargins(padding, 0, 0, 0);

        LinearLayout.LayoutParams lpAlarmOnOff = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        
        LinearLayout.LayoutParams lpAlarmButton = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpAlarmButton.setMargins(0, 0, padding,0);

        LinearLayout.LayoutParams lpNextEventButton = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpNextEventButton.setMargins(padding, padding, padding, 0);

        LinearLayout.LayoutParams lpSingleAlarmButton = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSingleAlarmButton.setMargins(0, padding, 0, 0);

        LinearLayout[] layout = new LinearLayout[7];
        TextView[] TVDayOfWeek = new TextView[7];
        Button[] alarmOnOff = new Button[7];
        Button[] alarmTime = new Button[7];

        // Row i uses id i+10 for its on/off button and id i for its time button; onClick tells
        // them apart only by these ranges, so the ids must stay below 10 and between 10 and 19
        // respectively.
        for (int i = 0;i< 7;i++) {
            TVDayOfWeek[i] = new TextView(this);
            // Here and on the other views, clearing the transformation method shows the text as
            // stored, without the all-caps styling buttons usually get from the theme.
            TVDayOfWeek[i].setTransformationMethod(null);
            TVDayOfWeek[i].setText(utilities.loadPreferences(this, "WeekDay" + Integer.toString(i),"Noday"));
            TVDayOfWeek[i].setLayoutParams(lpDayOfWeek);
            TVDayOfWeek[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            alarmOnOff[i] = new Button(this);
            alarmOnOff[i].setTransformationMethod(null);
            alarmOnOff[i].setLayoutParams(lpAlarmOnOff);
            alarmOnOff[i].setId(i+10);
            alarmOnOff[i].setOnClickListener(this);
            alarmOnOff[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            alarmTime[i] = new Button(this);
            alarmTime[i].setTransformationMethod(null);
            alarmTime[i].setLayoutParams(lpAlarmButton);
            alarmTime[i].setId(i);
            alarmTime[i].setOnClickListener(this);
            alarmTime[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            layout[i] = new LinearLayout(this);
            layout[i].setOrientation(LinearLayout.HORIZONTAL);
            layout[i].addView(TVDayOfWeek[i]);
            layout[i].addView(alarmOnOff[i]);
            layout[i].addView(alarmTime[i]);
            ll.addView(layout[i]);
        }
       
        // Texts for this button and the row buttons are filled by refreshActivity, which onResume
        // calls after onCreate has added them; until then they are empty.
        Button TVnextEvent = new Button(this);
        TVnextEvent.setLayoutParams(lpNextEventButton);
        TVnextEvent.setSingleLine(true);
        // Long event texts stay on one line and end in an ellipsis instead of wrapping.
        TVnextEvent.setEllipsize(TextUtils.TruncateAt.END);
        TVnextEvent.setHorizontallyScrolling(true);
        TVnextEvent.setTransformationMethod(null);
        TVnextEvent.setId(30);
        TVnextEvent.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        TVnextEvent.setOnClickListener(this);
        ll.addView(TVnextEvent);
       
        Button singleAlarmButton = new Button(this);
        singleAlarmButton.setTransformationMethod(null);
        singleAlarmButton.setText(R.string.button_set_single_alarm);
        singleAlarmButton.setLayoutParams(lpSingleAlarmButton);
        singleAlarmButton.setId(20);
        singleAlarmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        singleAlarmButton.setOnClickListener(this);
        ll.addView(singleAlarmButton);
       
        addContentView(ll, lpLl);
       
        /* Time change reaction */
        TimeChangedReceiver.register(this);
	}

	/**
	 * Dispatches by view id: 0–6 open the time editor with the row index as "position", 10–16 flip
	 * that row's active flag, 20 sets or clears the single alarm and 30 opens the next calendar
	 * event. Screen text is not touched here; the preference listener redraws it after each save.
	 */
	@Override
	public void onClick(View v) {

        int id = v.getId();
        if (id < 10) {
            Intent intent = new Intent(v.getContext(),open_set_alarm_time.class);
            intent.putExtra("position", id);
            v.getContext().startActivity(intent);
        } else if (id < 20) {
            // A missing flag counts as active, so the first click on a row stores "false"; for
            // example, button id 13 toggles the key AlarmTimeActive3.
            boolean alarmActive =  "true".equals(utilities.loadPreferences(this, "AlarmTimeActive" + Integer.toString(id-10), "true"));
            if (alarmActive)
                utilities.savePreferences(this,"AlarmTimeActive" + Integer.toString(id-10), "false");
            else
                utilities.savePreferences(this, "AlarmTimeActive" + Integer.toString(id - 10), "true");
        }
 
        // Id 20 is not caught by the id < 20 branch above, so it is handled only here.
        if (id == 20) {
            String singleAlarmTimeSet = utilities.loadPreferences(this,"singleAlarmTimeSet", "false");
            // With no single alarm stored, the picker screen opens; otherwise the click cancels
            // the scheduled alarm under its fixed request code and marks it unset, so the button
            // acts as a toggle.
            if ("false".equals(singleAlarmTimeSet)) {
                Intent myIntent = new Intent(this, open_set_single_alarm.class);     
                startActivity(myIntent);       
            } else {
                utilities.cancelAlarm(160119740, this);
                utilities.savePreferences(this, "singleAlarmTimeSet", "false");
            
            }
        }
        if (id == 30){
            boolean nextEventSet = "true".equals(utilities.loadPreferences(this, "nextEventSet", "false"));
            if (nextEventSet) {
                // The stored event id is appended to the calendar provider's events path, and
                // ACTION_VIEW hands that URI to whichever app shows calendar events.
                long nextEventID = Long.valueOf(utilities.loadPreferences(this, "nextEventId", "0"));
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("events");
                ContentUris.appendId(builder, nextEventID);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                       .setData(builder.build());
                startActivity(intent);
            }
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Refreshes first so the screen matches preferences changed while paused, then listens for
     * further changes until onPause removes the same listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshActivity();
            
         /* Register Preference Change Listener */
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPreferenceListener = new PreferenceChangeListener();
        mPrefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
          
    }
    @Override public void onPause() {
        super.onPause();
        // mPrefs is set in onResume, which always runs before onPause in the activity lifecycle.
        mPrefs.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
    }
    
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent settingsIntent = new Intent(this, openSettings.class);    
    		startActivity(settingsIntent);       
			return true;	
		case R.id.action_help:
			Intent helpIntent = new Intent(this, help.class);    
            startActivity(helpIntent);       
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    
    /* Reloads all activity elements with updated information */
    public void refreshActivity(){
        // Rebuilds every button text from preferences using the ids assigned in onCreate;
        // findViewById would return null if this ran before those views were added.
        Resources resource = getResources();
        boolean alarmSet=false, alarmActive;
         
		Button TVnextEvent = findViewById(30);
		// An empty stored title is shown as the placeholder string rather than left blank.
		String nextEventTitle = utilities.loadPreferences(this, "nextEventTitle","");
		if ("".equals(nextEventTitle))
			nextEventTitle = resource.getString(R.string.button_no_title);
		
		boolean nextEventSet = "true".equals(utilities.loadPreferences(this, "nextEventSet", "false"));
		if (nextEventSet){
			Calendar cal = Calendar.getInstance();			
			// The event time is kept as epoch milliseconds in string form and shown as day.month.
			// hour:minute, then ": ", then the reminder text and a space when one is stored, then
			// the title.
			cal.setTimeInMillis(Long.valueOf(utilities.loadPreferences(this, "nextEventTime", "0")));
			DateFormat formatter = new SimpleDateFormat("dd.MM. HH:mm");
			String eventAlert = utilities.loadPreferences(this, "nextEventReminder", "");
			String text;
			if (!"".equals(eventAlert))
				text = new StringBuilder().append(eventAlert).append(" ").append(nextEventTitle).toString();
			else 
				text = nextEventTitle;
			TVnextEvent.setText(new StringBuilder().append(formatter.format(cal.getTime())).append(": ").append(text).toString());
		}
		else {
			TVnextEvent.setText(resource.getString(R.string.button_no_next_event));
		}
		
        Button singleAlarm = findViewById(20);
		String singleAlarmTimeSet = utilities.loadPreferences(this,"singleAlarmTimeSet", "false");
		// Hour and minute are parsed even when no single alarm is set, so the stored values must
		// be numeric strings; %02d pads them, so 7 and 5 show as 07:05.
		int singleAlarmTimeHour = Integer.valueOf(utilities.loadPreferences(this,"singleAlarmTimeHour", "0"));
		int singleAlarmTimeMinute = Integer.valueOf(utilities.loadPreferences(this,"singleAlarmTimeMinute", "0"));
		if ("true".equals(singleAlarmTimeSet)) {
			singleAlarm.setText(resource.getString(R.string.button_single_alarm_set)+"  "+String.format("%02d",singleAlarmTimeHour)+":"+String.format("%02d",singleAlarmTimeMinute));
		} else {
			singleAlarm.setText(resource.getString(R.string.button_set_single_alarm));
		}
         
        // Only the row whose index equals AlarmDayOfWeek shows its on/off button; the default 7
        // matches none of rows 0–6, so then every on/off button is hidden.
        int selectedDay = Integer.valueOf(utilities.loadPreferences(this,"AlarmDayOfWeek", "7"));   
        
        for (int i=0; i<7; i++){
            Button alarm = findViewById(i);
            Button alarmActiveButton = findViewById(i+10);
            alarmSet = "true".equals(utilities.loadPreferences(this,"AlarmTimeSet" + Integer.toString(i), "false"));
            if (alarmSet){
                // The defaults 8 and 0 apply only when AlarmTimeSet is true but the time keys are
                // missing, which shows 08:00.
                int hour = Integer.valueOf(utilities.loadPreferences(this,"AlarmTimeHour" + Integer.toString(i), "8"));
                int minute = Integer.valueOf(utilities.loadPreferences(this, "AlarmTimeMinute" + Integer.toString(i), "0"));
                
                alarm.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
                
                if (selectedDay==i){
                    alarmActive =  "true".equals(utilities.loadPreferences(this,"AlarmTimeActive" + Integer.toString(i), "true"));
                    alarmActiveButton.setVisibility(View.VISIBLE);
                    
                    if (alarmActive)
                            alarmActiveButton.setText(R.string.button_alarm_active);
                        else
                            alarmActiveButton.setText(R.string.button_alarm_inactive);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space, so the time buttons
                    // stay aligned across rows.
                    alarmActiveButton.setVisibility(View.INVISIBLE);
                }
                      
            }
            else {
                alarmActiveButton.setVisibility(View.INVISIBLE);
                alarm.setText(R.string.button_alarm_not_set);
            }
        }
    }
	
	/**
	 * Redraws the whole screen on any key change, including the toggles written by onClick.
	 */
	private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            refreshActivity();
        }
    }
}
