/*
 * An expandable list of days, each with its program sessions. The group cursor starts as null.
 * CursorTreeAdapter asks getChildrenCursor for each group's programs, which are queried per day in
 * Global.currentLanguage. Group rows show a capitalised long date with an arrow that follows the
 * expanded state. Child rows show the program title and a formatted time range. The day formatter
 * keeps the language it was built with.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Days as groups, each opening onto the programs with sessions held that day. The group cursor,
 * set by the fragment, has one column: the day as "yyyy-MM-dd 00:00:00.000". A child row shows
 * the program's title and its "start - end" time; its id is the program id.
 */
public class ProgramSessionAdapter extends CursorTreeAdapter {

    /**
     * Projection for the children query. bindChildView reads three of these columns by name, and
     * _id serves as the child id.
     */
    private static final String[] CHILD_COLUMNS = {"_id", "localizedProgramsTitle", "startTime", "endTime"};

    private Context context;
    private LayoutInflater inflater;
    private SimpleDateFormat dayFormat;

    public ProgramSessionAdapter(Context context) {
        // With a null group cursor, no groups show until a cursor is set with setGroupCursor or
        // changeCursor.
        super(null, context, true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Uses the language current at construction; the pattern gives a full weekday name first,
        // then day, full month and year.
        this.dayFormat = new SimpleDateFormat("EEEE d MMMM yyyy", new Locale(Global.currentLanguage));
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Keeps only the date part before the time, the first ten characters, which programsForDay
        // takes as the day.
        String day = groupCursor.getString(0).substring(0, "yyyy-MM-dd".length());
        // The helper is released in finally so OpenHelperManager's count stays balanced even if
        // the query throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            return dbHelper.getPreparedQueries().programsForDay(Global.currentLanguage, 0, day, false, true, null, CHILD_COLUMNS);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * The day cursor has no _id column; a day's position is its id.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View v = inflater.inflate(R.layout.category_group_row, parent, false);
        // The shared category_group_row layout has an image slot that day rows do not use.
        v.findViewById(R.id.image).setVisibility(View.GONE);
        return v;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        TextView title = (TextView) view.findViewById(R.id.title);
        String value = cursor.getString(0);
        try {
            String day = dayFormat.format(DateUtils.parseSqlDate(value));
            // Upper-cases only the first character, because formatted weekday names can start in
            // lowercase in some languages.
            title.setText(day.substring(0, 1).toUpperCase() + day.substring(1));
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback shows the raw yyyy-MM-dd prefix, so the group keeps a label when
            // parsing or formatting fails.
            title.setText(value.substring(0, "yyyy-MM-dd".length()));
        }
        ((ImageView) view.findViewById(R.id.arrow)).setImageResource(isExpanded ? R.drawable.arrow_down : R.drawable.arrow_right);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        return inflater.inflate(R.layout.program_session_row, parent, false);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")));
        TextView time = (TextView) view.findViewById(R.id.sub_title);
        try {
            Date start = DateUtils.parseSqlDate(cursor.getString(cursor.getColumnIndex("startTime")));
            Date end = DateUtils.parseSqlDate(cursor.getString(cursor.getColumnIndex("endTime")));
            // Both ends use the SCHEDULE format in the current language and are joined as "start -
            // end".
            time.setText(String.format("%s - %s",
                    DateUtils.format(context, DateUtils.Type.SCHEDULE, start, false, null, Global.currentLanguage),
                    DateUtils.format(context, DateUtils.Type.SCHEDULE, end, false, null, Global.currentLanguage)));
            time.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any failure, such as an unparsable or missing time, hides the time line instead of
            // showing a partial range.
            time.setVisibility(View.GONE);
        }
    }
}
