// Stand-in for alhazmy13 MediaPicker's VideoPicker (net.alhazmy13.mediapicker.Video.VideoPicker): the builder starts VideoActivity.
package net.alhazmy13.mediapicker.Video;

import android.app.Activity;
import android.content.Intent;

public class b {
    public static final String EXTRA_MODE = "EXTRA_VIDEO_MODE";

    public enum d { GALLERY, CAMERA }

    public enum b_2 { DEFAULT }

    public enum c { MP4 }

    public static class a_2 {
        private final Activity activity;
        private d mode = d.GALLERY;

        public a_2(Activity activity) {
            this.activity = activity;
        }

        public a_2 a(d mode) {
            this.mode = mode;
            return this;
        }

        public a_2 a(b_2 directory) {
            return this;
        }

        public a_2 a(c extension) {
            return this;
        }

        public a_2 a(boolean debug) {
            return this;
        }

        public void a() {
            activity.startActivityForResult(new Intent(activity, VideoActivity.class).putExtra(EXTRA_MODE, mode.name()), 53213);
        }
    }
}
