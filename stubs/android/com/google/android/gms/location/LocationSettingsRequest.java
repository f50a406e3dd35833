// Stand-in for play-services-location's LocationSettingsRequest (the settings check needs the Google Play
// services app, which no machine here has; see SettingsClient, which only asks whether location is on).
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {}

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) { return this; }

        public Builder setAlwaysShow(boolean show) { return this; }

        public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
    }
}
