// Stand-in for alhazmy13 MediaPicker's VideoActivity: picks (gallery) or records (camera) a video through the framework and returns its copy's path.
package net.alhazmy13.mediapicker.Video;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class VideoActivity extends Activity {
    private boolean askedCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) pick();
    }

    private void pick() {
        boolean camera = VideoPicker.Mode.CAMERA.name().equals(getIntent().getStringExtra(VideoPicker.EXTRA_MODE));
        Intent intent = camera ? new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, 1);
        } catch (SecurityException e) {
            // A declared but not granted camera permission blocks ACTION_VIDEO_CAPTURE: ask once.
            if (askedCamera) cancel();
            else {
                askedCamera = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        } catch (ActivityNotFoundException e) {
            cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) pick();
        else cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            cancel();
            return;
        }
        // Every pick, from the gallery or the camera, is copied into app-private files under a
        // timestamped .mp4 name, whatever directory and extension were passed to the builder,
        // which the library itself would apply when saving.
        File file = new File(getFilesDir(), System.currentTimeMillis() + ".mp4");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
            cancel();
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_VIDEO_PATH", (Serializable) paths));
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
