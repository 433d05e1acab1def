package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.SpinnerWheelAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.relations.MeetingNotAvailable;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.SendInviteTask;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.spinnerwheel.WheelVerticalView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Invitation of one networking user to a meeting: a subject and a message, a time on one of the
 * event's days and, when the event has meeting places, a floor and one of its meeting locations.
 * The times at which the current user already has a meeting (GetMeetingsNotAvailableTask stores
 * them) are listed and not offered. The time wheel starts at "no time"; the server refuses an
 * invitation without one, and SendInviteTask shows its message. A sent invitation closes the
 * dialog.
 */
public class SendInviteDialog extends Dialog {

    /**
     * Meetings are planned from the first to the last hour of the event's days.
     */
    private static final int FIRST_HOUR = 9;
    private static final int LAST_HOUR = 17;

    private Context activity;
    private int invitedUserId;
    private int slotMinutes;
    private List<Date> slotStarts = new ArrayList<>();
    private int[] floorIds;
    private int[] locationIds;

    private WheelVerticalView timeWheel;
    private WheelVerticalView floorWheel;
    private WheelVerticalView locationWheel;

    /**
     * The context must be a BaseActivity; show() here triggers onCreate.
     */
    public SendInviteDialog(Context context, int invitedUserId) {
        super(context);
        activity = context;
        this.invitedUserId = invitedUserId;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_invite_dialog);
        timeWheel = (WheelVerticalView) findViewById(R.id.time);
        floorWheel = (WheelVerticalView) findViewById(R.id.floor);
        locationWheel = (WheelVerticalView) findViewById(R.id.location);

        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            ((TextView) findViewById(R.id.title)).setText(getContext().getString(R.string.invite_for,
                    helper.getMMUserDAO().queryForId(invitedUserId).getCurrentName(true)));
            int currentUserId = NetworkingUtils.getCurrentUserId();
            String notAvailable = helper.getPreparedQueries().getNotAvailableMeetingTimeForUser(currentUserId);
            if (!TextUtils.isEmpty(notAvailable)) {
                TextView notAvailableView = (TextView) findViewById(R.id.not_available);
                notAvailableView.setText(getContext().getString(R.string.invite_not_available, notAvailable));
                notAvailableView.setVisibility(View.VISIBLE);
            }
            timeWheel.setViewAdapter(new SpinnerWheelAdapter(getContext(),
                    getFreeTimes(helper, helper.getMeetingNotAvailableDao().queryForEq("userId", currentUserId))));

            if (helper.getPreparedQueries().haveLocationsForMeetings(Global.currentLanguage)) {
                Cursor floors = helper.getPreparedQueries().getFloorsForMeetings(Global.currentLanguage,
                        "F._id", "localizedFloorTitle");
                floorIds = new int[floors.getCount()];
                floorWheel.setViewAdapter(new SpinnerWheelAdapter(getContext(), readTitles(floors, floorIds)));
                floorWheel.addChangingListener(new WheelVerticalView.OnWheelChangedListener() {
                    @Override
                    public void onChanged(WheelVerticalView wheel, int oldValue, int newValue) {
                        showLocations(floorIds[newValue]);
                    }
                });
                floorWheel.setVisibility(View.VISIBLE);
                locationWheel.setVisibility(View.VISIBLE);
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        if (floorIds != null) {
            showLocations(floorIds[0]);
        }
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * "No time" and then every slot of the calendar's time scale on the event's days at which the
     * current user has no meeting, as "day | start - end". slotStarts gets the slots' starts, null
     * for "no time".
     */
    private String[] getFreeTimes(SQLiteDataHelper helper, List<MeetingNotAvailable> taken) {
        slotMinutes = ConfigUnits.getInt(helper, "calendarInitialTimeScale");
        if (slotMinutes <= 0) {
            slotMinutes = 60;
        }
        List<String> times = new ArrayList<>();
        times.add(getContext().getString(R.string.invite_no_time));
        slotStarts.add(null);
        Date eventEnd = ConfigUnits.getEventEnd(helper);
        Calendar day = Calendar.getInstance();
        day.setTime(ConfigUnits.getEventStart(helper));
        for (; !day.getTime().after(eventEnd); day.add(Calendar.DAY_OF_MONTH, 1)) {
            Calendar end = (Calendar) day.clone();
            end.set(Calendar.HOUR_OF_DAY, FIRST_HOUR);
            end.add(Calendar.MINUTE, slotMinutes);
            Calendar last = (Calendar) day.clone();
            last.set(Calendar.HOUR_OF_DAY, LAST_HOUR);
            for (; !end.after(last); end.add(Calendar.MINUTE, slotMinutes)) {
                Date start = new Date(end.getTimeInMillis() - slotMinutes * 60000L);
                if (isFree(start, end.getTime(), taken)) {
                    slotStarts.add(start);
                    times.add(String.format("%s | %s - %s", DateUtils.PROGRAMS_TO_DATE.format(start),
                            DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, start, false, null, Global.currentLanguage),
                            DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, end.getTime(), false, null, Global.currentLanguage)));
                }
            }
        }
        return times.toArray(new String[times.size()]);
    }

    private static boolean isFree(Date start, Date end, List<MeetingNotAvailable> taken) {
        for (MeetingNotAvailable meeting : taken) {
            if (start.before(meeting.getEndTime()) && meeting.getStartTime().before(end)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the location wheel with the meeting locations of the floor. Runs after onCreate has
     * released its helper, so it takes its own.
     */
    private void showLocations(int floorId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            Cursor locations = helper.getPreparedQueries().getLocationsForMeetings(Global.currentLanguage, floorId,
                    "L._id", "localizedLocationTitle");
            locationIds = new int[locations.getCount()];
            locationWheel.setViewAdapter(new SpinnerWheelAdapter(getContext(), readTitles(locations, locationIds)));
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * The titles of the cursor's rows (id first, title second), their ids put in ids; the cursor
     * is closed.
     */
    private static String[] readTitles(Cursor cursor, int[] ids) {
        try {
            String[] titles = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                ids[cursor.getPosition()] = cursor.getInt(0);
                titles[cursor.getPosition()] = cursor.getString(1);
            }
            return titles;
        } finally {
            cursor.close();
        }
    }

    private void send() {
        if (!Network.isNetworkAvailable(getContext())) {
            CancelableSnackBar.make(getWindow().getDecorView(), getContext(), getContext().getString(R.string.network_unavailable), -1).show();
            return;
        }
        Date start = slotStarts.get(timeWheel.getCurrentItem());
        String from = start == null ? null : DateUtils.PROGRAMS.format(start);
        String till = start == null ? null : DateUtils.PROGRAMS.format(new Date(start.getTime() + slotMinutes * 60000L));
        int locationId = locationIds != null ? locationIds[locationWheel.getCurrentItem()] : -1;
        new SendInviteTask(getContext(),
                ((EditText) findViewById(R.id.subject)).getText().toString(),
                ((EditText) findViewById(R.id.description)).getText().toString(),
                from, till, new int[]{invitedUserId}, locationId) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    dismiss();
                    CancelableSnackBar.make(null, activity, R.string.send_invite_success, -1).show();
                }
            }
        }.execute();
    }
}
