// Stand-in for BoomMenu's OnBoomListener (com.nightonke.boommenu.OnBoomListener).
package com.nightonke.boommenu;

public interface OnBoomListener {
    void onBackgroundClick();

    void onBoomWillHide();

    void onBoomDidHide();

    void onClicked(int index, com.nightonke.boommenu.BoomButtons.BoomButton boomButton);

    void onBoomWillShow();

    void onBoomDidShow();
}
