/*
 * Drives one signed-in user's own networking profile under Robolectric, against a test server that
 * is started once for the class and stopped after it. The single test goes from the home screen to
 * the user list, the profile and its edit form. Each change is checked both in what the app shows
 * and in where it ends up: the server's record for user 101, or the password the app keeps in its
 * SQLite config. The helpers open the password and social-account dialogs, read the stored
 * password, hand a finished activity's result back to its parent, and read the server's account
 * links.
 */
package com.zalsano.betonvereniging.studiedag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingProfileActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingRegisterActivity;
import com.zalsano.betonvereniging.studiedag.activities.ParticipantsUsersActivity;
import com.zalsano.betonvereniging.studiedag.activities.ToastActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewOauthActivity;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A networking user's own profile: the edit form shows the stored profile and saves a change to
 * the server and the profile, the password is changed, and a social account is linked and
 * unlinked through its sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The two strings differ only in isPublic, which turns the networking module into one that
        // needs a sign-in; that is why a sign-in follows openModule in the test.
        AppDriver.startServer(
                // Networking asks for a login.
                "{\"actionType\": 62, \"title\": \"Netwerken\", \"order\": 13, \"isActive\": true, \"isPublic\": true",
                "{\"actionType\": 62, \"title\": \"Netwerken\", \"order\": 13, \"isActive\": true, \"isPublic\": false");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void theOwnProfileIsEditedItsPasswordChangedAndAnAccountLinked() throws Exception {
        MainActivity main = AppDriver.startApp().get();
        AppDriver.openModule(main, "Netwerken");
        // The module is not public, so a sign-in comes before the user list opens.
        Steps.signIn(main, "anna@example.nl", "welkom01");
        ParticipantsUsersActivity users = AppDriver.follow(main, ParticipantsUsersActivity.class).get();
        AppDriver.waitFor(users, "de Vries, Anna");
        AppDriver.click(users, "de Vries, Anna");
        NetworkingProfileActivity profile = AppDriver.follow(users, NetworkingProfileActivity.class).get();
        // The profile line joins a job title and the company, so it is what changes once the
        // company is edited and saved.
        AppDriver.waitFor(profile, "Hoogleraar, TU Eindhoven");

        // The form shows the stored profile and refuses an empty first name.
        AppDriver.click(profile, "Profiel bewerken");
        NetworkingRegisterActivity form = AppDriver.follow(profile, NetworkingRegisterActivity.class).get();
        EditText firstName = (EditText) form.findViewById(R.id.first_name);
        EditText company = (EditText) form.findViewById(R.id.company);
        assertEquals("Anna", firstName.getText().toString());
        assertEquals("de Vries", ((EditText) form.findViewById(R.id.last_name)).getText().toString());
        assertEquals("TU Eindhoven", company.getText().toString());
        firstName.setText("");
        AppDriver.click(form, "Opslaan");
        // The error sits on the TextInputLayout that wraps the field; the support library places
        // the EditText in an inner frame, hence the grandparent. String.valueOf turns a null error
        // into "null", so a missing error fails the comparison instead of throwing.
        assertEquals(form.getString(R.string.invalid_field_first_name),
                String.valueOf(((TextInputLayout) firstName.getParent().getParent()).getError()));
        // A refused save must leave the form open for another try.
        assertFalse(form.isFinishing());

        // Saved: the server keeps the change and the profile shows it.
        firstName.setText("Anna");
        company.setText("Betonlab Delft");
        AppDriver.click(form, "Opslaan");
        // The form finishes only after the save, so the server's record is read only once that has
        // happened.
        AppDriver.runUntil("the saved profile", form::isFinishing);
        // The server record uses hyphenated keys such as "first-name", unlike the form's field
        // ids.
        assertEquals("Betonlab Delft", AppDriver.server.user(101).get("company"));
        assertEquals("Anna", AppDriver.server.user(101).get("first-name"));
        // Robolectric does not pass a finished activity's result to its parent by itself, so it is
        // handed over before waiting for the refreshed profile line.
        returnResult(profile, form);
        AppDriver.waitFor(profile, "Hoogleraar, Betonlab Delft");

        // A wrong current password is refused with the server's message; then the password changes.
        changePassword(profile, "welkom10", "Beton2027");
        // The refusal appears through ToastActivity, and its dialog holds the server's own
        // message.
        AppDriver.follow(profile, ToastActivity.class);
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Het huidige wachtwoord klopt niet."));
        // The refused change has no visible end to wait for. The loop therefore lets two seconds
        // of wall-clock time pass before checking that the stored password was kept.
        final long settled = System.currentTimeMillis() + 2000;
        AppDriver.runUntil("the end of the refused change", () -> System.currentTimeMillis() > settled);
        assertEquals("welkom01", storedPassword(profile));
        changePassword(profile, "welkom01", "Beton2027");
        AppDriver.waitFor(profile, "Je wachtwoord is gewijzigd.");
        assertEquals("Beton2027", storedPassword(profile));
        // A login through OtherPhone checks the change beyond the app's own store: the old
        // password must fail and the new one must succeed.
        OtherPhone anna = new OtherPhone();
        assertFalse(anna.login("anna@example.nl", "welkom01"));
        assertTrue(anna.login("anna@example.nl", "Beton2027"));

        // Facebook is linked with the token of its sign-in page, then unlinked.
        accounts(profile, "Facebook").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebViewOauthActivity oauth = AppDriver.follow(profile, WebViewOauthActivity.class).get();
        Steps.signInPage(profile, oauth);
        AppDriver.waitFor(profile, "Het account is gekoppeld.");
        // The server's links map is keyed by the lower-case service name, and its value is the
        // account that the sign-in page gave.
        assertEquals("facebook-account", links().get("facebook"));
        accounts(profile, "Facebook").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(profile, "Het account is ontkoppeld.");
        assertNull(links().get("facebook"));

        // Google's sign-in has no account to offer: the app says that signing in failed.
        accounts(profile, "Google").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignInStandInActivity google = AppDriver.follow(profile, SignInStandInActivity.class).get();
        // The sign-in result goes back the same way as the edit form's. links() must then be
        // empty, which it also is when the record has no links entry at all.
        returnResult(profile, google);
        AppDriver.waitFor(profile, profile.getString(R.string.networking_login_error));
        assertTrue(links().isEmpty());
    }

    /**
     * Fills the latest alert dialog, which must be the one the click just opened. The outcome is
     * not awaited here, so callers wait for the message or the stored value themselves.
     */
    private static void changePassword(Activity profile, String oldPassword, String newPassword) {
        AppDriver.click(profile, "Wachtwoord wijzigen");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.new_password)).setText(newPassword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The password that the app keeps after a login.
     */
    private static String storedPassword(Activity activity) {
        // Each getHelper is matched by releaseHelper in finally, so OrmLite's use count of the
        // helper is restored even if the read throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(activity, SQLiteDataHelper.class);
        try {
            return ConfigUnits.getString(dbHelper, "mbUserPassword");
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Opens the social accounts dialog and picks the account in it.
     */
    private static AlertDialog accounts(Activity profile, final String account) {
        AppDriver.click(profile, "Sociale accounts");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final View list = dialog.getWindow().getDecorView();
        // The account entries may appear after the dialog shows, so the click waits until the
        // named entry can be found.
        AppDriver.runUntil("the accounts", () -> AppDriver.find(list, account) != null);
        AppDriver.click(list, account);
        return dialog;
    }

    /**
     * The finished activity's result, handed back to the activity that started it.
     */
    private static void returnResult(Activity parent, Activity child) {
        // receiveResult is given the intent the child was started with, plus the child's result
        // code and result data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> links() {
        Object links = AppDriver.server.user(101).get("links");
        // A record with no links gives an empty map rather than null, so callers can use get or
        // isEmpty either way. The cast is unchecked because the record holds plain Objects.
        return links == null ? new java.util.HashMap<String, Object>() : (Map<String, Object>) links;
    }
}
