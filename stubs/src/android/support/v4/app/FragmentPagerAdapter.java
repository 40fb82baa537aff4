// Stand-in for the support library's FragmentPagerAdapter (android.support.v4.app.FragmentPagerAdapter), on the framework's FragmentManager.
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final android.app.FragmentManager fm;

    public FragmentPagerAdapter(FragmentManager fm) {
        this.fm = fm.fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (container.getId() == View.NO_ID) container.setId(View.generateViewId());
        // The real adapter tags pages with android:switcher: and the item id, and reuses a
        // fragment it finds instead of calling getItem; it also commits in finishUpdate, not at
        // once.
        String tag = "pager:" + container.getId() + ":" + position;
        Fragment fragment = getItem(position);
        FragmentTransaction ft = fm.beginTransaction();
        // a fragment the framework restored under this page's tag gives way to the adapter's own
        android.app.Fragment old = fm.findFragmentByTag(tag);
        if (old != null && old != fragment) ft.remove(old);
        if (fragment.isDetached()) ft.attach(fragment);
        else if (!fragment.isAdded()) ft.add(container.getId(), fragment, tag);
        ft.commitNowAllowingStateLoss();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fm.beginTransaction().detach((android.app.Fragment) object).commitNowAllowingStateLoss();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((android.app.Fragment) object).getView() == view;
    }
}
