// Stand-in for JiaoZiVideoPlayer's JZVideoPlayerStandard (cn.jzvd.JZVideoPlayerStandard): poster, start button and android.widget.VideoView.
package cn.jzvd;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

/**
 * Only poster, play/pause button and video: no title, progress bar, seek or fullscreen controls as
 * in the library.
 */
public class JZVideoPlayerStandard extends JZVideoPlayer {
    // poster, shown unless playing or paused
    public ImageView thumbImageView;
    private final ImageView button;
    private final VideoView video;
    private final Runnable hideButton = new Runnable() {
        public void run() {
            if (currentState == 3) button.setVisibility(INVISIBLE);
        }
    };

    public JZVideoPlayerStandard(Context context) {
        this(context, null);
    }

    public JZVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        video = new VideoView(context);
        addView(video, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(thumbImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        button = new ImageView(context);
        button.setImageResource(android.R.drawable.ic_media_play);
        button.setBackgroundColor(0x60000000);
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        addView(button, new LayoutParams(size, size, Gravity.CENTER));
        startButton = button;
        button.setOnClickListener(v -> toggle());
        // A tap on the playing video shows the (pause) button for a moment.
        video.setOnClickListener(v -> flashButton());
        video.setOnCompletionListener(mp -> setState(6));
        video.setOnErrorListener((mp, what, extra) -> {
            Log.w("JZVideoPlayer", "error " + what + "/" + extra + " " + url);
            setState(7);
            return true;
        });
    }

    private void toggle() {
        if (currentState == 3) {
            video.pause();
            setState(5);
            return;
        }
        if (url == null) return;
        if (JZVideoPlayerManager.current != this) {
            releaseAllVideos();
            JZVideoPlayerManager.current = this;
        }
        if (currentState == 0 || currentState == 7) {
            video.setVideoURI(url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url));
        }
        video.start();
        setState(3);
    }

    @Override
    void release() {
        video.stopPlayback();
        setState(0);
    }

    private void setState(int state) {
        currentState = state;
        thumbImageView.setVisibility(state == 3 || state == 5 ? INVISIBLE : VISIBLE);
        button.setImageResource(state == 3 ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        removeCallbacks(hideButton);
        button.setVisibility(VISIBLE);
        if (state == 3) postDelayed(hideButton, 2000);
    }

    private void flashButton() {
        if (currentState != 3) return;
        button.setVisibility(VISIBLE);
        removeCallbacks(hideButton);
        postDelayed(hideButton, 2000);
    }
}
