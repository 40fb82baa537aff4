// Stand-in for alhazmy13 MediaPicker's VideoPicker (net.alhazmy13.mediapicker.Video.VideoPicker): the builder starts VideoActivity.
package net.alhazmy13.mediapicker.Video;

import android.app.Activity;
import android.content.Intent;

public class VideoPicker {
    public static final String EXTRA_MODE = "EXTRA_VIDEO_MODE";
    public static final int VIDEO_PICKER_REQUEST_CODE = 53213;

    public enum Mode { GALLERY, CAMERA }

    public enum Directory { DEFAULT }

    public enum Extension { MP4 }

    public static class Builder {
        private final Activity activity;
        private Mode mode = Mode.GALLERY;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Unlike the library, which uses these settings when saving and logging, this stub ignores
         * the directory, extension and debugging choices.
         */
        public Builder directory(Directory directory) {
            return this;
        }

        public Builder extension(Extension extension) {
            return this;
        }

        public Builder enableDebuggingMode(boolean debug) {
            return this;
        }

        public void build() {
            activity.startActivityForResult(new Intent(activity, VideoActivity.class).putExtra(EXTRA_MODE, mode.name()), VIDEO_PICKER_REQUEST_CODE);
        }
    }
}
