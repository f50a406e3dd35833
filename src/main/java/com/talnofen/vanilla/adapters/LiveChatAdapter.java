/*
 * Binds live chat messages to rows showing the sender's photo, name, text and a formatted date,
 * and lets the user act on other people's messages. On rows sent by someone else, tapping the
 * photo or name opens that user's profile, and the menu button opens the menu built by
 * createCustomOptionsMenu. Its block entry ends in blockUserPost, and its report entry opens a
 * second menu. The adapter works on the list passed to its constructor, which swap refills and add
 * extends at the front. When blockUserPost gets a true status, it posts an EventBus event asking
 * for the live chat to refresh.
 */
package com.talnofen.vanilla.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.legacy.UserActivity;
import com.talnofen.vanilla.models.ContextMenuItem;
import com.talnofen.vanilla.models.LiveChatMessage;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.transformations.CircleTransform;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveChatAdapter extends RecyclerView.Adapter<LiveChatAdapter.MyViewHolder> {
    public List<LiveChatMessage> liveChatMessageList;
    private Activity activity;
    private Context context;
    /**
     * Fallback offset for date formatting, computed once in the constructor from the system time
     * zone passed in.
     */
    private int timeZoneDifferenceWithService = 0;

    public LiveChatAdapter(Activity activity, Context context, List<LiveChatMessage> liveChatMessageList, String systemTimeZone) {
        this.activity = activity;
        this.context = context;
        this.liveChatMessageList = liveChatMessageList;
        timeZoneDifferenceWithService = Utils.timeZoneDifferenceBetween(systemTimeZone);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView username, message, date;
        public ImageView profilePhotoImageView;
        public ImageButton menuImageButton;
        public RelativeLayout liveChatMessageParentView;

        public MyViewHolder(View view) {
            super(view);
            liveChatMessageParentView = view.findViewById(R.id.liveChatMessageParentView);
            profilePhotoImageView = view.findViewById(R.id.profilePhotoImageView);
            username = view.findViewById(R.id.usernameTextView);
            message = view.findViewById(R.id.messageTextView);
            date = view.findViewById(R.id.dateTextView);
            menuImageButton = view.findViewById(R.id.menuImageButton);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.live_chat_message_object_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final LiveChatMessage liveChatMessage = liveChatMessageList.get(position);

        try {

            // Rows are not recycled because the listeners, name colour and button visibility set
            // below depend on the sender and are never cleared, so a reused holder could keep
            // another message's settings.
            holder.setIsRecyclable(false);
            String profilePhotoURLString = liveChatMessage.getProfilePhotoURL();
            if (profilePhotoURLString == null) {
                profilePhotoURLString = "";
            }
            if (profilePhotoURLString.equals("") || profilePhotoURLString.equals("null")) {
                Picasso.with(context).load(R.drawable.no_photo).fit()
                        .transform(new CircleTransform())
                        .into(holder.profilePhotoImageView);
            } else {
                String url = "http://media-server.example/media/" + profilePhotoURLString;
                Picasso.with(context).load(url).fit()
                        .transform(new CircleTransform())
                        .into(holder.profilePhotoImageView);
            }

            // Compares the sender with the logged-in user id from Utils, so only messages from
            // other users get profile links and the options menu.
            if (liveChatMessage.getUserId() != Utils.getUserId(context)) {
                holder.profilePhotoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any exception while opening the profile is logged instead of escaping
                        // the click handler.
                        try {
                            // Go to user profile
                            Utils.getUserProfile(null, context, liveChatMessage.getUserId(), null, false);
                        }
                        catch (Exception ex) {
                            Log.e("ERROR", "PARSE ERROR");
                        }
                    }
                });

                holder.username.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            // Go to user profile
                            Utils.getUserProfile(null, context, liveChatMessage.getUserId(), null, false);
                        }
                        catch (Exception ex) {
                            Log.e("ERROR", "PARSE ERROR");
                        }
                    }
                });

                holder.menuImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Sender id and name come from this row's message, so the menu acts on
                        // that user.
                        createCustomOptionsMenu(liveChatMessage.getUserId(), liveChatMessage.getUsername());
                    }
                });
            }
            else {
                // The user's own messages show the name in the primary colour and hide the menu
                // button, and INVISIBLE still keeps the button's space in the layout, unlike GONE.
                holder.username.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.menuImageButton.setVisibility(View.INVISIBLE);
            }

            holder.username.setText(liveChatMessage.getUsername());
            holder.message.setText(liveChatMessage.getMessage());

            // Uses the message's own offset when one has been set and the adapter-wide fallback
            // otherwise; the formatted result X is shown as ", X".
            String dateString = ", " + Utils.dateFormatter(context, liveChatMessage.getCreateDate(), liveChatMessage.isTimeZoneDifferenceHasBeenSet() ? liveChatMessage.getTimeZoneDifference() : timeZoneDifferenceWithService);
            holder.date.setText(dateString);

        } catch (Exception e) {
            // A failure while binding is only logged, leaving the row with whatever was set before
            // the exception.
            Log.e("Error", "" + e.getMessage());
        }
    }

    /**
     * Builds a two-level menu for one user. The top level has a block entry, which shows a
     * confirmation dialog that then calls blockUserPost, and a report entry, which opens a second
     * menu of abusive and fake entries. Each of those is confirmed before
     * UserActivity.reportUserPost is called with 1 or 3, the same number passed as that item's
     * third constructor argument.
     */
    private void createCustomOptionsMenu(final int userId, final String username) {
        try {

            // Converted once so every nested Runnable can capture the string form of the id.
            final String userIdStringValue = Integer.toString(userId);

            final Resources menuResource = context.getResources();
            final List<ContextMenuItem> contextMenuItemList = new ArrayList<>();
            final ContextMenuItem blockItem = new ContextMenuItem(0, menuResource.getString(R.string.block_user), 1, new Runnable() {
                @Override
                public void run() {
                    Utils.customActionDialog(activity, context, menuResource.getString(R.string.are_you_sure), menuResource.getString(R.string.do_you_want_to_block_user, username), new Runnable() {
                        @Override
                        public void run() {
                            blockUserPost(activity, context, userIdStringValue);
                        }
                    });
                }
            });

            final ContextMenuItem reportItem = new ContextMenuItem(0, menuResource.getString(R.string.report_user), 2, new Runnable() {
                @Override
                public void run() {
                    // The report submenu items are created only when the report entry runs, so
                    // they are rebuilt each time it is chosen.
                    ContextMenuItem reportAbusiveItem = new ContextMenuItem(0, menuResource.getString(R.string.report_abusive), 1, new Runnable() {
                        @Override
                        public void run() {
                            Utils.customActionDialog(activity, context, menuResource.getString(R.string.are_you_sure), menuResource.getString(R.string.report_are_you_sure_message, username, menuResource.getString(R.string.report_abusive)), new Runnable() {
                                @Override
                                public void run() {
                                    UserActivity.reportUserPost(activity, context, userIdStringValue, 1);
                                }
                            });
                        }
                    });

                    ContextMenuItem reportFakeItem = new ContextMenuItem(0, menuResource.getString(R.string.report_fake), 3, new Runnable() {
                        @Override
                        public void run() {
                            Utils.customActionDialog(activity, context, menuResource.getString(R.string.are_you_sure), menuResource.getString(R.string.report_are_you_sure_message, username, menuResource.getString(R.string.report_fake)), new Runnable() {
                                @Override
                                public void run() {
                                    UserActivity.reportUserPost(activity, context, userIdStringValue, 3);
                                }
                            });
                        }
                    });

                    final List<ContextMenuItem> contextReportMenuItemList = new ArrayList<>();
                    contextReportMenuItemList.add(reportAbusiveItem);
                    contextReportMenuItemList.add(reportFakeItem);

                    // Opens the submenu with the abusive entry first and the fake entry second.
                    Utils.customContextMenu(context, contextReportMenuItemList);
                }
            });

            // Top-level order is block first, then report.
            contextMenuItemList.add(blockItem);
            contextMenuItemList.add(reportItem);

            Utils.customContextMenu(context, contextMenuItemList);
        } catch (Exception e) {
            Log.e("Error", "" + e.getMessage());
        }
    }

    /**
     * Clears and refills the constructor's list in place, since the field holds that same
     * reference, then redraws every row.
     */
    public void swap(List<LiveChatMessage> datas) {
        liveChatMessageList.clear();
        liveChatMessageList.addAll(datas);
        notifyDataSetChanged();
    }

    public void add(LiveChatMessage liveChatMessage) {
        // Index 0 makes the newest message the first row, and notifyItemInserted updates only that
        // insertion, shifting the other rows down by one.
        liveChatMessageList.add(0, liveChatMessage);
        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {
        return liveChatMessageList.size();
    }

    /**
     * Sends the block request to user/blockuser with the session token, the current user id and
     * the id to block. The success handler reads the boolean status field of a JSON object body.
     * The three onFailure overrides cover an error body parsed as a JSON array, a JSON object or a
     * plain string, since JsonHttpResponseHandler calls the override that fits how it parsed the
     * response.
     */
    private void blockUserPost(final Activity activity, final Context context, final String userIdToBlock) {
        RequestParams params = new RequestParams();
        params.put("token", Utils.getToken(context));
        params.put("user_id", Utils.getUserId(context));
        params.put("blocked_user_id", userIdToBlock);

        RestService.post("user/blockuser", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    // A true status confirms the block, but the toast and refresh event are
                    // skipped when either the activity or the context is null; any other status
                    // goes to Utils.handleUnsuccessfulPost.
                    if (response.getBoolean("status")) {
                        if( activity != null && context != null ) {
                            Toast.makeText(context, context.getResources().getString(R.string.blocked_user_message), Toast.LENGTH_SHORT).show();

                            // Subscribers on the default EventBus receive the refresh event
                            // defined in Constants.
                            EventBus.getDefault().post(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_LIVE_CHAT()));
                        }
                    } else {
                        Utils.handleUnsuccessfulPost(activity, context, response);
                    }
                } catch (JSONException e) {
                    // A body without a boolean status field makes getBoolean throw JSONException,
                    // which is only printed, so the user sees no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                Toast.makeText(context, context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();

                // Logs the array body when one arrived, or a placeholder when the server sent
                // none.
                if (errorResponse != null) {
                    Log.e("ERROR", errorResponse.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                Toast.makeText(context, context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();

                if (errorResponse != null) {
                    Log.e("ERROR", errorResponse.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                Toast.makeText(context, context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();

                // Unlike the JSON variants, this one logs nothing when the body is missing.
                if (responseString != null) {
                    Log.e("ERROR", responseString);
                }
            }
        });
    }
}
