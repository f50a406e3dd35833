// Stand-in for AdMob's InterstitialAd (ads need Google's ad service, which no machine here reaches):
// never loads an ad, so isLoaded stays false and show does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void loadAd(AdRequest adRequest) {}

    public boolean isLoaded() { return false; }

    public void show() {}
}
