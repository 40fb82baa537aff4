// Stand-in for the support library's PagerAdapter under its obfuscated name (android.support.v4.view.q): the API ViewPager drives.
package android.support.v4.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class q {
    ViewPager observer;

    public Object a(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem not implemented");
    }

    public void a(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem not implemented");
    }

    public void b(ViewGroup container, int position, Object object) {
    }

    public abstract boolean a(View view, Object object);

    public abstract int b();

    public Parcelable a() {
        return null;
    }

    public CharSequence c(int position) {
        return null;
    }

    public void c() {
        if (observer != null) observer.dataChanged();
    }
}
