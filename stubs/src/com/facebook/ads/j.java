// Stand-in for Facebook Audience Network's NativeAd (com.facebook.ads.NativeAd): "loading" fetches nothing, it only marks the ad loaded.
package com.facebook.ads;

import android.content.Context;

public class j {
    private boolean loaded;

    public j(Context context, String placementId) {
    }

    public void c() {
        loaded = true;
    }

    public boolean d() {
        return loaded;
    }
}
