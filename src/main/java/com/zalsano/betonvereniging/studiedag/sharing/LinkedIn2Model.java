package com.zalsano.betonvereniging.studiedag.sharing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;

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
public class LinkedIn2Model {

    private static final String DEFAULT_HOST = "https://www.linkedin.com";
    private static final String AUTHORIZE_PATH = "/oauth/v2/authorization";
    private static final String DEFAULT_CALLBACK = "studiedag://oauth/linkedin";

    private final WebView webView;
    private final Handler handler;
    private final ShareCallbackInterface callback;
    private final String appKey;
    private final String redirectUri;
    private final String state;
    private boolean finished;

    /**
     * The configuration is read here, so the helper may be released afterwards.
     */
    public LinkedIn2Model(SQLiteDataHelper dbHelper, WebView webView, Handler handler, ShareCallbackInterface callback) {
        this.webView = webView;
        this.handler = handler;
        this.callback = callback;
        this.appKey = ConfigUnits.getString(dbHelper, "linkedinKey");
        String configured = ConfigUnits.getString(dbHelper, "linkedinSharingCallback");
        this.redirectUri = TextUtils.isEmpty(configured) ? DEFAULT_CALLBACK : configured;
        this.state = Long.toHexString(new SecureRandom().nextLong());
    }

    private static String host() {
        String host = System.getProperty("studiedag.oauth_host", DEFAULT_HOST);
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * Opens the authorisation page in the WebView; the result comes through the callback.
     */
    public void getToken() {
        String url = Uri.parse(host() + AUTHORIZE_PATH).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", appKey == null ? "" : appKey)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("state", state)
                .appendQueryParameter("scope", "r_liteprofile r_emailaddress")
                .build().toString();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (handleRedirect(url)) {
                    view.stopLoading();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        callback.showWebView();
        webView.loadUrl(url);
    }

    /**
     * True when the url is the redirect to the callback, which is then handled once.
     */
    private boolean handleRedirect(String url) {
        if (url == null || !url.startsWith(redirectUri)) {
            return false;
        }
        if (finished) {
            return true;
        }
        finished = true;
        Uri uri = Uri.parse(url);
        String token = uri.getQueryParameter("access_token");
        if (TextUtils.isEmpty(token) && state.equals(uri.getQueryParameter("state"))) {
            token = uri.getQueryParameter("code");
        }
        report(TextUtils.isEmpty(token) ? Activity.RESULT_CANCELED : Activity.RESULT_OK, TextUtils.isEmpty(token) ? null : token);
        return true;
    }

    private void report(final int code, final String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.hideWebView();
                callback.setResponseCode(code, token);
            }
        });
    }
}
