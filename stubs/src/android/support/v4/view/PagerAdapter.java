// Stand-in for the support library's PagerAdapter (android.support.v4.view.PagerAdapter): real names bridged onto q.
package android.support.v4.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter extends q {

    public Object instantiateItem(ViewGroup container, int position) {
        return super.a(container, position);
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        super.a(container, position, object);
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    public abstract boolean isViewFromObject(View view, Object object);

    public abstract int getCount();

    public Parcelable saveState() {
        return null;
    }

    public void notifyDataSetChanged() {
        c();
    }

    @Override
    public final Object a(ViewGroup container, int position) {
        return instantiateItem(container, position);
    }

    @Override
    public final void a(ViewGroup container, int position, Object object) {
        destroyItem(container, position, object);
    }

    @Override
    public final void b(ViewGroup container, int position, Object object) {
        setPrimaryItem(container, position, object);
    }

    @Override
    public final boolean a(View view, Object object) {
        return isViewFromObject(view, object);
    }

    @Override
    public final int b() {
        return getCount();
    }

    @Override
    public final Parcelable a() {
        return saveState();
    }
}
