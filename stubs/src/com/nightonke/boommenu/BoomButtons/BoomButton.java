// Stand-in for BoomMenu's BoomButton (com.nightonke.boommenu.BoomButtons.BoomButton): one menu piece, its image over its text.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BoomButton extends LinearLayout {
    private final ImageView image;

    public BoomButton(Context context, ImageView image) {
        super(context);
        this.image = image;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        addView(image);
    }

    public ImageView getImageView() {
        return image;
    }
}
