/*
 * Posts login and password to login.php, or login, e-mail and password to register.php, and routes
 * both replies through one callback. A successful reply's user fields and session token go into
 * default shared preferences before the screen finishes. Required fields that are empty are
 * rejected locally with a toast, and no request is sent.
 */
package com.calnovia.meme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign in or sign up. With FG set the profile is opened afterwards (its caller has finished),
 * otherwise the screen just closes.
 */
public class LoginActivity extends AppCompatActivity {

    EditText loginText, mailText, passText;
    boolean openProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // A missing FG reads as false: the screen just closes after success.
        openProfile = getIntent().getBooleanExtra("FG", false);
        loginText = (EditText) findViewById(R.id.edtLogin);
        mailText = (EditText) findViewById(R.id.edtMail);
        passText = (EditText) findViewById(R.id.edtPass);

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String login = loginText.getText().toString();
                String pass = passText.getText().toString();
                // Only emptiness is checked, with no trimming, so a field holding only spaces
                // passes.
                if (login.length() == 0 || pass.length() == 0) {
                    showEmptyField();
                    return;
                }
                // setBodyParameter sends a form-encoded POST; the reply comes back as a raw string
                // for the callback.
                Ion.with(LoginActivity.this).load(Utils.baseUrl + "/login.php")
                        .setBodyParameter("login", login)
                        .setBodyParameter("pass", pass)
                        .asString().setCallback(replyCallback());
            }
        });

        findViewById(R.id.btnSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String login = loginText.getText().toString();
                String email = mailText.getText().toString();
                String pass = passText.getText().toString();
                if (login.length() == 0 || email.length() == 0 || pass.length() == 0) {
                    showEmptyField();
                    return;
                }
                Ion.with(LoginActivity.this).load(Utils.baseUrl + "/register.php")
                        .setBodyParameter("login", login)
                        .setBodyParameter("email", email)
                        .setBodyParameter("pass", pass)
                        .asString().setCallback(replyCallback());
            }
        });
    }

    void showEmptyField() {
        Toast.makeText(this, R.string.str_login_empty, Toast.LENGTH_SHORT).show();
    }

    /**
     * login.php and register.php answer alike: state 1 carries the user and the session token,
     * any other state the error codes.
     */
    FutureCallback<String> replyCallback() {
        // Decision path. An exception shows a connection error. Status "OK" (any case) with state
        // 1 saves the user. "OK" with any other state shows the first entry of "error" through
        // showServerError. Any other status, a missing key or bad JSON falls through to the
        // unknown-error message. Example: {"status":"ok","state":0,"error":["X"]} shows "X".
        return new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    Utils.showConnectionError(LoginActivity.this);
                    return;
                }
                Log.i("***doLogin", "RESULT:" + result);
                try {
                    JSONObject reader = new JSONObject(result);
                    String status = reader.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        int state = reader.getInt("state");
                        if (state == 1) {
                            // If saveUser throws on a missing field, the catch below logs it and
                            // the unknown error is shown.
                            saveUser(reader.getJSONObject("user"), reader.getString("token"));
                            return;
                        }
                        else {
                            JSONArray errorArray = reader.getJSONArray("error");
                            // The cast throws if the first entry is not a string, which also ends
                            // in the unknown error.
                            Utils.showServerError(LoginActivity.this, (String) errorArray.get(0));
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Utils.showUnknownError(LoginActivity.this);
            }
        };
    }

    void saveUser(JSONObject user, String token) throws Exception {
        // Same preferences and keys that ProfileActivity.loadSettings reads.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // All four values are read before commit, so a user object missing any of them stores
        // nothing at all.
        editor.putString(Utils.userMailKey, user.getString("email"));
        editor.putString(Utils.userLoginKey, user.getString("login"));
        editor.putString(Utils.userNameKey, user.getString("name"));
        // The session token, not the typed password, is kept under the password key.
        editor.putString(Utils.userPassKey, token);
        // commit writes synchronously, so the values are stored before the profile starts or the
        // caller resumes.
        editor.commit();

        if (openProfile) {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("UID", 0);
            startActivity(intent);
        }
        // Finishes in both branches; with FG the profile replaces this screen.
        finish();
    }
}
