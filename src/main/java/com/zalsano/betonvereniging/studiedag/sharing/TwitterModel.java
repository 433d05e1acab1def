package com.zalsano.betonvereniging.studiedag.sharing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Twitter sign-in (OAuth 2.0 with PKCE) in the given WebView: the authorisation page is opened for
 * the app key from the configuration with a random state and code challenge, and when it
 * redirects to the configured callback with that state, the authorisation code it carries is
 * reported through the callback as the token, with the success code given; an access_token in the
 * redirect is reported as it is. An error, a wrong state or no value reports RESULT_CANCELED. The
 * page's host is the system property studiedag.oauth_host when set (scheme and host, e.g.
 * http://127.0.0.1:8080), the real one otherwise. This is the sharing side of Twitter; the tweets
 * of the feed are models.mainmodels.TwitterModel.
 */
public class TwitterModel {

    /**
     * What a share to Twitter does when it is not a plain tweet.
     */
    public enum TwitterAction {
        RETWEET
    }

    private static final String DEFAULT_HOST = "https://twitter.com";
    private static final String AUTHORIZE_PATH = "/i/oauth2/authorize";
    private static final String DEFAULT_CALLBACK = "studiedag://oauth/twitter";

    private final WebView webView;
    private final Handler handler;
    private final ShareCallbackInterface callback;
    private final int successCode;
    private final String appKey;
    private final String redirectUri;
    private final String state;
    private final String codeVerifier;
    private boolean finished;

    /**
     * The configuration is read here, so the helper may be released afterwards. The sign-in
     * needs no message (callers pass null). successCode is the
     * response code reported with the token (-1, Activity.RESULT_OK, for a plain sign-in).
     */
    public TwitterModel(SQLiteDataHelper dbHelper, ObjectToShare message, WebView webView, Handler handler,
                        ShareCallbackInterface callback, int successCode) {
        this.webView = webView;
        this.handler = handler;
        this.callback = callback;
        this.successCode = successCode;
        this.appKey = ConfigUnits.getString(dbHelper, "twitterKey");
        String configured = ConfigUnits.getString(dbHelper, "twitterSharingCallback");
        this.redirectUri = TextUtils.isEmpty(configured) ? DEFAULT_CALLBACK : configured;
        SecureRandom random = new SecureRandom();
        this.state = Long.toHexString(random.nextLong());
        byte[] verifier = new byte[32];
        random.nextBytes(verifier);
        this.codeVerifier = Base64.encodeToString(verifier, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String host() {
        String host = System.getProperty("studiedag.oauth_host", DEFAULT_HOST);
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * The PKCE challenge of the verifier: SHA-256, base64url without padding.
     */
    private String codeChallenge() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(Charset.forName("US-ASCII")));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the authorisation page in the WebView; the result comes through the callback.
     */
    public void getToken() {
        String url = Uri.parse(host() + AUTHORIZE_PATH).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", appKey == null ? "" : appKey)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", "tweet.read tweet.write users.read")
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", codeChallenge())
                .appendQueryParameter("code_challenge_method", "S256")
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
        report(TextUtils.isEmpty(token) ? Activity.RESULT_CANCELED : successCode, TextUtils.isEmpty(token) ? null : token);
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
