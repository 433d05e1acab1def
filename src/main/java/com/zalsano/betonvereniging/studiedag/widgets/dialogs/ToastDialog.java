package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;

/**
 * Creating this dialog also shows it: a message with an OK button. OK, back and a tap outside all
 * cancel it, and the cancel listener hears of it.
 */
public class ToastDialog extends Dialog {

    private String message;

    public ToastDialog(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
        super(context);
        this.message = message;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        if (cancelListener != null) {
            setOnCancelListener(cancelListener);
        }
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.toast_dialog);
        ((TextView) findViewById(R.id.message)).setText(message);
        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }
}
