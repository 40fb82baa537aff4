/*
 * Runs the main feed screen. It fetches a JSON list of posts for the selected tab from
 * Utils.baseUrl with Ion, keeps it in posts, sets pageCount from its length and hands paging to
 * PostPagerAdapter on the ViewPager. Each page change updates currentIndex, currentPost and
 * postId, and the like, dislike, report, moderator, share and save actions all work on those
 * fields. Like results are written back into the shared posts array and the stats bar.
 * SharedPreferences hold the saved position, the rate-prompt counter and the reminder flag, which
 * onPause, onResume and checkForUpdates use to schedule or cancel the reminder job.
 */
package com.calnovia.meme;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.FirebaseApp;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements View.OnLayoutChangeListener {

    private ViewPager pager;
    private PostPagerAdapter pagerAdapter;
    private FirebaseAnalytics analytics;
    Handler handler;
    /**
     * Number of pages the adapter reports. showPosts sets it from posts.length(), and
     * findPostIndex and sendLike use it as the bound when they scan posts.
     */
    int pageCount = 1;
    /**
     * Pager position of the post on screen. loadTab resets it to 0, and showPosts may move it to a
     * restored position.
     */
    int currentIndex = 0;
    /**
     * JSON of the page on screen, or null before a list is shown or after a failed lookup.
     * sharePost and downloadPost do nothing while it is null.
     */
    JSONObject currentPost = null;
    /**
     * Id of the post on screen. A value of 0 means no post, and sendLike and reportPost return at
     * once on it. It is also saved as KEY_LAST_POST so the "new" tab can reopen at the same post.
     */
    int postId = 0;
    boolean ready = true;
    /**
     * Name of the last tab requested. loadTab uses it as the URL path segment, and the reload
     * button asks for it again.
     */
    String currentTab = "new";
    /**
     * Id of the first post seen in a list, sent to check.php to ask whether newer posts exist. A
     * value of 0 means not yet recorded, and showPosts then fills it from the post it shows.
     */
    int firstPostId = 0;
    /**
     * When true, the next showPosts on the "new" tab jumps to the saved postId. It is cleared
     * after that one use.
     */
    boolean restorePosition = true;
    /**
     * Seconds until the next post as reported by check.php. It is held in a field so the snackbar
     * action can still schedule the reminder with it after the callback has returned.
     */
    int remainingTime = 0;
    /**
     * In-memory copy of the Utils.notifyStateKey preference. It is true once the user has asked to
     * be reminded.
     */
    boolean notifyEnabled = false;

    RelativeLayout mainBarLayout, statsBarLayout;
    LinearLayout likeButton, dislikeButton, commentButton;
    LinearLayout newTagButton, bestTagButton;
    LinearLayout profileButton;
    LinearLayout lastButton, lockButton, approveButton;
    TextView commentCountText, likeCountText, dislikeCountText;
    ImageView likeIcon, dislikeIcon;
    ImageView likeAnimationView;
    ImageButton menuButton;
    /**
     * Posts of the current tab. Every successful loadTab replaces it, sendLike edits entries in
     * place, and a report removes an entry.
     */
    JSONArray posts;
    ProgressBar loadingBar;
    Button reloadButton;
    SharedPreferences prefs;
    SensorManager sensorManager;
    private AdView adView;

    /**
     * Auto-fullscreen listener for the video player. onResume registers it for the accelerometer
     * and onPause unregisters it.
     */
    cn.jzvd.JZVideoPlayer.JZAutoFullscreenListener sensorListener;

    /**
     * Returns true when the permission is already held or the device is older than API 23.
     * Otherwise it starts a request with code 101 and returns false; onRequestPermissionsResult
     * only logs that result, and onCreate ignores the return value.
     */
    private boolean checkNotificationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(android.Manifest.permission.ACCESS_NOTIFICATION_POLICY);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) return true;
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_NOTIFICATION_POLICY},101);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Same pattern with request code 102. When the user grants it, onRequestPermissionsResult
     * calls downloadPost, so a save tapped before the grant still runs afterwards.
     */
    private boolean checkStoragePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) return true;
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
            return false;
        }else{
            return true;
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.channel_name);
                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The channel id is the same string that scheduleNotification and cancelNotifyJob
                // use as the job tag.
                NotificationChannel channel = new NotificationChannel("meme_notify", name, importance);
                channel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Reads the DISPLAY_NAME column of the first row that the content resolver returns for the
     * URI. If the cursor is null or anything throws, it returns the initial empty result.
     */
    private String getFileNameFromUri(Uri uri){
        String result = "";
        try {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                result = cursor.getString(nameIndex);
                cursor.close();
            }
        }catch (Exception ex){ex.printStackTrace();}
        return result;
    }

    /**
     * Handles only ACTION_SEND with an image or video MIME type. It passes the shared stream URI
     * to ProfileActivity with UID 0, ADD_FG true and a BOOM type code. onCreate calls it with the
     * launch intent and onNewIntent with later ones.
     */
    private void handleIntent(Intent intent){
        String action = intent.getAction();
        String type = intent.getType();

        Log.i("***HANDLE INTENT","ACT:"+action+"  TYPE:"+type);
        Uri uri = null;
        // 0 = none, 2 = image, 3 = gif, 4 = video
        int post_type = 0;

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null){
                    String sss = getFileNameFromUri(uri);
                    // Keeps only the text after the last slash. With no slash, lastIndexOf gives
                    // -1 and the whole name is kept; for example "a/b/cat.gif" becomes "cat.gif".
                    sss = sss.substring(sss.lastIndexOf("/") + 1);
                    post_type = 2;
                    if (sss.contains(".gif")){
                        post_type = 3;
                    }
                    Log.i("***IMAGE URI", "PATH:"+sss+" TYPE:"+post_type);
                }
            } else if (type.startsWith("video/")) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null){
                    post_type = 4;
                    Log.i("***VIDEO URI","VIDEO" + uri);
                }
            }

            // Without a stream URI, or for any other MIME type, nothing is launched.
            if (uri != null){
                Intent profileIntent = new Intent(this, ProfileActivity.class);
                profileIntent.putExtra("UID", 0);
                profileIntent.putExtra("ADD_FG", true);
                profileIntent.putExtra("BOOM", post_type);
                profileIntent.putExtra("IMG", uri);
                startActivity(profileIntent);
                overridePendingTransition(R.anim.anim_in_top, R.anim.anim_out_bottom);
            }
        }
    }

    /**
     * Loads the day's comment list and shows it in a dialog. The app's versionCode is appended to
     * the URL, and it is left off if the package lookup fails.
     */
    void loadTodayComments() {
        String url = Utils.baseUrl + "/get_today.php";
        try {
            url = url + "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }catch (PackageManager.NameNotFoundException ex){ex.printStackTrace();}

        Log.i("***TODAY COMMENTS", "URL:" + url);
        // noCache makes every tap fetch a fresh list. A failed request or unparsable JSON is
        // ignored, so no dialog appears.
        Ion.with(this).load(url).noCache().asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result != null) {
                    try {
                        JSONArray array = new JSONArray(result);
                        Log.i("***TODAY LIST", "LIST: " + result);
                        showTodayList(array);

                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
        });
    }

    /**
     * Action 1 is a report with a type from 1 to 6 chosen in showReportMenu, and action 0 comes
     * from the post menu's "again" item with type 0. postId is copied into reportedId because the
     * user may swipe to another post before the reply arrives, and the removal has to hit the
     * reported post.
     */
    void reportPost(final int action, int type) {
        if (postId == 0) return;
        final int reportedId = postId;

        // The numbers are joined with no separator; for example post 42, action 1 and type 3 give
        // "4213".
        logSelectContent("REPORT",""+postId+""+action+""+type);
        String url = Utils.baseUrl + "/doreport.php?id=" + postId + "&act=" + action + "&type=" + type;

        Log.i("***REPORT PROC", "URL:" + url);
        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    showMessage(getString(R.string.str_error_server));
                    e.printStackTrace();
                    return;
                }

                Log.i("***doReport", "RESULT:" + result);

                if (action == 1) showMessage(getString(R.string.str_report_done));
                if (action == 0) showMessage(getString(R.string.str_report_again_done));

                // JSONArray.remove needs API 19
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    int index = findPostIndex(reportedId);
                    posts.remove(index);
                    // Rebuilds the pager from the shortened array so the page count and current
                    // post match it again.
                    showPosts();
                }
            }
        });
    }

    /**
     * Shows a long snackbar on the main bar with an action labelled str_snack_set_notify.
     * checkForUpdates uses it to offer the reminder.
     */
    void showSnackbar(Spanned text, View.OnClickListener listener){
        Snackbar snackbar = Snackbar.make(mainBarLayout, text, Snackbar.LENGTH_LONG).setAction(R.string.str_snack_set_notify, listener);
        snackbar.setActionTextColor(getResources().getColor(R.color.colorRedSelected));
        snackbar.show();
    }

    /**
     * Moderator menu. Approve sends act 1, "can stay" sends act 3 and block sends act 2 to dev.php
     * for the current postId, each after animating the like icon.
     */
    void showDevMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view, Gravity.END);
        popup.inflate(R.menu.dev_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mn_approve) {
                    playLikeAnimation(likeIcon, true);
                    sendDevAction(1);
                    return true;
                }

                if (item.getItemId() == R.id.mn_can_stay) {
                    playLikeAnimation(likeIcon, true);
                    sendDevAction(3);
                    return true;
                }

                if (item.getItemId() == R.id.mn_block) {
                    playLikeAnimation(likeIcon, false);
                    sendDevAction(2);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Plays the like_anim animation on the given view.
     */
    void playLikeAnimation(View view, boolean valid_act){
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.like_anim));
    }

    /**
     * Expects the button layout to contain an ImageView tagged "1" and a TextView tagged "2". Both
     * are tinted green when fg is true and grey otherwise; the profile button reuses this to start
     * grey.
     */
    void setTabSelected(LinearLayout btn, boolean fg) {
        ImageView img = (ImageView) btn.findViewWithTag("1");
        TextView txt = (TextView) btn.findViewWithTag("2");
        int color = fg ? getResources().getColor(R.color.colorGreenSelected) : getResources().getColor(R.color.colorGrey);

        img.setColorFilter(color);
        txt.setTextColor(color);
    }

    void loadTab(String tagName){
        // Cancels pending Ion requests started with this activity and stops any playing video
        // before a new list is requested. This also drops any like or report call still waiting.
        Ion.getDefault(this).cancelAll(this);
        cn.jzvd.JZVideoPlayer.releaseAllVideos();

        // At most one of the three tab buttons ends up highlighted; any other tag name leaves all
        // three grey.
        setTabSelected(newTagButton, tagName.equalsIgnoreCase("new"));
        setTabSelected(bestTagButton, tagName.equalsIgnoreCase("best"));
        setTabSelected(approveButton, tagName.equalsIgnoreCase("approve"));

        logSelectContent("LIST",""+tagName);

        reloadButton.setVisibility(View.GONE);
        currentTab = tagName;
        refreshTab();

        currentIndex = 0;
        //SHOW IMAGES
        loadingBar.setVisibility(View.VISIBLE);
        // Detaching the adapter clears the old pages while the new list loads.
        pager.setAdapter(null);

        // The tab name is the URL path, with the versionCode appended; for example "best" requests
        // baseUrl + "/best" followed by the version number.
        String url = Utils.baseUrl + "/" + tagName + "";
        try {
            url = url + "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }catch (PackageManager.NameNotFoundException ex){ex.printStackTrace();}

        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                try {
                    // On a network error the result is null and the JSONArray constructor throws,
                    // so the catch below hides the spinner and shows the reload button.
                    posts = new JSONArray(result);
                    Log.i("GET LIST", "NEW LIST: " + result);

                    showPosts();
                    reloadButton.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    loadingBar.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Logs a SELECT_CONTENT analytics event with the name as content type and the id as item id.
     */
    void logSelectContent(String event_name, String event_id){
        Bundle args = new Bundle();
        args.putString(FirebaseAnalytics.Param.ITEM_ID, event_id);
        args.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event_name);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, args);
    }

    /**
     * Builds a RecyclerView on the fly and shows it in a dialog with only an OK button, one row
     * per array entry. Each entry is read for post_id, author, comment_date in Unix seconds, and
     * comment.
     */
    void showTodayList(final JSONArray items) {

        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));

        class TodayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            private LayoutInflater inflater;

            TodayAdapter(Context context) {
                inflater = LayoutInflater.from(context);
            }

            @Override
            public int getItemCount() {
                // A null array gives an empty list instead of a crash.
                return items == null ? 0 :items.length();
            }

            //BIND VIEW
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                TodayViewHolder holder1 = (TodayViewHolder) holder;
                try {
                    JSONObject item = items.getJSONObject(position);
                    String avatarUrl = Utils.baseUrl + "/thumb.php?id="+item.getInt("post_id");
                    // Loads the post's thumbnail from thumb.php into the row image.
                    Ion.with(holder1.image).load(avatarUrl).tryGet();

                    holder1.titleText.setText(item.getString("author"));
                    // Age in seconds is the current time in seconds minus comment_date; for
                    // example 1000 minus 400 passes 600 to Utils.timeAgo.
                    holder1.dateText.setText(Utils.timeAgo(System.currentTimeMillis() / 1000 - item.getLong("comment_date")));
                    holder1.contentText.setText(item.getString("comment"));
                } catch (Exception ex) { ex.printStackTrace(); }
                holder1.itemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap only logs the row position.
                        Log.i("***CLICK", "POS:"+position);
                    }
                });
            }
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = inflater.inflate(R.layout.item__today, parent, false);
                return new TodayViewHolder(view); }

            class TodayViewHolder extends RecyclerView.ViewHolder {
                View itemRoot;
                ImageView image;
                CircularImageView avatar;
                TextView titleText, dateText, contentText;

                TodayViewHolder(View itemView) {
                    super(itemView);
                    itemRoot = itemView;
                    image = (ImageView) itemView.findViewById(R.id.itemIMG);
                    avatar = (CircularImageView) itemView.findViewById(R.id.img_avatar);
                    titleText = (TextView) itemView.findViewById(R.id.txt_today_tittle);
                    dateText = (TextView) itemView.findViewById(R.id.txt_today_date);
                    contentText = (TextView) itemView.findViewById(R.id.txt_today_content);
                }

            }
        }

        list.setAdapter(new TodayAdapter(this));

        new android.support.v7.app.AlertDialog.Builder(this).setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
                })
                .create()
                .show();
    }

    /**
     * Paints the stats bar from a post object with the keys is_liked, is_disliked, likes,
     * dis_likes and comments. A missing key throws JSONException to the caller. Action 1 only
     * repaints; 2 and 4 also animate the like or dislike icon.
     */
    void updateLikeState(JSONObject item, int liked_action) throws JSONException {
        boolean my_like = item.getBoolean("is_liked");
        boolean my_dislike = item.getBoolean("is_disliked");

        // 2 = like pressed, 4 = dislike pressed
        if (liked_action == 2) playLikeAnimation(likeIcon, my_like);
        if (liked_action == 4) playLikeAnimation(dislikeIcon, my_like);

        int liked_color = my_like ? getResources().getColor(R.color.colorGreenSelected) : getResources().getColor(R.color.colorGrey);

        likeIcon.setColorFilter(liked_color);
        likeCountText.setTextColor(liked_color);
        String like_count = item.getString("likes");
        if (like_count == null) like_count = "0";
        likeCountText.setText(like_count);

        int dislike_color = my_dislike ? getResources().getColor(R.color.colorRedSelected) : getResources().getColor(R.color.colorGrey);

        dislikeIcon.setColorFilter(dislike_color);
        dislikeCountText.setTextColor(dislike_color);
        String dislike_count = item.getString("dis_likes");
        if (dislike_count == null) dislike_count = "0";
        dislikeCountText.setText(dislike_count);

        String comment_count = item.getString("comments");
        if (comment_count == null) comment_count = "0";
        commentCountText.setText(comment_count);
    }

    /**
     * Updates the field and writes the preference synchronously with commit, so the value is on
     * disk before the method returns.
     */
    void saveNotifyEnabled(boolean fg){
        notifyEnabled = fg;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(Utils.notifyStateKey, fg);
        ed.commit();
    }

    //SHOW MAIN POPUP MENU
    void showPostMenu(View view){
        PopupMenu popup = new PopupMenu(this, view, Gravity.END);
        popup.inflate(R.menu.main_popup_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mn_post_report) {
                    showReportMenu(menuButton);
                    return true;
                }

                if (item.getItemId() == R.id.mn_post_again) {
                    reportPost(0, 0);
                    return true;
                }

                if (item.getItemId() == R.id.mn_cancel) { return true;}
                return false;
            }
        });
    }

    /**
     * Short snackbar anchored on the main bar, used for server results and errors.
     */
    void showMessage(String str){
        Snackbar.make(mainBarLayout, str, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * notifyDataSetChanged makes the pager read the new count from the adapter.
     */
    void setPageCount(int count){
        pageCount = count;
        pagerAdapter.notifyDataSetChanged();
    }

    void showReportMenu(View view){
        PopupMenu popup = new PopupMenu(this, view, Gravity.END);
        popup.inflate(R.menu.report_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item 1 gives type 1. The following checks map items 2 to 6, and any other item
                // stays 0, so nothing is sent but the click is still consumed.
                int report_type = item.getItemId() == R.id.mn_post_report1 ? 1 : 0;

                if (item.getItemId() == R.id.mn_post_report2) report_type = 2;
                if (item.getItemId() == R.id.mn_post_report3) report_type = 3;
                if (item.getItemId() == R.id.mn_post_report4) report_type = 4;
                if (item.getItemId() == R.id.mn_post_report5) report_type = 5;
                if (item.getItemId() == R.id.mn_post_report6) report_type = 6;
                if (report_type != 0) reportPost(1, report_type);

                return true;
            }
        });
    }

    /**
     * Scans the first pageCount entries for a matching post_id. It returns 0 when there is no
     * match or a lookup throws, so a missing id lands on the first page; for example ids [9, 7, 5]
     * give 1 for 7 and 0 for 3.
     */
    int findPostIndex(int _postId) {
        try {
            for (int i = 0; i < pageCount; i++) {
                JSONObject obj = posts.getJSONObject(i);
                int next_id = obj.getInt("post_id");
                if (next_id == _postId) return i;
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        return 0;
    }

    /**
     * Downloads the current post into the app's external pictures folder and then offers it with
     * an ACTION_SEND chooser through a FileProvider URI. Modes 1 and 2 fix the intent to one
     * messaging app's package.
     */
    void sharePost(final int mode){//mode = 0,1,2 = default, whatsapp, telegram
        if (currentPost == null) return;

        logSelectContent("SHARE",""+mode);

        try {
            loadingBar.setVisibility(View.VISIBLE);
            String url = currentPost.getString("post_content");
            int index = url.lastIndexOf("/");
            // The file name is the last path segment of post_content; for example ".../x/abc.jpg"
            // is saved as abc.jpg in the pictures folder.
            String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + url.substring(index + 1);
            final String type = currentPost.getString("type");

            // A non-video post is fetched from baseUrl with postId appended, while a video is
            // fetched from post_content itself. In both cases the file name still comes from
            // post_content.
            if (!type.contentEquals("video"))
                url = Utils.baseUrl + ""+postId;

            Log.i("***DATA", "URL:"+url+"  NAME:"+path);

            Ion.with(this).load(url).progress(new ProgressCallback() {
                @Override
                public void onProgress(long downloaded, long total) {
                    System.out.println(downloaded + " / " + total);
                }
            }).write(new File(path)).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception exception, File file) {
                    loadingBar.setVisibility(View.GONE);
                    // A null file means the download failed. The error is printed and nothing is
                    // shared.
                    if (file == null){
                        Log.i("ERROR","ERROR LOAD");
                        exception.printStackTrace();
                        return;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(type.contentEquals("video") ? "video/mp4" : "image/*");

                    // getUriForFile needs an authority that matches a FileProvider registered for
                    // the app, and it throws otherwise.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, "com.calnovia.meme.provider", file));
                    // The read grant lets the receiving app open the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (mode == 1) shareIntent.setPackage("com.whatsapp");
                    if (mode == 2) shareIntent.setPackage("org.telegram.messenger");
                    try {
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_text)));
                    }catch (Exception ex){ ex.printStackTrace(); }
                    // Deletion waits until the VM exits, so the file is still there while the
                    // receiving app reads it.
                    file.deleteOnExit();
                }
            });
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Sends a moderator action code for the current postId and shows the server's reply text in a
     * snackbar.
     */
    void sendDevAction(int act){
        String url = Utils.baseUrl + "/dev.php?img=" + postId + "&act=" + act;
        Log.i("APPROVE", "URL:" + url);
        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                    showMessage(result);
            }
        });
    }

    // action: 1 = state only, 2 = like, 4 = dislike
    void sendLike(final int action) {
        // After the reply, the matching entry in posts and the stats bar are both updated.
        if (postId == 0) return;

        // State-only refreshes are not logged as analytics events.
        if (action != 1)
            logSelectContent("LIKE","LIKE");

        String url = Utils.baseUrl + "/dolike.php?id=" + postId + "&act=" + action;
        Log.i("***LIKE PROC", "URL:"+url);
        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }

                Log.i("doLike", "RESULT:" + result);
                try {
                    JSONObject obj = new JSONObject(result);
                    // A reply without a status field throws here and is dropped by the catch.
                    String status = obj.getString("status");

                    if (!status.equalsIgnoreCase("")) return;

                    // The entry to update is chosen by the reply's post_id, not by the current
                    // postId, so a reply for a post the user has swiped away still updates that
                    // post's entry.
                    int post4Like = obj.getInt("post_id");
                    for (int i = 0; i < pageCount; i++) {
                        JSONObject item = posts.getJSONObject(i);
                        int next_id = item.getInt("post_id");
                        if (next_id != post4Like) continue;
                        item.put("is_liked", obj.getBoolean("is_liked"));
                        item.put("is_disliked", obj.getBoolean("is_disliked"));
                        item.put("likes", obj.getInt("likes"));
                        item.put("dis_likes", obj.getInt("dis_likes"));
                        item.put("comments", obj.getInt("comments"));
                        break;
                    }
                    // The stats bar is painted from the reply object itself.
                    updateLikeState(obj, action);
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
    }

    /**
     * Stores the rate-prompt counter that showRateDialog reads. The dialog buttons store 0 for
     * later and -100 for never or rated.
     */
    void saveRateState(int state){
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("KEY_ASK_RATE", state);
        ed.commit();
    }

    @Override
    public void onBackPressed() {
        // Lets the video player leave fullscreen first. Only when it does not use the press does
        // the activity handle back.
        if (cn.jzvd.JZVideoPlayer.backPress()) return;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_new);
        // Firebase is initialized before the analytics and messaging calls further down.
        FirebaseApp.initializeApp(MainActivity.this);
        checkNotificationPermission();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorListener = new cn.jzvd.JZVideoPlayer.JZAutoFullscreenListener();

        //SYSTEM PREFERENCE for save data
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        restorePosition = true;
        // The saved ids are loaded before the first loadTab so showPosts can jump back to the last
        // post viewed.
        loadSavedPositions();

        //DISK CACHE
        Ion.getDefault(this).getCache().setMaxSize(100 * 1024 * 1024);

        //NOTIFICATION CHANNEL
        createNotificationChannel();

        //FIREBASE EVENT
        analytics = FirebaseAnalytics.getInstance(this);
        // Subscribes to the "new" messaging topic for push messages.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("new");

        handler = new Handler();
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);

        mainBarLayout = (RelativeLayout) findViewById(R.id.mainBar);
        statsBarLayout = (RelativeLayout) findViewById(R.id.statsBar);
        likeButton = (LinearLayout) findViewById(R.id.btn_like);
        likeIcon = (ImageView) findViewById(R.id.img_like);
        likeCountText = (TextView) findViewById(R.id.txt_like);
        likeButton.setClickable(true);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i("dd","LIKE BTN");
                sendLike(2);
            }
        });

        dislikeButton = (LinearLayout) findViewById(R.id.btn_dislike);
        dislikeIcon = (ImageView) findViewById(R.id.img_dislike);
        dislikeCountText = (TextView) findViewById(R.id.txt_dislike);
        dislikeButton.setClickable(true);
        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i("dd","disLIKE BTN");
                sendLike(4);
            }
        });

        profileButton = (LinearLayout) findViewById(R.id.btn_profile);
        profileButton.setClickable(true);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                logSelectContent("PROFILE","OPEN");
                openProfile();
            }
        });

        setTabSelected(profileButton, false);
        commentButton = (LinearLayout) findViewById(R.id.btn_comment);
        commentCountText = (TextView) findViewById(R.id.txt_comment);
        commentButton.setClickable(true);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openComments();
            }
        });

        newTagButton = (LinearLayout) findViewById(R.id.btn_tag_new);
        newTagButton.setClickable(true);
        newTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadTab("new");
            }
        });

        bestTagButton = (LinearLayout) findViewById(R.id.btn_tag_best);
        bestTagButton.setClickable(true);
        bestTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadTab("best");
            }
        });

        lastButton = (LinearLayout) findViewById(R.id.btn_last);
        lastButton.setClickable(true);
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadTodayComments();
            }
        });

        lockButton = (LinearLayout) findViewById(R.id.btn_lock);// dev approve
        lockButton.setClickable(true);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDevMenu(lockButton);
            }
        });

        approveButton = (LinearLayout) findViewById(R.id.btn_approve);
        approveButton.setClickable(true);
        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadTab("approve");
            }
        });

        //NAV BTNS
        ImageButton prevButton = (ImageButton) findViewById(R.id.btn_left);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goToPage(currentIndex - 1);
            }
        });
        ImageButton nextButton = (ImageButton) findViewById(R.id.btn_right);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goToPage(currentIndex + 1);
            }
        });

        //PAGER SLIDE
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PostPagerAdapter(this);
        // Keeps four pages on each side of the current one alive.
        pager.setOffscreenPageLimit(4);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { pagerAdapter.onPageScrollStateChanged(state); }
            @Override
            public void onPageSelected(int position) {
                Log.i("***PAGER", "SELECTED");
                cn.jzvd.JZVideoPlayer.releaseAllVideos();
                currentIndex = position;
                currentPost = null;
                try {
                    currentPost = posts.getJSONObject(position);
                    postId = currentPost.getInt("post_id");
                    updateLikeState(currentPost, 1);
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });

        // The activity's onLayoutChange refits the shown page whenever the pager's size changes.
        pager.addOnLayoutChangeListener(this);

        reloadButton = (Button) findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadTab(currentTab);
            }
        });

        //SHARE FNC
        ImageButton shareButton = (ImageButton) findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) { sharePost(0); }
        });

        ImageButton wapButton = (ImageButton) findViewById(R.id.btn_whatsap);
        wapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) { sharePost(1); }
        });

        //SAVE FNC
        ImageButton saveButton = (ImageButton) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Downloads at once only if storage permission is already held. Otherwise the
                // download starts from onRequestPermissionsResult after the grant.
                if (checkStoragePermission()) downloadPost();
            }
        });

        //POPUP MENU
        menuButton = (ImageButton) findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showPostMenu(menuButton);
            }
        });

        //LIKE ANIMATION VIEW
        likeAnimationView = (ImageView) findViewById(R.id.img_like_animation);

        //LOAD LATEST POSTS
        loadTab("new");
        // Sets a fixed ARGB grey on the comment count, which updateLikeState does not repaint.
        commentCountText.setTextColor(0xffb4b9c2);

        // The rate check runs three seconds after creation. Each run counts one launch, as shown
        // in showRateDialog.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showRateDialog();
                }catch (Exception ex){ex.printStackTrace();}
            }
        }, 3000);

        // When Utils.initialized is false, the moderator and today buttons are hidden and the
        // banner ad is set up.
        if (!Utils.initialized){
            lockButton.setVisibility(View.GONE);
            approveButton.setVisibility(View.GONE);
            lastButton.setVisibility(View.GONE);
            initAds();
        }

        // Handles a share intent that launched the activity.
        handleIntent(getIntent());
    }

    /**
     * Compares the pager's new width and height with its old bounds and refits the shown page
     * image on any change; for example a turn from 1080x1920 to 1920x1080 changes both.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        boolean landscape_rotate = false;
        if (v.getWidth() != oldRight - oldLeft) landscape_rotate = true;
        if (v.getHeight() != oldBottom - oldTop) landscape_rotate = true;

        if (landscape_rotate) refreshCurrentPage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        // Saves the position and stops the sensor and video before the activity leaves the
        // foreground.
        saveSavedPositions();
        sensorManager.unregisterListener(sensorListener);
        cn.jzvd.JZVideoPlayer.releaseAllVideos();

        //SAVE NOTIFY STATE;
        Log.i("***PAUSE", ""+notifyEnabled);
        saveNotifyEnabled(notifyEnabled);
        // remind in two days
        if (!notifyEnabled) scheduleNotification(172800);

        if (adView != null) adView.pause();
        super.onPause();
    }

    /**
     * Request 102 with a grant runs the pending download. If the request was cancelled,
     * grantResults is empty, and the index throws into the catch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            Log.i("***onPermission", "CODE:"+requestCode);
            if(requestCode == 102 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadPost();
            }

            if(requestCode == 101){
                Log.v("***NOTIFY","Permission: "+permissions[0]+ "was "+grantResults[0]);
            }
        }catch (Exception ex){ ex.printStackTrace(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears all of this app's notifications once the user is back in the feed.
        notificationManager.cancelAll();

        // The flag is reloaded before checkForUpdates, whose reply decides whether to offer the
        // reminder.
        loadNotifyPref();
        Log.i("***RESUME", ""+notifyEnabled);

        if (adView != null) adView.resume();

        checkForUpdates();

        // Refreshes the like state of the post on screen. sendLike itself returns when postId is
        // 0.
        if (pageCount != 0) sendLike(1);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registered here and unregistered in onPause, so the sensor only runs while the activity
        // is in the foreground.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Opens the app's store page through the market scheme and falls back to the web page when no
     * app handles that scheme.
     */
    void openPlayStore(){
        String package_name = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + package_name)));
        }
    }


    void refreshCurrentPage(){
        // Finds the page view by the tag "page_" plus the pager position. It is null when that
        // page has not been created, and then nothing is refitted.
        View page = pager.findViewWithTag("page_"+pager.getCurrentItem());
        if (page != null) pagerAdapter.fitPostImage(page);
    }

    void openComments(){
        Log.i("COMMENTS", "OPEN");
        Intent intent = new Intent(this, CommentsActivity.class);
        // Passes the current post id under the key "postID".
        intent.putExtra("postID", postId);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_in_bottom, R.anim.anim_out_top);
    }

    /**
     * Counter of launches since the last prompt; it is 0 when nothing has been stored.
     */
    int getRateCount(){
        return prefs.getInt("KEY_ASK_RATE",0);
    }

    void showRateDialog(){
        //show rate menu after several launches
        int count = getRateCount();
        Log.i("***RATE", "STATE:" + count);
        // The counter rises once per launch up to 5. Reading 0 to 4 stores 1 to 5, so the dialog
        // shows on the sixth launch and the counter resets to 0.
        if (count < 5) {
            count += 1;
            saveRateState(count);
            return;
        }

        saveRateState(0);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.str_ask_rate_title);

        builder.setMessage(R.string.str_ask_rate_text);
        // Never and Rate both store -100. From there the counter needs 105 more launches to reach
        // 5 again.
        builder.setPositiveButton(R.string.btn_never, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveRateState(-100);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.btn_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveRateState(0);
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveRateState(-100);
                openPlayStore();
                dialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    void loadNotifyPref(){
        // Falls back to false when the preference has never been written.
        notifyEnabled = prefs.getBoolean(Utils.notifyStateKey, false);
    }

    /**
     * Splits seconds into whole hours and minutes and drops the leftover seconds; for example 5000
     * gives 1 hour and 23 minutes, because 5000 - 3600 = 1400 and 1400 / 60 = 23. With no full
     * hour only the minutes format is used.
     */
    Spanned buildNextPicText(int seconds){
        String result;

        int hours = seconds / 3600;
        seconds = seconds - hours*3600;
        int minutes = seconds / 60;

        if (hours > 0)
            result = String.format(getString(R.string.str_next_pic_time1), hours, minutes);
        else
            result = String.format(getString(R.string.str_next_pic_time2), minutes);

        int txt_color = getResources().getColor(R.color.colorGreenSelected);
        String hexColor = String.format("", (0xffffff & txt_color));
        // The time text is wrapped in a font tag after the str_next_pic_text prefix and rendered
        // by Html.fromHtml into styled text.
        return Html.fromHtml(getString(R.string.str_next_pic_text) + "<font color=\"" + hexColor + "\">" + result + "</font>");
    }

    /**
     * Cancels the reminder job tagged "meme_notify" through the Firebase JobDispatcher.
     */
    void cancelNotifyJob(){
        com.firebase.jobdispatcher.GooglePlayDriver driver = new com.firebase.jobdispatcher.GooglePlayDriver(this);
        com.firebase.jobdispatcher.FirebaseJobDispatcher dispatcher = new com.firebase.jobdispatcher.FirebaseJobDispatcher(driver);
        dispatcher.cancel("meme_notify");
    }

    /**
     * Opens the user's own profile with UID 0 and no shared media.
     */
    void openProfile(){
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("UID", 0);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_in_top, R.anim.anim_out_bottom);
    }

    /**
     * Lets the system DownloadManager fetch post_content into the public Downloads folder, using
     * the last path segment as the file name. A notification stays visible after completion, and
     * the media scanner may index the file. Errors are printed and swallowed.
     */
    void downloadPost() {
        if (currentPost == null) return;
        logSelectContent("SAVE","0");
        try {
            String url = currentPost.getString("post_content");
            String name = url.substring(url.lastIndexOf("/")+1);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription(getString(R.string.str_save_desc));
            request.setTitle(getString(R.string.str_save_title));

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            //save to the public Download folder
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Restores the first-seen and last-viewed post ids, both 0 when nothing has been stored.
     */
    void loadSavedPositions(){
        firstPostId = prefs.getInt("KEY_FIRST_POST", 0);
        postId = prefs.getInt("KEY_LAST_POST", 0);
    }

    /**
     * Saves the ids that loadSavedPositions reads back, with commit so they are on disk before
     * onPause continues.
     */
    void saveSavedPositions(){
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("KEY_FIRST_POST", firstPostId);
        ed.putInt("KEY_LAST_POST", postId);
        ed.commit();
    }

    /**
     * Creates a banner AdView, adds it to the adRL container with full-size layout parameters, and
     * loads a request with an extras bundle for the AdMob adapter.
     */
    void initAds(){
        com.google.android.gms.ads.MobileAds.initialize(this, "");

        adView = new AdView(this);
        adView.setAdUnitId("");
        adView.setAdSize(AdSize.BANNER);

        RelativeLayout adRL = (RelativeLayout) findViewById(R.id.adRL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adRL.addView(adView, lp);

        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "");
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("")
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        adView.loadAd(request);
    }

    //CHECK IF HAS NEW PICTURES
    //YES - SHOW DIALOG AND REFRESH
    void checkForUpdates(){
        // firstPostId tells the server which list the user last saw. The versionCode is appended
        // as in the other list requests.
        String url = Utils.baseUrl + "/check.php?first="+firstPostId;
        try{
            url = url + "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }catch (PackageManager.NameNotFoundException ex){ex.printStackTrace();}
        Log.i("***RESUME", "CHECK URL:" + url);
        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                try {
                    // A null result from a failed request throws in the constructor and is dropped
                    // by the catch.
                    JSONObject obj = new JSONObject(result);
                    String state = obj.getString("state");
                    // A NEW state means newer posts exist. The pending reminder is turned off and
                    // cancelled, the server's first id is stored, and the user is offered a
                    // reload.
                    if (state.equalsIgnoreCase("NEW")) {
                        saveNotifyEnabled(false);
                        cancelNotifyJob();
                        firstPostId = obj.getInt("first");
                        showReloadDialog();
                    } else {
                        // Once the user has opted in to the reminder, the snackbar is not shown
                        // again.
                        if (notifyEnabled) return;
                        remainingTime = obj.getInt("time");
                        showSnackbar(buildNextPicText(remainingTime), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The action stores the opt-in and schedules the job to fire after
                                // the reported delay.
                                saveNotifyEnabled(true);
                                scheduleNotification(remainingTime);
                            }
                        });
                    }
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
    }

    void showReloadDialog(){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dlg_reload_title));

        builder.setMessage(getString(R.string.dlg_reload_text));
        builder.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Clearing firstPostId lets showPosts record the newest post's id, and clearing
                // restorePosition opens the new list at its top instead of the saved post.
                firstPostId = 0;
                restorePosition = false;
                loadTab("new");
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    void refreshTab(){
        if(currentTab.equals("new")){
        }

        if(currentTab.equals("best")){
        }
    }

    //SHOW POST from DATA LIST
    void showPosts(){
        // The order matters: clear the adapter's pending work, set the count, attach the adapter,
        // and only then select a page.
        pagerAdapter.clearTasks();
        setPageCount(posts.length());
        loadingBar.setVisibility(View.GONE);
        pager.setAdapter(pagerAdapter);

        // Restoring applies only to the "new" tab and only once; for example a saved postId of 7
        // in ids [9, 7, 5] opens page 1.
        if (restorePosition && currentTab.equalsIgnoreCase("new")) currentIndex = findPostIndex(postId);
        restorePosition = false;
        pager.setCurrentItem(currentIndex);

        currentPost = null;
        try {
            // An empty list makes getJSONObject throw, which leaves currentPost null and postId
            // unchanged.
            currentPost = posts.getJSONObject(currentIndex);
            postId = currentPost.getInt("post_id");
            // Only the first post shown after a reset is recorded as the list's first id.
            if (firstPostId == 0) firstPostId = postId;
            // Fetches the like state of the post now on screen.
            sendLike(1);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Replaces any pending reminder with one job that runs between delay_time and delay_time + 10
     * seconds and needs some network; for example 172800 gives a window from 172800 to 172810.
     */
    void scheduleNotification(int delay_time){
        com.firebase.jobdispatcher.GooglePlayDriver driver = new com.firebase.jobdispatcher.GooglePlayDriver(this);
        com.firebase.jobdispatcher.FirebaseJobDispatcher dispatcher = new com.firebase.jobdispatcher.FirebaseJobDispatcher(driver);
        dispatcher.cancel("meme_notify");
        dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("meme_notify")
                .setTrigger(com.firebase.jobdispatcher.Trigger.executionWindow(delay_time, delay_time + 10))
                .setConstraints(new int[]{com.firebase.jobdispatcher.Constraint.ON_ANY_NETWORK})
                .build());
    }

    /**
     * Ignores positions outside 0 to pageCount - 1; for example with pageCount 3, a request for 3
     * does nothing.
     */
    void goToPage(int pos) {
        if (pos < 0) return;
        if (pos >= pageCount) return;
        pager.setCurrentItem(pos, true);
    }

    /**
     * Takes a View visibility constant and applies it to the stats bar.
     */
    public void setStatsBarVisibility(int view_state) {
        statsBarLayout.setVisibility(view_state);
    }
}
