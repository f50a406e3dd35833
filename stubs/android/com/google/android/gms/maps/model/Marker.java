// Stand-in for Google Maps' Marker (part of the renderer, see maps.MapView): a marker's position.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(LatLng position) { this.position = position; }

    public LatLng getPosition() { return position; }
}
