package com.zalsano.betonvereniging.studiedag;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.MessagesActivity;
import com.zalsano.betonvereniging.studiedag.fragments.InvitationsListFragment;
import com.zalsano.betonvereniging.studiedag.service.GcmIntentService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sanne's phone: Pieter invites her twice on his phone and the server pushes each invitation; both
 * count on the Berichten badge, the push opens her invitations, which leave the badge once seen, she
 * accepts one and declines the other, and her program shows the accepted meeting with its time and
 * room. A later invitation counts again.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerInvitationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppDriver.startServer(SendInvitationTest.EVENT);
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void sanneAcceptsOneInvitationAndDeclinesTheOther() throws Exception {
        ActivityController<MainActivity> app = AppDriver.startApp();
        MainActivity main = app.get();
        SendInvitationTest.signIn(main, "sanne@example.nl", "welkom03").finish();

        OtherPhone pieter = new OtherPhone("pieter@example.nl", "welkom02");
        push(pieter.invite(103, "Kennismaken", "2027-03-10T10:00:00", "2027-03-10T11:00:00", 3));
        push(pieter.invite(103, "Lunch", "2027-03-10T11:00:00", "2027-03-10T12:00:00", 4));
        AppDriver.runUntil("the badge of the two invitations", () -> "2".equals(badge(main)));

        // The push opens her invitations.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Intent> open = Arrays.asList(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntents());
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, open.get(open.size() - 1)).setup().get();
        ViewPager pager = (ViewPager) messages.findViewById(R.id.pager);
        assertEquals("Uitnodigingen", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        View list = invitationsList(messages);
        AppDriver.runUntil("her invitations", () -> AppDriver.rows(list).size() == 6);
        assertEquals(Arrays.asList("van Dijk, Pieter", "woensdag 10 maart | 10:00 - 11:00", "Eerste verdieping, Expositiehal",
                "van Dijk, Pieter", "woensdag 10 maart | 11:00 - 12:00", "Begane grond, Foyer"), AppDriver.rows(list));
        // Seen, they leave the badge.
        app.pause().resume();
        assertEquals("", badge(main));

        // She accepts the first and declines the second.
        AppDriver.click(list, "woensdag 10 maart | 10:00 - 11:00");
        View review = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppDriver.texts(review).toString(), AppDriver.texts(review).contains("Uitnodiging voor woensdag 10 maart | 10:00 - 11:00"));
        AppDriver.click(review, "Ja");
        AppDriver.runUntil("the first answered", () -> AppDriver.rows(list).size() == 3);
        AppDriver.click(list, "woensdag 10 maart | 11:00 - 12:00");
        AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Nee");
        AppDriver.runUntil("both answered", () -> AppDriver.rows(list).isEmpty());
        messages.finish();

        // Her program shows the accepted meeting, not the declined one.
        String shown = SendInvitationTest.myProgram(main);
        assertTrue(shown, shown.contains("Kennismaken | 10:00 - 11:00, Expositiehal | Uitnodiging geaccepteerd"));
        assertFalse(shown, shown.contains("Lunch"));

        // A new invitation counts again.
        push(pieter.invite(103, "Borrel", "2027-03-10T16:00:00", "2027-03-10T17:00:00", 4));
        AppDriver.runUntil("the badge of the new invitation", () -> "1".equals(badge(main)));
    }

    /**
     * The count that the Berichten badge shows on the home page, "" while it is hidden.
     */
    private static String badge(MainActivity main) {
        TextView badge = (TextView) ((View) AppDriver.homeButton(main, "Berichten").getParent().getParent()).findViewById(R.id.main_button_badge);
        return badge.isShown() ? badge.getText().toString() : "";
    }

    private static View invitationsList(MessagesActivity messages) {
        for (Fragment fragment : messages.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InvitationsListFragment) {
                return fragment.getView().findViewById(R.id.list_view);
            }
        }
        throw new AssertionError("no invitations tab");
    }

    /**
     * The server's push of an invitation from Pieter, delivered the way Google would.
     */
    private static void push(int invitationId) {
        String message = "{\"notificationId\": " + invitationId + ", \"title\": \"Uitnodiging\", \"message\": \"Pieter van Dijk nodigt je uit.\", "
                + "\"metadata\": \"{\\\"type\\\": 2, \\\"invitationId\\\": " + invitationId + ", \\\"userId\\\": 102}\"}";
        Robolectric.buildIntentService(GcmIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", message)).create().handleIntent();
    }
}
