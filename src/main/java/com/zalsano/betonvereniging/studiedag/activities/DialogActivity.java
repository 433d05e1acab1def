package com.zalsano.betonvereniging.studiedag.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.R;

/**
 * Shows the "message" extra (with the "title" extra, when given) in a dialog with one button,
 * labelled by the "positiveButton" extra. Closing the dialog closes the screen. Used where a push
 * notification points at content that is not there.
 */
public class DialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String positiveButton = getIntent().getStringExtra("positiveButton");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra("message"))
                .setPositiveButton(TextUtils.isEmpty(positiveButton) ? getString(R.string.ok) : positiveButton, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
