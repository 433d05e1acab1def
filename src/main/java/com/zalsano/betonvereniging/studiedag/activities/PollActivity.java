/*
 * Shows one poll and records the user's vote in the local Polls and PollAnswers tables. onCreate
 * sets the title, wires the vote button and calls showPoll. showPoll reads the poll and its
 * answers and switches between the question view and the thanks view by the voted column. When
 * online a vote goes through SendVoteTask; in every case saveVote writes voted, the not_sent flag
 * and the checked answer, then calls showPoll again so the screen redraws from the database.
 * pollId starts from the intent and is replaced by the id of the row found, which the answer query
 * and the updates then use.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.CheckIfVotedTask;
import com.zalsano.betonvereniging.studiedag.tasks.SendVoteTask;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

/**
 * One poll: the poll of the "id" extra, or else the first poll of the "event_id" extra. The user
 * picks an answer and votes once. Offline the vote is kept as not sent and goes to the server
 * later with the other unsent votes. After voting the poll shows its thanks text and the chosen
 * answer. A poll not voted here asks the server whether the user voted (on another install, or
 * before a log-out) and then shows the thanks text.
 */
public class PollActivity extends BaseActivity {

    /**
     * _id is aliased from L._id so the cursor column can be read by the plain name "_id".
     */
    private static final String[] POLL_COLUMNS = {"L._id AS _id", "title", "description", "thanksTitle",
            "thanksDescription", "voted"};
    private static final String[] ANSWER_COLUMNS = {"L._id AS _id", "title", "checked"};

    /**
     * -1 means no specific poll, so the event_id extra selects the poll; showPoll overwrites it
     * with the id found.
     */
    private int pollId = -1;
    private RadioGroup answers;
    private Button vote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty title extra is used as is; only a missing or empty one is read from the
        // database, and the helper is released in finally either way.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(39, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);
        answers = (RadioGroup) findViewById(R.id.poll_answers);
        vote = (Button) findViewById(R.id.poll_vote);
        vote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote();
            }
        });
        pollId = getIntent().getIntExtra("id", -1);
        showPoll();
        // The server check runs only while the vote button is visible. showPoll hides it for a
        // poll already voted and finishes the screen when no poll exists, so neither case asks the
        // server.
        if (!isFinishing() && vote.getVisibility() == View.VISIBLE && Network.isNetworkAvailable(this)) {
            new CheckIfVotedTask(this, NetworkingUtils.getCurrentUserId(), pollId) {
                @Override
                protected void onPostExecute(Boolean voted) {
                    super.onPostExecute(voted);
                    // The server tells only that the user voted, not the answer.
                    if (voted != null && voted) {
                        // not_sent is false because the server already holds this vote, so it is
                        // not queued to be sent again.
                        saveVote(-1, false);
                    }
                }
            }.execute();
        }
    }

    private void showPoll() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        Cursor poll = null;
        Cursor answerRows = null;
        try {
            poll = dbHelper.getPreparedQueries().getPolls(Global.currentLanguage, pollId, -1, 1, null, false, false, false,
                    getIntent().getIntExtra("event_id", 0), POLL_COLUMNS);
            // Unsent votes are kept apart by getPolls; such a poll counts as voted as well.
            if (!poll.moveToFirst()) {
                poll.close();
                poll = dbHelper.getPreparedQueries().getPolls(Global.currentLanguage, pollId, -1, 1, null, true, false, false,
                        getIntent().getIntExtra("event_id", 0), POLL_COLUMNS);
                if (!poll.moveToFirst()) {
                    // Neither query found a poll: the screen behind gets a removed result and this
                    // one closes. The return skips the rest, and the finally block still closes
                    // the cursor and releases the helper.
                    CancelableSnackBar.make(getView(), this, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                    setResultRemoved();
                    finish();
                    return;
                }
            }
            // Needed when the screen was opened by event_id with pollId -1. The answers query and
            // saveVote must use the real poll id.
            pollId = poll.getInt(poll.getColumnIndex("_id"));
            boolean voted = poll.getInt(poll.getColumnIndex("voted")) == 1;
            // A voted poll shows the thanks texts in place of title and description; setText hides
            // whichever is empty.
            setText(R.id.poll_title, poll.getString(poll.getColumnIndex(voted ? "thanksTitle" : "title")));
            setText(R.id.poll_description, poll.getString(poll.getColumnIndex(voted ? "thanksDescription" : "description")));

            // Clearing first lets showPoll run again after a vote or a data update without
            // doubling the answers.
            answers.removeAllViews();
            answerRows = dbHelper.getPreparedQueries().getPollAnswers(Global.currentLanguage, -1, pollId, false, ANSWER_COLUMNS);
            while (answerRows.moveToNext()) {
                RadioButton answer = new RadioButton(this);
                // The radio button takes the answer row id, so getCheckedRadioButtonId in vote
                // yields the answer id directly.
                answer.setId(answerRows.getInt(answerRows.getColumnIndex("_id")));
                answer.setText(answerRows.getString(answerRows.getColumnIndex("title")));
                answer.setChecked(answerRows.getInt(answerRows.getColumnIndex("checked")) == 1);
                // After voting the answers stay visible, with the stored one checked, but can no
                // longer be changed.
                answer.setEnabled(!voted);
                answers.addView(answer);
            }
            vote.setVisibility(voted ? View.GONE : View.VISIBLE);
        } finally {
            // The isClosed check covers a poll cursor already closed before the retry query, since
            // the variable still points at it if that query throws.
            if (poll != null && !poll.isClosed()) {
                poll.close();
            }
            if (answerRows != null && !answerRows.isClosed()) {
                answerRows.close();
            }
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void setText(int viewId, String text) {
        TextView view = (TextView) findViewById(viewId);
        view.setText(text);
        // Null and empty text both hide the view, so a poll without a description leaves no blank
        // line.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void vote() {
        final int answerId = answers.getCheckedRadioButtonId();
        // RadioGroup returns -1 when no button is checked.
        if (answerId == -1) {
            CancelableSnackBar.make(getView(), this, R.string.activities_poll_choose, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Offline no request is made; the vote is stored with not_sent true and the thanks view is
        // shown at once.
        if (!Network.isNetworkAvailable(this)) {
            saveVote(answerId, true);
            return;
        }
        new SendVoteTask(this, NetworkingUtils.getCurrentUserId(), pollId, answerId) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // A null or false result keeps the vote as not sent. The vote is stored locally in
                // every case, so the thanks view appears even when sending failed.
                saveVote(answerId, success == null || !success);
            }
        }.execute();
    }

    /**
     * Stores the vote and the chosen answer (none for -1); notSent marks a vote still to be sent.
     */
    private void saveVote(int answerId, boolean notSent) {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            ContentValues poll = new ContentValues();
            poll.put("voted", true);
            poll.put("not_sent", notSent);
            // Both rows are updated directly through the writable database: the poll by pollId,
            // the answer by answerId.
            dbHelper.getWritableDatabase().update("Polls", poll, "_id = ?", new String[]{String.valueOf(pollId)});
            ContentValues answer = new ContentValues();
            answer.put("checked", true);
            dbHelper.getWritableDatabase().update("PollAnswers", answer, "_id = ?", new String[]{String.valueOf(answerId)});
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        // setResultUpdated tells the screen behind to reload, and showPoll redraws with the thanks
        // texts and disabled answers.
        setResultUpdated();
        showPoll();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Redraws from the database when the data changed elsewhere, for example after unsent
        // votes were sent.
        showPoll();
    }

    @Override
    public int getContentViewId() {
        return R.layout.activities_poll;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
