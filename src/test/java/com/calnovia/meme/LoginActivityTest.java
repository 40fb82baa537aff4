/*
 * Exercises the login screen against the local server by filling its three fields through type and
 * pressing sign-up or sign-in. The FG extra decides what success does. With FG set, the screen
 * finishes and starts ProfileActivity; without it, the screen stores the user in default shared
 * preferences and just finishes. Failures leave the screen open and show a toast.
 */
package com.calnovia.meme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    LoginActivity open(boolean fg) {
        return launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("FG", fg));
    }

    static void type(LoginActivity a, String login, String mail, String pass) {
        ((EditText) a.findViewById(R.id.edtLogin)).setText(login);
        ((EditText) a.findViewById(R.id.edtMail)).setText(mail);
        ((EditText) a.findViewById(R.id.edtPass)).setText(pass);
    }

    @Test
    public void signUpOpensProfileAndSignInReturnsStoringUser() throws Exception {
        LoginActivity a = open(true);
        type(a, "dora", "dora@example.com", "abcd");
        click(a, R.id.btnSignUp);
        waitUntil(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        ProfileActivity p = launch(ProfileActivity.class, next);
        TextView name = p.findViewById(R.id.txtLogin);
        waitUntil(() -> "dora".equals(name.getText().toString()));

        LoginActivity b = open(false);
        type(b, "anna", "", "1234");
        click(b, R.id.btnSignIn);
        waitUntil(b::isFinishing);
        // Without FG, signing in starts no activity, and the stored user record holds the login,
        // name, mail and a non-empty password value.
        assertNull(shadowOf(b).getNextStartedActivity());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(b);
        assertEquals("anna|Anna|anna@example.com", prefs.getString(Utils.userLoginKey, "") + "|"
                + prefs.getString(Utils.userNameKey, "") + "|" + prefs.getString(Utils.userMailKey, ""));
        assertFalse(prefs.getString(Utils.userPassKey, "").isEmpty());
    }

    @Test
    public void loginErrorsShowMessagesAndKeepScreen() throws Exception {
        LoginActivity a = open(false);
        type(a, "anna", "", "");
        click(a, R.id.btnSignIn);
        type(a, "anna", "", "1234");
        click(a, R.id.btnSignUp);
        settle();
        // An empty password on sign-in and an empty mail on sign-up each give the same toast, so
        // two toasts are counted.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Fill in the fields", ShadowToast.getTextOfLatestToast());
        type(a, "anna", "", "9999");
        click(a, R.id.btnSignIn);
        // A known login with a wrong password, and on sign-up a login that is already taken, each
        // give their own toast.
        waitUntil(() -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
        type(a, "anna", "new@example.com", "abcd");
        click(a, R.id.btnSignUp);
        waitUntil(() -> "Same login already has".equals(ShadowToast.getTextOfLatestToast()));
        // Stopping the server makes the next request fail to connect, which shows a connection
        // error and keeps the screen open.
        server.stop();
        click(a, R.id.btnSignIn);
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Connection error"));
        assertFalse(a.isFinishing());
    }
}
