package com.zalsano.betonvereniging.studiedag.sharing;

import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;

import java.security.SecureRandom;

/**
 * LinkedIn sign-in (OAuth 2.0) in the given WebView: the authorisation page is opened for the app
 * key from the configuration with a random state, and when it redirects to the configured
 * callback with that state, the authorisation code it carries is reported through the callback as
 * the token (the back end exchanges it); an access_token in the redirect is reported as it is. An
 * error, a wrong state or no value reports RESULT_CANCELED. The page's host is the system property
 * studiedag.oauth_host when set (scheme and host, e.g. http://127.0.0.1:8080), the real one
 * otherwise.
 */
public class LinkedIn2Model extends WebViewOauthModel {

    private static final String DEFAULT_HOST = "https://www.linkedin.com";
    private static final String AUTHORIZE_PATH = "/oauth/v2/authorization";
    private static final String DEFAULT_CALLBACK = "studiedag://oauth/linkedin";

    private final String state;

    /**
     * The configuration is read here, so the helper may be released afterwards.
     */
    public LinkedIn2Model(SQLiteDataHelper dbHelper, WebView webView, Handler handler, ShareCallbackInterface callback) {
        super(dbHelper, webView, handler, callback, "linkedinKey", "linkedinSharingCallback", DEFAULT_CALLBACK);
        this.state = Long.toHexString(new SecureRandom().nextLong());
    }

    @Override
    protected String authorizeUrl() {
        return authorizePage(DEFAULT_HOST, AUTHORIZE_PATH)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", appKey)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("state", state)
                .appendQueryParameter("scope", "r_liteprofile r_emailaddress")
                .build().toString();
    }

    @Override
    protected String readToken(Uri uri) {
        return tokenOrCode(uri, state);
    }
}
