// Stand-in for play-services-location's LocationRequest (the fused client needs the Google Play services
// app, which no machine here has; see FusedLocationProviderClient): the stand-in client delivers every
// fix, so priority and intervals are accepted and not used.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setPriority(int priority) { return this; }

    public LocationRequest setInterval(long millis) { return this; }

    public LocationRequest setFastestInterval(long millis) { return this; }
}
