package com.zalsano.betonvereniging.studiedag;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A networking user of the event data: signing in at the app's login dialog, and the app on the
 * user's other phone as the server stand-in sees it (the requests that the app's login and
 * suggest-and-swipe tasks send), since the app under test holds one signed-in user.
 */
final class NetworkingUser {

    private String jwt;

    /**
     * Waits for the app's login dialog over the activity and signs in there with the e-mail
     * address and password.
     */
    static void signIn(final FragmentActivity activity, String email, String password) {
        final View[] dialog = new View[1];
        AppDriver.runUntil("the login dialog", () -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
            dialog[0] = fragment != null ? fragment.getView() : null;
            return dialog[0] != null;
        });
        AppDriver.click(dialog[0], activity.getString(R.string.label_login_with_account));
        ((EditText) dialog[0].findViewById(R.id.username)).setText(email);
        ((EditText) dialog[0].findViewById(R.id.password)).setText(password);
        AppDriver.click(dialog[0], activity.getString(R.string.login_dialog_title));
    }

    /**
     * Logs in as the login dialog does; false when the server refuses the password.
     */
    boolean login(String email, String password) throws Exception {
        String body = "{\"email\": " + JSONObject.quote(email) + ", \"password\": " + JSONObject.quote(password)
                + ", \"deviceId\": \"other-phone\"}";
        String answer = send("POST", "meetandmatchsecure.svc/login", body);
        jwt = answer == null ? null : new JSONObject(answer).optString("jwt", null);
        return jwt != null;
    }

    /**
     * Sends a rating as UploadSuggestAndSwipeService does (1 like, 2 dislike).
     */
    void rate(int userId, int state) throws IOException {
        send("POST", "ey.svc/swipe/rate", "[{\"id\": " + userId + ", \"state\": " + state + "}]");
    }

    /**
     * The matches as FetchMMUserMatchesTask reads them.
     */
    String matches() throws IOException {
        return send("GET", "ey.svc/swipe/matches", null);
    }

    /**
     * The answer's body, or null for an answer other than 2xx.
     */
    private String send(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppDriver.server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (jwt != null) {
            connection.setRequestProperty("Authorization", "Bearer " + jwt);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        }
        return bytes.toString("UTF-8");
    }
}
