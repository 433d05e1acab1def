/*
 * Checks the program module under Robolectric in one test, against a test server started once for
 * the class. It covers the day pages, the signed-in own program, the tag filter, one session's
 * details with its calendar entry, the session's speaker, and the search. Most checks read the
 * texts a view tree shows, and waits poll with runUntil until the expected state appears. Effects
 * on the server, the favourite and the rating, are read back through Steps.get on the server's
 * endpoints.
 */
package com.zalsano.betonvereniging.studiedag;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.zalsano.betonvereniging.studiedag.activities.CreateEventInGoogleCalendarActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.SelectTagsActivity;
import com.zalsano.betonvereniging.studiedag.activities.SpeakerDetailsActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program: its days, "Mijn programma" after signing in, the tag filter, a session's details
 * with favourite, rating and calendar, its speaker, and the search.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // "Mijn programma" of a module that is not public asks to sign in.
        // Without rating categories a session has one rating bar.
        AppDriver.startServer("\"title\": \"Programma\", \"order\": 1, \"isActive\": true, \"isPublic\": true",
                "\"title\": \"Programma\", \"order\": 1, \"isActive\": true, \"isPublic\": false",
                "{\"id\": 1, \"order\": 1, \"starsCount\": 5, \"nl\": {\"title\": \"Inhoud\"}},\n      {\"id\": 2, \"order\": 2, \"starsCount\": 5, \"nl\": {\"title\": \"Spreker\"}}", "");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void theProgramIsReadFilteredMarkedAndRated() throws Exception {
        MainActivity main = AppDriver.startApp().get();
        AppDriver.openModule(main, "Programma");
        ProgramActivity program = AppDriver.follow(main, ProgramActivity.class).get();
        AppDriver.waitFor(program, "Rondleiding expositiehal");

        // A page a day.
        ViewPager days = (ViewPager) program.findViewById(R.id.schedule_days_pages);
        // Two days give two pages. Each session must appear on its own day's page only, and the
        // page's texts serve as the failure message.
        assertEquals(2, days.getAdapter().getCount());
        List<String> first = AppDriver.texts(days.getChildAt(0));
        List<String> second = AppDriver.texts(days.getChildAt(1));
        assertTrue(first.toString(), first.contains("Workshop 3D-printen") && !first.contains("Panel: de CO2-opgave"));
        assertTrue(second.toString(), second.contains("Panel: de CO2-opgave") && !second.contains("Workshop 3D-printen"));

        // Signing in brings the user's own program from the server.
        AppDriver.click(program, "Mijn programma");
        // The own program of a non-public module asks for a sign-in once its tab is clicked.
        Steps.signIn(program, "anna@example.nl", "welkom01");
        // The own program holds the panel but not the workshop, which tells it apart from the full
        // program.
        AppDriver.runUntil("Anna's program", () -> AppDriver.texts(program).contains("Panel: de CO2-opgave")
                && !AppDriver.texts(program).contains("Workshop 3D-printen"));

        // Leaving the tag picker without a tag keeps the tab; with one, the filter shows its sessions.
        AppDriver.click(program, "Filter");
        Steps.back(AppDriver.follow(program, SelectTagsActivity.class), program);
        // Leaving the picker without a tag must not leave the tab at index 1 of the tab container
        // selected.
        AppDriver.runUntil("the filter not chosen", () -> !((ViewGroup) program.findViewById(R.id.tabs_container)).getChildAt(1).isSelected());
        AppDriver.click(program, "Filter");
        ActivityController<SelectTagsActivity> tags = AppDriver.follow(program, SelectTagsActivity.class);
        AppDriver.click(tags.get(), "Innovatie");
        // A picked tag takes effect only after save; the picker is then left in the same way as
        // before.
        tags.get().findViewById(R.id.save).performClick();
        Steps.back(tags, program);
        AppDriver.runUntil("the sessions on innovation", () -> AppDriver.texts(program).contains("Workshop 3D-printen")
                && !AppDriver.texts(program).contains("Prefab bruggen in de praktijk"));

        // A session's details: its speaker and exhibitor; the favourite and the rating reach the server.
        AppDriver.click(program, "Programma");
        AppDriver.waitFor(program, "Prefab bruggen in de praktijk");
        AppDriver.click(program, "Prefab bruggen in de praktijk");
        ActivityController<ProgramDetailsActivity> details = AppDriver.follow(program, ProgramDetailsActivity.class);
        ProgramDetailsActivity session = details.get();
        AppDriver.waitFor(session, "Pieter van Dijk");
        AppDriver.waitFor(session, "Prefab Noord");
        session.findViewById(R.id.favorite_add).performClick();
        // Favouriting goes to the user's schedules on the server, whose answer must then contain
        // the sequence [1,4,2].
        AppDriver.runUntil("the interest on the server", () -> Steps.get("meetandmatchsecure.svc/user/schedules").contains("[1,4,2]"));
        RatingBar stars = (RatingBar) session.findViewById(R.id.activities_rating_bar);
        Steps.touch(stars, 0.7f);
        // The rating that the touch sets is checked only where it lands: the rate request on the
        // server must carry 4.
        AppDriver.runUntil("the rating on the server", () -> Steps.get("private.svc/schedules/rate").contains("\"rate\":4"));

        // The date goes to the calendar.
        session.findViewById(R.id.date).performClick();
        CreateEventInGoogleCalendarActivity calendar = AppDriver.follow(session, CreateEventInGoogleCalendarActivity.class).get();
        // CreateEventInGoogleCalendarActivity hands off at once. The insert intent it starts
        // carries the session's title and room as CalendarContract extras.
        Intent insert = shadowOf(calendar).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Prefab bruggen in de praktijk", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Zaal Rijn", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // The speaker and the speaker's sessions.
        AppDriver.click(session, "Pieter van Dijk");
        SpeakerDetailsActivity speaker = AppDriver.follow(session, SpeakerDetailsActivity.class).get();
        AppDriver.waitFor(speaker, "Rondleiding expositiehal");
        AppDriver.waitFor(speaker, "Prefab bruggen in de praktijk");
        // Going back through the details controller returns to the program for the search.
        Steps.back(details, program);

        // The search.
        Steps.search(program, "printen");
        View results = program.findViewById(R.id.exhibitors_search_list);
        // Results appear in their own list, read row by row. The check first waits for the match,
        // then asserts that the other session is absent.
        AppDriver.runUntil("the search result", () -> AppDriver.rows(results).contains("Workshop 3D-printen"));
        assertFalse(AppDriver.rows(results).contains("Prefab bruggen in de praktijk"));
    }
}
