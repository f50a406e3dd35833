/*
 * Shows nearby users one card at a time and sends a like or dislike for each card. cards() asks
 * SwipePresenter for nearby users when a nonzero location is stored and no request is in flight,
 * and the presenter answers through usersNearbyReady or usersNearbyFailed, which fill usersNearby
 * and show its first entry with showCardFromUsersArray. A tap on a card's like or dislike button
 * posts through the presenter, and likeUserReady or dislikeUserReady then drop the head of
 * usersNearby after 500 ms and show the next card, or reload when the list is empty. The static
 * flags loadedCardsOnce and areCardsSyncing gate reloads from onResume, setUserVisibleHint and
 * sticky EventBus messages, and a match opens a full-screen dialog.
 */
package com.talnofen.vanilla.legacy;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.LikeUserResponse;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.User;
import com.talnofen.vanilla.models.UsersNearbyResponse;
import com.talnofen.vanilla.presenters.SwipePresenter;
import com.talnofen.vanilla.transformations.CircleTransform;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;
import com.talnofen.vanilla.views.SquareImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class TabSwipe extends Fragment implements SwipePresenter.SwipePresenterListener {

    /**
     * Bound in onCreateView by ButterKnife; swipeRelLay holds the card on screen, and a child
     * count of zero is read elsewhere as "no card shown".
     */
    @BindView(R.id.swipeRelLay) RelativeLayout swipeRelLay;
    @BindView(R.id.swipeStatusTextView) TextView swipeStatusTextView;
    @BindView(R.id.retrySeekingButton) Button retrySeekingButton;

    private SwipePresenter swipePresenter;

    /**
     * Queue of fetched users whose entry at index 0 is the card on screen; it stays null until the
     * first successful response.
     */
    public List<User> usersNearby;

    /**
     * Id of the user whose card is showing, or 0 when none: set when a card is built, cleared on a
     * like or dislike tap or a null entry, and reset in onCreateView.
     */
    public static int currentCardUserId;
    /**
     * Set after any successful load, even an empty one; being static, it is shared by every
     * instance until onCreateView resets it.
     */
    private static boolean loadedCardsOnce = false;
    /**
     * True from the moment cards() starts a request until a reply callback clears it; cards()
     * starts no new request while it is set.
     */
    private static boolean areCardsSyncing;

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop; because onEvent is sticky, a message posted
        // while the fragment was stopped is still delivered on the next register.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The refresh code always reloads, while the load code reloads only when no card is shown;
     * handled events are removed from the sticky store so they are not delivered again on the next
     * onStart.
     */
    @Subscribe(sticky = true)
    // Use EventBus to receive messages
    public void onEvent(MessageEvent mEvent) {

        // REFRESH THE LIST ON THE BASIS OF THE MESSAGE
        if (getContext() != null && mEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_REFRESH_CARDS_CODE()) {

            cards();

            // Remove sticky message
            EventBus.getDefault().removeStickyEvent(mEvent);
        }

        else if (getContext() != null && mEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_LOAD_CARDS_CODE()) {

            // Before onCreateView has bound the views, swipeRelLay is null, and the load message
            // stays sticky so it is delivered again later.
            if (swipeRelLay != null) {
                if (swipeRelLay.getChildCount() == 0)
                {
                    cards();
                }
                // Remove sticky message
                EventBus.getDefault().removeStickyEvent(mEvent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // The static flags outlive this instance, so each new view starts with a first load still
        // pending.
        areCardsSyncing = false;
        loadedCardsOnce = false;
        View view = layoutInflater.inflate(R.layout.fragment_swipe, parent, false);

        ButterKnife.bind(this, view);

        // The presenter reports back through this fragment's listener methods, usersNearbyReady,
        // likeUserReady and the rest.
        swipePresenter = new SwipePresenter(getContext(), this);

        currentCardUserId = 0;

        retrySeekingButton.setTypeface(Utils.getCustomFontBold(getContext()));
        retrySeekingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cards();
            }
        });

        // This text stays until cards() finds a stored location and replaces it with the seeking
        // message.
        swipeStatusTextView.setText(getString(R.string.waiting_for_location));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first branch runs the first load; otherwise a reload happens only when the tab is
        // visible, the last load returned no users and no card is on screen.
        if (!loadedCardsOnce && !areCardsSyncing)
            cards();
        else if (this.getUserVisibleHint() && loadedCardsOnce && usersNearby != null && usersNearby.size() == 0 && swipeRelLay.getChildCount() == 0)
            cards();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Same empty-list retry as onResume, run when the tab becomes visible; the getContext()
        // check skips calls made while the fragment is detached.
        if (getContext() != null && isVisibleToUser && loadedCardsOnce && usersNearby != null && usersNearby.size() == 0 && swipeRelLay.getChildCount() == 0)
        {
            cards();
        }
    }

    /**
     * Static, so any screen can show it with its own context; both buttons dismiss the dialog, and
     * only startConversationButton also opens UserConversationActivity with the match id as
     * receiver_user_id.
     */
    public static void showMatchedDialog(final Activity activity, final Context context, final String matchUserId, String user1ProfilePhotoURL, String user2ProfilePhotoURL)
    {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.matched_dialog_layout);

        dialog.setCanceledOnTouchOutside(false);
        // The back button closes the dialog, but a touch outside it does not.
        dialog.setCancelable(true);

        final SquareImageView matchedUser1PhotoImageView = dialog.findViewById(R.id.matchedUser1PhotoImageView);
        final SquareImageView matchedUser2PhotoImageView = dialog.findViewById(R.id.matchedUser2PhotoImageView);
        final Button startConversationButton = dialog.findViewById(R.id.startConversationButton);
        final Button hideMatchedMessageButton = dialog.findViewById(R.id.hideMatchedMessageButton);

        // Clears any earlier image before Picasso loads into the view.
        matchedUser1PhotoImageView.setImageResource(android.R.color.transparent);
        matchedUser2PhotoImageView.setImageResource(android.R.color.transparent);

        // An empty value or the literal text "null" means there is no photo, so the bundled
        // no_photo drawable is shown; otherwise the stored path is appended to the fixed media
        // base.
        if (!user1ProfilePhotoURL.equals("") && !user1ProfilePhotoURL.equals("null")) {
            Picasso.with(context).load("http://media-server.example/media/" + user1ProfilePhotoURL).fit().transform(new CircleTransform()).into(matchedUser1PhotoImageView);
        } else {
            Picasso.with(context).load(R.drawable.no_photo).fit().transform(new CircleTransform()).into(matchedUser1PhotoImageView);
        }

        if (!user2ProfilePhotoURL.equals("") && !user2ProfilePhotoURL.equals("null")) {
            Picasso.with(context).load("http://media-server.example/media/" + user2ProfilePhotoURL).fit().transform(new CircleTransform()).into(matchedUser2PhotoImageView);
        } else {
            Picasso.with(context).load(R.drawable.no_photo).fit().transform(new CircleTransform()).into(matchedUser2PhotoImageView);
        }

        // Posted sticky so a matches screen that registers later still receives the refresh.
        EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_MATCHES_CODE()));

        startConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                Intent conversationIntent = new Intent(context, UserConversationActivity.class);
                conversationIntent.putExtra("receiver_user_id", matchUserId);
                context.startActivity(conversationIntent);
            }
        });

        hideMatchedMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Needs an attached activity and context. A stored latitude or longitude of 0 counts as
     * unknown, so nothing is requested and the status text is left as is. The cast requires the
     * host to be a UserActivity.
     */
    public void cards()
    {
        if (getActivity() != null && getContext() != null) {

            Double userLatitude  = Utils.getUserLatitude(getContext());
            Double userLongitude = Utils.getUserLongitude(getContext());

            // For example, latitude 0.0 with any longitude sends no request; areCardsSyncing also
            // blocks a second request while one is pending.
            if (userLatitude != 0 && userLongitude != 0 && !areCardsSyncing) {

                areCardsSyncing = true;

                ((UserActivity) getActivity()).checkForGPS(getActivity(), getContext());

                // The old card is dropped before the new list arrives, so swipeRelLay is empty
                // while seeking.
                swipeRelLay.removeAllViews();

                // usersNearbyReady hides the status text with GONE when users arrive, so it is
                // faded back in only in that case.
                if (swipeStatusTextView.getVisibility() == View.GONE)
                    Utils.fadeAnimation(swipeStatusTextView, 0.0f, 1.0f, 150, View.VISIBLE);
                swipeStatusTextView.setText(getString(R.string.seeking_for_users));

                if (retrySeekingButton.getVisibility() == View.VISIBLE) {
                    Utils.fadeAnimation(retrySeekingButton, 1.0f, 0.0f, 150, View.GONE);
                }

                // The reply arrives in usersNearbyReady or usersNearbyFailed.
                swipePresenter.getUsersNearby(Utils.getToken(getContext()), Utils.getUserId(getContext()), userLatitude, userLongitude, 1);
            }
        }
        else
        {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    @Override
    public void usersNearbyReady(UsersNearbyResponse usersNearbyResponse)
    {
        if (getContext() != null) {

            // 402 shows the update-app dialog and skips the rest of the handling.
            if (usersNearbyResponse.getStatusCode() == 402) {
                Utils.customDialog(getContext(), getString(R.string.sorry), getString(R.string.msg_update_app));
            }
            else {

                if (usersNearbyResponse.isStatus()) {

                    // Set even when the list is empty, which is what lets onResume and
                    // setUserVisibleHint retry an empty result.
                    loadedCardsOnce = true;

                    usersNearby = usersNearbyResponse.getUsersNearby();

                    if (usersNearby.size() == 0) {

                        swipeStatusTextView.setText(getString(R.string.no_one_around_you));

                        Utils.fadeAnimation(retrySeekingButton, 0.0f, 1.0f, 150, View.VISIBLE);
                    } else {

                        Utils.fadeAnimation(swipeStatusTextView, 1.0f, 0.0f, 150, View.GONE);

                        showCardFromUsersArray();
                    }
                } else {
                    // A 401 failure shows the location text; other failures go to the response's
                    // own handleFailure.
                    if (usersNearbyResponse.getStatusCode() == 401) {
                        swipeStatusTextView.setText(getString(R.string.location_cannot_be_found));
                    } else {
                        usersNearbyResponse.handleFailure(getActivity());
                    }
                }

                areCardsSyncing = false;
            }
        }
    }

    /**
     * Shows the error text and the retry button, and clears the flag so that a retry tap can call
     * cards() again.
     */
    @Override
    public void usersNearbyFailed() {

        swipeStatusTextView.setText(R.string.an_error_has_occured);
        Utils.fadeAnimation(retrySeekingButton, 0.0f, 1.0f, 150, View.VISIBLE);

        areCardsSyncing = false;
    }

    /**
     * Expects usersNearby to have at least one entry. It builds a single card for index 0, wires
     * its taps, then adds it hidden and fades it in. The entry stays in the list until a like or
     * dislike reply removes it.
     */
    public void showCardFromUsersArray()
    {
        if (getActivity() != null && getContext() != null)
        {
            final User currentNearbyUser = usersNearby.get(0);

            // A null entry builds no card and only clears currentCardUserId.
            if (currentNearbyUser != null)
            {
                final int likeUserId = currentNearbyUser.getUserId();
                currentCardUserId = likeUserId;

                final View view = getActivity().getLayoutInflater().inflate(R.layout.user_card_layout_new, swipeRelLay, false);

                final TextView usernameTextView = view.findViewById(R.id.usernameTextView);

                String usernameString = currentNearbyUser.getUsername();
                // Names of 25 or more characters are cut to their first 22; a 30-character name
                // shows 22, while a 24-character name is shown whole.
                if (usernameString.length() >= 25) {
                    usernameString = usernameString.substring(0, 22); // set display name, cut it to 22 chars if too long
                }

                usernameTextView.setText(usernameString);

                final TextView userAgeTextView = view.findViewById(R.id.userAgeTextView);
                final TextView userInfoTextView = view.findViewById(R.id.userInfoTextView);

                SimpleDraweeView userProfilePhotoImageView = view.findViewById(R.id.userProfilePhotoImageView);

                String profilePhotoURLString = currentNearbyUser.getProfilePhotoURL();

                // Null is handled like an empty value, so the same "" and "null" check as in
                // showMatchedDialog chooses the bundled photo.
                if (profilePhotoURLString == null) profilePhotoURLString = "";

                if (!profilePhotoURLString.equals("") && !profilePhotoURLString.equals("null")) {
                    Uri imageUri = Uri.parse("http://media-server.example/media/" + profilePhotoURLString);
                    userProfilePhotoImageView.setImageURI(imageUri);
                } else {
                    // Fresco takes only URIs, so the drawable id is wrapped in a local-resource
                    // URI.
                    Uri imageUri = new Uri.Builder()
                            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                            .path(String.valueOf(R.drawable.no_photo))
                            .build();
                    userProfilePhotoImageView.setImageURI(imageUri);
                }

                // The photo and the name both open the profile of this card's user.
                userProfilePhotoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.getUserProfile(getActivity(), getContext(), likeUserId, null, false);
                    }
                });

                usernameTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.getUserProfile(getActivity(), getContext(), likeUserId, null, false);
                    }
                });

                final TextView userDistanceTextViewTextView = view.findViewById(R.id.userDistanceTextViewTextView);

                String userDistanceString = "";

                // Concatenating with "" turns a null distance into "null", which falls to the
                // unknown text; otherwise the value is rounded to whole km, so 3.6 becomes "4 km"
                // and 2.4 becomes "2 km".
                String distance = currentNearbyUser.getDistance() + "";
                if (!distance.equals("") && !distance.equals("null")) {
                    distance = Float.parseFloat(distance) + "";
                    distance = Math.round(Float.parseFloat(distance)) + " km";
                    userDistanceString = distance;
                } else {
                    if (getContext() != null) userDistanceString = getString(R.string.unknown);
                }

                userDistanceTextViewTextView.setText(userDistanceString);

                final TextView likeTextView = view.findViewById(R.id.likeTextView);
                likeTextView.setTypeface(Utils.getCustomFontBold(getContext()));

                final TextView dislikeTextView = view.findViewById(R.id.dislikeTextView);
                dislikeTextView.setTypeface(Utils.getCustomFontBold(getContext()));

                // setLetterSpacing exists only from Lollipop (API 21) on, so older devices keep
                // the default spacing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    likeTextView.setLetterSpacing(0.1f);
                    dislikeTextView.setLetterSpacing(0.1f);
                }

                Resources res = getContext().getResources();

                int userAge = currentNearbyUser.getAge();
                // A positive age is shown after the name as ", 27"; zero or a negative age hides
                // the view.
                if (userAge > 0) {
                    String userAgeStringWithComma = ", " + userAge;
                    userAgeTextView.setText(userAgeStringWithComma);
                    userAgeTextView.setVisibility(View.VISIBLE);
                } else {
                    userAgeTextView.setVisibility(View.GONE);
                }

                String genderDescriptionString = "";
                String sexualPreferenceDescriptionString = "";
                String lookingForDescriptionString = "";

                // Each text is a string resource found by a name built from the user's value, so a
                // gender of 2 looks up gender_description_2; getIdentifier returns 0 when no such
                // resource exists, and the text then stays empty.
                int genderDescriptionStringId = res.getIdentifier("gender_description_" + currentNearbyUser.getGender(), "string", getContext().getPackageName());
                if (genderDescriptionStringId != 0) genderDescriptionString = getString(genderDescriptionStringId);

                int sexualPreferenceDescriptionStringId = res.getIdentifier("sexual_preference_description_" + currentNearbyUser.getSexualPreference(), "string", getContext().getPackageName());
                if (sexualPreferenceDescriptionStringId != 0) sexualPreferenceDescriptionString = getString(sexualPreferenceDescriptionStringId);

                int lookingForDescriptionStringId = res.getIdentifier("looking_for_description_" + currentNearbyUser.getLookingFor(), "string", getContext().getPackageName());
                if (lookingForDescriptionStringId != 0) lookingForDescriptionString = getString(lookingForDescriptionStringId);

                String userInfo = "";
                // Both texts give "gender, preference", one alone gives just that text, and
                // neither leaves the info line empty.
                if (!genderDescriptionString.equals("") && !genderDescriptionString.equals("null")) {
                    userInfo = genderDescriptionString;
                    if (!sexualPreferenceDescriptionString.equals("") && !sexualPreferenceDescriptionString.equals("null"))
                        userInfo = userInfo + ", " + sexualPreferenceDescriptionString;
                }
                else if (!sexualPreferenceDescriptionString.equals("") && !sexualPreferenceDescriptionString.equals("null"))
                    userInfo = sexualPreferenceDescriptionString;

                userInfoTextView.setText(userInfo);

                final RelativeLayout dislikeButtonRelLay = view.findViewById(R.id.dislikeButtonRelLay);
                final RelativeLayout likeButtonRelLay = view.findViewById(R.id.likeButtonRelLay);

                final RelativeLayout likeCardOverlayRelLay = view.findViewById(R.id.likeCardOverlayRelLay);
                final RelativeLayout dislikeCardOverlayRelLay = view.findViewById(R.id.dislikeCardOverlayRelLay);

                // A like tap reveals the like overlay, posts a like of type 1, clears
                // currentCardUserId and fades the card out after 500 ms. The next card is not
                // built here but by likeUserReady once the server replies.
                likeButtonRelLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // Both disabled at once so repeated taps send only one like or dislike
                        // request for this card.
                        likeButtonRelLay.setEnabled(false);
                        dislikeButtonRelLay.setEnabled(false);

                        // Hidden first, so on older devices the fade runs from nothing; on
                        // Lollipop and later, the reveal starts at radius 0.
                        likeCardOverlayRelLay.setVisibility(View.INVISIBLE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            likeCardOverlayRelLay.setVisibility(View.VISIBLE);
                            // get the center for the clipping circle
                            int cx = swipeRelLay.getRight();
                            int cy = swipeRelLay.getBottom();
                            // get the final radius for the clipping circle
                            int finalRadius = Math.max(swipeRelLay.getWidth(), swipeRelLay.getHeight()) * 2;
                            // create the animator for this view (the start radius is zero)
                            Animator anim =
                                    ViewAnimationUtils.createCircularReveal(likeCardOverlayRelLay, cx, cy, 0, finalRadius);
                            anim.start();
                        } else {
                            Utils.fadeAnimation(likeCardOverlayRelLay, 0.0f, 1.0f, 250, View.VISIBLE);
                        }

                        likeUserPost(likeUserId, 1);

                        currentCardUserId = 0;

                        // The Handler is created on the main thread, so the delayed fade runs
                        // there 500 ms after the tap, leaving time for the overlay to show.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Utils.fadeAnimation(view, 1.0f, 0.0f, 250, View.GONE);
                            }
                        }, 500);
                    }
                });

                // Mirrors the like tap, except the reveal grows from the left edge and
                // dislikeUserPost sends the request.
                dislikeButtonRelLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // Both disabled at once so repeated taps send only one like or dislike
                        // request for this card.
                        dislikeButtonRelLay.setEnabled(false);
                        likeButtonRelLay.setEnabled(false);

                        dislikeCardOverlayRelLay.setVisibility(View.INVISIBLE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dislikeCardOverlayRelLay.setVisibility(View.VISIBLE);
                            // get the center for the clipping circle
                            int cx = swipeRelLay.getLeft();
                            int cy = swipeRelLay.getBottom();
                            // get the final radius for the clipping circle
                            int finalRadius = Math.max(swipeRelLay.getWidth(), swipeRelLay.getHeight()) * 2;
                            // create the animator for this view (the start radius is zero)
                            Animator anim =
                                    ViewAnimationUtils.createCircularReveal(dislikeCardOverlayRelLay, cx, cy, 0, finalRadius);
                            anim.start();
                        } else {
                            Utils.fadeAnimation(dislikeCardOverlayRelLay, 0.0f, 1.0f, 250, View.VISIBLE);
                        }

                        dislikeUserPost(likeUserId);

                        currentCardUserId = 0;

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Utils.fadeAnimation(view, 1.0f, 0.0f, 250, View.GONE);
                            }
                        }, 500);
                    }
                });

                // Added invisible so that the 0 to 1 fade starts from a hidden card.
                view.setVisibility(View.INVISIBLE);
                swipeRelLay.addView(view);

                Utils.fadeAnimation(view, 0.0f, 1.0f, 250, View.VISIBLE);
            }
            else
            {
                currentCardUserId = 0;
            }
        }
    else
        Log.e("NULL", "ACTIVITY OR CONTEXT");
    }

    /**
     * The like tap passes likeType 1; the reply comes back in likeUserReady.
     */
    public void likeUserPost(int likeUserId, int likeType)
    {
        if (getActivity() != null && getContext() != null) {
            swipePresenter.likeUser(Utils.getToken(getContext()), Utils.getUserId(getContext()), likeUserId, likeType);
        }
        else
        {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    /**
     * Whether or not the like succeeded, the head of usersNearby is dropped 500 ms later, so the
     * queue moves on even after a failure.
     */
    @Override
    public void likeUserReady(LikeUserResponse likeUserResponse) {
        if (likeUserResponse.isStatus()) {

            // No dialog once the user has left the screen.
            if (likeUserResponse.isMatch() && getContext() != null) {

                String user1ProfilePhotoURL = likeUserResponse.getLikeUserResult().getUser1ProfilePhotoURL();
                String user2ProfilePhotoURL = likeUserResponse.getLikeUserResult().getUser2ProfilePhotoURL();

                String matchUserId = likeUserResponse.getLikeUserResult().getUserId();

                showMatchedDialog(getActivity(), getContext(), matchUserId, user1ProfilePhotoURL, user2ProfilePhotoURL);
            }
        } else {
            likeUserResponse.handleFailure(getActivity());
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Index 0 is the card just acted on; an empty list then calls cards() for a fresh
                // list, and a non-empty one shows the next entry.
                usersNearby.remove(0);

                if (usersNearby.size() == 0)
                    cards();
                else
                    showCardFromUsersArray();
            }
        }, 500);
    }

    /**
     * The reply comes back in dislikeUserReady.
     */
    public void dislikeUserPost(int dislikeUserId)
    {
        if (getActivity() != null && getContext() != null)
            swipePresenter.dislikeUser(Utils.getToken(getContext()), Utils.getUserId(getContext()), dislikeUserId);
        else
            Log.e("NULL", "ACTIVITY OR CONTEXT");
    }

    /**
     * Advances the queue the same way as likeUserReady, whatever the response status.
     */
    @Override
    public void dislikeUserReady(BaseResponse baseResponse) {

        if (!baseResponse.isStatus()) {
            baseResponse.handleFailure(getActivity());
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                usersNearby.remove(0);

                if (usersNearby.size() == 0)
                    cards();
                else
                    showCardFromUsersArray();
            }
        }, 500);
    }

    /**
     * Returns a new array without the entry at index, leaving jarray unchanged. Entries that are
     * not JSON objects are dropped by asList, so index counts only the objects. An empty input
     * gives an empty array, and an index outside the kept objects makes ArrayList.remove throw
     * IndexOutOfBoundsException.
     */
    public JSONArray remove(int index, JSONArray jarray) {
        List<JSONObject> objs = asList(jarray);

        if (jarray.length() > 0)
            objs.remove(index);

        JSONArray out = new JSONArray();

        for (JSONObject obj : objs) {
            out.put(obj);
        }
        return out;
    }

    /**
     * optJSONObject yields null for entries that are not objects, so these are skipped; for
     * example, [{"a":1}, 5, {"b":2}] gives a list of two objects.
     */
    public static List<JSONObject> asList(final JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }
}
