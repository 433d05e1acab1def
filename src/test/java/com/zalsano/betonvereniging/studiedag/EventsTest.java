/*
 * Drives one user through the events screens against a local test server whose public event data
 * is altered before the class runs. The single EventsActivity stays open throughout: it hosts the
 * public list, the code dialog and, after the deletion, the pager page with the user's own events.
 * Each screen is reached with AppDriver.follow from the screen that launched it. The members'
 * event is kept as a controller so that it can be taken back to the list after its deletion.
 */
package com.zalsano.betonvereniging.studiedag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.zalsano.betonvereniging.studiedag.activities.ContentPageActivity;
import com.zalsano.betonvereniging.studiedag.activities.EventDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.EventPreviewActivity;
import com.zalsano.betonvereniging.studiedag.activities.EventsActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Other events: the public list, a public event's preview and download with its program, a
 * private event by its code (a wrong code refused), and deleting a downloaded event.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The public event's address has no postal code.
        AppDriver.startServer("\"postalCode\": \"3072 AP\", ", "");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void eventsAreDownloadedByListOrCodeAndDeleted() throws Exception {
        MainActivity main = Steps.startApp();
        AppDriver.openModule(main, "Evenementen");
        EventsActivity events = AppDriver.follow(main, EventsActivity.class).get();
        AppDriver.waitFor(events, "Bouwdag Rotterdam");
        // The private event must not appear in the public list before its code is entered.
        assertFalse(AppDriver.texts(events).contains("Ledenvergadering"));

        // The preview, then the download with the event's program.
        AppDriver.click(events, "Bouwdag Rotterdam");
        EventPreviewActivity preview = AppDriver.follow(events, EventPreviewActivity.class).get();
        // The address is shown without the postal code that startServer removed.
        AppDriver.waitFor(preview, "Wilhelminakade 1 - Rotterdam, Nederland");
        preview.findViewById(R.id.download_event).performClick();
        EventDetailsActivity bouwdag = AppDriver.follow(preview, EventDetailsActivity.class).get();
        AppDriver.waitFor(bouwdag, "Over de Bouwdag");
        AppDriver.click(bouwdag, "Programma");
        AppDriver.waitFor(AppDriver.follow(bouwdag, ProgramActivity.class).get(), "Bouwen aan de Maas");

        // A private event by its code; an unknown code is refused.
        events.findViewById(R.id.log_in).performClick();
        // The code dialog is the latest one shown, and the same object is used for both codes, so
        // a refused code must leave it open.
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.code)).setText("LEDEN2026");
        code.findViewById(R.id.log_in).performClick();
        // A refusal shows up as the key_fail text among the dialog window's texts.
        AppDriver.runUntil("the code refused", () -> AppDriver.texts(code.getWindow().getDecorView()).contains(events.getString(R.string.key_fail)));
        ((EditText) code.findViewById(R.id.code)).setText("LEDEN2027");
        code.findViewById(R.id.log_in).performClick();
        ActivityController<EventDetailsActivity> members = AppDriver.follow(events, EventDetailsActivity.class);
        AppDriver.waitFor(members.get(), "Over de vergadering");
        AppDriver.click(members.get(), "Over de vergadering");
        // getIntExtra defaults to 0, so a page opened without an id fails this check.
        assertEquals(12, AppDriver.follow(members.get(), ContentPageActivity.class).get().getIntent().getIntExtra("id", 0));

        // Both are the user's events; the deleted one no longer is.
        members.get().findViewById(R.id.delete_event).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button confirms the deletion, the loop ends once the details screen
        // is finishing.
        AppDriver.runUntil("the event deleted", () -> members.get().isFinishing());
        Steps.back(members, events);
        ViewPager pages = (ViewPager) events.findViewById(R.id.pager);
        // Page index 1 holds the user's events, and it is read as the pager's second child.
        pages.setCurrentItem(1);
        View mine = pages.getChildAt(1);
        AppDriver.runUntil("the user's events", () -> AppDriver.texts(mine).contains("Bouwdag Rotterdam"));
        // Bouwdag Rotterdam stays, while the deleted private event is gone.
        assertFalse(AppDriver.texts(mine).contains("Ledenvergadering"));
    }
}
