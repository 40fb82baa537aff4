/*
 * Previews a picked video and, after the user confirms, passes it to the hosting CreateActivity
 * for upload. uri must be set before the view is created, because onCreateView resolves it through
 * PathUtils. It then sets that path on the player in normal-window mode and gives the player a
 * thumbnail cut from the same file. onCreate stores the host activity. The confirm button in
 * showUploadDialog calls upload, which opens a progress dialog and hands it with uri to
 * activity.uploadVideo.
 */
package com.calnovia.meme;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jzvd.JZVideoPlayerStandard;

public class UploadVideoFragment extends android.support.v4.app.Fragment {
    Uri uri;
    JZVideoPlayerStandard videoPlayer;
    boolean uploading;
    CreateActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.upload_video_fragment, null);
        videoPlayer = (JZVideoPlayerStandard) rootView.findViewById(R.id.videoView);
        // Every failure in this block is printed and swallowed, so a bad uri yields a view with an
        // unprepared player rather than a crash.
        try {
            String videoPath = PathUtils.getPathFromUri(getContext(), uri);
            videoPlayer.setUp(videoPath,
                    cn.jzvd.JZVideoPlayer.SCREEN_WINDOW_NORMAL, new Object[0]);
            // createVideoThumbnail returns null when it cannot decode the file, and then the
            // thumbnail view is simply cleared instead of failing.
            videoPlayer.thumbImageView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Images.Thumbnails.MINI_KIND));

        } catch (Exception e) {
            e.printStackTrace();
        }


        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the host activity is a CreateActivity.
        activity = (CreateActivity) getActivity();
    }

    void showUploadDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setMessage(R.string.str_upload_video_title);
        builder.setPositiveButton(R.string.str_upload_do, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                upload();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_upload_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    void upload() {
        uploading = false;
        // The dialog ignores back presses and outside touches and is not kept by this fragment, so
        // only the receiver of uploadVideo can close it.
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);
        progress.show();

            activity.uploadVideo(progress, uri);
    }
}
