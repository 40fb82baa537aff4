// Stand-in for AdMob's AdView (com.google.android.gms.ads.AdView): a blank view that never fetches anything.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class e_2 extends View {
    public e_2(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) {
    }

    public void setAdSize(d_2 size) {
    }

    public void a(c_2 request) {
    }

    public void a() {
    }

    public void b() {
    }
}
