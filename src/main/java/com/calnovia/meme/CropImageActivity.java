/*
 * Has no layout of its own. onCreate opens the system image picker, and onActivityResult crops the
 * picked image to its centre square and always finishes. The reply is RESULT_OK with the new
 * JPEG's file Uri under the cropper library's result key, or RESULT_CANCELED when picking,
 * decoding or writing failed.
 */
package com.calnovia.meme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the picker once; after a recreation its result is still on its way.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Request code 200; onActivityResult treats any result it gets as the picker's.
            startActivityForResult(intent, 200);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri result = null;
        // Back from the picker, or a reply without data, leaves result null, which cancels.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            result = cropSquare(data.getData());
        }
        if (result != null) {
            // The key is the cropper library's result extra, so a caller reads this reply as it
            // would read a CropImage result.
            setResult(RESULT_OK, new Intent().putExtra(com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    // Cuts the centre square of the picked image and saves it as a JPEG in the cache dir.
    Uri cropSquare(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // decodeStream gives null for data that is not an image.
            if (bitmap == null) return null;
            // Example: for 400x300, size is 300, the x offset (400-300)/2 = 50 and the y offset 0,
            // which gives the middle 300x300.
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                    (bitmap.getHeight() - size) / 2, size, size);
            File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            // JPEG quality 90; the file stays in the cache dir after the activity finishes.
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
