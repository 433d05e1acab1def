package com.zalsano.betonvereniging.studiedag;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.MessagesActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingChatActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingProfileActivity;
import com.zalsano.betonvereniging.studiedag.activities.ParticipantsActivity;
import com.zalsano.betonvereniging.studiedag.activities.ParticipantsUsersActivity;
import com.zalsano.betonvereniging.studiedag.core.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Networking: signing in (a wrong password refused, a lost password renewed), the users with the
 * tag filter, the own profile with its QR code, a chat message sent and one read, and the
 * participants behind their code.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The new password is in the server's log, as in the user's mail.
        Steps.keepLog();
        AppDriver.startServer("\"title\": \"Netwerken\", \"order\": 13, \"isActive\": true, \"isPublic\": true",
                "\"title\": \"Netwerken\", \"order\": 13, \"isActive\": true, \"isPublic\": false");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void usersSignInMeetAndChat() throws Exception {
        MainActivity main = Steps.startApp();

        // A wrong password is refused; the lost password is renewed and signs in.
        AppDriver.openModule(main, "Netwerken");
        Steps.signIn(main, "anna@example.nl", "welkom99");
        AppDriver.runUntil("the refusal", () -> main.findViewById(R.id.snackbar_text) != null);
        assertNull(shadowOf(main).getNextStartedActivity());
        AppDriver.click(main, "Wachtwoord vergeten?");
        View lost = Steps.dialog(main, "LOST_PASSWORD_DIALOG");
        ((EditText) lost.findViewById(R.id.lost_password_email)).setText("anna@example.nl");
        lost.findViewById(R.id.lost_password_send).performClick();
        ((EditText) main.findViewById(R.id.password)).setText(Steps.logged("new password for anna@example.nl: (\\S+)"));
        AppDriver.click(main, "Inloggen");

        // The users.
        ParticipantsUsersActivity users = AppDriver.follow(main, ParticipantsUsersActivity.class).get();
        View all = users.findViewById(R.id.list_view);
        AppDriver.runUntil("the users", () -> AppDriver.rows(all).contains("van Dijk, Pieter"));
        assertTrue(AppDriver.rows(all).contains("Bakker, Sanne"));

        // The own profile shows the user's QR code.
        AppDriver.click(users, "de Vries, Anna");
        NetworkingProfileActivity own = AppDriver.follow(users, NetworkingProfileActivity.class).get();
        AppDriver.runUntil("the QR code", () -> Settings.get().getInt(Settings.KEY_CURRENT_USER_QR_ID, 0) == 900101
                && Steps.find(own.findViewById(R.id.details_items), ImageView.class) != null);
        assertTrue(AppDriver.describe(own), AppDriver.texts(own).contains("[" + own.getString(R.string.activities_edit_profile) + "]"));

        // A message to another user reaches the server.
        // Pieter is further down the list.
        ((ListView) all).setSelection(((ListView) all).getCount() - 1);
        AppDriver.runUntil("Pieter on the screen", () -> AppDriver.find(all, "van Dijk, Pieter") != null);
        AppDriver.click(all, "van Dijk, Pieter");
        NetworkingProfileActivity pieter = AppDriver.follow(users, NetworkingProfileActivity.class).get();
        AppDriver.waitFor(pieter, "Projectleider, Bouwbedrijf Van Dijk");
        AppDriver.click(pieter, pieter.getString(R.string.activities_send_message));
        NetworkingChatActivity chat = AppDriver.follow(pieter, NetworkingChatActivity.class).get();
        ((EditText) chat.findViewById(R.id.messageText)).setText("Graag, om half elf bij de koffiebar?");
        chat.findViewById(R.id.networking_chat_send).performClick();
        AppDriver.runUntil("the message on the server", () -> Steps.get("meetandmatchsecure.svc/private/messages").contains("half elf"));

        // The chats list the other user; the chat reads both messages.
        AppDriver.openModule(main, "Berichten");
        MessagesActivity messages = AppDriver.follow(main, MessagesActivity.class).get();
        View chats = ((ViewPager) messages.findViewById(R.id.pager)).getChildAt(1);
        AppDriver.runUntil("the chats", () -> AppDriver.find(chats, "van Dijk, Pieter") != null);
        AppDriver.click(chats, "van Dijk, Pieter");
        NetworkingChatActivity read = AppDriver.follow(messages, NetworkingChatActivity.class).get();
        AppDriver.waitFor(read, "Hoi Anna, zullen we in de pauze koffie drinken?");
        AppDriver.waitFor(read, "Graag, om half elf bij de koffiebar?");

        // The participants ask for their code again until it is right.
        AppDriver.openModule(main, "Deelnemers");
        AlertDialog first = Steps.answer(null, "Deelnemer");
        Steps.answer(first, "deelnemer");
        ParticipantsActivity participants = AppDriver.follow(main, ParticipantsActivity.class).get();
        AppDriver.waitFor(participants, "Jansen, Kees");
        AppDriver.waitFor(participants, "El Amrani, Fatima");
    }
}
