// Stand-in for the support library's ViewPager (android.support.v4.view.ViewPager), on the Android framework.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages sit side by side (page i at i times the page width) and the pager scrolls over them. The
 * current page and limit pages either side exist; the rest are destroyed through the adapter.
 */
public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * A class here, with no onPageScrolled; the real listener is the OnPageChangeListener
     * interface, which also reports scroll offsets.
     */
    public static class SimpleOnPageChangeListener {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageSelected(int position) {
        }
    }

    /**
     * No saved state, unlike the real pager: the current item and the adapter's saveState are not
     * restored when the view is recreated.
     */
    private PagerAdapter adapter;
    private int count, current, limit = 1, state;
    private final SparseArray<Object> items = new SparseArray<>();
    private final List<SimpleOnPageChangeListener> listeners = new ArrayList<>();
    private final Scroller scroller;
    private final int touchSlop, minFling, maxFling, flingDistance;
    private VelocityTracker tracker;
    private float downX, downY, lastX;
    private int pointerId;
    private boolean dragging, blocked;

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                if (!scroller.isFinished()) {
                    postOnAnimation(this);
                    return;
                }
            }
            idle();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration config = ViewConfiguration.get(context);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = config.getScaledTouchSlop();
        maxFling = config.getScaledMaximumFlingVelocity();
        minFling = (int) (300 * density);
        flingDistance = (int) (20 * density);
    }

    /**
     * Unlike the real pager, startUpdate and finishUpdate are never called around adapter work.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            destroyAll();
            if (this.adapter.observer == this) this.adapter.observer = null;
        }
        removeCallbacks(settle);
        scroller.abortAnimation();
        dragging = false;
        this.adapter = adapter;
        current = 0;
        count = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.observer = this;
            count = adapter.getCount();
            populate();
        }
        setState(SCROLL_STATE_IDLE);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOffscreenPageLimit(int limit) {
        this.limit = Math.max(1, limit);
        populate();
    }

    public void addOnPageChangeListener(SimpleOnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setCurrentItem(int item, boolean smooth) {
        go(item, smooth);
    }

    /**
     * Always jumps; the real one-argument setCurrentItem scrolls smoothly once the pager has been
     * laid out.
     */
    public void setCurrentItem(int item) {
        go(item, false);
    }

    public int getCurrentItem() {
        return current;
    }

    /** The adapter's notify: the count is read again and every page is built anew. */
    void dataChanged() {
        destroyAll();
        count = adapter.getCount();
        go(current, false);
    }

    private void go(int item, boolean smooth) {
        if (adapter == null || count == 0) return;
        item = Math.max(0, Math.min(item, count - 1));
        boolean changed = item != current;
        current = item;
        dragging = false;
        populate();
        if (changed) for (SimpleOnPageChangeListener listener : new ArrayList<>(listeners)) listener.onPageSelected(item);
        removeCallbacks(settle);
        int dx = item * pageWidth() - getScrollX();
        if (smooth && dx != 0 && getWidth() > 0) {
            scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, 250 + 100 * Math.abs(dx) / pageWidth()));
            setState(SCROLL_STATE_SETTLING);
            postOnAnimation(settle);
        } else {
            scroller.abortAnimation();
            scrollTo(item * pageWidth(), 0);
            if (state != SCROLL_STATE_IDLE) idle();
        }
    }

    private void idle() {
        setState(SCROLL_STATE_IDLE);
        populate();
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        for (SimpleOnPageChangeListener listener : new ArrayList<>(listeners)) listener.onPageScrollStateChanged(newState);
    }

    private void populate() {
        if (adapter == null) return;
        int lo = Math.max(0, current - limit), hi = Math.min(count - 1, current + limit);
        for (int i = items.size() - 1; i >= 0; i--) {
            int pos = items.keyAt(i);
            if (pos < lo || pos > hi) {
                Object page = items.valueAt(i);
                items.removeAt(i);
                adapter.destroyItem(this, pos, page);
            }
        }
        if (count > 0 && items.indexOfKey(current) < 0) items.put(current, adapter.instantiateItem(this, current));
        for (int pos = lo; pos <= hi; pos++) {
            if (items.indexOfKey(pos) < 0) items.put(pos, adapter.instantiateItem(this, pos));
        }
        if (count > 0) adapter.setPrimaryItem(this, current, items.get(current));
    }

    private void destroyAll() {
        for (int i = 0; i < items.size(); i++) adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
        items.clear();
    }

    private int pageWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + positionOf(child) * w;
            child.layout(left, getPaddingTop(), left + w, b - t - getPaddingBottom());
        }
    }

    /** The page a child view belongs to; -1 (left of the first page, out of sight) if none. */
    private int positionOf(View child) {
        for (int i = 0; adapter != null && i < items.size(); i++) {
            if (adapter.isViewFromObject(child, items.valueAt(i))) return items.keyAt(i);
        }
        return -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == oldw) return;
        removeCallbacks(settle);
        scroller.abortAnimation();
        scrollTo(current * pageWidth(), 0);
        if (state == SCROLL_STATE_SETTLING) idle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (adapter == null || count == 0) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && tracker != null) tracker.clear();
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                if (state == SCROLL_STATE_SETTLING) {
                    // a finger on a settling pager catches the pages where they are
                    removeCallbacks(settle);
                    scroller.abortAnimation();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !blocked) checkDrag(ev);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || count == 0) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (tracker == null) {
                    track(ev);
                    down(ev);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                if (!dragging && !blocked) checkDrag(ev);
                if (dragging) {
                    float x = x(ev);
                    // No edge glow at the ends, unlike the real pager; the scroll just stops at
                    // the first or last page.
                    float to = Math.max(0, Math.min((count - 1) * pageWidth(), getScrollX() + lastX - x));
                    scrollTo((int) to, 0);
                    lastX = x + to - (int) to;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                track(ev);
                pointerId = ev.getPointerId(ev.getActionIndex());
                lastX = ev.getX(ev.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                track(ev);
                pointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
                track(ev);
                if (dragging) {
                    tracker.computeCurrentVelocity(1000, maxFling);
                    float velocity = tracker.getXVelocity(pointerId);
                    float page = (float) getScrollX() / pageWidth();
                    boolean fling = Math.abs(velocity) > minFling && Math.abs(x(ev) - downX) > flingDistance;
                    // Without a fling the real pager needs the drag to cross 60 percent of a page
                    // before it changes pages, rather than the halfway rounding used here.
                    go(fling ? (int) page + (velocity > 0 ? 0 : 1) : Math.round(page), true);
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) go(current, true);
                endTouch();
                break;
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(ev);
    }

    private void down(MotionEvent ev) {
        pointerId = ev.getPointerId(0);
        downX = lastX = ev.getX();
        downY = ev.getY();
        dragging = false;
        blocked = false;
    }

    private float x(MotionEvent ev) {
        int i = ev.findPointerIndex(pointerId);
        return ev.getX(i < 0 ? 0 : i);
    }

    private void pointerUp(MotionEvent ev) {
        int i = ev.getActionIndex();
        if (ev.getPointerId(i) != pointerId) return;
        int other = i == 0 ? 1 : 0;
        pointerId = ev.getPointerId(other);
        lastX = ev.getX(other);
    }

    /** Starts a drag once the finger has moved past the slop sideways, unless a child under it scrolls that way. */
    private void checkDrag(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            blocked = true;
            return;
        }
        float x = x(ev), dx = x - downX, dy = Math.abs(ev.getY() - downY);
        if (Math.abs(dx) > touchSlop && Math.abs(dx) * 0.5f > dy) {
            if (canScroll(this, false, (int) dx, (int) x, (int) ev.getY())) {
                blocked = true;
            } else {
                startDrag();
                lastX = x;
            }
        } else if (dy > touchSlop) {
            blocked = true;
        }
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        setState(SCROLL_STATE_DRAGGING);
    }

    private void endTouch() {
        dragging = false;
        blocked = false;
        if (tracker != null) {
            tracker.recycle();
            tracker = null;
        }
    }

    /** Whether v (if self) or a descendant under (x, y) can scroll horizontally against dx. */
    private boolean canScroll(View v, boolean self, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int sx = x + v.getScrollX(), sy = y + v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View c = group.getChildAt(i);
                if (c.getVisibility() == VISIBLE && sx >= c.getLeft() && sx < c.getRight() && sy >= c.getTop() && sy < c.getBottom()
                        && canScroll(c, true, dx, sx - c.getLeft(), sy - c.getTop())) return true;
            }
        }
        return self && v.canScrollHorizontally(-dx);
    }
}
