/*
 * Binds a cursor of global events and content pages to list rows that show a title, a date range,
 * an image and a favorite star. The constructor reads the image provider, the event time zone and
 * the two star colors from stored config once. bindView copies each row's id, code and content
 * type into a ViewHolder kept in the row's tag, and the two click listeners read that holder back.
 * A row click either restarts the splash screen for an event or opens a content page. A star click
 * flips the favorite flag in the database and asks the hosting activity to refresh its fragments.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.SplashActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.GlobalEventModel;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class GlobalEventsCursorAdapter extends CursorAdapter {

	private int favoriteActive;
	private int favoriteInactive;
	private LayoutInflater inflater;
	private String imageProvider;
	private String timeZone;
	private String title;
	/**
	 * Holds the last model loaded by a star click; only that listener uses it.
	 */
	private GlobalEventModel model;
	private Context context;
	/**
	 * The context cast to the listener interface. It is called after each favorite change so other
	 * lists can reload.
	 */
	private UpdateFragmentListener updateFragmentListener;

	public interface UpdateFragmentListener {
		public void updateFragments();
	}
	
	/**
	 * Caches the row views and the identity of the bound row. The click listeners rely on the id,
	 * code and type that bindView writes here.
	 */
	private class ViewHolder {
		TextView title;
		TextView subTitle;
		ImageView image;
		StarView favorite;
		int id;
		String code;
		GlobalEventModel.ContentType type;
	}
	
	public GlobalEventsCursorAdapter(Context context, Cursor c, String title) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.title = title;
        
        // The context must be the hosting activity and must implement UpdateFragmentListener; any
        // other context fails at once with IllegalArgumentException.
        if(!(context instanceof UpdateFragmentListener)) {
        	throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        
        updateFragmentListener = (UpdateFragmentListener) context;
        
		// The helper is fetched and released in try/finally, so OpenHelperManager's use count
		// stays balanced even when a config read throws.
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
				SQLiteDataHelper.class);
		try {
			imageProvider = ConfigUnits.getString(dbHelper, "api.image-provider-ex");
			timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
			favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View v = inflater.inflate(R.layout.event_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		// Listeners are attached once per inflated view and stay with it when the row is recycled.
		// For that reason the row data they need travels in the holder, not in the listener.
		v.setOnClickListener(onClickListener);
		holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.favorite = (StarView) v.findViewById(R.id.favorite);
		holder.favorite.setOnClickListener(onFavoriteClickListener);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final int idIndex = cursor.getColumnIndex("_id");
		final int favoriteIndex = cursor.getColumnIndex("favorite");
		final int eTitleIndex = cursor.getColumnIndex("e_title");
		final int eStartDateIndex = cursor.getColumnIndex("e_start");
		final int eEndDateIndex = cursor.getColumnIndex("e_end");
		final int eImageIndex = cursor.getColumnIndex("e_image");
		final int eCodeIndex = cursor.getColumnIndex("e_code");
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		
		{
			holder.title.setText(cursor.getString(eTitleIndex));

			final String dirtyStartTime = cursor.getString(eStartDateIndex);
			final String dirtyEndTime = cursor.getString(eEndDateIndex);
			final int imageId = cursor.getInt(eImageIndex);

			// Without a start time the subtitle is hidden. A parse or format error also hides it,
			// and the exception is only logged.
			if (!TextUtils.isEmpty(dirtyStartTime)) {
				try {
					final Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
					StringBuilder result = new StringBuilder();

					// The date text is lowercased and has every dot removed before it is compared
					// and shown.
					final String startDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(pureStartTime).toLowerCase().replaceAll("\\.", "");
					final String startTime = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, pureStartTime, true, timeZone, Global.currentLanguage);

					result.append(startDate).append(", ").append(startTime);

					if (!TextUtils.isEmpty(dirtyEndTime)) {
						final Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);

						final String endDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(pureEndTime).toLowerCase().replaceAll("\\.", "");
						final String endTime = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, pureEndTime, true, timeZone, Global.currentLanguage);

						// A same-day event reads "startDate, startTime - endTime". When the
						// formatted dates differ, the builder is replaced so only "startDate -
						// endDate" shows, and both times are dropped.
						result.append(" - ").append(endTime);

						if (!startDate.equals(endDate)) {
							result = new StringBuilder();
							result.append(startDate).append(" - ").append(endDate);
						}
					}

					holder.subTitle.setText(result.toString());
					holder.subTitle.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
					holder.subTitle.setVisibility(View.GONE);
				}
			} else {
				holder.subTitle.setVisibility(View.GONE);
			}

			// The image tag remembers the last image id requested for this recycled view, so a
			// reload happens only when the id changes. The bitmap is cleared first so the old
			// picture does not linger while the new one loads.
			if (holder.image.getTag() == null
					|| ((Integer) holder.image.getTag() != imageId)) {

				holder.image.setImageBitmap(null);

				// An id of -1 loads nothing and leaves the image empty, but -1 is still stored as
				// the tag.
				if (imageId != -1)
					AsyncImageLoader.displayImage(context, holder.image, imageId, null, null, imageProvider);

				holder.image.setTag(imageId);
			}
			
			holder.id = cursor.getInt(idIndex);
			holder.code = cursor.getString(eCodeIndex);
			// valueOf throws IllegalArgumentException for a type string that is not a ContentType
			// constant.
			holder.type = GlobalEventModel.ContentType.valueOf(cursor.getString(cursor.getColumnIndex("type")));
			holder.favorite.setTag(holder);
			// The star's view id carries the row's _id, which the star listener uses as the
			// database key.
			holder.favorite.setId(cursor.getInt(idIndex));
			holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
		}
	}
	
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			final ViewHolder holder = (ViewHolder) v.getTag();
		
			// An event restarts the splash activity with open_event set and finishes the current
			// activity, which needs the context to be a BaseActivity. Any other type opens a
			// content page whose id is the row's code parsed as an integer.
			if (holder.type == GlobalEventModel.ContentType.EVENT) {
				GlobalEventsCursorAdapter.this.context.startActivity(new Intent(GlobalEventsCursorAdapter.this.context, SplashActivity.class).putExtra("open_event", true));
				((BaseActivity)GlobalEventsCursorAdapter.this.context).finish();
			} else
				ActivityUnits.showContentPageById(GlobalEventsCursorAdapter.this.context, Integer.valueOf(holder.code), holder.title.getText().toString(), true, null);
		}
	};

	private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// The star color is set to the inverted old flag before the row is saved, so the
				// star changes at once. The fragments are then refreshed so they re-query.
				model = dbHelper.getGlobalEventsDAO().queryForId(v.getId());
				boolean favorite = model.isFavorite();
				((ViewHolder)v.getTag()).favorite.setColor(favorite ? favoriteInactive : favoriteActive);
				model.setFavorite(!favorite);
				dbHelper.getGlobalEventsDAO().update(model);
				updateFragmentListener.updateFragments();
			} finally {
				if (dbHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}

		}
	};
	
}
