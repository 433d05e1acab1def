/*
 * Binds schedule rows from a program cursor into list rows showing a title, a time-and-location
 * line, a speakers line, an invitation state for meeting rows and a favorite star. The constructor
 * reads column indices, configuration flags, colors and texts once. bindView fills each row from
 * the cursor and from two caches keyed by program id, and starts a background thread for any
 * speakers or location text that is not cached yet. Each thread posts its result to a Handler,
 * which applies and caches it only if the target view's tag still holds the same program id.
 * Tapping the star toggles the stored favorite flag and reports the program's start time to the
 * hosting context.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.InvitationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

/**
 * The context passed in must implement UpdateFragmentListener. Every cursor bound later must keep
 * the column layout of the constructor's cursor, because column indices are resolved only once.
 */
public class ScheduleCursorAdapter extends CursorAdapter {

    /**
     * Speaker text per program id. A stored empty string means the program has no speakers and
     * hides the line; a missing entry means the text has not been resolved yet.
     */
    private final SparseArrayCompat<String> speakersCache = new SparseArrayCompat<>();
    /**
     * Time range plus optional location per program id, filled only by subTitleHandler.
     */
    private final SparseArrayCompat<String> subTitleCache = new SparseArrayCompat<>();
    /**
     * Column positions are looked up once from the constructor's cursor and reused for every row.
     */
    private final int titleIndex;
    private final int startDateIndex;
    private final int endDateIndex;
    private final int idIndex;
    private final int favoriteIndex;
    private final int usedForMeetingsIndex;
    private final int generalIndex;
    private final int stateIndex;
    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private boolean isExternalFavoritesEnabled;
    private int favoriteActive;
    private int favoriteInactive;
    private String timeZone;
    private int invitationUnknownColor;
    private int invitationAcceptedColor;
    private int invitationDeclinedColor;
    private String invitationUnknownText;
    private String invitationAcceptedText;
    private String invitationDeclinedText;

