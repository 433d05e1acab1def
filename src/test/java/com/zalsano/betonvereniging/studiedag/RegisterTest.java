/*
 * Registers a new user from the sign-in dialog of the messages module, which a pair of event
 * strings makes non-public. The form is filled once and submitted twice. The first submit has a
 * five-character password, which must leave an error and keep the form open. After the second,
 * with a longer password, the form finishes, the module opens on its chats, and the server's user
 * record holds the entered name, company and e-mail.
 */
package com.zalsano.betonvereniging.studiedag;

import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.MessagesActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingRegisterActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Registering from the sign-in dialog of a module that is not public: a short password is
 * refused; the registered user is signed in, on the server, and the module opens with the chats.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The second string differs only in isPublic, so the module asks for a sign-in and offers
        // the register link.
        AppDriver.startServer("\"title\": \"Berichten\", \"order\": 14, \"isActive\": true, \"isPublic\": true",
                "\"title\": \"Berichten\", \"order\": 14, \"isActive\": true, \"isPublic\": false");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void aNewUserRegistersWithAGoodPassword() throws Exception {
        MainActivity main = Steps.startApp();
        AppDriver.openModule(main, "Berichten");
        AppDriver.waitFor(main, "Registreren");
        AppDriver.click(main, "Registreren");
        ActivityController<NetworkingRegisterActivity> register = AppDriver.follow(main, NetworkingRegisterActivity.class);
        NetworkingRegisterActivity form = register.get();
        ((EditText) form.findViewById(R.id.first_name)).setText("Eva");
        ((EditText) form.findViewById(R.id.last_name)).setText("Smit");
        ((EditText) form.findViewById(R.id.company)).setText("Betonmortel Midden");
        ((EditText) form.findViewById(R.id.email)).setText("eva@example.nl");
        enterPassword(form, "Kort1");
        form.findViewById(R.id.btnRegisterOk).performClick();
        TextInputLayout password = (TextInputLayout) form.findViewById(R.id.password).getParent().getParent();
        // The short password must put an error on the password's TextInputLayout. That layout is
        // the field's grandparent, because the support library wraps the field in a frame.
        assertEquals(form.getString(R.string.networking_error_at_list_8_symbols), String.valueOf(password.getError()));
        assertFalse(form.isFinishing());

        enterPassword(form, "Betonmortel2027");
        form.findViewById(R.id.btnRegisterOk).performClick();
        // The form finishes once registration succeeds. Going back to main then lets the module
        // open, now signed in.
        AppDriver.runUntil("the registration", () -> form.isFinishing());
        Steps.back(register, main);
        MessagesActivity messages = AppDriver.follow(main, MessagesActivity.class).get();
        AppDriver.waitFor(messages, messages.getString(R.string.activities_tab_chats));
        String profile = Steps.get("meetandmatchsecure.svc/user");
        // The server joins the first and last name into one name field. The check also expects
        // name to come directly before company in the JSON.
        assertTrue(profile, profile.contains("\"name\":\"Eva Smit\",\"company\":\"Betonmortel Midden\"") && profile.contains("\"email\":\"eva@example.nl\""));
    }

    /**
     * Both password fields get the same value, so a mismatch between them never decides the
     * outcome.
     */
    private static void enterPassword(NetworkingRegisterActivity form, String password) {
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.password_confirm)).setText(password);
    }
}
