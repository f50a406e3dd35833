// Stand-in for AdMob's AdRequest (ads need Google's ad service, which no machine here reaches).
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
