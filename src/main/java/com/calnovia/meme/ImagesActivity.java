/*
 * Shows a swipeable pager of posts that arrive as a JSON array in the launching intent; each page
 * is either a zoomable image loaded with Ion or a JZVideoPlayer with a thumbnail from the server.
 * onCreate wires the buttons, parses the extras and calls showPosts, which sizes the adapter and
 * selects the start page. Selecting a page stores its index and post_id in shared fields and calls
 * doLike(1) to refresh the like and comment counts. The like, comment, share and save actions all
 * read those shared fields. Image and thumbnail touches go through one GestureDetector, and a
 * pager resize refits the current image's zoom.
 */
package com.calnovia.meme;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayerStandard;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.IonDrawable;
import com.koushikdutta.ion.ProgressCallback;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the layout listener of the pager, so a resize refits the current image, and as the touch
 * listener of every image and video thumbnail, so their touches reach the double-tap detector.
 */
public class ImagesActivity extends android.support.v7.app.AppCompatActivity implements View.OnLayoutChangeListener, View.OnTouchListener {
    private PostPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Page count the adapter reports; it starts at 1 and is replaced by posts.length() through
     * updatePageCount in showPosts.
     */
    int pageCount = 1;
    /**
     * Index into posts of the page on screen; the arrow, share and save actions read it.
     */
    int currentPosition = 0;
    /**
     * Server id of the post on screen; 0 means no post has been read yet, and doLike does nothing
     * then.
     */
    int postId = 0;
    ProgressBar loadingBar;
    LinearLayout likeButton;
    ImageView likeAnimationView;
    LinearLayout commentButton;
    TextView likeCountView;
    TextView commentCountView;
    ImageView likeIcon;
    RelativeLayout statsBar;
    GestureDetector gestureDetector;
    /**
     * Parsed from the JSON extra; the code reads "type", "post_content" and "post_id" from each
     * entry.
     */
    JSONArray posts;

    SensorManager sensorManager;
    /**
     * Created in onCreate, registered for the accelerometer in onResume and unregistered in
     * onPause.
     */
    cn.jzvd.JZVideoPlayer.JZAutoFullscreenListener sensorListener;

    /**
     * Builds each page on demand from posts and keeps the running download of every live page, so
     * a page the pager destroys can cancel its load.
     */
    public class PostPagerAdapter extends android.support.v4.view.PagerAdapter
    {
        /**
         * Keyed by the page position as a decimal string, e.g. "3"; destroyItem removes the entry,
         * and building a page again for the same position replaces it.
         */
        Map<String, Future<ImageView> > loadTasks = new HashMap<>();
        /**
         * Read when the adapter is constructed, so the adapter can only be built once the activity
         * has resources, as onCreate does after super.onCreate.
         */
        float     minWidth =  getResources().getDimension(R.dimen.image_min_width);

        /**
         * Inflates an image page, starts an Ion bitmap load into its TouchImageView with a
         * progress readout, and refits the zoom once the load succeeds.
         */
        public View createImageView(JSONObject item, int position) throws JSONException
        {
            String path = item.getString("post_content");
            Log.i("***ITEM CONTENT IMAGE", "URL: "+path);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.post_fragment, null, false);

            // The tag lets refreshCurrentPageZoom find this page among the pages the pager keeps
            // alive.
            itemView.setTag("page_"+position);

            TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.imgPost);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Forwards touches to the activity's onTouch, so a double tap on the image likes the
            // post.
            imageView.setOnTouchListener(ImagesActivity.this);

            CircularProgressBar progressBar=(CircularProgressBar)itemView.findViewById(R.id.pbLoading);
            progressBar.setVisibility(View.VISIBLE);

