// Stand-in for JiaoZiVideoPlayer's JZVideoPlayer (cn.jzvd.JZVideoPlayer), on the Android framework.
package cn.jzvd;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.Sensor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class JZVideoPlayer extends FrameLayout {
    public static final int SCREEN_WINDOW_NORMAL = 0;
    public static final int SCREEN_WINDOW_LIST = 1;
    public static final int CURRENT_STATE_PLAYING = 3;
    // state: 0 normal, 3 playing, 5 paused, 6 complete, 7 error
    public int currentState;
    // a click plays or pauses
    public View startButton;
    public int positionInList;
    String url;

    public JZVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // screen 0 = normal, 1 = in a list (the same here)
    public void setUp(String url, int screen, Object... objects) {
        if (JZVideoPlayerManager.current == this) releaseAllVideos();
        // Extra objects, which the library uses as the title, are ignored.
        this.url = url;
    }

    // Stops playback and frees the player; back to state 0.
    abstract void release();

    // Only the current player holds a media player, so releasing it releases them all.
    public static void releaseAllVideos() {
        JZVideoPlayer player = JZVideoPlayerManager.current;
        JZVideoPlayerManager.current = null;
        if (player != null) player.release();
    }

    // No fullscreen mode, so back is never consumed.
    public static boolean backPress() {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (JZVideoPlayerManager.current == this) releaseAllVideos();
        super.onDetachedFromWindow();
    }

    // Auto-fullscreen on rotation: not supported, so it ignores the sensor.
    public static class JZAutoFullscreenListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
