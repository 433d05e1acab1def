package com.zalsano.betonvereniging.studiedag;

import android.content.Intent;
import android.view.View;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.SuggestAndSwipeActivity;
import com.zalsano.betonvereniging.studiedag.service.UploadSuggestAndSwipeService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Suggest and swipe: the ratings reach the server when the screen is left, rated users are not
 * suggested again, and two users who like each other both get the match.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestAndSwipeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Suggest and swipe is on the last home page and asks for a login.
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void twoUsersWhoLikeEachOtherBothGetTheMatch() throws Exception {
        // Pieter, on his phone, likes Anna.
        OtherPhone pieter = new OtherPhone();
        assertTrue(pieter.login("pieter@example.nl", "welkom02"));
        pieter.rate(101, 1);

        MainActivity main = AppDriver.startApp().get();
        ActivityController<SuggestAndSwipeActivity> controller = open(main, true);
        final SuggestAndSwipeActivity swipe = controller.get();
        // Anna likes Pieter and passes Sanne; no match yet.
        Map<String, String> choices = new HashMap<>();
        choices.put("Pieter van Dijk", "Interessant");
        choices.put("Sanne Bakker", "Overslaan");
        while (!choices.isEmpty()) {
            AppDriver.runUntil("a suggestion", () -> swipe.findViewById(R.id.suggest_card).getVisibility() == View.VISIBLE);
            String name = AppDriver.texts(swipe.findViewById(R.id.suggest_name)).get(0);
            assertTrue(name + " suggested again", choices.containsKey(name));
            AppDriver.click(swipe, choices.remove(name));
        }
        AppDriver.waitFor(swipe, "Er zijn nu geen suggesties.");
        assertTrue(AppDriver.rows(swipe.findViewById(R.id.suggest_matches)).isEmpty());

        // Leaving the screen sends the ratings: the upload services the app started run.
        swipe.onBackPressed();
        controller.pause().stop().destroy();
        for (Intent started; (started = shadowOf(swipe).getNextStartedService()) != null; ) {
            if (UploadSuggestAndSwipeService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(UploadSuggestAndSwipeService.class, started).create().handleIntent();
            }
        }
        Map<Integer, Integer> rated = AppDriver.server.swipes(101);
        assertEquals(Integer.valueOf(1), rated.get(102));
        assertEquals(Integer.valueOf(2), rated.get(103));

        // Back on the screen: nobody is suggested again, and the match is there on both sides.
        SuggestAndSwipeActivity again = open(main, false).get();
        final View matches = again.findViewById(R.id.suggest_matches);
        AppDriver.runUntil("Anna's match", () -> AppDriver.rows(matches).contains("Pieter van Dijk"));
        AppDriver.waitFor(again, "Er zijn nu geen suggesties.");
        assertFalse(again.findViewById(R.id.suggest_card).getVisibility() == View.VISIBLE);
        assertEquals("[101]", pieter.matches());
    }

    /**
     * Opens suggest and swipe from the home screen, signing in as Anna the first time.
     */
    private static ActivityController<SuggestAndSwipeActivity> open(MainActivity main, boolean signIn) {
        AppDriver.openModule(main, "Suggesties");
        if (signIn) {
            Steps.signIn(main, "anna@example.nl", "welkom01");
        }
        return AppDriver.follow(main, SuggestAndSwipeActivity.class);
    }
}
