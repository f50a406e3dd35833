/*
 * Runs the app's main tabbed screen and, around it, gets one device location reading and asks the
 * user for missing profile data. onCreate builds the four-tab pager, then starts the location
 * chain: permission check, location settings check, Google API client connect, onConnected
 * requesting updates, and onLocationChanged storing the first valid reading, sending it through
 * HomeActivityPresenter and stopping updates. checkMissingInformation shows one full-screen prompt
 * at a time, in the order username, gender, sexual preference, first photo; each presenter *Ready
 * callback stores the value, closes its dialog and calls it again to move to the next prompt. The
 * photo prompt continues through onActivityResult, showCropImageDialog and uploadPhotoPost, all
 * sharing the firstPhotoDialog field.
 */
package com.talnofen.vanilla.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lyft.android.scissors.CropView;
import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.adapters.EmptyRecyclerViewAdapter;
import com.talnofen.vanilla.adapters.MissingProfileDetailsAdapter;
import com.talnofen.vanilla.fragments.ConversationsFragment;
import com.talnofen.vanilla.fragments.NearbyUsersFragment;
import com.talnofen.vanilla.fragments.TabLiveChat;
import com.talnofen.vanilla.fragments.TabMyProfile;
import com.talnofen.vanilla.legacy.UserActivity;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.ContextMenuItem;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.ProfileDetailObject;
import com.talnofen.vanilla.presenters.HomeActivityPresenter;
import com.talnofen.vanilla.transformations.CircleTransform;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        HomeActivityPresenter.HomeActivityPresenterListener {

    /**
     * Set true at the end of onCreate and false in onDestroy. Being static, the flag belongs to
     * the class rather than to one instance.
     */
    public static boolean isAlive = false;
    @BindView(R.id.viewPager)
    ViewPager viewPager;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.overlayMenuImageButton)
    ImageButton overlayMenuImageButton;

    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Settings request built once in onCreate from mLocationRequest. askForGPS checks the device
     * settings against it and only logs once onDestroy has set it to null.
     */
    private LocationSettingsRequest.Builder builder;

    private GoogleApiClient googleApiClient;

    //Tags for fragment detection
    public static final int CASE_REQUESTS = 1;

    //Fragment tab positions
    public static final int TAB_MY_PROFILE_POSITION = 0;
    /**
     * These indices must match the cases in SectionsPagerAdapter.getItem, and each is used with
     * tabLayout.getTabAt when icons are set in onCreate.
     */
    public static final int TAB_NEARBY_USERS_POSITION = 1;
    public static final int TAB_CONVERSATIONS_POSITION = 2;
    public static final int TAB_LIVE_CHAT_POSITION = 3;


    /**
     * Request codes that route results back to this activity: this one to
     * onRequestPermissionsResult, the next to the settings branch of onActivityResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION_CODE = 99;
    /**
     * onActivityResult tests this code before EditUserActivity's gallery and camera codes, so it
     * has to differ from both or the image branches would never run.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1000;
    /**
     * Intervals are in milliseconds: 10 * 1000 asks for an update every 10 s, and the fastest rate
     * is one every 2 s. Updates stop after the first valid location, so these mostly matter while
     * no usable reading has arrived yet.
     */
    private long UPDATE_INTERVAL = 10 * 1000;
    private long FASTEST_INTERVAL = 2 * 1000;
    /**
     * Keeps a second settings check from starting while one is pending. The completion listener
     * clears it before it may start a resolution dialog, so the flag covers only the pending check
     * and not that dialog.
     */
    private boolean isAskForGPSDialogVisible = false;

    /**
     * Each field holds the prompt currently on screen. checkMissingInformation uses it to avoid
     * stacking a second copy, and the matching *Ready and *Failed callbacks use it to dismiss the
     * prompt or re-enable its button.
     */
    private Dialog usernameDialog;
    private Dialog genderDialog;
    private Dialog sexualPreferenceDialog;
    private Dialog firstPhotoDialog;

    /**
     * Runs the server calls for location and profile updates and reports back through the
     * HomeActivityPresenterListener methods implemented here.
     */
    private HomeActivityPresenter homeActivityPresenter;

    /**
     * Written only by checkMissingInformation: false while any of the four profile items is
     * missing, true once all are present.
     */
    private boolean noMissingInformation;

    /**
     * The "case" extra defaults to 0, so intents without it leave the current tab alone.
     */
    private void checkIntentForRequestsCase(Intent intent) {
        int requestedCase = intent.getIntExtra("case", 0);
        if (requestedCase == CASE_REQUESTS) {
            // viewPager is null until ButterKnife.bind has run in onCreate; the check keeps an
            // early call from failing.
            if (viewPager != null) {
                viewPager.setCurrentItem(TAB_CONVERSATIONS_POSITION);
                // Posted as sticky so the conversations page still receives it if it subscribes
                // after this post.
                EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_SHOW_CONVERSATION_REQUESTS()));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy replace fonts while views are inflated, using
        // the default path configured in onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent reaching this running instance is routed the same way as the launch intent
        // in onCreate, so the requests case can switch tabs without recreating the screen.
        super.onNewIntent(intent);

        checkIntentForRequestsCase(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The font configuration has to be in place before setContentView, because Calligraphy
        // applies fonts during inflation.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                .setFontAttrId(R.attr.fontPath)
                .build());

        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        // The presenter gets this activity as its listener; every update made through it answers
        // through the *Ready and *Failed methods below.
        homeActivityPresenter = new HomeActivityPresenter(getContext(), this);

        // Drops any earlier client and request before new ones are built, so at most one client
        // and one request are held.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        if (mLocationRequest != null) {
            mLocationRequest = null;
        }
        // Create the location request to start receiving updates
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // High accuracy with a 10 s interval and a 2 s fastest rate; the same request object is
        // reused by the settings check and by requestLocationUpdates in onConnected.
        mLocationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
        builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        // Asks Play services to always show the settings dialog when a change is needed, so
        // askForGPS can offer the system prompt.
        builder.setAlwaysShow(true);
        // Below Android M, permissions come with the install, so setup starts at once. On M and
        // later, setup waits for a runtime grant, and a missing grant hands control to
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setupGoogleApiClient();
        } else {
            if (!checkLocationPermissions()) {
                askForLocationPermission();
            } else {
                setupGoogleApiClient();
            }
        }

        // Create the adapter that will return a fragment for each of the four
        // primary sections of the activity.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager.setOffscreenPageLimit(4);
        // An offscreen limit of 4 is at least the page count minus one (3), so all four tab
        // fragments stay alive while swiping. The pager opens on the nearby users tab.
        viewPager.setAdapter(sectionsPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(TAB_NEARBY_USERS_POSITION);

        // getTabAt returns null for an index it does not have. The catch keeps onCreate going;
        // icons already set before such a failure stay in place.
        try {
            tabLayout.getTabAt(TAB_MY_PROFILE_POSITION).setIcon(R.drawable.selector_profile);
            tabLayout.getTabAt(TAB_NEARBY_USERS_POSITION).setIcon(R.drawable.selector_talkative);
            tabLayout.getTabAt(TAB_CONVERSATIONS_POSITION).setIcon(R.drawable.selector_connections);
            tabLayout.getTabAt(TAB_LIVE_CHAT_POSITION).setIcon(R.drawable.selector_live_chat);
        } catch (NullPointerException e) {
            Log.e("Null pointer exception", "Tab icons");
        }

        overlayMenuImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverlayMenu();
            }
        });

        // Runs after the pager is set up, so a requests intent overrides the default nearby users
        // tab.
        checkIntentForRequestsCase(getIntent());

        // Shows the first missing profile prompt, if there is one, over the tabs.
        checkMissingInformation();

        isAlive = true;
    }

    private boolean checkLocationPermissions() {

        // Both coarse and fine location must be granted; either one alone counts as missing.
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * Builds the client with this activity as its connection and failure listener. checkForGPS
     * then connects at once if location is on; otherwise the connection waits for the user to
     * accept the settings dialog in onActivityResult.
     */
    private void setupGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(getContext()).addApi(LocationServices.API).
                addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        checkForGPS();
        Log.i("Google Api Client", "has been created");
    }

    /**
     * Any of these objects may not exist yet, e.g. the callback before onConnected has run (its
     * removal is then skipped) or the client when setup never happened. Exceptions are swallowed so callers such as onDestroy
     * still complete.
     */
    private void stopLocationServices() {
        try {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            if (locationCallback != null) {
                mFusedLocationClient.removeLocationUpdates(locationCallback);
            }
            googleApiClient.disconnect();
            Log.i("Location Services", "has been stopped");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void askForLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION_CODE);

    }

    @OnClick(R.id.buttonSearchSettings)
    void startSearchSettingsActivity() {
        Intent intent = new Intent(getApplicationContext(), SearchSettingsActivity.class);
        startActivity(intent);
    }


    /**
     * Setup continues only when the first result, coarse location, is granted; any other result
     * leaves location off until Home is opened again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {

            case REQUEST_LOCATION_PERMISSION_CODE: {
                // grantResults can be empty when the permission request is interrupted, so the
                // length is checked before index 0 is read.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupGoogleApiClient();
                    Log.i("Permission", "Location permission granted");
                } else {
                    Log.i("Permission", "Location permission denied");
                }
                return;
            }

        }
    }


    @Override
    public void onDestroy() {
        // Pending REST requests made with this context are cancelled before the activity is torn
        // down.
        RestService.cancelRequestsWithContext(getContext());
        super.onDestroy();
        isAlive = false;

        // stopLocationServices tolerates clients and callbacks that were never created. The fields
        // are then set to null, so a late askForGPS call only logs.
        stopLocationServices();
        mLocationRequest = null;
        builder = null;
        googleApiClient = null;
        System.gc();
    }

    /**
     * When location is off, the settings flow runs instead of a connect. When it is on, the client
     * connects only if it exists and is not already connected.
     */
    public void checkForGPS() {
        if (getContext() != null) {
            if (!isLocationEnabled(getApplicationContext())) {
                askForGPS(getActivity());
            } else {
                if ((googleApiClient != null) && (!googleApiClient.isConnected())) {
                    googleApiClient.connect();
                    Log.i("Google Api Client", "is trying to connect");
                } else {
                    Log.e("Google Api Client", "is null or already connected");
                }
            }
            Log.i("GPS Check", "has worked");
        } else {
            Log.e("Null", "Context is null");
        }
    }

    /**
     * On KitKat and later this reads LOCATION_MODE, and any mode other than off counts as enabled;
     * a missing setting counts as disabled. Older versions read LOCATION_PROVIDERS_ALLOWED, where
     * a list such as "gps,network" gives true and an empty or null string gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }


    }


    /**
     * Checks the device settings against builder's request. A satisfied result only logs, while
     * RESOLUTION_REQUIRED opens the system dialog, whose answer comes back to onActivityResult
     * under REQUEST_CHECK_SETTINGS.
     */
    public void askForGPS(Activity activity) {
        if (builder != null) {
            if (isAskForGPSDialogVisible) {
                return;
            }
            isAskForGPSDialogVisible = true;

            Task<LocationSettingsResponse> result =
                    LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());

            result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {
                    isAskForGPSDialogVisible = false;
                    try {
                        // getResult with ApiException.class rethrows a failed check as that
                        // exception, so its status code can be tested below.
                        task.getResult(ApiException.class);

                        Log.i("Location settings", "are satisfied");

                    } catch (ApiException exception) {
                        switch (exception.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // The ClassCastException catch covers an exception that is not
                                    // resolvable. If the dialog cannot be started, the failure is
                                    // ignored and location stays off until the next check.
                                    resolvable.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);

                                } catch (IntentSender.SendIntentException | ClassCastException ignored) {
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Log.e("Location settings", "Settings change unavailable");
                                break;
                        }
                    }
                }
            });

        } else {
            Log.e("NULL", "the builder is null");
        }
        Log.i("Ask for GPS", "has worked");

    }


    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        // The permission is checked again because it can change between setup and connect. Without
        // it the client disconnects and permission is requested again, so a grant reruns
        // setupGoogleApiClient.
        if (checkLocationPermissions()) {

            // Kept in a field so stopLocationServices can remove exactly this callback later.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Log.i("Location result", "has been received");
                    onLocationChanged(locationResult.getLastLocation());
                }
            };
            // Looper.myLooper() delivers results on the thread running this callback.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    locationCallback, Looper.myLooper());

            Log.e("Fused", "started");
        } else {
            googleApiClient.disconnect();
            askForLocationPermission();
        }
    }


    @Override
    public void onConnectionSuspended(int i) {
        Log.e("Location", "suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("Location", "Failed");
    }


    /**
     * Only the first reading with real coordinates is used. It is stored as strings under
     * userLatitude and userLongitude, a nearby users reload is posted, the location is sent to the
     * server, and updates stop. A null or NaN reading shows a toast and updates keep running.
     */
    public void onLocationChanged(Location location) {
        Log.d("LOCATION CHANGED", "WORKED");
        if (getContext() != null && location != null) {
            if (!Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLongitude())) {

                Double userLatitude = location.getLatitude();
                Double userLongitude = location.getLongitude();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("userLatitude", userLatitude.toString());
                editor.putString("userLongitude", userLongitude.toString());
                editor.apply();

                // The reload event is posted after the preferences are written, so a listener
                // reading them gets the new coordinates.
                EventBus.getDefault().post(new MessageEvent(Constants.Companion.getEVENT_BUS_LOAD_NEARBY_USERS_CODE()));
                updateUserLocation();
                // Stopping here disconnects the client, so another reading arrives only after it
                // is connected again.
                stopLocationServices();
            } else {
                Log.e("Location", "is null");
                Toast.makeText(getApplicationContext(),
                        getApplicationContext().getResources().getString(R.string.location_cannot_be_found),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e("Location", "is null");
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getResources().getString(R.string.location_cannot_be_found),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings result is handled first. RESULT_OK connects the client, and RESULT_CANCELED
        // calls askForGPS again, so the dialog keeps returning until the user accepts or it cannot
        // be started.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (requestCode) {
                case REQUEST_CHECK_SETTINGS:
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            //Only when user allow click GPS on
                            if ((googleApiClient != null) && (!googleApiClient.isConnected())) {
                                googleApiClient.connect();
                            } else {
                                Log.e("Google Api Client", "is null or already connected");
                            }

                            break;

                        case Activity.RESULT_CANCELED:
                            //Only when user decline turning on GPS
                            askForGPS(getActivity());
                            break;

                        default:
                            break;
                    }
                    break;
            }
        } else if (requestCode == EditUserActivity.REQUEST_GALLERY_IMAGE && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            // The gallery result carries the image as a content Uri. It is decoded in full
            // and then handed to the crop dialog.
            Uri uri = data.getData();

            try {
                // Decodes the picked image at full size. showCropImageDialog then scales it down
                // to at most 2000 pixels per side.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                showCropImageDialog(getActivity(), getContext(), bitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == EditUserActivity.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // rotate the image
            Bitmap imageBitmap = BitmapFactory.decodeFile(EditUserActivity.mCurrentPhotoPath);

            ExifInterface exifReader = null;
            try {
                exifReader = new ExifInterface(EditUserActivity.mCurrentPhotoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (exifReader != null) {
                // EXIF orientation tells how the camera was held. ROTATE_90, ROTATE_180 and
                // ROTATE_270 are turned by that many degrees so the image shows upright; undefined
                // and flipped values leave it unchanged.
                int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        imageBitmap = EditUserActivity.rotateImage(imageBitmap, 90);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        imageBitmap = EditUserActivity.rotateImage(imageBitmap, 180);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        imageBitmap = EditUserActivity.rotateImage(imageBitmap, 270);
                        break;
                    }

                    default:
                        break;
                }
            }

            // The bitmap is already in memory, so deleting the file afterwards does not affect the
            // crop dialog.
            showCropImageDialog(getActivity(), getContext(), imageBitmap);
            // delete the original photo file
            if (EditUserActivity.mCurrentPhotoPath != null) {
                File f = new File(EditUserActivity.mCurrentPhotoPath);
                if (f.exists()) {
                    Log.e("EXISTS", "FILE");
                }

                // Three deletion attempts run in turn: the plain path, the canonical path, then
                // deleteFile by name, which only reaches files in the app's private files
                // directory.
                if (f.delete()) {
                    Log.i("File", "has been deleted");
                } else {
                    Log.e("File", "deleting failed");
                }
                if (f.exists()) {
                    try {
                        f.getCanonicalFile().delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (f.exists()) {
                        getApplicationContext().deleteFile(f.getName());
                    }
                }
            }
        }

    }


    /**
     * Reads the coordinates back through Utils rather than taking them from the caller. A null or
     * NaN value shows an error dialog instead of a server call.
     */
    public void updateUserLocation() {
        Log.d("Location", "Location updated");
        Double userLatitude = Utils.getUserLatitude(getContext());
        Double userLongitude = Utils.getUserLongitude(getContext());
        if (userLatitude != null && userLongitude != null && !userLatitude.isNaN() && !userLongitude.isNaN()) {
            homeActivityPresenter.updateUserLocation(
                    Utils.getToken(getApplicationContext()),
                    Utils.getUserId(getApplicationContext()),
                    userLatitude,
                    userLongitude);
        } else {
            Utils.customDialog(getContext(), "Error", "Couldn't receive location information");
        }
    }

    @Override
    public void updateUserLocationReady(@NotNull BaseResponse baseResponse) {
        // Success only logs. A refused update is handed to BaseResponse.handleFailure with this
        // activity.
        if (baseResponse.isStatus()) {
            Log.i("User location", "has been updated on the server");
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment manager does not already hold a
     * fragment for that position. Positions 0 to 3 match the TAB_*_POSITION constants, and the
     * null default is reached only for an index beyond getCount.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 0:
                    fragment = new TabMyProfile();
                    break;
                case 1:
                    fragment = new NearbyUsersFragment();
                    ((NearbyUsersFragment) fragment).setCurrentCase(NearbyUsersFragment.getCASE_ALL_PEOPLE());
                    break;
                case 2:
                    fragment = new ConversationsFragment();
                    break;
                case 3:
                    fragment = new TabLiveChat();
                    break;
                default:
                    fragment = null;
                    break;

            }

            return fragment;

        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases in getItem and to the four tab icons set in
            // onCreate.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty titles leave the tabs showing only the icons set in onCreate.
            return "";
        }
    }

    /**
     * Full-screen menu dialog. A touch outside does not close it, but back and the hide button do.
     * Each item dismisses the dialog before starting its screen, and the last item logs out
     * through UserActivity.logOutPost with the stored token and user id.
     */
    private void showOverlayMenu() {
        View dialogView = View.inflate(getActivity(), R.layout.overlay_menu_layout, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);


        ImageButton hideMenuImageButton = dialog.findViewById(R.id.hideMenuImageButton);
        hideMenuImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        RelativeLayout overlayMenuItem1 = dialog.findViewById(R.id.overlayMenuItem1);
        overlayMenuItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent editProfileIntent = new Intent(getApplicationContext(), EditUserActivity.class);
                startActivity(editProfileIntent);
            }
        });

        RelativeLayout overlayMenuItem2 = dialog.findViewById(R.id.overlayMenuItem2);
        overlayMenuItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent visitsAndLikesIntent = new Intent(getApplicationContext(), VisitsAndLikesActivity.class);
                // Section 0 selects the first page of the visits and likes screen.
                visitsAndLikesIntent.putExtra("pager_section_number", 0);
                startActivity(visitsAndLikesIntent);
            }
        });

        RelativeLayout overlayMenuItem3 = dialog.findViewById(R.id.overlayMenuItem3);
        overlayMenuItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent searchSettingsIntent = new Intent(getApplicationContext(), SearchSettingsActivity.class);
                startActivity(searchSettingsIntent);
            }
        });

        RelativeLayout overlayMenuItem4 = dialog.findViewById(R.id.overlayMenuItem4);
        overlayMenuItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent userSettingsIntent = new Intent(getApplicationContext(), UserSettingsActivity.class);
                startActivity(userSettingsIntent);
            }
        });

        RelativeLayout overlayMenuItem5 = dialog.findViewById(R.id.overlayMenuItem5);
        overlayMenuItem5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                UserActivity.logOutPost(getActivity(), getApplicationContext(),
                        Utils.getToken(getApplicationContext()), Utils.getUserId(getApplicationContext()), null);
            }
        });

        TextView vanillaVersionTextView = dialog.findViewById(R.id.vanillaVersionTextView);
        try {
            // Shows the app's versionName from the package manager; if the package lookup fails,
            // the text view keeps its layout default.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vanillaVersionTextView.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        dialog.show();

    }

    /**
     * The button starts search settings without dismissing this dialog, so the dialog is still
     * there when the user returns.
     */
    public void showSearchSettingsDialog() {
        LayoutInflater li = LayoutInflater.from(getContext());
        View promptsView = li.inflate(R.layout.search_settings_dialog_layout, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(promptsView);

        RelativeLayout searchSettingsButton = dialog.findViewById(R.id.searchSettingsButton);
        searchSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SearchSettingsActivity.class);
                startActivity(intent);
            }
        });

        dialog.show();

    }

    /**
     * Only the first missing item gets a prompt: username, then gender, then sexual preference,
     * then profile photo. A username of null, "" or the text "null" is missing, gender or sexual
     * preference 0 is missing, and a photo URL of null, "" or "null" is missing. Each *Ready
     * callback calls this again to reach the next item.
     */
    public void checkMissingInformation() {
        if (getActivity() != null && getContext() != null) {
            noMissingInformation = false;

            String username = Utils.getUsername(getContext());
            String profilePhotoURL = Utils.getProfilePhotoURL(getContext());

            boolean hasProfilePhoto = false;

            if (profilePhotoURL != null && (!profilePhotoURL.equals("") && !profilePhotoURL.equals("null"))) {
                hasProfilePhoto = true;
            }

            if (username == null) {
                username = "";
            }
            if (username.equals("") || username.equals("null")) {
                // A prompt that is already showing is not built again, so repeated calls do not
                // stack dialogs.
                if (usernameDialog == null || !usernameDialog.isShowing()) {
                    LayoutInflater li = LayoutInflater.from(getContext());
                    View promptsView = li.inflate(R.layout.update_username_layout, null);
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(promptsView);

                    final EditText usernameEditText = dialog.findViewById(R.id.usernameEditText);

                    final Button updateButton = dialog.findViewById(R.id.updateButton);
                    updateButton.setTypeface(Utils.getCustomFontBold(getContext()));
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Input is trimmed first. Whitespace only is ignored, 1 to 4
                            // characters show an error, and 5 or more are sent. For example "  abc
                            // " trims to "abc", length 3, which gives the error. The button stays
                            // disabled until updateUsernameFailed enables it again.
                            if (usernameEditText.getText().toString().trim().length() > 0) {
                                if (usernameEditText.getText().toString().trim().length() < 5) {
                                    Utils.customDialog(getContext(), getString(R.string.sorry), getString(R.string.username_less_than_five));
                                } else {
                                    updateButton.setEnabled(false);
                                    updateUsername(usernameEditText.getText().toString().trim());
                                }
                            }
                        }
                    });

                    // The prompt cannot be cancelled, so it closes only through
                    // updateUsernameReady after the server accepts the name.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    // The window attributes are changed after show(), so the dialog fills the
                    // screen in both directions.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();

                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(lp);

                    usernameDialog = dialog;
                }
            } else if (Utils.getGender(getContext()) == 0) {
                if (genderDialog == null || !genderDialog.isShowing()) {
                    LayoutInflater li = LayoutInflater.from(getContext());
                    View promptsView = li.inflate(R.layout.update_gender_layout, null);
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(promptsView);

                    final RecyclerView genderRecyclerView = promptsView.findViewById(R.id.genderRecyclerView);
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                    genderRecyclerView.setLayoutManager(mLayoutManager);

                    EmptyRecyclerViewAdapter emptyAdapter = new EmptyRecyclerViewAdapter();
                    genderRecyclerView.setAdapter(emptyAdapter);

                    final Button updateButton = promptsView.findViewById(R.id.updateButton);
                    updateButton.setTypeface(Utils.getCustomFontBold(getContext()));
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Before the option list loads, the adapter is still the empty
                            // placeholder, as in the sexual preference prompt below.
                            if (genderRecyclerView.getAdapter() instanceof MissingProfileDetailsAdapter) {
                                MissingProfileDetailsAdapter adapter = (MissingProfileDetailsAdapter) genderRecyclerView.getAdapter();
                                // chosenOptionId 0 means no option has been picked yet, and the
                                // button then does nothing.
                                if (adapter.chosenOptionId != 0) {
                                    updateButton.setEnabled(false);
                                    updateGender(adapter.chosenOptionId);
                                }
                            }
                        }
                    });

                    // Fills the list from the server. Until the response arrives, the empty
                    // placeholder adapter keeps the update button inert.
                    getDetailDescriptions(1, "gender_descriptions",
                            "gender_description", "gender_id", genderRecyclerView);

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();

                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(lp);

                    genderDialog = dialog;
                }
            } else if (Utils.getSexualPreference(getContext()) == 0) {
                if (sexualPreferenceDialog == null || !sexualPreferenceDialog.isShowing()) {
                    LayoutInflater li = LayoutInflater.from(getContext());
                    View promptsView = li.inflate(R.layout.update_sexual_preference_layout, null);
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(promptsView);

                    // This layout reuses the genderRecyclerView id for its own list, so the lookup
                    // is scoped to promptsView.
                    final RecyclerView sexualPreferenceRecyclerView = promptsView.findViewById(R.id.genderRecyclerView);
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                    sexualPreferenceRecyclerView.setLayoutManager(mLayoutManager);

                    EmptyRecyclerViewAdapter emptyAdapter = new EmptyRecyclerViewAdapter();
                    sexualPreferenceRecyclerView.setAdapter(emptyAdapter);

                    final Button updateButton = promptsView.findViewById(R.id.updateButton);
                    updateButton.setTypeface(Utils.getCustomFontBold(getContext()));
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sexualPreferenceRecyclerView.getAdapter() != null && sexualPreferenceRecyclerView.getAdapter() instanceof MissingProfileDetailsAdapter) {
                                MissingProfileDetailsAdapter adapter = (MissingProfileDetailsAdapter) sexualPreferenceRecyclerView.getAdapter();
                                if (adapter.chosenOptionId != 0) {
                                    updateButton.setEnabled(false);
                                    updateSexualPreference(adapter.chosenOptionId);
                                }
                            }

                        }
                    });

                    getDetailDescriptions(2, "sexual_preference_descriptions",
                            "sexual_preference_description", "sexual_preference_id", sexualPreferenceRecyclerView);

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();

                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(lp);

                    sexualPreferenceDialog = dialog;
                }
            } else if (!hasProfilePhoto) {
                // The placeholder image opens a two-item menu, camera or gallery. Both results
                // come back through onActivityResult and go on to showCropImageDialog with this
                // dialog.
                if (firstPhotoDialog == null || !firstPhotoDialog.isShowing()) {
                    LayoutInflater li = LayoutInflater.from(getContext());
                    View promptsView = li.inflate(R.layout.upload_first_photo_view, null);
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(promptsView);

                    ImageView userProfilePhotoImageView = promptsView.findViewById(R.id.userProfilePhotoImageView);
                    int placeholderId = R.drawable.ic_plus_img_square;


                    Picasso.with(getContext())
                            .load(placeholderId)
                            .fit()
                            .transform(new CircleTransform())
                            .into(userProfilePhotoImageView);

                    userProfilePhotoImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContextMenuItem takePhotoItem = new ContextMenuItem(R.drawable.ic_camera,
                                    getString(R.string.take_a_photo), 2, new Runnable() {
                                @Override
                                public void run() {
                                    EditUserActivity.dispatchTakePictureIntent(getActivity(),
                                            getContext());
                                }
                            });
                            ContextMenuItem chooseFromGalleryItem = new ContextMenuItem(R.drawable.ic_gallery,
                                    getString(R.string.choose_from_gallery), 2, new Runnable() {
                                @Override
                                public void run() {
                                    EditUserActivity.pickImageFromGallery(getActivity(),
                                            getContext());
                                }
                            });
                            List<ContextMenuItem> contextMenuItemList = new ArrayList<>();
                            contextMenuItemList.add(takePhotoItem);
                            contextMenuItemList.add(chooseFromGalleryItem);
                            Utils.customContextMenu(getContext(), contextMenuItemList);
                        }
                    });

                    Button doneButton = promptsView.findViewById(R.id.doneButton);

                    // Done stays disabled and drawn at 40% opacity until uploadPhotoPost succeeds.
                    doneButton.setEnabled(false);
                    doneButton.setAlpha(0.4f);

                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Done closes the prompt, clears the field and posts a sticky refresh
                            // for the profile photo; it does not call checkMissingInformation
                            // again.
                            dialog.dismiss();
                            firstPhotoDialog = null;
                            EventBus.getDefault().postSticky(new MessageEvent(
                                    Constants.Companion.getEVENT_BUS_REFRESH_PROFILE_PHOTO_IMAGE()));
                        }
                    });

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();

                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(lp);

                    firstPhotoDialog = dialog;
                }
            } else {
                noMissingInformation = true;
            }
        }
    }

    /**
     * Forwards the name with the stored token and user id; the answer arrives in
     * updateUsernameReady or updateUsernameFailed.
     */
    public void updateUsername(String username) {
        if (getActivity() != null && getActivity() != null) {
            homeActivityPresenter.updateUsername(Utils.getToken(getApplicationContext()),
                    Utils.getUserId(getApplicationContext()), username);
        } else {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    @Override
    public void updateUsernameReady(BaseResponse baseResponse, String username) {
        // On success the name is stored under "username" before checkMissingInformation runs, so
        // the recheck sees it and moves to the next prompt. The dialog field is cleared so the
        // recheck does not treat it as still showing.
        if (baseResponse.isStatus()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("username", username);
            editor.apply();

            EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_USERNAME()));

            if (usernameDialog != null) {
                usernameDialog.dismiss();
            }
            usernameDialog = null;

            checkMissingInformation();
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void updateUsernameFailed() {
        // Re-enables the button that the click handler disabled, so the user can try again.
        if (usernameDialog != null) {
            Button updateButton = usernameDialog.findViewById(R.id.updateButton);
            if (updateButton != null) {
                updateButton.setEnabled(true);
            }
        }
    }

    /**
     * The answer arrives in updateGenderReady or updateGenderFailed.
     */
    public void updateGender(int gender) {
        if (getActivity() != null && getActivity() != null) {
            homeActivityPresenter.updateGender(Utils.getToken(getApplicationContext()),
                    Utils.getUserId(getApplicationContext()), gender);

        } else {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    @Override
    public void updateGenderReady(BaseResponse baseResponse, int gender) {
        // Stores the chosen id under "gender" and closes the prompt, then rechecks. The new
        // non-zero value lets the chain move on to sexual preference.
        if (baseResponse.isStatus()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("gender", gender);
            editor.apply();

            if (genderDialog != null) {
                genderDialog.dismiss();
            }
            genderDialog = null;

            checkMissingInformation();
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void updateGenderFailed() {
        // Re-enables the update button that was disabled before the request.
        if (genderDialog != null) {
            Button updateButton = genderDialog.findViewById(R.id.updateButton);
            if (updateButton != null) {
                updateButton.setEnabled(true);
            }
        }
    }

    /**
     * The answer arrives in updateSexualPreferenceReady or updateSexualPreferenceFailed.
     */
    public void updateSexualPreference(int sexualPreference) {
        if (getActivity() != null && getActivity() != null) {

            homeActivityPresenter.updateSexualPreference(Utils.getToken(getApplicationContext()),
                    Utils.getUserId(getApplicationContext()), sexualPreference);

        } else {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    @Override
    public void updateSexualPreferenceReady(BaseResponse baseResponse, int sexualPreference) {
        // Stores the id under "sexualPreference", closes the prompt and rechecks, which leads to
        // the photo prompt if no photo URL is stored.
        if (baseResponse.isStatus()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("sexualPreference", sexualPreference);
            editor.apply();

            if (sexualPreferenceDialog != null) {
                sexualPreferenceDialog.dismiss();
            }
            sexualPreferenceDialog = null;
            checkMissingInformation();
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void updateSexualPreferenceFailed() {
        // Re-enables the update button so the choice can be sent again.
        if (sexualPreferenceDialog != null) {
            Button updateButton = sexualPreferenceDialog.findViewById(R.id.updateButton);
            if (updateButton != null) {
                updateButton.setEnabled(true);
            }
        }
    }

    /**
     * Posts the table name with the stored token and user id. Each result row becomes an option
     * whose id is read under descriptionIdKey and whose label comes from a local string resource
     * named descriptionKey + "_" + id, falling back to the server's own text under descriptionKey.
     * The finished adapter replaces the empty placeholder.
     */
    private void getDetailDescriptions(final int detailOptionNumber, String tableName,
                                       final String descriptionKey, final String descriptionIdKey,
                                       final RecyclerView recyclerView) {
        RequestParams params = new RequestParams();
        params.put("token", Utils.getToken(getApplicationContext()));
        params.put("user_id", Utils.getUserId(getApplicationContext()));
        params.put("table_name", tableName);

        RestService.post("user/getdetaildescriptions", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    if (status) {
                        JSONArray resultJSONArray = response.getJSONArray("result");
                        List<ProfileDetailObject> profileDetailObjectList = new ArrayList<>();
                        profileDetailObjectList.clear();
                        for (int i = 0; i < resultJSONArray.length(); i++) {

                            // Example: with descriptionKey "gender_description" and a row id of
                            // "2", the resource looked up is gender_description_2. A row without
                            // an id gives "gender_description_", which usually matches nothing.
                            String nameLookupId = descriptionKey + "_" + resultJSONArray.getJSONObject(i).optString(descriptionIdKey);
                            int resourceId = getContext().getResources().
                                    getIdentifier(
                                            nameLookupId,
                                            "string", getContext().getPackageName()
                                    );

                            String description = "";
                            if (resourceId != 0) {
                                description = getString(resourceId);
                            }
                            // A missing resource (id 0) or an empty resource string both fall back
                            // to the server's text for that row.
                            if (description.equals("")) {
                                description = resultJSONArray.getJSONObject(i).getString(descriptionKey);
                            }

                            ProfileDetailObject profileDetailObject = new ProfileDetailObject(
                                    resultJSONArray.getJSONObject(i).optInt(descriptionIdKey),
                                    description,
                                    false
                            );
                            profileDetailObjectList.add(profileDetailObject);
                        }
                        MissingProfileDetailsAdapter missingProfileDetailsAdapter = new
                                MissingProfileDetailsAdapter(getActivity(),
                                getContext(), profileDetailObjectList);
                        // Replacing the placeholder adapter is what makes the prompt's update
                        // button work, since it acts only on a MissingProfileDetailsAdapter.
                        recyclerView.setAdapter(missingProfileDetailsAdapter);
                    } else {
                        Utils.handleUnsuccessfulPost(getActivity(), getContext(), response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject e) {
                if (e != null) {
                    Log.e("ERROR", e.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                Log.e("ERROR", responseString);
            }
        });
    }

    /**
     * Does nothing unless the first photo prompt exists, so the bitmap is dropped when that prompt
     * is not open. The crop area fades in over 150 ms, and its three buttons get fresh listeners
     * on every call, replacing those from an earlier image.
     */
    public void showCropImageDialog(final Activity activity, final Context context, Bitmap bitmap) {
        if (firstPhotoDialog != null) {
            final RelativeLayout cropContainerRelLay = firstPhotoDialog.findViewById(R.id.cropContainerRelLay);
            if (cropContainerRelLay.getVisibility() != View.VISIBLE) {
                Utils.fadeAnimation(cropContainerRelLay, 0f, 1f, 150, View.VISIBLE);
            }

            final CropView cropView = firstPhotoDialog.findViewById(R.id.crop_view);

            int maxDimension = 2000;

            // Each pass divides both sides by 1.2 and rounds, until neither side is over 2000. For
            // example 4000x3000 becomes 3333x2500, 2778x2083, 2315x1736 and finally 1929x1447
            // after four passes.
            while (bitmap.getHeight() > maxDimension || bitmap.getWidth() > maxDimension) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() / 1.2f),
                        Math.round(bitmap.getHeight() / 1.2f), false);
            }

            cropView.setImageBitmap(bitmap);

            TextView rotateImageTextView = firstPhotoDialog.findViewById(R.id.rotateImageTextView);

            rotateImageTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap turns the image currently in the crop view by 90 degrees with
                    // filtering, so taps add up: four taps bring it back to the start.
                    Bitmap currentBitmap = cropView.getImageBitmap();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    assert currentBitmap != null;
                    Bitmap rotatedBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(),
                            matrix, true);
                    cropView.setImageBitmap(rotatedBitmap);
                }
            });

            TextView sendCroppedImageTextView = firstPhotoDialog.findViewById(R.id.sendCroppedImageTextView);
            sendCroppedImageTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.fadeAnimation(cropContainerRelLay, 1f, 0f, 150, View.GONE);
                    // The crop is taken from the current view state, scaled through
                    // EditUserActivity.scaleBitmap with 480 by 480, and compressed to JPEG at
                    // quality 80 before the bytes are uploaded.
                    Bitmap croppedBitmap = cropView.crop();
                    croppedBitmap = EditUserActivity.scaleBitmap(croppedBitmap, 480, 480);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    uploadPhotoPost(stream.toByteArray());
                }
            });

            TextView cancelTextView = firstPhotoDialog.findViewById(R.id.cancelTextView);
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.fadeAnimation(cropContainerRelLay, 1f, 0f, 150, View.GONE);
                    // Cancel hides the crop area and clears the view with a transparent image;
                    // nothing is uploaded.
                    cropView.setImageResource(android.R.color.transparent);
                }
            });


        }
    }

    /**
     * The photo view is disabled while the upload runs and enabled again by either failure
     * handler or a refused upload. The file is sent as "image.jpg" in the first photo slot, photo_order 1.
     */
    public void uploadPhotoPost(byte[] byteArray) {
        if (firstPhotoDialog != null) {
            ImageView firstPhotoImageView = firstPhotoDialog.findViewById(R.id.userProfilePhotoImageView);
            if (firstPhotoImageView != null) {
                firstPhotoImageView.setEnabled(false);
            }
        }
        RequestParams params = new RequestParams();
        params.put("token", Utils.getToken(getApplicationContext()));
        params.put("user_id", Utils.getUserId(getApplicationContext()));
        params.put("userfile", new ByteArrayInputStream(byteArray), "image.jpg");
        params.put("photo_order", 1);

        // On success the returned path is stored through Utils and loaded into the circle view
        // from PHOTOS_URL plus that path, and Done is enabled. The photo view stays disabled after
        // a success, so Done is the only way forward.
        RestService.post("user/uploadphoto", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    if (status) {

                        String profilePhotoURLString = response.optString("profile_photo_url");
                        Utils.setProfilePhotoURL(getContext(), profilePhotoURLString);

                        if (firstPhotoDialog != null) {
                            Button doneButton = firstPhotoDialog.findViewById(R.id.doneButton);
                            doneButton.setEnabled(true);
                            doneButton.setAlpha(1f);

                            ImageView userProfilePhotoImageView = firstPhotoDialog.findViewById(R.id.userProfilePhotoImageView);

                            Picasso.with(getContext())
                                    .load(EditUserActivity.PHOTOS_URL + profilePhotoURLString)
                                    .fit()
                                    .transform(new CircleTransform())
                                    .into(userProfilePhotoImageView);

                            Log.v("photo", EditUserActivity.PHOTOS_URL + profilePhotoURLString);
                        }
                    } else {
                        // A refused upload goes to Utils.handleUnsuccessfulPost and unlocks the
                        // photo view so another picture can be chosen.
                        Utils.handleUnsuccessfulPost(getActivity(), getContext(), response);
                        enableFirstPhotoImageView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                Log.e("ERROR", responseString);
                enableFirstPhotoImageView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject e) {
                if (e != null) {
                    Log.e("ERROR", e.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }
                enableFirstPhotoImageView();
            }
        });
    }

    /** Lets the first photo be picked again after an upload that did not go through. */
    private void enableFirstPhotoImageView() {
        if (firstPhotoDialog != null) {
            ImageView firstPhotoImageView = firstPhotoDialog.findViewById(R.id.userProfilePhotoImageView);
            if (firstPhotoImageView != null) {
                firstPhotoImageView.setEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first. moveTaskToBack(true) sends the whole task to the
        // background instead of finishing this activity, so it stays alive.
        Utils.customActionDialog(getActivity(), getContext(),
                getString(R.string.exit), getString(R.string.are_you_sure_exit), new Runnable() {
                    @Override
                    public void run() {
                        moveTaskToBack(true);
                    }
                }
        );
    }

    /**
     * Returns this activity. Helpers that take an Activity or a Context get the same object from
     * these two methods.
     */
    private Activity getActivity() {
        return this;
    }

    private Context getContext() {
        return this;
    }

}
