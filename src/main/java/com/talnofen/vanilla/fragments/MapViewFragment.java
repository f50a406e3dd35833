/*
 * Shows a Google map in a dialog, in one of two modes chosen by the "intent_case" argument. Case 2
 * pins and zooms to a latitude and longitude passed in the arguments. Any other value lets the
 * user pick a point to send: the map starts from the device's most accurate last known fix, if
 * location permission is held. Each tap then replaces the marker and writes the point to the
 * static UserConversationActivity.chosenLatLng, which that activity reads. The embedded MapView
 * gets its create, resume, pause, low-memory and destroy calls forwarded by hand, so those
 * overrides must stay paired with the fragment lifecycle.
 */
package com.talnofen.vanilla.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.utils.Utils;

import java.util.List;

public class MapViewFragment extends DialogFragment {

    /**
     * Set in onCreateView and nulled in onDestroy; the lifecycle forwards below assume
     * onCreateView has already run.
     */
    MapView mMapView;
    /**
     * Non-null only after onMapReady has fired, which is why onDestroy checks it before use.
     */
    private GoogleMap googleMap;
    /**
     * Point taken from the arguments; it stays null only if reading them throws.
     */
    LatLng intentLatLng;
    /**
     * Panel with the sending controls, faded in the first time a location is chosen.
     */
    private RelativeLayout sendLocationControlsRelLay;
    private TextView sendLocationTextView;
    /**
     * Mode selector read from the arguments; 2 means display-only, anything else means picking.
     */
    int intentCase = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map_view, container, false);

        intentLatLng = null;

        // Requires an arguments bundle; without one getArguments() returns null and this line
        // throws.
        intentCase = getArguments().getInt("intent_case");

        try {
            // Bundle.getDouble returns 0.0 for an absent key, so missing coordinates give the
            // point (0, 0) rather than an exception.
            intentLatLng = new LatLng(getArguments().getDouble("latitude"), getArguments().getDouble("longitude"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        sendLocationControlsRelLay = rootView.findViewById(R.id.sendLocationControlsRelLay);

        mMapView = rootView.findViewById(R.id.mapView);
        // MapView must receive onCreate with the saved state before any other call on it.
        mMapView.onCreate(savedInstanceState);

        // Resumed at once so the map renders straight after inflation.
        mMapView.onResume();

        try {
            // Initializes the Maps SDK so that CameraUpdateFactory and marker factories can be
            // used inside the ready callback.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The map arrives asynchronously, so all marker, camera and listener setup happens inside
        // this callback.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;

                // Case 2: show the location attached in the chat
                if (intentCase == 2) {
                    if (intentLatLng != null) {
                        googleMap.addMarker(new MarkerOptions().position(intentLatLng));
                        // Zoom 16 shows street detail around the shared point.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(intentLatLng, 16));
                    }
                } else { // Button for picking user location was pressed
                    // Picking mode first shows a wide view at zoom 6 around the passed point,
                    // before any device fix is known.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(intentLatLng, 6));

                    // With neither fine nor coarse permission, the user sees a toast and the
                    // callback returns early. That leaves no my-location layer and no tap
                    // listener, so nothing can be picked.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getContext(), getString(R.string.permission_needed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Enabling the my-location layer needs location permission, which is why the
                    // check comes first.
                    googleMap.setMyLocationEnabled(true);

                    final Location myLocation = getLastKnownLocation();

                    if (myLocation != null) {
                        // show it over google maps
                        if (sendLocationControlsRelLay.getVisibility() == View.GONE) {
                            // Fades from alpha 0 to 1 over 150 ms and leaves the panel VISIBLE;
                            // the visibility check avoids restarting the fade on later picks.
                            Utils.fadeAnimation(sendLocationControlsRelLay, 0f, 1f, 150, View.VISIBLE);
                        }

                        // Preselect the current location as the location to send
                        UserConversationActivity.chosenLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                        googleMap.addMarker(new MarkerOptions().position(
                                new LatLng(myLocation.getLatitude(), myLocation.getLongitude())
                        ));
                        // Animates rather than jumps from the zoom-6 overview to zoom 16 on the
                        // device fix.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(myLocation.getLatitude(), myLocation.getLongitude())
                                , 16
                        ));
                    }

                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            if (sendLocationControlsRelLay.getVisibility() == View.GONE) {
                                Utils.fadeAnimation(sendLocationControlsRelLay, 0f, 1f, 150, View.VISIBLE);
                            }

                            // The tapped point becomes the location to send
                            UserConversationActivity.chosenLatLng = latLng;

                            // Clearing removes every marker, including the preselected one, so
                            // only the tapped point stays marked.
                            googleMap.clear();
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(latLng);
                            Log.d("arg0", latLng.latitude + "-" + latLng.longitude);
                            googleMap.addMarker(markerOptions);
                            // Recenters on the tap while keeping whatever zoom the user has set.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
                        }
                    });
                }
            }
        });
        return rootView;
    }

    /**
     * Asks each enabled provider for its cached fix and keeps the one with the smallest accuracy
     * radius. For example, gps at 30 m beats network at 500 m. Returns null when permission is
     * missing or no provider has a fix.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the list to enabled providers; an empty list falls through to a null
        // result.
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            // LocationManager.getLastKnownLocation needs location permission, so the check is
            // repeated right before each call.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), getString(R.string.permission_needed), Toast.LENGTH_SHORT).show();
                return null;
            }
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            // Keep the most accurate location among the providers
            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        if (bestLocation == null) {
            return null;
        }
        return bestLocation;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment's resume to the MapView, paired with the pause forward below.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The MapView is destroyed first; afterwards the my-location layer is turned off and the
        // markers are dropped.
        mMapView.onDestroy();
        if (googleMap != null) {
            try {
                // Throws SecurityException if permission has since been revoked; it is caught and
                // logged so teardown continues.
                googleMap.setMyLocationEnabled(false);
            } catch (SecurityException e) {
                Log.e("Security", e.getMessage());
            }
            googleMap.clear(); //clear old markers
        }
        // Dropping both references keeps the map objects from outliving the fragment.
        mMapView = null;
        googleMap = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView expects low-memory events forwarded so it can release cached tiles.
        mMapView.onLowMemory();
    }
}
