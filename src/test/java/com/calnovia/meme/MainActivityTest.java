/*
 * Covers the main feed screen end to end against the local MemeServer, which every test can also
 * query through serverGet. Helpers launch the activity either through start, which holds the
 * server's lock during setup, or through loaded, which waits until the post list has arrived.
 * Other helpers find views by text or class, trigger popup items, send touch sequences and read
 * the next started activity past permission requests. Tests drive the screen with clicks and
 * touches, then compare the activity's posts, postId and views with what the server now reports.
 * Preferences, jobs, notifications, downloads and dialogs are read through Robolectric shadows.
 */
package com.calnovia.meme;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import memeserver.MemeServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

public class MainActivityTest extends AppTest {
    /**
     * The app's default shared preferences, where the screen keeps values such as KEY_LAST_POST
     * and KEY_ASK_RATE that tests preset or read back.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    ActivityController<MainActivity> start(Intent intent) {
        // Holding the server's lock across create, start and resume keeps the first feed reply
        // from arriving until setup has returned.
        synchronized (server) {
            return Robolectric.buildActivity(MainActivity.class, intent).setup();
        }
    }

    MainActivity loaded() throws Exception {
        MainActivity a = launch(MainActivity.class);
        waitUntil(() -> a.posts != null);
        return a;
    }

    static String ids(JSONArray posts) {
        StringBuilder b = new StringBuilder();
        // Joins the post ids in list order, for example "5,4,3"; a null list gives an empty
        // string, and an item without post_id gives 0.
        for (int i = 0; posts != null && i < posts.length(); i++) b.append(i > 0 ? "," : "").append(posts.optJSONObject(i).optInt("post_id"));
        return b.toString();
    }

    String serverIds(String path) throws Exception {
        return ids(new JSONArray(serverGet(path)));
    }

    /**
     * Reads a post's counts from dolike.php with act=1 and formats them as "likes/dislikes";
     * checked failures are rethrown unchecked so the helper can sit inside waitUntil conditions.
     */
    String votes(int id) {
        try {
            JSONObject o = new JSONObject(serverGet("/dolike.php?id=" + id + "&act=1"));
            return o.getInt("likes") + "/" + o.getInt("dis_likes");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The visible TextView under root whose text contains s, or null. */
    static TextView text(View root, String s) {
        // A hidden view is skipped along with all its children, so only text the user could see is
        // found; the first match in depth-first order wins.
        if (!root.isShown()) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = text(((ViewGroup) root).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    static boolean shows(MainActivity a, String s) {
        return text(a.getWindow().getDecorView(), s) != null;
    }

    static void menu(int id) {
        // Acts on the most recently shown popup menu, and the assertion fails if no item with that
        // id handled the action.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0));
    }

    static void touch(View v, long down, long at, int action, float x) {
        // Every event touches at three quarters of the view's height, and each event is recycled
        // once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, v.getHeight() * 0.75f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void swipe(View pager, float from, float to) {
        long t = SystemClock.uptimeMillis();
        touch(pager, t, t, MotionEvent.ACTION_DOWN, from);
        // The four moves are spread evenly from the start point to the end point: a swipe from 300
        // to 20 passes through 230, 160, 90 and 20 before lifting at 50 ms.
        for (int i = 1; i <= 4; i++) touch(pager, t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4);
        touch(pager, t, t + 50, MotionEvent.ACTION_UP, to);
        // Idling one second of looper time lets the pager finish settling on its new page before
        // the assertions run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static ViewPager pager(MainActivity a) {
        return a.findViewById(R.id.pager);
    }

    /** The next activity started, past the notification permission request of onCreate. */
    static Intent next(Activity a) throws Exception {
        ShadowActivity s = shadowOf(a);
        waitUntil(() -> s.peekNextStartedActivity() != null && !asked(s.peekNextStartedActivity()));
        return s.getNextStartedActivity();
    }

    static boolean asked(Intent i) {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction());
    }

    static <T extends View> T find(View root, Class<T> cls) {
        // Unlike text, this search ignores visibility and may return root itself.
        if (cls.isInstance(root)) return cls.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    static Intent started(MainActivity a, Class<?> cls) throws Exception {
        Intent i = next(a);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void feedTabsLoadImageAndVideoPagesAndRestoreLastPost() throws Exception {
        ActivityController<MainActivity> c = start(null);
        MainActivity a = c.get();
        waitUntil(() -> a.posts != null);
        ViewPager pager = pager(a);
        // The feed arrives newest first with one pager page per post; page 0 holds an image, and
        // page 1, which is post 4, holds a video view.
        assertEquals("5,4,3,2,1", ids(a.posts));
        assertEquals(5, a.pageCount);
        TouchImageView image = pager.findViewWithTag("page_0").findViewById(R.id.imgPost);
        waitUntil(() -> image.getDrawable() != null);
        assertNotNull(pager.findViewWithTag("page_1").findViewById(R.id.videoView));
        click(a, R.id.btn_right);
        click(a, R.id.btn_right);
        assertEquals(3, a.postId);
        // Destroying and relaunching checks that the last post is restored: two steps right
        // reached post 3 at item 2, and the new activity reopens there.
        c.pause().stop().destroy();

        MainActivity b = loaded();
        assertEquals(2, pager(b).getCurrentItem());
        assertEquals(3, b.postId);
        click(b, R.id.btn_tag_best);
        // The best tab reorders the same posts and resets the pager to its first item.
        waitUntil(() -> ids(b.posts).equals("5,2,4,1,3"));
        assertEquals(0, pager(b).getCurrentItem());
    }

    @Test
    public void previousNextButtonsAndSwipePage() throws Exception {
        MainActivity a = loaded();
        ViewPager pager = pager(a);
        // Swiping left moves one page forward and swiping back returns; the left button does
        // nothing on item 0.
        swipe(pager, 300, 20);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(4, a.postId);
        swipe(pager, 20, 300);
        assertEquals(0, pager.getCurrentItem());
        click(a, R.id.btn_left);
        assertEquals(0, pager.getCurrentItem());
        click(a, R.id.btn_right);
        click(a, R.id.btn_right);
        click(a, R.id.btn_left);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(4, a.postId);
    }

    @Test
    public void doubleTapOnPageGoesToThirdPage() throws Exception {
        signIn("boris");
        MainActivity a = loaded();
        ViewPager pager = pager(a);
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f;
        // Two taps 150 ms apart in the pager's middle; afterwards the screen lands on item 2 and
        // the server records post 5's votes as 2/1.
        touch(pager, t, t, MotionEvent.ACTION_DOWN, x);
        touch(pager, t, t + 50, MotionEvent.ACTION_UP, x);
        touch(pager, t + 150, t + 150, MotionEvent.ACTION_DOWN, x);
        touch(pager, t + 150, t + 200, MotionEvent.ACTION_UP, x);
        waitUntil(() -> pager.getCurrentItem() == 2);
        assertEquals("2/1", votes(5));
    }

    /** sendLike ignores the "OK" reply (known blank): the bar shows the list item read on page change. */
    @Test
    public void likeAndDislikeReachServerAndBarShowsCountsAndColours() throws Exception {
        signIn("boris");
        MainActivity a = loaded();
        TextView likes = a.findViewById(R.id.txt_like), dislikes = a.findViewById(R.id.txt_dislike);
        int green = a.getColor(R.color.colorGreenSelected), red = a.getColor(R.color.colorRedSelected), grey = a.getColor(R.color.colorGrey);
        // Each step pairs a vote button with post 5's expected counts on the server: a like gives
        // 3/0, and switching to dislike gives 2/1.
        String[][] steps = {{"" + R.id.btn_like, "3/0"}, {"" + R.id.btn_dislike, "2/1"}};
        for (String[] s : steps) {
            click(a, Integer.parseInt(s[0]));
            waitUntil(() -> votes(5).equals(s[1]));
            JSONArray old = a.posts;
            // Reloading the new tab and then stepping right and left re-reads post 5 from the
            // fresh list.
            click(a, R.id.btn_tag_new);
            waitUntil(() -> a.posts != old);
            click(a, R.id.btn_right);
            click(a, R.id.btn_left);
            assertEquals(s[1], likes.getText() + "/" + dislikes.getText());
            boolean liked = s[1].equals("3/0");
            // A like colours only the like count green, and a dislike colours only the dislike
            // count red; the other count stays grey.
            assertEquals(liked ? green : grey, likes.getCurrentTextColor());
            assertEquals(liked ? grey : red, dislikes.getCurrentTextColor());
        }
        assertEquals("3", ((TextView) a.findViewById(R.id.txt_comment)).getText().toString());
    }

    @Test
    public void commentsOwnProfileAndAuthorProfileOpen() throws Exception {
        MainActivity a = loaded();
        click(a, R.id.btn_comment);
        assertEquals(5, started(a, CommentsActivity.class).getIntExtra("postID", 0));
        click(a, R.id.btn_profile);
        // The own-profile button passes UID 0, while the author row on page 0 carries that
        // author's id, 12.
        assertEquals(0, started(a, ProfileActivity.class).getIntExtra("UID", -1));
        View author = pager(a).findViewWithTag("page_0").findViewById(R.id.authorLL);
        // The author row shows the author's name before it is clicked.
        assertNotNull(text(author, "Boris"));
        author.performClick();
        assertEquals(12, started(a, ProfileActivity.class).getIntExtra("UID", 0));
    }

    @Test
    public void shareVideoThroughChooserAndWhatsApp() throws Exception {
        MainActivity a = loaded();
        // Moving to item 1 selects post 4, the video, so both share buttons send video/mp4.
        click(a, R.id.btn_right);
        for (int id : new int[] {R.id.btn_share, R.id.btn_whatsap}) {
            click(a, id);
            Intent chooser = next(a);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("video/mp4", send.getType());
            // Only the second button targets a fixed package; the plain share leaves the choice to
            // the chooser.
            assertEquals(id == R.id.btn_whatsap ? "com.whatsapp" : null, send.getPackage());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.calnovia.meme.provider", uri.getAuthority());
            byte[] file = a.getContentResolver().openInputStream(uri).readAllBytes();
            // The shared file, read back through the app's content provider, must match what the
            // server serves as media 4.
            assertEquals(serverGet("/media/4"), new String(file, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void saveAsksStoragePermissionThenEnqueuesDownload() throws Exception {
        MainActivity a = loaded();
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        click(a, R.id.btn_save);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(102, r.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, r.requestedPermissions);
        // No download is queued until the permission result arrives; after that, the first post's
        // content URL is queued into the Downloads directory.
        assertEquals(0, shadowOf(dm).getRequestCount());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(102, r.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request q = shadowOf(dm).getRequest(0);
        assertEquals(a.posts.getJSONObject(0).getString("post_content"), shadowOf(q).getUri().toString());
        assertTrue(shadowOf(q).getDestination().getPath().contains(Environment.DIRECTORY_DOWNLOADS));
        click(a, R.id.btn_save);
        // With the permission now held, a second save queues a download directly without asking
        // again.
        assertEquals(2, shadowOf(dm).getRequestCount());
    }

    @Test
    public void reportWithReasonOrAgainRemovesPostFromList() throws Exception {
        MainActivity a = loaded();
        click(a, R.id.btn_menu);
        // Report opens a submenu whose reason item sends the report; post 5 then leaves the list,
        // and the next post, 4, becomes current.
        menu(R.id.mn_post_report);
        menu(R.id.mn_post_report2);
        waitUntil(() -> ids(a.posts).equals("4,3,2,1"));
        assertTrue(shows(a, "Report sent"));
        assertEquals(4, a.postId);
        click(a, R.id.btn_menu);
        // Sending again removes post 4 as well, and the server then lists both removed posts under
        // approval beside the pending post 6.
        menu(R.id.mn_post_again);
        waitUntil(() -> ids(a.posts).equals("3,2,1"));
        assertTrue(shows(a, "Sent again"));
        assertEquals("3,2,1", serverIds("/new1"));
        assertEquals("6,5,4", serverIds("/approve1"));
    }

    @Test
    public void moderatorTodayCommentsAndApproveCanStayBlock() throws Exception {
        // Reports post 3 before launch so the moderator's approval list holds it beside the
        // unapproved post 6.
        serverGet("/doreport.php?id=3&type=1");
        // Setting Utils.initialized switches the screen to its moderator buttons, as
        // adsAnalyticsAndModeratorButtonsFollowBuildSwitch also shows.
        Utils.initialized = true;
        MainActivity a = loaded();
        click(a, R.id.btn_last);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        View today = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(text(today, "Same here"));
        assertNotNull(text(today, "30 min ago"));
        // The today dialog lists four comments, each with its text and relative time.
        assertEquals(4, find(today, ListView.class).getCount());
        ShadowDialog.getLatestDialog().dismiss();

        click(a, R.id.btn_approve);
        // The approval list holds post 6 and the reported post 3, in that order.
        waitUntil(() -> ids(a.posts).equals("6,3"));
        // Each step names a moderator menu item, the confirmation text expected on screen and the
        // feed ids the server must show afterwards: approving adds 6, can-stay restores 3, and
        // block removes 3 again.
        String[][] steps = {{"" + R.id.mn_approve, "Post 6 approved, 0 reports cleared", "6,5,4,2,1"},
                {"" + R.id.mn_can_stay, "Post 3 can stay, 1 reports cleared", "6,5,4,3,2,1"},
                {"" + R.id.mn_block, "Post 3 blocked", "6,5,4,2,1"}};
        for (String[] s : steps) {
            // Approving acts on item 0, post 6; the pager steps right to post 3 before can-stay,
            // and block then acts on post 3 as well.
            if (s[0].equals("" + R.id.mn_can_stay)) click(a, R.id.btn_right);
            click(a, R.id.btn_lock);
            menu(Integer.parseInt(s[0]));
            waitUntil(() -> shows(a, s[1]));
            assertEquals(s[2], serverIds("/new1"));
        }
    }

    @Test
    public void resumeCheckOffersReminderOrReloadAndReminderNotifies() throws Exception {
        ActivityController<MainActivity> c = start(null);
        MainActivity a = c.get();
        JobScheduler js = a.getSystemService(JobScheduler.class);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // The reminder job's id is the hash code of "meme_notify", the same string the
        // notification channel uses.
        int job = "meme_notify".hashCode();
        waitUntil(() -> shows(a, "Next meme in ") && a.posts != null);
        // No reminder is scheduled until the user taps Remind me in the countdown banner.
        assertNull(js.getPendingJob(job));
        text(a.getWindow().getDecorView(), "Remind me").performClick();
        JobInfo info = js.getPendingJob(job);
        assertEquals(MyJobService.class.getName(), info.getService().getClassName());
        // The job waits remainingTime, which is in seconds, converted to milliseconds, and pausing
        // keeps that delay.
        assertEquals(a.remainingTime * 1000L, info.getMinLatencyMillis());
        c.pause();
        assertEquals(a.remainingTime * 1000L, js.getPendingJob(job).getMinLatencyMillis());

        // Running the job service posts a notification on the meme_notify channel, and resuming
        // the screen clears it.
        Robolectric.setupService(MyJobService.class).onStartJob(null);
        assertEquals("meme_notify", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertNotNull(nm.getNotificationChannel("meme_notify"));
        c.resume();
        assertEquals(0, shadowOf(nm).size());

        // After this server call, a pause and resume shows a reload dialog and cancels the
        // reminder; accepting the dialog reloads the feed with post 6 first and selects it.
        serverGet("/dev.php?img=6&act=1");
        c.pause().resume();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(js.getPendingJob(job));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        waitUntil(() -> ids(a.posts).startsWith("6,"));
        assertEquals(6, a.postId);
        c.pause();
        // Pausing after the reload schedules the reminder again with a fixed delay.
        assertEquals(172800000L, js.getPendingJob(job).getMinLatencyMillis());
    }

    @Test
    public void rateDialogOnSixthLaunchStoresChoice() throws Exception {
        // Only the sixth launch shows the rate dialog; each launch first idles three seconds of
        // looper time.
        for (int i = 1; i <= 6; i++) {
            launch(MainActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(i == 6, ShadowDialog.getLatestDialog() != null);
        }
        // Each row pairs a dialog button with the KEY_ASK_RATE value stored after pressing it;
        // rows after the first preset the counter to 5 so the next launch shows the dialog again.
        int[][] buttons = {{BUTTON_POSITIVE, -100}, {BUTTON_NEGATIVE, 0}, {BUTTON_NEUTRAL, -100}};
        for (int[] b : buttons) {
            if (b[0] != BUTTON_POSITIVE) {
                prefs.edit().putInt("KEY_ASK_RATE", 5).commit();
                launch(MainActivity.class);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            d.getButton(b[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(b[1], prefs.getInt("KEY_ASK_RATE", 1));
        }
        // Of the three buttons, only the positive one opened an activity, which is the store page
        // for this package.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.calnovia.meme", store.getDataString());
    }

    @Test
    public void sharedImageGifOrVideoOpensCreateFlowThroughProfile() throws Exception {
        // Each row is a shared MIME type, a cache file name and the BOOM value it must map to: PNG
        // gives 2, GIF 3 and MP4 4.
        String[][] cases = {{"image/png", "a.png", "2"}, {"image/gif", "b.gif", "3"}, {"video/mp4", "c.mp4", "4"}};
        ActivityController<MainActivity> c = null;
        for (String[] s : cases) {
            File f = new File(app.getCacheDir(), s[1]);
            assertTrue(f.createNewFile());
            Uri uri = FileProvider.getUriForFile(app, "com.calnovia.meme.provider", f);
            Intent send = new Intent(Intent.ACTION_SEND).setType(s[0]).putExtra(Intent.EXTRA_STREAM, uri);
            // The first share starts the activity; later shares arrive through newIntent on the
            // running activity.
            if (c == null) c = start(send.setClass(app, MainActivity.class));
            else c.newIntent(send);
            Intent p = started(c.get(), ProfileActivity.class);
            assertTrue(p.getBooleanExtra("ADD_FG", false));
            assertEquals(Integer.parseInt(s[2]), p.getIntExtra("BOOM", 0));
            assertEquals(uri, p.getParcelableExtra("IMG"));
            assertEquals(0, p.getIntExtra("UID", -1));
        }
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        Intent none = shadowOf(c.get()).getNextStartedActivity();
        // Plain text is not handled, so at most a permission request follows and no activity
        // starts.
        assertTrue(none == null || asked(none));
    }

    @Test
    public void adsAnalyticsAndModeratorButtonsFollowBuildSwitch() throws Exception {
        for (boolean moderator : new boolean[] {false, true}) {
            Utils.initialized = moderator;
            MainActivity a = launch(MainActivity.class);
            ViewGroup ad = a.findViewById(R.id.adRL);
            // Without moderator mode, the banner slot holds one visible, laid-out ad and the
            // moderator buttons are hidden; with it, the buttons show and there is no ad.
            assertEquals(moderator ? 0 : 1, ad.getChildCount());
            if (!moderator) assertTrue(ad.getChildAt(0).isShown() && ad.getChildAt(0).getHeight() > 0);
            for (int id : new int[] {R.id.btn_approve, R.id.btn_last, R.id.btn_lock})
                assertEquals(moderator, a.findViewById(id).isShown());
            // The list's first ad slot starts the ad's load; the next one, the fifth page, shows it without the stats bar.
            waitUntil(() -> a.posts != null);
            pager(a).setCurrentItem(4);
            View page = pager(a).findViewWithTag("page_4");
            assertEquals(!moderator, page.findViewById(R.id.LL_ads) != null && text(page, "Ad") != null);
            // On the ad page the stats bar is hidden, except in moderator mode, which has no ad
            // page.
            assertEquals(moderator, a.findViewById(R.id.statsBar).isShown());
        }
        // At least one launch logged an analytics event carrying content_type=LIST.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("content_type=LIST")));
    }

    @Test
    public void listLoadErrorShowsReloadAndUnknownLastPostStartsAtFirst() throws Exception {
        // A saved last post that is not in the list must not prevent the screen from starting at
        // the first item.
        prefs.edit().putInt("KEY_LAST_POST", 99).commit();
        // Starting and then stopping a server yields a port that nothing listens on, so the first
        // load fails.
        MemeServer dead = MemeServer.start(0);
        int port = dead.getPort();
        dead.stop();
        System.setProperty("meme.server", "127.0.0.1:" + port);
        MainActivity a = launch(MainActivity.class);
        // On failure the reload button shows and the progress bar hides; after the address is
        // restored, reload fetches the list and starts at post 5.
        waitUntil(() -> a.findViewById(R.id.btn_reload).isShown());
        assertFalse(a.findViewById(R.id.pbLoading).isShown());
        System.setProperty("meme.server", "127.0.0.1:" + server.getPort());
        click(a, R.id.btn_reload);
        waitUntil(() -> a.posts != null);
        assertFalse(a.findViewById(R.id.btn_reload).isShown());
        assertEquals(0, pager(a).getCurrentItem());
        assertEquals(5, a.postId);
    }

    @Test
    public void nextPicTextInHoursAndMinutesOrMinutes() throws Exception {
        MainActivity a = launch(MainActivity.class);
        // 7500 s is 2 h plus 300 s, so it reads 2 h 5 min; 3599 s has no full hour and shows only
        // its 59 whole minutes.
        assertEquals("Next meme in 2 h 5 min", a.buildNextPicText(7500).toString());
        assertEquals("Next meme in 59 min", a.buildNextPicText(3599).toString());
    }
}
