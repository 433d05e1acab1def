package com.zalsano.betonvereniging.studiedag;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.zalsano.betonvereniging.studiedag.activities.BucketsActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingProfileActivity;
import com.zalsano.betonvereniging.studiedag.activities.ParticipantsUsersActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramActivity;
import com.zalsano.betonvereniging.studiedag.activities.ToastActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pieter's phone: from Sanne's profile he opens her goals and invites her twice, at free times and
 * at meeting places he picks (once without a time, which the server refuses); once Sanne has
 * answered on her phone, his program shows the meetings with her answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SendInvitationTest {

    /**
     * The event data of both phones: networking asks for a login, a second floor has a meeting
     * place, and Sanne has goals: one ongoing, one reached, one private.
     */
    static final String[] EVENT = {
            "\"actionType\": 62, \"title\": \"Netwerken\", \"order\": 13, \"isActive\": true, \"isPublic\": true",
            "\"actionType\": 62, \"title\": \"Netwerken\", \"order\": 13, \"isActive\": true, \"isPublic\": false",
            "\"code\": \"HAL\",", "\"code\": \"HAL\", \"usedForMeetings\": true,",
            "\"bucketGoals\": [",
            "\"bucketGoals\": [\n"
                    + "    {\"id\": 3, \"userId\": 103, \"title\": \"Een printlab bezoeken\", \"description\": \"\", \"status\": 50, \"isCompleted\": false, \"isPrivate\": false, \"priority\": 1},\n"
                    + "    {\"id\": 4, \"userId\": 103, \"title\": \"Een lezing geven\", \"description\": \"\", \"status\": 100, \"isCompleted\": true, \"isPrivate\": false, \"priority\": 2, \"achievedDateUtc\": \"2027-03-10T15:00:00\"},\n"
                    + "    {\"id\": 5, \"userId\": 103, \"title\": \"Mijn eigen geheime doel\", \"description\": \"\", \"status\": 10, \"isCompleted\": false, \"isPrivate\": true, \"priority\": 3},"};

    @BeforeClass
    public static void startServer() throws Exception {
        AppDriver.startServer(EVENT);
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void pieterInvitesSanneAtFreeTimesAndPlaces() throws Exception {
        MainActivity main = AppDriver.startApp().get();
        ParticipantsUsersActivity users = signIn(main, "pieter@example.nl", "welkom02");
        AppDriver.runUntil("the users", () -> AppDriver.texts(users).contains("Bakker, Sanne"));
        AppDriver.click(users, "Bakker, Sanne");
        NetworkingProfileActivity profile = AppDriver.follow(users, NetworkingProfileActivity.class).get();
        AppDriver.waitFor(profile, "Uitnodigen");

        // Her goals, without her private one (nor anyone else's).
        AppDriver.click(profile, "Bucketlist");
        BucketsActivity goals = AppDriver.follow(profile, BucketsActivity.class).get();
        AppDriver.waitFor(goals, "Een printlab bezoeken");
        AppDriver.waitFor(goals, "Een lezing geven");
        List<String> shownGoals = AppDriver.texts(goals);
        assertFalse(shownGoals.toString(), shownGoals.contains("Mijn eigen geheime doel"));
        assertFalse(shownGoals.toString(), shownGoals.contains("Drie nieuwe contacten leggen"));
        goals.finish();

        // Without a time the server refuses the invitation, and its message shows.
        AppDriver.click(profile, "Uitnodigen");
        View invite = waitForDialog(null);
        AppDriver.click(invite, "Versturen");
        AppDriver.follow(profile, ToastActivity.class);
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Kies een tijd voor de afspraak."));

        // A time and a place on the other floor.
        ((EditText) invite.findViewById(R.id.subject)).setText("Kennismaken");
        AppDriver.click(invite, "woensdag 10 maart | 10:00 - 11:00");
        AppDriver.click(invite, "Eerste verdieping");
        AppDriver.click(invite, "Expositiehal");
        AppDriver.click(invite, "Versturen");
        AppDriver.waitFor(profile, "Je uitnodiging is verstuurd.");

        // The taken time is no longer offered; the first floor's place this time.
        AppDriver.click(profile, "Uitnodigen");
        View second = waitForDialog(invite);
        List<String> offered = AppDriver.texts(second);
        assertTrue(offered.toString(), offered.contains("Je hebt al een afspraak op:\nwoensdag 10 maart | 10:00 - 11:00"));
        assertFalse(offered.toString(), offered.contains("woensdag 10 maart | 10:00 - 11:00"));
        ((EditText) second.findViewById(R.id.subject)).setText("Lunch");
        AppDriver.click(second, "woensdag 10 maart | 11:00 - 12:00");
        AppDriver.click(second, "Versturen");
        AppDriver.runUntil("the second invitation sent", () -> !second.isShown());

        // Sanne accepts the first and declines the second on her phone.
        OtherPhone sanne = new OtherPhone("sanne@example.nl", "welkom03");
        sanne.review("Kennismaken", 1);
        sanne.review("Lunch", 2);

        profile.finish();
        users.finish();
        String shown = myProgram(main);
        assertTrue(shown, shown.contains("Kennismaken | 10:00 - 11:00, Expositiehal | Uitnodiging geaccepteerd"));
        assertTrue(shown, shown.contains("Lunch | 11:00 - 12:00, Foyer | Uitnodiging afgewezen"));
    }

    /**
     * Opens the own program from the home screen, and gives what it shows once the first meeting
     * is there.
     */
    static String myProgram(MainActivity main) {
        AppDriver.openModule(main, "Programma");
        ProgramActivity program = AppDriver.follow(main, ProgramActivity.class).get();
        AppDriver.click(program, "Mijn programma");
        AppDriver.waitFor(program, "Kennismaken");
        return String.join(" | ", AppDriver.texts(program));
    }

    /**
     * Waits for the invitation dialog (another one than the given view's) and gives its view.
     */
    private static View waitForDialog(View other) {
        View[] view = new View[1];
        AppDriver.runUntil("the invitation dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            view[0] = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
            return view[0] != null && view[0] != other && view[0].findViewById(R.id.subject) != null;
        });
        return view[0];
    }

    /**
     * Opens the networking module, which asks for a login first, and signs in.
     */
    static ParticipantsUsersActivity signIn(MainActivity main, String email, String password) {
        AppDriver.openModule(main, "Netwerken");
        Steps.signIn(main, email, password);
        return AppDriver.follow(main, ParticipantsUsersActivity.class).get();
    }
}
