/*
 * Binds a cursor of invitations to rows that show a formatted person name, an optional score, a
 * time slot, a location and an image. The constructor takes the score switch, the floor switch and
 * the time zone from the caller, and reads the score pattern string once. newView caches the row
 * views in a ViewHolder tag, and bindView fills them for each cursor row.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;

import java.util.Date;

public class InvitationsCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    /**
     * When true, each row shows its rating formatted through scorePattern.
     */
    private boolean scoreEnabled;
    private boolean showFloors;
    private String timeZone;
    private String scorePattern;

    public InvitationsCursorAdapter(Context context, Cursor c, boolean scoreEnabled, boolean showFloors, String timeZone) {
        super(context, c, true);
        this.scoreEnabled = scoreEnabled;
        this.showFloors = showFloors;
        this.timeZone = timeZone;
        inflater = LayoutInflater.from(context);
        scorePattern = context.getString(R.string.invite_score);
    }

    /**
     * Holds the row views found once in newView, so bindView avoids repeated findViewById calls.
     */
    private class ViewHolder {
        TextView title;
        TextView subTitle;
        TextView subTitle2;
        TextView score;
        ImageView image;
    }
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View v = inflater.inflate(R.layout.invitations_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.subTitle2 = (TextView) v.findViewById(R.id.sub_title_2);
        holder.score = (TextView) v.findViewById(R.id.score);
		holder.image = (ImageView) v.findViewById(R.id.image);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
        final int startDateIndex = cursor.getColumnIndex("startTime");
        final int endDateIndex = cursor.getColumnIndex("endTime");
        final int ratingIndex = cursor.getColumnIndex("rating");
        final int imageIndex = cursor.getColumnIndex("image");
        final int locationTitleIndex = cursor.getColumnIndex("localizedLocationTitle");
        final int floorTitleIndex = cursor.getColumnIndex("localizedFloorTitle");

        final int imageId = cursor.getInt(imageIndex);

        // The image tag keeps the last requested image id, so a recycled row reloads only when the
        // id changes. The old bitmap is cleared first.
        if (holder.image.getTag() == null || ((Integer) holder.image.getTag() != imageId)) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(imageId);
        }

		final String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
		final String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
		final String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));

        // With no last name, the full_name column is shown as is. Otherwise the title is "last,
        // insertion first": last X, insertion Y and first Z give "X, Y Z", and last X with only
        // first Z gives "X, Z".
        if (TextUtils.isEmpty(lastName)) {
            holder.title.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            StringBuilder title = new StringBuilder();
            title.append(lastName);

            // The comma is added only when something follows it, so a last name on its own shows
            // without a trailing comma.
            if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName))
                title.append(", ");

            if (!TextUtils.isEmpty(insertion))
                title.append(insertion).append(' ');

            if (!TextUtils.isEmpty(firstName))
                title.append(firstName);

            holder.title.setText(title.toString());
        }

        // This only makes the score view visible. With scoring off, this method leaves the view as
        // the layout set it.
        if (scoreEnabled) {
            holder.score.setText(String.format(scorePattern, cursor.getInt(ratingIndex)));
            holder.score.setVisibility(View.VISIBLE);
        }

        final String dirtyStartTime = cursor.getString(startDateIndex);
        final String dirtyEndTime = cursor.getString(endDateIndex);

        // Both times must parse. On any failure the subtitle is cleared and the exception
        // is only logged. The result looks like "date | start - end", with times formatted without
        // a time zone.
        try {
            final Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
            final Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);

            final String startDate = DateUtils.PROGRAMS_TO_DATE.format(pureStartTime);
            final String startTime = DateUtils.format(context, DateUtils.Type.SCHEDULE, pureStartTime, false, null, Global.currentLanguage);
            final String endTime = DateUtils.format(context, DateUtils.Type.SCHEDULE, pureEndTime, false, null, Global.currentLanguage);

            holder.subTitle.setText(String.format("%s | %s - %s", startDate, startTime, endTime));

        } catch (Exception e) {
            holder.subTitle.setText(null);
            e.printStackTrace();
        }

        // The second subtitle is hidden when there is no location. With floors on and a floor
        // title present it reads "floor, location"; otherwise it shows just the location.
        final String locationTitle = cursor.getString(locationTitleIndex);
        if (TextUtils.isEmpty(locationTitle)) {
            holder.subTitle2.setVisibility(View.GONE);
        } else {
            final String floorTitle = cursor.getString(floorTitleIndex);
            if (showFloors)
                holder.subTitle2.setText(TextUtils.isEmpty(floorTitle)? locationTitle : String.format("%s, %s", floorTitle, locationTitle));
            else
                holder.subTitle2.setText(locationTitle);

            holder.subTitle2.setVisibility(View.VISIBLE);
        }

	}
}
