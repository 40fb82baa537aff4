// Stand-in for the support library's AppCompatActivity (android.support.v7.app.AppCompatActivity), on the framework Activity.
package android.support.v7.app;

public class AppCompatActivity extends c {

    public void setSupportActionBar(android.support.v7.widget.Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public android.support.v4.app.l f() {
        return new android.support.v4.app.l(getFragmentManager());
    }
}
