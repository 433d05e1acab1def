/*
 * Shows one image in a centred dialog whose width comes from the window width. The constructor
 * stores every argument and shows the dialog at once; showing runs onCreate, which builds either a
 * circular or an adjustable image view and loads the image from the first source that is set: the
 * url through Universal Image Loader, the image id through AsyncImageLoader, or the Uri through a
 * file or Uri decoding task. Tapping the image dismisses the dialog. If loading from the url
 * fails, the dialog closes, with a toast when no network is available.
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.DisplayImageFromFile;
import com.zalsano.betonvereniging.studiedag.tasks.DisplayImageFromUri;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.AdjustableImageView;
import com.zalsano.betonvereniging.studiedag.widgets.CircularImageView;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageDialog extends ProgressDialog {

	private String url;
	private int imageId, width;
	private boolean circle, small, fromCamera;
	private DialogInterface.OnCancelListener cancelListener;
	private Uri uri;
	/**
	 * Passed unchanged to the Uri decoding tasks.
	 */
	private int size;

	public ImageDialog(Context context, String url, int imageId, DialogInterface.OnCancelListener cancelListener, boolean small,
			boolean circle, boolean fromCamera, Uri uri, int size) {
		super(context);
		this.cancelListener = cancelListener;
		this.url = url;
		this.imageId = imageId;
		this.circle = circle;
		this.small = small;
		this.fromCamera = fromCamera;
		this.uri = uri;
		this.size = size;
		init(context);
	}

	private void init(Context context) {
		show();
		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		int margin = (int) context.getResources().getDimension(R.dimen.base_margin);
		// Full window width, divided by 1.25 for the small variant, minus a margin on each side.
		// With a 1080 px window and a 16 px margin, small gives 1080 / 1.25 - 32 = 832, otherwise
		// 1080 - 32 = 1048. The result is kept in the field so onCreate can size the circular
		// view.
		width = (int) (ImageUtils.getXWindowSize(context) / (small ? 1.25 : 1) - margin * 2);
		lp.width = width;
		// A circular image gets a square window of width by width; otherwise the height follows
		// the content.
		lp.height = circle ? width : WindowManager.LayoutParams.WRAP_CONTENT;
		lp.y = margin;
		w.setAttributes(lp);
		// A transparent background leaves only the image visible, without the usual dialog frame.
		w.setBackgroundDrawableResource(android.R.color.transparent);
		if (cancelListener != null) {
			setOnCancelListener(cancelListener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView;
		if (circle) {
			imageView = new CircularImageView(getContext());
			((CircularImageView) imageView).setBorderColor(getContext().getResources().getColor(R.color.action_bar_and_top_cel));
			((CircularImageView) imageView).setBorderWidth(LFUtils.getPixelsFromDp(getContext(), 2));
			imageView.setLayoutParams(new ViewGroup.LayoutParams(width, width));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			imageView = new AdjustableImageView(getContext());
			((AdjustableImageView) imageView).setAdjustViewBounds(true);
		}
		// The sources are tried in a fixed order: a non-empty url wins over a non-zero imageId,
		// which wins over a non-null uri. If none is set, the view is shown empty.
		if (!TextUtils.isEmpty(url)) {
			final CustomProgressDialog dialog = new CustomProgressDialog(getContext());
			// Reset the view before loading, cache on disk, scale exactly, decode to RGB_565 (2
			// bytes per pixel instead of 4), honour EXIF orientation, and fade in over 300 ms.
			DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();
			// ImageLoader is a process-wide singleton, so the default configuration given here
			// applies to that one instance shared with every other caller.
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
			imageLoader.displayImage(url, imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					dialog.dismiss();
					if (!Network.isNetworkAvailable(getContext())) {
						// A toast is used so the message outlives this dialog's window.
						Toast.makeText(getContext(), R.string.network_unavailable, Toast.LENGTH_SHORT)
								.show();
					}
					dismiss();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					dialog.dismiss();
				}
			});
		} else if (imageId != 0) {
			AsyncImageLoader.displayImage(imageView, imageId);
		} else if (uri != null) {
			// Camera images are decoded from a file and others from a content Uri; both tasks
			// receive the same size and target view.
			if (fromCamera) {
				new DisplayImageFromFile(getContext(), size, uri, null, imageView).execute();
			} else {
				new DisplayImageFromUri(getContext(), size, uri, null, imageView).execute();
			}
		}
		// Set for both kinds of view; for the circular view it replaces the identical listener set
		// above.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(imageView);
	}

	public static final String URL = "url";
}
