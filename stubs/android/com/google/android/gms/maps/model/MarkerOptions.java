// Stand-in for Google Maps' MarkerOptions (part of the renderer, see maps.MapView).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public LatLng getPosition() { return position; }
}
