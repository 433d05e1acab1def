/*
 * Checks that content published on a local test server reaches the app's SQLite tables and home
 * screen, both at start and after a change, and that a second user-data load is refused while one
 * is running. A single server is started before the class and stopped after it through AppDriver's
 * static server. The test polls two helpers: newsTitle reads a news title straight from the
 * database, and logos counts filled image views under the sponsor feed. The changed content is
 * waited for only after the controller has been brought back through comeBack.
 */
package com.zalsano.betonvereniging.studiedag;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.core.UserRelatedDataLoader;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiffUpdateTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void publishedContentReachesTheDatabaseAndTheHomeScreen() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.startApp();
        final MainActivity main = controller.get();
        // The event's content arrives with the home screen's first diff update.
        AppDriver.runUntil("the content", () -> "Programma bekend".equals(newsTitle(1)));
        AppDriver.runUntil("two sponsors on the home screen", () -> logos(main.findViewById(R.id.animated_sponsor_feed)) == 2);

        // The organiser changes a news item and puts a third sponsor on the home screen.
        AppDriver.publish("\"Programma bekend\"", "\"Programma vernieuwd\"",
                "\"is-on-homescreen\": false", "\"is-on-homescreen\": true");
        AppDriver.comeBack(controller);
        AppDriver.runUntil("the changed news", () -> "Programma vernieuwd".equals(newsTitle(1)));
        AppDriver.runUntil("three sponsors on the home screen", () -> logos(main.findViewById(R.id.animated_sponsor_feed)) == 3);

        // A failed update's request to load the user's data, while a successful one's is still
        // loading, leaves that one's progress notification to reach its end.
        UserRelatedDataLoader loader = UserRelatedDataLoader.getInstance();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // This polls until startLoading with true returns true, so a load is running when the loop
        // ends. cancelAll then clears earlier notifications, so the count below sees only what is
        // posted afterwards.
        AppDriver.runUntil("the loader free", () -> loader.startLoading(main.getApplicationContext(), true));
        manager.cancelAll();
        // A second start, with false, made while the first load still runs, must return false.
        assertFalse(loader.startLoading(main.getApplicationContext(), false));
        // Exactly one notification must remain, and it must carry the update-complete text.
        // String.valueOf turns a missing text into "null", which never matches.
        AppDriver.runUntil("the update complete", () -> shadowOf(manager).getAllNotifications().size() == 1
                && main.getString(R.string.update_complete).equals(String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    /**
     * Returns the first localizedNewsTitle whose owner equals id, or null when no row matches.
     * Each getHelper is paired with releaseHelper in finally, and the cursor is closed before
     * that.
     */
    private static String newsTitle(int id) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        try (Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT localizedNewsTitle FROM NewsLocalization WHERE owner = ?",
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Counts, depth first, the ImageViews that have a drawable or a click listener; any other leaf
     * view adds 0. A feed holding two filled logos and one empty ImageView without a listener
     * gives 2.
     */
    private static int logos(View view) {
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() != null || view.hasOnClickListeners() ? 1 : 0;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += logos(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }
}
