/*
 * Shows a full-width dialog anchored at the bottom of the screen with a single download button.
 * The constructor stores the image url and id and shows the dialog at once; showing runs onCreate,
 * which inflates the layout and wires the button. Pressing the button hands url and id to
 * ViewUtils.downloadImage and closes the dialog.
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

public class DownloadImageDialog extends ProgressDialog {

	private String url;
	private int id;

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the download view carries this listener, so other ids fall through and do
			// nothing.
			switch (v.getId()) {
			case R.id.download:
				ViewUtils.downloadImage(getContext(), url, id);
				dismiss();
				break;
			}
		}
	};

	public DownloadImageDialog(Context context, int theme, String url, int id) {
		super(context, theme);
		this.url = url;
		this.id = id;
		init(context);
	}

	private void init(Context context) {
		// The dialog is shown before its window attributes are changed; the bottom, full-width
		// placement is applied to the window that is already showing.
		show();
		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		w.setAttributes(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_image_dialog);
		findViewById(R.id.download).setOnClickListener(onClickListener);
	}
}
