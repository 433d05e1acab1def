package com.zalsano.betonvereniging.studiedag.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;

/**
 * Shares the item of the "message_object" extra: its title, description, date, place, contact
 * and link go as one text to the app the user picks in the phone's share sheet. With "reTweet"
 * the tweet of the object's status id is handed to Twitter for a retweet instead. The screen
 * shows nothing itself and closes at once.
 */
public class ShareActivity extends Activity {

    private static final String RETWEET_URL = "https://twitter.com/intent/retweet?tweet_id=%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object extra = getIntent().getExtras() != null ? getIntent().getExtras().get("message_object") : null;
        if (!(extra instanceof ObjectToShare)) {
            finish();
            return;
        }
        ObjectToShare message = (ObjectToShare) extra;
        try {
            if (getIntent().getBooleanExtra("reTweet", false)) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format(RETWEET_URL, Uri.encode(message.getTwitterStatusId())))));
            } else {
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, message.getTitle())
                        .putExtra(Intent.EXTRA_TEXT, buildText(message));
                startActivity(Intent.createChooser(send, getString(R.string.activities_share)));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * One line per filled field; the description is sent as plain text.
     */
    private String buildText(ObjectToShare message) {
        StringBuilder text = new StringBuilder();
        appendLine(text, message.getTitle());
        if (!TextUtils.isEmpty(message.getText())) {
            appendLine(text, Html.fromHtml(message.getText()).toString().trim());
        }
        appendLine(text, message.getDate());
        appendLine(text, message.getLocation());
        appendLine(text, message.getPrice());
        appendLine(text, message.getContactPerson());
        appendLine(text, message.getPhone());
        appendLine(text, message.getEmail());
        appendLine(text, message.getUrl());
        appendLine(text, message.getPdfUrl());
        return text.toString();
    }

    private void appendLine(StringBuilder text, String line) {
        if (!TextUtils.isEmpty(line)) {
            text.append(text.length() > 0 ? "\n" : "").append(line);
        }
    }
}
