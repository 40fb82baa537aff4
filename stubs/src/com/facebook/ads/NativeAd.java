// Stand-in for Facebook Audience Network's NativeAd (com.facebook.ads.NativeAd): "loading" fetches nothing, it only marks the ad loaded.
package com.facebook.ads;

import android.content.Context;

public class NativeAd {
    private boolean loaded;

    /**
     * Context and placement id are ignored.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }
}
