// Stand-in for JiaoZiVideoPlayer's JZVideoPlayer (cn.jzvd.JZVideoPlayer), on the Android framework.
package cn.jzvd;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.Sensor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class g extends FrameLayout {
    // state: 0 normal, 3 playing, 5 paused, 6 complete, 7 error
    public int m;
    // start button: a click plays or pauses
    public View q;
    public int C;
    String url;

    public g(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // setUp: screen 0 = normal, 1 = in a list (the same here)
    public void a(String url, int screen, Object... objects) {
        if (h.current == this) a();
        this.url = url;
    }

    // Stops playback and frees the player; back to state 0.
    abstract void release();

    // Only the current player holds a media player, so releasing it releases them all.
    public static void a() {
        g player = h.current;
        h.current = null;
        if (player != null) player.release();
    }

    // No fullscreen mode, so back is never consumed.
    public static boolean b() {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (h.current == this) a();
        super.onDetachedFromWindow();
    }

    // Auto-fullscreen on rotation: not supported, so it ignores the sensor.
    public static class a_2 implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
