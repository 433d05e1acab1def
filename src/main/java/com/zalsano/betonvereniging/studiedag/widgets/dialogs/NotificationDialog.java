/*
 * Shows a notification as an alert that the back key and outside taps cannot close, with a button
 * to open its content and a cancel button. The show button passes the mode to showInfo, which
 * opens an image dialog, a web page, a content page or a video. Both buttons then report to the
 * cancel listener themselves, because the dialog is not cancelable.
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.VideoActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewActivity;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;

public class NotificationDialog {
	
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	public static final String URL = "url";
	public static final String MODE = "mode";
	public static final String CONTENT_PAGE_ID = "contentPageId";

	/**
	 * The mode codes that showInfo handles; any other value makes it do nothing.
	 */
	public static final int MODE_IMAGE = 1001;
	public static final int MODE_VIDEO = 1002;
	public static final int MODE_WEB = 1003;
	public static final int MODE_CONTENT_PAGE = 1004;
	
	public NotificationDialog(final Context context, final int mode, final String title, final String message,
			final String url, final int contentPageId, final DialogInterface.OnCancelListener cancelListener) {
		init(context, mode, title, message, url, contentPageId, cancelListener);
	}
	
	private void init(final Context context, final int mode, final String title, final String message, final String url,
			final int contentPageId, final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// With cancelable false, the cancel listener set below fires only on a programmatic
		// cancel, which is why both buttons call it directly.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.notification_dialog_show, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// In image mode the same listener is also given to the ImageDialog, so it may be
				// called again when that dialog is cancelled.
				showInfo(context, mode, title, url, contentPageId, cancelListener);
				if (cancelListener != null) {
					cancelListener.onCancel(dialog);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (cancelListener != null) {
					cancelListener.onCancel(dialog);
				}
			}
		});
		if (cancelListener != null) {
			builder.setOnCancelListener(cancelListener);
		}
		builder.show();
	}

	public static void showInfo(Context context, int mode, String title, String url, int contentPageId,
                                DialogInterface.OnCancelListener cancelListener) {
		switch (mode) {
		case MODE_IMAGE:
			// Image mode uses the url as the only source, in the normal-size, non-circular form.
			new ImageDialog(context, url, 0, cancelListener, false, false, false, null, 0);
			break;
		case MODE_WEB:
			Intent webIntent = new Intent(context, WebViewActivity.class)
					.putExtra("url", url)
					.putExtra("title", title);
			context.startActivity(webIntent);
			break;
		case MODE_CONTENT_PAGE:
			ActivityUnits.showContentPageById(context, contentPageId, null);
			break;
		case MODE_VIDEO:
			// The id is the v query parameter or, failing that, the last path segment; anything
			// from '?' onward is dropped. A url whose path ends in abc?t=5 has no v parameter, so
			// the last segment abc?t=5 is cut to abc.
			String videoId = getYouTubeId(Uri.parse(url));
			// The context is then cast to BaseActivity, so video mode requires one.
			int index = videoId.indexOf('?');
			((BaseActivity) context).startActivityForResult(new Intent(context, VideoActivity.class)
                    .putExtra("identifier", index >= 0 ? videoId.substring(0, index) : videoId), 0);
			break;
		}
	}

	private static String getYouTubeId(Uri uri) {
		String value = uri.getQueryParameter("v");
		if (value == null) {
			// String.split drops trailing empty strings, so a url ending in '/' still yields the
			// last non-empty segment.
			String arr[] = uri.toString().split("/");
			value = arr[arr.length - 1];
		}
		return value;
	}
}
