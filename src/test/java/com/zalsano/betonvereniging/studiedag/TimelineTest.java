package com.zalsano.betonvereniging.studiedag;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.zalsano.betonvereniging.studiedag.activities.BucketDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.BucketsActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.PollActivity;
import com.zalsano.betonvereniging.studiedag.activities.PollsActivity;
import com.zalsano.betonvereniging.studiedag.activities.TeamsActivity;
import com.zalsano.betonvereniging.studiedag.activities.TimeLineActivity;
import com.zalsano.betonvereniging.studiedag.activities.TimeLineMessageDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.TimeLineNewMessageActivity;
import com.zalsano.betonvereniging.studiedag.core.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The community modules after signing in with a one-time code (an unknown address refused): the
 * timeline (a cheer, a reaction with an empty one refused, a flag, a post with a photo deleted
 * again), bucket goals (an empty title refused, create, complete, delete), team likes and a poll
 * vote (no answer refused); a published message with an unreadable date is fetched again once
 * mended.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /**
     * The text of a message in the event data; the test finds that message's row by it.
     */
    private static final String QUESTION = "Wie gaat er mee naar de rondleiding morgen?";

    @BeforeClass
    public static void startServer() throws Exception {
        // The code is in the server's log, as in the user's mail.
        Steps.keepLog();
        // The pair turns on login by code, so signing in sends a code instead of asking for a
        // password.
        AppDriver.startServer("\"api.isUseCodeLogin\": \"false\"", "\"api.isUseCodeLogin\": \"true\"");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void theCommunityPostsReactsAndVotes() throws Exception {
        // Steps.startApp waits until the event's content fills the drawer, so the modules below
        // have their data.
        MainActivity main = Steps.startApp();

        // A cheer asks to sign in; the code goes to a known address only.
        AppDriver.openModule(main, "Tijdlijn");
        TimeLineActivity timeline = AppDriver.follow(main, TimeLineActivity.class).get();
        AppDriver.waitFor(timeline, QUESTION);
        // A cheer is a tap on the row's favorite view; while signed out it opens the sign-in form
        // instead of posting.
        row(timeline, QUESTION).findViewById(R.id.favorite).performClick();
        AppDriver.waitFor(timeline, "Log in met het account van je vereniging.");
        ((EditText) timeline.findViewById(R.id.username)).setText("onbekend@example.nl");
        AppDriver.click(timeline, timeline.getString(R.string.send));
        // The unknown address must produce the error text before the known address is tried in the
        // same field.
        AppDriver.waitFor(timeline, timeline.getString(R.string.unknown_email));
        ((EditText) timeline.findViewById(R.id.username)).setText("anna@example.nl");
        AppDriver.click(timeline, timeline.getString(R.string.send));
        // The pattern's group is the digits after the known address's log line, so the code comes
        // from the server's log and not from the screen.
        String code = Steps.logged("login code for anna@example.nl: (\\d+)");
        AppDriver.runUntil("the code field", () -> timeline.findViewById(R.id.password).isShown());
        ((EditText) timeline.findViewById(R.id.password)).setText(code);
        AppDriver.click(timeline, timeline.getString(R.string.main_login_ok));
        // Steps.get queries as the signed-in user. The wait ends when the message's likes hold
        // 101, the id that also marks this user's reaction below.
        AppDriver.runUntil("the cheer on the server", () -> Steps.get("timeline.svc/timeline/2").contains("\"likes\":[101]"));

        // An empty reaction is refused, a written one posted.
        AppDriver.click(timeline, QUESTION);
        TimeLineMessageDetailsActivity message = AppDriver.follow(timeline, TimeLineMessageDetailsActivity.class).get();
        AppDriver.waitFor(message, "Ik ga mee!");
        // Sending with an empty field must show the empty-body message and post nothing.
        message.findViewById(R.id.timeline_reaction_send).performClick();
        AppDriver.waitFor(message, message.getString(R.string.message_body_empty));
        ((EditText) message.findViewById(R.id.timeline_reaction_text)).setText("Ik ook!");
        message.findViewById(R.id.timeline_reaction_send).performClick();
        AppDriver.runUntil("the reaction on the server", () -> Steps.get("timeline.svc/timeline/2").contains("\"message\":\"Ik ook!\",\"userId\":101"));
        AppDriver.waitFor(message, "Ik ook!");
        // Pressing back finishes the details screen, so the timeline's rows are used next.
        message.onBackPressed();

        // Another user's message flagged.
        menu(row(timeline, QUESTION), R.id.action_menu_option_1);
        // The whole pattern is the group, so the call only waits for the server to log the flag by
        // user 101; its result is ignored.
        Steps.logged("(flags on message 2: \\[101\\])");

        // A new message with a photo from the gallery, then deleted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        timeline.findViewById(R.id.activities_action_new_message).performClick();
        ActivityController<TimeLineNewMessageActivity> post = AppDriver.follow(timeline, TimeLineNewMessageActivity.class);
        post.get().findViewById(R.id.select_image).performClick();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first source row is the adapter's view, built directly as in Steps.pick, because the
        // dialog's list is not laid out.
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);
        Intent gallery = shadowOf(post.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery is answered with RESULT_OK and the file URI of a small generated JPEG, just
        // as a picker result would arrive.
        shadowOf(post.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        ((EditText) post.get().findViewById(R.id.message_edit_text)).setText("De 3D-printer in actie");
        post.get().findViewById(R.id.send).performClick();
        AppDriver.runUntil("the post", () -> post.get().isFinishing());
        // The post must carry a logo whose imageId is a 5 followed by more digits, so the photo
        // was uploaded along with the text.
        assertTrue(Steps.get("timeline.svc/timeline").matches(".*\"message\":\"De 3D-printer in actie\",\"logos\":\\[\\{\"imageId\":5\\d+,.*"));
        // Steps.back hands the new-message screen's result to the timeline and destroys the
        // screen, so the timeline can refresh.
        Steps.back(post, timeline);
        ListView all = (ListView) timeline.findViewById(android.R.id.list);
        AppDriver.runUntil("the post listed", () -> AppDriver.rows(all).contains("De 3D-printer in actie"));
        // Scrolling to the last row brings the new post's row among the laid-out views, which the
        // row helper searches.
        all.setSelection(all.getCount() - 1);
        AppDriver.waitFor(timeline, "De 3D-printer in actie");
        // Option 3 on the user's own post deletes it; it is checked gone both from the list and
        // from the server.
        menu(row(timeline, "De 3D-printer in actie"), R.id.action_menu_option_3);
        AppDriver.runUntil("the post deleted", () -> !AppDriver.rows(all).contains("De 3D-printer in actie"));
        assertFalse(Steps.get("timeline.svc/timeline").contains("De 3D-printer in actie"));

        // A goal needs a title; made, then completed and deleted.
        AppDriver.openModule(main, "Bucketlist");
        BucketsActivity buckets = AppDriver.follow(main, BucketsActivity.class).get();
        AppDriver.waitFor(buckets, "Drie nieuwe contacten leggen");
        buckets.findViewById(R.id.add_new_goal).performClick();
        ActivityController<BucketDetailsActivity> goal = AppDriver.follow(buckets, BucketDetailsActivity.class);
        goal.get().findViewById(R.id.create).performClick();
        // Creating without a title must leave the form open and set the required-title error on
        // the title field.
        assertEquals(goal.get().getString(R.string.bucket_error_title_required), String.valueOf(((EditText) goal.get().findViewById(R.id.title)).getError()));
        ((EditText) goal.get().findViewById(R.id.title)).setText("Alle workshops bijwonen");
        ((ViewGroup) goal.get().findViewById(R.id.priority_container)).getChildAt(1).performClick();
        goal.get().findViewById(R.id.create).performClick();
        AppDriver.runUntil("the goal made", () -> goal.get().isFinishing());
        Steps.back(goal, buckets);
        AppDriver.waitFor(buckets, "Alle workshops bijwonen");
        AppDriver.click(buckets, "Alle workshops bijwonen");
        ActivityController<BucketDetailsActivity> edit = AppDriver.follow(buckets, BucketDetailsActivity.class);
        EditText title = (EditText) edit.get().findViewById(R.id.title);
        AppDriver.runUntil("the goal", () -> "Alle workshops bijwonen".equals(title.getText().toString()));
        title.setText("Drie workshops bijwonen");
        ((SeekBar) edit.get().findViewById(R.id.set_status)).setProgress(100);
        edit.get().findViewById(R.id.create).performClick();
        AppDriver.runUntil("the goal saved", () -> edit.get().isFinishing());
        // Completed, and still without a due date.
        Matcher saved = Pattern.compile("\\{[^{}]*\"title\":\"Drie workshops bijwonen\"[^{}]*\\}").matcher(Steps.get("bucketlist.svc/goals"));
        assertTrue(saved.find());
        assertTrue(saved.group(), saved.group().contains("\"isCompleted\":true") && !saved.group().contains("dueDate"));
        Steps.back(edit, buckets);
        ((ViewPager) buckets.findViewById(R.id.pager)).setCurrentItem(1);
        AppDriver.waitFor(buckets, "Drie workshops bijwonen");
        // The row's first tappable view is its remove button, and the positive button of the
        // dialog that follows confirms the removal.
        clickable(row(buckets, "Drie workshops bijwonen")).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server must no longer return any goal mentioning workshops, which covers both titles
        // used.
        AppDriver.runUntil("the goal deleted", () -> !Steps.get("bucketlist.svc/goals").contains("workshops"));

        // Two teams liked, one of them unliked.
        AppDriver.openModule(main, "Teams");
        TeamsActivity teams = AppDriver.follow(main, TeamsActivity.class).get();
        AppDriver.waitFor(teams, "Team Maas");
        // Each tap on a team row's star toggles the like. The server count is awaited after every
        // tap, so the taps are applied one at a time.
        clickable(row(teams, "Team Maas")).performClick();
        AppDriver.runUntil("Team Maas liked", () -> likes("Team Maas") == 1);
        clickable(row(teams, "Team Hal")).performClick();
        AppDriver.runUntil("Team Hal liked", () -> likes("Team Hal") == 1);
        clickable(row(teams, "Team Maas")).performClick();
        AppDriver.runUntil("Team Maas unliked", () -> likes("Team Maas") == 0);
        // Unliking one team leaves the other's like in place.
        assertEquals(1, likes("Team Hal"));

        // A vote needs an answer.
        AppDriver.openModule(main, "Stemmen");
        PollsActivity polls = AppDriver.follow(main, PollsActivity.class).get();
        AppDriver.waitFor(polls, "Volgend jaar");
        AppDriver.click(polls, "Beste sessie");
        PollActivity poll = AppDriver.follow(polls, PollActivity.class).get();
        AppDriver.waitFor(poll, "Prefab bruggen");
        poll.findViewById(R.id.poll_vote).performClick();
        // Voting with no answer picked must show the choose-an-answer message and not count a
        // vote.
        AppDriver.waitFor(poll, poll.getString(R.string.activities_poll_choose));
        AppDriver.find(poll.getWindow().getDecorView(), "Prefab bruggen").performClick();
        poll.findViewById(R.id.poll_vote).performClick();
        AppDriver.waitFor(poll, "Je stem is geteld.");
        // The server records the vote for this user on poll 1.
        assertEquals("{\"voted\":true}", Steps.get("meetandmatchsecure.svc/polls/1/voted"));

        // The organiser publishes two messages, one with a date the app cannot read: neither is
        // kept and the timeline's sync point stays; once the date is mended, both come.
        String synced = Settings.get().getString("time_line_check_timestamp");
        // The replacement appends two messages after the one tagged 2. Message 3's postedAtUtc
        // lacks the T and seconds the other dates have.
        AppDriver.publish("\"tags\": [2], \"likes\": []}", "\"tags\": [2], \"likes\": []},\n"
                + "    {\"id\": 3, \"userId\": 103, \"message\": \"Koffie staat klaar in de foyer.\", \"postedAtUtc\": \"2027-03-10 14:00\", \"likes\": []},\n"
                + "    {\"id\": 4, \"userId\": 101, \"message\": \"De middag begint in zaal Maas.\", \"postedAtUtc\": \"2027-03-10T12:10:00\", \"likes\": []}");
        AppDriver.openModule(main, "Tijdlijn");
        TimeLineActivity failed = AppDriver.follow(main, TimeLineActivity.class).get();
        // The fetch is over once the latest dialog is no longer showing. The checks then see what
        // was kept rather than a fetch in progress.
        AppDriver.runUntil("the timeline fetched", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Even message 4, whose date is readable, is not kept, so one bad date rejects the whole
        // batch.
        assertFalse(AppDriver.rows(failed.findViewById(android.R.id.list)).contains("De middag begint in zaal Maas."));
        assertEquals(synced, Settings.get().getString("time_line_check_timestamp"));
        // Writing the date in the same form as the others makes the batch readable; reopening the
        // timeline then brings both messages.
        AppDriver.publish("\"2027-03-10 14:00\"", "\"2027-03-10T14:00:00\"");
        AppDriver.openModule(main, "Tijdlijn");
        View fetched = AppDriver.follow(main, TimeLineActivity.class).get().findViewById(android.R.id.list);
        AppDriver.runUntil("both messages", () -> AppDriver.rows(fetched).containsAll(
                Arrays.asList("Koffie staat klaar in de foyer.", "De middag begint in zaal Maas.")));
    }

    /**
     * The list row that shows the text.
     */
    private static ViewGroup row(Activity activity, String text) {
        View row = AppDriver.find(activity.getWindow().getDecorView(), text);
        // Climbing parents until one is an AdapterView returns the list's direct child, the whole
        // row, whichever view inside it shows the text.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return (ViewGroup) row;
    }

    /**
     * The first view in the row that takes a tap of its own (the row's star or remove button).
     */
    private static View clickable(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // The search is depth first. A child with its own click listener wins over anything
            // nested deeper, and otherwise the child's own children are searched.
            View found = child.hasOnClickListeners() ? child : child instanceof ViewGroup ? clickable((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens the row's item menu and picks the item.
     */
    private static void menu(ViewGroup row, int item) {
        row.findViewById(R.id.timeline_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible in the row's menu before its click listener is called directly,
        // which takes the place of a tap on the popup.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * A photo in the phone's storage.
     */
    private static File photo() throws Exception {
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.jpg");
        // A 40 by 30 RGB image written as JPEG in the app's cache directory is enough for the
        // upload.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg;
    }

    /**
     * How many users like the team, by the server.
     */
    private static int likes(String team) throws Exception {
        // The pattern finds the team's name closing its JSON text with a quote and brace, then
        // skips to the next closing bracket, then reads the number after "likes". For example,
        // Team Hal"},...],"likes":1 gives 1.
        Matcher likes = Pattern.compile(team + "\"\\}[^\\]]*\\],\"likes\":(\\d+)").matcher(Steps.get("teams.svc/teams"));
        // A missing match gives -1 and not an exception, so the waits that call this keep polling
        // until the team shows up.
        return likes.find() ? Integer.parseInt(likes.group(1)) : -1;
    }
}
