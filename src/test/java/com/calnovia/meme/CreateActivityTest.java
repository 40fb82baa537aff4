/*
 * Drives the create screen in its caption, text and upload modes and checks what reaches the local
 * meme server. Each test builds its input with media, which writes either a PNG or, for width 0, a
 * few non-image bytes into the app's files directory. It then starts the activity through create,
 * passing the mode in the BOOM extra. Results are read from the activity's fields, toasts and
 * dialogs, or from the server through serverGet and a later ProfileActivity. The ShadowImm
 * registered for the class counts a field as active for the input method only while that field
 * holds focus.
 */
package com.calnovia.meme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = CreateActivityTest.ShadowImm.class)
public class CreateActivityTest extends AppTest {

    /** As on a device, the input method serves the focused field. */
    @Implements(InputMethodManager.class)
    public static class ShadowImm extends ShadowInputMethodManager {
        /**
         * Replaces InputMethodManager.isActive(View) for every test in this class, so only the
         * focused caption field reads as active; the slider test focuses the top field before
         * moving the slider.
         */
        @Implementation
        protected boolean isActive(View view) {
            return view.hasFocus();
        }
    }

    static Uri media(String name, int w, int h) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Width 0 marks a video: the bytes cannot be decoded as an image, and the video mode
            // still uploads them.
            if (w == 0) out.write("not really a video".getBytes());
            else Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /**
     * As the tests below use them, mode 0 shows a picture under captions, 1 shows text on a blank
     * canvas, 2 uploads a picture and 4 uploads a video; img or text may be null.
     */
    CreateActivity create(int boom, Uri img, String text) {
        return launch(CreateActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateActivity.class)
                .putExtra("BOOM", boom).putExtra("IMG", img).putExtra("TEXT", text));
    }

    /**
     * In the upload modes, sending first asks for confirmation, so this checks the latest dialog's
     * message and then accepts it.
     */
    static void confirm(CreateActivity a, String message) {
        click(a, R.id.btnSend);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void memeCaptionedWithSliderIsUploadedToMyMemes() throws Exception {
        signIn("anna");
        CreateActivity a = create(0, media("pic.png", 640, 480), null);
        waitUntil(() -> a.captionView.viewWidth > 0);
        EditText top = a.findViewById(R.id.edtTop), bottom = a.findViewById(R.id.edtBottom);
        top.setText("TOP");
        bottom.setText("BOTTOM");
        top.requestFocus();
        SeekBar seek = a.findViewById(R.id.seekSize);
        // The slider starts at 20, and a tap at its far right end moves it to its maximum.
        assertEquals(20, seek.getProgress());
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t, action, seek.getWidth(), 5, 0));
        // Under the xhdpi qualifier the density is 2, so the expected sizes of 60 and 30 become
        // 120 and 60 pixels.
        assertEquals(60f * 2, top.getTextSize(), 0);
        assertEquals(30f * 2, bottom.getTextSize(), 0);
        click(a, R.id.btnSend);
        waitUntil(a::isFinishing);
        assertEquals("Uploaded, waiting for approval", ShadowToast.getTextOfLatestToast());
        ProfileActivity p = launch(ProfileActivity.class);
        waitUntil(() -> p.loggedIn);
        ((TabLayout) p.findViewById(R.id.tabs)).getChildAt(2).performClick();
        waitUntil(() -> p.memesFragment.posts != null);
        JSONObject post = p.memesFragment.posts.getJSONObject(0);
        assertEquals(7, post.getInt("post_id"));
        assertEquals("image", post.getString("type"));
    }

    /** Mode 0 keeps the picture's pixels and fits it to the view; mode 1 clamps a blank canvas and wraps to its text. */
    @Test
    public void captionViewSizesAndRendersByMode() throws Exception {
        CreateActivity a = create(0, media("pic.png", 640, 480), null);
        CaptionView cv = a.captionView;
        waitUntil(() -> cv.viewWidth > 0);
        // Scale fits 640×480 inside the view: for a 320×480 view it is min(0.5, 1.0) = 0.5, which
        // gives a layout width of 320.
        assertEquals(Math.min(cv.viewWidth / 640f, cv.viewHeight / 480f), cv.scale, 1e-4);
        assertEquals((int) (640 * cv.scale), cv.getLayoutParams().width);
        cv.topText.setText("Knock knock");
        assertEquals(640, cv.buildLayout(cv.topText, 0).getWidth());
        // Captions are laid out at bitmap resolution: with scale 0.5, a text of 40 pixels on
        // screen is drawn at size 80 in the 640-pixel layout.
        assertEquals(cv.topText.getTextSize() / cv.scale, cv.buildLayout(cv.topText, 0).getPaint().getTextSize(), 1e-3);
        Bitmap meme = cv.getImage();
        assertEquals("640x480", meme.getWidth() + "x" + meme.getHeight());

        CreateActivity b = create(1, null, "Knock knock\nwho");
        CaptionView sv = b.captionView;
        waitUntil(() -> sv.viewWidth > 0);
        assertEquals("Knock knock\nwho", sv.topText.getText().toString());
        assertEquals(View.GONE, sv.bottomText.getVisibility());
        // Mode 1 sizes its blank bitmap to about minArea pixels, within one percent.
        assertEquals(sv.minArea, sv.bitmapWidth * sv.bitmapHeight, sv.minArea / 100);
        int w = sv.buildLayout(sv.topText, 1).getWidth();
        // The layout is as wide as the widest line plus 20, and the final image is at least 250
        // pixels in each direction.
        assertEquals((int) sv.buildLayout(sv.topText, 1).getPaint().measureText("Knock knock") + 20, w);
        Bitmap story = sv.getImage();
        assertEquals(Math.max(250, w), story.getWidth());
        assertTrue(story.getHeight() >= 250);
    }

    @Test
    public void pictureAndVideoUploadAfterConfirmFailingSignedOut() throws Exception {
        CreateActivity a = create(2, media("pic.png", 64, 48), null);
        waitUntil(() -> a.imageFragment.imageView.getDrawable() != null);
        confirm(a, "Upload this picture?");
        // When signed out, the upload fails with a toast and the screen stays open for another
        // try.
        waitUntil(() -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        signIn("anna");
        confirm(a, "Upload this picture?");
        waitUntil(a::isFinishing);
        CreateActivity v = create(4, media("clip.mp4", 0, 0), null);
        confirm(v, "Upload this video?");
        waitUntil(v::isFinishing);
        JSONArray waiting = new JSONArray(serverGet("/approve1"));
        // The approval list returns the newest post first, so the video (8) comes before the
        // picture (7); both have the same author.
        assertEquals("8 video 11, 7 image 11", brief(waiting.getJSONObject(0)) + ", " + brief(waiting.getJSONObject(1)));
    }

    static String brief(JSONObject post) throws Exception {
        return post.getInt("post_id") + " " + post.getString("type") + " " + post.getInt("author");
    }
}
