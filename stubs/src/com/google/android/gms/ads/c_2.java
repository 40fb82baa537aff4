// Stand-in for AdMob's AdRequest and its Builder (com.google.android.gms.ads.AdRequest): carries nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public class c_2 {
    public static class a_2 {
        public a_2 b(String testDevice) {
            return this;
        }

        public a_2 a(Class<?> adapter, Bundle extras) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
