/*
 * Screen for viewing and changing a user's search preferences: search distance, talkative mode,
 * three gender filters and the list of blocked users. On a fresh start it builds the views, shows
 * a progress dialog and asks the presenter for the stored settings. The presenter answers through
 * the listener methods, which fill the controls and only then set loadedSettings, so the
 * check-change callbacks fired while filling do not send values back. Each later control change
 * goes to the presenter as its own request. A successful distance or filter update sets
 * settingsHaveChanged, and onDestroy turns that flag into an event bus message that asks for
 * nearby users to be refreshed.
 */
package com.talnofen.vanilla.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.adapters.BlockedAdapter;
import com.talnofen.vanilla.adapters.EmptyRecyclerViewAdapter;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.BlockedUsersListResponse;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.UserSearchSettingsData;
import com.talnofen.vanilla.models.UserSearchSettingsResponse;
import com.talnofen.vanilla.presenters.SearchSettingsActivityPresenter;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the presenter's listener so the presenter can hand each server answer back through
 * the matching Ready or Failed method below.
 */
public class SearchSettingsActivity extends AppCompatActivity implements
        SearchSettingsActivityPresenter.SearchSettingsActivityPresenterListener {

    /**
     * The view fields below are filled by ButterKnife.bind in onCreate and are null before that
     * call.
     */
    @BindView(R.id.searchDistanceSeekBar)
    SeekBar searchDistanceSeekBar;
    @BindView(R.id.searchLocationTextView)
    TextView searchLocationTextView;
    @BindView(R.id.blockedUsersCountTextView)
    TextView blockedUsersCountTextView;
    @BindView(R.id.distanceTextView)
    TextView distanceTextView;
    @BindView(R.id.distanceHeaderTextView)
    TextView distanceHeaderTextView;
    @BindView(R.id.talkativeModeSwitch)
    SwitchCompat talkativeModeSwitch;
    @BindView(R.id.filterMaleCheckBox)
    CheckBox filterMaleCheckBox;
    @BindView(R.id.filterFemaleCheckBox)
    CheckBox filterFemaleCheckBox;
    @BindView(R.id.filterTransgenderCheckBox)
    CheckBox filterTransgenderCheckBox;
    @BindView(R.id.blockedUsersRelLay)
    RelativeLayout blockedUsersRelLay;

    private SearchSettingsActivityPresenter searchSettingsActivityPresenter;
    /**
     * Mirrors the talkative value from the last successful settings load: true only when the
     * server sends 1.
     */
    private boolean isTalkative;
    private ProgressDialog progressDialog;
    private Dialog blockedUsersListDialog;
    /**
     * Becomes true after any successful distance or filter update and is never reset. Talkative
     * mode changes do not set it. onDestroy reads it to decide whether to post the refresh event.
     */
    private boolean settingsHaveChanged;
    /**
     * Guard for the switch and checkbox listeners, false until the first successful settings load.
     * Once true it stays true, so a later reload that changes a checkbox's state sends an update
     * for that box.
     */
    private boolean loadedSettings;

    /**
     * Returns the activity itself, for use inside the anonymous listener classes, where "this"
     * would be the listener.
     */
    private Context getContext() {
        return SearchSettingsActivity.this;
    }

    private Activity getActivity() {
        return SearchSettingsActivity.this;
    }

    @BindView(R.id.back_image_button)
    ImageButton backImageButton;

    /**
     * Wraps the base context so Calligraphy can apply the configured font attributes to views
     * inflated by this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the system recreates this screen from saved state, the screen is not rebuilt.
        // Instead MainActivity starts in a new task that replaces the existing one, with no
        // transition animation, and none of the views in this branch are bound.
        if (savedInstanceState != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else {
            // The default font is set before setContentView so the views inflated next already
            // pick it up.
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );

            setContentView(R.layout.activity_search_settings);
            // Binding must run before any of the @BindView fields are used below.
            ButterKnife.bind(this);
            searchSettingsActivityPresenter = new SearchSettingsActivityPresenter(getContext(), this);
            isTalkative = false;
            settingsHaveChanged = false;
            loadedSettings = false;

            // Stays on screen until userSearchSettingsReady or userSearchSettingsFailed dismisses
            // it.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.show();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View customProgressDialogView = inflater.inflate(R.layout.custom_progressdialog,
                    findViewById(R.id.customProgressDialogRoot));
            // Custom content is set after show(). If that throws, the message is logged and the
            // dialog keeps its default look.
            try {
                progressDialog.setContentView(customProgressDialogView);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }

            // Let the user dismiss the progress dialog after five seconds
            Handler progressHandler = new Handler();
            progressHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setCancelable(true);
                }
            }, 5000);


            // Starts from the locally stored talkative value and stays disabled until a settings
            // response arrives. Both settings callbacks re-enable it.
            talkativeModeSwitch.setChecked(Utils.isTalkative(getContext()));
            talkativeModeSwitch.setEnabled(false);

            talkativeModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Disabling the switch blocks a second toggle while a request is pending.
                    // setTalkativeModeReady or setTalkativeModeFailed turns it back on.
                    if (loadedSettings) {
                        buttonView.setEnabled(false);
                        setTalkativeModePost(isChecked);
                    }
                }
            });

            blockedUsersRelLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBlockedUsersList();
                }
            });

            assert searchDistanceSeekBar != null;
            searchDistanceSeekBar.bringToFront();

            // The km label follows every progress change, including setProgress from loaded
            // settings. The server update is sent only when the finger lifts, so dragging from 10
            // to 25 sends a single request with 25.
            searchDistanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (distanceTextView != null) {
                        distanceTextView.setText(getString(R.string.kilometer_km, Integer.toString(progress)));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    updateUserSearchSettingsPost(seekBar.getProgress());
                }
            });

            // Each filter box sends only its own value, as "1" or "0", with null for the other
            // two. For example, unchecking female sends (null, "0", null).
            filterMaleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (loadedSettings) {
                        int isFilterMale = isChecked ? 1 : 0;
                        updateUserFilterSettingsPost(String.valueOf(isFilterMale), null, null);
                    }
                }
            });

            filterFemaleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (loadedSettings) {
                        int isFilterFemale = isChecked ? 1 : 0;
                        updateUserFilterSettingsPost(null, String.valueOf(isFilterFemale), null);
                    }
                }
            });

            filterTransgenderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (loadedSettings) {
                        int isFilterTransgender = isChecked ? 1 : 0;
                        updateUserFilterSettingsPost(null, null, String.valueOf(isFilterTransgender));
                    }
                }
            });

            assert backImageButton != null;
            // The back button and the floating action button both close the screen through
            // onBackPressed.
            backImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchSettingsActivity.this.onBackPressed();
                }
            });

            FloatingActionButton fab = findViewById(R.id.fab);
            assert fab != null;
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchSettingsActivity.this.onBackPressed();
                }
            });

            // First load. The reply arrives in userSearchSettingsReady or
            // userSearchSettingsFailed.
            getUserSearchSettingsPost(Utils.getToken(getContext()), Utils.getUserId(getContext()));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted once per visit, however many updates succeeded, so the receiver refreshes nearby
        // users a single time after the screen closes.
        if (settingsHaveChanged) {
            EventBus.getDefault().post(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_NEARBY_USERS_CODE()));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void getSearchCity(Activity context) {
        Double latitude = Utils.getUserLatitude(getContext());
        Double longitude = Utils.getUserLongitude(getContext());
        if (latitude != null && longitude != null && !latitude.isNaN() && !longitude.isNaN()) {
            try {
                // TODO: MOVE TO BACKGROUND THREAD
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                String address = addresses.get(0).getAddressLine(0);
                String city = addresses.get(0).getAddressLine(1);
                String state = addresses.get(0).getAddressLine(2);
                String subAdminArea = addresses.get(0).getSubAdminArea();
                String adminArea = addresses.get(0).getAdminArea();
                String searchLocation = city + ", " + state;
                searchLocationTextView.setText(searchLocation);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the dialog and requests the blocked list before showing it. The list is filled in
     * later, in blockedUsersListReady. The full-width layout params are copied from the window
     * before show() but applied after it.
     */
    private void showBlockedUsersList() {
        blockedUsersListDialog = new Dialog(getContext());
        blockedUsersListDialog.setContentView(R.layout.blocked_users_layout);
        blockedUsersListDialog.setTitle(getString(R.string.blocked_users_capital));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(blockedUsersListDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getBlockedUsersListPost();

        // Closing the dialog reloads the settings so the blocked-users count reflects whatever
        // changed inside the dialog.
        blockedUsersListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getUserSearchSettingsPost(Utils.getToken(getContext()),
                        Utils.getUserId(getContext()));
            }
        });

        blockedUsersListDialog.show();
        blockedUsersListDialog.getWindow().setAttributes(lp);
    }

    /**
     * Ignored when the dialog was never created. An empty placeholder adapter is set first. When
     * the list is empty, the "no blocked users" view fades in and the list fades out over 150 ms,
     * but the BlockedAdapter is still attached afterwards.
     */
    @Override
    public void blockedUsersListReady(BlockedUsersListResponse blockedUsersListResponse) {
        if (blockedUsersListResponse.isStatus()) {
            if (blockedUsersListDialog != null) {
                RecyclerView blockedUsersRecyclerView = blockedUsersListDialog.findViewById(R.id.blockedUsersRecyclerView);
                blockedUsersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                blockedUsersRecyclerView.setAdapter(new EmptyRecyclerViewAdapter());
                RelativeLayout noBlockedUsersRelLay = blockedUsersListDialog.findViewById(R.id.noBlockedUsersRelLay);

                if (blockedUsersListResponse.getBlockedUsers().size() == 0) {
                    Utils.fadeAnimation(noBlockedUsersRelLay, 0, 1, 150, View.VISIBLE);
                    Utils.fadeAnimation(blockedUsersRecyclerView, 1, 0, 150, View.GONE);
                }

                BlockedAdapter blockedAdapter = new BlockedAdapter(blockedUsersListResponse.getBlockedUsers(),
                        getContext(), getActivity(), blockedUsersListDialog);
                blockedUsersRecyclerView.setAdapter(blockedAdapter);
                blockedAdapter.notifyDataSetChanged();
            }
        } else {
            blockedUsersListResponse.handleFailure(getActivity());
        }
    }

    public void getBlockedUsersListPost() {
        searchSettingsActivityPresenter.getBlockedUsersList(Utils.getToken(getContext()), Utils.getUserId(getContext()));
    }

    /**
     * Converts the switch state to the 1 or 0 flag the presenter expects.
     */
    public void setTalkativeModePost(boolean isChecked) {
        int talkativeActive = isChecked ? 1 : 0;
        searchSettingsActivityPresenter.setTalkativeMode(Utils.getToken(getContext()), Utils.getUserId(getContext()), talkativeActive);
    }

    /**
     * On success the switch is set to the value that was sent and MainActivity is told about the
     * new status. setChecked to the same value fires no listener, so no new request follows. The
     * switch is re-enabled on both paths.
     */
    @Override
    public void setTalkativeModeReady(BaseResponse baseResponse, int talkativeActive) {
        if (baseResponse.isStatus()) {
            talkativeModeSwitch.setChecked(talkativeActive == 1);
            talkativeModeSwitch.setEnabled(true);
            MainActivity.updateTalkativeStatus(getContext(), talkativeActive == 1);
        } else {
            talkativeModeSwitch.setEnabled(true);
            baseResponse.handleFailure(getActivity());
        }
    }

    /**
     * Request failure: the switch is re-enabled and left in the position the user toggled it to.
     */
    @Override
    public void setTalkativeModeFailed() {
        talkativeModeSwitch.setEnabled(true);
    }

    /**
     * Asks the presenter for the stored settings. Called on first load and again each time the
     * blocked-users dialog closes.
     */
    public void getUserSearchSettingsPost(String token, int userId) {
        searchSettingsActivityPresenter.getUserSearchSettings(Utils.getToken(getContext()), Utils.getUserId(getContext()));
    }

    /**
     * Fills every control from the response. loadedSettings is set only after all the setChecked
     * calls, so the first fill sends no updates. The switch is re-enabled and the progress dialog
     * dismissed whether or not the status is true.
     */
    @Override
    public void userSearchSettingsReady(UserSearchSettingsResponse userSearchSettingsResponse) {
        if (userSearchSettingsResponse.isStatus()) {
            UserSearchSettingsData userSearchSettingsData = userSearchSettingsResponse.getUserSearchSettingsData();
            int userSearchDistance = userSearchSettingsData.getSearchDistance();

            // Formats with the device locale's grouping, so a count of 1234 shows as "1,234" in an
            // English locale.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
            blockedUsersCountTextView.setText(numberFormat.format(userSearchSettingsData.getBlockedUsersCount()));

            if (userSearchSettingsData.getTalkative() == 1) {
                isTalkative = true;
                talkativeModeSwitch.setChecked(true);
            } else {
                isTalkative = false;
                talkativeModeSwitch.setChecked(false);
            }

            // setProgress fires onProgressChanged, which updates the km label, but not
            // onStopTrackingTouch, so no update request is sent.
            searchDistanceSeekBar.setProgress(userSearchDistance);

            if (userSearchSettingsData.getFilterMale() == 1) {
                filterMaleCheckBox.setChecked(true);
            } else {
                filterMaleCheckBox.setChecked(false);
            }

            if (userSearchSettingsData.getFilterFemale() == 1) {
                filterFemaleCheckBox.setChecked(true);
            } else {
                filterFemaleCheckBox.setChecked(false);
            }

            if (userSearchSettingsData.getFilterTransgender() == 1) {
                filterTransgenderCheckBox.setChecked(true);
            } else {
                filterTransgenderCheckBox.setChecked(false);
            }

            loadedSettings = true;
        } else {
            userSearchSettingsResponse.handleFailure(getActivity());
        }
        talkativeModeSwitch.setEnabled(true);
        progressDialog.dismiss();
    }

    /**
     * Request failure: the switch is re-enabled and the progress dialog dismissed, and the
     * controls keep whatever they held before.
     */
    @Override
    public void userSearchSettingsFailed() {
        talkativeModeSwitch.setEnabled(true);
        progressDialog.dismiss();
    }

    /**
     * Sends the seek bar value, the same number shown in the km label.
     */
    public void updateUserSearchSettingsPost(int updatedDistance) {
        searchSettingsActivityPresenter.updateUserSearchSettings(Utils.getToken(getContext()),
                Utils.getUserId(getContext()), updatedDistance);
    }

    @Override
    public void updateUserSearchSettingsReady(BaseResponse baseResponse) {
        // As with the filters, only a successful update marks the settings as changed.
        if (baseResponse.isStatus()) {
            settingsHaveChanged = true;
            Log.d("Update Settings", "Successful");
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    public void updateUserFilterSettingsPost(String searchFilterMale, String searchFilterFemale,
                                             String searchFilterTransgender) {
        searchSettingsActivityPresenter.updateUserFilterSettings(Utils.getToken(getContext()),
                Utils.getUserId(getContext()), searchFilterMale, searchFilterFemale, searchFilterTransgender);
    }

    /**
     * Only a successful filter update marks the settings as changed, which triggers the refresh
     * event in onDestroy.
     */
    @Override
    public void updateUserFilterSettingsReady(BaseResponse baseResponse) {
        if (baseResponse.isStatus()) {
            settingsHaveChanged = true;
            Log.d("Update Settings", "Successfull");
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    /**
     * Only calls super and logs. No fields of this activity are saved, and onCreate does not
     * rebuild from the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d("SAVE INSTANCE STATE", "WORKED");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("ON RESTORE INSTANCE", "WORKED");
    }

}
