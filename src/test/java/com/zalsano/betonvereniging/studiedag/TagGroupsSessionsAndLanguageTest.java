/*
 * Checks three features of the app against a server whose event data the class adjusts. The
 * networking users' filter picker offers the tag groups marked for users, with their tags, and
 * filtering on one tag narrows the listed users. The timeline's picker offers only the tag that is
 * in no group. The program's Sessions tab lists the programs that hold sessions, grouped under one
 * row per day. Choosing the language in the drawer's settings sends it to the server for this
 * device's registration id and stores it locally. The private helpers find the latest tag picker,
 * close it with save, and read the rows of a pager's current page.
 */
package com.zalsano.betonvereniging.studiedag;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.ParticipantsUsersActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.SettingsActivity;
import com.zalsano.betonvereniging.studiedag.activities.TimeLineActivity;
import com.zalsano.betonvereniging.studiedag.adapters.FragmentPageAdapter;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.SelectTagsWithGroupsDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The networking users' and the timeline's filters pick tags in a picker sectioned by tag group;
 * the program's sessions show by day; the drawer's settings send the chosen language to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TagGroupsSessionsAndLanguageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The arguments read as pairs, a text and the text that takes its place. Group 1 becomes a
        // users' group. Tag 3 gains a sibling tag 4 that has no groupId. The user with code PIET02
        // also gets tag 4. One message's tag goes from 2 to 4. Programs 6 and 7, with sessions
        // enabled, are added before the exhibitors list: one on 10 March and one on 11 March.
        AppDriver.startServer(
                // The theme group is one of the users' groups; "Vraag" is in no group.
                "{\"id\": 1, \"order\": 1, \"nl\": {\"title\": \"Thema\"}}",
                "{\"id\": 1, \"order\": 1, \"userGroup\": true, \"nl\": {\"title\": \"Thema\"}}",
                "{\"id\": 3, \"order\": 3, \"groupId\": 1, \"color\": \"#EF6C00\", \"nl\": {\"title\": \"Innovatie\"}}",
                "{\"id\": 3, \"order\": 3, \"groupId\": 1, \"color\": \"#EF6C00\", \"nl\": {\"title\": \"Innovatie\"}},"
                        + " {\"id\": 4, \"order\": 4, \"color\": \"#6A1B9A\", \"nl\": {\"title\": \"Vraag\"}}",
                "\"code\": \"PIET02\", \"tags\": [{\"id\": 2}]", "\"code\": \"PIET02\", \"tags\": [{\"id\": 2}, {\"id\": 4}]",
                "\"tags\": [2], \"likes\": []", "\"tags\": [4], \"likes\": []",
                // Two programs that hold sessions, on both days.
                "    ],\n    \"exhibitors\": [\n",
                "      ,{\"id\": 6, \"location-id\": 2, \"start-time\": \"2027-03-10T13:30:00\", \"end-time\": \"2027-03-10T15:00:00\", \"sessionsEnabled\": true, \"sessions\": [3],"
                        + " \"nl\": {\"title\": \"Middagsessies\", \"brief-description\": \"Kies een workshop.\"}},"
                        + " {\"id\": 7, \"location-id\": 3, \"start-time\": \"2027-03-11T11:00:00\", \"end-time\": \"2027-03-11T12:30:00\", \"sessionsEnabled\": true, \"sessions\": [5],"
                        + " \"nl\": {\"title\": \"Excursies\", \"brief-description\": \"Op pad.\"}}\n"
                        + "    ],\n    \"exhibitors\": [\n");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void filtersPickTagsByGroupSessionsShowByDayAndTheLanguageReachesTheServer() throws Exception {
        MainActivity main = AppDriver.startApp().get();

        // Networking users: the picker offers the users' groups with their tags, not "Vraag".
        AppDriver.openModule(main, "Netwerken");
        // follow hands over the activity that the home screen started for the module, so it must
        // come right after openModule.
        ParticipantsUsersActivity users = AppDriver.follow(main, ParticipantsUsersActivity.class).get();
        // Waiting for the "Filter" text before clicking keeps the click from running before the
        // screen has built its action.
        AppDriver.waitFor(users, "Filter");
        AppDriver.click(users, "Filter");
        AdapterView<?> picker = picker();
        List<String> offered = AppDriver.rows(picker);
        // The group title, a tag of the original data and the added tag all appear as rows, so
        // groups and their tags share one list.
        assertTrue(offered.toString(), offered.contains("Thema") && offered.contains("Duurzaamheid") && offered.contains("Innovatie"));
        assertFalse(offered.toString(), offered.contains("Vraag"));
        Steps.pick(picker, "Innovatie");
        // Saving applies the pick; the users list then updates asynchronously, hence the polling
        // wait below rather than a direct read.
        save(picker);
        AppDriver.runUntil("the users with the tag", () -> String.join("|", currentPage(users)).contains("Bakker"));
        // The negative check runs only after the expected user shows, so it cannot pass merely
        // because the page was still empty.
        assertFalse(currentPage(users).toString(), String.join("|", currentPage(users)).contains("van Dijk"));
        // Finishing the screen returns control to the home screen, so the next openModule starts
        // from there.
        users.finish();

        // The timeline has no groups of its own: its picker offers the tags in no group.
        AppDriver.openModule(main, "Tijdlijn");
        TimeLineActivity timeline = AppDriver.follow(main, TimeLineActivity.class).get();
        AppDriver.waitFor(timeline, "Wie gaat er mee naar de rondleiding morgen?");
        // The first visit loads the messages and their tags; the next one filters on them.
        timeline.finish();
        AppDriver.openModule(main, "Tijdlijn");
        TimeLineActivity again = AppDriver.follow(main, TimeLineActivity.class).get();
        AppDriver.waitFor(again, "Filter");
        AppDriver.click(again, "Filter");
        picker = picker();
        // Tag 4 is the only tag with no groupId after the data changes, and it is the only row
        // here, so no group title or grouped tag leaks into the timeline's picker.
        assertEquals("[Vraag]", AppDriver.rows(picker).toString());
        Steps.pick(picker, "Vraag");
        save(picker);
        AppDriver.runUntil("the messages with the tag", () -> currentPage(again).contains("Wie gaat er mee naar de rondleiding morgen?"));
        // The message without tag 4 must be gone from the page once the tagged one shows.
        assertFalse(currentPage(again).toString(), currentPage(again).contains("Goed gevuld zaal Rijn bij de opening!"));
        again.finish();

        // The program: the programs with sessions are on their own tab, one group a day.
        AppDriver.openModule(main, "Programma");
        ProgramActivity program = AppDriver.follow(main, ProgramActivity.class).get();
        AppDriver.waitFor(program, "Opening: beton in een circulaire economie");
        // Programs with sessions are kept off the main list and shown only under the Sessions tab.
        assertFalse(AppDriver.texts(program).contains("Middagsessies"));
        AppDriver.click(program, "Sessies");
        AdapterView<?> days = (AdapterView<?>) program.findViewById(R.id.program_sessions_list);
        // Exactly two day rows are expected, one for each date of programs 6 and 7.
        AppDriver.runUntil("the days", () -> AppDriver.rows(days).size() == 2);
        assertEquals("[Woensdag 10 maart 2027, Donderdag 11 maart 2027]", AppDriver.rows(days).toString());
        // Picking a day row shows that day's sessions beneath it. The checks below then require
        // the other day's session, and a program without sessions, to be absent.
        Steps.pick(days, "Donderdag 11 maart 2027");
        List<String> rows = AppDriver.rows(days);
        assertTrue(rows.toString(), rows.contains("Excursies") && !rows.contains("Middagsessies") && !rows.contains("Rondleiding expositiehal"));
        Steps.pick(days, "Woensdag 10 maart 2027");
        rows = AppDriver.rows(days);
        assertTrue(rows.toString(), rows.contains("Middagsessies") && !rows.contains("Excursies") && !rows.contains("Workshop 3D-printen"));
        // Picking a session row opens its details screen, whose brief description is waited for
        // next.
        Steps.pick(days, "Middagsessies");
        ProgramDetailsActivity session = AppDriver.follow(program, ProgramDetailsActivity.class).get();
        AppDriver.waitFor(session, "Kies een workshop.");
        session.finish();
        program.finish();

        // The drawer's settings: choosing the language sends it for this device.
        main.openNavigationDrawer();
        View settings = main.findViewById(R.id.base_nav_settings);
        // The settings entry is only reliably clickable once the opened drawer has made it
        // visible.
        AppDriver.runUntil("the settings entry", () -> settings.getVisibility() == View.VISIBLE);
        settings.performClick();
        SettingsActivity languages = AppDriver.follow(main, SettingsActivity.class).get();
        // The data offers one language. A hidden empty view confirms that the list is really
        // filled and is not showing its placeholder.
        assertEquals("[Nederlands]", AppDriver.rows(languages.findViewById(R.id.list_view)).toString());
        assertFalse(languages.findViewById(R.id.empty_view).isShown());
        AppDriver.click(languages, "Nederlands");
        // The device's push registration id is the key under which the server records the
        // language.
        String device = Settings.get().getString("GCM regId");
        AppDriver.runUntil("the language on the server", () -> "nl".equals(AppDriver.server.deviceLanguage(device)));
        assertEquals("nl", Settings.get().getString(Settings.KEY_LANGUAGE));
    }

    /**
     * The list of the tag picker that the filter page opens.
     */
    private static AdapterView<?> picker() {
        // The filter page opens the picker as a dialog, so the wait watches Robolectric's latest
        // dialog until it is of the picker's type.
        AppDriver.runUntil("the tag picker", () -> ShadowDialog.getLatestDialog() instanceof SelectTagsWithGroupsDialog);
        return (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    private static void save(AdapterView<?> picker) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving must close the picker dialog; a still-showing dialog means the save was rejected.
        dialog.findViewById(R.id.save).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * The rows of the page that the activity's pager shows.
     */
    private static List<String> currentPage(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The pager's adapter gives the fragment at the current index, and that fragment's view is
        // the visible page.
        View page = ((FragmentPageAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        // Pages use either the app's list_view id or Android's list id, so both ids are tried.
        View list = page.findViewById(R.id.list_view) != null ? page.findViewById(R.id.list_view) : page.findViewById(android.R.id.list);
        return AppDriver.rows(list);
    }
}
