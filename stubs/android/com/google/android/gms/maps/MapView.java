// Stand-in for Google Maps' MapView (a renderer; only androidx versions are served): a plain, empty
// FrameLayout that follows the lifecycle calls and hands its GoogleMap to getMapAsync callbacks.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();
    private boolean destroyed;

    public MapView(Context context) { super(context); }

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /** As the real one, the callback runs later on the main thread (not inside this call). */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) { destroyed = false; }

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() { destroyed = true; }

    public void onLowMemory() {}
}
