// Stand-in for Google Maps' UiSettings (part of the renderer, see MapView): only keeps the flags.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true, mapToolbarEnabled = true, gesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }

    public boolean isMapToolbarEnabled() { return mapToolbarEnabled; }

    public void setAllGesturesEnabled(boolean enabled) { gesturesEnabled = enabled; }

    public boolean isScrollGesturesEnabled() { return gesturesEnabled; }
}
