/*
 * Walks the home screen's modules one after another in a single Robolectric test, against a test
 * server set up once for the class. For each module the test follows the activity that opens and
 * checks what it shows. Activities that only hand off are checked through the intent they start
 * next: a dial intent, a maps route or a share chooser. The last module, the user's own content,
 * needs a sign-in. Removing one of its two items is checked both in the list and on the server.
 */
package com.zalsano.betonvereniging.studiedag;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.activities.AuctionDetails;
import com.zalsano.betonvereniging.studiedag.activities.AuctionsActivity;
import com.zalsano.betonvereniging.studiedag.activities.ContentListActivity;
import com.zalsano.betonvereniging.studiedag.activities.ContentPageActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.MakeCallActivity;
import com.zalsano.betonvereniging.studiedag.activities.MyContentActivity;
import com.zalsano.betonvereniging.studiedag.activities.ShareActivity;
import com.zalsano.betonvereniging.studiedag.activities.TutorialActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's pages and actions: a content page, a content list and what its rows open, the
 * web container, the call and route intents, the auction lots with sharing through the share
 * sheet, the interaction code (a wrong one asked again), the tutorial and removing an item from
 * the user's own content.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * The strings come in pairs, and the second of each replaces the first. Here the own-content
     * module becomes non-public and the account gains the myContent items 1 and 2, which the end
     * of the test relies on.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // The user's own content, which is not public, holds two items.
        AppDriver.startServer("\"title\": \"Mijn documenten\", \"order\": 21, \"isActive\": true, \"isPublic\": true",
                "\"title\": \"Mijn documenten\", \"order\": 21, \"isActive\": true, \"isPublic\": false",
                "\"accounts\": [\"BOUWDAG\"]}", "\"accounts\": [\"BOUWDAG\"], \"myContent\": [1, 2]}");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void thePagesAndActionsOpen() throws Exception {
        MainActivity main = Steps.startApp();

        AppDriver.openModule(main, "Over de studiedag");
        ContentPageActivity about = AppDriver.follow(main, ContentPageActivity.class).get();
        AppDriver.waitFor(about, "Werfkade 1 - 3511 AA - Utrecht, Nederland");
        AppDriver.waitFor(about, "studiedag@example.nl");

        // A content list opens a web page and a content page.
        AppDriver.openModule(main, "Informatie");
        ContentListActivity info = AppDriver.follow(main, ContentListActivity.class).get();
        AppDriver.waitFor(info, "Huisregels");
        AppDriver.click(info, "Huisregels");
        // A row that is a web page opens WebViewActivity with a url extra under the server's base
        // URL, so the URL is compared whole.
        assertEquals(AppDriver.server.baseUrl() + "pages/2.html", AppDriver.follow(info, WebViewActivity.class).get().getIntent().getStringExtra("url"));
        AppDriver.click(info, "Route en parkeren");
        AppDriver.waitFor(AppDriver.follow(info, ContentPageActivity.class).get(), "Werfkade 1 - Utrecht");

        AppDriver.openModule(main, "Website");
        assertEquals(AppDriver.server.baseUrl() + "pages/1.html", AppDriver.follow(main, WebViewActivity.class).get().getIntent().getStringExtra("url"));

        AppDriver.openModule(main, "Bel de organisatie");
        // MakeCallActivity only hands off, so the check is on the next activity it starts rather
        // than on what it shows.
        Intent dial = shadowOf(AppDriver.follow(main, MakeCallActivity.class).get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is percent-encoded in the tel: URI: %2B is the plus sign and %20 is a space.
        assertEquals("tel:%2B31%2030%20123%2045%2067", dial.getData().toString());

        AppDriver.openModule(main, "Route");
        // The route intent is started from main itself, so the check polls for it. The one-element
        // array holds the intent because a lambda cannot assign a local variable.
        Intent[] route = new Intent[1];
        AppDriver.runUntil("the route", () -> (route[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals("maps.google.com", route[0].getData().getHost());
        // daddr holds "latitude,longitude". Each half is parsed and compared within 0.0001
        // degrees, which is about eleven metres of latitude.
        String[] destination = route[0].getData().getQueryParameter("daddr").split(",");
        assertEquals(52.0907, Double.parseDouble(destination[0]), 0.0001);
        assertEquals(5.1214, Double.parseDouble(destination[1]), 0.0001);

        // The lots with who offers them; one shared through the share sheet.
        AppDriver.openModule(main, "Veiling");
        AuctionsActivity auctions = AppDriver.follow(main, AuctionsActivity.class).get();
        AppDriver.waitFor(auctions, "Koffiebar");
        AppDriver.click(auctions, "Geprint bankje");
        AuctionDetails lot = AppDriver.follow(auctions, AuctionDetails.class).get();
        AppDriver.waitFor(lot, "PrintLab");
        AppDriver.click(lot, "Delen");
        // ShareActivity starts a chooser, and the actual SEND intent travels inside it as
        // EXTRA_INTENT, so that is where the text is checked.
        Intent chooser = shadowOf(AppDriver.follow(lot, ShareActivity.class).get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the lot's title, a newline, and then its description.
        assertEquals("Geprint bankje\nHet bankje dat PrintLab op de studiedag print.", send.getStringExtra(Intent.EXTRA_TEXT));

        // A wrong interaction code is asked again; a right one opens its page.
        AppDriver.openModule(main, "Interactiecode");
        // The first answer is wrong, so the app asks again in a second dialog that carries the
        // error text. Answering that one rightly opens the page.
        AlertDialog first = Steps.answer(null, "ZAAL9");
        AlertDialog second = Steps.answer(first, "MAAS");
        assertTrue(AppDriver.texts(second.getWindow().getDecorView()).contains(main.getString(R.string.interactions_error)));
        WebViewActivity page = AppDriver.follow(main, WebViewActivity.class).get();
        assertEquals("Vragen in zaal Maas", page.getIntent().getStringExtra("title"));
        assertEquals(AppDriver.server.baseUrl() + "pages/2.html", page.getIntent().getStringExtra("url"));

        AppDriver.openModule(main, "Uitleg");
        TutorialActivity tutorial = AppDriver.follow(main, TutorialActivity.class).get();
        AppDriver.waitFor(tutorial, "Welkom");
        AppDriver.click(tutorial, "Zo kom je er");
        // The content page's id arrives as an int extra; the default 0 cannot match 2, so a
        // missing extra fails the check.
        assertEquals(2, AppDriver.follow(tutorial, ContentPageActivity.class).get().getIntent().getIntExtra("id", 0));

        // After signing in, an item taken out of the user's own content leaves it on the server too.
        AppDriver.openModule(main, "Mijn documenten");
        Steps.signIn(main, "anna@example.nl", "welkom01");
        MyContentActivity mine = AppDriver.follow(main, MyContentActivity.class).get();
        AppDriver.waitFor(mine, "Handout workshop 3D-printen");
        // The found text sits inside its row. Climbing parents until the next parent is the
        // ListView gives the row itself, which holds the remove button. If the text were not
        // shown, find would give null and the loop would throw.
        View row = AppDriver.find(mine.getWindow().getDecorView(), "Presentatie opening");
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.btn_remove).performClick();
        // Removal is awaited by polling the list. The other item must stay, and the server's
        // own-content list must shrink from [1, 2] to exactly [2].
        AppDriver.runUntil("the item removed", () -> !AppDriver.texts(mine).contains("Presentatie opening"));
        assertTrue(AppDriver.texts(mine).contains("Handout workshop 3D-printen"));
        assertEquals("{\"myContent\":[2]}", Steps.get("meetandmatchsecure.svc/mycontent"));
    }
}
