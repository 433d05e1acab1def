/*
 * Binds bucket rows from a cursor. Every row shows its title. In COMPLETED mode it also shows the
 * achieved date, formatted in the given time zone; in other modes it shows a status icon. Each row
 * has a remove button, shown only for the user's own buckets, whose view id holds the row's _ID.
 * One shared click listener sends that id to NetworkingUtils.deleteBucketListItem, then asks the
 * hosting context to refresh its fragments.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.fragments.BucketsFragment;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateFragmentsInterface;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateInterface;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;

import java.util.Date;

public class BucketCursorAdapter extends CursorAdapter{
	
	private LayoutInflater inflater;
	private BucketsFragment.Mode mode = BucketsFragment.Mode.ON_GOING;
	private Context context;
	private boolean isMyBuckets;
	private UpdateFragmentsInterface updateFragmentsInterface;
	private String timeZone;

	public BucketCursorAdapter(Context context, Cursor c, BucketsFragment.Mode mode, String timeZone, boolean isMyBuckets) {
		// The true flag makes CursorAdapter requery when the cursor reports a content change.
		super(context, c, true);
		this.mode = mode;
		inflater = LayoutInflater.from(context);
		this.timeZone = timeZone;
		this.isMyBuckets = isMyBuckets;
		this.context = context;
		// The context is checked once, here, so the delete callback can use
		// updateFragmentsInterface without a null check.
		if (context instanceof UpdateFragmentsInterface)
			this.updateFragmentsInterface = (UpdateFragmentsInterface) context;
		else throw new IllegalArgumentException("Activity must implement UpdateFragmentsInterface interface");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.bucket_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.achievedDate = (TextView) v.findViewById(R.id.sub_title);
		holder.status = (ImageView) v.findViewById(R.id.status);
		holder.remove = (ImageView) v.findViewById(R.id.btn_remove);
		// All rows share one listener, which tells rows apart only by the button's view id set in
		// bindView.
		holder.remove.setOnClickListener(onClickListener);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) v.getTag();
		int colIndex = cursor.getColumnIndex(BaseColumns._ID);
		
		holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));

		// Each branch sets only its own view's visibility. On a recycled row, the other view keeps
		// whatever the layout or an earlier bind left.
		if (mode == BucketsFragment.Mode.COMPLETED){
			// On a parse or format failure the date view is cleared and hidden.
			try {
				Date date = DateUtils.parseSqlDate(cursor.getString(cursor.getColumnIndex("achievedDate")));
				holder.achievedDate.setText(DateUtils.getBucketWithTimeZone(timeZone).format(date));
				holder.achievedDate.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				holder.achievedDate.setText("");
				holder.achievedDate.setVisibility(View.GONE);
			}
		} else {
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			// The status value becomes the background drawable's level, so a status of 2 shows
			// what that drawable draws at level 2.
			holder.status.getBackground().setLevel(status);
			holder.status.setVisibility(View.VISIBLE);
		}
		holder.remove.setTag(holder);
		// the remove button carries the row id for the click listener
		holder.remove.setId(cursor.getInt(colIndex));
		holder.remove.setVisibility(isMyBuckets ? View.VISIBLE : View.GONE);
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// deleteBucketListItem receives the id, and its update callback tells the activity to
			// refresh every fragment showing buckets.
			NetworkingUtils.deleteBucketListItem(context, v.getId(), new UpdateInterface() {
				
				@Override
				public void update() {
					updateFragmentsInterface.updateFragments();
				}
			});
		}
	};
	
	/**
	 * Holds the row's view lookups, made once in newView and reused on each bind.
	 */
	private class ViewHolder{
		TextView title;
		TextView achievedDate;
		ImageView status;
		ImageView remove;
		
	}

}
