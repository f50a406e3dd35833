/*
 * Shows the user's conversations in a vertical list and their matches in a horizontal strip,
 * fetches both through UserConversationsPresenter, and tells the other tabs over EventBus whether
 * anything is new. onCreateView binds the views, wires up search, pull-to-refresh and item clicks,
 * then requests conversations and matches. The presenter answers through conversationsReady,
 * conversationsFailed or matchesReady, which rebuild the adapters and switch the empty-state
 * views. Sticky MessageEvents that arrive while the fragment is started trigger a reload, a
 * matches refresh or a redraw. The static flags are shared by every instance, and the click
 * handlers index into the adapters' static lists.
 */
package com.talnofen.vanilla.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.adapters.ConversationAdapter;
import com.talnofen.vanilla.adapters.EmptyRecyclerViewAdapter;
import com.talnofen.vanilla.adapters.HorizontalMatchAdapter;
import com.talnofen.vanilla.legacy.UserActivity;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.UserConversation;
import com.talnofen.vanilla.models.UserConversationsResponse;
import com.talnofen.vanilla.models.UserMatch;
import com.talnofen.vanilla.models.UserMatchesResponse;
import com.talnofen.vanilla.presenters.UserConversationsPresenter;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.RecyclerTouchListener;
import com.talnofen.vanilla.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the presenter's listener so that network results come back here as
 * conversationsReady, conversationsFailed and matchesReady.
 */
public class TabUserConversations extends Fragment implements UserConversationsPresenter.ConversationsPresenterListener {

    /**
     * Static, so the value is shared across instances and outlives any single view; onCreateView
     * resets it to false.
     */
    public static boolean shouldHandleNewMessages = false;
    public static boolean hasNewMessages;
    /**
     * Recomputed on every loadConversationsNew: set to false, then true if any received
     * conversation has a new-message integer of 1.
     */
    public static boolean anyNewMsg;
    /**
     * Set to true just before a conversations request and set back to false in conversationsReady
     * or conversationsFailed; while it is true, getConversations returns early. Because it is
     * static, a request in flight from one instance also blocks the others.
     */
    public static boolean areConversationsSyncing;
    /**
     * Set once a load has finished; onResume only redraws after this is true, so it never redraws
     * before the first adapter exists.
     */
    public static boolean loadedConversations;
    private UserConversationsPresenter userConversationsPresenter;

    @BindView(R.id.userConversationsRecyclerView)
    RecyclerView conversationsRecyclerView;
    @BindView(R.id.matchesRecyclerView)
    RecyclerView matchesRecyclerView;

    @BindView(R.id.lookForNewPeopleButton)
    Button lookForNewPeopleButton;
    @BindView(R.id.userConversationsStatusTextView)
    TextView userConversationsStatusTextView;
    @BindView(R.id.stopSearchingButton)
    ImageView stopSearchingButton;
    @BindView(R.id.userConversationsSearchEditText)
    EditText userConversationsSearchEditText;
    @BindView(R.id.searchImageView)
    ImageView searchImageView;
    @BindView(R.id.noConversationResultTextView)
    TextView noConversationResultTextView;
    @BindView(R.id.noConversationsTextView)
    TextView noConversationsTextView;

    @BindView(R.id.conversationsSwipeRefreshLayout)
    SwipeRefreshLayout conversationsSwipeRefreshLayout;
    /**
     * Null until the first successful load, then replaced by a new adapter on every load; each use
     * checks it for null first.
     */
    private ConversationAdapter mConversationAdapter;

