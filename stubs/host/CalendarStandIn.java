/*
 * Stand-in for the Android system's calendar provider (authority com.android.calendar), which
 * Robolectric lacks. It keeps the events inserted through CalendarContract.Events in memory and
 * answers the Instances range query; it is no part of the app.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class CalendarStandIn extends ContentProvider {

    private final List<ContentValues> events = new ArrayList<>();

    /** Registers the stand-in under the calendar's authority, as the device has it. */
    public static CalendarStandIn install() {
        return Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues event = new ContentValues(values);
        event.put(CalendarContract.Events._ID, (long) events.size() + 1);
        events.add(event);
        // Like the real provider, every change is announced on the calendar's content URI. Robolectric
        // registers manifest receivers without their data filters, so the receivers that the
        // manifest matches are resolved and reached by name, as Android delivers it.
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI);
        for (ResolveInfo receiver : getContext().getPackageManager().queryBroadcastReceivers(changed, 0))
            getContext().sendBroadcast(new Intent(changed).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, events.size());
    }

    /** Instances: content://com.android.calendar/instances/when/BEGIN/END, one row per event in the range. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        long begin = Long.parseLong(path.get(path.size() - 2));
        long end = Long.parseLong(path.get(path.size() - 1));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues event : events) {
            long start = event.getAsLong(CalendarContract.Events.DTSTART);
            // Only DTSTART is compared, with both ends inclusive, and selection, arguments and
            // sort order are ignored; the real Instances table also expands recurring events into
            // their instances.
            if (start < begin || start > end) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case CalendarContract.Instances.EVENT_ID: row[i] = event.getAsLong(CalendarContract.Events._ID); break;
                    case CalendarContract.Instances.BEGIN: row[i] = start; break;
                    default: row[i] = event.get(projection[i]);
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
