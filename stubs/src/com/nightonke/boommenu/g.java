// Stand-in for BoomMenu's Util (com.nightonke.boommenu.Util): dp to px.
package com.nightonke.boommenu;

import android.content.res.Resources;

public class g {
    public static int a(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
