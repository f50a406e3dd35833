/*
 * Builds a scrolling list of the signed-in user's matches and opens a conversation when one is
 * tapped. The activity-based constructor inflates the layout, wires a tap listener onto the
 * RecyclerView and then posts a request carrying the stored token, user id and coordinates. When
 * the reply reports success, each match object is parsed into a shared list that is handed to an
 * adapter. Both the tap listener and the adapter read the same list instance, so tap positions
 * line up with the rows drawn.
 */
package com.talnofen.vanilla.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.adapters.MatchAdapter;
import com.talnofen.vanilla.legacy.UserActivity;
import com.talnofen.vanilla.models.UserMatch;
import com.talnofen.vanilla.utils.RecyclerTouchListener;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMatchesView extends FrameLayout {

    private View rootView;

    public UserMatchesView(final Activity activity, final Context context) {
        super(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Inflating with no parent means the root's XML layout params are not applied here; the
        // view is attached to this FrameLayout by the next call instead.
        rootView = layoutInflater.inflate(R.layout.fragment_user_matches, null, false);
        addView(rootView);


        RecyclerView recyclerView = rootView.findViewById(R.id.userMatchesRecyclerView);

        // Starts empty and is filled only by the network callback, so no row exists to tap before
        // the reply arrives.
        final List<UserMatch> matchList = new ArrayList<>();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Tapping a match opens the conversation with that user
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new UserActivity.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The position comes from the adapter built over this same list, so it is a valid
                // index into it.
                UserMatch tempUserMatch = matchList.get(position);
                Intent goConversationActivity = new Intent(context, UserConversationActivity.class);
                goConversationActivity.putExtra("receiver_user_id", tempUserMatch.getUserId());
                context.startActivity(goConversationActivity);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Runs after the touch listener is attached; the adapter is set later inside the callback,
        // not here.
        getUserMatchesPost(activity, context, recyclerView, matchList);


    }

    /**
     * The XML-inflation constructors inflate no layout and send no request, so a view built this
     * way stays empty.
     */
    public UserMatchesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserMatchesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UserMatchesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Sends the user's token, id and latitude/longitude, then fills matchList and installs the
     * adapter on success, or shows the server's message in a dialog when status is false.
     */
    public void getUserMatchesPost(final Activity activity, final Context context, final RecyclerView recyclerView, final List<UserMatch> matchList) {
        RequestParams params = new RequestParams();
        params.put("token", Utils.getToken(context));
        params.put("user_id", Utils.getUserId(context));
        params.put("coordinates_latitude", Utils.getUserLatitude(context));
        params.put("coordinates_longitude", Utils.getUserLongitude(context));

        RestService.post("user/getusermatches", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getBoolean("status")) {
                        String systemTimeZone = response.getString("system_time_zone");
                        JSONArray matchesJSONArray = response.getJSONArray("result");
                        for (int i = 0; i < matchesJSONArray.length(); i++) {
                            try {
                                JSONObject tempMatchJSONObject = matchesJSONArray.getJSONObject(i);
                                boolean isNew = false;
                                // Only the value 1 marks a match as new; any other number leaves
                                // it false.
                                if (tempMatchJSONObject.getInt("is_new") == 1) {
                                    isNew = true;
                                }
                                // Every field is read as a string. A missing key throws inside
                                // this per-item try, so only that entry is dropped: if the third
                                // of five entries lacks "distance", four matches are listed.
                                UserMatch match = new UserMatch(tempMatchJSONObject.getString("username"), tempMatchJSONObject.getString("match_user_id"), tempMatchJSONObject.getString("distance"), tempMatchJSONObject.getString("create_date"), tempMatchJSONObject.getString("profile_photo_url"), isNew);
                                matchList.add(match);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The adapter is created once, after all entries are parsed, with an
                        // offset computed from the server's reported time zone.
                        MatchAdapter mAdapter = new MatchAdapter(matchList, context, Utils.timeZoneDifferenceBetween(systemTimeZone));
                        recyclerView.setAdapter(mAdapter);
                    }
                    else {
                        Utils.customDialog(context, "Error", response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The error body is logged when present, otherwise a fixed text; nothing is shown
                // to the user on failure.
                if (errorResponse != null) {
                    Log.e("ERROR", errorResponse.toString());
                }
                else {
                    Log.e("ERROR", "ERROR");
                }
            }
        });
    }

}
