/*
 * Checks that a password set in the server's data makes the splash screen ask for it. A wrong
 * password is rejected with an error shown in a fresh dialog, and the right one leads on to the
 * main screen. dialogView polls the splash's fragment manager for the LOGIN_DIALOG fragment, and
 * enter types into that dialog and confirms it.
 */
package com.zalsano.betonvereniging.studiedag;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.SplashActivity;
import com.zalsano.betonvereniging.studiedag.fragments.LocalLoginDialogFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The organiser sets an app password.
        AppDriver.startServer("\"api.password\": \"\"", "\"api.password\": \"Beton2027\"");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void aWrongPasswordIsAskedAgainAndTheRightOneGoesOn() {
        SplashActivity splash = AppDriver.startSplash();
        View first = dialogView(splash, null);
        assertNull(((TextInputLayout) first.findViewById(R.id.local_login_password_header)).getError());

        // This differs from the set password only in case, so it must be refused.
        enter(first, "beton2027");
        // Passing the first view makes the wait hold out for a different dialog view.
        View second = dialogView(splash, first);
        assertEquals(splash.getString(R.string.activities_wrong_password),
                String.valueOf(((TextInputLayout) second.findViewById(R.id.local_login_password_header)).getError()));
        // No activity may start after a wrong password.
        assertNull(shadowOf(splash).getNextStartedActivity());

        enter(second, "Beton2027");
        MainActivity main = AppDriver.follow(splash, MainActivity.class).get();
        AppDriver.runUntil("the module buttons", () -> AppDriver.texts(main).contains("Programma"));
    }

    /**
     * Waits until the app shows its password dialog (another one than the given one), and gives its
     * view.
     */
    private static View dialogView(final SplashActivity splash, final View other) {
        // A one-element array lets the lambda hand out the view it found.
        final View[] view = new View[1];
        AppDriver.runUntil("the password dialog", () -> {
            Fragment dialog = splash.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
            // This is null when the fragment is missing, is of another type or has no view yet.
            view[0] = dialog instanceof LocalLoginDialogFragment ? dialog.getView() : null;
            return view[0] != null && view[0] != other;
        });
        assertNotSame(other, view[0]);
        return view[0];
    }

    private static void enter(View dialog, String password) {
        ((EditText) dialog.findViewById(R.id.local_login_password)).setText(password);
        dialog.findViewById(R.id.local_login_ok).performClick();
    }
}
