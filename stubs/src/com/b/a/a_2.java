// Stand-in for an unidentified popup library's builder (com.b.a.*): a PopupWindow at an anchor, animated in and out with ObjectAnimators.
package com.b.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class a_2 {
    private final Context context;
    private View content;
    private View anchor;
    private int colour = Color.TRANSPARENT;
    private boolean outsideDismiss;
    private boolean focusable;
    private int side;
    private int showAlphaTime, hideAlphaTime, showMoveType, hideMoveType, showMoveTime, hideMoveTime;
    private float[] showAlpha, hideAlpha, showMove, hideMove;
    private FrameLayout frame;
    private PopupWindow window;

    public a_2(Context context) {
        this.context = context;
    }

    public a_2 a(View content) {
        this.content = content;
        return this;
    }

    // background colour behind the content
    public a_2 c(int colour) {
        this.colour = colour;
        return this;
    }

    public a_2 b(View anchor) {
        this.anchor = anchor;
        return this;
    }

    // show alpha animation
    public a_2 a(int duration, float from, float to) {
        showAlphaTime = duration;
        showAlpha = new float[]{from, to};
        return this;
    }

    // hide alpha animation
    public a_2 b(int duration, float from, float to) {
        hideAlphaTime = duration;
        hideAlpha = new float[]{from, to};
        return this;
    }

    // a touch outside closes the popup
    public a_2 b(boolean outsideDismiss) {
        this.outsideDismiss = outsideDismiss;
        return this;
    }

    // the popup takes focus (back key closes it)
    public a_2 a(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    // side of the anchor the popup lines up with: 0 start, 1 end
    public a_2 a(int side) {
        this.side = side;
        return this;
    }

    // show translation keyframes (type 1 = x, 0 = y), in px
    public a_2 a(int type, int duration, float[] values) {
        showMoveType = type;
        showMoveTime = duration;
        showMove = values;
        return this;
    }

    // hide translation keyframes
    public a_2 b(int type, int duration, float[] values) {
        hideMoveType = type;
        hideMoveTime = duration;
        hideMove = values;
        return this;
    }

    private Animator animation(int alphaTime, float[] alpha, int moveType, int moveTime, float[] move) {
        ArrayList<Animator> parts = new ArrayList<>();
        if (alpha != null) parts.add(ObjectAnimator.ofFloat(frame, View.ALPHA, alpha).setDuration(alphaTime));
        if (move != null) {
            parts.add(ObjectAnimator.ofFloat(frame, moveType == 1 ? View.TRANSLATION_X : View.TRANSLATION_Y, move).setDuration(moveTime));
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(parts);
        return set;
    }

    // Shows the popup below the anchor and runs the show animations.
    public void a() {
        if (window != null) return;
        if (content.getParent() != null) ((ViewGroup) content.getParent()).removeView(content);
        frame = new FrameLayout(context);
        frame.setBackgroundColor(colour);
        frame.addView(content);
        window = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(outsideDismiss);
        window.setTouchInterceptor((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_OUTSIDE || !outsideDismiss) return false;
            b();
            return true;
        });
        window.showAsDropDown(anchor, 0, 0, side == 1 ? Gravity.END : Gravity.START);
        animation(showAlphaTime, showAlpha, showMoveType, showMoveTime, showMove).start();
    }

    // Runs the hide animations, then closes the popup.
    public void b() {
        final PopupWindow closing = window;
        if (closing == null) return;
        window = null;
        Animator hide = animation(hideAlphaTime, hideAlpha, hideMoveType, hideMoveTime, hideMove);
        hide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    closing.dismiss();
                } catch (RuntimeException e) {
                    // its window may already be gone with the one it was shown over
                }
            }
        });
        hide.start();
    }
}
