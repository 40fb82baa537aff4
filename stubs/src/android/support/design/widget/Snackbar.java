// Stand-in for the design library's Snackbar (android.support.design.widget.Snackbar), on the Android framework: a bar at the bottom of the window content.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;
    static Snackbar shown;

    final ViewGroup parent;
    final LinearLayout bar;
    final int duration;
    Button action;
    final Runnable hide = this::dismiss;

    Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        int dp = (int) context.getResources().getDisplayMetrics().density;
        bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF323232);
        bar.setElevation(6 * dp);
        bar.setPadding(16 * dp, 0, 8 * dp, 0);
        bar.setMinimumHeight(48 * dp);
        bar.setClickable(true);
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setPadding(0, 14 * dp, 0, 14 * dp);
        bar.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    // the bar goes into the window's content frame
    public static Snackbar make(View anchor, CharSequence text, int duration) {
        return new Snackbar((ViewGroup) anchor.getRootView().findViewById(android.R.id.content), text, duration);
    }

    // the click also dismisses the bar
    public Snackbar setAction(int textId, final View.OnClickListener listener) {
        // The button is added even with a null listener; the design library hides the action in
        // that case.
        action = new Button(parent.getContext(), null, android.R.attr.borderlessButtonStyle);
        action.setText(textId);
        action.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
            dismiss();
        });
        bar.addView(action);
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        if (action != null) action.setTextColor(color);
        return this;
    }

    // replaces a bar still showing
    public void show() {
        if (shown != null) shown.dismiss();
        shown = this;
        parent.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Any duration but LENGTH_SHORT hides after 2750 ms; the library never auto-hides
        // LENGTH_INDEFINITE and treats positive values as milliseconds.
        parent.postDelayed(hide, duration == LENGTH_SHORT ? 1500 : 2750);
    }

    void dismiss() {
        parent.removeCallbacks(hide);
        parent.removeView(bar);
        if (shown == this) shown = null;
    }
}
