package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for a signed-in Google account (Play services is not on these machines): the id token
 * that the app hands to its back end.
 */
public class GoogleSignInAccount {

    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
