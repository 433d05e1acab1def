/*
 * Decodes an image file scaled to fit maxWidth, corrects its orientation and puts it in an
 * ImageView, with an optional progress bar shown from construction until the task ends.
 * doInBackground stores the finished bitmap in bt, and onPostExecute sets it on the UI thread only
 * when a bitmap was produced. Cancellation clears bt and hides the bar.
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

import java.io.File;

public class DisplayImageFromFile extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private int maxWidth;
	private Uri uri;
	private ProgressBar dialog;
	private ImageView image;
	private Bitmap bt = null;

	public DisplayImageFromFile(Context context, int maxWidth, Uri uri, ProgressBar dialog, ImageView image) {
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
		// Only the Uri's path is used, so the Uri must point at a local file.
		File picture = new File(uri.getPath());

		// maxWidth bounds both the width and the height of the scaled image.
		ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(picture, maxWidth, maxWidth);
		Bitmap bitmap = ImageUtils.getBitmapInCorrectOrientation(context, scaledImage.getScaledBitmap(), uri);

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
			image.setImageBitmap(bt);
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
