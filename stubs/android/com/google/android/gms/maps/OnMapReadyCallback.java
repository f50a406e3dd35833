// Stand-in for Google Maps' OnMapReadyCallback (part of the renderer, see MapView).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
