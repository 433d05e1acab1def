package com.zalsano.betonvereniging.studiedag.sharing;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebView;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Twitter sign-in (OAuth 2.0 with PKCE) in the given WebView: the authorisation page is opened for
 * the app key from the configuration with a random state and code challenge, and when it
 * redirects to the configured callback with that state, the authorisation code it carries is
 * reported through the callback as the token, with the success code given; an access_token in the
 * redirect is reported as it is. An error, a wrong state or no value reports RESULT_CANCELED. The
 * page's host is the system property studiedag.oauth_host when set (scheme and host, e.g.
 * http://127.0.0.1:8080), the real one otherwise, and so is that of Twitter's API, through which
 * the message's status is retweeted. This is the sharing side of Twitter; the tweets of the feed
 * are models.mainmodels.TwitterModel.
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
    private static final String API_HOST = "https://api.twitter.com";

    private final ObjectToShare message;

    private final int successCode;
    private final String state;
    private final String codeVerifier;

    /**
     * The configuration is read here, so the helper may be released afterwards. The sign-in
     * needs no message (callers pass null); a retweet retweets the message's status and needs no
     * WebView. successCode is the response code reported with the token or the retweeted status
     * (-1, Activity.RESULT_OK, for a plain sign-in).
     */
    public TwitterModel(SQLiteDataHelper dbHelper, ObjectToShare message, WebView webView, Handler handler,
                        ShareCallbackInterface callback, int successCode) {
        super(dbHelper, webView, handler, callback, "twitterKey", "twitterSharingCallback", DEFAULT_CALLBACK);
        this.message = message;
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

    /**
     * Retweets the message's status as the user whom the token of a sign-in stands for, off the
     * main thread: Twitter's API names the user (users/me), then that user retweets the status.
     * The callback gets the success code with the status id, or RESULT_CANCELED with null.
     */
    public void retweet(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String retweeted = null;
                try {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + token);
                    NetworkResponse me = Network.doRequest(new NetworkRequest(
                            authorizePage(API_HOST, "/2/users/me").build().toString(), null, NetworkRequest.Method.GET, headers));
                    if (me.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String userId = new JSONObject(me.readResponse()).getJSONObject("data").getString("id");
                        headers.put("Content-Type", "application/json");
                        NetworkResponse response = Network.doRequest(new NetworkRequest(
                                authorizePage(API_HOST, "/2/users/" + Uri.encode(userId) + "/retweets").build().toString(),
                                new JSONObject().put("tweet_id", message.getTwitterStatusId()).toString(),
                                NetworkRequest.Method.POST, headers));
                        if (response.getResponseCode() == HttpURLConnection.HTTP_OK
                                && new JSONObject(response.readResponse()).getJSONObject("data").optBoolean("retweeted")) {
                            retweeted = message.getTwitterStatusId();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                report(retweeted == null ? Activity.RESULT_CANCELED : successCode, retweeted);
            }
        }).start();
    }
}
