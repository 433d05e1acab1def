package com.zalsano.betonvereniging.studiedag.sharing;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;

/**
 * Facebook sign-in in the given WebView: the login dialog (implicit flow, response_type=token) is
 * opened for the app key from the configuration, and when the dialog redirects to the configured
 * callback the access token it carries (in the fragment or the query) is reported through the
 * callback; an error or a missing token reports RESULT_CANCELED. The dialog's host is the system
 * property studiedag.oauth_host when set (scheme and host, e.g. http://127.0.0.1:8080), the real
 * one otherwise.
 */
public class FacebookModel extends WebViewOauthModel {

    private static final String DEFAULT_HOST = "https://www.facebook.com";
    private static final String AUTHORIZE_PATH = "/dialog/oauth";
    private static final String DEFAULT_CALLBACK = "studiedag://oauth/facebook";

    /**
     * The configuration is read here, so the helper may be released afterwards. The sign-in
     * needs no message (callers pass null).
     */
    public FacebookModel(SQLiteDataHelper dbHelper, ObjectToShare message, WebView webView, Handler handler, ShareCallbackInterface callback) {
        super(dbHelper, webView, handler, callback, "facebookKey", "facebookSharingCallback", DEFAULT_CALLBACK);
    }

    @Override
    protected String authorizeUrl() {
        return authorizePage(DEFAULT_HOST, AUTHORIZE_PATH)
                .appendQueryParameter("client_id", appKey)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("scope", "public_profile,email")
                .appendQueryParameter("display", "touch")
                .build().toString();
    }

    @Override
    protected String readToken(Uri uri) {
        String token = uri.getQueryParameter("access_token");
        if (TextUtils.isEmpty(token) && !TextUtils.isEmpty(uri.getEncodedFragment())) {
            token = Uri.parse("fragment://token?" + uri.getEncodedFragment()).getQueryParameter("access_token");
        }
        return token;
    }
}
