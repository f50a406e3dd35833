/*
 * Shows another member's profile, loaded through UserProfileActivityPresenter, and lets the viewer
 * message them, send or answer a conversation request, block, unblock, report them or delete a
 * match. onCreate takes the target user id from saved state or the launching intent, shows a
 * progress dialog and asks the presenter for details. The presenter answers through the listener
 * overrides, which set the flags isMatch, relation, isBlockedByMe, hasBlockedMe and pendingRequest
 * and fade panels in or out. The options menu and the later action callbacks read those flags, so
 * their behaviour depends on details having arrived first. Successful actions notify the other
 * user through MyFirebaseMessagingService, and blocking posts sticky EventBus events so other
 * lists refresh.
 */
package com.talnofen.vanilla.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.adapters.UserDetailsListViewAdapter;
import com.talnofen.vanilla.adapters.UserPhotosPagerAdapter;
import com.talnofen.vanilla.fragments.RequestsFragment;
import com.talnofen.vanilla.fragments.TabUserConnections;
import com.talnofen.vanilla.legacy.TabUserMatches;
import com.talnofen.vanilla.legacy.UserActivity;
import com.talnofen.vanilla.models.ApproveRequestResponse;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.ContextMenuItem;
import com.talnofen.vanilla.models.CreateRequestResponse;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.UserDetailsListViewItem;
import com.talnofen.vanilla.models.UserDetailsResponse;
import com.talnofen.vanilla.models.UserWithDetails;
import com.talnofen.vanilla.presenters.UserProfileActivityPresenter;
import com.talnofen.vanilla.services.MyFirebaseMessagingService;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Every network result reaches this screen through the presenter listener overrides below. Each
 * override receives a response object that either reports success or handles its own failure
 * against this activity.
 */
public class UserProfileActivity extends AppCompatActivity implements UserProfileActivityPresenter.UserProfileActivityPresenterListener {

    /**
     * Set from this screen's intent and its details response, and read by the message button and
     * visit notification.
     */
    int detailUserId;
    /**
     * Taken from the details response, replaced by an empty string when null, and cut to 19
     * characters plus "..." when it is 22 characters or longer; it is shown in the header, in
     * confirmation dialogs and in the conversation intent.
     */
    String detailUserName;
    /**
     * Passed to the conversation screen only when non-empty; it stays null until details arrive.
     */
    String detailProfilePhotoURL;
    /**
     * Used as the target of the visit notification at the end of userDetailsReady.
     */
    String detailFirebaseToken;

    /**
     * Restored from the bundle or the intent. When true, userDetailsReady shows no message button
     * and no request panel, and unblockUserReady does not bring the message button back.
     */
    private boolean fromConversationActivity;

    /**
     * Chooses between the Block and Unblock menu entries, suppresses the contact panels and the
     * visit notification, and is updated by the details, block and unblock callbacks.
     */
    private boolean isBlockedByMe;
    /**
     * Set only from the details response. When true, the about text and detail rows are replaced
     * by the no-connection panel, and the contact options stay hidden.
     */
    private boolean hasBlockedMe;

    /**
     * Read by the options menu, by the block and unblock handlers, and set only in
     * userDetailsReady; the shown code compares it only against 0 and 1.
     */
    private int isMatch;
    /**
     * Read only in unblockUserReady, where relation 0 together with isMatch 0 brings the
     * send-request panel back.
     */
    private int relation;

    /**
     * True once a request from this viewer to the shown user exists, either reported by the server
     * or set after createRequestReady succeeds. While true, tapping the request row does not open
     * the message input.
     */
    private boolean pendingRequest = false;

    /**
     * Shown in onCreate and dismissed by userDetailsReady, userDetailsFailed or onDestroy,
     * whichever runs first.
     */
    private ProgressDialog progressDialog;

    /**
     * Loaded once in onCreate and shown only after a request is created successfully, and only if
     * it has finished loading by then.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Built in onCreate with this activity as its listener; every server call on this screen goes
     * through it.
     */
    private UserProfileActivityPresenter userProfileActivityPresenter;

    //==========
    // BINDINGS
    //==========
    @BindView(R.id.appbar) AppBarLayout appbar;
    @BindView(R.id.appbarGradientView) FrameLayout appbarGradientView;
    @BindView(R.id.backImageButton) ImageButton backImageButton;
    @BindView(R.id.menuImageButton) ImageButton menuImageButton;

    @BindView(R.id.sendMessageButton) FloatingActionButton sendMessageButton;

    @BindView(R.id.onlineIcon) ImageView onlineIcon;
    @BindView(R.id.messageUserImageView) ImageView messageUserImageView;
    @BindView(R.id.userUsernameTextView) TextView userUsernameTextView;
    @BindView(R.id.userDetailsTextView) TextView userDetailsTextView;
    @BindView(R.id.userDistanceTextView) TextView userDistanceTextView;
    @BindView(R.id.userContentScrollView) ScrollView userContentScrollView;
    @BindView(R.id.userPhotosViewPager) ViewPager userPhotosViewPager;

    @BindView(R.id.userSexOrientationTextView) TextView userSexOrientationTextView;
    @BindView(R.id.userAgeTextView) TextView userAgeTextView;

    @BindView(R.id.userAboutContainerRelLay) RelativeLayout userAboutContainerRelLay;
    @BindView(R.id.userDetailsContainerRelLay) RelativeLayout userDetailsContainerRelLay;

    @BindView(R.id.userDetailsHeaderTextView) TextView userDetailsHeaderTextView;
    @BindView(R.id.userDetailsListView) public ListView userDetailsListView;

