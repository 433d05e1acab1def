package com.zalsano.betonvereniging.studiedag.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalsano.betonvereniging.studiedag.R;

import java.util.Date;

/**
 * Hands a session (title, description, location, startDate, endDate and timeZone extras) to the
 * phone's calendar as a new event and closes. The calendar shows the event for the user to save.
 */
public class CreateEventInGoogleCalendarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        Date startDate = (Date) data.getSerializableExtra("startDate");
        Date endDate = (Date) data.getSerializableExtra("endDate");
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, data.getStringExtra("title"));
        if (data.hasExtra("description")) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, data.getStringExtra("description"));
        }
        if (data.hasExtra("location")) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, data.getStringExtra("location"));
        }
        // The dates are instants, so the time zone only tells the calendar how to show them.
        if (startDate != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
        }
        if (endDate != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
        }
        String timeZone = data.getStringExtra("timeZone");
        if (!TextUtils.isEmpty(timeZone)) {
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
