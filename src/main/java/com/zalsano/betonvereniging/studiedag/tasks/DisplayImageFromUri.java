/*
 * Loads an image from a Uri resized to maxWidth and shows it in an ImageView, with an optional
 * progress bar shown from construction until the task ends. Resizing happens in doInBackground,
 * while orientation correction is applied in onPostExecute on the UI thread, unlike
 * DisplayImageFromFile, which does both in the background.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;

public class DisplayImageFromUri extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private int maxWidth;
	private Uri uri;
	private ProgressBar dialog;
	private ImageView image;
	private Bitmap bt = null;

	public DisplayImageFromUri(Context context, int maxWidth, Uri uri, ProgressBar dialog, ImageView image) {
		this.context = context;
		this.maxWidth = maxWidth;
		this.uri = uri;
		this.dialog = dialog;
		this.image = image;
		// The progress bar is shown in the constructor, so the task must be created on the UI
		// thread.
		if (dialog != null) {
			dialog.setVisibility(View.VISIBLE);

		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// bt is still null on this call and is passed as the third argument as it is.
		Bitmap bitmap = ImageUtils.getResizedBitmapFromUri(context, uri, bt, maxWidth);
		boolean result;
		if (bitmap == null) {
			result = false;
		} else {
			bt = bitmap;
			result = true;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (isCancelled()) {
			cancel();
		} else if (result) {
			image.setImageBitmap(ImageUtils.getBitmapInCorrectOrientation(context, bt, uri));

		}
		if (dialog != null) {
			dialog.setVisibility(View.GONE);

		}
	}

	@Override
	protected void onCancelled() {
		cancel();
	}

	/**
	 * Shared by onCancelled and the cancelled branch of onPostExecute: drops the bitmap reference
	 * and hides the progress bar.
	 */
	protected void cancel() {
		super.onCancelled();
		bt = null;
		if (dialog != null) {
			dialog.setVisibility(View.GONE);

		}
	}

}
