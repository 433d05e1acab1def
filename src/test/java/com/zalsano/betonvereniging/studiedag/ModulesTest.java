/*
 * Walks the app through its content modules one after another from a single home screen, against
 * one server started for the whole class with the news module made non-public and the user's
 * favourite news widened. Each step opens a module from home, follows the activity it starts and
 * waits for known texts; searches are checked by waiting until an item that does not match has
 * gone. The floor-map steps tap the plan by its own coordinates, mapped through the image's
 * matrix, and tell whether a room dialog opened by comparing the newest dialog with the one
 * captured before the tap.
 */
package com.zalsano.betonvereniging.studiedag;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zalsano.betonvereniging.studiedag.activities.ExhibitorDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.ExhibitorsActivity;
import com.zalsano.betonvereniging.studiedag.activities.FacilitiesActivity;
import com.zalsano.betonvereniging.studiedag.activities.FacilityDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.FloorMapActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.NewsActivity;
import com.zalsano.betonvereniging.studiedag.activities.NoveltiesActivity;
import com.zalsano.betonvereniging.studiedag.activities.NoveltyDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.SpeakersActivity;
import com.zalsano.betonvereniging.studiedag.activities.SponsorDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.SponsorsActivity;
import com.zalsano.betonvereniging.studiedag.activities.TouristInfoActivity;
import com.zalsano.betonvereniging.studiedag.activities.TouristInfoDetailsActivity;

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
 * The content modules from the home screen: speakers and exhibitors with their search, an
 * exhibitor's stand on the floor map, the floor map's floors and rooms, sponsors, novelties,
 * facilities, tourist info and, after signing in, the user's own news.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /**
     * Runs once before the test, so every module below reads the same server data, including the
     * sign-in state left by earlier steps.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // News that is not public asks to sign in; it shows the news that the server chose for the user.
        AppDriver.startServer("\"title\": \"Nieuws\", \"order\": 5, \"isActive\": true, \"isPublic\": true",
                "\"title\": \"Nieuws\", \"order\": 5, \"isActive\": true, \"isPublic\": false",
                "\"favoriteNews\": [1]", "\"favoriteNews\": [1, 3]");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void theModulesShowTheirItems() throws Exception {
        MainActivity main = Steps.startApp();

        AppDriver.openModule(main, "Sprekers");
        SpeakersActivity speakers = AppDriver.follow(main, SpeakersActivity.class).get();
        AppDriver.waitFor(speakers, "de Vries, Anna");
        // The search filters the list after the text is entered, so the wait is on the
        // non-matching speaker vanishing; checking for Sanne alone would pass before any
        // filtering, since she is listed from the start.
        Steps.search(speakers, "bak");
        AppDriver.runUntil("the speaker found", () -> !AppDriver.texts(speakers).contains("de Vries, Anna"));
        assertTrue(AppDriver.texts(speakers).contains("Bakker, Sanne"));

        // An exhibitor found by name, and its stand on the floor map's upper floor.
        AppDriver.openModule(main, "Exposanten");
        ExhibitorsActivity exhibitors = AppDriver.follow(main, ExhibitorsActivity.class).get();
        AppDriver.waitFor(exhibitors, "GroenBeton");
        Steps.search(exhibitors, "print");
        AppDriver.runUntil("the exhibitor found", () -> !AppDriver.texts(exhibitors).contains("GroenBeton"));
        AppDriver.click(exhibitors, "PrintLab");
        ExhibitorDetailsActivity printLab = AppDriver.follow(exhibitors, ExhibitorDetailsActivity.class).get();
        AppDriver.waitFor(printLab, "Sanne Bakker");
        // The exhibitor's stand location opens the floor map on that stand's floor, which is why
        // the upper floor's label is expected here rather than the ground floor.
        AppDriver.click(printLab, "Expositiehal");
        FloorMapActivity stand = AppDriver.follow(printLab, FloorMapActivity.class).get();
        AppDriver.waitFor(stand, "Eerste verdieping");

        // The floor map: a tap beside the rooms opens nothing, a tap in a room lists what is there.
        AppDriver.openModule(main, "Plattegrond");
        FloorMapActivity map = AppDriver.follow(main, FloorMapActivity.class).get();
        AppDriver.waitFor(map, "Begane grond");
        // The newest dialog must be captured before the tap; if it were read afterwards, a dialog
        // opened by the tap would count as the old one.
        Dialog before = ShadowDialog.getLatestDialog();
        // A point on the plan outside every room, so the newest dialog must stay the same object.
        tapPlan(map, 400, 290);
        assertEquals(before, ShadowDialog.getLatestDialog());
        // A point inside a room; roomItems waits until a dialog other than the captured one
        // appears and reads its list.
        tapPlan(map, 200, 150);
        List<String> room = roomItems(before);
        // The room holds the two sessions but not the workshop, which is held elsewhere; the
        // message shows the whole list when this fails.
        assertTrue(room.toString(), room.contains("Opening: beton in een circulaire economie") && room.contains("Panel: de CO2-opgave")
                && !room.contains("Workshop 3D-printen"));
        ShadowDialog.getLatestDialog().dismiss();
        ((Spinner) map.findViewById(R.id.floor_map_floors)).setSelection(1);
        AppDriver.waitFor(map, "Eerste verdieping");
        Dialog first = ShadowDialog.getLatestDialog();
        tapPlan(map, 400, 200);
        List<String> hall = roomItems(first);
        for (String item : new String[]{"PrintLab", "Mobiele betonprinter", "Cementfonds", "Oplaadpunt"}) {
            assertTrue(item + " in " + hall, hall.contains(item));
        }

        AppDriver.openModule(main, "Sponsors");
        SponsorsActivity sponsors = AppDriver.follow(main, SponsorsActivity.class).get();
        AppDriver.waitFor(sponsors, "Bekisting BV");
        AppDriver.click(sponsors, "Cementfonds");
        AppDriver.waitFor(AppDriver.follow(sponsors, SponsorDetailsActivity.class).get(), "Hoofdsponsor");

        AppDriver.openModule(main, "Noviteiten");
        NoveltiesActivity novelties = AppDriver.follow(main, NoveltiesActivity.class).get();
        AppDriver.waitFor(novelties, "Cementarm beton C30");
        AppDriver.click(novelties, "Mobiele betonprinter");
        AppDriver.waitFor(AppDriver.follow(novelties, NoveltyDetailsActivity.class).get(), "PrintLab");

        AppDriver.openModule(main, "Faciliteiten");
        FacilitiesActivity facilities = AppDriver.follow(main, FacilitiesActivity.class).get();
        AppDriver.waitFor(facilities, "Voorzieningen");
        AppDriver.click(facilities, "Voorzieningen");
        AppDriver.waitFor(facilities, "Oplaadpunt");
        AppDriver.click(facilities, "Garderobe");
        AppDriver.waitFor(AppDriver.follow(facilities, FacilityDetailsActivity.class).get(), "Foyer");

        AppDriver.openModule(main, "Omgeving");
        TouristInfoActivity tourist = AppDriver.follow(main, TouristInfoActivity.class).get();
        AppDriver.waitFor(tourist, "Bezienswaardigheden");
        AppDriver.click(tourist, "Bezienswaardigheden");
        AppDriver.waitFor(tourist, "Centraal Museum");
        AppDriver.click(tourist, "Domtoren");
        AppDriver.waitFor(AppDriver.follow(tourist, TouristInfoDetailsActivity.class).get(), "Domplein 21, Utrecht");

        // After signing in, the news is the user's own.
        AppDriver.openModule(main, "Nieuws");
        // Opening the non-public news module asks for a sign-in first, so the news activity only
        // starts after it succeeds.
        Steps.signIn(main, "anna@example.nl", "welkom01");
        NewsActivity news = AppDriver.follow(main, NewsActivity.class).get();
        View all = news.findViewById(R.id.list_view);
        // Waiting for an item that only the user's own selection contains shows the signed-in list
        // has loaded; the later checks then see that list and not the public one.
        AppDriver.runUntil("the user's own news", () -> AppDriver.rows(all).contains("Nieuw: 3D-printdemo"));
        assertTrue(AppDriver.rows(all).contains("Programma bekend"));
        assertFalse(AppDriver.rows(all).contains("Parkeren bij De Werf"));
    }

    /**
     * Taps the floor map where the plan's point is drawn.
     */
    private static void tapPlan(FloorMapActivity map, float x, float y) {
        // The plan image is taken as the container's last child.
        ViewGroup container = (ViewGroup) map.findViewById(R.id.floor_map_container);
        final ImageView plan = (ImageView) container.getChildAt(container.getChildCount() - 1);
        // The image matrix only places the drawable once the image has one and has been laid out,
        // so mapping earlier could send the tap to the wrong place.
        AppDriver.runUntil("the plan", () -> plan.getDrawable() != null && plan.getWidth() > 0);
        float[] point = {x, y};
        // Converts the point from the plan's own pixels to view pixels in place; with a matrix
        // that scales by 2 and shifts by 10, the point (200, 150) becomes (410, 310).
        plan.getImageMatrix().mapPoints(point);
        Steps.tap(plan, point[0], point[1]);
    }

    /**
     * The items that the dialog opened after the given one lists.
     */
    private static List<String> roomItems(Dialog before) {
        // Compares by identity with the dialog captured before the tap, so an unchanged dialog
        // keeps the wait going until a new one is shown.
        AppDriver.runUntil("the room's items", () -> ShadowDialog.getLatestDialog() != before);
        return AppDriver.rows(ShadowDialog.getLatestDialog().findViewById(R.id.list_view));
    }
}
