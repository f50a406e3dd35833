// Stand-in for play-services-location's LocationSettingsStatusCodes (the settings check needs the Google
// Play services app, which no machine here has; see SettingsClient).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {}
}
