/*
 * Shows a centred, full-width preview card with a title, a description and an optional image,
 * tinted with the action-bar colour stored in the database. Tapping the card starts the given
 * intent and closes the dialog; the cancel view only closes it. The constructor reads the colour,
 * then shows the dialog at once, and showing runs onCreate, which fills in the views.
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class MapPreviewDialog extends ProgressDialog {

	/**
	 * An imageId of -1 hides the image view; any other value is loaded through AsyncImageLoader.
	 */
	private int imageId, actionBarColor;

    private Intent intent;
    private String title;
    private String description;

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				dismiss();
				break;
			case R.id.parent:
				// The intent is started with the dialog's context and the dialog is closed
				// afterwards.
				getContext().startActivity(intent);
				dismiss();
				break;
			}
		}
	};

	public MapPreviewDialog(Context context, int theme, int imageId, String title, String description, Intent intent) {
		super(context, theme);
        this.imageId = imageId;
        this.title = title;
        this.description = description;
        this.intent = intent;

        // The colour has to be read before init, because show() in init runs onCreate, which
        // applies actionBarColor to the background.
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            actionBarColor = LFUtils.getActionBarColor(databaseHelper);
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        init(context);
	}

    private void init(Context context) {
        show();

        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.CENTER;

        int margin = (int) context.getResources().getDimension(R.dimen.base_margin);
        // The context is cast to Activity here, so this dialog can only be built from an Activity.
        lp.width = (int)ImageUtils.getXWindowSize((Activity) context);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        w.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_preview_dialog);
        View parent = findViewById(R.id.parent);
        parent.setOnClickListener(onClickListener);

        // The card background has to be a LayerDrawable with a GradientDrawable layer whose id is
        // background; only that layer is recoloured.
        GradientDrawable gd = (GradientDrawable)((LayerDrawable)parent.getBackground()).findDrawableByLayerId(R.id.background);
        gd.setColor(actionBarColor);

        findViewById(R.id.cancel).setOnClickListener(onClickListener);
        TextView titleTextView = (TextView)findViewById(R.id.title);
        titleTextView.setText(title);
        TextView descriptionTextView = (TextView)findViewById(R.id.description);
        descriptionTextView.setText(description);
        ImageView imageView = (ImageView)findViewById(R.id.image);
        if (imageId != -1) {
            AsyncImageLoader.displayImage(imageView, imageId);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
