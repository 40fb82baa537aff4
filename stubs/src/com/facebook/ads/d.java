// Stand-in for Facebook Audience Network's AdSettings (com.facebook.ads.AdSettings).
package com.facebook.ads;

public class d {
    public static void a(String deviceHash) {
    }
}
