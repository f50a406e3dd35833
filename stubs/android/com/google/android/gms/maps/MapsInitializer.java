// Stand-in for Google Maps' MapsInitializer (part of the renderer, see MapView): nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    /** Returns 0, the real one's success code. */
    public static int initialize(Context context) { return 0; }
}
