/*
 * Binds each blocked user's name and round photo to a row; tapping a row passes the user id to
 * Utils.getUserProfile. Unblock disables its button and posts the request. Only a true status
 * removes the user from the shared list and notifies the removal, while every failure path enables
 * the button again. Once the list runs out, the passed dialog is searched for its empty panel.
 */
package com.talnofen.vanilla.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.models.User;
import com.talnofen.vanilla.transformations.CircleTransform;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Rows of the blocked-users dialog of the search settings. A tap on a row opens that profile;
 * Unblock calls user/unblockuser and, on success, removes the row. When the last row goes, the
 * dialog shows its "no blocked users" panel, as the settings screen does for an empty list. The
 * blocked count on the settings screen is reloaded when the dialog closes.
 */
public class BlockedAdapter extends RecyclerView.Adapter<BlockedAdapter.MyViewHolder> {
    /**
     * The caller's list itself, not a copy: rows removed here are removed from that list as well.
     */
    private List<User> blockedUsersList;
    private Context context;
    private Activity activity;
    /**
     * May be null; then the empty-list panel is not switched.
     */
    private Dialog dialog;

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView username;
        Button unblockButton;

        MyViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.blockedUserPhotoImageView);
            username = view.findViewById(R.id.blockedUserUsernameTextView);
            unblockButton = view.findViewById(R.id.unblockButton);
        }
    }

    public BlockedAdapter(List<User> blockedUsersList, Context context, Activity activity, Dialog dialog) {
        this.blockedUsersList = blockedUsersList;
        this.context = context;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_blocked_user, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final User user = blockedUsersList.get(position);
        holder.username.setText(user.getUsername());

        String profilePhotoURL = user.getProfilePhotoURL();
        // A null name, an empty name or the text "null" all count as no photo, and the no_photo
        // drawable is shown instead.
        if (profilePhotoURL != null && !profilePhotoURL.equals("") && !profilePhotoURL.equals("null")) {
            // The stored name is relative and is appended to the media base path. The image is
            // cropped to the view size and cut to a circle.
            Picasso.with(context).load("http://media.example/app/" + profilePhotoURL).fit().transform(new CircleTransform()).centerCrop().into(holder.photo);
        } else {
            Picasso.with(context).load(R.drawable.no_photo).fit().transform(new CircleTransform()).centerCrop().into(holder.photo);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.getUserProfile(activity, context, user.getUserId(), null, false);
            }
        });

        // Holders are reused, so a button left disabled by a pending request for another user is
        // enabled again here.
        holder.unblockButton.setEnabled(true);
        holder.unblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the reply, so one tap sends one request.
                holder.unblockButton.setEnabled(false);
                unblockUserPost(user, holder.unblockButton);
            }
        });
    }

    private void unblockUserPost(final User user, final Button unblockButton) {
        RequestParams params = new RequestParams();
        params.put("token", Utils.getToken(context));
        params.put("user_id", Utils.getUserId(context));
        params.put("blocked_user_id", user.getUserId());

        RestService.post("user/unblockuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getBoolean("status")) {
                        // The position is looked up again at reply time, because other removals
                        // may have shifted rows since the bind; -1 means the user is already gone.
                        int position = blockedUsersList.indexOf(user);
                        if (position >= 0) {
                            blockedUsersList.remove(position);
                            notifyItemRemoved(position);
                        }
                        // The dialog's views are found by id, and if either is missing, the panel
                        // switch is skipped.
                        if (blockedUsersList.isEmpty() && dialog != null) {
                            View noBlockedUsersRelLay = dialog.findViewById(R.id.noBlockedUsersRelLay);
                            View blockedUsersRecyclerView = dialog.findViewById(R.id.blockedUsersRecyclerView);
                            if (noBlockedUsersRelLay != null && blockedUsersRecyclerView != null) {
                                Utils.fadeAnimation(noBlockedUsersRelLay, 0, 1, 150, View.VISIBLE);
                                Utils.fadeAnimation(blockedUsersRecyclerView, 1, 0, 150, View.GONE);
                            }
                        }
                    } else {
                        unblockButton.setEnabled(true);
                        // A false status leaves the row in place and lets
                        // Utils.handleUnsuccessfulPost act on the response.
                        Utils.handleUnsuccessfulPost(activity, context, response);
                    }
                } catch (JSONException e) {
                    // A reply without a boolean status throws in getBoolean and is treated as a
                    // failure.
                    unblockButton.setEnabled(true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                // Both failure overloads, for a JSON or a text body, enable the button for a
                // retry; the body may be null.
                unblockButton.setEnabled(true);
                Log.e("ERROR", errorResponse != null ? errorResponse.toString() : "ERROR");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                unblockButton.setEnabled(true);
                Log.e("ERROR", responseString != null ? responseString : "ERROR");
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read from the shared list, so it drops by one with each successful unblock.
        return blockedUsersList.size();
    }
}
