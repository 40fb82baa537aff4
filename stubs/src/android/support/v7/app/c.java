// Stand-in for the support library's AppCompatActivity (android.support.v7.app.AppCompatActivity, obfuscated c), on the framework Activity.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class c extends Activity {

    public a_2 g() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a_2(bar);
    }
}
