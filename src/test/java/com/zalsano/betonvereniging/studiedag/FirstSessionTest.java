package com.zalsano.betonvereniging.studiedag;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.activities.EventsActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramActivity;
import com.zalsano.betonvereniging.studiedag.activities.SearchByTagsActivity;
import com.zalsano.betonvereniging.studiedag.activities.SpeakersActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * A new user's first session: the content arrives without leaving a screen, every module is on a
 * home page, pushes raise the notifications badge, search by tag finds every module's items and the
 * drawer opens modules.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstSessionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // News and novelties share a place in the search results' order.
        AppDriver.startServer("\"categories.novelty.order\": \"6\"", "\"categories.novelty.order\": \"5\"");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void theFirstSessionShowsTheEventsContentEverywhere() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.startApp();
        final MainActivity main = controller.get();
        final View buttons = main.findViewById(R.id.buttons_container);
        // The program, opened right after the start, shows the sessions.
        AppDriver.openModule(main, "Programma");
        ProgramActivity program = AppDriver.follow(main, ProgramActivity.class).get();
        AppDriver.waitFor(program, "Opening: beton in een circulaire economie");
        AppDriver.waitFor(program, "Prefab bruggen in de praktijk");
        // No return to the screen: the same update fills the home screen's drawer.
        final View drawer = main.findViewById(R.id.base_nav_list);
        AppDriver.runUntil("the drawer menu", () -> AppDriver.find(drawer, "Sprekers") != null);

        // The modules in chunks of 8, a page for each; the third page's modules open.
        ViewPager pager = (ViewPager) buttons;
        int pages = pager.getAdapter().getCount();
        assertTrue("pages: " + pages, pages > 2);
        pager.setCurrentItem(2);
        AppDriver.runUntil("the third page", () -> AppDriver.find(buttons, "Route") != null);
        AppDriver.click(buttons, "Evenementen");
        AppDriver.follow(main, EventsActivity.class);

        // The data's two general notifications are unread; two pushes make four.
        final TextView badge = (TextView) ((View) AppDriver.find(buttons, "Meldingen").getParent().getParent()).findViewById(R.id.main_button_badge);
        AppDriver.runUntil("the badge of the data's notifications", () -> "2".equals(badge.getText().toString()));
        Steps.push(41, "Zaal Rijn is open");
        Steps.push(42, "Lunch in de foyer");
        // A second delivery of the same push is no new notification.
        Steps.push(42, "Lunch in de foyer");
        AppDriver.runUntil("the badge after the pushes", () -> "4".equals(badge.getText().toString()));

        // Search by one tag: every module that carries it is listed.
        AppDriver.click(main, "Zoeken op thema");
        SearchByTagsActivity search = AppDriver.follow(main, SearchByTagsActivity.class).get();
        AppDriver.click(search.findViewById(R.id.search_by_tags_tags), "Innovatie");
        final View result = search.findViewById(R.id.found_by_tags);
        AppDriver.runUntil("the novelty found", () -> AppDriver.rows(result).contains("Mobiele betonprinter"));
        List<String> found = AppDriver.rows(result);
        for (String item : new String[]{"Workshop 3D-printen", "Panel: de CO2-opgave", "PrintLab", "Nieuw: 3D-printdemo", "Mobiele betonprinter"}) {
            assertTrue(item + " in " + found, found.contains(item));
        }
        assertTrue(found.toString(), String.join("|", found).contains("Bakker"));
        assertTrue(found.toString(), !found.contains("Prefab Noord"));

        // A drawer item opens its module.
        main.openNavigationDrawer();
        AppDriver.click(drawer, "Sprekers");
        SpeakersActivity speakers = AppDriver.follow(main, SpeakersActivity.class).get();
        AppDriver.runUntil("the speakers", () -> String.join("|", AppDriver.texts(speakers)).contains("de Vries"));
    }
}
