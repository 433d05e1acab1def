package com.zalsano.betonvereniging.studiedag;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void startReachesTheHomeScreenWithTheModules() {
        final MainActivity main = AppDriver.startApp().get();
        // The modules of the server's look-and-feel, in their order.
        AppDriver.runUntil("the module buttons", () -> AppDriver.texts(main).contains("Programma"));
        String shown = String.join("|", AppDriver.texts(main));
        // Joining with "|" turns the order check into one substring test:
        // "Programma|Sprekers|Exposanten|Sponsors" must appear as a run in the joined texts, so a
        // missing, reordered or interleaved module fails. The message shows everything that was on
        // screen.
        assertTrue(shown, shown.contains(String.join("|", Arrays.asList("Programma", "Sprekers", "Exposanten", "Sponsors"))));

        // The ORMLite helper obtained here is released in the finally block, so a failing
        // assertion still gives it back.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        try {
            assertEquals(AppDriver.server.baseUrl(), ConfigUnits.getString(dbHelper, "apiHost"));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
