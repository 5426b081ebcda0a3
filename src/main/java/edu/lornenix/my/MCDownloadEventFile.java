package edu.lornenix.my;

import android.content.Intent;
import android.provider.CalendarContract;

import org.json.JSONObject;

// Opens the calendar's insert screen filled with an event or fitness class from the events feed.
public class MCDownloadEventFile extends MCDownloadFile {

    public MCDownloadEventFile(MCActivity activity) {
        super(activity, true, true);
    }

    @Override
    protected void onPostExecute(JSONObject event) {
        super.onPostExecute(event);
        if (event == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, event.optString("title"));
        // begin and end are milliseconds since the epoch
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.optLong("begin"));
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.optLong("end"));
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.optBoolean("allDay"));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.optString("location"));
        intent.putExtra(CalendarContract.Events.DESCRIPTION, event.optString("description"));
        context.startActivity(intent);
    }
}
