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

/**
 * Facebook sign-in in the given WebView: the login dialog (implicit flow, response_type=token) is
 * opened for the app key from the configuration, and when the dialog redirects to the configured
 * callback the access token it carries (in the fragment or the query) is reported through the
 * callback; an error or a missing token reports RESULT_CANCELED. The dialog's host is the system
 * property studiedag.oauth_host when set (scheme and host, e.g. http://127.0.0.1:8080), the real
 * one otherwise.
 */
public class FacebookModel {

    private static final String DEFAULT_HOST = "https://www.facebook.com";
    private static final String AUTHORIZE_PATH = "/dialog/oauth";
    private static final String DEFAULT_CALLBACK = "studiedag://oauth/facebook";

    private final WebView webView;
    private final Handler handler;
    private final ShareCallbackInterface callback;
    private final String appKey;
    private final String redirectUri;
    private boolean finished;

    /**
     * The configuration is read here, so the helper may be released afterwards. The sign-in
     * needs no message (callers pass null).
     */
    public FacebookModel(SQLiteDataHelper dbHelper, ObjectToShare message, WebView webView, Handler handler, ShareCallbackInterface callback) {
        this.webView = webView;
        this.handler = handler;
        this.callback = callback;
        this.appKey = ConfigUnits.getString(dbHelper, "facebookKey");
        String configured = ConfigUnits.getString(dbHelper, "facebookSharingCallback");
        this.redirectUri = TextUtils.isEmpty(configured) ? DEFAULT_CALLBACK : configured;
    }

    private static String host() {
        String host = System.getProperty("studiedag.oauth_host", DEFAULT_HOST);
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * Opens the login dialog in the WebView; the result comes through the callback.
     */
    public void getToken() {
        String url = Uri.parse(host() + AUTHORIZE_PATH).buildUpon()
                .appendQueryParameter("client_id", appKey == null ? "" : appKey)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("scope", "public_profile,email")
                .appendQueryParameter("display", "touch")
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
        if (TextUtils.isEmpty(token) && !TextUtils.isEmpty(uri.getEncodedFragment())) {
            token = Uri.parse("fragment://token?" + uri.getEncodedFragment()).getQueryParameter("access_token");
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
