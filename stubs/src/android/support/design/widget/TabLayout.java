// Stand-in for the design library's TabLayout (android.support.design.widget.TabLayout), on the Android framework.
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/** A row of equal-width tabs, one per page of the pager given to setupWithViewPager, kept in step with it. */
public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    /** Tab: its cell in the row holds the default title text or the custom view. */
    public class Tab {
        final FrameLayout cell;
        final int position;
        View customView;

        Tab(int position, CharSequence text) {
            this.position = position;
            cell = new FrameLayout(getContext());
            TextView title = new TextView(getContext());
            title.setText(text);
            title.setGravity(Gravity.CENTER);
            cell.addView(title, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select();
                }
            });
        }

        public View getCustomView() {
            return customView;
        }

        public Tab setCustomView(View view) {
            customView = view;
            cell.removeAllViews();
            cell.addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return this;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            TabLayout.this.select(this);
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;
    private ViewPager pager;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The real TabLayout is a HorizontalScrollView with fixed and scrollable modes; here tabs
     * always share one non-scrolling row in equal widths.
     */
    public void setupWithViewPager(final ViewPager viewPager) {
        pager = viewPager;
        removeAllViews();
        tabs.clear();
        selected = null;
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            Tab tab = new Tab(i, adapter.getPageTitle(i));
            tabs.add(tab);
            addView(tab.cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        if (count > 0) {
            selected = tabs.get(Math.min(viewPager.getCurrentItem(), count - 1));
            selected.cell.setSelected(true);
        }
        // The real one also watches the adapter and rebuilds its tabs on notifyDataSetChanged, and
        // drops its listener from a previous pager; here tabs are built once per call and an old
        // pager keeps its listener, which the pager == viewPager check silences.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pager == viewPager && position < tabs.size() && tabs.get(position) != selected) select(tabs.get(position));
            }
        });
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getSelectedTabPosition() {
        return selected == null ? -1 : selected.position;
    }

    private void select(Tab tab) {
        List<OnTabSelectedListener> all = new ArrayList<>(listeners);
        if (tab == selected) {
            for (OnTabSelectedListener listener : all) listener.onTabReselected(tab);
            return;
        }
        Tab old = selected;
        selected = tab;
        if (old != null) {
            old.cell.setSelected(false);
            for (OnTabSelectedListener listener : all) listener.onTabUnselected(old);
        }
        tab.cell.setSelected(true);
        for (OnTabSelectedListener listener : all) listener.onTabSelected(tab);
        if (pager != null && pager.getCurrentItem() != tab.position) pager.setCurrentItem(tab.position, true);
    }
}