    @Override
    public void onDestroyView() {

        // These prevent memory leaks
        if(matchesRecyclerView != null) {
            matchesRecyclerView.setAdapter(null);
        }
        if(conversationsRecyclerView != null) {
            conversationsRecyclerView.setAdapter(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscriber is sticky, so registering here also delivers the most recent sticky
        // MessageEvent straight away, including one posted while the fragment was stopped.
        EventBus.getDefault().register(this); // <-- register
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register call in onStart; after this no events reach the fragment until
        // it starts again.
        EventBus.getDefault().unregister(this); // <-- unregister
    }

    // When MessageEvent.java is posted, this is run:
    @Subscribe(sticky = true)
    public void onEvent(MessageEvent event){

        // Events can arrive after the fragment is detached, and every branch below needs the
        // activity.
        if(getActivity() == null || getContext() == null){
            return;
        }

        // Only the first branch whose constant matches runs; codes that match no branch are
        // ignored.
        int code = event.getMessageCode();

        // Just refresh the conversations list
        if(code == Constants.Companion.getEVENT_BUS_JUST_RELOAD_CONVERSATIONS()){

            if (mConversationAdapter != null && conversationsRecyclerView != null) {
                // The default EventBus thread mode delivers on the posting thread, which may not
                // be the main thread, so UI work is posted to it.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mConversationAdapter.notifyDataSetChanged();
                        handleNewActivities();
                    }
                });
            }
            Log.i("New message", "Received");
        }
        else if(code == Constants.Companion.getEVENT_BUS_NEW_MESSAGE_CODE() || code == Constants.Companion.getEVENT_BUS_REFRESH_CONVERSATIONS_CODE()){
            // Hit the web service and reload all the conversations

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // No matches, the GPS check on, and no network check (that check only applies
                    // to swipe refresh); the current search text is still applied.
                    getConversations(false, true, false);
                }
            });

            // Removing the sticky event stops the next onStart registration from running the same
            // reload again.
            EventBus.getDefault().removeStickyEvent(event);
        }
        else if(code == Constants.Companion.getEVENT_BUS_UPDATE_CONVERSATION_CODE()){

            if (mConversationAdapter != null) {
                mConversationAdapter.notifyDataSetChanged();
            }

        }
        // Reload the matches
        else if(getContext() != null && (code == Constants.Companion.getEVENT_BUS_NEW_MATCH_CODE() || code == Constants.Companion.getEVENT_BUS_REFRESH_MATCHES_CODE())) {

            // Reloads only the strip of matches; the conversation list is left as it is.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getUserMatches();
                }
            });

            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getContext() != null) {
            // Redraws from the data already loaded so that new-message marks changed elsewhere
            // show up, and re-posts the tab state without a network call.
            if (loadedConversations && mConversationAdapter != null && conversationsRecyclerView != null) {

                mConversationAdapter.notifyDataSetChanged();
                handleNewActivities();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_conversations, container, false);
        ButterKnife.bind(this, rootView);

        // The static flags survive earlier views and instances. Clearing areConversationsSyncing
        // here keeps a request left open by a destroyed view from blocking the first load below.
        shouldHandleNewMessages = false;
        areConversationsSyncing = false;
        loadedConversations = false;

        // Reads the search text only when it runs, inside getConversations, so a delayed run uses
        // whatever was typed last.
        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                getConversations(false, true, false);
            }
        };
        // A Handler built with no arguments binds to the current thread's looper; this is the main
        // thread here, so the search runs on the UI thread.
        final Handler searchHandler = new Handler();

        userConversationsSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reveal the delete search button
                if(stopSearchingButton.getVisibility() != View.VISIBLE && userConversationsSearchEditText.getText().length() > 0){
                    Utils.fadeAnimation(stopSearchingButton, 0.0f, 1.0f, 150, View.VISIBLE);
                }
                // Hide the delete search button
                if(stopSearchingButton.getVisibility() == View.VISIBLE && userConversationsSearchEditText.getText().length() == 0){
                    Utils.fadeAnimation(stopSearchingButton, 1.0f, 0.0f, 150, View.GONE);
                }

                // Only typing while the field has focus triggers a query. The clear button calls
                // setText before clearFocus, so clearing still gets an immediate reload with no
                // filter.
                if(userConversationsSearchEditText.isFocused()){
                    // Cancelling the pending run restarts the wait on each keystroke. For example,
                    // typing "a" then "b" one second apart gives a single query 1500 ms after "b".
                    searchHandler.removeCallbacks(searchRunnable);

                    if(userConversationsSearchEditText.getText().length() > 0) {
                        searchHandler.postDelayed(searchRunnable, 1500); // 1.5 second delay - waits for the user to stop typing
                    }
                    else{
                        searchHandler.postDelayed(searchRunnable, 0); // no delay when the search text is cleared
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        stopSearchingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stop searching
                userConversationsSearchEditText.setText("");
                // A placeholder until loadConversationsNew replaces the hint with the conversation
                // count.
                userConversationsSearchEditText.setHint(getString(R.string.loading));
                userConversationsSearchEditText.clearFocus();

                Utils.hideKeyboard(getActivity(), userConversationsSearchEditText);
                Utils.fadeAnimation(stopSearchingButton, 1.0f, 0.0f, 150, View.GONE);
            }
        });

        lookForNewPeopleButton.setTypeface(Utils.getCustomFontBold(getContext()));
        lookForNewPeopleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    // Switches the host activity's pager, found by id container, to its first
                    // page; nothing happens if the activity has no such view.
                    ViewPager mViewPager = getActivity().findViewById(R.id.container);
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(0);
                    }
                }
            }
        });

        // The pull-to-refresh logic
        conversationsSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        conversationsSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A full refresh: conversations and matches, with the GPS check on. This is
                    // the only caller that stops early and shows a toast when there is no network.
                    getConversations(true, true, true);
                }
            }
        );

        // A placeholder adapter fills the list until loadConversationsNew installs the real
        // ConversationAdapter.
        conversationsRecyclerView.setAdapter(new EmptyRecyclerViewAdapter());
        conversationsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        conversationsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        conversationsRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), conversationsRecyclerView, new UserActivity.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                userConversationsSearchEditText.clearFocus();
                if(Utils.isNetworkAvailable(getContext())) {

                    // The tapped position is looked up in the static
                    // ConversationAdapter.conversationsList, so that list must match the rows
                    // being shown.
                    UserConversation userConversation = ConversationAdapter.conversationsList.get(position);
                    // Clearing the new-message flag before opening lets handleNewActivities repost
                    // the tab state without this conversation.
                    if (userConversation.isHasNewMessages()) {
                        userConversation.setHasNewMessages(false);
                        mConversationAdapter.notifyDataSetChanged();
                        handleNewActivities();
                    }
                    Intent intent = new Intent(getContext(), UserConversationActivity.class);

                    intent.putExtra("receiver_user_id", userConversation.getUserId());
                    intent.putExtra("receiver_username", userConversation.getUsername());
                    intent.putExtra("receiver_profile_photo_url", userConversation.getProfilePhotoURL());
                    getContext().startActivity(intent);
                }
                else{
                    Toast.makeText(getContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                // Nothing
            }
        }));

        matchesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        matchesRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), matchesRecyclerView, new UserActivity.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if(Utils.isNetworkAvailable(getContext())) {
                    // The adapter is null before any matches have loaded; a tap then does nothing.
                    HorizontalMatchAdapter horizontalMatchAdapter = (HorizontalMatchAdapter) matchesRecyclerView.getAdapter();

                    if(horizontalMatchAdapter != null) {

                        // Like conversation taps, the position indexes a static list, here
                        // HorizontalMatchAdapter.matchesList.
                        UserMatch userMatch = HorizontalMatchAdapter.matchesList.get(position);

                        if (userMatch.isNew()) {
                            // Clears the new mark on the tapped match only and redraws the strip
                            // before opening the conversation.
                            userMatch.setNew(false);
                            horizontalMatchAdapter.notifyDataSetChanged();
                        }
                        Intent intent = new Intent(getContext(), UserConversationActivity.class);

                        // Only the user id is passed here, unlike a conversation tap, which also
                        // passes the name and photo URL.
                        intent.putExtra("receiver_user_id", userMatch.getUserId());
                        getContext().startActivity(intent);
                    }
                }
                else{
                    Toast.makeText(getContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                // Nothing
            }
        }));

        // Must be created before the first getConversations call, which passes the request on to
        // it.
        userConversationsPresenter = new UserConversationsPresenter(getContext(), this);

        // The first load fetches matches as well, with no GPS check and no network check.
        getConversations(true, false, false);

        return rootView;
    }

    /**
     * Returns a new instance of this fragment for the given index.
     */
    public static TabUserConversations newInstance(int index) {

        // Arguments set through setArguments are kept by the framework when the fragment is
        // recreated, so the index survives that.
        TabUserConversations fragment = new TabUserConversations();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Takes the JSON form of the response. Reading both keys acts as a check: if either is
     * missing, the JSONException skips the tab update and the button logic.
     */
    public void loadConversations(JSONObject conversations) {

        if(getActivity() == null || getContext() == null){
            Log.e("NULL", "ACTIVITY OR CONTEXT");
            return;
        }

        try{
            conversations.getString("system_time_zone");
            conversations.getJSONArray("conversations_data");

            handleNewActivities();

            // The prompt to find new people fades in only when both static lists exist and are
            // both empty.
            if(ConversationAdapter.conversationsList != null && HorizontalMatchAdapter.matchesList != null && ConversationAdapter.conversationsList.size() == 0
                    && HorizontalMatchAdapter.matchesList.size() == 0 && lookForNewPeopleButton != null) {
                Utils.fadeAnimation(lookForNewPeopleButton, 0.0f, 1.0f, 150, View.VISIBLE);
            }

        }
        catch(JSONException e){
            Log.e("JSONException", e.getMessage());
        }
        
        // Set even when parsing failed, so onResume starts redrawing from then on.
        loadedConversations = true;
    }

    /**
     * Posts a new, non-sticky MessageEvent with code 1 and notifyTabs set. optionalBool carries
     * whether either adapter reports new messages or new matches, so subscribers always get the
     * current state, false included.
     */
    public void handleNewActivities(){

        if(getContext() == null){
            return;
        }

        // Tell the tabs whether there are new messages or matches
        if(ConversationAdapter.hasNewMessages() || HorizontalMatchAdapter.hasNewMatches()){
            MessageEvent messageEvent = new MessageEvent(1);
            messageEvent.setNotifyTabs(true);
            messageEvent.setOptionalBool(true);
            EventBus.getDefault().post(messageEvent);
        }
        else{
            MessageEvent messageEvent = new MessageEvent(1);
            messageEvent.setNotifyTabs(true);
            messageEvent.setOptionalBool(false);
            EventBus.getDefault().post(messageEvent);
        }
    }

    /**
     * getMatches adds matches to the request, isFilterEnabled runs the host's GPS check, and
     * isSwipeRefresh adds a network check. For example, a swipe while offline stops the spinner,
     * shows a toast and returns without setting the syncing flag.
     */
    public void getConversations(boolean getMatches, boolean isFilterEnabled, boolean isSwipeRefresh){

        if(getActivity() == null || getContext() == null){
            Log.e("NULL", "ACTIVITY OR CONTEXT");
            return;
        }

        if(isSwipeRefresh && !Utils.isNetworkAvailable(getContext())){
            conversationsSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        else if(areConversationsSyncing) {
            // A request is already in flight; its own callback will update the list, so this call
            // only stops the spinner.
            conversationsSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Set before the request is sent, so any further calls return at the check above until a
        // callback clears it.
        areConversationsSyncing = true;

        if(conversationsRecyclerView == null){
            Log.e("RECYCLERVIEW NULL", "NULL");
            return;
        }

        if(isFilterEnabled) {
            // Check GPS - show map settings if disabled
            ((UserActivity)getActivity()).checkForGPS(getActivity(), getContext());
        }

        // Sends the search text only when the field is non-empty, and sends "1" to ask for
        // matches; otherwise null is passed for each.
        userConversationsPresenter.getConversations(userConversationsSearchEditText.getText().length() > 0 ? userConversationsSearchEditText.getText().toString() : null, getMatches ? "1" : null);
    }

    /**
     *
     * Loads in all the conversations for the user
     * @param conversations the user's conversations
     * @param timeZone the server's time zone
     */
    private void loadConversationsNew(List<UserConversation> conversations, String timeZone) {

        // A null list leaves the current adapter and views unchanged.
        if(conversations == null){
            return;
        }

        // Hide the button if there is one or more conversations
        if(conversations != null && conversations.size() > 0 && lookForNewPeopleButton.getVisibility() != View.GONE){
            lookForNewPeopleButton.setVisibility(View.GONE);
        }

        // No conversations or matches
        if(conversations.size() == 0 && userConversationsSearchEditText.getText().length() == 0){
            // No search has been done yet and no conversations

            if(noConversationResultTextView.getVisibility() == View.VISIBLE){
                Utils.fadeAnimation(noConversationResultTextView, 1.0f, 0.0f, 150, View.GONE);
            }
            if(noConversationsTextView.getVisibility() == View.GONE){
                Utils.fadeAnimation(noConversationsTextView, 0.0f, 1.0f, 150, View.VISIBLE);
            }
            if(userConversationsSearchEditText.getVisibility() == View.VISIBLE){
                Utils.fadeAnimation(userConversationsSearchEditText, 1.0f, 0.0f, 150, View.GONE);

                if(stopSearchingButton.getVisibility() == View.VISIBLE){
                    Utils.fadeAnimation(stopSearchingButton, 1.0f, 0.0f, 150, View.GONE);
                }

                if(searchImageView.getVisibility() == View.VISIBLE){
                    Utils.fadeAnimation(searchImageView, 1.0f, 0.0f, 150, View.GONE);
                }
            }
        }
        else if(conversations.size() == 0 && userConversationsSearchEditText.getText().length() > 0){
            // Search has been done, but no resuts

            noConversationResultTextView.setText(getString(R.string.no_results_for, userConversationsSearchEditText.getText().toString()));
            if(noConversationResultTextView.getVisibility() == View.GONE){
                Utils.fadeAnimation(noConversationResultTextView, 0.0f, 1.0f, 150, View.VISIBLE);
            }
        }
        // There are conversations
        else if(conversations.size() > 0){
            // Hide the result for text
            if(noConversationResultTextView.getVisibility() == View.VISIBLE){
                Utils.fadeAnimation(noConversationResultTextView, 1.0f, 0.0f, 150, View.GONE);
            }

            // Hide the no conversations text
            if(noConversationsTextView.getVisibility() == View.VISIBLE){
                Utils.fadeAnimation(noConversationsTextView, 1.0f, 0.0f, 150, View.GONE);
            }

            // Show the search views
            if(userConversationsSearchEditText.getVisibility() == View.GONE){
                Utils.fadeAnimation(userConversationsSearchEditText, 0.0f, 1.0f, 150, View.VISIBLE);
            }

            // Show the search views
            if(searchImageView.getVisibility() == View.GONE){
                Utils.fadeAnimation(searchImageView, 0.0f, 1.0f, 150, View.VISIBLE);
            }
        }

        String searchForTextHint = "";
        if(getActivity() != null){
            // The count is formatted into the hint; for example, 3 conversations gives the
            // search_in_conversations string built with 3.
            searchForTextHint = getString(R.string.search_in_conversations, conversations.size());
        }
        else{
            Log.e("CONTEXT NULL", "ERROR");
        }
        userConversationsSearchEditText.setHint(searchForTextHint);

        anyNewMsg = false;

        // Turns the server's integer flag into the boolean the adapter uses; only the value 1 sets
        // it, and other values leave the conversation's flag unchanged.
        for(UserConversation conversation : conversations){
            if(conversation.getHasNewMessagesInteger() == 1) {
                conversation.setHasNewMessages(true);
                anyNewMsg = true;
            }
        }

        // Calculate offset based off device timezone
        int offset = Utils.timeZoneDifferenceBetween(timeZone);

        // A new adapter replaces the previous one, so mConversationAdapter always refers to the
        // latest load.
        mConversationAdapter = new ConversationAdapter(getActivity(), conversations, getContext(), offset);
        conversationsRecyclerView.setAdapter(mConversationAdapter);

        // Reads the adapters' static lists after the new adapter has been set, so the empty check
        // runs against the current state.
        if(ConversationAdapter.conversationsList != null && HorizontalMatchAdapter.matchesList != null && ConversationAdapter.conversationsList.size() == 0
                && HorizontalMatchAdapter.matchesList.size() == 0 && lookForNewPeopleButton != null) {
            Utils.fadeAnimation(lookForNewPeopleButton, 0.0f, 1.0f, 150, View.VISIBLE);
        }

        loadedConversations = true;
    }

    @Override
    public void conversationsReady(UserConversationsResponse userConversationsResponse, boolean getMatches) {

        // The status text is hidden on the first reply, whether it succeeded or not.
        if (userConversationsStatusTextView.getVisibility() != View.GONE) {
            Utils.fadeAnimation(userConversationsStatusTextView, 1.0f, 0.0f, 150, View.GONE);
        }

        // Cleared before any handling, so a further request can start even if the loading code
        // below throws.
        areConversationsSyncing = false;

        if(userConversationsResponse.isStatus()){

            if(getMatches){
                // Matches are loaded before conversations, so the empty check at the end of
                // loadConversationsNew runs after the matches strip has been rebuilt.
                loadMatchesNew(userConversationsResponse.getUserMatches(), userConversationsResponse.getSystemTimeZone());
            }

            loadConversationsNew(userConversationsResponse.getUserConversations(), userConversationsResponse.getSystemTimeZone());

            handleNewActivities();
        }
        else{
            // The response object handles its own failure report, given the host activity.
            userConversationsResponse.handleFailure(getActivity());
        }
        // Runs on both paths, so the pull-to-refresh spinner never stays on after a reply.
        conversationsSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Without clearing this flag, every later getConversations call would return early.
     */
    @Override
    public void conversationsFailed() {
        areConversationsSyncing = false;
        conversationsSwipeRefreshLayout.setRefreshing(false);
    }

    public void loadMatchesNew(List<UserMatch> matches, String timeZone) {

        // A null list leaves the current strip unchanged; an empty list still installs an empty
        // adapter.
        if(matches == null){
            return;
        }

        if(matches != null && matches.size() > 0) {
            if (lookForNewPeopleButton.getVisibility() != View.GONE) {
                lookForNewPeopleButton.setVisibility(View.GONE);
            }
        }

        // Only an integer of 1 marks a match as new; other values leave it as it is.
        for (UserMatch userMatch : matches) {
            if (userMatch.getIsNewInteger() == 1) {
                userMatch.setNew(true);
            }
        }

        // Load the model into the adapter
        HorizontalMatchAdapter horizontalMatchAdapter = new HorizontalMatchAdapter(matches, getContext(), Utils.timeZoneDifferenceBetween(timeZone));
        matchesRecyclerView.setAdapter(horizontalMatchAdapter);
        horizontalMatchAdapter.notifyDataSetChanged();

        // Re-posts the tab state, since the set of new matches may have changed.
        handleNewActivities();
    }

    /**
     * Takes the JSON form of a matches response. An error on one element is caught inside the
     * loop, so a single bad entry is skipped and the rest are still read. For example, with three
     * entries where the second lacks distance, entries one and three are added.
     */
    public void loadMatches(JSONObject matches) {

        List<UserMatch> responseMatchesList = new ArrayList<>();

        try{
            matches.getString("system_time_zone");
            JSONArray matchesJSONArray = matches.getJSONArray("matches_data");

            // Hides the prompt as soon as the array has at least one entry, before any entry is
            // parsed.
            if(matchesJSONArray.length() > 0 && lookForNewPeopleButton.getVisibility() != View.GONE){
                lookForNewPeopleButton.setVisibility(View.GONE);
            }

            for (int i = 0; i < matchesJSONArray.length(); i++) {
                try {

                    boolean isNew = false;

                    JSONObject objectInArray = matchesJSONArray.getJSONObject(i);

                    if(objectInArray.getInt("is_new") == 1){
                        isNew = true;
                    }

                    UserMatch userMatch = new UserMatch(objectInArray.getString("username"), objectInArray.getString("match_user_id"), objectInArray.getString("distance"), objectInArray.getString("create_date"), objectInArray.getString("profile_photo_url"), isNew);
                    responseMatchesList.add(userMatch);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            handleNewActivities();

        }
        catch(JSONException e){
            // A missing top-level key skips the whole loop and the tab update.
            Log.e("JSONException", e.getMessage());
        }
    }

    /**
     * Asks the presenter for matches only; the reply comes back through matchesReady. This does
     * not touch the syncing flag, so it can run while conversations are loading.
     */
    public void getUserMatches(){

        if(getActivity() == null || getContext() == null){
            Log.e("NULL", "ACTIVITY OR CONTEXT");
            return;
        }

        if(matchesRecyclerView == null){
            Log.e("RECYCLERVIEW NULL", "NULL");
            return;
        }

        userConversationsPresenter.getUserMatches();

    }

    @Override
    public void matchesReady(UserMatchesResponse userMatchesResponse) {
        if(userMatchesResponse.isStatus()){
            // A successful reply rebuilds the strip, and loadMatchesNew re-posts the tab state.
            loadMatchesNew(userMatchesResponse.getUserMatches(), userMatchesResponse.getSystemTimeZone());
        }
        else{
            userMatchesResponse.handleFailure(getActivity());
        }
    }

}
