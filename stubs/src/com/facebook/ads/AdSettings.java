// Stand-in for Facebook Audience Network's AdSettings (com.facebook.ads.AdSettings).
package com.facebook.ads;

public class AdSettings {
    /**
     * Records nothing.
     */
    public static void addTestDevice(String deviceHash) {
    }
}
