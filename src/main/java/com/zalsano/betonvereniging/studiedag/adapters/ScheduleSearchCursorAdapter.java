/*
 * Binds search results from a program cursor into rows showing a date-and-time line, the program
 * title, an image and a favorite star. The constructor reads configuration and star colors once.
 * Each bind looks up column indices from the cursor it receives, formats the date line, sets up
 * the star and reloads the image only when the row's image id has changed. Tapping a star toggles
 * and stores the program's favorite flag and passes its start time to the hosting context's
 * updateSearchFragment.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The context must implement this class's own UpdateFragmentListener, which is separate from the
 * one in ScheduleCursorAdapter.
 */
public class ScheduleSearchCursorAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private boolean isExternalFavoritesEnabled;
    private int favoriteActive;
    private int favoriteInactive;
    private String timeZone;

    public ScheduleSearchCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.context = context;

        if (context instanceof UpdateFragmentListener) {
            updateFragmentListener = (UpdateFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        // The helper is acquired and released as a pair, and the finally block releases it even if
        // a config read throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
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
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.schedule_search_list_row, parent, false);
        ScheduleSearchCursorAdapter.ViewHolder holder = new ScheduleSearchCursorAdapter.ViewHolder();
        v.setTag(holder);
        // The date line goes into the layout's title view and the program title into its sub_title
        // view.
        holder.date = (TextView) v.findViewById(R.id.title);
        holder.title = (TextView) v.findViewById(R.id.sub_title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        // Shared listener. It relies on bindView setting each shown star's id to the program id
        // and its tag to the holder.
        holder.favorite.setOnClickListener(onClickListener);
        return v;
    }

    /**
     * Day, start time and end time: for example, day "D", start "S" and end "E" give "D | S - E".
     */
    private static final String DATE_PATTERN = "%s | %s - %s";

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Indices are resolved by name on every bind, so each cursor is read by its own column
        // layout, at the cost of one lookup per column per row.
        int titleIndex = cursor.getColumnIndex("localizedProgramsTitle");
        int startDateIndex = cursor.getColumnIndex("startTime");
        int endDateIndex = cursor.getColumnIndex("endTime");
        int idIndex = cursor.getColumnIndex("_id");
        int favoriteIndex = cursor.getColumnIndex("favorite");
        int generalIndex = cursor.getColumnIndex("general");
        int imageIndex = cursor.getColumnIndex("image");

        ScheduleSearchCursorAdapter.ViewHolder holder = (ScheduleSearchCursorAdapter.ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(titleIndex));
        String dirtyStartTime = cursor.getString(startDateIndex);
        String dirtyEndTime = cursor.getString(endDateIndex);
        // If parsing or formatting throws, the exception is logged and the date line is cleared
        // for this bind.
        try {
            Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
            Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
            // The day part uses the full month name in the current language's locale and is
            // lowercased.
            holder.date.setText(String.format(DATE_PATTERN,
                    new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage)).format(pureStartTime).toLowerCase(),
                    DateUtils.format(context,
                            DateUtils.Type.SCHEDULE,
                            pureStartTime,
                            false,
                            null,
                            Global.currentLanguage),
                    DateUtils.format(context,
                            DateUtils.Type.SCHEDULE,
                            pureEndTime,
                            false,
                            null,
                            Global.currentLanguage)));
        } catch (Exception e) {
            e.printStackTrace();
            holder.date.setText("");
        }
        int id = cursor.getInt(idIndex);
        // The star is hidden for general programs, and for every row when favorites are external.
        // Unlike the schedule list, there is no meeting check here.
        if (cursor.getInt(generalIndex) > 0) {
            holder.favorite.setVisibility(View.GONE);
        } else {
            if (isExternalFavoritesEnabled) {
                holder.favorite.setVisibility(View.GONE);
            } else {
                holder.favorite.setVisibility(View.VISIBLE);
                holder.favorite.setTag(holder);
                // The star's view id carries the program id that onClickListener queries.
                holder.favorite.setId(id);
                holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
            }
        }
        int imageId = cursor.getInt(imageIndex);
        // Reload the image only when the recycled view shows a different one
        if (holder.image.getTag() == null || ((Integer) holder.image.getTag()) != imageId) {
            // Clearing first keeps a recycled row from showing the previous image while the new
            // one loads.
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(imageId);
        }
    }

    /**
     * Holds the last program loaded by a star click; it is overwritten on each click.
     */
    private ProgramModel model;

    /**
     * Loads the program by the star's id. For non-general programs it flips the favorite flag,
     * recolors the star from the old value, writes the row back and reports the start time.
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
                    holder.favorite.setColor(!favorite ? favoriteActive : favoriteInactive);
                    model.setFavorite(!favorite);
                    dbHelper.getProgramsDAO().update(model);
                    updateFragmentListener.updateSearchFragment(model.getStartTime());
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Implemented by the hosting context. It receives the start time of a program whose favorite
     * flag changed in search results.
     */
    public interface UpdateFragmentListener {
        public void updateSearchFragment(Date start);
    }

    /**
     * Child views of one search row. The holder is stored as the row's tag and, for shown stars,
     * as the star's tag.
     */
    private class ViewHolder {
        TextView title;
        TextView date;
        ImageView image;
        StarView favorite;

    }
}
