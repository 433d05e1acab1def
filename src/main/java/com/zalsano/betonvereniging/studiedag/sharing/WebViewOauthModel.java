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
 * The sign-in in a WebView that the sharing models share: the app key and the callback come from
 * the configuration, the network's authorisation page is opened, and when it redirects to the
 * callback the token that the model reads from the redirect is reported through the callback, once;
 * no token reports RESULT_CANCELED with null. The page's host is the system property
 * studiedag.oauth_host when set (scheme and host, e.g. http://127.0.0.1:8080), the network's real
 * one otherwise.
 */
public abstract class WebViewOauthModel {

    private final WebView webView;
    private final Handler handler;
    private final ShareCallbackInterface callback;
    /**
     * The app key, empty when none is configured.
     */
    protected final String appKey;
    protected final String redirectUri;
    private boolean finished;

    /**
     * The configuration is read here, so the helper may be released afterwards. keyName and
     * callbackName name the configuration values of the app key and the callback;
     * defaultCallback is used when no callback is configured.
     */
    protected WebViewOauthModel(SQLiteDataHelper dbHelper, WebView webView, Handler handler, ShareCallbackInterface callback,
                                String keyName, String callbackName, String defaultCallback) {
        this.webView = webView;
        this.handler = handler;
        this.callback = callback;
        String key = ConfigUnits.getString(dbHelper, keyName);
        this.appKey = key == null ? "" : key;
        String configured = ConfigUnits.getString(dbHelper, callbackName);
        this.redirectUri = TextUtils.isEmpty(configured) ? defaultCallback : configured;
    }

    /**
     * The authorisation page at path on studiedag.oauth_host, or on defaultHost when that is not
     * set; the model appends its query.
     */
    protected static Uri.Builder authorizePage(String defaultHost, String path) {
        String host = System.getProperty("studiedag.oauth_host", defaultHost);
        host = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        return Uri.parse(host + path).buildUpon();
    }

    /**
     * The address of the network's authorisation page, with its query.
     */
    protected abstract String authorizeUrl();

    /**
     * The token the redirect to the callback carries, or null or empty when it carries none.
     */
    protected abstract String readToken(Uri uri);

    /**
     * The response code reported with a token.
     */
    protected int successCode() {
        return Activity.RESULT_OK;
    }

    /**
     * The access_token of the redirect, or else its authorisation code when the redirect carries
     * the state that was sent.
     */
    protected static String tokenOrCode(Uri uri, String state) {
        String token = uri.getQueryParameter("access_token");
        if (TextUtils.isEmpty(token) && state.equals(uri.getQueryParameter("state"))) {
            token = uri.getQueryParameter("code");
        }
        return token;
    }

    /**
     * Opens the authorisation page in the WebView; the result comes through the callback.
     */
    public void getToken() {
        String url = authorizeUrl();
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
        String token = readToken(Uri.parse(url));
        report(TextUtils.isEmpty(token) ? Activity.RESULT_CANCELED : successCode(), TextUtils.isEmpty(token) ? null : token);
        return true;
    }

    /**
     * Reports the code and the value through the callback, on the handler's thread.
     */
    protected void report(final int code, final String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.hideWebView();
                callback.setResponseCode(code, token);
            }
        });
    }
}
