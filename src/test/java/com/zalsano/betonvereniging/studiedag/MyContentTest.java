package com.zalsano.betonvereniging.studiedag;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.artifex.mupdflib.PdfViewerActivity;
import com.zalsano.betonvereniging.studiedag.activities.ContentPageActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.MyContentActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewActivity;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.fragments.ExternalLoginDialogFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        final View buttons = main.findViewById(R.id.buttons_container);

        // The content page's brochure: downloaded, then shown in the viewer.
        ((ViewPager) buttons).setCurrentItem(1);
        AppDriver.runUntil("the content page's button", () -> AppDriver.find(buttons, "Over de studiedag") != null);
        AppDriver.click(buttons, "Over de studiedag");
        ContentPageActivity page = AppDriver.follow(main, ContentPageActivity.class).get();
        String brochure = AppDriver.server.baseUrl() + "pages/5.pdf";
        AppDriver.waitFor(page, brochure);
        AppDriver.click(page, brochure);
        PdfViewerActivity viewer = AppDriver.follow(page, PdfViewerActivity.class).get();
        assertTrue(AppDriver.describe(viewer), String.join("|", AppDriver.texts(viewer)).contains("3 pagina's"));

        ((ViewPager) buttons).setCurrentItem(2);
        AppDriver.runUntil("the My content button", () -> AppDriver.find(buttons, "Mijn documenten") != null);
        AppDriver.click(buttons, "Mijn documenten");
        signIn(main, "anna@example.nl", "welkom01");
        MyContentActivity mine = AppDriver.follow(main, MyContentActivity.class).get();
        final ListView list = (ListView) mine.findViewById(R.id.hosts_list);
        AppDriver.waitFor(mine, mine.getString(R.string.nothing_to_show));

        // An unknown code adds nothing.
        enterCode(mine, "PREFAB");
        AppDriver.waitFor(mine, mine.getString(R.string.my_content_unknown_code));
        assertEquals("{\"myContent\":[]}", serverGet("meetandmatchsecure.svc/mycontent"));

        enterCode(mine, "PREFAB-VERSLAG");
        AppDriver.runUntil("the added PDF", () -> list.getAdapter() != null && AppDriver.rows(list).contains("Verslag workshop prefab"));
        enterCode(mine, "HUISREGELS");
        AppDriver.runUntil("the added link", () -> AppDriver.rows(list).contains("Huisregels"));
        assertEquals("[Verslag workshop prefab, Huisregels]", AppDriver.rows(list).toString());
        assertEquals("{\"myContent\":[3,4]}", serverGet("meetandmatchsecure.svc/mycontent"));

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
     * Signs in with e-mail address and password in the login dialog that the activity shows.
     */
    static void signIn(final Activity activity, String email, String password) {
        final View[] view = new View[1];
        AppDriver.runUntil("the login dialog", () -> {
            Fragment dialog = ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
            view[0] = dialog instanceof ExternalLoginDialogFragment ? dialog.getView() : null;
            return view[0] != null;
        });
        view[0].findViewById(R.id.login_with_account).performClick();
        ((EditText) view[0].findViewById(R.id.username)).setText(email);
        ((EditText) view[0].findViewById(R.id.password)).setText(password);
        view[0].findViewById(R.id.login).performClick();
    }

    /**
     * Adds an item by its code through the screen's menu.
     */
    private static void enterCode(MyContentActivity mine, String code) {
        mine.onOptionsItemSelected(new RoboMenuItem(R.id.my_content_action_add));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What the server answers the signed-in user for the path.
     */
    static String serverGet(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppDriver.server.baseUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + Settings.get().getString(Settings.KEY_JWT));
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
