package com.zalsano.betonvereniging.studiedag;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Another user's phone, for a test that runs the app as one user: the requests that the app sends
 * for that user (sign-in, invitations and their answers), straight to the server stand-in.
 */
final class OtherPhone {

    private final String jwt;
    private final int userId;

    /**
     * Signs in with the e-mail address and password, as the login dialog does.
     */
    OtherPhone(String email, String password) throws Exception {
        JSONObject user = new JSONObject(send("meetandmatchsecure.svc/login", null,
                new JSONObject().put("email", email).put("password", password).put("deviceId", "other-phone")));
        jwt = user.getString("jwt");
        userId = user.getInt("id");
    }

    /**
     * Invites the user at the time (from and till as the app sends them) and location, as
     * SendInviteTask does; gives the invitation's id.
     */
    int invite(int invitedId, String title, String from, String till, int locationId) throws Exception {
        send("ey.svc/invitation", jwt, new JSONObject().put("title", title).put("from", from).put("till", till)
                .put("invitedIds", new JSONArray().put(invitedId)).put("location-id", locationId));
        JSONArray invitations = new JSONArray(send("ey.svc/invitations", jwt, null));
        return invitations.getJSONObject(invitations.length() - 1).getInt("id");
    }

    /**
     * Answers the invitation to the meeting with this title, as ReviewInviteTask does: state 1
     * accepts, 2 declines.
     */
    void review(String title, int state) throws Exception {
        JSONArray invitations = new JSONArray(send("ey.svc/invitations", jwt, null));
        for (int i = 0; i < invitations.length(); i++) {
            JSONObject invitation = invitations.getJSONObject(i);
            if (invitation.getInt("invitedId") == userId && title.equals(invitation.getJSONObject("meeting").getString("title"))) {
                send("ey.svc/invitation/" + invitation.getInt("id") + "/review", jwt,
                        new JSONObject().put("invitedId", userId).put("state", state));
                return;
            }
        }
        throw new IllegalStateException("no invitation to " + title);
    }

    private static String send(String path, String jwt, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppDriver.server.baseUrl() + path).openConnection();
        connection.setRequestProperty("Content-Type", "application/json");
        if (jwt != null) {
            connection.setRequestProperty("Authorization", "Bearer " + jwt);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() >= 300) {
            throw new IOException(path + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
