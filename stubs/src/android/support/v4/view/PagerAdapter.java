// Stand-in for the support library's PagerAdapter (android.support.v4.view.PagerAdapter): the API ViewPager drives.
package android.support.v4.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    ViewPager observer;

    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem not implemented");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem not implemented");
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    public abstract boolean isViewFromObject(View view, Object object);

    public abstract int getCount();

    public Parcelable saveState() {
        return null;
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public void notifyDataSetChanged() {
        // Only the pager last given this adapter hears of the change, unlike the real class, which
        // notifies every registered DataSetObserver.
        if (observer != null) observer.dataChanged();
    }
}
