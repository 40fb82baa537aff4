/*
 * Builds the create screen from the BOOM extra. Caption modes wire CaptionView to the size slider
 * and two text fields, while upload modes drop the caption layout and put an image or video
 * fragment into the container. The send button goes to whichever fragment exists, and otherwise to
 * sendCaption, which renders the caption to a JPEG in the files dir and hands it to upload. upload
 * posts any file as a multipart form to up_post.php, with the post type in the query, and drives a
 * progress dialog while it runs.
 */
package com.calnovia.meme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;

/**
 * BOOM 0 captions a picture (meme), 1 writes a text story; both are rendered and uploaded as
 * type 0. 2, 3 (and 6 with "img") upload a picture or gif, 4, 5 (and 6 with "video") a video,
 * each shown in its fragment first.
 */
public class CreateActivity extends AppCompatActivity {

    /**
     * Set only in the caption branch, so sendCaption, which is reached only when both fragments
     * are null, always finds it set.
     */
    CaptionView captionView;
    /**
     * At most one of the two fragments is set, and only in the upload branch; the send button
     * checks them in this order.
     */
    UploadImageFragment imageFragment;
    UploadVideoFragment videoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_activity);

        Intent intent = getIntent();
        // A missing BOOM extra reads as 0, the picture-caption mode.
        int boom = intent.getIntExtra("BOOM", 0);
        Uri uri = intent.getParcelableExtra("IMG");
        // TEXT is the story for mode 1 and the "img"/"video" switch for mode 6.
        String text = intent.getStringExtra("TEXT");

        if (boom == 0 || boom == 1) {
            captionView = (CaptionView) findViewById(R.id.captionView);
            captionView.setSlider((SeekBar) findViewById(R.id.seekSize));
            // Each field is registered with its own index: 1 for edtTop and 2 for edtBottom.
            captionView.setupEditText((EditText) findViewById(R.id.edtTop), 1);
            captionView.setupEditText((EditText) findViewById(R.id.edtBottom), 2);
            if (boom == 0) {
                // Mode and bitmap must be set before the first layout, which sizes the view.
                captionView.setBitmap(loadBitmap(uri));
                captionView.setModeAndText(0, null);
            }
            else captionView.setModeAndText(1, text);
        }
        else {
            // Removed, not hidden: on layout CaptionView would place text fields it never got.
            View caption = findViewById(R.id.captionLayout);
            ((android.view.ViewGroup) caption.getParent()).removeView(caption);
            // INVISIBLE keeps the slider's space in the layout, so the rest of the screen does not
            // shift.
            findViewById(R.id.seekSize).setVisibility(View.INVISIBLE);
            android.app.Fragment fragment;
            // Calling equals on the literal is null-safe. A missing TEXT falls through to the
            // image fragment, and so does every mode other than 4, 5 or a "video" text, including
            // 6 with "img".
            if (boom == 4 || boom == 5 || "video".equals(text)) {
                videoFragment = new UploadVideoFragment();
                videoFragment.uri = uri;
                fragment = videoFragment;
            }
            else {
                imageFragment = new UploadImageFragment();
                imageFragment.uri = uri;
                fragment = imageFragment;
            }
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageFragment != null) imageFragment.showUploadDialog();
                else if (videoFragment != null) videoFragment.showUploadDialog();
                else sendCaption();
            }
        });
    }

    /**
     * Returns null when the Uri cannot be opened (the exception is logged) or when decodeStream
     * cannot decode its data.
     */
    Bitmap loadBitmap(Uri uri) {
        try {
            return BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    void sendCaption() {
        try {
            Bitmap bmp = captionView.getImage();
            // The name comes from the current time in ms, so successive captions get separate
            // files in the private files dir.
            File file = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // deleteOnExit removes the file only when the VM exits normally.
            file.deleteOnExit();
            // Recycled only after compress has written its pixels; the bitmap cannot be drawn
            // again after this.
            bmp.recycle();

            ProgressDialog progress = new ProgressDialog(this);
            // Horizontal and determinate, so Ion can fill the bar with byte progress; it cannot be
            // cancelled, by touch or by back.
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setIndeterminate(false);
            progress.setCanceledOnTouchOutside(false);
            progress.setCancelable(false);
            progress.show();

            // A file Uri takes PathUtils' file branch, so the JPEG is uploaded in place without a
            // temp copy.
            uploadMedia(progress, Uri.fromFile(file), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void uploadMedia(ProgressDialog progress, Uri uri, int type) {
        upload(progress, uri, type, "image/*");
    }

    /**
     * Videos always go up as type 2 with video/mp4.
     */
    void uploadVideo(ProgressDialog progress, Uri uri) {
        upload(progress, uri, 2, "video/mp4");
    }

    /**
     * The dialog cannot be cancelled, so every outcome dismisses it. Only a reply containing
     * "DONE" counts as uploaded.
     */
    void upload(final ProgressDialog progress, Uri uri, int type, String contentType) {
        String url = Utils.baseUrl + "/user_data/up_post.php?type=" + type;
        Log.i("***UPLOAD", "URL:" + url + "  FILE:" + uri);
        try {
            // For a content Uri, PathUtils copies the data to a temp file first. If that gives
            // null, new File(null) throws NullPointerException, and the catch below dismisses the
            // dialog and shows the error toast.
            File uploadFile = new File(PathUtils.getPathFromUri(this, uri));
            Ion.with(this).load(url).progressDialog(progress)
                    .setMultipartFile("filename", contentType, uploadFile)
                    .asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    progress.dismiss();
                    if (e != null) {
                        e.printStackTrace();
                        Utils.showConnectionError(CreateActivity.this);
                        return;
                    }
                    Log.i("***DONE", "RESULT:" + result);
                    if (result.contains("DONE")) {
                        Toast.makeText(CreateActivity.this, R.string.str_upload_done, Toast.LENGTH_SHORT).show();
                        // The screen closes only on success; on an error reply it stays open so
                        // the user can send again.
                        finish();
                    }
                    else Toast.makeText(CreateActivity.this, R.string.str_upload_err, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            progress.dismiss();
            Toast.makeText(this, R.string.str_upload_err, Toast.LENGTH_SHORT).show();
        }
    }
}
