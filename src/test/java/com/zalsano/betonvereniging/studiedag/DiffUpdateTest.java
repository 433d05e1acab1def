package com.zalsano.betonvereniging.studiedag;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
    }

    private static String newsTitle(int id) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        try (Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT localizedNewsTitle FROM NewsLocalization WHERE owner = ?",
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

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
