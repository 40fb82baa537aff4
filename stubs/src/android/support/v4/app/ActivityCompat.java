// Stand-in for the support library's ActivityCompat (android.support.v4.app.ActivityCompat): the real-named face of a_2.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat extends a_2 {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        a(activity, permissions, requestCode);
    }
}
