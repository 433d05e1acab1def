package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google sign-in (Play services is not on these machines). Signing in opens
 * SignInStandInActivity, which has no Google account to offer and returns at once; every result
 * reports no account.
 */
public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInStandInActivity.class);
    }

    /**
     * data is what the sign-in activity returned (null when it returned nothing); it never
     * carries an account.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(null);
    }
}
