package com.zalsano.betonvereniging.studiedag;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.SplashActivity;
import com.zalsano.betonvereniging.studiedag.adapters.MainButtonsAdapter;
import com.zalsano.betonvereniging.studiedag.tasks.DiffUpdateTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.EventServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server stand-in, the way a user starts it: the server
 * on a copy of the event data file (which a test may edit, as the organiser publishes), the
 * configuration URL pointed at it through the studiedag.config_url setting, then SplashActivity and
 * each screen the app starts itself, with the main looper and the clock run until the app gets
 * there.
 */
public final class AppDriver {

    private static final File EVENT_DATA = new File("stubs/server/event.json");

    public static File dataFile;
    public static EventServer server;

    private AppDriver() {
    }

    /**
     * Starts the server on a copy of the event data file, with each pair of the given strings
     * replaced in it, and points the app at the server. Runs before the app's Global is loaded.
     */
    public static EventServer startServer(String... replacements) throws IOException {
        String text = new String(Files.readAllBytes(EVENT_DATA.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            if (!text.contains(replacements[i])) {
                throw new IllegalArgumentException("not in the event data: " + replacements[i]);
            }
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        dataFile = File.createTempFile("event", ".json");
        dataFile.deleteOnExit();
        Files.write(dataFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
        server = EventServer.start(0, dataFile);
        System.setProperty("studiedag.config_url", server.configUrl());
        System.setProperty("studiedag.oauth_host", server.oauthHost());
        return server;
    }

    /**
     * Publishes a new version of the event data: the given replacements in the data file and its
     * version raised by one.
     */
    public static void publish(String... replacements) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            if (!text.contains(replacements[i])) {
                throw new IllegalArgumentException("not in the event data: " + replacements[i]);
            }
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        java.util.regex.Matcher version = java.util.regex.Pattern.compile("\"version\": (\\d+)").matcher(text);
        if (!version.find()) {
            throw new IllegalStateException("the event data has no version");
        }
        text = version.replaceFirst("\"version\": " + (Integer.parseInt(version.group(1)) + 1));
        Files.write(dataFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The server notices a change by the file's time.
        dataFile.setLastModified(System.currentTimeMillis() + 2000);
    }

    /**
     * Runs the main looper, moving the clock on, until the condition holds; background tasks run
     * on their own threads meanwhile.
     */
    public static void runUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts SplashActivity.
     */
    public static SplashActivity startSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Waits until the activity starts another one, and starts that one as the system would.
     */
    public static <T extends Activity> ActivityController<T> follow(final Activity from, Class<T> expected) {
        final Intent[] next = new Intent[1];
        runUntil(expected.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName() + ", not " + expected.getName());
        }
        return Robolectric.buildActivity(expected, next[0]).setup();
    }

    /**
     * From the launcher to the home screen.
     */
    public static ActivityController<MainActivity> startApp() {
        return follow(startSplash(), MainActivity.class);
    }

    /**
     * The screen goes to the background and, a minute later, comes back; BaseActivity then runs a
     * diff update.
     */
    public static void comeBack(ActivityController<? extends Activity> controller) {
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The app reads the wall clock, which Robolectric does not move: the last update is made
        // a minute older instead.
        DiffUpdateTask.lastUpdateTime -= 61000;
        controller.resume();
    }

    /**
     * The texts that the activity's visible views show, in layout order.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Clicks what a user taps to pick the given text in the activity: the view that shows it, or
     * the nearest one around it that takes clicks (a button, a row with its own listener, a list
     * row).
     */
    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" is not shown: " + texts(root));
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("nothing takes a click on \"" + text + "\"");
    }

    /**
     * Turns the home screen's pages, as a user swipes, until the page shown holds the module's
     * button, and gives the button.
     */
    public static View homeButton(Activity main, final String title) {
        final ViewPager pages = (ViewPager) main.findViewById(R.id.buttons_container);
        final View[] button = new View[1];
        runUntil("the module " + title + " on a home page", () -> {
            for (int page = 0; pages.getAdapter() != null && page < pages.getAdapter().getCount(); page++) {
                pages.setCurrentItem(page, false);
                shadowOf(Looper.getMainLooper()).idle();
                Fragment shown = ((MainButtonsAdapter) pages.getAdapter()).getFragment();
                button[0] = shown != null && shown.getView() != null ? find(shown.getView(), title) : null;
                if (button[0] != null) {
                    return true;
                }
            }
            return false;
        });
        return button[0];
    }

    /**
     * Taps the home screen's module button with the given title, turning the pages to it.
     */
    public static void openModule(Activity main, String title) {
        click(homeButton(main, title), title);
    }

    /**
     * The first visible view, in layout order, that shows the given text.
     */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null
                && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the app until the activity shows the given text.
     */
    public static void waitFor(final Activity activity, final String text) {
        runUntil("\"" + text + "\" on " + activity.getClass().getSimpleName(),
                () -> find(activity.getWindow().getDecorView(), text) != null);
    }

    /**
     * The texts of all the list's rows, also those that a user scrolls to.
     */
    public static List<String> rows(View list) {
        AdapterView<?> adapterView = (AdapterView<?>) list;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapterView.getAdapter().getCount(); i++) {
            collect(adapterView.getAdapter().getView(i, null, (ViewGroup) list), texts);
        }
        return texts;
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add((view instanceof Button ? "[" + text + "]" : text.toString().trim()));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * One screen as a user sees it: the activity, its title and the texts and buttons it shows.
     */
    public static String describe(Activity activity) {
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().getTitle() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        return activity.getClass().getSimpleName() + " \"" + title + "\"\n  " + String.join(" | ", texts(activity));
    }

    /**
     * Sends a request straight to the server stand-in, as the app's tasks send it: the body as JSON
     * and the user's jwt, where given. Gives the answer's body, or null when the server refuses the
     * request (an answer other than 2xx).
     */
    public static String send(String method, String path, String jwt, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (jwt != null) {
            connection.setRequestProperty("Authorization", "Bearer " + jwt);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
