/*
 * Drives ProfileActivity under Robolectric against the HTTP test server from AppTest: own and
 * other profiles, the liked, comments and memes tabs, avatar upload, settings and logout dialogs,
 * the boom create menu and error toasts. Helpers open the activity by its UID extra, pop the next
 * started intent, read server paths with a session cookie, walk view trees by child index, answer
 * permission requests and write a test picture. Several tests repoint the static Utils.baseUrl to
 * force failures, so restoreBaseUrl puts it back after every test.
 */
package com.calnovia.meme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.alhazmy13.mediapicker.Video.VideoActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends AppTest {

    /**
     * Runs even after a failed test, since a static baseUrl left on port 1 or another endpoint
     * would break every later test.
     */
    @After
    public void restoreBaseUrl() {
        Utils.baseUrl = "http://" + Utils.serverHost;
    }

    /**
     * UID 0 asks for the signed-in user's own profile; signed out, the activity then finishes and
     * starts LoginActivity, as the first test checks.
     */
    ProfileActivity open(int uid) {
        return launch(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("UID", uid));
    }

    /** Signs in through LoginActivity (session and stored user), then opens the own profile. */
    ProfileActivity own(String login) throws Exception {
        LoginActivity l = launch(LoginActivity.class);
        l.loginText.setText(login);
        l.passText.setText("1234");
        click(l, R.id.btnSignIn);
        // The profile must open only after LoginActivity finishes, or it could find no session yet
        // and go back to login as open(0) does when signed out.
        waitUntil(l::isFinishing);
        ProfileActivity p = open(0);
        waitUntil(() -> p.loggedIn);
        return p;
    }

    /**
     * Consumes one entry of the shadow's started-activity queue per call, so repeated calls see
     * later starts; with nothing started, or an intent without a component, it fails with a
     * NullPointerException.
     */
    static Intent started(Activity a, Class<?> cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Bypasses the app and reads the path straight from the test server; a null sid is sent as the
     * cookie value "sid=null", as the avatar reads do.
     */
    byte[] fetch(String path, String sid) throws Exception {
        URLConnection c = new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        c.setRequestProperty("Cookie", "sid=" + sid);
        return c.getInputStream().readAllBytes();
    }

    /**
     * Keeps array order, so an expected "5,2" checks both which posts came back and their order.
     */
    static String ids(JSONArray a) throws Exception {
        StringJoiner j = new StringJoiner(",");
        for (int i = 0; i < a.length(); i++) j.add("" + a.getJSONObject(i).getInt("post_id"));
        return j.toString();
    }

    /**
     * Idles the main looper 100 ms so the adapter has bound its rows, then takes row pos inside
     * the RecyclerView's first child and returns that row's first child, the view the tests click.
     */
    static View row(RecyclerView rv, int pos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((ViewGroup) ((ViewGroup) rv.getChildAt(0)).getChildAt(pos)).getChildAt(0);
    }

    /**
     * Fails unless the last request used code, then grants the permissions in the shadow
     * application and calls onRequestPermissionsResult directly, with one GRANTED entry however
     * many permissions were asked for.
     */
    static void grant(Activity a, int code) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        a.onRequestPermissionsResult(code, r.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /**
     * Idles first so the boom button is laid out, opens the menu dialog, then clicks the index-th
     * button two levels below its content frame; the index is the number CreateActivity later gets
     * as BOOM.
     */
    static void piece(ProfileActivity p, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        click(p, R.id.bmb);
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(index).performClick();
    }

    /**
     * A 600x400 solid red PNG in the cache dir, returned as a file Uri for the pickers to hand
     * back; its non-square size lets the avatar test see the 200x200 crop.
     */
    static Uri picture(Activity a) throws Exception {
        File f = new File(a.getCacheDir(), "picked.png");
        Bitmap bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    @Test
    public void ownOrOtherProfileElseLogin() throws Exception {
        ProfileActivity out = open(0);
        waitUntil(out::isFinishing);
        assertTrue(started(out, LoginActivity.class).getBooleanExtra("FG", false));
        signIn("anna");
        ProfileActivity me = open(0);
        waitUntil(() -> me.loggedIn);
        assertEquals("Anna", me.loginText.getText().toString());
        assertTrue(me.boomMenu.isShown() && me.settingsButton.isShown());
        ProfileActivity other = open(12);
        waitUntil(() -> "Boris".contentEquals(other.loginText.getText()));
        assertFalse(other.loggedIn);
        assertEquals(View.GONE, other.boomMenu.getVisibility());
        assertEquals(View.GONE, other.settingsButton.getVisibility());
    }

    @Test
    public void tabsListLikedCommentsMemesAndOpenThem() throws Exception {
        signIn("anna");
        ProfileActivity p = open(0);
        waitUntil(() -> p.likedFragment.posts != null);
        assertEquals("5,2", ids(p.likedFragment.posts));
        // Row 1 hands ImagesActivity the fragment's whole JSON with POS 1, so the viewer gets the
        // full list and the clicked index rather than a single post.
        row(p.likedFragment.recyclerView, 1).performClick();
        Intent liked = started(p, ImagesActivity.class);
        assertEquals(p.likedFragment.jsonText, liked.getStringExtra("JSON"));
        assertEquals(1, liked.getIntExtra("POS", 0));
        assertEquals("Liked", liked.getStringExtra("TITLE"));

        ((ViewGroup) p.findViewById(R.id.tabs)).getChildAt(1).performClick();
        waitUntil(() -> p.commentsFragment.comments != null);
        assertEquals("5", ids(p.commentsFragment.comments));
        // In the comments tab the row opens CommentsActivity for post 5 while its img_item child
        // opens ImagesActivity, so the two clicks must reach different listeners.
        View comment = row(p.commentsFragment.recyclerView, 0);
        comment.performClick();
        assertEquals(5, started(p, CommentsActivity.class).getIntExtra("postID", 0));
        comment.findViewById(R.id.img_item).performClick();
        assertEquals(p.commentsFragment.jsonText, started(p, ImagesActivity.class).getStringExtra("JSON"));

        ((ViewGroup) p.findViewById(R.id.tabs)).getChildAt(2).performClick();
        waitUntil(() -> p.memesFragment.posts != null);
        assertEquals("4,1", ids(p.memesFragment.posts));
        row(p.memesFragment.recyclerView, 1).performClick();
        Intent memes = started(p, ImagesActivity.class);
        assertEquals(p.memesFragment.jsonText, memes.getStringExtra("JSON"));
        assertEquals("Memes", memes.getStringExtra("TITLE"));

        settle(); // the reloads still on their way land before the port is closed
        // Port 1 on localhost refuses connections; reopening the comments tab must then leave an
        // empty list, not stale data, and show the connection toast.
        Utils.baseUrl = "http://127.0.0.1:1";
        ((ViewGroup) p.findViewById(R.id.tabs)).getChildAt(1).performClick();
        waitUntil(() -> p.commentsFragment.comments != null);
        assertEquals(0, p.commentsFragment.comments.length());
        assertEquals("Connection error\nTry again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void avatarCroppedScaledAndUploaded() throws Exception {
        signIn("anna");
        ProfileActivity p = open(0);
        waitUntil(() -> p.loggedIn);
        // uid 11 is anna, as the settings test's profile.php check shows; her avatar is read
        // before and after to prove the upload changed it.
        byte[] before = fetch("/ava.php?uid=11", null);
        click(p, R.id.imgAvatar);
        ShadowActivity.IntentForResult crop = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(200, crop.requestCode);
        // Robolectric only records started activities, so CropImageActivity is built by hand from
        // the recorded intent, and its result is carried back to the profile with receiveResult.
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The crop screen starts its own picker first; answering it with the red PNG makes it
        // finish at once with the result the profile uploads.
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picture(c)));
        assertTrue(c.isFinishing());
        shadowOf(p).receiveResult(crop.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // The upload runs behind a dialog, so its closing marks the end of the upload before the
        // server is read again.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        byte[] after = fetch("/ava.php?uid=11", null);
        assertFalse(Arrays.equals(before, after));
        Bitmap ava = BitmapFactory.decodeByteArray(after, 0, after.length);
        // The 600x400 picture comes back 200x200, so it was cut square and scaled, not only
        // scaled.
        assertEquals(200, ava.getWidth());
        assertEquals(200, ava.getHeight());
    }

    @Test
    public void settingsDialogSavesNameAndMail() throws Exception {
        ProfileActivity p = own("anna");
        click(p, R.id.btn_settings);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText name = d.findViewById(R.id.txtLogin), mail = d.findViewById(R.id.txtMail);
        assertEquals("Anna", name.getText().toString());
        assertEquals("anna@example.com", mail.getText().toString());
        name.setText("Anna Lee");
        mail.setText("lee@example.com");
        d.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "Anna Lee".contentEquals(p.loginText.getText()));
        assertFalse(d.isShowing());
        // Success is checked in three places: the label, the default SharedPreferences and the
        // server's profile JSON, where the quotes match the name as a whole value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p);
        assertEquals("Anna Lee", prefs.getString(Utils.userNameKey, ""));
        assertEquals("lee@example.com", prefs.getString(Utils.userMailKey, ""));
        assertTrue(serverGet("/profile.php?uid=11").contains("\"Anna Lee\""));
    }

    @Test
    public void logoutEndsSessionAndCloses() throws Exception {
        ProfileActivity p = own("anna");
        // The session id is kept under Utils.userPassKey and is sent as the sid cookie to ask
        // user.php for the session state.
        String sid = PreferenceManager.getDefaultSharedPreferences(p).getString(Utils.userPassKey, "");
        assertTrue(new String(fetch("/user.php", sid)).contains("\"state\":1"));
        // Clicking the name on the own profile opens a confirm dialog; state 0 for the same sid
        // afterwards shows the session ended on the server, not only on the device.
        click(p, R.id.txtLogin);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLogin).performClick();
        waitUntil(p::isFinishing);
        assertTrue(new String(fetch("/user.php", sid)).contains("\"state\":0"));
    }

    @Test
    public void createMenuOpensCreateScreen() throws Exception {
        signIn("anna");
        ProfileActivity p = open(0);
        waitUntil(() -> p.loggedIn);
        Uri img = picture(p);
        shadowOf(p.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // Pieces 0, 2 and 3 pick an image through a chooser with request code 200; only piece 0
        // passes two permission requests, code 2011 before the chooser and 201 after the pick.
        for (int boom : new int[] {0, 2, 3}) {
            piece(p, boom);
            if (boom == 0) grant(p, 2011);
            ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
            assertEquals(200, pick.requestCode);
            assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
            shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(img));
            if (boom == 0) grant(p, 201);
            Intent create = started(p, CreateActivity.class);
            assertEquals(boom, create.getIntExtra("BOOM", -1));
            assertEquals(img, create.getParcelableExtra("IMG"));
        }

        ClipboardManager clipboard = p.getSystemService(ClipboardManager.class);
        // Piece 1 opens a popup: btnMenu1 takes the clipboard text, which with nothing copied yet
        // only gives the buffer error toast, and btnMenu2 starts CreateActivity with empty TEXT.
        piece(p, 1);
        shadowOf(Looper.getMainLooper()).idle(); // the boom menu's three columns fit the screen
        ViewGroup grid = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        grid = (ViewGroup) grid.getChildAt(0);
        assertTrue(grid.getLeft() + grid.getChildAt(2).getRight() <= p.getResources().getDisplayMetrics().widthPixels);
        View menu = shadowOf(p.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.btnMenu1).performClick();
        assertEquals(p.getString(R.string.str_error_buffer), ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.btnMenu2).performClick();
        assertEquals("", started(p, CreateActivity.class).getStringExtra("TEXT"));
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Once upon a time"));
        piece(p, 1);
        shadowOf(p.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnMenu1).performClick();
        Intent story = started(p, CreateActivity.class);
        assertEquals(1, story.getIntExtra("BOOM", -1));
        assertEquals("Once upon a time", story.getStringExtra("TEXT"));

        // Pieces 4 and 5 open the media picker's VideoActivity with request code 53213 in GALLERY
        // and CAMERA mode, and the returned path becomes IMG as a file Uri.
        for (int boom = 4; boom <= 5; boom++) {
            piece(p, boom);
            ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
            assertEquals(53213, pick.requestCode);
            assertEquals(VideoActivity.class.getName(), pick.intent.getComponent().getClassName());
            assertEquals(boom == 4 ? "GALLERY" : "CAMERA", pick.intent.getStringExtra("EXTRA_VIDEO_MODE"));
            File clip = new File(p.getFilesDir(), "clip.mp4");
            shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().putExtra("EXTRA_VIDEO_PATH", new ArrayList<>(List.of(clip.getPath()))));
            Intent create = started(p, CreateActivity.class);
            assertEquals(boom, create.getIntExtra("BOOM", -1));
            assertEquals(Uri.fromFile(clip), create.getParcelableExtra("IMG"));
        }

        // Each case is an Instagram post code, the TEXT expected for it and the server media id
        // whose bytes the downloaded file must equal.
        for (String[] c : new String[][] {{"Bmeme1", "img", "2"}, {"Bclip1", "video", "4"}}) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/p/" + c[0] + "/"));
            shadowOf(p).clearNextStartedActivities();
            piece(p, 6);
            waitUntil(() -> shadowOf(p).peekNextStartedActivity() != null);
            Intent create = started(p, CreateActivity.class);
            assertEquals(6, create.getIntExtra("BOOM", -1));
            assertEquals(c[1], create.getStringExtra("TEXT"));
            Uri media = create.getParcelableExtra("IMG");
            assertArrayEquals(fetch("/media/" + c[2], null), Files.readAllBytes(new File(media.getPath()).toPath()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // A foreign host and an unknown post code both end in the link error toast with the dialog
        // closed.
        for (String bad : new String[] {"https://example.com/p/Bmeme1/", "https://www.instagram.com/p/none/"}) {
            ShadowToast.reset();
            clipboard.setPrimaryClip(ClipData.newPlainText("", bad));
            piece(p, 6);
            waitUntil(() -> p.getString(R.string.str_instagram_link_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/p/Bmeme1/"));
        // Post 2 is the one behind Bmeme1, whose media id was 2 above; its data field on the test
        // server is cleared through reflection.
        Object post = ((Map<?, ?>) CommentsActivityTest.field(server, "posts")).get(2);
        Field data = post.getClass().getDeclaredField("data"); // its media download now fails
        data.setAccessible(true);
        data.set(post, null);
        piece(p, 6);
        waitUntil(() -> "Connection error\nTry again later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(p).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadProfileErrorsCloseOrLoginAndAjaxFlag() throws Exception {
        String base = Utils.baseUrl;
        ProfileActivity p = null;
        // Every case finishes the own profile: port 1 gives the connection toast, a baseUrl on
        // ava.php the unknown-error toast, and one on dolike.php no toast but a start of
        // LoginActivity.
        for (String[] c : new String[][] {{"http://127.0.0.1:1", "Connection error\nTry again later"},
                {base + "/ava.php?x=", "Unknown error\nTry again later"}, {base + "/dolike.php?x=", null}}) {
            Utils.baseUrl = c[0];
            ShadowToast.reset();
            ProfileActivity a = p = open(0);
            waitUntil(a::isFinishing);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            if (c[1] == null) started(a, LoginActivity.class);
            else assertEquals(null, shadowOf(a).getNextStartedActivity());
        }
        String post = "https://www.instagram.com/p/X";
        // A path gets a slash if it lacks one and then ?__a=1; a URL with a query gets &__a=1
        // instead and no slash.
        assertEquals(post + "/?__a=1", p.appendAjaxFlag(post));
        assertEquals(post + "/?__a=1", p.appendAjaxFlag(post + "/"));
        assertEquals(post + "?a=b&__a=1", p.appendAjaxFlag(post + "?a=b"));
    }

    @Test
    public void saveSettingsErrorsByCodeConnectionAndUnknown() throws Exception {
        signIn("anna");
        ProfileActivity p = open(0);
        waitUntil(() -> p.loggedIn);
        click(p, R.id.btn_settings);
        Dialog d = ShadowDialog.getLatestDialog();
        String base = Utils.baseUrl, unknown = "Unknown error\nTry again later";
        // Each case is baseUrl, name, mail and expected toast; the first three are rejected by the
        // server, the last three fail on connection or reply, and none may close the dialog.
        for (String[] c : new String[][] {{base, "Al", "al@example.com", "Login too short"},
                {base, "Anna", "no-mail", "Wrong email"}, {base, "Anna", "boris@example.com", "Same email already has"},
                {"http://127.0.0.1:1", "Anna", "a@example.com", "Connection error\nTry again later"},
                {base + "/dolike.php?x=", "Anna", "a@example.com", unknown}, {base + "/ava.php?x=", "Anna", "a@example.com", unknown}}) {
            Utils.baseUrl = c[0];
            ((EditText) d.findViewById(R.id.txtLogin)).setText(c[1]);
            ((EditText) d.findViewById(R.id.txtMail)).setText(c[2]);
            ShadowToast.reset();
            d.findViewById(R.id.btnLogin).performClick();
            waitUntil(() -> c[3].equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(d.isShowing());
        }
        assertTrue(serverGet("/profile.php?uid=11").contains("\"Anna\""));
    }
}
