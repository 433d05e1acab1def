package com.zalsano.betonvereniging.studiedag;

import android.app.Dialog;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.zalsano.betonvereniging.studiedag.activities.ExhibitorDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.ExhibitorsActivity;
import com.zalsano.betonvereniging.studiedag.activities.FaqActivity;
import com.zalsano.betonvereniging.studiedag.activities.FloorMapActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.SelectLocationActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The floor map's tag filter, choosing one of an exhibitor's stands, and the FAQ module.
 */
@RunWith(RobolectricTestRunner.class)
public class FloorMapTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppDriver.startServer(
                // Prefab Noord has a second stand in Zaal Maas, and one in a location that does not exist.
                "\"locations\": [3], \"tags\": [{\"id\": 2}], \"speakers\": [2]",
                "\"locations\": [3, 2, 99], \"tags\": [{\"id\": 2}], \"speakers\": [2]",
                // A tag that only a sponsor without a stand carries.
                "{\"id\": 3, \"order\": 3, \"groupId\": 1, \"color\": \"#EF6C00\", \"nl\": {\"title\": \"Innovatie\"}}",
                "{\"id\": 3, \"order\": 3, \"groupId\": 1, \"color\": \"#EF6C00\", \"nl\": {\"title\": \"Innovatie\"}},"
                        + " {\"id\": 4, \"order\": 4, \"groupId\": 1, \"nl\": {\"title\": \"Bekisting\"}}",
                "\"homescreen-order\": 3, \"isLinkToDetails\": false,",
                "\"homescreen-order\": 3, \"isLinkToDetails\": false, \"tags\": [{\"id\": 4}],",
                // A question without an answer.
                "\"sections\": [",
                "\"sections\": [{\"id\": 4, \"category\": 4, \"order\": 3, \"nl\": {\"title\": \"Is er een lunch?\"}},");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void theFloorMapFiltersByTagAndOpensTheChosenStandAndTheFaqAnswers() {
        MainActivity main = AppDriver.startApp().get();

        // The ground floor: Zaal Rijn holds sessions on Duurzaamheid, Zaal Maas does not.
        AppDriver.openModule(main, "Plattegrond");
        ActivityController<FloorMapActivity> mapScreen = AppDriver.follow(main, FloorMapActivity.class);
        FloorMapActivity map = mapScreen.get();
        AppDriver.waitFor(map, "Begane grond");

        // The user turns the phone while Zaal Maas's list is open: the map comes back and still
        // opens the room's list.
        assertNotNull(open(map, 600, 150));
        map = mapScreen.recreate().get();
        AppDriver.waitFor(map, "Begane grond");
        assertTrue(AppDriver.rows(tap(map, 600, 150)).contains("Workshop 3D-printen"));

        Dialog filter = menuFilter(map);
        assertTrue(AppDriver.texts(filter.getWindow().getDecorView()).contains("Filter de plattegrond"));
        List<String> tags = AppDriver.rows(filter.findViewById(R.id.list));
        assertTrue(tags.toString(), tags.containsAll(Arrays.asList("Duurzaamheid", "Constructie", "Innovatie")));
        assertFalse(tags.toString(), tags.contains("Bekisting"));
        Steps.pick((AdapterView<?>) filter.findViewById(R.id.list), "Duurzaamheid");
        filter.findViewById(R.id.save).performClick();
        assertNull("Zaal Maas is gone", tap(map, 600, 150));
        List<String> rijn = AppDriver.rows(tap(map, 200, 150));
        assertTrue(rijn.toString(), rijn.contains("Opening: beton in een circulaire economie"));

        // Cancel all shows every room again.
        menuFilter(map).findViewById(R.id.cancel_all).performClick();
        assertTrue(AppDriver.rows(tap(map, 600, 150)).contains("Workshop 3D-printen"));

        // Prefab Noord's two stands: the user picks the one in the hall, the map opens on its floor.
        AppDriver.openModule(main, "Exposanten");
        ExhibitorsActivity exhibitors = AppDriver.follow(main, ExhibitorsActivity.class).get();
        AppDriver.waitFor(exhibitors, "Prefab Noord");
        AppDriver.click(exhibitors, "Prefab Noord");
        ExhibitorDetailsActivity details = AppDriver.follow(exhibitors, ExhibitorDetailsActivity.class).get();
        AppDriver.waitFor(details, "Zaal Maas, Expositiehal");
        AppDriver.click(details, "Zaal Maas, Expositiehal");
        SelectLocationActivity select = AppDriver.follow(details, SelectLocationActivity.class).get();
        View list = select.findViewById(R.id.list_view);
        AppDriver.runUntil("the stands", () -> AppDriver.rows(list).size() == 4);
        assertEquals(Arrays.asList("Begane grond", "Zaal Maas", "Eerste verdieping", "Expositiehal"), AppDriver.rows(list));
        AppDriver.click(list, "Expositiehal");
        FloorMapActivity stand = AppDriver.follow(select, FloorMapActivity.class).get();
        AppDriver.waitFor(stand, "Eerste verdieping");

        // The FAQ lists the categories that hold answered questions; a question opens its answer.
        AppDriver.openModule(main, "Veelgestelde vragen");
        FaqActivity faq = AppDriver.follow(main, FaqActivity.class).get();
        AppDriver.waitFor(faq, "Algemeen");
        AppDriver.waitFor(faq, "Aanmelden");
        assertFalse(AppDriver.texts(faq).contains("Eten en drinken"));
        AppDriver.click(faq, "Algemeen");
        AppDriver.waitFor(faq, "Is er wifi?");
        assertFalse(AppDriver.texts(faq).contains("Is er een lunch?"));
        AppDriver.click(faq, "Is er wifi?");
        AppDriver.waitFor(faq, "Ja, het netwerk heet DeWerf-Gast, zonder wachtwoord.");
    }

    /**
     * Opens the map's tag filter from its menu.
     */
    private static Dialog menuFilter(FloorMapActivity map) {
        MenuBuilder menu = new MenuBuilder(map);
        map.onCreateOptionsMenu(menu);
        map.onOptionsItemSelected(menu.findItem(R.id.action_search_tags));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the floor plan at the given point of the plan, and gives the list of what is there, null
     * when nothing opens.
     */
    private static View tap(FloorMapActivity map, float x, float y) {
        Fragment dialog = open(map, x, y);
        if (dialog == null) {
            return null;
        }
        View list = dialog.getView().findViewById(R.id.list_view);
        FragmentManager manager = dialog.getFragmentManager();
        ((DialogFragment) dialog).dismiss();
        manager.executePendingTransactions();
        return list;
    }

    /**
     * Taps the floor plan at the given point of the plan, and gives the dialog with the list of
     * what is there, left open, null when nothing opens.
     */
    private static Fragment open(FloorMapActivity map, float x, float y) {
        ImageView plan = (ImageView) ((ViewGroup) map.findViewById(R.id.floor_map_container)).getChildAt(1);
        float[] point = {x, y};
        Matrix matrix = plan.getImageMatrix();
        matrix.mapPoints(point);
        long now = SystemClock.uptimeMillis();
        plan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        plan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point[0], point[1], 0));
        map.getSupportFragmentManager().executePendingTransactions();
        Fragment top = map.getSupportFragmentManager().findFragmentById(R.id.top_content_container);
        top.getChildFragmentManager().executePendingTransactions();
        return top.getChildFragmentManager().findFragmentByTag("LOCATION_FILTER_DIALOG");
    }
}
