// Stand-in for the support library's FragmentManager (android.support.v4.app.FragmentManager), wrapping the framework's FragmentManager.
package android.support.v4.app;

/**
 * The real class is abstract, not a wrapper that callers build.
 */
public class FragmentManager {
    final android.app.FragmentManager fm;

    public FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }
}
