package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Google's sign-in screen (Play services is not on these machines). There is no
 * Google account to choose, so it returns at once as cancelled.
 */
public class SignInStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
