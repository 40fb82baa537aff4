/*
 * Drives CommentsActivity against the local server, mostly on post 5. The tests cover threads
 * expanding and collapsing, a refresh that survives a later failed reload, signed-out sends going
 * to login, and replies stored with the right root and parent and inserted in thread order. They
 * also cover the popup menu's profile, report and delete actions, and the session and avatar
 * checks on resume. rows and stored reduce the list and the server's data to short strings that
 * can be compared.
 */
package com.calnovia.meme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * A tall screen, so every row of post 5 can be laid out and found by row.
 */
@Config(qualifiers = "h900dp")
public class CommentsActivityTest extends AppTest {

    /**
     * Takes the same lock as AppTest.launch, then waits for the hidden progress bar, which marks
     * the first load as done.
     */
    ActivityController<CommentsActivity> open(int postId) throws Exception {
        ActivityController<CommentsActivity> c;
        synchronized (server) {
            c = Robolectric.buildActivity(CommentsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    CommentsActivity.class).putExtra("postID", postId)).setup();
        }
        waitUntil(() -> c.get().progressBar.getVisibility() == View.GONE);
        return c;
    }

    /** Shown rows as id/depth, x for a deleted placeholder. */
    static String rows(CommentsActivity a) {
        // Example: "1/0 4/0x" is comment 1 at depth 0, then deleted comment 4 at depth 0.
        return a.visibleComments.stream().map(c -> c.id + "/" + c.depth + (c.type == 2 ? "x" : ""))
                .collect(Collectors.joining(" "));
    }

    /** The list row on screen showing this text, or null. */
    static View row(CommentsActivity a, String text) {
        // The rows sit in commentList's first child, each wrapped, with the row view as the
        // wrapper's child 0.
        ViewGroup list = (ViewGroup) a.commentList.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            TextView t = v.findViewById(R.id.txt_comment_content);
            // Deleted placeholders are plain TextViews without txt_comment_content.
            if ((t == null ? ((TextView) v).getText() : t.getText()).toString().equals(text)) return v;
        }
        return null;
    }

    static View shownRow(CommentsActivity a, String text) throws Exception {
        waitUntil(() -> row(a, text) != null);
        return row(a, text);
    }

    static PopupMenu menu(CommentsActivity a, String text) throws Exception {
        // Clicking a row opens its popup menu, read back as the latest one shown.
        shownRow(a, text).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    void send(CommentsActivity a, String text) throws Exception {
        a.inputText.setText(text);
        click(a, R.id.btn_send);
        // busy clears once the send request has finished.
        waitUntil(() -> !a.busy);
    }

    /** Comment id as the server now holds it: root/parent author state text. */
    String stored(int id) throws Exception {
        JSONArray all = new JSONArray(serverGet("/comments.php?post_id=5"));
        // No bound: if the id is absent, getJSONObject throws past the array's end and the test
        // fails.
        for (int i = 0; ; i++) {
            JSONObject j = all.getJSONObject(i);
            // Example: "1/2 12 1 To a reply" means root 1, parent 2, author 12, state 1.
            if (j.getInt("comment_id") == id) return j.getInt("root_id") + "/" + j.getInt("parent_id") + " "
                    + j.getInt("author_id") + " " + j.getInt("state") + " " + j.getString("comment");
        }
    }

    /**
     * Reflection reaches private server fields such as the comments map and each comment's
     * reports.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void commentsLoadAsThreadsExpandCollapseAndPullToRefresh() throws Exception {
        // Post 3 has no comments, so the empty-list text is shown.
        assertEquals(View.VISIBLE, open(3).get().noCommentsText.getVisibility());
        CommentsActivity a = open(5).get();
        assertEquals("1/0 4/0x", rows(a));
        // replyCount covers the whole thread under the root (2 and 3), not only its direct
        // replies.
        assertEquals(2, a.visibleComments.get(0).replyCount);
        assertEquals(View.INVISIBLE, a.noCommentsText.getVisibility());
        shownRow(a, a.getString(R.string.str_comment_deleted));
        View expand = shownRow(a, "Great one!").findViewById(R.id.btn_reply);
        assertEquals("2", ((TextView) expand.findViewById(R.id.txt_reply)).getText().toString());
        expand.performClick();
        assertEquals("1/0 2/1 3/2 4/0x", rows(a));
        shownRow(a, "Same here");
        shownRow(a, "Great one!").findViewById(R.id.btn_reply).performClick();
        assertEquals("1/0 4/0x", rows(a));
        assertEquals(0, a.visibleComments.get(0).expanded);

        // Deleted on the server directly; the list sees the change only after a refresh.
        serverGet("/del_comment.php?comment_id=3");
        pull(a);
        waitUntil(() -> !a.busy && a.progressBar.getVisibility() == View.GONE);
        // This second refresh fails with the server down, so the list must keep the first
        // refresh's data, where comment 3 is now a placeholder.
        server.stop();
        pull(a);
        waitUntil(() -> !a.busy && a.progressBar.getVisibility() == View.GONE);
        View again = shownRow(a, "Great one!").findViewById(R.id.btn_reply);
        again.performClick();
        assertEquals("1/0 2/1 3/2x 4/0x", rows(a));
        again.performClick();
        assertEquals("1/0 4/0x", rows(a));
    }

    /** Drags the list down past the refresh distance. */
    static void pull(CommentsActivity a) {
        long t = SystemClock.uptimeMillis();
        // The final y is 260 dp, past the refresh distance; the arguments are downTime, eventTime,
        // action, x, y and meta state.
        int far = (int) Utils.dpToPx(a, 260);
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, far}})
            a.swipeLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
    }

    @Test
    public void postCommentAndRepliesAfterLoginWithTargetsAndThreadOrder() throws Exception {
        ActivityController<CommentsActivity> c = open(5);
        CommentsActivity a = c.get();
        assertEquals(a.getString(R.string.str_reply_placegolder), a.inputText.getHint().toString());
        a.inputText.setText("Top one");
        click(a, R.id.btn_send);
        // Sending while signed out opens login instead of posting; FG is false, so login only
        // closes afterwards.
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("FG", true));
        LoginActivity l = launch(LoginActivity.class, login);
        ((EditText) l.findViewById(R.id.edtLogin)).setText("boris");
        ((EditText) l.findViewById(R.id.edtPass)).setText("1234");
        click(l, R.id.btnSignIn);
        waitUntil(l::isFinishing);
        // Pausing and resuming makes the activity check the session again.
        c.pause().resume();
        waitUntil(() -> a.loggedIn);

        send(a, "Top one");
        // A top-level comment is stored with root 0 and parent 0 and appended after all threads.
        assertEquals("0/0 12 1 Top one", stored(7));
        assertEquals("1/0 4/0x 7/0", rows(a));
        shownRow(a, "Top one");

        PopupMenu m = menu(a, "Great one!");
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        imm.showSoftInput(a.inputText, 0);
        // Marked open by hand, so the reply path runs with the keyboard up; the next check
        // confirms it stays visible.
        a.keyboardOpen = true;
        m.getMenu().performIdentifierAction(R.id.mn_reply, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The hint names the author of the comment being answered.
        assertEquals(a.getString(R.string.str_reply_placegolder_to) + " - Anna", a.inputText.getHint().toString());
        send(a, "To the root");
        assertEquals("1/1 12 1 To the root", stored(8));
        // A reply to a root is stored under root 1 with parent 1. The thread opens and the reply
        // follows the root's existing subtree.
        assertEquals("1/0 2/1 3/2 8/1 4/0x 7/0", rows(a));

        menu(a, "Agreed, made my day").getMenu().performIdentifierAction(R.id.mn_reply, 0);
        send(a, "To a reply");
        assertEquals("1/2 12 1 To a reply", stored(9));
        // A reply to reply 2 keeps root 1 and parent 2 and lands after 2's own reply 3, before 8.
        assertEquals("1/0 2/1 3/2 9/2 8/1 4/0x 7/0", rows(a));
        // Four replies in the thread: 2, 3, 8 and 9.
        assertEquals(4, a.visibleComments.get(0).replyCount);
        shownRow(a, "To a reply");

        menu(a, "Top one").getMenu().performIdentifierAction(R.id.mn_reply, 0);
        send(a, "Under top");
        assertEquals("7/7 12 1 Under top", stored(10));
        // Replying in thread 7 collapses thread 1 and opens 7.
        assertEquals("1/0 4/0x 7/0 10/1", rows(a));
        shownRow(a, "Great one!").findViewById(R.id.btn_reply).performClick();
        // Expanding a thread first collapses the open one at once; the new thread opens only after
        // the 350 ms idle.
        assertEquals("1/0 4/0x 7/0", rows(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals("1/0 2/1 3/2 9/2 8/1 4/0x 7/0", rows(a));
        // Index 6 is comment 7, now collapsed.
        assertEquals(0, a.visibleComments.get(6).expanded);
        shownRow(a, "Top one").findViewById(R.id.btn_reply).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals("1/0 4/0x 7/0 10/1", rows(a));
        View great = shownRow(a, "Great one!").findViewById(R.id.btn_reply);
        great.performClick();
        // Two quick clicks within the delay still leave the thread open, not toggled shut.
        great.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals("1/0 2/1 3/2 9/2 8/1 4/0x 7/0", rows(a));
    }

    @Test
    public void commentMenuProfileReportAndModeratorDelete() throws Exception {
        // Signed in as someone other than the comment's author, so delete stays hidden.
        signIn("clara");
        CommentsActivity a = open(5).get();
        PopupMenu m = menu(a, "Great one!");
        assertFalse(m.getMenu().findItem(R.id.mn_delete).isVisible());
        m.getMenu().performIdentifierAction(R.id.mn_profile, 0);
        Intent p = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), p.getComponent().getClassName());
        // The profile opens for the comment's author, id 11.
        assertEquals(11, p.getIntExtra("UID", 0));
        menu(a, "Great one!").getMenu().performIdentifierAction(R.id.mn_report, 0);
        waitUntil(() -> !a.busy);
        assertEquals(a.getString(R.string.str_comments_reported), ShadowToast.getTextOfLatestToast());
        // The server recorded reporter id 13 against comment 1.
        assertEquals(List.of(13), field(((Map<?, ?>) field(server, "comments")).get(1), "reports"));

        // With Utils.initialized true, the delete item shows on another user's comment.
        Utils.initialized = true;
        CommentsActivity d = open(5).get();
        shownRow(d, "Great one!").findViewById(R.id.btn_reply).performClick();
        m = menu(d, "Agreed, made my day");
        assertTrue(m.getMenu().findItem(R.id.mn_delete).isVisible());
        m.getMenu().performIdentifierAction(R.id.mn_delete, 0);
        waitUntil(() -> !d.busy);
        // Deleting sets state 0 on the server and keeps the text.
        assertEquals("1/1 12 0 Agreed, made my day", stored(2));
        // The thread is collapsed after the delete.
        assertEquals("1/0 4/0x", rows(d));
        shownRow(d, "Great one!").findViewById(R.id.btn_reply).performClick();
        // Deleted comment 2 stays as a placeholder, so its reply 3 still shows.
        assertEquals("1/0 2/1x 3/2 4/0x", rows(d));
        shownRow(d, "Same here");
    }

    @Test
    public void loginStateAndAvatarOnResume() throws Exception {
        signIn("anna");
        ActivityController<CommentsActivity> c = open(5);
        CommentsActivity a = c.get();
        // Waits for both the session check and the avatar download.
        waitUntil(() -> a.loggedIn && ((BitmapDrawable) a.myAvatar.getDrawable()).getBitmap() != null);
        assertEquals(11, a.userId);
        assertEquals(96, ((BitmapDrawable) a.myAvatar.getDrawable()).getBitmap().getWidth());
        // Empty input while signed in starts no login screen; it only shows a toast.
        click(a, R.id.btn_send);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Слишком короткий комментарий", ShadowToast.getTextOfLatestToast());

        com.koushikdutta.ion.Ion.COOKIES.getCookieStore().removeAll();
        c.pause().resume();
        // settle, not waitUntil: the expected result is that no new toast appears.
        settle();
        assertFalse(a.loggedIn);
        assertEquals(R.drawable.noavatar, shadowOf(a.myAvatar.getDrawable()).getCreatedFromResId());
        // A count of 1 means only the earlier toast; losing the session shows no message.
        assertEquals(1, ShadowToast.shownToastCount());

        // With the server down, resume shows a connection-error toast and the user stays signed
        // out.
        server.stop();
        c.pause().resume();
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Connection error"));
        assertFalse(a.loggedIn);
    }
}
