// Stand-in for AdMob's AdView (com.google.android.gms.ads.AdView): a blank view that never fetches anything.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private int heightDp;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) {
    }

    public void setAdSize(AdSize size) {
        heightDp = size.heightDp;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A banner is as tall as its ad size, whatever its layout params say.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), (int) (heightDp * getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    public void pause() {
    }
}
