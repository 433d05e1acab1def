package com.zalsano.betonvereniging.studiedag.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;

import java.util.Locale;

/**
 * Hands the place of the latitude, longitude and title extras to the phone's map app and closes.
 * It shows nothing itself.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        double latitude = getIntent().getDoubleExtra(ActivityUnits.LATITUDE, 0);
        double longitude = getIntent().getDoubleExtra(ActivityUnits.LONGITUDE, 0);
        String title = getIntent().getStringExtra(ActivityUnits.TITLE);
        // Locale.US keeps the dot as the decimal separator; the label follows in brackets.
        String geo = String.format(Locale.US, "geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude);
        if (title != null) {
            geo += "(" + Uri.encode(title) + ")";
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
