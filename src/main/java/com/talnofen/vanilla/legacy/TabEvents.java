/*
 * Shows a list of events near the user's stored coordinates, fetched by a POST to the
 * events/geteventsnearby endpoint and rendered in a RecyclerView with swipe-to-refresh. A fetch
 * starts in three ways: when the tab is shown and a valid location is stored, when an EventBus
 * load-events message arrives after the tab has been visited, or when the user pulls to refresh.
 * The three boolean fields coordinate these paths: one blocks overlapping requests, one stops
 * automatic reloads after a successful response, and one keeps bus messages from loading a tab
 * never shown.
 */
package com.talnofen.vanilla.legacy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.adapters.EventAdapter;
import com.talnofen.vanilla.models.Event;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabEvents extends Fragment {

    EventAdapter eventAdapter;
    RecyclerView eventsRecyclerView;
    SwipeRefreshLayout eventsSwipeRefreshLayout;
    TextView eventsStatusTextView;
    /**
     * True from the start of a request until a success or failure callback runs; while set,
     * further calls to getEventsNearby return early.
     */
    boolean areEventsSyncing;
    /**
     * Set in loadEvents, so only a response whose status is true stops the automatic loads;
     * pull-to-refresh ignores it.
     */
    boolean loadedEvents;
    /**
     * Set the first time setMenuVisibility receives true, so location messages that arrive before
     * the user opens this tab do not start a request.
     */
    boolean visitedTabEvents;

    public TabEvents() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so MessageEvents posted while the fragment is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(MessageEvent messageEvent) {
        // If this fragment is not attached to any activity at the moment, then return and do nothing.
        if (getContext() == null) {
            return;
        }

        // Any message whose code differs from the load-events constant is ignored.
        boolean isLocationUpdated = messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_LOAD_EVENTS();

        // For example, a load-events message arriving before the tab was ever shown does nothing;
        // the later setMenuVisibility(true) call then loads if coordinates are stored by then.
        if (isLocationUpdated && !loadedEvents && visitedTabEvents) {
            getEventsNearby(false, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("TAB EVENTS", "CREATED");
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);

        // Reset on every view creation, so a recreated view starts unloaded and fetches again.
        areEventsSyncing = false;
        loadedEvents = false;
        visitedTabEvents = false;

        //
        // Initialisation
        //
        eventsRecyclerView = rootView.findViewById(R.id.eventsRecyclerView);

        //
        // Initialisation
        //
        eventsSwipeRefreshLayout = rootView.findViewById(R.id.eventsSwipeRefreshLayout);
        eventsSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        eventsSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh asks the activity to check GPS and requires a network
                        // connection, unlike the automatic loads, which pass false for both.
                        getEventsNearby(true, true);
                    }
                }
        );

        //
        // Initialisation
        //
        eventsStatusTextView = rootView.findViewById(R.id.eventsStatusTextView);
        // This text stays until loadEvents fades the view out, and it also remains after a failed
        // request.
        eventsStatusTextView.setText(getString(R.string.waiting_for_location_uppercase));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        if (visible) {
            visitedTabEvents = true;

            // Only the first successful load is automatic; after that, new data comes only from
            // pull-to-refresh.
            if (!loadedEvents) {
                Double userLatitude = Utils.getUserLatitude(getContext());
                Double userLongitude = Utils.getUserLongitude(getContext());

                // Both coordinates must exist and be numbers; a missing or NaN value leaves the
                // tab waiting for the location message.
                if (userLatitude != null && userLongitude != null && !userLatitude.isNaN() && !userLongitude.isNaN()) {
                    getEventsNearby(false, false);
                }
            }
        }
    }

    public void getEventsNearby(final boolean willCheckForGPS, final boolean isRefreshing) {
        //
        // Safety checker
        //
        if (getActivity() == null || getContext() == null) {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
            return;
        }

        //
        // Safety checker
        //
        if (isRefreshing && !Utils.isNetworkAvailable(getContext())) {
            eventsSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag is checked and set on the calling thread before the request is sent, so a
        // second trigger during a request returns here.
        if (areEventsSyncing) {
            Log.v("RETURNED", "ALREADY SYNCING");
            return;
        } else {
            areEventsSyncing = true;
        }

        //
        // Safety checker
        //
        if (eventsRecyclerView == null) {
            Log.e("RECYCLERVIEW NULL", "NULL");
            return;
        }

        Log.d("EVENTS POST", "WORKED");

        // Requires the hosting activity to be a UserActivity; any other host makes this cast throw
        // ClassCastException.
        if (willCheckForGPS) {
            ((UserActivity) getActivity()).checkForGPS(getActivity(), getContext());
        }

        eventsStatusTextView.setText(getString(R.string.loading_uppercase));

        RequestParams params = new RequestParams();
        params.put("token", Utils.getToken(getContext()));
        params.put("user_id", Utils.getUserId(getContext()));

        Double userLatitude = Utils.getUserLatitude(getContext());
        Double userLongitude = Utils.getUserLongitude(getContext());

        // Coordinates are sent only when both are present and not NaN, so a refresh without a
        // stored location still posts token and user_id alone.
        if (userLatitude != null && userLongitude != null) {
            if (!userLatitude.isNaN() && !userLongitude.isNaN()) {
                params.put("coordinates_latitude", userLatitude);
                params.put("coordinates_longitude", userLongitude);
            }
        }

        RestService.post("events/geteventsnearby", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The spinner stops before parsing, so it also stops when the body cannot be read.
                eventsSwipeRefreshLayout.setRefreshing(false);

                try {
                    // getBoolean throws JSONException when "status" is absent or not a boolean;
                    // the catch only logs, and the flag below is still cleared because it comes
                    // after the try block.
                    boolean status = response.getBoolean("status");

                    if (status) {
                        loadEvents(response);
                    } else {
                        // A false status leaves loadedEvents unset, so the next visibility change
                        // or load-events message tries again.
                        Utils.handleUnsuccessfulPost(getActivity(), getContext(), response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                areEventsSyncing = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure callbacks clear the flag so a later trigger can send a new request;
                // the status text is not changed.
                areEventsSyncing = false;

                if (errorResponse != null) {
                    Log.e("ERROR", errorResponse.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }

                eventsSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                areEventsSyncing = false;

                if (responseString != null) {
                    Log.e("ERROR", responseString);
                }

                eventsSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void loadEvents(JSONObject response) {
        //
        // Safety checker
        //
        if (getActivity() == null || getContext() == null) {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
            return;
        }

        // Set before any parsing, so a body whose list later fails to parse still counts as loaded
        // and stops the automatic loads.
        loadedEvents = true;

        // The status text fades only while it is visible, so repeated loads do not animate it
        // again.
        if (eventsStatusTextView.getVisibility() == View.VISIBLE) {
            Utils.fadeAnimation(eventsStatusTextView, 1.0f, 0.0f, 150, View.GONE);
        }

        // A new list, layout manager and adapter are made on every call, so each response replaces
        // the previous contents rather than adding to them.
        List<Event> eventsList = new ArrayList<>();
        eventsList.clear();

        //
        // Initialise RecyclerView by attaching LayoutManager and Adapter
        //
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        eventsRecyclerView.setLayoutManager(mLayoutManager);
        eventsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        try {
            // Both getString and getJSONArray throw when the key is missing, which skips to the
            // outer catch and leaves the previous adapter, if any, in place.
            String systemTimeZone = response.getString("system_time_zone");

            JSONArray eventsJSONArray = response.getJSONArray("events_data");

            for (int i = 0; i < eventsJSONArray.length(); i++) {
                // The inner try drops a malformed entry and keeps the rest. Missing fields do not
                // throw: optInt gives 0, optString gives "", and optDouble gives NaN.
                try {
                    JSONObject eventJSONObject = eventsJSONArray.getJSONObject(i);

                    int eventId = eventJSONObject.optInt("event_id");
                    String eventName = eventJSONObject.optString("event_name");
                    String eventShortDescription = eventJSONObject.optString("event_short_description");
                    String eventDescription = eventJSONObject.optString("event_description");
                    int eventCategoryId = eventJSONObject.optInt("event_category_id");
                    int userId = eventJSONObject.optInt("user_id");
                    String placeId = eventJSONObject.optString("place_id");
                    String placeName = eventJSONObject.optString("place_name");
                    String placeAddress = eventJSONObject.optString("place_address");
                    String placeCountry = eventJSONObject.optString("place_country");
                    String startDate = eventJSONObject.optString("start_date");
                    String finishDate = eventJSONObject.optString("finish_date");
                    Double placeLatitude = eventJSONObject.optDouble("place_latitude");
                    Double placeLongitude = eventJSONObject.optDouble("place_longitude");
                    int eventSubscriptionsCount = eventJSONObject.optInt("event_subscriptions_count");
                    int eventCommentsCount = eventJSONObject.optInt("event_comments_count");
                    String eventCoverPhotoURL = eventJSONObject.optString("event_cover_photo_url");
                    String createDate = eventJSONObject.optString("create_date");
                    String updateDate = eventJSONObject.optString("update_date");
                    int isPublished = eventJSONObject.optInt("is_published");
                    int isDeleted = eventJSONObject.optInt("is_deleted");

                    Event event = new Event(eventId, eventName, eventShortDescription, eventDescription, eventCategoryId, placeId, placeName, placeAddress, placeCountry, userId, startDate, finishDate, placeLatitude, placeLongitude, eventSubscriptionsCount, eventCommentsCount, eventCoverPhotoURL, createDate, updateDate, isPublished, isDeleted);
                    eventsList.add(event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // specify an adapter
            eventAdapter = new EventAdapter(eventsList, getContext(), Utils.timeZoneDifferenceBetween(systemTimeZone));
            eventsRecyclerView.setAdapter(eventAdapter);

            // setAdapter already triggers a full bind, so this call only asks for a redundant
            // refresh of the same data.
            eventAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

    }

}
