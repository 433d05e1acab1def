package com.zalsano.betonvereniging.studiedag;

import android.os.Looper;
import android.view.View;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.ShareActivity;
import com.zalsano.betonvereniging.studiedag.activities.TwitterActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewOauthActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Twitter feed module: it lists the feed's tweets and reads the feed again after the
 * configured interval; a retweet signs in to Twitter and reaches Twitter's API, and a retweet of a
 * tweet that is gone tells the user it failed.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterFeedTest {

    private static final String WELCOME = "Welkom op de studiedag! Volg het programma met #studiedagbouwen";
    private static final String OPENING = "Morgen om 9.30 uur de opening over circulair beton in zaal Rijn.";

    @BeforeClass
    public static void startServer() throws Exception {
        // One tweet carries a date after today, which the list shows as an unknown time.
        AppDriver.startServer("\"tweets\": [", "\"tweets\": [\n"
                + "    {\"id\": \"1103\", \"name\": \"Pieter van Dijk\", \"screenName\": \"pietervandijk\", \"hoursAgo\": -48,"
                + " \"text\": \"Klok verkeerd gezet.\"},");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void theFeedListsTheTweetsAndARetweetReachesTwitter() throws Exception {
        final MainActivity main = AppDriver.startApp().get();
        AppDriver.openModule(main, "Twitter");
        final TwitterActivity twitter = AppDriver.follow(main, TwitterActivity.class).get();
        final View list = twitter.findViewById(R.id.list_view);
        AppDriver.runUntil("the tweets", () -> AppDriver.rows(list).contains(OPENING));
        assertEquals(Arrays.asList(
                "Pieter van Dijk | Onbekende tijd | @pietervandijk", "Klok verkeerd gezet.",
                "Betonvereniging | Vandaag | @betonvereniging", WELCOME,
                "Anna de Vries | 3 dagen geleden | @annadevries", OPENING), AppDriver.rows(list));

        // A new tweet shows once the feed's interval (300 seconds) has passed.
        AppDriver.publish("\"tweets\": [", "\"tweets\": [\n"
                + "    {\"id\": \"1104\", \"name\": \"Sanne Bakker\", \"screenName\": \"sannebakker\", \"hoursAgo\": 0,"
                + " \"text\": \"Zaal Maas zit vol.\"},");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        AppDriver.runUntil("the new tweet", () -> AppDriver.rows(list).contains("Zaal Maas zit vol."));

        // Retweeting Anna's tweet signs in to Twitter as the data's Twitter account.
        retweet(twitter, OPENING);
        assertEquals("De tweet is geretweet.", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> retweets = AppDriver.server.retweets();
        assertEquals(1, retweets.size());
        assertEquals("1102", retweets.get(0).get("tweetId"));
        assertEquals("sanne@example.nl", retweets.get(0).get("account"));

        // The welcome tweet is gone from the feed before the list is read again.
        AppDriver.publish("\"id\": \"1101\"", "\"id\": \"1199\"");
        retweet(twitter, WELCOME);
        assertEquals("Retweeten is niet gelukt.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppDriver.server.retweets().size());
    }

    /**
     * Taps the retweet button of the tweet's row, signs in on Twitter's page and waits until the
     * share screen is done.
     */
    private static void retweet(TwitterActivity twitter, String text) throws Exception {
        View row = (View) AppDriver.find(twitter.findViewById(R.id.list_view), text).getParent().getParent();
        row.findViewById(R.id.re_tweet).performClick();
        final ShareActivity share = AppDriver.follow(twitter, ShareActivity.class).get();
        final WebViewOauthActivity oauth = AppDriver.follow(share, WebViewOauthActivity.class).get();
        Steps.signInPage(share, oauth);
        AppDriver.runUntil("the end of the retweet", share::isFinishing);
    }
}
