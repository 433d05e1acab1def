package com.zalsano.betonvereniging.studiedag.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.zalsano.betonvereniging.studiedag.R;

/**
 * Hands the number of the "phone" extra to the phone's dialler and closes. The dialler shows the
 * number; the user starts the call.
 */
public class MakeCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String phone = getIntent().getStringExtra("phone");
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