    @BindView(R.id.userAboutHeaderTextView) TextView userAboutHeaderTextView;
    @BindView(R.id.backToTopButton) Button backToTopButton;
    @BindView(R.id.indicator) CircleIndicator indicator;

    @BindView(R.id.blockedUserRelLay) RelativeLayout blockedUserRelLay;
    @BindView(R.id.noConnectionWithUserRelLay) RelativeLayout noConnectionWithUserRelLay;
    @BindView(R.id.contactUserRelLay) RelativeLayout contactUserRelLay;
    @BindView(R.id.sendRequestView) RelativeLayout sendRequestView;
    @BindView(R.id.sendRequestContentView) RelativeLayout sendRequestContentView;
    @BindView(R.id.sendRequestTitleTextView) TextView sendRequestTitleTextView;
    @BindView(R.id.sendRequestImageButton) ImageButton sendRequestImageButton;
    @BindView(R.id.requestMessageEditText) EditText requestMessageEditText;

    @BindView(R.id.pendingRequestFromUserContentView) RelativeLayout pendingRequestFromUserContentView;
    @BindView(R.id.cancelRequestFromUserButton) Button cancelRequestFromUserButton;
    @BindView(R.id.approveRequestFromUserButton) Button approveRequestFromUserButton;
    @BindView(R.id.requesterUsernameTextView) TextView requesterUsernameTextView;
    @BindView(R.id.pendingRequestMessageTextView) TextView pendingRequestMessageTextView;

    //=============
    // END BINDINGS
    //=============

    @Override
    public void onDestroy(){

        // The photo and details adapters were built with this activity as their context, so they
        // are detached from their views before the activity is torn down.
        if(userPhotosViewPager != null){
            userPhotosViewPager.setAdapter(null);
        }

        if(userDetailsListView != null){
            userDetailsListView.setAdapter(null);
        }

        // Requests started with this context are cancelled before teardown, because their
        // callbacks touch bound views and the progress dialog, which is closed here instead.
        RestService.cancelRequestsWithContext(getContext());
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper lets text views inflated with this context pick up the default
        // font path configured in onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco has to be initialized before any of its views are inflated, so this runs ahead of
        // setContentView and the photo adapter.
        Fresco.initialize(this);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                .setFontAttrId(R.attr.fontPath)
                .build());

        // The layout is set before ButterKnife.bind, because binding looks up every @BindView
        // field by id in the inflated views.
        setContentView(R.layout.activity_user_profile);
        ButterKnife.bind(this);

        // The ads SDK is started and the interstitial is preloaded now, so it has time to load
        // before createRequestReady checks isLoaded.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        // The presenter has to exist before getUserDetailsPost runs further down, because that
        // call goes through it.
        userProfileActivityPresenter = new UserProfileActivityPresenter(getContext(), this);

        // Saved state takes priority over the intent. A missing extra leaves detailUserId at 0 and
        // fromConversationActivity false.
        if(savedInstanceState != null) {
            //if it was recreated after shutdown
            detailUserId = savedInstanceState.getInt("detail_user_id");

            fromConversationActivity = savedInstanceState.getBoolean("from_conversation_activity");
        }
        else{
            //if it is launched now
            Intent intent = getIntent();

            detailUserId = intent.getIntExtra("detail_user_id", 0);

            fromConversationActivity = intent.getBooleanExtra("from_conversation_activity", false);
        }

        // Both block flags start false until details arrive, so a menu opened before then offers
        // Block rather than Unblock.
        isBlockedByMe = false;
        hasBlockedMe = false;

