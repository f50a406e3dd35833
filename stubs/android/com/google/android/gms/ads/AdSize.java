// Stand-in for AdMob's AdSize (ads need Google's ad service, which no machine here reaches).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {}
}
