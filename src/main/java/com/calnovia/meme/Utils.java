/*
 * Holds stateless static helpers for screen units, user-facing messages, time text, bitmaps,
 * network images and temp-file copies, plus shared key names and the server address. The helpers
 * are linked in only two places. loadAvatar builds its URL from baseUrl. copyUriToTempFile hands
 * its streams to copyStream, which closes them, and then checks the copy against the same byte
 * limit it checked before copying.
 */
package com.calnovia.meme;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    static boolean initialized;

    static String userMailKey = "KEY_USER_MAIL";
    static String userLoginKey = "KEY_USER_LOGIN";
    static String userNameKey = "KEY_USER_NAME";
    static String userPassKey = "KEY_USER_PASS";

    static String notifyStateKey = "KEY_NOTIFY_STATE";


    static String serverHost = "server.example";
    /**
     * Built once when the class initializes, so changing serverHost afterward does not change
     * baseUrl.
     */
    static String baseUrl = "http://" + serverHost;

    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the baseline density, so at 480 dpi a value of 10 dp gives 10 × 3 = 30 px.
        return valueInDp * (metrics.densityDpi / 160f);
    }

    static void showConnectionError(Context context) {
        Toast toast = Toast.makeText(context,
                "Connection error\nTry again later", Toast.LENGTH_LONG);
        toast.show();
    }

    static void showUnknownError(Context context) {
        Toast toast = Toast.makeText(context,
                "Unknown error\nTry again later", Toast.LENGTH_LONG);
        toast.show();
    }

    static void showServerError(Context context, String code) {
        String message = "Unknown error";
        // The checks are independent and the codes distinct, so at most one matches. Any other
        // code keeps the generic message, and a null code throws NullPointerException.
        if (code.equalsIgnoreCase("e0001"))
            message = "Wrong login or password";
        if (code.equalsIgnoreCase("e0002"))
            message = "Login too short";
        if (code.equalsIgnoreCase("e0003"))
            message = "Same login already has";
        if (code.equalsIgnoreCase("e0004"))
            message = "Password too short";
        if (code.equalsIgnoreCase("e0005"))
            message = "Wrong email";
        if (code.equalsIgnoreCase("e0006"))
            message = "Same email already has";

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    static String timeAgo(long sec) {
        // Minutes are truncated: 119 seconds gives 1.
        long minutes = (int) (sec / 60.0f);
        // Negative input also lands here and gets this fixed string.
        if (sec < 5)
            return "Только что";
        if (sec < 60) {
            return String.format("%d sec ago", (int) sec);
        }
        if (sec < 120)
            return "one minute ago";
        if (minutes < 60) {
            return String.format("%d min ago", (int) minutes);
        }
        if (minutes < 120)
            return "One hour ago";
        // Integer division already truncates. For 7200 seconds, minutes is 120, which passes the
        // earlier checks and gives 120 / 60 = 2, so "2 hours ago".
        if (minutes < 1440)
            return String.format("%d hours ago",(int)(Math.floor(minutes/60)));
        if (minutes < 2880)
            return "Yestarday";
        if (minutes < 10080)
            return String.format("%d days ago",(int)(Math.floor(minutes/1440)));
        if (minutes < 20160)
            return "Last week";
        if (minutes < 44640)
            return String.format("%d Weeks ago",(int)(Math.floor(minutes/10080)));
        if (minutes < 87840)
            return "Last month";
        // Months are counted as 43200 minutes, so 100 days (144000 minutes) gives 144000 / 43200 =
        // 3, "3 months ago".
        if (minutes < 525960)
            return String.format("%d months ago",(int)(Math.floor(minutes/43200)));
        if (minutes < 1052640)
            return "Last year";

        return "More than year";
    }

    public static Bitmap scaleBitmap(Bitmap bm, int minSize, int maxSize) {

        if (bm != null) {
            int width = bm.getWidth();
            int height = bm.getHeight();

            float floatWidth = width;
            float floatHeight = height;

            float scaleFactor = floatWidth * floatHeight;

            // Above minSize pixels the bitmap is scaled down to minSize, below maxSize it is scaled up to maxSize
            if (scaleFactor > minSize || scaleFactor < maxSize) {
                // Example: a 2000 × 1000 bitmap has 2,000,000 pixels. With minSize 1,000,000 the
                // factor is sqrt(0.5) ≈ 0.707, giving 1414 × 707, close to the target pixel count.
                float targetSize = scaleFactor > minSize ? minSize : maxSize;
                scaleFactor = (float) Math.sqrt(targetSize / scaleFactor);
                width = (int) (width * scaleFactor);
                height = (int) (height * scaleFactor);

                bm = Bitmap.createScaledBitmap(bm, width, height, true);
            }
            else bm = Bitmap.createScaledBitmap(bm, width, height, true);
        }
        return bm;
    }

    public static void loadAvatar(final ImageView imageView, int uid) {


         // Clearing first keeps the previous avatar from showing while the new one loads. On
         // failure the view stays empty.
         imageView.setImageBitmap(null);

         String url = baseUrl + "/ava.php?uid=" + uid;
            Ion.with(imageView.getContext())
                    .load(url)
                    .noCache().asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            else imageView.setImageBitmap(result);
                        }
                    });
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop. Each chunk is at most 1024
            // bytes.
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            // Output is closed before input, and the nested finally still closes input when
            // closing output throws. Neither stream can be reused afterward.
            try {
                output.close();
            } finally {
                input.close();
            }
        }
    }

    public static Uri copyUriToTempFile( Context context, Uri uri){
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);

            // This early check rejects over-limit content before any bytes are copied.
            int size = inputStream.available();
            Log.i("***TEMP COPY", "SIZE:"+size);
            if(size > 31457280) {
               Toast.makeText(context, R.string.str_upload_err_size, Toast.LENGTH_LONG).show();
                inputStream.close();
                return null;
            }

            // The name is the current time in milliseconds, placed under the app's private files
            // directory.
            String filePath = System.currentTimeMillis()+".tmp";
            File file = new File(context.getFilesDir(), filePath);


            OutputStream outputStream = new FileOutputStream(file);
            copyStream(inputStream, outputStream);
            // deleteOnExit acts only when the virtual machine terminates normally, so a returned
            // file can outlive the process.
            file.deleteOnExit();
            // available() need not give the whole size, so the copy is measured too.
            if (file.length() > 31457280 && file.delete()) {
                Toast.makeText(context, R.string.str_upload_err_size, Toast.LENGTH_LONG).show();
                return null;
            }


            // Returns null on oversize input or any exception, so callers must check for null
            // before using the result.
            return Uri.fromFile(file);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
