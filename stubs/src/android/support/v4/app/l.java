// Stand-in for the support library's FragmentManager (android.support.v4.app.l), wrapping the framework's FragmentManager.
package android.support.v4.app;

public class l {
    final android.app.FragmentManager fm;

    public l(android.app.FragmentManager fm) {
        this.fm = fm;
    }
}
