package com.zalsano.betonvereniging.studiedag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewOauthActivity;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.service.GcmIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps that the tests of the modules share: leaving a screen with its result, signing in at the
 * login dialog and on a social network's page, picking a list's row, finding a view by its class,
 * delivering a push, and reading the server's state as the signed-in user.
 */
final class Steps {

    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    private Steps() {
    }

    /**
     * The user leaves the screen with the back button; the screen behind it gets its result.
     */
    static void back(ActivityController<? extends Activity> screen, Activity behind) {
        Activity activity = screen.get();
        if (!activity.isFinishing()) {
            activity.onBackPressed();
        }
        shadowOf(behind).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        screen.pause().stop().destroy();
    }

    /**
     * From the launcher to the home screen, until the first diff update has brought the event's
     * content (it fills the drawer menu).
     */
    static MainActivity startApp() {
        final MainActivity main = AppDriver.startApp().get();
        final View drawer = main.findViewById(R.id.base_nav_list);
        AppDriver.runUntil("the event's content", () -> AppDriver.find(drawer, "Sprekers") != null);
        return main;
    }

    /**
     * Signs in through the sign-in dialog that the screen shows, with an account's e-mail address
     * and password.
     */
    static void signIn(FragmentActivity screen, String email, String password) {
        View dialog = dialog(screen, "LOGIN_DIALOG");
        AppDriver.click(dialog, screen.getString(R.string.label_login_with_account));
        ((EditText) dialog.findViewById(R.id.username)).setText(email);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        AppDriver.click(dialog, screen.getString(R.string.login_dialog_title));
    }

    /**
     * Waits until the screen shows the dialog fragment with the tag, and gives its view.
     */
    static View dialog(final FragmentActivity screen, final String tag) {
        final View[] view = new View[1];
        AppDriver.runUntil("the dialog " + tag, () -> {
            Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag(tag);
            view[0] = dialog != null ? dialog.getView() : null;
            return view[0] != null;
        });
        return view[0];
    }

    /**
     * Plays the WebView's part on a social network's sign-in page that the screen opened: loads
     * the page, hands its redirect with the token to the page's client the way the WebView does,
     * and, once the screen is done, hands its result to the screen that started it.
     */
    static void signInPage(Activity starter, final WebViewOauthActivity oauth) throws Exception {
        WebView webView = (WebView) ((ViewGroup) oauth.findViewById(R.id.top_content_container)).getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(AppDriver.server.oauthHost()));
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        assertNotNull(redirect);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        AppDriver.runUntil("the end of the sign-in", oauth::isFinishing);
        shadowOf(starter).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
    }

    /**
     * Waits for a text dialog after the given one, enters the text and confirms it.
     */
    static AlertDialog answer(Dialog before, String text) {
        AppDriver.runUntil("the dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Opens the screen's search field and types the query once the field shows.
     */
    static void search(Activity activity, String query) {
        activity.findViewById(R.id.action_search).performClick();
        final SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        final View field = search.findViewById(R.id.search_edit_frame);
        AppDriver.runUntil("the search field", () -> field.getVisibility() == View.VISIBLE && !field.isLayoutRequested());
        search.setQuery(query, false);
    }

    /**
     * Taps the list's row that shows the text; the row is the adapter's, as a list in a dialog
     * that is not laid out has none of its own.
     */
    static void pick(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" is not in " + AppDriver.rows(list));
    }

    /**
     * The first visible view of the given class, in layout order.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A tap at the given share of the view's width.
     */
    static void touch(View view, float share) {
        tap(view, view.getWidth() * share, view.getHeight() / 2f);
    }

    /**
     * A tap at the point of the view.
     */
    static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Delivers the server's push of a general notification with the title, the way Google would.
     */
    static void push(int id, String title) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "{\"notificationId\": " + id + ", \"title\": \"" + title + "\", \"message\": \"" + title + ".\"}");
        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
    }

    /**
     * Keeps what is printed from now on, the server's log among it, for logged(); call before the
     * server starts.
     */
    static void keepLog() {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true));
    }

    /**
     * Waits until the kept log has a line that the pattern finds, and gives its first group.
     */
    static String logged(String regex) {
        final Matcher[] found = new Matcher[1];
        AppDriver.runUntil(regex, () -> {
            synchronized (LOG) {
                found[0] = Pattern.compile(regex).matcher(LOG.toString("UTF-8"));
            }
            return found[0].find();
        });
        return found[0].group(1);
    }

    /**
     * What the server answers the signed-in user for the path; null when it refuses.
     */
    static String get(String path) throws Exception {
        return AppDriver.send("GET", path, Settings.get().getString(Settings.KEY_JWT), null);
    }
}
