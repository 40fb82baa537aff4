// Stand-in for AdMob's MobileAds (com.google.android.gms.ads.MobileAds): nothing to initialise.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
