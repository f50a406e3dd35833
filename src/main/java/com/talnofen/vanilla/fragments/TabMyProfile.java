/*
 * Shows the signed-in user's own profile tab: username, profile photo, new-visit count, and rows
 * that open the edit, visits, search-settings and user-settings screens or log out. onCreateView
 * binds the views, creates the presenter, wires the click handlers and asks the presenter for the
 * profile; the presenter answers through myProfileReady, myProfileFailed and
 * userNewVisitsCountReady. Refreshes also come in as sticky EventBus messages while the fragment
 * is started (between onStart and onStop), and whenever the pager makes the tab visible. A static
 * flag shared by all instances keeps a second profile request from starting while one is in
 * flight.
 */
package com.talnofen.vanilla.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.activities.EditUserActivity;
import com.talnofen.vanilla.activities.SearchSettingsActivity;
import com.talnofen.vanilla.activities.UserSettingsActivity;
import com.talnofen.vanilla.activities.VisitsAndLikesActivity;
import com.talnofen.vanilla.legacy.UserActivity;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.UserDetailsResponse;
import com.talnofen.vanilla.models.UserNewVisitsCountResponse;
import com.talnofen.vanilla.models.UserWithDetails;
import com.talnofen.vanilla.presenters.MyProfilePresenter;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;
import com.talnofen.vanilla.views.SquareImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TabMyProfile extends Fragment implements MyProfilePresenter.MyProfilePresenterListener {

    /**
     * Each view field is filled by ButterKnife.bind in onCreateView, so it is null before the view
     * is created.
     */
    @BindView(R.id.myProfilePhotoImageView)
    SquareImageView myProfilePhotoImageView;
    @BindView(R.id.newVisitsIcon)
    ImageView newVisitsIcon;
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

    private MyProfilePresenter myProfilePresenter;
    /**
     * Static, so the in-flight guard is shared across every TabMyProfile instance; set in
     * getMyProfilePost and cleared by both presenter callbacks.
     */
    private static boolean isMyProfileSyncing;
    /**
     * Set false when the view is created and true once the tab has been shown; nothing in this
     * class reads it.
     */
    public boolean isTabVisitedBefore;

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart delivers any sticky MessageEvent posted while the fragment was
        // stopped, so refresh requests made from other screens are not lost.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true)
    public void onEvent(MessageEvent messageEvent){
        // Each recognised code triggers its refresh and then removes the sticky event, so the same
        // request is not replayed on the next onStart; unrecognised codes stay sticky.
        if(getActivity() != null && getContext() != null){
            if(messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_REFRESH_VISITS_COUNT_CODE()){
                getUserNewVisitsCount();
                EventBus.getDefault().removeStickyEvent(messageEvent);
            } else if(messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_REFRESH_MY_PROFILE_CODE()){
                getMyProfilePost();
                EventBus.getDefault().removeStickyEvent(messageEvent);
            } else if(messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_REFRESH_USERNAME()){
                updateUsernameTextView();
                EventBus.getDefault().removeStickyEvent(messageEvent);
            } else if(messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_REFRESH_PROFILE_PHOTO_IMAGE()){
                updateProfilePhotoImageView();
                EventBus.getDefault().removeStickyEvent(messageEvent);
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {

        super.setMenuVisibility(menuVisible);

        // The pager calls this when the tab is selected, possibly before the fragment is attached,
        // hence the context check; each visit re-fetches the visit count.
        if(menuVisible && getContext() != null){
            getUserNewVisitsCount();
            isTabVisitedBefore = true;
        }

    }

    public TabMyProfile() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView =  inflater.inflate(R.layout.fragment_my_profile, container, false);
        ButterKnife.bind(this, rootView);
        myProfilePresenter = new MyProfilePresenter(getContext(), this);
        // Clears the shared guard so a stale value from another instance cannot block the first
        // fetch below.
        isMyProfileSyncing = false;
        isTabVisitedBefore = false;

        userPhotoRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editProfileIntent = new Intent(getContext(), EditUserActivity.class);
                getContext().startActivity(editProfileIntent);
            }
        });
        editProfileRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editProfileIntent = new Intent(getContext(), EditUserActivity.class);
                getContext().startActivity(editProfileIntent);
            }
        });
        newVisitsRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent visitsAndLikesIntent = new Intent(getContext(), VisitsAndLikesActivity.class);
                // Opens the visits screen on its first pager page (index 0).
                visitsAndLikesIntent.putExtra("pager_section_number", 0);
                getContext().startActivity(visitsAndLikesIntent);
            }
        });
        userPreferencesRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent searchSettingsIntent = new Intent(getContext(), SearchSettingsActivity.class);
                getContext().startActivity(searchSettingsIntent);
            }
        });
        userSettingsRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent userSettingsIntent = new Intent(getContext(), UserSettingsActivity.class);
                getContext().startActivity(userSettingsIntent);
            }
        });

        // Cleared until the profile response fills it in.
        usernameTextView.setText("");

        // Re-enabled on every view creation because the click handler disables it.
        logOutRelLay.setEnabled(true);
        logOutRelLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before the request so repeated taps cannot send several log-out calls;
                // the layout itself is handed to logOutPost along with the token and user id.
                logOutRelLay.setEnabled(false);
                UserActivity.logOutPost(getActivity(), getContext(), Utils.getToken(getContext()), Utils.getUserId(getContext()), logOutRelLay);
            }
        });

        // The initial profile load runs as soon as the views and presenter exist.
        getMyProfilePost();
        return rootView;
    }

    /**
     * Starts at most one profile request at a time; a call made while isMyProfileSyncing is true
     * is dropped, not queued.
     */
    public void getMyProfilePost() {
        if(getActivity() != null && getContext() != null){
            if(!isMyProfileSyncing){
                isMyProfileSyncing = true;
                myProfilePresenter.getMyProfile(Utils.getToken(getContext()), Utils.getUserId(getContext()));
            }
        } else {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    /**
     * Unlike the profile fetch, this has no in-flight guard, so overlapping calls each reach the
     * presenter.
     */
    public void getUserNewVisitsCount() {
        if(getActivity() != null && getContext() != null){
            myProfilePresenter.getUserNewVisitsCount(Utils.getToken(getContext()), Utils.getUserId(getContext()));
        } else {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    @Override
    public void myProfileReady(UserDetailsResponse userDetailsResponse) {

        // Only the first entry of the response's user list is used; an unsuccessful status goes to
        // handleFailure instead.
        if(getContext() != null && userDetailsResponse.isStatus()){
            UserWithDetails currentUser = userDetailsResponse.getUserData().get(0);
            usernameTextView.setText(currentUser.getUsername());
            String profilePhotoURL = currentUser.getProfilePhotoURL();
            // The raw value is stored before normalising, so a null or "null" URL is stored as
            // given and updateProfilePhotoImageView applies the same checks when reading it back.
            Utils.setProfilePhotoURL(getContext(), profilePhotoURL);
            profilePhotoURL = profilePhotoURL == null ? "" : profilePhotoURL;
            // A missing, empty or literal "null" URL shows the no_photo drawable; otherwise the
            // stored file name is appended to the fixed photo path, e.g. "a.jpg" becomes that path
            // followed by "a.jpg".
            if (!profilePhotoURL.equals("null") && !profilePhotoURL.equals("")) {
                profilePhotoURL = "http://media.example/photos/" + profilePhotoURL;
                Picasso.with(getContext()).load(profilePhotoURL)
                        .fit()
                        .centerCrop()
                        .into(myProfilePhotoImageView);
            } else {
                Picasso.with(getContext()).load(R.drawable.no_photo)
                        .fit()
                        .centerCrop()
                        .into(myProfilePhotoImageView);
            }

            int userNewVisitsCount = currentUser.getUserVisitCount();
            // The count is formatted into the new_visits string resource, e.g. 3 yields that
            // string with 3 substituted.
            newVisitsTextView.setText(getString(R.string.new_visits, userNewVisitsCount));

            // Posts a MessageEvent with code 4 and notifyTabs set, carrying whether the count is
            // above zero; a count of zero or less also tints the visits icon with colorPrimary,
            // and nothing here clears that tint later.
            if (userNewVisitsCount > 0) {
                MessageEvent messageEvent = new MessageEvent(4);
                messageEvent.setNotifyTabs(true);
                messageEvent.setOptionalBool(true);
                EventBus.getDefault().post(messageEvent);
            } else {
                MessageEvent messageEvent = new MessageEvent(4);
                messageEvent.setNotifyTabs(true);
                messageEvent.setOptionalBool(false);
                EventBus.getDefault().post(messageEvent);
                newVisitsIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            }
        } else {
            userDetailsResponse.handleFailure(getActivity());
        }
        // Reset on success and failure alike, so the next getMyProfilePost can start a new
        // request.
        isMyProfileSyncing = false;
    }

    @Override
    public void myProfileFailed() {
        // Without this reset a failed request would block every later profile fetch, because the
        // guard is static.
        isMyProfileSyncing = false;
    }

    @Override
    public void userNewVisitsCountReady(UserNewVisitsCountResponse userNewVisitsCountResponse) {
        // The response can arrive after the fragment is detached or before views are bound, so it
        // is ignored in those cases rather than touching null views.
        if(getActivity() != null && getContext() != null && newVisitsTextView != null){
            if(userNewVisitsCountResponse.isStatus()) {
                int userNewVisitsCount = userNewVisitsCountResponse.getUserNewVisitsCount();

                newVisitsTextView.setText(getString(R.string.new_visits, userNewVisitsCount));

                // Same event and tint handling as in myProfileReady, driven here by the dedicated
                // visit-count response.
                if (userNewVisitsCount > 0) {
                    MessageEvent messageEvent = new MessageEvent(4);
                    messageEvent.setNotifyTabs(true);
                    messageEvent.setOptionalBool(true);
                    EventBus.getDefault().post(messageEvent);
                } else {
                    MessageEvent messageEvent = new MessageEvent(4);
                    messageEvent.setNotifyTabs(true);
                    messageEvent.setOptionalBool(false);
                    EventBus.getDefault().post(messageEvent);
                    newVisitsIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
            } else {
                userNewVisitsCountResponse.handleFailure(getActivity());
            }
        }
    }

    /**
     * Reads the username from Utils storage rather than from the server; used for the
     * refresh-username event.
     */
    public void updateUsernameTextView(){
        if(usernameTextView != null && getContext() != null) {
            usernameTextView.setText(Utils.getUsername(getContext()));
        }
    }

    /**
     * Redraws from the URL stored via Utils.setProfilePhotoURL, with the same null/"null"/empty
     * fallback to no_photo as myProfileReady.
     */
    public void updateProfilePhotoImageView(){
        if(myProfilePhotoImageView != null && getContext() != null) {
            String profilePhotoURL = Utils.getProfilePhotoURL(getContext());
            profilePhotoURL = profilePhotoURL == null ? "" : profilePhotoURL;
            if (!profilePhotoURL.equals("null") && !profilePhotoURL.equals("")) {
                profilePhotoURL = "http://media.example/photos/" + profilePhotoURL;
                Picasso.with(getContext()).load(profilePhotoURL)
                        .fit()
                        .centerCrop()
                        .into(myProfilePhotoImageView);
            } else {
                Picasso.with(getContext()).load(R.drawable.no_photo)
                        .fit()
                        .centerCrop()
                        .into(myProfilePhotoImageView);
            }
        }
    }

}
