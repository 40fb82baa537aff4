// Stand-in for BoomMenu's BoomMenuButton (com.nightonke.boommenu.BoomMenuButton): a button whose click opens a dialog with a grid of the pieces.
package com.nightonke.boommenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.util.ArrayList;

public class BoomMenuButton extends FrameLayout {
    private final ArrayList<com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder> builders = new ArrayList<>();
    private final ArrayList<PointF> positions = new ArrayList<>();
    private final PiecePlaceEnum pieces = new PiecePlaceEnum();
    private OnBoomListener listener;
    private boolean autoHide = true;
    private Dialog dialog;

    public static class PiecePlaceEnum {
        /**
         * Always 8 here, whatever the layout asks for; in BoomMenu, PiecePlaceEnum is an enum, and
         * each constant gives its own count.
         */
        public int pieceNumber() {
            return 8;
        }
    }

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFE91E63);
        setBackground(circle);
        ImageView icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.ic_input_add);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> open());
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public PiecePlaceEnum getPiecePlaceEnum() {
        return pieces;
    }

    public void addBuilder(com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder builder) {
        builders.add(builder);
    }

    // Kept as given; the pieces are laid out in a grid.
    public ArrayList<PointF> getCustomButtonPlacePositions() {
        return positions;
    }

    public void setOnBoomListener(OnBoomListener listener) {
        this.listener = listener;
    }

    // Closes the menu.
    public void reboom() {
        if (dialog != null) dialog.dismiss();
    }

    private void open() {
        if (dialog != null) return;
        Context context = getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xB0000000);
        // With a listener set, a background click here only notifies it and leaves the menu open;
        // BoomMenu also closes the menu on a background click when it is cancelable.
        root.setOnClickListener(v -> {
            if (listener != null) listener.onBackgroundClick();
            else reboom();
        });
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        int gap = Util.dp2px(8);
        // The three columns share the screen's width: a wider image or label is narrowed to its column.
        int column = context.getResources().getDisplayMetrics().widthPixels / 3 - 2 * gap;
        for (int i = 0; i < builders.size(); i++) {
            final int index = i;
            final com.nightonke.boommenu.BoomButtons.BoomButton piece = builders.get(i).build(context);
            piece.setPadding(gap, gap, gap, gap);
            for (int c = 0; c < piece.getChildCount(); c++) {
                ViewGroup.LayoutParams lp = piece.getChildAt(c).getLayoutParams();
                lp.width = Math.min(lp.width, column);
            }
            piece.setOnClickListener(v -> {
                if (autoHide) reboom();
                if (listener != null) listener.onClicked(index, piece);
            });
            grid.addView(piece);
        }
        root.addView(grid, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(root);
        // Both hide callbacks fire at once on dismiss, because there is no closing animation
        // between them as in BoomMenu.
        dialog.setOnDismissListener(di -> {
            dialog = null;
            if (listener != null) {
                listener.onBoomWillHide();
                listener.onBoomDidHide();
            }
        });
        if (listener != null) listener.onBoomWillShow();
        dialog.show();
        if (listener != null) listener.onBoomDidShow();
    }
}
