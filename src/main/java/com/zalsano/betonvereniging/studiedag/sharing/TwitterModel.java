package com.zalsano.betonvereniging.studiedag.sharing;

import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebView;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;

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
public class TwitterModel extends WebViewOauthModel {

    /**
     * What a share to Twitter does when it is not a plain tweet.
     */
    public enum TwitterAction {
        RETWEET
    }

    private static final String DEFAULT_HOST = "https://twitter.com";
    private static final String AUTHORIZE_PATH = "/i/oauth2/authorize";
    private static final String DEFAULT_CALLBACK = "studiedag://oauth/twitter";

    private final int successCode;
    private final String state;
    private final String codeVerifier;

    /**
     * The configuration is read here, so the helper may be released afterwards. The sign-in
     * needs no message (callers pass null). successCode is the
     * response code reported with the token (-1, Activity.RESULT_OK, for a plain sign-in).
     */
    public TwitterModel(SQLiteDataHelper dbHelper, ObjectToShare message, WebView webView, Handler handler,
                        ShareCallbackInterface callback, int successCode) {
        super(dbHelper, webView, handler, callback, "twitterKey", "twitterSharingCallback", DEFAULT_CALLBACK);
        this.successCode = successCode;
        SecureRandom random = new SecureRandom();
        this.state = Long.toHexString(random.nextLong());
        byte[] verifier = new byte[32];
        random.nextBytes(verifier);
        this.codeVerifier = Base64.encodeToString(verifier, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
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

    @Override
    protected String authorizeUrl() {
        return authorizePage(DEFAULT_HOST, AUTHORIZE_PATH)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", appKey)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", "tweet.read tweet.write users.read")
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", codeChallenge())
                .appendQueryParameter("code_challenge_method", "S256")
                .build().toString();
    }

    @Override
    protected String readToken(Uri uri) {
        return tokenOrCode(uri, state);
    }

    @Override
    protected int successCode() {
        return successCode;
    }
}
