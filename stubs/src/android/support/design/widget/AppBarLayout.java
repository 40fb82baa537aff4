// Stand-in for the design library's AppBarLayout (android.support.design.widget.AppBarLayout): a vertical LinearLayout reporting its offset to listeners.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AppBarLayout extends LinearLayout {
    final ArrayList<OnOffsetChangedListener> listeners = new ArrayList<>();

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        listeners.add(listener);
    }

    // the height of every child but the last (the part that would scroll away)
    public int getTotalScrollRange() {
        int range = 0;
        for (int i = 0; i < getChildCount() - 1; i++) range += getChildAt(i).getHeight();
        return range;
    }

    public void setExpanded(boolean expanded) {
        // Only tells listeners the end offset; the design library's setExpanded also animates and
        // moves the bar, which never happens here.
        int offset = expanded ? 0 : -getTotalScrollRange();
        for (OnOffsetChangedListener listener : new ArrayList<>(listeners)) listener.onOffsetChanged(this, offset);
    }

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }
}
