// Stand-in for AdMob's MobileAds (ads need Google's ad service, which no machine here reaches): does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, String applicationCode) {}
}
