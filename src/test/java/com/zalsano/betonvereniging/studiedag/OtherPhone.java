package com.zalsano.betonvereniging.studiedag;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Another user's phone, for a test that runs the app as one user: the requests that the app sends
 * for that user (sign-in, votes, suggest-and-swipe ratings and matches, invitations and their
 * answers), straight to the server stand-in.
 */
final class OtherPhone {

    private String jwt;
    private int userId;

    /**
     * A phone on which nobody has signed in yet.
     */
    OtherPhone() {
    }

    /**
     * Signs in with the e-mail address and password, as the login dialog does; fails when the
     * server refuses them.
     */
    OtherPhone(String email, String password) throws Exception {
        if (!login(email, password)) {
            throw new IOException("login refused for " + email);
        }
    }

    /**
     * Logs in as the login dialog does; false when the server refuses the password.
     */
    boolean login(String email, String password) throws Exception {
        String answer = AppDriver.send("POST", "meetandmatchsecure.svc/login", null,
                new JSONObject().put("email", email).put("password", password).put("deviceId", "other-phone").toString());
        if (answer == null) {
            jwt = null;
            return false;
        }
        JSONObject user = new JSONObject(answer);
        jwt = user.getString("jwt");
        userId = user.getInt("id");
        return true;
    }

    /**
     * Votes for the answer of the poll, as the poll screen does.
     */
    void vote(int pollId, int answerId) throws Exception {
        send("POST", "meetandmatchsecure.svc/polls/" + pollId + "/vote", new JSONObject().put("answerId", answerId));
    }

    /**
     * Sends a rating as UploadSuggestAndSwipeService does (1 like, 2 dislike).
     */
    void rate(int userId, int state) throws Exception {
        send("POST", "ey.svc/swipe/rate", new JSONArray().put(new JSONObject().put("id", userId).put("state", state)));
    }

    /**
     * The matches as FetchMMUserMatchesTask reads them.
     */
    String matches() throws Exception {
        return send("GET", "ey.svc/swipe/matches", null);
    }

    /**
     * Invites the user at the time (from and till as the app sends them) and location, as
     * SendInviteTask does; gives the invitation's id.
     */
    int invite(int invitedId, String title, String from, String till, int locationId) throws Exception {
        send("POST", "ey.svc/invitation", new JSONObject().put("title", title).put("from", from).put("till", till)
                .put("invitedIds", new JSONArray().put(invitedId)).put("location-id", locationId));
        JSONArray invitations = new JSONArray(send("GET", "ey.svc/invitations", null));
        return invitations.getJSONObject(invitations.length() - 1).getInt("id");
    }

    /**
     * Answers the invitation to the meeting with this title, as ReviewInviteTask does: state 1
     * accepts, 2 declines.
     */
    void review(String title, int state) throws Exception {
        JSONArray invitations = new JSONArray(send("GET", "ey.svc/invitations", null));
        for (int i = 0; i < invitations.length(); i++) {
            JSONObject invitation = invitations.getJSONObject(i);
            if (invitation.getInt("invitedId") == userId && title.equals(invitation.getJSONObject("meeting").getString("title"))) {
                send("POST", "ey.svc/invitation/" + invitation.getInt("id") + "/review",
                        new JSONObject().put("invitedId", userId).put("state", state));
                return;
            }
        }
        throw new IllegalStateException("no invitation to " + title);
    }

    /**
     * Sends the request as this phone's user; the answer's body. Fails when the server refuses it.
     */
    private String send(String method, String path, Object body) throws IOException {
        String answer = AppDriver.send(method, path, jwt, body == null ? null : body.toString());
        if (answer == null) {
            throw new IOException(method + " " + path + " refused");
        }
        return answer;
    }
}
