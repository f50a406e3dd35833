// Stand-in for play-services-location's LocationCallback (the fused client needs the Google Play services
// app, which no machine here has; see FusedLocationProviderClient).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
