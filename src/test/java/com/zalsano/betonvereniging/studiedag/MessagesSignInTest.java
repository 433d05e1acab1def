package com.zalsano.betonvereniging.studiedag;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.MessagesActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingChatActivity;
import com.zalsano.betonvereniging.studiedag.activities.SplashActivity;
import com.zalsano.betonvereniging.studiedag.activities.ToastActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewOauthActivity;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * Reading the notifications lowers the Meldingen badge; the messages module asks for a sign-in,
 * where a wrong password shows the configured error text and a Twitter sign-in signs in as the
 * user that the event data names for Twitter; reading one of that user's conversations lowers the
 * Berichten badge by its messages, and a message to a user who has left the event is refused with
 * the typed text kept; log-out from the drawer unsubscribes the device at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesSignInTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The messages module needs a sign-in; Sanne (103, the data's Twitter account) has two
        // unread messages from Pieter and one from Anna.
        AppDriver.startServer(
                "{\"actionType\": 63, \"title\": \"Berichten\", \"order\": 14, \"isActive\": true, \"isPublic\": true",
                "{\"actionType\": 63, \"title\": \"Berichten\", \"order\": 14, \"isActive\": true, \"isPublic\": false",
                "\"author-id\": 102, \"recipient-id\": 101}",
                "\"author-id\": 102, \"recipient-id\": 101},\n"
                        + "    {\"id\": 2, \"text\": \"Hoi Sanne, heb je de printer al gezien?\", \"created-at\": 1804669300000, \"author-id\": 102, \"recipient-id\": 103},\n"
                        + "    {\"id\": 3, \"text\": \"Hij staat in de expositiehal.\", \"created-at\": 1804669400000, \"author-id\": 102, \"recipient-id\": 103},\n"
                        + "    {\"id\": 4, \"text\": \"Lunch om twaalf uur?\", \"created-at\": 1804669500000, \"author-id\": 101, \"recipient-id\": 103}");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void readingLowersTheBadgesAndASignedInUserLogsOut() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.startApp();
        final MainActivity main = controller.get();
        final View drawer = main.findViewById(R.id.base_nav_list);

        // The data's two notifications are unread on the home button and in the drawer.
        AppDriver.runUntil("the Meldingen badge", () -> "2".equals(homeBadge(main, "Meldingen")));
        AppDriver.runUntil("the drawer's Meldingen badge", () -> "2".equals(drawerBadge(drawer, "Meldingen")));
        AppDriver.openModule(main, "Meldingen");
        MessagesActivity notifications = AppDriver.follow(main, MessagesActivity.class).get();
        AppDriver.waitFor(notifications, "Bijna begonnen");
        AppDriver.waitFor(notifications, "Nieuw bericht");
        AppDriver.runUntil("the drawer's Meldingen badge gone", () -> "".equals(drawerBadge(drawer, "Meldingen")));
        controller.pause().resume();
        assertEquals("", homeBadge(main, "Meldingen"));

        // Berichten asks for a sign-in; a wrong password shows the configuration's text.
        AppDriver.openModule(main, "Berichten");
        View dialog = Steps.dialog(main, "LOGIN_DIALOG");
        dialog.findViewById(R.id.login_with_account).performClick();
        ((EditText) dialog.findViewById(R.id.username)).setText("sanne@example.nl");
        ((EditText) dialog.findViewById(R.id.password)).setText("welkom3");
        dialog.findViewById(R.id.login).performClick();
        AppDriver.waitFor(main, "Inloggen is niet gelukt.");
        assertEquals(-1, NetworkingUtils.getCurrentUserId());

        // Twitter instead: the sign-in page redirects with a token, which the app posts.
        dialog.findViewById(R.id.skip_part_2).performClick();
        dialog.findViewById(R.id.twitter).performClick();
        ActivityController<WebViewOauthActivity> oauth = AppDriver.follow(main, WebViewOauthActivity.class);
        Steps.signInPage(main, oauth.get());
        MessagesActivity messages = AppDriver.follow(main, MessagesActivity.class).get();
        assertEquals(103, NetworkingUtils.getCurrentUserId());
        AppDriver.waitFor(messages, "van Dijk, Pieter");
        AppDriver.waitFor(messages, "de Vries, Anna");
        String device = Settings.get().getString("GCM regId");
        assertEquals(103, AppDriver.server.device(device).get("userId"));

        // Back home, the diff update counts the three unread messages.
        AppDriver.comeBack(controller);
        AppDriver.runUntil("the Berichten badge", () -> "3".equals(homeBadge(main, "Berichten")));

        // Reading Pieter's conversation lowers it by his two messages.
        AppDriver.openModule(main, "Berichten");
        MessagesActivity again = AppDriver.follow(main, MessagesActivity.class).get();
        AppDriver.runUntil("the chats", () -> AppDriver.find(again.getWindow().getDecorView(), "van Dijk, Pieter") != null);
        AppDriver.click(again, "van Dijk, Pieter");
        NetworkingChatActivity chat = AppDriver.follow(again, NetworkingChatActivity.class).get();
        AppDriver.waitFor(chat, "Hij staat in de expositiehal.");
        controller.pause().resume();
        assertEquals("1", homeBadge(main, "Berichten"));

        // Pieter has left the event meanwhile: the server refuses a message to him, and the
        // typed text stays for another try.
        AppDriver.publish("    {\"id\": 102, \"name\": \"Pieter van Dijk\", \"first-name\": \"Pieter\", \"last-name\": \"van Dijk\", "
                + "\"company\": \"Bouwbedrijf Van Dijk\", \"position\": \"Projectleider\",\n     \"logo-id\": 62, \"email\": \"pieter@example.nl\", "
                + "\"password\": \"welkom02\", \"code\": \"PIET02\", \"tags\": [{\"id\": 2}], \"about\": \"Bruggenbouwer.\"},\n", "");
        EditText typed = (EditText) chat.findViewById(R.id.messageText);
        typed.setText("Ik kom er zo aan.");
        chat.findViewById(R.id.networking_chat_send).performClick();
        Intent refused = AppDriver.follow(chat, ToastActivity.class).get().getIntent();
        assertEquals("Onbekende ontvanger.", refused.getStringExtra(ToastActivity.ARG_MESSAGE));
        AppDriver.runUntil("the end of the send", () -> chat.findViewById(R.id.base_progress_bar).getVisibility() == View.GONE);
        assertEquals("Ik kom er zo aan.", typed.getText().toString());

        // Log-out shows in the drawer beside the profile and unsubscribes the device.
        main.openNavigationDrawer();
        final View entries = (View) main.findViewById(R.id.base_nav_user_profile).getParent();
        AppDriver.runUntil("the log-out entry", () -> AppDriver.find(entries, "Uitloggen") != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.base_nav_user_profile).getVisibility());
        AppDriver.click(entries, "Uitloggen");
        AppDriver.follow(main, SplashActivity.class);
        assertEquals(-1, NetworkingUtils.getCurrentUserId());
        Map<String, Object> unsubscribed = AppDriver.server.device(device);
        assertNotNull(unsubscribed);
        assertFalse(unsubscribed.toString(), unsubscribed.containsKey("userId"));
    }

    /**
     * The badge of a home button, on the page that holds it, shown as a user swipes to it; "" when
     * hidden.
     */
    private static String homeBadge(MainActivity main, String title) {
        View button = AppDriver.homeButton(main, title);
        TextView badge = (TextView) ((View) button.getParent().getParent()).findViewById(R.id.main_button_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /**
     * The badge of a drawer entry; "" when hidden, null before the drawer shows the entry.
     */
    private static String drawerBadge(View drawer, String title) {
        View item = AppDriver.find(drawer, title);
        if (item == null) {
            return null;
        }
        TextView badge = (TextView) ((View) item.getParent()).findViewById(R.id.number_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }
}
