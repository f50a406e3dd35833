/*
 * Shows the user's matches in a swipe-to-refresh list. The list is filled either from match data
 * cached under "userAppData" in default shared preferences or from a POST to user/getusermatches.
 * onCreateView wires the views and picks the source, and getUserMatches uses the static
 * areMatchesSyncing flag so that a second call does nothing while one request is in flight. A
 * successful response goes to loadMatches, which rebuilds the list, counts new matches and sets a
 * fresh MatchAdapter. Sticky EventBus events trigger a reload, but only between onStart and
 * onStop; deleteMatchPost posts such events after removing a match.
 */
package com.talnofen.vanilla.legacy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.adapters.EmptyRecyclerViewAdapter;
import com.talnofen.vanilla.adapters.MatchAdapter;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.UserMatch;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.RecyclerTouchListener;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabUserMatches extends Fragment {
    //This tab shows the user's matches.

    private SwipeRefreshLayout matchesSwipeRefreshLayout;
    private MatchAdapter mMatchesAdapter;
    public RecyclerView matchesRecyclerView;
    /**
     * Static, so it outlives one fragment instance; onCreateView and loadMatches each replace it
     * with a new list, and the adapter built in loadMatches is handed the list filled there.
     */
    private static List<UserMatch> matchesList = new ArrayList<>();

    private TextView userMatchesInfoTextView;

    private Button lookForNewPeopleButton;

    /**
     * Number of items whose is_new was 1 in the last load; it drops by one each time such a match
     * is tapped, and handleNewMatches runs when it reaches zero.
     */
    public static int newMatchesCount = 0;

    /**
     * Reset in onCreateView and set at the end of loadMatches whenever activity and context exist,
     * even if the JSON lacked a field.
     */
    public static boolean loadedMatches = false;
    /**
     * Set before a request and cleared in onSuccess and in both onFailure overloads; while it is
     * true, getUserMatches only logs.
     */
    public static boolean areMatchesSyncing = false; //Matches are currently syncing?
    public static boolean hasUserMatchesAdapterBeenSet = false; //Has the UserMatchesAdapter been set to the RecyclerView?

    @Override
    public void onStart() {
        super.onStart();
        // Sticky events posted while the fragment was stopped are delivered as soon as it
        // registers here, so a deletion made elsewhere still refreshes this list on return.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register in onStart, so no events reach a stopped fragment.
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true)
    public void onEvent(MessageEvent event) {
        // Without a context the token and user id cannot be read; the sticky event is then not
        // removed and stays for the next registration.
        if (getContext() != null) {
            // Only the new-match and refresh-matches codes reload the list; other codes, such as
            // the conversation refresh posted by deleteMatchPost, are ignored here.
            if ((event.getMessageCode() == Constants.Companion.getEVENT_BUS_NEW_MATCH_CODE() || event.getMessageCode() == Constants.Companion.getEVENT_BUS_REFRESH_MATCHES_CODE())) {
                // EventBus calls this on the posting thread by default, while the reload touches
                // views and the adapter, so it is moved to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        //Load the matches received (new or old).
                        getUserMatches(Utils.getToken(getContext()), Utils.getUserId(getContext()), true, false);
                    }
                });
                EventBus.getDefault().removeStickyEvent(event); //Remove the sticky event so it is handled only once.
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("TAB USER MATCHES", "CREATED");
        // These flags are static and survive a recreated fragment, so they are reset here; a
        // request left in flight by an earlier instance would otherwise block every load.
        areMatchesSyncing = false;
        loadedMatches = false;
        View rootView = inflater.inflate(R.layout.fragment_user_matches, container, false);

        userMatchesInfoTextView = rootView.findViewById(R.id.userMatchesInfoTextView);

        matchesSwipeRefreshLayout = rootView.findViewById(R.id.matchesSwipeRefreshLayout);

        lookForNewPeopleButton = rootView.findViewById(R.id.lookForNewPeopleButton);

        lookForNewPeopleButton.setTypeface(Utils.getCustomFontBold(getContext()));
        lookForNewPeopleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewPager) getActivity().findViewById(R.id.container)).setCurrentItem(0); //Change the tab of ViewPager to first.
            }
        });

        matchesSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // A pull-to-refresh passes isRefreshing true, so with no network the spinner is stopped
        // and a toast shown instead of sending a request.
        matchesSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //if syncing yet, block it
                getUserMatches(Utils.getToken(getContext()), Utils.getUserId(getContext()), true, true);
            }
        });

        matchesRecyclerView = rootView.findViewById(R.id.userMatchesRecyclerView);
        //Placeholder adapter until the matches are loaded
        matchesRecyclerView.setAdapter(new EmptyRecyclerViewAdapter());

        matchesList = new ArrayList<>();

        // The third argument is the time-zone difference; it is 0 here because no server time zone
        // is known yet. This adapter is not attached to the RecyclerView; loadMatches builds and
        // attaches its own.
        mMatchesAdapter = new MatchAdapter(matchesList, getContext(),0);

        hasUserMatchesAdapterBeenSet = false;

        //Set a click listener for the matchesRecyclerView.
        matchesRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), matchesRecyclerView, new UserActivity.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // position indexes the list held by the adapter currently in mMatchesAdapter,
                // which is the one built by the last loadMatches.
                if (Utils.isNetworkAvailable(getContext())) { //check internet first
                    //Call UserMatch object and handle data
                    UserMatch userMatch = mMatchesAdapter.matchesList.get(position);

                    // Only a match still marked new lowers the count. For example, with 3 new
                    // matches, tapping one gives 2, and handleNewMatches runs once the third is
                    // tapped and the count reaches 0.
                    if (userMatch.isNew()) {
                        userMatch.setNew(false);
                        newMatchesCount -= 1;
                        if (newMatchesCount == 0) {
                            handleNewMatches();
                        }

                        // Redraws the list so the tapped item loses its new marker.
                        mMatchesAdapter.notifyDataSetChanged();
                    }

                    Intent intent = new Intent(getContext(), UserConversationActivity.class);

                    // The conversation screen receives the match's user id under the key
                    // receiver_user_id.
                    intent.putExtra("receiver_user_id", userMatch.getUserId());

                    getContext().startActivity(intent);

                } else
                    Toast.makeText(getContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }

            // A long press does nothing.
            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Cached JSON that has matches_data is shown at once with no request. Otherwise the
        // matches are fetched without the GPS check and without the network check that a
        // pull-to-refresh gets.
        SharedPreferences userData = PreferenceManager.getDefaultSharedPreferences(getContext());
        String userData_str = userData.getString("userAppData", null);

        if (userData_str != null) {
            try {
                JSONObject userDataJSON = new JSONObject(userData_str);
                if (userDataJSON.has("matches_data"))
                    loadMatches(userDataJSON);
                else
                    getUserMatches(Utils.getToken(getContext()), Utils.getUserId(getContext()), false, false); //No GPS check here.
            } catch (JSONException e) {
                // Only parsing the cached string can throw here, since loadMatches catches its own
                // errors; the list then stays on the placeholder until a refresh or an event.
                e.printStackTrace();
            }
        } else {
            Log.e("Matches data", "null");

            getUserMatches(Utils.getToken(getContext()), Utils.getUserId(getContext()), false, false); //No GPS check here.
        }

        return rootView;
    }

    /**
     * Expects system_time_zone and a matches_data array whose items carry is_new, username,
     * match_user_id, distance, create_date and profile_photo_url. It is called with the cached app
     * data and with a successful server response.
     */
    public void loadMatches(JSONObject matchesReturnData) {
        //load the data in the parameter
        if (getActivity() != null && getContext() != null) {
            //First, empty list
            matchesList = new ArrayList<>();
            matchesList.clear();

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            matchesRecyclerView.setLayoutManager(mLayoutManager);
            matchesRecyclerView.setItemAnimator(new DefaultItemAnimator());

            try {
                // Read first; if it is missing, the outer catch ends the load before the count or
                // the adapter change, so the adapter on screen is kept.
                String serverTimeZone = matchesReturnData.getString("system_time_zone");

                newMatchesCount = 0;
                JSONArray matchesDataJSONArray = matchesReturnData.getJSONArray("matches_data");

                // An empty array fades the look-for-new-people button in over 150 ms; any match
                // hides it.
                if (matchesDataJSONArray.length() == 0) {
                    Utils.fadeAnimation(lookForNewPeopleButton, 0.0F, 1.0F, 150, View.VISIBLE);
                } else if (matchesDataJSONArray.length() > 0) {
                    lookForNewPeopleButton.setVisibility(View.GONE);
                }

                for (int i = 0; i < matchesDataJSONArray.length(); i++) {
                    boolean isNew = false;
                    // The try is per item, so an item missing a field is skipped and the remaining
                    // items still load.
                    try {
                        JSONObject matchUserObject = matchesDataJSONArray.getJSONObject(i);

                        // Only an exact 1 marks a match as new; any other integer leaves it old.
                        if (matchUserObject.getInt("is_new") == 1) {
                            isNew = true;
                            newMatchesCount++;
                        }

                        UserMatch user = new UserMatch(matchUserObject.getString("username"), matchUserObject.getString("match_user_id"), matchUserObject.getString("distance"), matchUserObject.getString("create_date"), matchUserObject.getString("profile_photo_url"), isNew);
                        matchesList.add(user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (getContext() != null) {
                    // For example, 5 matches with 2 new give the new_matches string formatted with
                    // 2. The choice of message depends on the array length, not on how many items
                    // parsed.
                    String infoMessage = (matchesDataJSONArray.length() > 0) ? getString(R.string.new_matches, newMatchesCount) : getString(R.string.no_new_matches);
                    userMatchesInfoTextView.setText(infoMessage);
                }

                // The server time zone is turned into a difference by
                // Utils.timeZoneDifferenceBetween and passed to the new adapter with the list.
                mMatchesAdapter = new MatchAdapter(matchesList, getContext(), Utils.timeZoneDifferenceBetween(serverTimeZone));

                matchesRecyclerView.setAdapter(mMatchesAdapter);
                mMatchesAdapter.notifyDataSetChanged();

                handleNewMatches();

            } catch (JSONException e) {
                Log.e("JSONException", e.getMessage());
            }

            loadedMatches = true;
        } else
            Log.e("NULL", "ACTIVITY OR CONTEXT");

    }

    public void handleNewMatches() {
    }

    /**
     * willCheckForGPS asks the host UserActivity to check GPS before the request. isRefreshing
     * marks a pull-to-refresh, the only case that checks the network first and has to stop the
     * spinner itself.
     */
    public void getUserMatches(final String token, final int userId, final boolean willCheckForGPS, boolean isRefreshing) {
        if (getActivity() != null && getContext() != null) {
            if (isRefreshing && !Utils.isNetworkAvailable(getContext())) {
                matchesSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            } else {
                if (areMatchesSyncing) { //The matches are still syncing.
                    Log.v("RETURNED", "ALREADY SNYCING");
                } else {
                    // Set before any view work, so a second call made before the response arrives
                    // only logs.
                    areMatchesSyncing = true;
                    if (matchesRecyclerView == null)
                        Log.e("RECYCLERVIEW NULL", "NULL");
                    else {
                        Log.d("USER MATCHES POST", "WORKED");

                        // Casts the host activity, so the fragment must sit in a UserActivity
                        // whenever GPS is checked.
                        if (willCheckForGPS)
                            ((UserActivity) getActivity()).checkForGPS(getActivity(), getContext()); //Check for GPS whenever the user tries out Matches.

                        RequestParams params = new RequestParams();
                        params.put("token", Utils.getToken(getContext()));
                        params.put("user_id", Utils.getUserId(getContext()));
                        Utils.getUserLatitude(getContext());
                        Utils.getUserLongitude(getContext());

                        // Callbacks run after the request completes; loadMatches rechecks activity
                        // and context, since the fragment may be detached by then.
                        RestService.post("user/getusermatches", params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // Stopped before parsing so the spinner ends even if the response
                                // lacks a status.
                                matchesSwipeRefreshLayout.setRefreshing(false);
                                try {
                                    // A false status goes to Utils.handleUnsuccessfulPost; a
                                    // missing status key only logs, and the flag is still cleared
                                    // below.
                                    if (response.getBoolean("status")) { //The status is good.
                                        loadMatches(response);
                                    } else {
                                        Utils.handleUnsuccessfulPost(getActivity(), getContext(), response);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                areMatchesSyncing = false;
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // This overload gets JSON error bodies and the next one plain-text
                                // bodies; both release the flag and stop the spinner.
                                areMatchesSyncing = false;
                                if (errorResponse != null) {
                                    Log.e("ERROR", errorResponse.toString());
                                } else {
                                    Log.e("ERROR", "ERROR");
                                }
                                matchesSwipeRefreshLayout.setRefreshing(false);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                areMatchesSyncing = false;
                                if (res != null) {
                                    Log.e("ERROR", res);
                                }
                                matchesSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }
            }

        } else
            Log.e("NULL", "ACTIVITY OR CONTEXT");
    }

    /**
     * Static, so another screen can delete a match by passing its Activity; this list learns of
     * the change through sticky events rather than a direct reference.
     */
    public static void deleteMatchPost(String token, int userId, int matchUserId, final Activity activity) {
        if (activity != null) {
            RequestParams params = new RequestParams();
            params.put("token", token);
            params.put("user_id", userId);
            params.put("match_user_id", matchUserId);

            RestService.post("user/deletematch", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // On success the calling activity is finished and a toast shown, then
                        // refresh events for conversations and matches are posted. Being sticky,
                        // they reach subscribers that register later, such as this fragment in
                        // onStart.
                        if (response.getBoolean("status"))  {
                            if (activity != null)
                                activity.finish(); //The calling activity finishes after deleting the match
                            Toast.makeText(activity, activity.getString(R.string.deleted_match_message), Toast.LENGTH_SHORT).show();

                            //Stick events to refresh the conversations and the matches
                            EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_CONVERSATIONS_CODE()));
                            EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_MATCHES_CODE()));
                        } else
                            Utils.handleUnsuccessfulPost(activity, activity, response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Failures only log; the activity stays open and no refresh event is posted.
                    if (errorResponse != null) {
                        Log.e("ERROR", errorResponse.toString());
                    } else {
                        Log.e("ERROR", "ERROR");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    if (res != null) {
                        Log.e("ERROR", res);
                    }
                }
            });
        } else
            Log.e("NULL", "ACTIVITY OR CONTEXT");
    }
}
