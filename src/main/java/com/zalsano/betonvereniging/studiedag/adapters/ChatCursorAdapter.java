/*
 * Binds chat messages into rows that each have a text bubble, two triangle pointers and two
 * spacers. When author_id equals the other user's id, the left triangle and right spacer show and
 * the bubble uses the colour passed in. Otherwise the right triangle and left spacer show and the
 * bubble uses R.color.networking_chat. The "created" millisecond timestamp is formatted with
 * DateUtils as a CHAT date in the given time zone and current language.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.widgets.TriangleView;

import java.util.Date;
import java.util.Locale;

public class ChatCursorAdapter extends CursorAdapter {
	
	private int colorRight, colorLeft, otherUserId;
	private LayoutInflater inflater;
	private String timeZone;

	public ChatCursorAdapter(Context context, int userId, int color, String timeZone, Cursor c) {
		super(context, c, true);
		inflater = LayoutInflater.from(context);
		otherUserId = userId;
		colorLeft = color;
		// Messages from any author other than otherUserId get this colour.
		colorRight = context.getResources().getColor(R.color.networking_chat);
		this.timeZone = timeZone;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.networking_chat_row, parent, false);
		ViewHolder holde = new ViewHolder();
		holde.left = (TriangleView) v.findViewById(R.id.triangle_left);
		holde.text = (TextView) v.findViewById(R.id.networking_row_text);
		holde.date = (TextView) v.findViewById(R.id.networking_row_date);
		holde.right = (TriangleView) v.findViewById(R.id.triangle_right);
		holde.spaceLeft = v.findViewById(R.id.space_left);
		holde.spaceRight = v.findViewById(R.id.space_right);
		
		// Triangle colours never change per row, so they are set once when the view is created.
		holde.left.setPaintColor(colorLeft);
		holde.right.setPaintColor(colorRight);
		
		v.setTag(holde);
		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		ViewHolder holde = (ViewHolder) v.getTag();
		holde.text.setText(cursor.getString(cursor.getColumnIndex("text")));
		Date date = new Date(cursor.getLong(cursor.getColumnIndex("created")));
		// The formatted date is lowercased and every dot is removed, so a string such as "Mon.
		// 10:30" becomes "mon 10:30".
		holde.date.setText(DateUtils.format(context, DateUtils.Type.CHAT, date, true, timeZone, Global.currentLanguage).toLowerCase(Locale.getDefault()).replaceAll("\\.", ""));
		
		// messages of the other user are shown on the left
		boolean isOtherUserId = (cursor.getLong(cursor.getColumnIndex("author_id")) == otherUserId);
		((View) holde.left.getParent()).setVisibility(isOtherUserId ? View.VISIBLE : View.INVISIBLE);
		((View) holde.right.getParent()).setVisibility(isOtherUserId ? View.INVISIBLE : View.VISIBLE);
		// The triangles' parents use INVISIBLE and keep their space, while the spacers use GONE
		// and vanish; the visible spacer pushes the bubble to one side.
		holde.spaceLeft.setVisibility(isOtherUserId ? View.GONE : View.VISIBLE);
		holde.spaceRight.setVisibility(isOtherUserId ? View.VISIBLE : View.GONE);
		((View) holde.text.getParent()).setBackgroundColor(isOtherUserId ? colorLeft : colorRight);
	}
	
	/**
	 * Static holder with views looked up once per inflated row.
	 */
	static class ViewHolder{
		TextView text;
		TextView date;
		TriangleView left;
		TriangleView right;
		View spaceLeft;
		View spaceRight;
	}

}
