// Stand-in for Google Maps' GoogleMap (a renderer; only androidx versions are served): draws nothing,
// keeps the markers, camera position, UI settings and click listener it is given; performClick lets a
// test tap the map at a point.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapClickListener onMapClickListener;
    private boolean myLocationEnabled;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    /** Not in the real API: the markers now on the map, for tests. */
    public List<Marker> getMarkers() { return markers; }

    public void clear() { markers.clear(); }

    public void moveCamera(CameraUpdate update) { cameraPosition = update.applyTo(cameraPosition); }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }

    /** Not in the real API: a tap on the map at latLng, as a user would make it. */
    public void performClick(LatLng latLng) {
        if (onMapClickListener != null) onMapClickListener.onMapClick(latLng);
    }
}
