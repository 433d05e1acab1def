package com.zalsano.betonvereniging.studiedag;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.artifex.mupdflib.PdfViewerActivity;
import com.zalsano.betonvereniging.studiedag.activities.ContentPageActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.MyContentActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * PDFs open in the viewer with their page count, from a content page and from My content; My
 * content takes items by their code, on its screen and on the server, and opens its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MyContentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // My content is for signed-in users.
        AppDriver.startServer("{\"actionType\": 71, \"title\": \"Mijn documenten\", \"order\": 21, \"isActive\": true, \"isPublic\": true",
                "{\"actionType\": 71, \"title\": \"Mijn documenten\", \"order\": 21, \"isActive\": true, \"isPublic\": false");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void pdfsOpenWithTheirPagesAndMyContentTakesItemsByCode() throws Exception {
        MainActivity main = AppDriver.startApp().get();

        // The content page's brochure: downloaded, then shown in the viewer.
        AppDriver.openModule(main, "Over de studiedag");
        ContentPageActivity page = AppDriver.follow(main, ContentPageActivity.class).get();
        String brochure = AppDriver.server.baseUrl() + "pages/5.pdf";
        AppDriver.waitFor(page, brochure);
        AppDriver.click(page, brochure);
        PdfViewerActivity viewer = AppDriver.follow(page, PdfViewerActivity.class).get();
        assertTrue(AppDriver.describe(viewer), String.join("|", AppDriver.texts(viewer)).contains("3 pagina's"));

        AppDriver.openModule(main, "Mijn documenten");
        Steps.signIn(main, "anna@example.nl", "welkom01");
        MyContentActivity mine = AppDriver.follow(main, MyContentActivity.class).get();
        final ListView list = (ListView) mine.findViewById(R.id.hosts_list);
        AppDriver.waitFor(mine, mine.getString(R.string.nothing_to_show));

        // An unknown code adds nothing.
        enterCode(mine, "PREFAB");
        AppDriver.waitFor(mine, mine.getString(R.string.my_content_unknown_code));
        assertEquals("{\"myContent\":[]}", Steps.get("meetandmatchsecure.svc/mycontent"));

        enterCode(mine, "PREFAB-VERSLAG");
        AppDriver.runUntil("the added PDF", () -> list.getAdapter() != null && AppDriver.rows(list).contains("Verslag workshop prefab"));
        enterCode(mine, "HUISREGELS");
        AppDriver.runUntil("the added link", () -> AppDriver.rows(list).contains("Huisregels"));
        assertEquals("[Verslag workshop prefab, Huisregels]", AppDriver.rows(list).toString());
        assertEquals("{\"myContent\":[3,4]}", Steps.get("meetandmatchsecure.svc/mycontent"));

        // The PDF row downloads its file and opens it; the link row opens in the app's web view.
        AppDriver.click(list, "Verslag workshop prefab");
        viewer = AppDriver.follow(mine, PdfViewerActivity.class).get();
        assertEquals("Verslag workshop prefab", viewer.getTitle().toString());
        assertTrue(AppDriver.describe(viewer), String.join("|", AppDriver.texts(viewer)).contains("2 pagina's"));
        AppDriver.click(list, "Huisregels");
        WebViewActivity web = AppDriver.follow(mine, WebViewActivity.class).get();
        assertEquals(AppDriver.server.baseUrl() + "pages/2.html", web.getIntent().getStringExtra("url"));
    }

    /**
     * Adds an item by its code through the screen's menu.
     */
    private static void enterCode(MyContentActivity mine, String code) {
        mine.onOptionsItemSelected(new RoboMenuItem(R.id.my_content_action_add));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Steps.find(dialog.getWindow().getDecorView(), EditText.class).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
