package com.zalsano.betonvereniging.studiedag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.core.Settings;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps that the tests of the modules share: leaving a screen with its result, finding a view by
 * its class, and reading the server's state as the signed-in user.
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
     * Taps the home screen's module button with the given title, turning the pages to it.
     */
    static void open(Activity main, String module) {
        final ViewPager pages = (ViewPager) main.findViewById(R.id.buttons_container);
        AppDriver.runUntil("the module buttons", () -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0);
        for (int page = 0; AppDriver.find(pages, module) == null; page++) {
            if (page == pages.getAdapter().getCount()) {
                throw new AssertionError("no module " + module);
            }
            final int next = page;
            pages.setCurrentItem(next);
            AppDriver.runUntil("page " + next, () -> pages.getCurrentItem() == next);
        }
        AppDriver.click(pages, module);
    }

    /**
     * Signs in through the sign-in dialog that the screen shows, with an account's e-mail address
     * and password.
     */
    static void signIn(Activity screen, String email, String password) {
        AppDriver.waitFor(screen, "Inloggen met account");
        AppDriver.click(screen, "Inloggen met account");
        ((EditText) screen.findViewById(R.id.username)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        AppDriver.click(screen, "Inloggen");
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
     * What the server answers the signed-in user for the path.
     */
    static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppDriver.server.baseUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + Settings.get().getString(Settings.KEY_JWT));
        connection.setRequestProperty("EO-Event-Code", "689");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
