/*
 * Runs one signed-in visitor through polls, a session rating and the contact form, and checks both
 * what the server records and what the screens show. Before the app starts, the class setup makes
 * the polls module non-public and records a vote from an earlier install. The test then works
 * through the screens in order and finishes each activity before opening the next. The helpers
 * wait for progress dialogs to close, find a category's rating bar by its label, and extract the
 * category ratings the server received.
 */
package com.zalsano.betonvereniging.studiedag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.zalsano.betonvereniging.studiedag.activities.ContentPageActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.PollActivity;
import com.zalsano.betonvereniging.studiedag.activities.PollsActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.ToastActivity;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What a signed-in visitor sends the organiser: a poll voted on an earlier install shows as voted
 * on this new one, a session rated by the event's rating categories, and the contact form of the
 * organiser's content page.
 */
@RunWith(RobolectricTestRunner.class)
public class VotedPollRatingAndContactMailTest {

    /**
     * The server is started with a text and its replacement that differ only in isPublic, so the
     * Stemmen module in its data becomes non-public.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Polls need a signed-in visitor.
        AppDriver.startServer("{\"actionType\": 39, \"title\": \"Stemmen\", \"order\": 12, \"isActive\": true, \"isPublic\": true",
                "{\"actionType\": 39, \"title\": \"Stemmen\", \"order\": 12, \"isActive\": true, \"isPublic\": false");
        // Anna voted on the first poll with an earlier install.
        new OtherPhone("anna@example.nl", "welkom01").vote(1, 2);
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void theOrganiserGetsVotesRatingsAndMailsAndTheAppShowsThem() throws Exception {
        MainActivity main = AppDriver.startApp().get();

        // A new install: Anna signs in to open the polls.
        AppDriver.openModule(main, "Stemmen");
        // Opening the module brings up the sign-in that signIn completes; only after that does
        // PollsActivity start.
        Steps.signIn(main, "anna@example.nl", "welkom01");
        PollsActivity polls = AppDriver.follow(main, PollsActivity.class).get();
        AppDriver.click(polls, "Beste sessie");
        PollActivity voted = AppDriver.follow(polls, PollActivity.class).get();
        // The server knows the earlier install's vote, so the poll opens in its voted state. The
        // vote button is hidden, and the answer view with id 2 (the same number passed to vote in
        // setup) is disabled.
        AppDriver.waitFor(voted, "Je stem is geteld.");
        assertEquals(View.GONE, voted.findViewById(R.id.poll_vote).getVisibility());
        assertFalse(voted.findViewById(R.id.poll_answers).findViewById(2).isEnabled());
        voted.finish();
        // The other poll the server knows no vote of: it asks its question.
        AppDriver.click(polls, "Volgend jaar");
        PollActivity open = AppDriver.follow(polls, PollActivity.class).get();
        // Waits for progress dialogs to close before reading the texts, so the question is read
        // after loading has ended.
        settle();
        List<String> texts = AppDriver.texts(open);
        assertTrue(texts.toString(), texts.contains("Kom je volgend jaar weer?") && texts.contains("[Stemmen]"));
        open.finish();
        polls.finish();

        // A session rated by the two rating categories, with a message; a second rating replaces it.
        AppDriver.openModule(main, "Programma");
        ProgramActivity program = AppDriver.follow(main, ProgramActivity.class).get();
        AppDriver.waitFor(program, "Prefab bruggen in de praktijk");
        AppDriver.click(program, "Prefab bruggen in de praktijk");
        ProgramDetailsActivity details = AppDriver.follow(program, ProgramDetailsActivity.class).get();
        AppDriver.waitFor(details, "Spreker");
        // Inhoud and Spreker are posted as category ids 1 and 2, as assertRating checks.
        rate(details, "Inhoud", 4);
        rate(details, "Spreker", 5);
        ((EditText) details.findViewById(R.id.activities_rating_message)).setText("Sterk verhaal");
        AppDriver.click(details, "Versturen");
        // Ratings reach the server asynchronously, so the test waits on its list and counts only
        // ratings of kind categories.
        AppDriver.runUntil("the rating", () -> categoryRatings().size() == 1);
        assertRating(categoryRatings().get(0), 4, 5, "Sterk verhaal");
        rate(details, "Spreker", 3);
        AppDriver.click(details, "Versturen");
        // The count stays 1 when the second rating replaces the first, so the wait watches
        // category 2's rate become 3. Calling equals on the constant keeps the check false rather
        // than throwing if id 2 is absent.
        AppDriver.runUntil("the second rating", () -> Integer.valueOf(3).equals(rates(categoryRatings().get(0)).get(2)));
        assertEquals(1, categoryRatings().size());
        // The message was not retyped, yet it is still posted, now with Inhoud 4 and Spreker 3.
        assertRating(categoryRatings().get(0), 4, 3, "Sterk verhaal");
        details.finish();
        // Opened again, the session shows the ratings given.
        AppDriver.click(program, "Prefab bruggen in de praktijk");
        ProgramDetailsActivity again = AppDriver.follow(program, ProgramDetailsActivity.class).get();
        AppDriver.waitFor(again, "Spreker");
        // The reopened screen reads the bars back and must match them exactly, with a delta of 0.
        assertEquals(4f, bar(again, "Inhoud").getRating(), 0f);
        assertEquals(3f, bar(again, "Spreker").getRating(), 0f);
        assertEquals("Sterk verhaal", ((EditText) again.findViewById(R.id.activities_rating_message)).getText().toString());
        again.finish();
        program.finish();

        // The organiser's page: the contact form needs a message; the server needs the address.
        main.openNavigationDrawer();
        // The content page is reached through the navigation drawer's list, by its label.
        AppDriver.click(main.findViewById(R.id.base_nav_list), "Over de studiedag");
        ContentPageActivity page = AppDriver.follow(main, ContentPageActivity.class).get();
        AppDriver.waitFor(page, "Stuur ons een bericht");
        EditText message = (EditText) page.findViewById(R.id.contact_message);
        ((EditText) page.findViewById(R.id.contact_name)).setText("Kees Jansen");
        // With no message, the field shows the empty-body error and nothing is sent.
        AppDriver.click(page, "Versturen");
        assertEquals(page.getString(R.string.message_body_empty), String.valueOf(message.getError()));
        message.setText("Is er een invalidenparkeerplaats?");
        AppDriver.click(page, "Versturen");
        // With a message but no address, the server's error text reaches the user through
        // ToastActivity as an intent extra.
        Intent error = AppDriver.follow(page, ToastActivity.class).get().getIntent();
        assertEquals("Vul je e-mailadres en bericht in.", error.getStringExtra(ToastActivity.ARG_MESSAGE));
        // Once the wait dialog closes, the typed message is still in the field, so a failed send
        // keeps the user's text, and no mail has been recorded.
        settle();
        assertEquals("Is er een invalidenparkeerplaats?", message.getText().toString());
        assertTrue(AppDriver.server.postedMails().isEmpty());
        ((EditText) page.findViewById(R.id.contact_email)).setText("kees@example.nl");
        AppDriver.click(page, "Versturen");
        // The mail is posted asynchronously; the server's record holds the name, address and
        // message as typed.
        AppDriver.runUntil("the mail", () -> AppDriver.server.postedMails().size() == 1);
        Map<String, Object> mail = AppDriver.server.postedMails().get(0);
        assertEquals("Kees Jansen", mail.get("name"));
        assertEquals("kees@example.nl", mail.get("email"));
        assertEquals("Is er een invalidenparkeerplaats?", mail.get("message"));
        assertEquals(1, ((Number) mail.get("entityId")).intValue());
        assertEquals(1003, ((Number) mail.get("actionType")).intValue());
        // Clearing also happens after the answer arrives, hence the wait.
        AppDriver.runUntil("the form cleared", () -> message.getText().length() == 0);
    }

    /**
     * Runs the app until its wait dialogs are gone.
     */
    private static void settle() {
        // True only once no shown dialog is a CustomProgressDialog that is still showing; dialogs
        // of other types are ignored, and with none shown it is true at once.
        AppDriver.runUntil("the work to end", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof CustomProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    private static RatingBar bar(Activity details, String category) {
        // Finds the view showing the category label and looks up the rating bar in that view's
        // parent, so the label and its bar must share a parent in the row.
        return (RatingBar) ((View) AppDriver.find(details.getWindow().getDecorView(), category).getParent()).findViewById(R.id.activities_rating_bar);
    }

    private static void rate(Activity details, String category, int stars) {
        // The whole number of stars is set as a float rating on the bar.
        bar(details, category).setRating(stars);
    }

    private static List<Map<String, Object>> categoryRatings() {
        // Keeps the server's posted ratings whose kind is categories, in the server's order, and
        // skips every other kind.
        List<Map<String, Object>> ratings = new ArrayList<>();
        for (Map<String, Object> rating : AppDriver.server.postedRatings()) {
            if ("categories".equals(rating.get("kind"))) {
                ratings.add(rating);
            }
        }
        return ratings;
    }

    /**
     * Category id to rate.
     */
    @SuppressWarnings("unchecked")
    private static Map<Integer, Integer> rates(Map<String, Object> rating) {
        // Maps each entry of the rating's list from categoryId to rate, reading both through
        // Number; a repeated categoryId keeps the last rate.
        Map<Integer, Integer> rates = new HashMap<>();
        for (Object one : (List<Object>) rating.get("ratings")) {
            Map<String, Object> category = (Map<String, Object>) one;
            rates.put(((Number) category.get("categoryId")).intValue(), ((Number) category.get("rate")).intValue());
        }
        return rates;
    }

    private static void assertRating(Map<String, Object> rating, int content, int speaker, String message) {
        // The rating must be for id 2, made by u101, carry the message as its evaluation, and hold
        // exactly two categories: id 1 with the content stars and id 2 with the speaker stars.
        assertEquals(2, ((Number) rating.get("id")).intValue());
        assertEquals("u101", rating.get("by"));
        assertEquals(message, rating.get("evaluation"));
        Map<Integer, Integer> rates = rates(rating);
        assertEquals(2, rates.size());
        assertEquals(Integer.valueOf(content), rates.get(1));
        assertEquals(Integer.valueOf(speaker), rates.get(2));
    }
}
