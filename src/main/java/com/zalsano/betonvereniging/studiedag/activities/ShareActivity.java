package com.zalsano.betonvereniging.studiedag.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.sharing.ShareCallbackInterface;
import com.zalsano.betonvereniging.studiedag.sharing.TwitterModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Shares the item of the "message_object" extra: its title, description, date, place, contact
 * and link go as one text to the app the user picks in the phone's share sheet. With "reTweet"
 * the user signs in to Twitter (WebViewOauthActivity) and the tweet of the object's status id is
 * retweeted instead. The screen shows nothing itself and closes when it is done.
 */
public class ShareActivity extends Activity implements ShareCallbackInterface {

    /**
     * The request of the Twitter sign-in, which is also the account type WebViewOauthActivity
     * takes.
     */
    private static final int REQUEST_TWITTER = 10222;

    private ObjectToShare retweetMessage;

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
                // The retweet follows the sign-in, in onActivityResult.
                retweetMessage = message;
                if (savedInstanceState == null) {
                    startActivityForResult(new Intent(this, WebViewOauthActivity.class)
                            .putExtra("selected_account", REQUEST_TWITTER), REQUEST_TWITTER);
                }
                return;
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TWITTER && resultCode == RESULT_OK) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
            try {
                new TwitterModel(dbHelper, retweetMessage, null, new Handler(), this, RESULT_OK)
                        .retweet(data.getStringExtra("token"));
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        } else {
            // The sign-in was left without a token.
            finish();
        }
    }

    /**
     * The retweet's result: the retweeted status id, or null when it failed.
     */
    @Override
    public void setResponseCode(int responseCode, String text) {
        Toast.makeText(this, text != null ? R.string.retweet_done : R.string.retweet_failed, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void showWebView() {
    }

    @Override
    public void hideWebView() {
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
