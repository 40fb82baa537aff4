// Stand-in for the support library's SwipeRefreshLayout (android.support.v4.widget.SwipeRefreshLayout), on the Android framework: pull down to refresh, with a spinner.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    OnRefreshListener listener;
    ProgressBar spinner;
    int distance;
    final int slop, spinnerDrop;
    float startY;
    boolean pulling, refreshing;

    /**
     * Only this two-argument constructor exists; the real class also takes a Context alone.
     */
    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        distance = (int) (64 * dp);
        spinnerDrop = (int) (48 * dp);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDistanceToTriggerSync(int distance) {
        this.distance = distance;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        showSpinner(refreshing ? 1 : -1);
    }

    // fraction < 0 hides the spinner; 0..1 drops it down as the pull nears the distance
    void showSpinner(float fraction) {
        if (spinner == null) {
            spinner = new ProgressBar(getContext());
            addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        spinner.setVisibility(fraction < 0 ? GONE : VISIBLE);
        spinner.setTranslationY(spinnerDrop * Math.max(fraction, 0));
        spinner.setAlpha(0.3f + 0.7f * Math.max(fraction, 0));
    }

    boolean canPull(float dy) {
        View target = getChildAt(0);
        return !refreshing && isEnabled() && dy > slop && (target == null || !target.canScrollVertically(-1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = e.getY();
            pulling = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling) {
            pulling = canPull(e.getY() - startY);
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float dy = e.getY() - startY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = e.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) pulling = canPull(dy);
                if (pulling) showSpinner(Math.min(Math.max(dy, 0) / distance, 1));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The real layout counts half the finger's travel past the slop against the
                // distance; here the raw dy must reach it.
                if (pulling && e.getActionMasked() == MotionEvent.ACTION_UP && dy >= distance) {
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh();
                } else if (pulling && !refreshing) {
                    showSpinner(-1);
                }
                pulling = false;
                break;
        }
        return true;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
