// Stand-in for the support library's FragmentPagerAdapter (android.support.v4.app.p), on the framework's FragmentManager.
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.support.v4.view.q;
import android.view.View;
import android.view.ViewGroup;

public abstract class p extends q {
    private final android.app.FragmentManager fm;

    public p(l fm) {
        this.fm = fm.fm;
    }

    public abstract g a(int position);

    @Override
    public Object a(ViewGroup container, int position) {
        if (container.getId() == View.NO_ID) container.setId(View.generateViewId());
        String tag = "pager:" + container.getId() + ":" + position;
        g fragment = a(position);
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
    public void a(ViewGroup container, int position, Object object) {
        fm.beginTransaction().detach((android.app.Fragment) object).commitNowAllowingStateLoss();
    }

    @Override
    public boolean a(View view, Object object) {
        return ((android.app.Fragment) object).getView() == view;
    }
}
