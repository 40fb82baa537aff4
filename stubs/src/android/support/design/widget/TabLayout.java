// Stand-in for the design library's TabLayout (android.support.design.widget.TabLayout), on the Android framework.
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.q;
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

    /** OnTabSelectedListener: a selected, b unselected, c reselected. */
    public interface c {
        void a(f tab);

        void b(f tab);

        void c(f tab);
    }

    /** Tab: its cell in the row holds the default title text or the custom view. */
    public class f {
        final FrameLayout cell;
        final int position;
        View customView;

        f(int position, CharSequence text) {
            this.position = position;
            cell = new FrameLayout(getContext());
            TextView title = new TextView(getContext());
            title.setText(text);
            title.setGravity(Gravity.CENTER);
            cell.addView(title, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    e();
                }
            });
        }

        public View a() {
            return customView;
        }

        public f a(View view) {
            customView = view;
            cell.removeAllViews();
            cell.addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return this;
        }

        public int c() {
            return position;
        }

        public void e() {
            select(this);
        }
    }

    private final List<f> tabs = new ArrayList<>();
    private final List<c> listeners = new ArrayList<>();
    private f selected;
    private ViewPager pager;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(final ViewPager viewPager) {
        pager = viewPager;
        removeAllViews();
        tabs.clear();
        selected = null;
        q adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.b();
        for (int i = 0; i < count; i++) {
            f tab = new f(i, adapter.c(i));
            tabs.add(tab);
            addView(tab.cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        if (count > 0) {
            selected = tabs.get(Math.min(viewPager.getCurrentItem(), count - 1));
            selected.cell.setSelected(true);
        }
        viewPager.a(new ViewPager.j() {
            @Override
            public void b(int position) {
                if (pager == viewPager && position < tabs.size() && tabs.get(position) != selected) select(tabs.get(position));
            }
        });
    }

    /** addOnTabSelectedListener */
    public void a(c listener) {
        listeners.add(listener);
    }

    /** getTabAt */
    public f a(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getSelectedTabPosition() {
        return selected == null ? -1 : selected.position;
    }

    private void select(f tab) {
        List<c> all = new ArrayList<>(listeners);
        if (tab == selected) {
            for (c listener : all) listener.c(tab);
            return;
        }
        f old = selected;
        selected = tab;
        if (old != null) {
            old.cell.setSelected(false);
            for (c listener : all) listener.b(old);
        }
        tab.cell.setSelected(true);
        for (c listener : all) listener.a(tab);
        if (pager != null && pager.getCurrentItem() != tab.position) pager.a(tab.position, true);
    }
}
