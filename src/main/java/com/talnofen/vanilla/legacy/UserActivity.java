package com.talnofen.vanilla.legacy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.activities.MainActivity;
import com.talnofen.vanilla.activities.SearchSettingsActivity;
import com.talnofen.vanilla.fragments.TabLiveChat;
import com.talnofen.vanilla.fragments.TabMyProfile;
import com.talnofen.vanilla.fragments.TabUserConnections;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The old tabbed home. Nothing in the current navigation opens it; it works when started directly.
 * The live screens call its statics: logOutPost, reportUserPost and ClickListener.
 */
public class UserActivity extends AppCompatActivity {

    private static final int REQUEST_LOCATION_PERMISSION_CODE = 99;

    @BindView(R.id.container) ViewPager mViewPager;
    @BindView(R.id.tabs) TabLayout tabLayout;
    @BindView(R.id.settingsFAB) FloatingActionButton settingsFAB;
    // circleN is the badge of tab N, and N is also the MessageEvent code that shows or hides it.
    @BindView(R.id.circle1) View circle1;
    @BindView(R.id.circle2) View circle2;
    @BindView(R.id.circle3) View circle3;
    @BindView(R.id.circle4) View circle4;
    @BindView(R.id.circle5) View circle5;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private boolean askedForPermission;
    private boolean hadLocationFix;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before setContentView: the tabs show SimpleDraweeViews, and the font must be set first.
        Fresco.initialize(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                .setFontAttrId(R.attr.fontPath)
                .build());

        setContentView(R.layout.activity_user);
        ButterKnife.bind(this);

        // Every page stays alive, so each tab hears the load events of the first location fix.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(mViewPager);

        settingsFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), SearchSettingsActivity.class));
            }
        });

        EventBus.getDefault().register(this);
        checkForGPS(this, this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
        super.onDestroy();
    }

    /**
     * Tab badges: a notifyTabs event shows or hides circleN, N being its code (1 connections,
     * 3 live chat, 4 my profile and visits). Other events are for the tabs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        if (!messageEvent.isNotifyTabs()) {
            return;
        }
        View[] circles = {null, circle1, circle2, circle3, circle4, circle5};
        int code = messageEvent.getMessageCode();
        if (code > 0 && code < circles.length) {
            circles[code].setVisibility(messageEvent.isOptionalBool() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called by the legacy tabs before they load. Asks once per activity for a missing location
     * permission (a tab resumed after a refusal must not ask again); with it, takes one fix
     * through the fused client and stores it as HomeActivity does. Only this activity's first fix
     * posts the load codes the tabs wait for; later calls just refresh the stored location, so a
     * tab that calls this before every load cannot loop.
     */
    @SuppressLint("MissingPermission")
    public void checkForGPS(Activity activity, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!askedForPermission) {
                askedForPermission = true;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION_CODE);
            }
        } else if (!HomeActivity.isLocationEnabled(context)) {
            Toast.makeText(context, R.string.legacy_location_off, Toast.LENGTH_SHORT).show();
        } else if (locationCallback == null) {
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            }
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    fusedLocationClient.removeLocationUpdates(this);
                    locationCallback = null;
                    onLocationChanged(locationResult.getLastLocation());
                }
            };
            fusedLocationClient.requestLocationUpdates(new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(10 * 1000)
                    .setFastestInterval(2 * 1000), locationCallback, Looper.myLooper());
        }
    }

    private void onLocationChanged(Location location) {
        if (location == null || Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude())) {
            Toast.makeText(getApplicationContext(), R.string.location_cannot_be_found, Toast.LENGTH_SHORT).show();
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString("userLatitude", Double.toString(location.getLatitude()))
                .putString("userLongitude", Double.toString(location.getLongitude()))
                .apply();

        if (!hadLocationFix) {
            hadLocationFix = true;
            // EventBus keeps one sticky event per class: the cards code goes last, so it stays for
            // TabSwipe. TabEvents subscribes without sticky and loads on its own once visible.
            EventBus.getDefault().post(new MessageEvent(Constants.Companion.getEVENT_BUS_LOAD_EVENTS()));
            EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_LOAD_TALKATIVES_CODE()));
            EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_LOAD_CARDS_CODE()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkForGPS(this, this);
        }
    }

    /**
     * The tabs in order. Positions 1, 3 and 4 match the badge codes of MessageEvent.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return new TabSwipe();
                case 1: return new TabUserConnections();
                case 2: return new TabTalkativeParent();
                case 3: return new TabLiveChat();
                case 4: return new TabMyProfile();
                default: return new TabEvents();
            }
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int[] titles = {R.string.legacy_tab_people, R.string.legacy_tab_connections, R.string.legacy_tab_talkative,
                    R.string.legacy_tab_live_chat, R.string.legacy_tab_my_profile, R.string.legacy_tab_events};
            return getString(titles[position]);
        }
    }

    /**
     * Logs the user out on the server, then clears the session and opens the login screen in a
     * new task. An answer of status_code 500 means the token is already gone, so it ends the
     * session too. On failure the given view (disabled by the caller) is enabled again.
     */
    public static void logOutPost(final Activity activity, final Context context, String token, int userId, final View view) {
        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("user_id", userId);

        RestService.post("user/logout", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optBoolean("status") || response.optInt("status_code") == 500) {
                    Utils.clearSharedPreferences(context);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    if (activity != null) {
                        activity.finish();
                    }
                } else {
                    logOutFailed(context, view, response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject e) {
                logOutFailed(context, view, e != null ? e.toString() : String.valueOf(t));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                logOutFailed(context, view, responseString);
            }
        });
    }

    private static void logOutFailed(Context context, View view, String message) {
        if (view != null) {
            view.setEnabled(true);
        }
        Toast.makeText(context, R.string.legacy_log_out_failed, Toast.LENGTH_SHORT).show();
        Log.e("Log out", String.valueOf(message));
    }

    /**
     * Reports a user: type 1 abusive, 2 annoying photos, 3 fake. Tells the user once it is sent.
     */
    public static void reportUserPost(final Activity activity, final Context context, String userId, int type) {
        RequestParams params = new RequestParams();
        params.put("token", Utils.getToken(context));
        params.put("user_id", Utils.getUserId(context));
        params.put("reported_user_id", userId);
        params.put("report_type", type);

        RestService.post("user/reportuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optBoolean("status")) {
                    Toast.makeText(context, R.string.legacy_report_sent, Toast.LENGTH_SHORT).show();
                } else {
                    Utils.handleUnsuccessfulPost(activity, context, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject e) {
                Toast.makeText(context, R.string.an_error_has_occured, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                Toast.makeText(context, R.string.an_error_has_occured, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Taps on list rows, passed to utils.RecyclerTouchListener.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
