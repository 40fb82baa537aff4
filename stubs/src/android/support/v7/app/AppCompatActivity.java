// Stand-in for the support library's AppCompatActivity (android.support.v7.app.AppCompatActivity), on the framework Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    public void setSupportActionBar(android.support.v7.widget.Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public android.support.v4.app.FragmentManager getSupportFragmentManager() {
        // Each call wraps the framework manager anew; the support library returns one manager.
        return new android.support.v4.app.FragmentManager(getFragmentManager());
    }
}
