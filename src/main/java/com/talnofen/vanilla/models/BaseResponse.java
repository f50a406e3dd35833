package com.talnofen.vanilla.models;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.legacy.UserActivity;
import com.talnofen.vanilla.utils.Utils;

/**
 * Common envelope that every response model extends. Gson fills these fields from the message,
 * status and status_code keys, and a field keeps its Java default when its key is absent.
 */
public class BaseResponse {

    @SerializedName("message")
    private String Message;
    @SerializedName("status")
    private boolean Status;
    @SerializedName("status_code")
    private int StatusCode;


    public String getMessage() {
        return Message;
    }

    public boolean isStatus() {
        return Status;
    }

    public int getStatusCode() {
        return StatusCode;
    }

    /**
     *  Shows an error toast for a failed request. A 500 status code is treated as an invalid
     *  token and logs the user out. The server-sent message is written to the log.
     * @param activity
     */
    public void handleFailure(Activity activity){
        if(activity == null) {
            Log.e("Error","Handle Unsuccessful Post, null activity or context");
        } else {
            Context context = activity.getApplicationContext();
            // Only the exact code 500 logs the user out. Every other code shows the generic toast,
            // and both branches then log the server message.
            if(StatusCode == 500 ){ // most likely invalid token
                Toast.makeText(context, context.getResources().getString(R.string.token_invalid), Toast.LENGTH_SHORT).show();
                UserActivity.logOutPost(activity, context, Utils.getToken(context), Utils.getUserId(context), null);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
            }
            Log.e("Error",String.valueOf(Message));
        }
    }
}
