package com.zalsano.betonvereniging.studiedag.widgets;

import android.app.Dialog;
import android.content.Context;

import com.zalsano.betonvereniging.studiedag.R;

/**
 * The app's wait indicator: a spinner in a dialog of the ProgressDialog style, shown as soon as it
 * is made. Callers dismiss it when the work is done; it can be cancelled unless they say not.
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context, R.style.ProgressDialog);
        setContentView(R.layout.load_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        show();
    }
}
