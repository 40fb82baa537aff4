/*
 * Checks the single-post pager that opens from a list: the caller passes a title, the list's JSON
 * and a start position, and the screen pages through those posts. One test takes a post through
 * liking by button and by double tap, then pages on and opens comments. It goes on to share the
 * served image through the app's FileProvider, save after the storage permission is granted, and
 * leave through the home item. It ends by appending an item with no type and checking which pages
 * the pager builds.
 */
package com.calnovia.meme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImagesActivityTest extends AppTest {

    @Test
    public void pagesPostsWithLikeCommentsShareSaveBack() throws Exception {
        signIn("anna");
        String json = serverGet("/new1");
        ImagesActivity a = launch(ImagesActivity.class, new Intent(RuntimeEnvironment.getApplication(), ImagesActivity.class)
                .putExtra("TITLE", "Liked").putExtra("JSON", json).putExtra("POS", 2));
        // POS 2 selects the third list item, and its id is what the screen must report as postId.
        int id = new JSONArray(json).getJSONObject(2).getInt("post_id"), green = a.getColor(R.color.colorGreenSelected);
        assertEquals("Liked", a.getActionBar().getTitle());
        assertEquals(id, a.postId);
        waitUntil(() -> "0".contentEquals(a.likeCountView.getText()));
        click(a, R.id.btn_like);
        waitUntil(() -> "1".contentEquals(a.likeCountView.getText()));
        assertEquals(green, a.likeCountView.getCurrentTextColor());
        assertTrue(serverGet("/dolike.php?id=" + id).contains("\"likes\":1"));
        View image = a.findViewById(R.id.pager).findViewWithTag("page_2").findViewById(R.id.imgPost);
        // The author row stays hidden on this screen's pages.
        assertFalse(a.findViewById(R.id.pager).findViewWithTag("page_2").findViewById(R.id.authorLL).isShown());
        long t = SystemClock.uptimeMillis();
        // i % 2 alternates ACTION_DOWN (0) and ACTION_UP (1) at 50 ms steps, which gives two quick
        // taps on the image; these undo the earlier like.
        for (int i = 0; i < 4; i++) image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, i % 2, 10, 10, 0));
        waitUntil(() -> "0".contentEquals(a.likeCountView.getText()));
        assertEquals(a.getColor(R.color.colorGrey), a.likeCountView.getCurrentTextColor());
        assertTrue(serverGet("/dolike.php?id=" + id).contains("\"likes\":0"));

        click(a, R.id.btn_right);
        int next = new JSONArray(json).getJSONObject(3).getInt("post_id");
        // Paging right must both switch to the fourth item and colour its like count green.
        waitUntil(() -> a.postId == next && a.likeCountView.getCurrentTextColor() == green);
        click(a, R.id.btn_comment);
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(next, comments.getIntExtra("postID", 0));

        click(a, R.id.btn_share);
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calnovia.meme.provider", stream.getAuthority());
        byte[] served = new URL("http://127.0.0.1:" + server.getPort() + "/img.php?id=" + next).openStream().readAllBytes();
        // The shared file must hold exactly the bytes the server serves for that post.
        assertArrayEquals(served, Files.readAllBytes(new File(stream.getPath()).toPath()));

        DownloadManager dm = a.getSystemService(DownloadManager.class);
        click(a, R.id.btn_save);
        // The first save only asks for the storage permission; the download is queued from the
        // permission callback once the permission is granted, using the post's content URL.
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(0, shadowOf(dm).getRequestCount());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(102, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(new JSONArray(json).getJSONObject(3).getString("post_content"),
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());

        String typeless = new JSONArray(json).put(new JSONObject().put("post_id", 1)).toString();
        ImagesActivity b = launch(ImagesActivity.class, new Intent(RuntimeEnvironment.getApplication(), ImagesActivity.class)
                .putExtra("TITLE", "Liked").putExtra("JSON", typeless).putExtra("POS", 4));
        assertEquals(new JSONArray(json).getJSONObject(4).getInt("post_id"), b.postId);
        // Because ViewPager keeps one page on each side of the current one, only two pages exist
        // here: the item without a type, at index 5, adds none.
        assertEquals(2, ((ViewGroup) b.findViewById(R.id.pager)).getChildCount());
    }
}
