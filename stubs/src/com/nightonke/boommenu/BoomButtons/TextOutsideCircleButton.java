// Stand-in for BoomMenu's TextOutsideCircleButton.Builder (com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder).
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import com.nightonke.boommenu.Util;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextOutsideCircleButton {
    public static class Builder {
        private int imageRes;
        private Rect padding;
        private int textRes;
        private int maxLines = 1;
        private int textTopMargin;
        private int textWidth;
        private int textHeight;
        private int textSize = 14;
        private TextUtils.TruncateAt ellipsize;

        public Builder normalImageRes(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        public Builder imagePadding(Rect padding) {
            this.padding = padding;
            return this;
        }

        public Builder normalTextRes(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder maxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder textTopMargin(int textTopMargin) {
            this.textTopMargin = textTopMargin;
            return this;
        }

        public Builder textWidth(int textWidth) {
            this.textWidth = textWidth;
            return this;
        }

        public Builder textHeight(int textHeight) {
            this.textHeight = textHeight;
            return this;
        }

        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder ellipsize(TextUtils.TruncateAt ellipsize) {
            this.ellipsize = ellipsize;
            return this;
        }

        // Makes the piece: a round image button with its label below.
        public BoomButton build(Context context) {
            // The size, the white circle and the white label are fixed here, whereas BoomMenu's
            // builder sets them with its own methods, such as buttonRadius, normalColor and
            // normalTextColor.
            int size = Util.dp2px(80);
            ImageView image = new ImageView(context);
            image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.WHITE);
            image.setBackground(circle);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (padding != null) image.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            if (imageRes != 0) image.setImageResource(imageRes);
            BoomButton piece = new BoomButton(context, image);
            TextView text = new TextView(context);
            if (textRes != 0) text.setText(textRes);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            text.setMaxLines(maxLines);
            text.setEllipsize(ellipsize);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textWidth > 0 ? textWidth : LinearLayout.LayoutParams.WRAP_CONTENT,
                    textHeight > 0 ? textHeight : LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = textTopMargin;
            piece.addView(text, lp);
            return piece;
        }
    }
}
