/*
 * Shows one event's details. onCreate reads an event id from the launching intent, finds the views
 * and, for a nonzero id, posts a request for that event. The success callback fills the name,
 * description, cover image, formatted start and finish dates, place name and address from the
 * result object. A false status goes to Utils.handleUnsuccessfulPost, and transport failures show
 * a toast and log the error. When the activity is recreated with saved state, it sets up nothing
 * and restarts the main screen in a new task.
 */
package com.talnofen.vanilla.legacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.activities.MainActivity;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EventDetailActivity extends AppCompatActivity{
    /**
     * Both fields hold this activity and are set only in onCreate's fresh-start branch; the
     * request callbacks use them as context.
     */
    Activity event_detail_activity;
    Context event_detail_context;

    /**
     * 0 means no id was passed, and then no request is made.
     */
    int eventId;

    ImageView eventCoverPhotoImageView;
    TextView eventNameTextView;
    TextView eventDescriptionTextView;
    TextView startDateTV;
    TextView finishDateTV;
    TextView placeNameTV;
    TextView placeAddressTV;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the font configured in onCreate to
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance never reaches the view setup below, so its view fields stay null
        // and no request is sent.
        if (savedInstanceState != null) {
            // Restored state: restart from the main screen in a fresh task
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            // Passing zero for both animations makes the jump to the main screen happen without a
            // visible transition.
            overridePendingTransition(0, 0);
        } else {
            event_detail_context = this;
            event_detail_activity = this;

            // The default font is configured before setContentView, so the layout is inflated with
            // it.
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );

            setContentView(R.layout.activity_event_detail);

            // A missing extra defaults to 0, which skips the fetch below.
            eventId = getIntent().getIntExtra("eventId",0);

            ImageButton backImageButton = findViewById(R.id.backButton);
            assert backImageButton != null;

            backImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            eventCoverPhotoImageView = findViewById(R.id.eventCoverPhotoImageView);
            eventNameTextView = findViewById(R.id.eventNameTextView);
            eventDescriptionTextView = findViewById(R.id.eventDescriptionTextView);
            startDateTV = findViewById(R.id.startDateTV);
            finishDateTV = findViewById(R.id.finishDateTV);
            placeNameTV = findViewById(R.id.placeNameTV);
            placeAddressTV = findViewById(R.id.placeAddressTV);

            if (eventId!=0) {
                getEventDetails(eventId);
            }
        }
    }

    //Networking

    //Get Details of Event
    public void getEventDetails(int eventId) {
        // The request carries the stored token and user id from Utils along with the event id.
        RequestParams params = new RequestParams();
        params.put("token", Utils.getToken(event_detail_context));
        params.put("user_id", Utils.getUserId(event_detail_context));
        params.put("event_id", eventId);

        // The callbacks write into the views found in onCreate, so this must only be called after
        // they are assigned.
        RestService.post("events/geteventdetails", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    //Success
                    if (response.getBoolean("status")) {

                        //Base JSON Object
                        JSONObject eventJSONObject = response.optJSONObject("result");

                        // optString yields an empty string for a missing key, so absent fields
                        // show as blank text.
                        String eventName = eventJSONObject.optString("event_name");
                        eventNameTextView.setText(eventName);

                        String eventDescription = eventJSONObject.optString("event_description");
                        eventDescriptionTextView.setText(eventDescription);

                        String eventCoverPhotoURL = eventJSONObject.optString("event_cover_photo_url");

                        // Both an empty value and the literal text "null" fall back to the bundled
                        // no_photo drawable.
                        if (eventCoverPhotoURL.equals("") || eventCoverPhotoURL.equals("null")) {
                            Picasso.with(event_detail_context).load(R.drawable.no_photo).fit().centerCrop().into(eventCoverPhotoImageView);
                        } else {
                            // Otherwise the stored value is appended to a fixed media path, and
                            // fit with centerCrop scales the image to fill the view.
                            Picasso.with(event_detail_context).load("http://media-server.example/media/" + eventCoverPhotoURL).fit().centerCrop().into(eventCoverPhotoImageView);
                        }

                        String startDate = eventJSONObject.optString("start_date");
                        // Raw date strings are reformatted by Utils.dateBeautifier before display;
                        // start and finish dates use the same arguments.
                        startDate = Utils.dateBeautifier(event_detail_context, startDate, 0);
                        startDateTV.setText(startDate);

                        String finishDate = eventJSONObject.optString("finish_date");
                        finishDate = Utils.dateBeautifier(event_detail_context, finishDate, 0);
                        finishDateTV.setText(finishDate);

                        String placeName = eventJSONObject.optString("place_name");
                        placeNameTV.setText(placeName);

                        String placeAddress = eventJSONObject.optString("place_address");
                        placeAddressTV.setText(placeAddress);

                        //Failure
                    } else {
                        // A false status passes the activity, the context and the whole response
                        // to the shared failure helper.
                        Utils.handleUnsuccessfulPost(event_detail_activity, event_detail_context, response);
                    }

                } catch (JSONException e) {
                    // A JSON error leaves any views already filled in place and only prints the
                    // stack trace.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // The three onFailure overloads cover JSON array, JSON object and plain-text error
                // bodies, and all show the same toast.
                Toast.makeText(event_detail_context, event_detail_context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
                if (errorResponse != null) {
                    Log.e("ERROR", errorResponse.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(event_detail_context, event_detail_context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
                if (errorResponse != null) {
                    Log.e("ERROR", errorResponse.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(event_detail_context, event_detail_context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
                // The raw response string is logged as received.
                Log.e("ERROR", responseString);
            }
        });
    }
    //End - Get Details of Event
}