            Future loadTask = Ion.with(ImagesActivity.this)
                    .load(path).progressHandler(new ProgressCallback()
                    {
                        @Override
                        public void onProgress(final long downloaded, final long total)
                        {
                            // The product is taken in long before the float cast, e.g. 250000 of
                            // 1000000 bytes gives 25.0.
                            float per = (float)(downloaded*100)/total; // Percentage
                            progressBar.setProgress(per);
                        }
                    })
                    .withBitmap()
                    .intoImageView(imageView)
                    .setCallback(new FutureCallback<ImageView>()
                    {
                        @Override
                        public void onCompleted(Exception e, ImageView imageView)
                        {
                            Log.i("***LOADED", "LOADED");
                            progressBar.setVisibility(View.INVISIBLE);
                            // A failed load passes a null view; fitting runs only on success
                            // because it reads the loaded drawable's intrinsic size.
                            if (imageView!=null)
                            {
                                fitImageToView((TouchImageView) imageView);
                            }
                            else
                            {
                                e.printStackTrace();
                                Log.i("***LOADED", "ERROR LOADED");
                            }
                        }
                    });

            // Stored so destroyItem can cancel the download if the page leaves before it finishes.
            loadTasks.put(""+position, loadTask);

            return itemView;
        }

        /**
         * Inflates a video page whose player streams post_content, and loads a separate thumbnail
         * image into the player's thumbnail view.
         */
        public View createVideoView(JSONObject item, int position) throws JSONException
        {
            String path = item.getString("post_content");
            Log.i("***ITEM CONTENT VIDEO", "URL: "+path);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.post_fragment_video, null, false);

            itemView.setTag("page_"+position);

            JZVideoPlayerStandard videoView = (JZVideoPlayerStandard) itemView.findViewById(R.id.videoView);

            // Only the thumbnail takes the activity's touch listener, so double tap works on the
            // video page before playback.
            videoView.thumbImageView.setOnTouchListener(ImagesActivity.this);
            videoView.positionInList = position;
            videoView.setUp(path, cn.jzvd.JZVideoPlayer.SCREEN_WINDOW_LIST, new Object[0]);

            // The thumbnail comes from the server by post_id, not from the post content URL.
            String thumbPath = Utils.baseUrl+"/thumb.php?id="+item.getInt("post_id");

            Future thumbLoadTask = Ion.with(ImagesActivity.this)
                    .load(thumbPath)
                    .withBitmap()
                    .intoImageView(videoView.thumbImageView)
                    .setCallback(new FutureCallback<ImageView>()
                    {
                        @Override
                        public void onCompleted(Exception e, ImageView imageView)
                        {
                        }
                    });

            // The thumbnail load takes this position's slot, so destroyItem cancels it like an
            // image download.
            loadTasks.put(""+position, thumbLoadTask);


            return itemView;
        }

        /**
         * Chooses the page kind from "type": the exact string "video" gives a video page and any
         * other value an image page. A missing key or bad index is logged and null is returned.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View itemView = null;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try
            {
                JSONObject item = posts.getJSONObject(position);
                String type =  item.getString("type");
                if (type.contentEquals("video"))
                   itemView = createVideoView(item, position);
                else
                    itemView = createImageView(item, position);

            }catch (Exception e)
            {
                e.printStackTrace();
            }


            // Add the newly created View to the ViewPager; a post that could not be built leaves
            // its page empty
            if (itemView != null) container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The entry is removed whether or not the task is running, so the map only holds
            // futures of live pages.
            Future task = loadTasks.get(""+position);
            loadTasks.remove(""+position);

            // Only a task still in progress is cancelled; a finished or already cancelled one
            // needs nothing.
            if (task!=null && (!task.isDone()) && (!task.isCancelled()))
            {
                task.cancel();
                Log.i("***DELETE", "CANCEL TASK:"+task.toString());
            }

            // Remove the View from the ViewPager
            container.removeView((View) object);
        }

        /**
         * Runs for the page the pager shows; video pages return early, and on image pages the
         * drawable is cast to IonDrawable. Any failure in the lookup or cast is logged and
         * ignored.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            try
            {
                JZVideoPlayerStandard button = (JZVideoPlayerStandard)((View)object).findViewById(R.id.videoView);
                if (button!=null) return;

                TouchImageView imageView = (TouchImageView)((View)object).findViewById(R.id.imgPost);
                IonDrawable gifDrawable = (IonDrawable)imageView.getDrawable();
                if (gifDrawable !=null)
                {
                    gifDrawable.b(true);
                    gifDrawable.c(true);
                }

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is the view that instantiateItem returned, so identity comparison
            // is enough.
            return view == o;
        }

        @Override
        public int getCount() {
            // Reads the activity's pageCount, which updatePageCount keeps in step with
            // notifyDataSetChanged.
            return pageCount;
        }

        @Override
        public Parcelable saveState() {
            // Returns no saved state; pages are rebuilt from posts.
            return null;
        }

        /**
         * Sets the zoom range when the image is narrower than minWidth or shorter than the view.
         * The zoom is the smaller of the two ratios, raised to at least 1, with max zoom twice
         * that. Example with minWidth 600: a 300x400 image in a 1200-high view gives min(2, 3) =
         * 2, so zoom 2 to 4; a 1000x300 image gives min(0.6, 4) = 0.6, raised to 1, so zoom 1 to
         * 2.
         */
        void fitImageToView(TouchImageView imageView)
        {
            float currWidth = imageView.getDrawable().getIntrinsicWidth();
            float currHeight = imageView.getDrawable().getIntrinsicHeight();
            float viewHeight = imageView.getHeight();
            if ((currWidth< minWidth)||(currHeight<viewHeight))
            {
                float m = minWidth / currWidth;
                float mh = viewHeight / currHeight;
                m = Math.min(m, mh);
                if (m < 1.0f) m = 1.0f;
                imageView.setMinZoom(m);
                imageView.setMaxZoom(m * 2.0f);
                imageView.resetZoom();
            }
        }


        /**
         * Video pages have no imgPost view, so they are left unchanged.
         */
        void refreshImageZoom(View pageView)
        {
            TouchImageView imageView = (TouchImageView) pageView.findViewById(R.id.imgPost);

            if (imageView!=null)
                fitImageToView(imageView);
        }

        /**
         * Drops the stored futures without cancelling them; showPosts calls it before setting the
         * adapter.
         */
        public void clearLoadTasks()
        {
            loadTasks.clear();
        }
    }

    /**
     * On API 23 and up returns true only if write storage is already granted; otherwise it
     * requests it with code 102 and returns false, and onRequestPermissionsResult runs saveImage
     * if the user grants it. Older versions grant at install, so it returns true.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102 );
                return false;
            }
        }
        else
            return true;
    }

    /**
     * Finds the views and attaches listeners before reading the extras, because showPosts uses the
     * pager, adapter and loading bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.images_activity);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new cn.jzvd.JZVideoPlayer.JZAutoFullscreenListener();

        gestureDetector = new GestureDetector(this, new DoubleTapListener());

        loadingBar = (ProgressBar)findViewById(R.id.pbLoading);

        statsBar = (RelativeLayout)findViewById(R.id.statsBar);

        likeButton = (LinearLayout) findViewById(R.id.btn_like);
        likeIcon = (ImageView)findViewById(R.id.img_like);
        likeCountView = (TextView)findViewById(R.id.txt_like);
        likeButton.setClickable(true);
        likeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("dd", "LIKE BTN");
                // Sends action 2, the same one the double tap sends; doLike animates the returned
                // state for any action other than 1.
                doLike(2);
            }
        });

        commentButton = (LinearLayout) findViewById(R.id.btn_comment);
        commentCountView = (TextView)findViewById(R.id.txt_comment);
        commentButton.setClickable(true);
        commentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openComments();
            }
        });

        ImageButton btn = (ImageButton)findViewById(R.id.btn_left);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // goToPage ignores indexes outside the pages, so the arrows do nothing at either
                // end.
                goToPage(currentPosition-1);
            }
        });

        btn = (ImageButton)findViewById(R.id.btn_right);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goToPage(currentPosition+1);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PostPagerAdapter();
        // On each selection, stops all videos so the page left behind stops playing, then stores
        // the new index and post_id and fetches that post's like state.
        viewPager.addOnPageChangeListener(new android.support.v4.view.ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position)
            {
                cn.jzvd.JZVideoPlayer.releaseAllVideos();
                currentPosition = position;
                try
                {
                    JSONObject item = posts.getJSONObject(position);
                    postId = item.getInt("post_id");
                    doLike(1);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Size changes of the pager, such as on rotation, trigger onLayoutChange.
        viewPager.addOnLayoutChangeListener(this);

        btn = (ImageButton)findViewById(R.id.btn_share);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                sharePost(0);

            }
        });

        btn = (ImageButton)findViewById(R.id.btn_whatsap);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                sharePost(1);

            }
        });


        btn = (ImageButton)findViewById(R.id.btn_save);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // When permission must still be asked for, the save runs later from
                // onRequestPermissionsResult.
                if (checkStoragePermission())
                    saveImage();
            }
        });

        likeAnimationView = (ImageView)findViewById(R.id.img_like_animation);

        // Fixed ARGB grey for the comment count, set before any like response recolors the like
        // views.
        commentCountView.setTextColor(0xffb4b9c2);

        String title = "";

        try
        {
            Intent intent = getIntent();
            if (intent!=null)
            {
                Bundle bunle = intent.getExtras();

                if (bunle!=null)
                {
                    // Expects the extras "TITLE", "JSON" (the posts array as text) and "POS" (the
                    // start page); invalid JSON is logged and leaves posts null.
                    title = bunle.getString("TITLE");
                    String json = bunle.getString("JSON");
                    posts = new JSONArray(json);

                    int pageIndet =   bunle.getInt("POS");
                    showPosts(pageIndet);
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Without posts there is nothing to show, so the activity finishes before the action bar
        // is set up.
        if (posts==null)
        {
            finish();
            return;
        }

        if (posts.length()==0)
            finish();

        // configure the action bar
       android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows the like or dislike overlay, plays the shared animation, and hides the overlay again
     * 500 ms later via the view's message queue.
     */
    void animateLike(boolean like)
    {
        if (like)
            likeAnimationView.setImageResource(R.drawable.like_anim);
        else
            likeAnimationView.setImageResource(R.drawable.dislike_anim);

        likeAnimationView.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.like_anim);
        likeAnimationView.startAnimation(anim);

        likeAnimationView.postDelayed(new Runnable() {
            @Override
            public void run() {
                likeAnimationView.setVisibility(View.INVISIBLE);
            }
        }, 500);


    }

    /**
     * The adapter must be notified after pageCount changes, because the pager checks the count it
     * was last given.
     */
    void updatePageCount(int count)
    {
        pageCount = count;
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * The order matters: drop old futures, set the count, attach the adapter and only then select
     * the start page, then load that post's like state and hide the spinner.
     */
    void showPosts(int startPos)
    {
        currentPosition = startPos;
        pagerAdapter.clearLoadTasks();
        updatePageCount(posts.length());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);

        try
        {
            JSONObject item = posts.getJSONObject(currentPosition);
            postId = item.getInt("post_id");
            doLike(1);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        loadingBar.setVisibility(View.GONE);
    }

    // shareType 1: WhatsApp, 2: Telegram, otherwise the system chooser
    void sharePost(final int shareType)
    {
        try
        {
            // Shares the post on screen; the spinner stays visible until the download callback.
            final JSONObject item = posts.getJSONObject(currentPosition);
            loadingBar.setVisibility(View.VISIBLE);

            // Saves under the app's external Pictures folder using the last path segment, e.g.
            // ".../files/cat.gif" gives "cat.gif".
            final String fileName = getExternalFilesDir(Environment.DIRECTORY_PICTURES)+File.separator+item.getString("post_content").substring
                    (item.getString("post_content").lastIndexOf("/") + 1);

            String shareContent;

            final String type =  item.getString("type");
            // Videos are downloaded from post_content itself, images from a fixed server page
            // keyed by postId.
            if (type.contentEquals("video"))
                shareContent = item.getString("post_content");
            else
                shareContent = "http://memes.example/img.php?id="+postId;

            Log.i("DATA", "URL:"+shareContent+"  NAME:"+fileName);

            Ion.with(this)
                    .load(shareContent)
                    .progress(new ProgressCallback()
                    {
                        @Override
                        public void onProgress(final long downloaded, final long total)
                        {
                            System.out.println("" + downloaded + " / " + total);
                        }
                    })
                    .write(new File(fileName))
                    .setCallback(new FutureCallback<File>()
                    {
                        @Override
                        public void onCompleted(Exception e, File file)
                        {
                            loadingBar.setVisibility(View.GONE);

                            // A failed download gives a null file; the spinner was already hidden
                            // above, so nothing else is needed.
                            if (file==null)
                            {
                                Log.i("ERROR", "ERROR LOAD");
                                e.printStackTrace();
                                return;
                            }

                            Intent intent=new Intent(android.content.Intent.ACTION_SEND);
                            // The MIME type follows the post type so receiving apps get a matching
                            // filter.
                            intent.setType(type.contentEquals("video")? "video/mp4":"image/*");
                            String provider = "com.calnovia.meme.provider";

                            // The authority string must match the FileProvider declared for this
                            // app, or getUriForFile throws.
                            Uri photoURI = FileProvider.getUriForFile(ImagesActivity.this,
                                   provider, file);

                            intent.putExtra(Intent.EXTRA_STREAM, photoURI);

                            // The promotional text is only added while Utils.initialized is false.
                            if (!Utils.initialized)
                            {
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.str_share_text));
                            }
                            // Grants the receiving app read access to the content URI without
                            // storage permission.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Share types 1 and 2 restrict the intent to one app package; any
                            // other value leaves the chooser open to all apps.
                            if (shareType==1)
                                intent.setPackage("com.whatsapp");

                            if (shareType==2)
                                intent.setPackage("org.telegram.messenger");

                            try
                            {
                                startActivity(Intent.createChooser(intent, getString(R.string.share_text)));
                            }catch (Exception e2)
                            {
                                e2.printStackTrace();
                            }
                            // The temporary file is only scheduled for deletion at VM exit, so the
                            // receiving app can still read it now.
                            file.deleteOnExit();
                        }
                    });

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * onDown returns true so onTouch reports the down event as handled and the view keeps
     * delivering the rest of the gesture, which the detector needs to recognize a double tap.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            doLike(2);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return true;
        }
    }

    /**
     * Calls the server's like endpoint with postId and the action code. On status "OK" (any case)
     * it colors the like icon and count green when state is 1 and grey otherwise, and shows the
     * like and comment totals. Non-zero states animate unless the action is 1, e.g. state 1 after
     * a double tap plays the like overlay. Network and parse errors are logged and the views are
     * left unchanged.
     */
    void doLike(final int action)
    {
        if (postId==0)
            return;

        String url = Utils.baseUrl+"/dolike.php?id="+postId+"&act="+action;
        Log.i("***LIKE PROC", "URL:"+url);

        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>()
                {
                    @Override
                    public void onCompleted(Exception e, String s)
                    {
                        if (e != null)
                        {
                            e.printStackTrace();
                            return;
                        }

                        Log.i("doLike", "RESULT:" + s);
                        try
                        {
                            JSONObject jobj = new JSONObject(s);
                            if (jobj.getString("status").equalsIgnoreCase("OK"))
                            {
                                int likeState = jobj.getInt("state");
                                // action 1 only refreshes the state, so it is not animated
                                if ((likeState!=0)&&(action!=1))
                                    animateLike(likeState==1);
                                int color;
                                if (likeState==1)
                                    color = getResources().getColor(R.color.colorGreenSelected);
                                else
                                    color = getResources().getColor(R.color.colorGrey);

                                likeIcon.setColorFilter(color);
                                likeCountView.setTextColor(color);

                                String likeCount = jobj.getString("likes");
                                String commentCount = jobj.getString("comments");

                                if (likeCount==null) likeCount="0";
                                if (commentCount==null) commentCount="0";

                                likeCountView.setText(likeCount);
                                commentCountView.setText(commentCount);
                            }
                        }
                        catch (Exception e2)
                        {
                            e2.printStackTrace();
                        }
                    }
                });
    }

    /**
     * With 5 pages, indexes 0 to 4 scroll smoothly and -1 or 5 are ignored.
     */
    void goToPage(int pageIndex)
    {
        if (pageIndex<0)
            return;
        if (pageIndex>=pageCount)
            return;

        viewPager.setCurrentItem(pageIndex, true);
    }

    void refreshCurrentPageZoom()
    {
        // The pager keeps neighbor pages alive, so the current page is found by the tag set when
        // it was built.
        View pageView =  viewPager.findViewWithTag("page_" + viewPager.getCurrentItem());
        if (pageView!=null)
            pagerAdapter.refreshImageZoom(pageView);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int left_old, int top_old, int right_old, int bottom_old)
    {
        // Compares the new size with the old bounds, e.g. a width of 1080 becoming 1920 on
        // rotation counts as a change, while a move without resizing does not.
        boolean hasSizeChanged = (view.getWidth() != right_old - left_old) || (view.getHeight() != bottom_old - top_old);
        if (hasSizeChanged) {
            // the view was resized: fit the current image again
            refreshCurrentPageZoom();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Returns the detector's result, which the listener's onDown makes true for the down
        // event.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public void onBackPressed()
    {
        // When JZVideoPlayer.backPress() returns true, back is consumed and the activity stays open.
        if (cn.jzvd.JZVideoPlayer.backPress()) {
            return;
        }
        // The slide transition runs only when back actually leaves the activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_in_left, R.anim.anim_out_right);
    }


    @Override
    public void onPause()
    {
        // Stops fullscreen sensing and playback before pausing, pairing with the registration in
        // onResume.
        sensorManager.unregisterListener(sensorListener);
        cn.jzvd.JZVideoPlayer.releaseAllVideos();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Sensor accelerometerSensor =  sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registered on every resume because onPause unregisters it.
        sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow goes through onBackPressed so it gets the same video handling and
            // transition as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    void openComments()
    {
        Log.i("COMMENTS", "OPEN");
        // Passes the current postId as the int extra "postID", with a slide-up transition.
        Intent intent = new Intent(this, CommentsActivity.class);
        intent.putExtra("postID",postId);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_in_bottom, R.anim.anim_out_top);
    }

    /**
     * Queues a system download of the current post's content into the public Downloads folder,
     * named after the URL's last path segment, with a notification on completion. On API 23 and up
     * it runs only after checkStoragePermission succeeds.
     */
    void saveImage()
    {
        try
        {
            final JSONObject item = posts.getJSONObject(currentPosition);
            final String url = item.getString("post_content");
            final String fileName = url.substring(url.lastIndexOf("/") + 1);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription(getString(R.string.str_save_desc));
            request.setTitle(getString(R.string.str_save_title));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        Log.i("***onPermission", "CODE:"+requestCode);
        switch (requestCode)
        {
            // Code 102 matches the request made in checkStoragePermission; an empty result means
            // the request was interrupted, so nothing is saved. On grant, it saves whichever page
            // is current when the result arrives.
            case 102: // WRITE permission
            {
                if (grantResults.length == 0)
                    return;
                Log.v("***SAVE", "Permission: "+permissions[0]+ "was "+grantResults[0]);
                if (grantResults[0]== PackageManager.PERMISSION_GRANTED)
                {
                    saveImage();
                }
            }
        }
    }
}
