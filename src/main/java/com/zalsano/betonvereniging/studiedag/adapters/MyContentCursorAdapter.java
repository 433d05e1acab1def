/*
 * Binds a cursor of saved content items to rows with a title, an icon and a remove button.
 * bindView stores each row's key, title and link in view tags. For PDF files it also shows either
 * a loading spinner or a downloaded/not-downloaded state. The remove listener deletes the item
 * through a background task, removes its local PDF and asks the hosting activity to refresh its
 * fragments.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.FilesLoadController;
import com.zalsano.betonvereniging.studiedag.tasks.AttachOrDeleteMyContentTask;
import com.zalsano.betonvereniging.studiedag.utils.FilesUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

public class MyContentCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private int interactiveColor;
	private Context context;
	private UpdateFragmentListener updateFragmentListener;
	
	public interface UpdateFragmentListener {
		public void updateFragments();
	}
	
	private class ViewHolder {
		TextView title;
		ImageView icon;
		ImageView remove;
	}
	
	public MyContentCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        inflater = LayoutInflater.from(context);
        
        // The context must implement UpdateFragmentListener, or construction fails with
        // IllegalArgumentException.
        if(!(context instanceof UpdateFragmentListener)) {
        	throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        
        updateFragmentListener = (UpdateFragmentListener) context;
        
        interactiveColor = LFUtils.getInteractiveColor(context);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View v = inflater.inflate(R.layout.my_content_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
        holder.icon = (ImageView) v.findViewById(R.id.icon);
        holder.remove = (ImageView) v.findViewById(R.id.btn_remove);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		final int titleIndex = cursor.getColumnIndex("title");
        final int idIndex = cursor.getColumnIndex("_id");
		final int urlIndex = cursor.getColumnIndex("url");
		final int fileUrlIndex = cursor.getColumnIndex("fileUrl");
		
		final String webUrl = cursor.getString(urlIndex);
		final String fileUrl = cursor.getString(fileUrlIndex);
        final int id = cursor.getInt(idIndex);

		holder.title.setText(cursor.getString(titleIndex));
		
		view.setId(R.id.my_content);
        //pdf files of my content are kept under id + 1000000
        view.setTag(R.id.id, 1000000 + id);
        // The remove button's tag carries the plain id without the offset, and the listener passes
        // it to the task.
        holder.remove.setTag(id);
        holder.remove.setOnClickListener(onClickListener);
        view.setTag(R.id.title, cursor.getString(titleIndex));
		// The link prefers the web url and falls back to the file url.
		view.setTag(R.id.link, !TextUtils.isEmpty(webUrl)? webUrl : fileUrl);
		
		// Both indicators are hidden first, because a recycled row may still show them from an
		// earlier PDF row. Only the PDF branch turns one back on.
		view.findViewById(R.id.fixed_state_indicator).setVisibility(View.GONE);
		view.findViewById(R.id.loading_state_indicator).setVisibility(View.GONE);
		
		final int icon;
		// A web url wins over a file, so a row with both gets the link icon and no indicators. A
		// file counts as a PDF when its url contains ".pdf" anywhere.
		if (!TextUtils.isEmpty(webUrl)) {
			icon = R.drawable.content_link;
		} else if (!TextUtils.isEmpty(fileUrl) && fileUrl.contains(".pdf")) {
			icon = R.drawable.content_file;
			
			View vFixedState = view.findViewById(R.id.fixed_state_indicator); 
			ProgressBar vLoading = ((ProgressBar)view.findViewById(R.id.loading_state_indicator)); 
			vLoading.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);
			
			// The same offset key is used here for the running-download check and below for the
			// file check, so both look at the same PDF.
			if (FilesLoadController.getInstance().isTaskInProgress(1000000 + id)){
				vFixedState.setVisibility(View.GONE);
				vLoading.setVisibility(View.VISIBLE);
			} else {
				vLoading.setVisibility(View.GONE);
				vFixedState.setVisibility(View.VISIBLE);
				// The indicator background level is 1 when the PDF is already on disk and 0 when
				// it is not.
				vFixedState.getBackground().setLevel(FilesUtils.isPdfFileExists(context, 1000000 + id) ? 1 : 0);
			}
		} else {
			icon = R.drawable.content_file;
		}
		
		view.findViewById(R.id.icon).setBackgroundResource(icon);
	}
	
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			final int id = (Integer) v.getTag();
			new AttachOrDeleteMyContentTask(context, id, false) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Only a true result removes the local copy and refreshes the fragments; a
					// false result leaves both as they are.
					if(result){
						//The pdf of a my content item is stored under id + 1000000
						//Check if the file for this id exists
						if (FilesUtils.isPdfFileExists(getContext(), id + 1000000)) {
			                //If so delete this file
							FilesUtils.deletePdfFile(getContext(), id + 1000000);
			            }
						updateFragmentListener.updateFragments();
					}
				}
			}.execute();
		}
	};
}
