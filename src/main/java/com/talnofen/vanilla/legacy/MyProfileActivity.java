/*
 * Shows the signed-in user's profile screen: the username, the profile photo, a new-visits count
 * with a badge, and rows that open editing, the visits list, search preferences and user settings,
 * plus a log-out row. onCreate binds the views, wires the row listeners and asks
 * MyProfilePresenter for the profile. The presenter answers through the listener callbacks
 * myProfileReady, myProfileFailed and userNewVisitsCountReady. While the activity is started it is
 * registered on the default EventBus, so a MessageEvent can trigger a visit-count or a full
 * profile refresh. A static flag stops a second profile request from starting until the first
 * request's callback clears it.
 */
package com.talnofen.vanilla.legacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.activities.EditUserActivity;
import com.talnofen.vanilla.activities.SearchSettingsActivity;
import com.talnofen.vanilla.activities.UserSettingsActivity;
import com.talnofen.vanilla.activities.VisitsAndLikesActivity;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.UserDetailsResponse;
import com.talnofen.vanilla.models.UserNewVisitsCountResponse;
import com.talnofen.vanilla.models.UserWithDetails;
import com.talnofen.vanilla.presenters.MyProfilePresenter;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyProfileActivity extends AppCompatActivity implements MyProfilePresenter.MyProfilePresenterListener {

    @BindView(R.id.myProfilePhotoImageView)
    ImageView myProfilePhotoImageView;

    @BindView(R.id.newVisitsIcon)
    ImageView newVisitsIcon;

    @BindView(R.id.newVisitsCircleIcon)
    ImageView newVisitsCircleIcon;

    @BindView(R.id.usernameTextView)
    TextView usernameTextView;

    @BindView(R.id.newVisitsTextView)
    TextView newVisitsTextView;

    @BindView(R.id.userPreferencesRelLay)
    RelativeLayout userPreferencesRelLay;

    @BindView(R.id.userSettingsRelLay)
    RelativeLayout userSettingsRelLay;

    @BindView(R.id.newVisitsRelLay)
    RelativeLayout newVisitsRelLay;

    @BindView(R.id.userPhotoRelLay)
    RelativeLayout userPhotoRelLay;

    @BindView(R.id.logOutRelLay)
    RelativeLayout logOutRelLay;

    @BindView(R.id.editProfileRelLay)
    RelativeLayout editProfileRelLay;

    public boolean isTabVisitedBefore;

    private MyProfilePresenter myProfilePresenter;

    // Prevents overlapping profile requests
    private static boolean isMyProfileSyncing;

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits event delivery to the started
        // period. Because the subscription is sticky, registering also replays the last sticky
        // MessageEvent, so a refresh posted while the screen was stopped is still handled on
        // return.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true)
    public void onEvent(MessageEvent messageEvent) {
        if (getContext() != null) {
            if (messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_REFRESH_VISITS_COUNT_CODE()) {
                getUserNewVisitsCount();
                EventBus.getDefault().removeStickyEvent(messageEvent);
            } else if (messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_REFRESH_MY_PROFILE_CODE()) {
                getMyProfilePost();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy is what lets the configured font apply to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is configured before setContentView so that inflating this layout
        // already uses it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                .setFontAttrId(R.attr.fontPath)
                .build());

        setContentView(R.layout.activity_my_profile);

        // Binding must follow setContentView because the bindings look ids up in the inflated
        // layout, and every listener below uses these fields.
        ButterKnife.bind(this);

        myProfilePresenter = new MyProfilePresenter(getApplicationContext(), this);

        // Clearing the static flag here lets the request at the end of onCreate go through even if
        // an earlier instance left it set.
        isMyProfileSyncing = false;
        isTabVisitedBefore = false;

        // The photo row and the edit-profile row below both open EditUserActivity.
        userPhotoRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editProfileIntent = new Intent(getApplicationContext(),
                        EditUserActivity.class);
                startActivity(editProfileIntent);
            }
        });

        editProfileRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editProfileIntent = new Intent(getApplicationContext(),
                        EditUserActivity.class);
                startActivity(editProfileIntent);
            }
        });

        newVisitsRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent visitsAndLikesIntent = new Intent(getApplicationContext(),
                        VisitsAndLikesActivity.class);
                // Passes section number 0 as the "pager_section_number" extra.
                visitsAndLikesIntent.putExtra("pager_section_number", 0);
                startActivity(visitsAndLikesIntent);
            }
        });

        userPreferencesRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchSettingsIntent = new Intent(getApplicationContext(),
                        SearchSettingsActivity.class);
                startActivity(searchSettingsIntent);
            }
        });

        userSettingsRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userSettingsIntent = new Intent(getApplicationContext(),
                        UserSettingsActivity.class);
                startActivity(userSettingsIntent);
            }
        });

        // The username stays blank until myProfileReady fills it.
        usernameTextView.setText("");

        logOutRelLay.setEnabled(true);
        logOutRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the row before the call blocks repeated taps from sending a second
                // log-out. The same row is handed to logOutPost along with the stored token and
                // user id.
                logOutRelLay.setEnabled(false);
                UserActivity.logOutPost(getActivity(), getApplicationContext(), Utils.getToken(getApplicationContext()), Utils.getUserId(getApplicationContext()), logOutRelLay);
            }
        });

        getMyProfilePost();
    }

    /**
     * At most one profile request is open at a time. The flag is set before the presenter call and
     * cleared in myProfileReady or myProfileFailed. A call made while the flag is set is dropped,
     * not queued. The flag is static, so it is shared by every instance of this activity.
     */
    public void getMyProfilePost() {
        if (getActivity() != null && getContext() != null) {
            if (!isMyProfileSyncing) {
                isMyProfileSyncing = true;
                myProfilePresenter.getMyProfile(Utils.getToken(getApplicationContext()),
                        Utils.getUserId(getApplicationContext()));
            }
        } else {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    /**
     * Unlike getMyProfilePost there is no in-flight guard, so each call sends its own request.
     */
    public void getUserNewVisitsCount() {
        if (getActivity() != null &&getContext() != null) {
            myProfilePresenter.getUserNewVisitsCount(Utils.getToken(getApplicationContext()),
                    Utils.getUserId(getApplicationContext()));
        } else {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    @Override
    public void myProfileReady(UserDetailsResponse userDetailsResponse) {
        if (userDetailsResponse.isStatus()) {
            // When status is true, the code expects getUserData() to hold at least one record, and
            // only the first one is used.
            UserWithDetails userData = userDetailsResponse.getUserData().get(0);
            usernameTextView.setText(userData.getUsername());

            String profilePhotoURLString = userData.getProfilePhotoURL();
            // The raw value is stored before null mapping and prefixing, so the stored value is
            // the bare server value.
            Utils.setProfilePhotoURL(getApplicationContext(), profilePhotoURLString);
            // A null value, the text "null" and an empty string all end up showing the no_photo
            // drawable.
            if (profilePhotoURLString == null) {
                profilePhotoURLString = "";
            }
            if (profilePhotoURLString.equals("null") || profilePhotoURLString.equals("")) {
                Picasso.with(getApplicationContext())
                        .load(R.drawable.no_photo)
                        .fit()
                        .centerCrop()
                        .into(myProfilePhotoImageView);
            } else {
                // Any other value is treated as a file name under the photo server base, so
                // "a.jpg" becomes the base path followed by "a.jpg".
                profilePhotoURLString = "http://photos.example/files/" + profilePhotoURLString;
                Picasso.with(getApplicationContext())
                        .load(profilePhotoURLString)
                        .fit()
                        .centerCrop()
                        .into(myProfilePhotoImageView);
            }

            int newVisitCount = userData.getUserVisitCount();
            newVisitsTextView.setText(getApplicationContext().getResources().getString(R.string.new_visits,
                    newVisitCount));

            // A positive count posts MessageEvent code 4 with notifyTabs and optionalBool true,
            // then fades the circle badge in over 150 ms. Zero or a negative count posts the same
            // event with optionalBool false, tints newVisitsIcon with colorPrimary, and fades the
            // badge out to GONE. Each fade runs only when the badge is not already in its target
            // state.
            if (newVisitCount > 0) {
                MessageEvent messageEvent = new MessageEvent(4);
                messageEvent.setNotifyTabs(true);
                messageEvent.setOptionalBool(true);
                EventBus.getDefault().post(messageEvent);
                if (newVisitsCircleIcon.getVisibility() != View.VISIBLE) {
                    Utils.fadeAnimation(newVisitsCircleIcon, 0.0f, 1.0f, 150, View.VISIBLE);
                }
            } else {
                MessageEvent messageEvent = new MessageEvent(4);
                messageEvent.setNotifyTabs(true);
                messageEvent.setOptionalBool(false);
                EventBus.getDefault().post(messageEvent);
                newVisitsIcon.setColorFilter(getApplicationContext().getResources().getColor(R.color.colorPrimary));
                if (newVisitsCircleIcon.getVisibility() != View.GONE) {
                    Utils.fadeAnimation(newVisitsCircleIcon, 1.0f, 0.0f, 150, View.GONE);
                }
            }
        } else {
            userDetailsResponse.handleFailure(getActivity());
        }

        // The flag is cleared on both the success path and the failed-status path, so either
        // outcome allows a new request.
        isMyProfileSyncing = false;

    }

    @Override
    public void myProfileFailed() {
        // Clearing the flag on failure lets the next getMyProfilePost call send a fresh request.
        isMyProfileSyncing = false;
    }

    @Override
    public void userNewVisitsCountReady(UserNewVisitsCountResponse userNewVisitsCountResponse) {
        if (userNewVisitsCountResponse.isStatus()) {
            int newVisitCount = userNewVisitsCountResponse.getUserNewVisitsCount();
            newVisitsTextView.setText(getApplicationContext().getResources().getString(R.string.new_visits,
                    newVisitCount));

            if (newVisitCount > 0) {
                MessageEvent messageEvent = new MessageEvent(4);
                messageEvent.setNotifyTabs(true);
                messageEvent.setOptionalBool(true);
                EventBus.getDefault().post(messageEvent);
                if (newVisitsCircleIcon.getVisibility() != View.VISIBLE) {
                    Utils.fadeAnimation(newVisitsCircleIcon, 0.0f, 1.0f, 150, View.VISIBLE);
                }
            } else {
                MessageEvent messageEvent = new MessageEvent(4);
                messageEvent.setNotifyTabs(true);
                messageEvent.setOptionalBool(false);
                EventBus.getDefault().post(messageEvent);
                newVisitsIcon.setColorFilter(getApplicationContext().getResources().getColor(R.color.colorPrimary));
                if (newVisitsCircleIcon.getVisibility() != View.GONE) {
                    Utils.fadeAnimation(newVisitsCircleIcon, 1.0f, 0.0f, 150, View.GONE);
                }
            }
        } else {
            userNewVisitsCountResponse.handleFailure(getActivity());
        }
    }

    public void updateUsernameTextView() {
        // Shows the username held by Utils. The null check covers calls made before binding or
        // after the view fields are cleared.
        if (usernameTextView != null && getContext() != null) {
            usernameTextView.setText(Utils.getUsername(getApplicationContext()));
        }
    }

    /**
     * The back button's listener is set by MyProfileActivity_ViewBinding, which calls this method.
     */
    @OnClick(R.id.backButton)
    void finishActivity() {
        finish();
    }

    /**
     * Both helpers return this activity itself, so they are never null.
     */
    private Activity getActivity() {
        return MyProfileActivity.this;
    }

    private Context getContext() {
        return MyProfileActivity.this;
    }

}
