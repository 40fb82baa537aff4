// Stand-in for AdMob's AdSize (com.google.android.gms.ads.AdSize).
package com.google.android.gms.ads;

public class d_2 {
    public static final d_2 g = new d_2(50);

    final int heightDp;

    d_2(int heightDp) {
        this.heightDp = heightDp;
    }
}
