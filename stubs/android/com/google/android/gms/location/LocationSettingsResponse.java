// Stand-in for play-services-location's LocationSettingsResponse (the settings check needs the Google Play
// services app, which no machine here has; see SettingsClient): the answer "settings are satisfied".
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {}
}
