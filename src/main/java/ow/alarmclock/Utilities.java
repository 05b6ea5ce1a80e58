/*
 * Schedules the app's three kinds of alarm with AlarmManager and keeps their state in the default
 * shared preferences, all as strings. The weekly alarm reads per-day times under keys suffixed 0
 * (Monday) to 6 (Sunday) and arms only the nearest enabled day. The single alarm reads one stored
 * time and weekday, and the calendar alarm scans event descriptions for a tag. Each kind uses its
 * own fixed request code, so setAlarm and cancelAlarm replace or remove one kind without touching
 * the others. Callers must save the preferences a scheduler reads before calling it.
 */
package ow.alarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {

    /**
     * Holds no state; every member is static, so the activities' instances only serve to call
     * them.
     */
    public Utilities() {
    }

    /**
     * Copies the first seven entries of the WeekDays resource to WeekDay0 to WeekDay6; the array
     * must hold at least seven entries or the loop throws.
     */
    public static void initialize(Context context){
        // initialize week days
        String[] weekDay = context.getResources().getStringArray(R.array.WeekDays);
        for (int i=0; i <= 6; i++) {
            savePreferences(context,"WeekDay"+Integer.toString(i),weekDay[i]);
        }
    }

    /**
     * Arms the weekly alarm for the nearest enabled day whose time is still ahead and records that
     * day in AlarmDayOfWeek, where "7" means none is pending. With no day marked AlarmTimeSet
     * "true", nothing is armed and AlarmDayOfWeek ends as "7".
     */
    public static void setAlarmWeek(Context context){

        // Request code for every weekly alarm; it differs from the single, calendar and test
        // codes, so these never replace each other.
        final int alarmWeek = 160119741;

        String alarmDay = loadPreferences(context,"AlarmDayOfWeek","7");
        // The pending weekly alarm is cancelled first, so disabling the last enabled day leaves no
        // alarm behind.
        if (!"7".equals(alarmDay)) {
            cancelAlarm(alarmWeek, context);
            savePreferences(context,"AlarmDayOfWeek","7");
        }

        // get actual time and actual day of week (monday = 0, sunday = 6)
        Calendar calendar = Calendar.getInstance();

        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so for Sunday 1 - 2 = -1, wrapped by
        // +7 to 6.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (dayOfWeek < 0) dayOfWeek = dayOfWeek + 7;

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // get alarm time for this day (monday = 0, sunday = 6)
        int alarmHour = Integer.valueOf(loadPreferences(context,"AlarmTimeHour" + Integer.toString(dayOfWeek),"0"));
        int alarmMinute = Integer.valueOf(loadPreferences(context,"AlarmTimeMinute" + Integer.toString(dayOfWeek),"0"));

        // && binds tighter than ||, so today counts only if its time is later than the current
        // hour and minute; an alarm at the current minute counts as passed.
        if ("true".equals(loadPreferences(context,"AlarmTimeSet" + Integer.toString(dayOfWeek),"false")) && (alarmHour == hour && alarmMinute > minute
                || alarmHour > hour)) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
            calendar.set(Calendar.MINUTE, alarmMinute);
            calendar.set(Calendar.SECOND, 0);
            savePreferences(context,"AlarmDayOfWeek",Integer.toString(dayOfWeek));
            setAlarm(calendar.getTimeInMillis(), alarmWeek, context);
        }
        else {

            // Set by the first enabled day found; later passes then do nothing, so the nearest day
            // wins.
            boolean stop = false;

            // i counts days ahead; i = 7 lands back on today, so a passed time on today is armed a
            // week later.
            for (int i = 1; i < 8; i++) {

                if (!stop) {
                    // day checked in this pass; dayOfWeek is shifted back a week once the end of the week is passed
                    int nextDay = dayOfWeek + i;
                    // Wraps once past Sunday: from Saturday (5), i = 2 gives 7, so dayOfWeek
                    // becomes -2 and nextDay 0, then i = 3 checks -2 + 3 = 1.
                    if (nextDay > 6) {
                        dayOfWeek = dayOfWeek - 7;
                        nextDay = 0;
                    }

                    if ("true".equals(loadPreferences(context, "AlarmTimeSet" + Integer.toString(nextDay), "false"))) {
                        alarmHour = Integer.valueOf(loadPreferences(context, "AlarmTimeHour" + Integer.toString(nextDay), "0"));
                        alarmMinute = Integer.valueOf(loadPreferences(context, "AlarmTimeMinute" + Integer.toString(nextDay), "0"));
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
                        calendar.set(Calendar.MINUTE, alarmMinute);
                        calendar.set(Calendar.SECOND, 0);
                        // Today's date at the alarm time, i calendar days later, so a clock
                        // change in between keeps the local time.
                        calendar.add(Calendar.DAY_OF_MONTH, i);
                        setAlarm(calendar.getTimeInMillis(), alarmWeek, context);
                        savePreferences(context, "AlarmDayOfWeek", Integer.toString(nextDay));
                        stop = true;
                    }
                }
            }
        }

    }

    /**
     * Re-arms the single alarm only while singleAlarmTimeSet is "true"; otherwise nothing is set
     * or cancelled. Example: stored day 2 (Monday) on a Friday (6) gives (2 - 6 + 7) % 7 = 3 days
     * ahead.
     */
    public static void setSingleAlarm(Context context){
        final int alarmSingle = 160119740;
        int hour = Integer.valueOf(loadPreferences(context,"singleAlarmTimeHour","0"));
        int minute = Integer.valueOf(loadPreferences(context,"singleAlarmTimeMinute","0"));
        int day = Integer.valueOf(loadPreferences(context,"singleAlarmTimeDay","0"));
        boolean set = "true".equals(loadPreferences(context,"singleAlarmTimeSet","false"));

        if (set) {
            Utilities.cancelAlarm(alarmSingle, context);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The stored day is a Calendar.DAY_OF_WEEK value: the next such day from today on, 0 to
            // 6 days ahead, whichever day the locale's week starts on.
            calendar.add(Calendar.DAY_OF_MONTH, (day - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            // Milliseconds keep the current value, which is why the check compares with now
            // floored to the minute: at 08:30:40 a stored 08:30 stays today, while 08:29 moves a
            // week on.
            calendar.set(Calendar.SECOND, 0);
            // A time before the current minute has passed on that day, so it rings a week later.
            if (calendar.getTimeInMillis() < System.currentTimeMillis() / 60000 * 60000) calendar.add(Calendar.DAY_OF_MONTH, 7);
            long alarmTime = calendar.getTimeInMillis();
            setAlarm(alarmTime, alarmSingle, context);
        }
    }

    /**
     * Arms an exact wake-up broadcast to AlarmReceiver at alarmTime in epoch milliseconds,
     * carrying the code as requestCode. FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with
     * the same code, so only the latest alarm per code stays live; a past time is delivered at
     * once.
     */
    public static void setAlarm(long alarmTime, int code, Context context){

        final int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        Intent   StartAlarmIntent = new Intent(context, AlarmReceiver.class);
                 StartAlarmIntent.putExtra("requestCode", code);
        PendingIntent StartAlarmPendingIntent = PendingIntent.getBroadcast(context, code, StartAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
             AlarmManager am =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
                    // RTC_WAKEUP is a wall-clock time that wakes the device. From KitKat on, set()
                    // may be deferred, so setExact is used there.
                    am.setExact(AlarmManager.RTC_WAKEUP, alarmTime, StartAlarmPendingIntent);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, alarmTime, StartAlarmPendingIntent);
                }}

    /**
     * Rebuilds a matching PendingIntent, same receiver and request code (extras play no part in
     * the match), so the alarm that setAlarm armed under that code is removed.
     */
    public static void cancelAlarm(int code, Context context) {

        Intent   StartAlarmIntent = new Intent(context, AlarmReceiver.class);
                   StartAlarmIntent.putExtra("requestCode", code);
        PendingIntent StartAlarmPendingIntent = PendingIntent.getBroadcast(context, code, StartAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        am.cancel(StartAlarmPendingIntent);
        }

    /**
     * Arms an alarm for the earliest tag-derived time among event instances from now to 186 days
     * ahead, saving title, time, event id and reminder label under nextEvent* keys. With none
     * found it sets nextEventSet to "false" and cancels.
     */
    public static void setCalendarAlarm(Context context) {

        final int ALARM_RQST_CODE = 160119742;

        // Run query
        Cursor cur;

        long alarmId = 0;
        long alarmTime = 0;

        boolean found = false;
        boolean reminder = false;

        String alarmTitle = "";
        String alarmReminder = "";

        // This order fixes the cursor indices 0 to 3 read in the loop.
        String[] INSTANCE_PROJECTION = new String[] {
                CalendarContract.Instances.EVENT_ID,      // 0
                CalendarContract.Instances.BEGIN,         // 1
                CalendarContract.Instances.TITLE,         // 2
                CalendarContract.Instances.DESCRIPTION    // 3
        };
        
        ContentResolver cr = context.getContentResolver();

        // Specify the date range you want to search for recurring
        // event instances

        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                    // The Instances URI takes range start and end in epoch milliseconds as two
                    // appended segments, start first.
                    ContentUris.appendId(builder, now);
        
        // read 186 days ahead
        long stopDate = now + 186*24*60*60*1000L;
                    // The L makes the last product long: 186 days is 16,070,400,000 ms, beyond int
                    // range.
                    ContentUris.appendId(builder, stopDate);

        cur = cr.query(builder.build(), INSTANCE_PROJECTION,null,null,null);

        // Bound for the search, lowered to each better candidate.
        long currentEvent = stopDate;
        // Milliseconds per unit; each reminder match sets it, as group 3 is only min, h or d.
        long factor = 1;

        String alarmTag = loadPreferences(context,"prefHashTag","#alarm");
        
        // check all events for alarm tag; the cursor is closed however the loop ends
        try {
            while (cur.moveToNext()) {
                long eventID = cur.getLong(0);
                long begin = cur.getLong(1);
                String title = cur.getString(2);
                String description = cur.getString(3);
                if (description == null) description = "";
            
                // Matches either a reminder such as "#alarm_30min" or the bare tag. Group 2 is the
                // number and group 3 the unit. prefHashTag is quoted, so it matches as literal
                // text.
                String regexp = "("+Pattern.quote(alarmTag)+"[_](\\d+)((min|h|d))|"+Pattern.quote(alarmTag)+")";
            
                Pattern pattern = Pattern.compile(regexp);
                Matcher match = pattern.matcher(description);

                int tagCount = 0;
                while (match.find() && tagCount < 20) {

                    tagCount++;

                    long alarmTimeA = begin; // #alarm

                    // For the bare tag group 1 is exactly the tag. The reminder form is tried
                    // first, so "#alarm_30min" is a reminder, while "#alarm_" without digits
                    // matches only the bare tag.
                    if (!alarmTag.equals(match.group(1))) {
                        if ("min".equals(match.group(3))) factor = 60000;
                        if ("h".equals(match.group(3))) factor = 3600000;
                        if ("d".equals(match.group(3))) factor = 86400000;

                        // Example: begin 10:00 with "#alarm_2h" gives 10:00 - 2 * 3600000 ms =
                        // 08:00.
                        alarmTimeA = begin - Long.valueOf(match.group(2)) * factor; // reminder
                    }

                    // Only times after now and before the best so far count; ties keep the first
                    // instance read, and a passed reminder is skipped even if its event is ahead.
                    boolean nextAlarm = alarmTimeA < currentEvent && alarmTimeA > now;
                    if (nextAlarm) {
                        found = true;
                        currentEvent = alarmTimeA; // for finding next alarm
                        alarmTime = alarmTimeA;    // for setting next alarm
                        alarmTitle = title;
                        alarmId = eventID;

                        // Told apart by time, not form: "#alarm_0min" equals begin and so gets no
                        // label; "#alarm_30min" gets "(-30min)".
                        if (alarmTimeA == begin) {
                            reminder = false;
                        } else {
                            reminder = true;
                            alarmReminder = "(-" + match.group(2) +match.group(3) +")";
                        }
                    }
                }
            }
        } finally {
            cur.close();
        }

        if (found) {
            savePreferences(context,"nextEventTitle",alarmTitle);
            savePreferences(context,"nextEventTime",Long.toString(alarmTime));
            savePreferences(context,"nextEventSet","true");
            savePreferences(context,"nextEventId",Long.toString(alarmId));
            if (reminder) {
                savePreferences(context, "nextEventReminder", alarmReminder);
            }
            else {
                savePreferences(context, "nextEventReminder","");
            }

            setAlarm(alarmTime,ALARM_RQST_CODE,context);
        }
        else {
            savePreferences(context,"nextEventSet","false");
            cancelAlarm(ALARM_RQST_CODE,context);
        }

    }

     /**
      * commit writes synchronously; its result is ignored.
      */
     public static void savePreferences(Context context, String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Callers parse numbers with Integer.valueOf, which reads zero-padded minutes such as "05" as
     * 5.
     */
    public static String loadPreferences(Context context, String key, String defaultValue) {
        SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(key, defaultValue);
    }
}