        progressDialog = new ProgressDialog(getContext());
        // The custom layout is applied after show(). If setContentView throws, the exception is
        // only logged and the dialog stays up with its default content.
        progressDialog.show();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_progressdialog, findViewById(R.id.customProgressDialogRoot));
        try {
            progressDialog.setContentView(layout);
        }catch (Exception e){
            Log.e("Error", e.getMessage());
        }

        Handler mHandler = new Handler();
        // After 5000 ms the dialog is marked cancelable, so the user can dismiss it with Back if
        // neither details callback has closed it yet.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.setCancelable(true);
            }
        }, 5000);

        // Header texts are cleared so layout placeholder text is not shown while details load;
        // userDetailsReady fills them in.
        userUsernameTextView.setText("");
        userDetailsTextView.setText("");
        userDistanceTextView.setText("");

        userAboutHeaderTextView.setTypeface(Utils.getCustomFontBold(getContext()));
        userDetailsHeaderTextView.setTypeface(Utils.getCustomFontBold(getContext()));

        assert backImageButton != null;
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        assert backToTopButton != null;
        backToTopButton.setTypeface(Utils.getCustomFontBold(getContext()));
        backToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls the profile content back to its top edge.
                userContentScrollView.scrollTo(0, 0);
            }
        });

        // Only the request is started here. The block flags, match state and contact panels all
        // wait for userDetailsReady.
        getUserDetailsPost();

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent conversationIntent = new Intent(getContext(), UserConversationActivity.class);

                // The receiver id goes out as a string, and username and photo URL are added only
                // when non-empty. Before details arrive, only the id is sent.
                conversationIntent.putExtra("receiver_user_id", Integer.toString(detailUserId));

                if(detailUserName != null && detailUserName.length() > 0){
                    conversationIntent.putExtra("receiver_username", detailUserName);
                }
                if(detailProfilePhotoURL != null && detailProfilePhotoURL.length() > 0){
                    conversationIntent.putExtra("receiver_profile_photo_url", detailProfilePhotoURL);
                }

                getContext().startActivity(conversationIntent);
            }
        });

        assert menuImageButton != null;
        menuImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCustomOptionsMenu();
            }
        });

        sendRequestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input panel opens on the first tap only while no request is pending. Once it
                // is visible, further taps do nothing; after a request is sent, arrangeSentRequest
                // also disables this row.
                if(!pendingRequest){
                    if(sendRequestContentView.getVisibility() != View.VISIBLE){
                        sendRequestContentView.setVisibility(View.VISIBLE);
                        requestMessageEditText.requestFocus();
                        Utils.showKeyboard(getActivity(), requestMessageEditText);
                    }
                }
            }
        });

        sendRequestImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation and double-send protection happen in createConversationRequest.
                createConversationRequest();
            }
        });
    }

    @Override
    public void onBackPressed(){

        // Delegates to the default back handling; the back image button routes here as well.
        super.onBackPressed();
    }

    private void createCustomOptionsMenu(){

        // The context, resources, receiver id and username are captured as finals when the menu is
        // built, so dialogs opened from it show the name as it was at that moment. The order is:
        // delete match (matches only), block or unblock, then report.
        final Context currentContext = this.getContext();
        final Resources menuResource = currentContext.getResources();
        final String receiverUserId = Integer.toString(detailUserId);
        final String receiverUsername = detailUserName;
        List<ContextMenuItem> contextMenuItemList = new ArrayList<>();

        if(isMatch == 1){
            ContextMenuItem deleteMatchItem = new ContextMenuItem(0, menuResource.getString(R.string.delete_match), 1, new Runnable() {
                @Override
                public void run() {
                    Utils.customActionDialog(getActivity(), currentContext, menuResource.getString(R.string.are_you_sure), menuResource.getString(R.string.do_you_want_to_remove_match, receiverUsername), new Runnable() {
                        @Override
                        public void run() {
                            // receiverUserId is the string form of detailUserId, so parsing it
                            // back gives the same int. Deletion runs only after the confirmation
                            // dialog's action is chosen.
                            TabUserMatches.deleteMatchPost(Utils.getToken(getContext()), Utils.getUserId(getContext()), Integer.parseInt(receiverUserId), getActivity());
                        }
                    });
                }
            });
            contextMenuItemList.add(deleteMatchItem);
        }

        ContextMenuItem reportItem = new ContextMenuItem(0, menuResource.getString(R.string.report_user), 2, new Runnable() {
            @Override
            public void run() {
                // The report submenu is built when Report is tapped, so its isMatch check uses the
                // value at tap time. Only matches get the abusive option; photos and fake are
                // always offered.
                List<ContextMenuItem> contextReportMenuItemList = new ArrayList<>();

                if(isMatch == 1){
                    ContextMenuItem reportAbusiveItem = new ContextMenuItem(0, menuResource.getString(R.string.report_abusive), 1, new Runnable() {
                        @Override
                        public void run() {
                            Utils.customActionDialog(getActivity(), currentContext, menuResource.getString(R.string.are_you_sure), menuResource.getString(R.string.report_are_you_sure_message, receiverUsername, menuResource.getString(R.string.report_abusive)), new Runnable() {
                                @Override
                                public void run() {
                                    // Each report option passes its own code (1, 2 or 3) to
                                    // UserActivity.reportUserPost, after its own confirmation.
                                    UserActivity.reportUserPost(getActivity(), currentContext, receiverUserId, 1);
                                }
                            });
                        }
                    });
                    contextReportMenuItemList.add(reportAbusiveItem);
                }

                ContextMenuItem reportAnnoyingPhotosItem = new ContextMenuItem(0, menuResource.getString(R.string.report_annoying_photos), 2, new Runnable() {
                    @Override
                    public void run() {
                        Utils.customActionDialog(getActivity(), currentContext, menuResource.getString(R.string.are_you_sure), menuResource.getString(R.string.report_are_you_sure_message, receiverUsername, menuResource.getString(R.string.report_annoying_photos)), new Runnable() {
                            @Override
                            public void run() {
                                UserActivity.reportUserPost(getActivity(), currentContext, receiverUserId, 2);
                            }
                        });
                    }
                });

                ContextMenuItem reportFakeItem = new ContextMenuItem(0, menuResource.getString(R.string.report_fake), 3, new Runnable() {
                    @Override
                    public void run() {
                        Utils.customActionDialog(getActivity(), currentContext, menuResource.getString(R.string.are_you_sure), menuResource.getString(R.string.report_are_you_sure_message, receiverUsername, menuResource.getString(R.string.report_fake)), new Runnable() {
                            @Override
                            public void run() {
                                UserActivity.reportUserPost(getActivity(), currentContext, receiverUserId, 3);
                            }
                        });
                    }
                });
                contextReportMenuItemList.add(reportAnnoyingPhotosItem);
                contextReportMenuItemList.add(reportFakeItem);

                Utils.customContextMenu(currentContext, contextReportMenuItemList);
            }
        });

        // Unblocking runs straight away, while blocking first asks for confirmation; the results
        // arrive in unblockUserReady and blockUserReady.
        if(isBlockedByMe){
            ContextMenuItem unblockItem = new ContextMenuItem(0, menuResource.getString(R.string.unblock_user), 1, new Runnable() {
                @Override
                public void run() {
                    unblockUserPost(getActivity(), getContext(), receiverUserId);
                }
            });
            contextMenuItemList.add(unblockItem);
        }
        else {
            ContextMenuItem blockItem = new ContextMenuItem(0, menuResource.getString(R.string.block_user), 1, new Runnable() {
                @Override
                public void run() {
                    Utils.customActionDialog(getActivity(), currentContext, menuResource.getString(R.string.are_you_sure), menuResource.getString(R.string.do_you_want_to_block_user, receiverUsername), new Runnable() {
                        @Override
                        public void run() {
                            blockUserPost(getActivity(), getContext(), receiverUserId);
                        }
                    });
                }
            });
            contextMenuItemList.add(blockItem);
        }
        // Report is always added last, so it sits at the end of the menu whichever branches above
        // ran.
        contextMenuItemList.add(reportItem);

        // Opens the top-level menu; report options appear in a second menu opened from its Report
        // entry.
        Utils.customContextMenu(currentContext, contextMenuItemList);
    }

    /**
     * Uses the stored token and this viewer's own id with the given target id. The outcome comes
     * back through blockUserReady.
     */
    public void blockUserPost(Activity activity, Context context, String userIdToBlock){
        userProfileActivityPresenter.blockUser(Utils.getToken(getContext()), Utils.getUserId(getContext()), userIdToBlock);
    }

    /**
     * Same pattern as blockUserPost; the outcome comes back through unblockUserReady.
     */
    public void unblockUserPost(Activity activity, Context context, String userIdToUnblock){
        userProfileActivityPresenter.unblockUser(Utils.getToken(getContext()), Utils.getUserId(getContext()), userIdToUnblock);
    }

    public void getUserDetailsPost(){
        // Sends the viewer's stored latitude and longitude with the request. The result arrives in
        // userDetailsReady or userDetailsFailed.
        userProfileActivityPresenter.getUserDetails(Utils.getToken(getContext()), Utils.getUserId(getContext()), detailUserId, Utils.getUserLatitude(getContext()), Utils.getUserLongitude(getContext()));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // This bundle will also be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putInt("detail_user_id", detailUserId);

        // Only the id and the flag are saved; everything else is fetched again by
        // getUserDetailsPost after recreation.
        savedInstanceState.putBoolean("from_conversation_activity", fromConversationActivity);

        Log.d("SAVE INSTANCE STATE", "WORKED");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing is restored here, because onCreate already reads the same bundle keys.
        super.onRestoreInstanceState(savedInstanceState);

        Log.d("ON RESTORE INSTANCE", "WORKED");
    }

    /**
     * getActivity and getContext return the activity itself, so anonymous listeners can reach it
     * where a bare this would be the listener object.
     */
    private Activity getActivity(){
        return UserProfileActivity.this;
    }
    private Context getContext(){
        return UserProfileActivity.this;
    }

    @Override
    public void userDetailsReady(final UserDetailsResponse userDetailsResponse){

        if(userDetailsResponse.isStatus()) {
            // Only the first entry of userData is read, so the response must carry at least one
            // user when its status is true.
            UserWithDetails userData = userDetailsResponse.getUserData().get(0);

            relation = userData.getRelation();
            isMatch = userData.getIsMatch();

            hasBlockedMe = userDetailsResponse.isHasBlockedMe();

            pendingRequest = userDetailsResponse.isPendingRequest();
            // This local value is used only to pick the incoming-request panel; it is not stored,
            // unlike pendingRequest.
            boolean pendingRequestFromUser = userDetailsResponse.isPendingRequestFromUser();

            // The overlay animates only when its visibility actually has to change, so a repeated
            // details result does not fade it again.
            if (userData.getIsBlockedByMe() == 1) {
                isBlockedByMe = true;
                if (blockedUserRelLay.getVisibility() != View.VISIBLE) {
                    Utils.fadeAnimation(blockedUserRelLay, 0.0f, 1.0f, 150, View.VISIBLE);
                }
            } else {
                isBlockedByMe = false;
                if (blockedUserRelLay.getVisibility() == View.VISIBLE) {
                    Utils.fadeAnimation(blockedUserRelLay, 1.0f, 0.0f, 150, View.GONE);
                }
            }

            // Contact options appear only when neither side has blocked the other and the screen
            // was not opened from a conversation. Priority order: an approved conversation shows
            // the message button; otherwise an incoming request with data shows approve and
            // decline; otherwise the send-request panel opens, either ready to use or already in
            // sent state.
            if(!isBlockedByMe && !hasBlockedMe){
                if(!fromConversationActivity) {
                    if (userDetailsResponse.isHasApprovedConversation()) {
                        Utils.fadeAnimation(sendMessageButton, 0.0f, 1.0f, 150, View.VISIBLE);
                    }
                    else if(pendingRequestFromUser && userDetailsResponse.getRequestDataFromUser() != null){
                        String requestFromUserString = getApplicationContext().getResources().getString(R.string.user_sent_you_request,
                                userDetailsResponse.getUserData().get(0).getUsername());
                        requesterUsernameTextView.setText(requestFromUserString);
                        pendingRequestMessageTextView.setText(userDetailsResponse.getRequestDataFromUser().getMessage());
                        cancelRequestFromUserButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both buttons read the requester id from the response when
                                // clicked. The results arrive in deleteRequestReady and
                                // approveRequestReady.
                                deleteRequest(userDetailsResponse.getRequestDataFromUser().getUserId());
                            }
                        });
                        approveRequestFromUserButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                approveRequest(userDetailsResponse.getRequestDataFromUser().getUserId());
                            }
                        });

                        Utils.fadeAnimation(pendingRequestFromUserContentView, 0.0f, 1.0f, 150, View.VISIBLE);
                    }
                    else if (!pendingRequest) {
                        Utils.fadeAnimation(sendRequestView, 0.0f, 1.0f, 150, View.VISIBLE);
                        sendRequestView.setVisibility(View.VISIBLE);
                    } else if (pendingRequest) {
                        Utils.fadeAnimation(sendRequestView, 0.0f, 1.0f, 150, View.VISIBLE);
                        // The panel is shown but switched at once to its disabled sent state,
                        // because a request already exists.
                        arrangeSentRequest();
                    }
                }
            }

            int hasToken = userData.getHasToken();
            int lastActivityMinutesAgo = userData.getLastActivityMinutesAgo();

            // The online dot needs hasToken == 1. Minutes 0 to 15 turn it green, 16 up to
            // LAST_ACTIVITY_MIN_LIMIT turn it yellow, and anything else, including -1, hides it.
            // For example, 10 gives green and 40 gives yellow if the limit is at least 40.
            if(hasToken == 1){
                if(lastActivityMinutesAgo <= 15 && lastActivityMinutesAgo > -1){
                    onlineIcon.setColorFilter(getResources().getColor(R.color.colorGreen));
                    onlineIcon.setVisibility(View.VISIBLE);
                }
                else if(lastActivityMinutesAgo <= Constants.Companion.getLAST_ACTIVITY_MIN_LIMIT() && lastActivityMinutesAgo > 15){
                    onlineIcon.setColorFilter(getResources().getColor(R.color.colorYellow));
                    onlineIcon.setVisibility(View.VISIBLE);
                }
                else{
                    onlineIcon.setVisibility(View.GONE);
                }
            }
            else{
                onlineIcon.setVisibility(View.GONE);
            }

            detailProfilePhotoURL = userData.getProfilePhotoURL();

            detailUserName = userData.getUsername();

            if (detailUserName == null) {
                detailUserName = "";
            }

            // A 25-character name becomes its first 19 characters plus "...", which is 22
            // characters; a 21-character name is left unchanged.
            if (detailUserName.length() >= 22) {
                detailUserName = detailUserName.substring(0, 19) + "...";
            }

            detailFirebaseToken = userData.getFirebaseToken();
            // The age is concatenated into a string first, so a null age becomes "null". That
            // value, an empty string or "0" hides the age view.
            String userAgeString = "" + userData.getAge();

            if (userAgeString.equals("") || userAgeString.equals("null") || userAgeString.equals("0")) {
                userAgeTextView.setVisibility(View.GONE);
            } else {
                String userAgeStringWithComma = ", " + userAgeString;
                userAgeTextView.setText(userAgeStringWithComma);
                userAgeTextView.setVisibility(View.VISIBLE);
            }

            userUsernameTextView.setText(detailUserName);
            // The distance goes through its string form into a float and is rounded. For example,
            // 3.6 becomes "4 km" and 2.4 becomes "2 km".
            String userDistanceString = Math.round(Float.parseFloat("" + userData.getDistance())) + " km";
            userDistanceTextView.setText(userDistanceString);

            UserPhotosPagerAdapter userPhotosPagerAdapter = new UserPhotosPagerAdapter(getContext(), userData.getUserPhotos());
            // A new adapter is built for each details result. The indicator is attached
            // afterwards, because it reads the pager's adapter to draw its dots.
            userPhotosViewPager.setAdapter(userPhotosPagerAdapter);

            indicator.setViewPager(userPhotosViewPager);

            // About text and detail rows are shown only when the other user has not blocked the
            // viewer; otherwise the no-connection panel replaces them.
            if (!hasBlockedMe) {
                String aboutString = userData.getAbout();
                if (aboutString == null) {
                    aboutString = "";
                }
                // About is hidden when it is null, the literal "null" or empty; otherwise the text
                // is set before its container fades in.
                if (aboutString.equals("null") || aboutString.equals("")) {
                    userAboutContainerRelLay.setVisibility(View.GONE);
                } else {
                    userDetailsTextView.setText(aboutString);

                    Utils.fadeAnimation(userAboutContainerRelLay, 0.0f, 1.0f, 150, View.VISIBLE);
                }

                //USER DETAILS
                Resources resources = getContext().getResources();

                List<UserDetailsListViewItem> userDetailsItemList = new ArrayList<>();

                //GENDER
                String genderDescriptionString = "";
                // Each attribute follows the same three steps. First, a string resource is looked
                // up by prefix plus code, so gender 2 looks for "gender_description_2", and
                // getIdentifier returns 0 when none exists. Next, a non-zero code falls back to
                // the server's original description. Finally, a row is added only if text remains.
                int genderDescriptionStringId = resources.getIdentifier("gender_description_" + userData.getGender(), "string", getContext().getPackageName());
                if (genderDescriptionStringId != 0) {
                    genderDescriptionString = getString(genderDescriptionStringId);
                }
                // Code 0 with no matching resource skips the fallback, so the attribute is left
                // out of the list.
                if (genderDescriptionString.equals("") && userData.getGender() != 0) {
                    genderDescriptionString = userData.getOriginalGenderDescription();
                }

                if (!genderDescriptionString.equals("")) {
                    // Each row gets a label, a fixed per-attribute number (1 here, 3, 13, 2 and so
                    // on below) and the raw code alongside the text shown.
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.gender), 1, genderDescriptionString, userData.getGender(), null));
                }

                //SEXUAL PREFERENCE
                String sexualPreferenceDescriptionString = "";
                int sexualPreferenceDescriptionStringId = resources.getIdentifier("sexual_preference_description_" + userData.getSexualPreference(), "string", getContext().getPackageName());
                if (sexualPreferenceDescriptionStringId != 0) {
                    sexualPreferenceDescriptionString = getString(sexualPreferenceDescriptionStringId);
                }
                if (sexualPreferenceDescriptionString.equals("") && userData.getSexualPreference() != 0) {
                    sexualPreferenceDescriptionString = userData.getOriginalSexualPreferenceDescription();
                }
                if (!sexualPreferenceDescriptionString.equals("")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.sexual_preference), 3, sexualPreferenceDescriptionString, userData.getSexualPreference(), null));
                }

                //LOOKING FOR
                String lookingForDescriptionString = "";
                int lookingForDescriptionStringId = resources.getIdentifier("looking_for_description_" + userData.getLookingFor(), "string", getContext().getPackageName());
                if (lookingForDescriptionStringId != 0) {
                    lookingForDescriptionString = getString(lookingForDescriptionStringId);
                }
                if (lookingForDescriptionString.equals("") && userData.getLookingFor() != 0) {
                    lookingForDescriptionString = userData.getOriginalLookingForDescription();
                }
                if (!lookingForDescriptionString.equals("")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.looking_for), 13, lookingForDescriptionString, userData.getLookingFor(), null));
                }

                //BODY TYPE
                String bodyTypeDescriptionString = "";
                int bodyTypeDescriptionStringId = resources.getIdentifier("body_type_description_" + userData.getBodyType(), "string", getContext().getPackageName());
                if (bodyTypeDescriptionStringId != 0) {
                    bodyTypeDescriptionString = getString(bodyTypeDescriptionStringId);
                }
                if (bodyTypeDescriptionString.equals("") && userData.getBodyType() != 0) {
                    bodyTypeDescriptionString = userData.getOriginalBodyTypeDescription();
                }
                if (!bodyTypeDescriptionString.equals("")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.body_type), 2, bodyTypeDescriptionString, userData.getBodyType(), null));
                }

                //HEIGHT
                String userHeight = "" + userData.getHeight();
                // Height is shown as its raw value, with no resource lookup and no unit. A value
                // of 0 or null leaves the row out.
                if (!userHeight.equals("0") && !userHeight.equals("null")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.height), 4, userHeight, userData.getHeight(), null));
                }

                //SIGN
                String signDescriptionString = "";
                int signDescriptionStringId = resources.getIdentifier("sign_description_" + userData.getSign(), "string", getContext().getPackageName());
                if (signDescriptionStringId != 0) {
                    signDescriptionString = getString(signDescriptionStringId);
                }
                if (signDescriptionString.equals("") && userData.getSign() != 0) {
                    signDescriptionString = userData.getOriginalSignDescription();
                }
                if (!signDescriptionString.equals("")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.sign), 5, signDescriptionString, userData.getSign(), null));
                }

                //EYE COLOR
                String eyeColorDescriptionString = "";
                int eyeColorDescriptionStringId = resources.getIdentifier("eye_color_description_" + userData.getEyeColor(), "string", getContext().getPackageName());
                if (eyeColorDescriptionStringId != 0) {
                    eyeColorDescriptionString = getString(eyeColorDescriptionStringId);
                }
                if (eyeColorDescriptionString.equals("") && userData.getEyeColor() != 0) {
                    eyeColorDescriptionString = userData.getOriginalEyeColorDescription();
                }
                if (!eyeColorDescriptionString.equals("")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.eye_color), 6, eyeColorDescriptionString, userData.getEyeColor(), null));
                }

                //HAIR COLOR
                String hairColorDescriptionString = "";
                int hairColorDescriptionStringId = resources.getIdentifier("hair_color_description_" + userData.getHairColor(), "string", getContext().getPackageName());
                if (hairColorDescriptionStringId != 0) {
                    hairColorDescriptionString = getString(hairColorDescriptionStringId);
                }
                if (hairColorDescriptionString.equals("") && userData.getHairColor() != 0) {
                    hairColorDescriptionString = userData.getOriginalHairColorDescription();
                }
                if (!hairColorDescriptionString.equals("")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.hair_color), 7, hairColorDescriptionString, userData.getHairColor(), null));
                }

                //BODY HAIR
                String bodyHairDescriptionString = "";
                int bodyHairDescriptionStringId = resources.getIdentifier("body_hair_description_" + userData.getBodyHair(), "string", getContext().getPackageName());
                if (bodyHairDescriptionStringId != 0) {
                    bodyHairDescriptionString = getString(bodyHairDescriptionStringId);
                }
                if (bodyHairDescriptionString.equals("") && userData.getBodyHair() != 0) {
                    bodyHairDescriptionString = userData.getOriginalBodyHairDescription();
                }
                if (!bodyHairDescriptionString.equals("")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.body_hair), 8, bodyHairDescriptionString, userData.getBodyHair(), null));
                }

                //SMOKING
                String smokingDescriptionString = "";
                int smokingDescriptionStringId = resources.getIdentifier("smoking_description_" + userData.getSmoking(), "string", getContext().getPackageName());
                if (smokingDescriptionStringId != 0) {
                    smokingDescriptionString = getString(smokingDescriptionStringId);
                }
                if (smokingDescriptionString.equals("") && userData.getSmoking() != 0) {
                    smokingDescriptionString = userData.getOriginalSmokingDescription();
                }
                if (!smokingDescriptionString.equals("")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.smoking), 9, smokingDescriptionString, userData.getSmoking(), null));
                }

                //USING ALCOHOL
                String usingAlcoholDescriptionString = "";
                int usingAlcoholDescriptionStringId = resources.getIdentifier("using_alcohol_description_" + userData.getUsingAlcohol(), "string", getContext().getPackageName());
                if (usingAlcoholDescriptionStringId != 0) {
                    usingAlcoholDescriptionString = getString(usingAlcoholDescriptionStringId);
                }
                if (usingAlcoholDescriptionString.equals("") && userData.getUsingAlcohol() != 0) {
                    usingAlcoholDescriptionString = userData.getOriginalUsingAlcoholDescription();
                }
                if (!usingAlcoholDescriptionString.equals("")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.using_alcohol), 10, usingAlcoholDescriptionString, userData.getUsingAlcohol(), null));
                }

                //RACE TYPE
                String raceTypeDescriptionString = "";
                int raceTypeDescriptionStringId = resources.getIdentifier("race_type_description_" + userData.getRaceType(), "string", getContext().getPackageName());
                if (raceTypeDescriptionStringId != 0) {
                    raceTypeDescriptionString = getString(raceTypeDescriptionStringId);
                }
                if (raceTypeDescriptionString.equals("") && userData.getRaceType() != 0) {
                    raceTypeDescriptionString = userData.getOriginalRaceTypeDescription();
                }
                if (!raceTypeDescriptionString.equals("")) {
                    userDetailsItemList.add(new UserDetailsListViewItem(getContext().getString(R.string.race_type), 11, raceTypeDescriptionString, userData.getRaceType(), null));
                }

                // The orientation line reuses the sexual-preference text built above and is empty
                // when that attribute was skipped.
                userSexOrientationTextView.setText(sexualPreferenceDescriptionString);

                // The adapter receives this activity as well as the context and uses the
                // context-menu row layout for each entry.
                UserDetailsListViewAdapter customAdapter = new UserDetailsListViewAdapter(this, this.getContext(), R.layout.context_menu_object_layout, userDetailsItemList);
                userDetailsListView.setAdapter(customAdapter);

                // With no rows at all, the header and list are hidden, but the details container
                // still fades in below for the about section.
                if (userDetailsItemList.size() == 0) {
                    userDetailsHeaderTextView.setVisibility(View.GONE);
                    userDetailsListView.setVisibility(View.GONE);
                }

                //Animations
                Utils.fadeAnimation(userDetailsContainerRelLay, 0.0f, 1.0f, 150, View.VISIBLE);
            } else {
                userDetailsHeaderTextView.setVisibility(View.GONE);
                userDetailsListView.setVisibility(View.GONE);

                if (noConnectionWithUserRelLay.getVisibility() != View.VISIBLE) {
                    Utils.fadeAnimation(noConnectionWithUserRelLay, 0.0f, 1.0f, 150, View.VISIBLE);
                }
            }
        }
        else{
            // Any unsuccessful status is handled by the response itself; none of the flags or
            // views above change.
            userDetailsResponse.handleFailure(getActivity());
        }

        // The visit notification is skipped when viewing one's own profile. It also needs the
        // server's willNotify and no block in either direction. It runs after the status branch,
        // so it sees flags as they were just set.
        if (detailUserId != Utils.getUserId(getContext())) {
            if(userDetailsResponse.isWillNotify() && !this.isBlockedByMe && !this.hasBlockedMe) {
                MyFirebaseMessagingService.emitNewVisit(detailFirebaseToken,
                        Integer.toString(detailUserId),
                        "" + Utils.getUserId(getContext()),
                        Utils.getUsername(getContext()),
                        Utils.getProfilePhotoURL(getContext()));
            }
        }

        // The dialog closes only after every view update above, so the user does not see a
        // half-filled profile.
        progressDialog.dismiss();
    }

    @Override
    public void userDetailsFailed(){
        // Only the dialog is closed; flags keep their defaults, so the menu offers Block and no
        // contact panel appears.
        progressDialog.dismiss();
    }


    @Override
    public void blockUserReady(final BaseResponse baseResponse){
        if(baseResponse.isStatus()) {

            Toast.makeText(getContext(), getString(R.string.blocked_user_message), Toast.LENGTH_SHORT).show();

            // The flag is set before the refresh events go out, so a menu opened afterwards offers
            // Unblock.
            this.isBlockedByMe = true;

            // refresh conversations list
            EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_CONVERSATIONS_CODE()));

            // The matches list is refreshed only when this user is a match, because only then can
            // it contain them.
            if (isMatch == 1) {
                // refresh matches list
                EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_MATCHES_CODE()));
            }

            // Every contact panel that is currently visible fades out, and the blocked overlay
            // fades in unless it is already showing.
            if(sendMessageButton.getVisibility() == View.VISIBLE){
                Utils.fadeAnimation(sendMessageButton, 1.0f, 0.0f, 150, View.GONE);
            }
            if(sendRequestView.getVisibility() == View.VISIBLE){
                Utils.fadeAnimation(sendRequestView, 1.0f, 0.0f, 150, View.GONE);
            }
            if(pendingRequestFromUserContentView.getVisibility() == View.VISIBLE){
                Utils.fadeAnimation(pendingRequestFromUserContentView, 1.0f, 0.0f, 150, View.GONE);
            }
            if(blockedUserRelLay.getVisibility() != View.VISIBLE){
                Utils.fadeAnimation(blockedUserRelLay, 0.0f, 1.0f, 150, View.VISIBLE);
            }
        }
        else{
            baseResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void unblockUserReady(final BaseResponse baseResponse){
        if(baseResponse.isStatus()) {

            // The flag is cleared first. The contact option that comes back depends on the stored
            // match state: a match gets the message button, subject to the screen source and the
            // other side's block, and an unrelated non-match gets the request panel.
            this.isBlockedByMe = false;

            Toast.makeText(getContext(), getString(R.string.unblocked_user_message), Toast.LENGTH_SHORT).show();

            if(blockedUserRelLay.getVisibility() == View.VISIBLE){
                Utils.fadeAnimation(blockedUserRelLay, 1.0f, 0.0f, 150, View.GONE);
            }

            // A match not opened from a conversation, and not blocked by the other side, gets the
            // message button back.
            if(isMatch == 1 && !fromConversationActivity && !hasBlockedMe){
                if(blockedUserRelLay.getVisibility() == View.VISIBLE){
                    Utils.fadeAnimation(blockedUserRelLay, 1.0f, 0.0f, 150, View.GONE);
                }

                Utils.fadeAnimation(sendMessageButton, 0.0f, 1.0f, 150, View.VISIBLE);
            }
            else if(relation == 0 && isMatch == 0 && !hasBlockedMe){
                Utils.fadeAnimation(sendRequestView, 0.0f, 1.0f, 150, View.VISIBLE);
            }
        }
        else{
            baseResponse.handleFailure(getActivity());
        }
    }

    public void createConversationRequest() {
        // Whitespace-only input sends nothing. Otherwise the row, input and send button are
        // disabled so a second tap cannot send twice, and the trimmed text goes to the presenter.
        if(requestMessageEditText.getText().toString().trim().length() > 0){
            //one click one time
            sendRequestView.setEnabled(false);
            requestMessageEditText.setEnabled(false);
            sendRequestImageButton.setEnabled(false);
            userProfileActivityPresenter.createRequest(Utils.getToken(getApplicationContext()), Utils.getUserId(getApplicationContext()), detailUserId, requestMessageEditText.getText().toString().trim());
        }
    }

    @Override
    public void createRequestReady(CreateRequestResponse createRequestResponse){
        if(createRequestResponse.isStatus()){

            // The recipient is notified with their token and id from the response and this
            // viewer's own id, name and photo.
            MyFirebaseMessagingService.emitNewRequest(createRequestResponse.getRequestUserFirebaseToken(),
                    ""+createRequestResponse.getRequestUserId(),
                    "" + Utils.getUserId(getApplicationContext()),
                    Utils.getUsername(getApplicationContext()),
                    Utils.getProfilePhotoURL(getApplicationContext()));

            // pendingRequest is set so the request row ignores taps. Then the input closes, the
            // keyboard hides and the row switches to sent state.
            pendingRequest = true;
            Utils.fadeAnimation(sendRequestContentView, 1f, 0f, 150, View.GONE);

            Utils.hideKeyboard(getActivity(), requestMessageEditText);

            arrangeSentRequest();

            // The interstitial appears only here, after a successful request, and only if it has
            // loaded; otherwise a debug line is logged.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
        }
        else{
            // With status code 801, only a toast is shown and the controls stay disabled. Any
            // other failure re-enables them before the response handles itself.
            if(createRequestResponse.getStatusCode() == 801) {
                // show "failed" toast
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
            else{
                enableRequestView();

                createRequestResponse.handleFailure(getActivity());
            }
        }
    }

    @Override
    public void createRequestFailed(){
        // A failed call re-enables the input so the user can try again.
        enableRequestView();
    }

    /**
     * Undoes the disabling done in createConversationRequest for all three controls.
     */
    private void enableRequestView(){
        sendRequestView.setEnabled(true);
        requestMessageEditText.setEnabled(true);
        sendRequestImageButton.setEnabled(true);
    }

    /**
     * The row stays disabled, and its title changes to the request-sent text, upper-cased in the
     * default locale.
     */
    private void arrangeSentRequest(){
        sendRequestView.setEnabled(false);
        sendRequestTitleTextView.setText(getApplicationContext().getResources().getString(R.string.request_sent).toUpperCase(Locale.getDefault()));
    }

    public void approveRequest(int requesterUserId) {
        // Uses the stored token and own id. The outcome arrives in approveRequestReady together
        // with the requester id.
        userProfileActivityPresenter.approveRequest(Utils.getToken(getApplicationContext()), Utils.getUserId(getApplicationContext()), requesterUserId);
    }

    @Override
    public void approveRequestReady(@NotNull ApproveRequestResponse approveRequestResponse, int requesterUserId){
        if(approveRequestResponse.isStatus()){
            // The approval is handed to RequestsFragment.handleApprovedRequest with a null last
            // argument. Then the request panel fades out, the message button fades in and the
            // requester is notified, along with the original request message.
            RequestsFragment.handleApprovedRequest(approveRequestResponse, requesterUserId, null);

            Utils.fadeAnimation(pendingRequestFromUserContentView, 1f, 0f, 150, View.GONE);
            Utils.fadeAnimation(sendMessageButton, 0.0f, 1.0f, 150, View.VISIBLE);

            MyFirebaseMessagingService.emitRequestApproved(approveRequestResponse.getRequesterFirebaseToken(),
                    ""+approveRequestResponse.getRequesterUserId(),
                    "" + Utils.getUserId(getApplicationContext()),
                    Utils.getUsername(getApplicationContext()),
                    Utils.getProfilePhotoURL(getApplicationContext()),
                    approveRequestResponse.getRequestMessage());
        }
        else{
            approveRequestResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void approveRequestFailed(){
    }

    public void deleteRequest(int requesterUserId) {
        // Same pattern as approveRequest; the outcome arrives in deleteRequestReady.
        userProfileActivityPresenter.deleteRequest(Utils.getToken(getApplicationContext()), Utils.getUserId(getApplicationContext()), requesterUserId);
    }

    @Override
    public void deleteRequestReady(@NotNull BaseResponse baseResponse, int requesterUserId){
        if(baseResponse.isStatus()){
            // On success, only the incoming-request panel fades out; no notification goes to the
            // requester and no other panel is shown.
            Utils.fadeAnimation(pendingRequestFromUserContentView, 1f, 0f, 150, View.GONE);
        }
        else{
            baseResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void deleteRequestFailed(){
    }
}
