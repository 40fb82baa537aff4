/*
 * Supplies the pages of the main pager from activity.posts; each page is an image, a video or a
 * native ad. Image and poster downloads are stored per position in loadTasks so that destroyItem
 * can cancel them when a page leaves. Live pages are kept in views so that a drag can reach every
 * image at once. setPrimaryItem and onPageScrollStateChanged work as a pair: dragging pauses image
 * drawables and a playing video, and settling on a page resumes them. onPageScrollStateChanged is
 * not an adapter callback, so it runs only if the pager's scroll states are forwarded to it.
 */
package com.calnovia.meme;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayerStandard;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.IonDrawable;
import com.koushikdutta.ion.ProgressCallback;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPagerAdapter extends PagerAdapter implements View.OnTouchListener {

    /**
     * Keyed by the page position as a string, such as "3". Holds at most one download per page,
     * either the image or the video poster.
     */
    Map<String, Future<ImageView>> loadTasks = new HashMap<String, Future<ImageView>>();
    MainActivity activity;
    /**
     * Width below which fitImage raises the zoom, read from a dimension resource.
     */
    float minImageWidth;

    /**
     * Native ad that is loading or ready. createAdView uses it and then sets it back to null.
     */
    private com.facebook.ads.NativeAd adView;

    /**
     * Live image and video pages by position, filled in instantiateItem and emptied in
     * destroyItem. Ad pages are never added.
     */
    SparseArray<Object> views = new SparseArray<>();

    GestureDetector gestureDetector;

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // A double tap anywhere on a page sends the activity to page 2.
            activity.goToPage(2);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return true; // Intercept doubletap
        }

        /**
         * Returning true from onDown keeps the detector receiving the rest of the gesture, which
         * double-tap detection needs.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

    }

    public PostPagerAdapter(MainActivity activity) {
        this.activity = activity;
        minImageWidth = this.activity.getResources().getDimension(R.dimen.image_min_width);
        gestureDetector = new GestureDetector(activity, new DoubleTapListener());
    }

    private void loadAd() {
        Log.i("***FB START LOAD", "HAHAHAH");
        com.facebook.ads.AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        adView = new com.facebook.ads.NativeAd(activity,"YOUR_PLACEMENT_ID");
        adView.loadAd();
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager saves no adapter state, so pages are rebuilt from posts
        // after a restore.
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View result = null;
        try {
            JSONObject item = activity.posts.getJSONObject(position);
            // The ads flag is read only when the item has it and Utils.initialized is false;
            // otherwise the item is treated as content.
            boolean adsNeeded = item.has("ads") && !Utils.initialized ? item.getBoolean("ads") : false;

            if (adsNeeded) {
                // An ad page is built only when an ad view already exists and isAdLoaded() reports true.
                // Otherwise a load is started and this slot falls through to normal content, so
                // the ad can only fill a later ad slot.
                if (adView != null && adView.isAdLoaded()) {
                    Log.i("***MAKE AD VIEW", "HAHAHAH");
                    result = createAdView(item, position);
                    container.addView(result);
                    return result;
                } else {
                    loadAd();
                }
            }
            if (item.getString("type").contentEquals("video")) {
                result = createVideoView(item, position);
            } else {
                result = createImageView(item, position);
            }
            if (result != null) {

                View authorLL = result.findViewById(R.id.authorLL);
                final int author = item.getInt("author");
                // Authors with id 10 or below, such as 7, get a hidden author row with no click
                // handler while Utils.initialized is false. Others, such as 42, show avatar and
                // name and open the profile on tap.
                if (author <= 10 && !Utils.initialized) { //Hide by category
                    authorLL.setVisibility(View.GONE);
                    authorLL.setOnClickListener(null);
                } else {
                    authorLL.setVisibility(View.VISIBLE);

                    authorLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openProfile(author);
                        }
                    });

                    Utils.loadAvatar((CircularImageView) result.findViewById(R.id.author_avatar), author);
                    TextView tt = (TextView) result.findViewById(R.id.author_tittle);
                    tt.setText(item.getString("author_name"));

                    // When present, source_url replaces the author name as the row's text.
                    if (item.has("source_url")) {
                        tt.setText(item.getString("source_url"));
                    }

                }
            }

            // The page root and the image inside it both forward touches to the gesture detector,
            // so a double tap is caught anywhere on the page.
            result.setOnTouchListener(this);
            container.addView(result);

            views.put(position, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a caught failure this is null if no page had been built yet. Otherwise it is a
        // page that may not have been added to the container or recorded in views.
        return result;
    }

    void openProfile(int authorid) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("UID", authorid);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.anim_in_top, R.anim.anim_out_bottom);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page's load task is removed from the map and cancelled only while it is
        // neither done nor cancelled.
        views.remove(position);
        // Uses the same string key as the put in createImageView and createVideoView.
        Future task = loadTasks.get("" + position);
        loadTasks.remove("" + position);
        if (task != null) {
            if (!task.isDone() && !task.isCancelled()) {
                task.cancel();
                Log.i("***DELETE", "CANCEL TASK:" + task.toString());
            }
        }
        container.removeView((View) object);
    }

    void fitImage(TouchImageView image) {
        float imgw = image.getDrawable().getIntrinsicWidth();
        float imgh = image.getDrawable().getIntrinsicHeight();
        float viewh = image.getHeight();
        // Only images narrower than minImageWidth or shorter than the view are adjusted. For
        // example, with minImageWidth 300 and a view 800 high, a 150x200 image gets scalex 2 and
        // scaley 4, so min zoom is 2 and max zoom is 6.
        if (imgw < minImageWidth || imgh < viewh) {
            float scalex = minImageWidth / (float) imgw;
            float scaley = viewh / (float) imgh;
            float scale = Math.min(scalex, scaley);
            // A 400x500 image in the same view gives scalex 0.75 and scaley 1.6. The smaller
            // value, 0.75, is raised to 1 here, so min zoom becomes 1 and max zoom 3.
            if (scale < 1.0f) {
                scale = 1.0f;
            }
            image.setMinZoom(scale);
            image.setMaxZoom(scale * 3.0f);
            image.resetZoom();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public int getCount() {
        // The page count comes from activity.pageCount, not from the length of posts, so the two
        // must agree for instantiateItem to find each item.
        return activity.pageCount;
    }

    public View createImageView(JSONObject item, int position) throws JSONException {

        String imgUrl = item.getString("post_content");
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.post_fragment, null, false);
        layout.setTag("page_" + position);

        final TouchImageView imgPost = (TouchImageView) layout.findViewById(R.id.imgPost);

        imgPost.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgPost.setOnTouchListener(this);

        final CircularProgressBar progressBar = (CircularProgressBar) layout.findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.VISIBLE);

        //*** LOAD WITH PROGRESS ***

        Future task = Ion.with(activity)
                .load(imgUrl).progressHandler(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Percent downloaded; 50000 of 200000 bytes gives 25.
                progressBar.setProgress((float) (downloaded * 100) / total);
            }
        }).withBitmap()
                .intoImageView(imgPost).setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView imageView) {
                        // The spinner hides on success and on failure. fitImage needs the loaded
                        // drawable, so it runs only when an ImageView comes back.
                        progressBar.setVisibility(View.INVISIBLE);
                        if (imageView != null) {
                            TouchImageView img = (TouchImageView) imageView;
                            fitImage(img);
                        } else {
                            e.printStackTrace();
                        }
                    }
                });

        // Stored so that destroyItem can cancel the download if the page is dropped before it
        // finishes.
        loadTasks.put("" + position, task);

        return layout;
    }

    /**
     * Position whose page-change work setPrimaryItem last ran. -1 makes the next call run it
     * again.
     */
    int currentPosition = -1;

    public void onPageScrollStateChanged(int state) {

        Log.i("***PAGER", "STATE:" + state + " SZ:" + views.size());

        try {
            // Dragging starts. Every live image drawable gets b(false) and
            // c(false), the counterpart of the true calls in setPrimaryItem when a page becomes
            // current.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                for (int i = 0; i < views.size(); i++) {
                    View v = (View) views.valueAt(i);
                    TouchImageView imgPost = (TouchImageView) v.findViewById(R.id.imgPost);
                    if (imgPost != null) {
                        IonDrawable drawable = (IonDrawable) imgPost.getDrawable();
                        if (drawable != null) {
                            drawable.b(false);
                            drawable.c(false);
                        }
                    }
                }

                // A video that is playing when a drag begins is toggled through its start button.
                if (cn.jzvd.JZVideoPlayerManager.getCurrentJzvd() != null && cn.jzvd.JZVideoPlayerManager.getCurrentJzvd().currentState == cn.jzvd.JZVideoPlayer.CURRENT_STATE_PLAYING) {
                    cn.jzvd.JZVideoPlayerManager.getCurrentJzvd().startButton.performClick();
                }
            }

            if (state == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = -1; // Just to makes sure that on of later events wil start video
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        try {
            View v = (View) object;

            // Pages without imgPost, such as video and ad pages, skip this block.
            TouchImageView imgPost = (TouchImageView) v.findViewById(R.id.imgPost);
            if (imgPost != null) { //Image only
                IonDrawable drawable = (IonDrawable) imgPost.getDrawable();
                if (drawable != null) {
                    // Runs on every call, before the position check, so a page gets b(true) and
                    // c(true) each time the pager reports it as primary.
                    drawable.b(true);
                    drawable.c(true);
                }
            }

            if (currentPosition == position) {
                return;
            }

            // The pager calls this method repeatedly for the same page, so the status bar and
            // video steps below run once per settle.
            currentPosition = position;

            LinearLayout adsContainer = (LinearLayout) v.findViewById(R.id.LL_ads);
            // Ad pages hide the activity's status bar; all other pages show it.
            if (adsContainer != null) { //Ads
                activity.setStatsBarVisibility(View.INVISIBLE);
            } else {
                activity.setStatsBarVisibility(View.VISIBLE);
            }

            JZVideoPlayerStandard video = (JZVideoPlayerStandard) v.findViewById(R.id.videoView);
            if (video != null) {

                // Clicks the start button only when the video is not playing. The drag handler
                // clicks it only when it is, so the two calls pair up across a swipe.
                if (video.currentState != cn.jzvd.JZVideoPlayer.CURRENT_STATE_PLAYING) {
                    video.startButton.performClick();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public View createAdView(JSONObject item, int position) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.post_ads, null, false);
        layout.setTag("page_" + position);
        com.facebook.ads.NativeAdViewAttributes vg = new com.facebook.ads.NativeAdViewAttributes();
        // Renders the loaded native ad with the library's HEIGHT_300 template and default
        // attributes.
        View view = com.facebook.ads.NativeAdView.render(activity, adView, com.facebook.ads.NativeAdView.Type.HEIGHT_300, vg);

        LinearLayout adsContainer = (LinearLayout) layout.findViewById(R.id.LL_ads);
        adsContainer.addView(view);
        // Clearing adView makes the next ad slot start a fresh load instead of reusing this ad.
        adView = null;
        return layout;
    }


    void fitPostImage(View v) {

        TouchImageView imgPost = (TouchImageView) v.findViewById(R.id.imgPost);
        if (imgPost != null) {
            fitImage(imgPost);
        }
    }

    public View createVideoView(JSONObject item, int position) throws JSONException {

        String videoUrl = item.getString("post_content");
        Log.i("***ITEM CONTENT VIDEO", "URL: " + videoUrl);


        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.post_fragment_video, null, false);
        layout.setTag("page_" + position);

        JZVideoPlayerStandard jzVideoPlayerStandard = (JZVideoPlayerStandard) layout.findViewById(R.id.videoView);

        // Forwarding poster touches keeps double tap working on a video page before playback
        // starts.
        jzVideoPlayerStandard.thumbImageView.setOnTouchListener(this);
        jzVideoPlayerStandard.positionInList = position;

        jzVideoPlayerStandard.setUp(videoUrl, cn.jzvd.JZVideoPlayer.SCREEN_WINDOW_LIST);

        // The poster is the server thumbnail for the post id, not a frame taken from the video.
        String posterUrl = Utils.baseUrl + "/thumb.php?id=" + item.getInt("post_id");

        ImageView poster = jzVideoPlayerStandard.thumbImageView;
        Future task = Ion.with(activity).load(posterUrl).withBitmap()
                .intoImageView(poster).setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView imageView) {
                    }
                });

        loadTasks.put("" + position, task);

        return layout;
    }

    public void clearTasks() {
        // Drops the stored references without cancelling any download still running.
        loadTasks.clear();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns the detector's result, so the touched view keeps receiving the gesture once
        // onDown has claimed it.
        return gestureDetector.onTouchEvent(motionEvent);
    }
}