    public ScheduleCursorAdapter(Context context, Cursor c) {
        // Passing true turns on auto-requery, so the adapter requeries when the cursor's content
        // changes.
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.context = context;
        titleIndex = c.getColumnIndex("localizedProgramsTitle");
        startDateIndex = c.getColumnIndex("startTime");
        endDateIndex = c.getColumnIndex("endTime");
        idIndex = c.getColumnIndex("_id");
        favoriteIndex = c.getColumnIndex("favorite");
        usedForMeetingsIndex = c.getColumnIndex("usedForMeetings");
        generalIndex = c.getColumnIndex("general");
        stateIndex = c.getColumnIndex("meeting_state");

        // The listener is the context itself, so the adapter cannot be built from a context that
        // cannot be told about favorite changes.
        if (context instanceof UpdateFragmentListener) {
            updateFragmentListener = (UpdateFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        // The helper is acquired and released as a pair, and the finally block releases it even if
        // a config read throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // When this flag is set, the star is hidden on every row.
            isExternalFavoritesEnabled = ConfigUnits.getBoolean(dbHelper,
                    "externalFavoritesEnabled");
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        invitationUnknownColor = context.getResources().getColor(R.color.invitation_pending);
        invitationAcceptedColor = context.getResources().getColor(R.color.invitation_accepted);
        invitationDeclinedColor = context.getResources().getColor(R.color.invitation_declined);

        invitationUnknownText = context.getString(R.string.invitation_pending);
        invitationAcceptedText = context.getString(R.string.invitation_accepted);
        invitationDeclinedText = context.getString(R.string.invitation_declined);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.schedule_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        v.setTag(holder);
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.subTitle2 = (TextView) v.findViewById(R.id.sub_title_2);
        holder.state = (TextView) v.findViewById(R.id.sub_title_3);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        // One listener serves all stars. It relies on bindView having set each shown star's id to
        // the program id and its tag to the holder.
        holder.favorite.setOnClickListener(onClickListener);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(titleIndex));
        String dirtyStartTime = cursor.getString(startDateIndex);
        String dirtyEndTime = cursor.getString(endDateIndex);
        int id = cursor.getInt(idIndex);
        // General programs and meeting rows never show a star; for other rows the
        // external-favorites flag decides.
        if (cursor.getInt(generalIndex) > 0 || cursor.getInt(usedForMeetingsIndex) > 0) {
            holder.favorite.setVisibility(View.GONE);
        } else {
            if (isExternalFavoritesEnabled) {
                holder.favorite.setVisibility(View.GONE);
            } else {
                holder.favorite.setVisibility(View.VISIBLE);
                holder.favorite.setTag(holder);
                // The star's view id doubles as the program id that onClickListener queries.
                holder.favorite.setId(id);
                holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
            }
        }
        // The tag is set before the cache lookup, so a resolver still running for this view's
        // previous program fails the handler's id check and its result is dropped.
        holder.subTitle2.setTag(id);
        String cachedData = speakersCache.get(id);
        if (cachedData != null) {
            // An empty cached string hides the line and clears leftover text from a recycled row.
            if (TextUtils.isEmpty(cachedData)) {
                holder.subTitle2.setVisibility(View.GONE);
                holder.subTitle2.setText(null);
            } else {
                holder.subTitle2.setVisibility(View.VISIBLE);
                holder.subTitle2.setText(cachedData);
            }
        } else {
            // On a cache miss the lookup runs off the UI thread and speakersHandler applies the
            // result later. Until then the view keeps whatever it showed before.
            new SmoothSpeakerResolver(holder.subTitle2, id).start();
        }
        String cachedSubTitleData = subTitleCache.get(id);
        holder.subTitle.setTag(id);
        if (cachedSubTitleData != null) {
            holder.subTitle.setText(cachedSubTitleData);
        } else {
            // If parsing or formatting throws, the trace is printed and the partial text is used.
            // Both dates are parsed before anything is appended, so the result is either empty or
            // ends after the start time and " - ".
            StringBuilder time = new StringBuilder();
            try {
                Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
                time.append(DateUtils.format(context,
                        DateUtils.Type.SCHEDULE,
                        pureStartTime,
                        false,
                        null,
                        Global.currentLanguage));
                time.append(" - ");
                time.append(DateUtils.format(context,
                        DateUtils.Type.SCHEDULE,
                        pureEndTime,
                        false,
                        null,
                        Global.currentLanguage));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The resolver is started even when the time text is empty or partial, so the location
            // can still appear.
            new SmoothSubTitleResolver(holder.subTitle, id, time.toString()).start();
        }
        // Only meeting rows read meeting_state. Enum valueOf throws for a null or unrecognised
        // name, and a constant outside the three cases keeps the previous text and color while the
        // view is still shown.
        if (cursor.getInt(usedForMeetingsIndex) > 0) {
            InvitationModel.State stateValue = InvitationModel.State.valueOf(cursor.getString(stateIndex));
            switch (stateValue) {
                case UNKNOWN:
                    holder.state.setText(invitationUnknownText);
                    holder.state.setTextColor(invitationUnknownColor);
                    break;
                case ACCEPTED:
                    holder.state.setText(invitationAcceptedText);
                    holder.state.setTextColor(invitationAcceptedColor);
                    break;
                case DECLINED:
                    holder.state.setText(invitationDeclinedText);
                    holder.state.setTextColor(invitationDeclinedColor);
                    break;
            }
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the last program loaded by a star click; it is overwritten on each click.
     */
    private ProgramModel model;

    /**
     * Runs on the UI thread. It loads the program by the star's id; for non-general programs it
     * flips the favorite flag, recolors the star at once, writes the row back and passes the start
     * time to updateListFragments.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                model = dbHelper.getProgramsDAO().queryForId(v.getId());
                if (!model.isGeneral()) {
                    boolean favorite = model.isFavorite();
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // The color comes from the old value negated: for example, favorite false
                    // gives favoriteActive, which matches the value saved next.
                    holder.favorite.setColor(!favorite ? favoriteActive : favoriteInactive);
                    model.setFavorite(!favorite);
                    dbHelper.getProgramsDAO().update(model);
                    updateFragmentListener.updateListFragments(model.getStartTime());
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Called from SmoothSpeakerResolver threads. Each call acquires and releases its own helper
     * reference.
     */
    private String getSpeakers(int id) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            return dbHelper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Returns the location name for a program in the current language. It is called from
     * SmoothSubTitleResolver threads with the same acquire/release pairing.
     */
    private String getLocation(int id) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            return dbHelper.getPreparedQueries().getLocationNameForSchedules(Global.currentLanguage, id);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Worker thread for one speakers lookup. It carries the target view and program id so the
     * handler can check whether the view was rebound.
     */
    private class SmoothSpeakerResolver extends Thread {

        private TextView tv;
        private int id;

        private SmoothSpeakerResolver(TextView tv, int id) {
            this.tv = tv;
            this.id = id;
        }

        @Override
        public void run() {
            // The message's what is the program id and serves as the cache key. Its obj packs the
            // view, the result and the id.
            speakersHandler.sendMessage(speakersHandler.obtainMessage(id, new Object[]{tv, getSpeakers(id), id}));
        }

    }

    /**
     * Created with no Looper argument during construction, so it uses the constructing thread's
     * Looper and handleMessage runs on that thread.
     */
    private final Handler speakersHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object[] obj = (Object[]) msg.obj;
            TextView tv = (TextView) obj[0];
            // Ignore results for views that have been rebound to another program
            if (obj[2].equals(tv.getTag())) {

                String s = (String) obj[1];
                if (TextUtils.isEmpty(s)) {
                    tv.setVisibility(View.GONE);
                    tv.setText(null);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(s);
                }
                // Results are cached only when the view still matches, so a result dropped for a
                // rebound view is fetched again on the next bind.
                speakersCache.put(msg.what, s);
            }
        }
    };


    private class SmoothSubTitleResolver extends Thread {

        private TextView tv;
        private int id;
        private String time;

        private SmoothSubTitleResolver(TextView tv, int id, String time) {
            this.tv = tv;
            this.id = id;
            this.time = time;
        }

        @Override
        public void run() {
            String location = getLocation(id);
            // Joins time and location with a comma: for example, time "A - B" and location "Hall"
            // give "A - B, Hall". With no location, the time alone is sent.
            subTitleHandler.sendMessage(subTitleHandler.obtainMessage(id,
                    new Object[]{tv, !TextUtils.isEmpty(location)
                            ? String.format("%s, %s", time, location)
                            : time, id}));
        }

    }

    private final Handler subTitleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object[] obj = (Object[]) msg.obj;
            TextView tv = (TextView) obj[0];
            // Same rebound check as speakersHandler. A matching result is shown and cached under
            // msg.what, the program id.
            if (obj[2].equals(tv.getTag())) {
                String s = (String) obj[1];
                tv.setText(s);
                subTitleCache.put(msg.what, s);
            }
        }
    };

    /**
     * Implemented by the hosting context. It receives the start time of a program whose favorite
     * flag changed.
     */
    public interface UpdateFragmentListener {
        public void updateListFragments(Date start);
    }

    /**
     * Child views of one row. The holder is stored as the row's tag and, for shown stars, as the
     * star's tag.
     */
    private class ViewHolder {
        TextView title;
        TextView subTitle;
        TextView subTitle2;
        TextView state;
        StarView favorite;
    }

}
