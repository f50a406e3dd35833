/*
 * Receives push messages, turns them into local notifications and updates to the in-memory
 * conversation list, and sends outgoing push requests to the backend. onCreate sets up a
 * main-thread handler and, on Android O and later, three notification channels; it must run before
 * any message arrives. onMessageReceived moves itself onto that main thread, drops pushes when no
 * login token is stored or when the target user differs, and then branches on the integer in
 * "notification_case". Each branch may change the shared ConversationAdapter list, post EventBus
 * events and call buildNotification. The static emit methods fill RequestParams with the payload
 * keys that onMessageReceived reads and hand them to sendNotification.
 */
package com.talnofen.vanilla.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.activities.VisitsAndLikesActivity;
import com.talnofen.vanilla.adapters.ConversationAdapter;
import com.talnofen.vanilla.fragments.ConversationsFragment;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.UserConversation;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a Firebase messaging service; its instance fields are set in onCreate and read by the
 * message and notification methods.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Values carried in the "notification_case" payload field; the receiver and the emit methods
     * use them, and buildNotification switches on them.
     */
    public static final int NOTIFICATION_NEW_MESSAGE_CASE = 2;
    public static final int NOTIFICATION_NEW_VISIT_CASE = 3;
    public static final int NOTIFICATION_NEW_REQUEST_CASE = 5;
    public static final int NOTIFICATION_REQUEST_APPROVED_CASE = 6;

    /**
     * Bound to the main looper in onCreate, so it is null until onCreate has run.
     */
    private Handler handler;

    /**
     * Queues the runnable on the main thread and returns at once; it does not wait for the
     * runnable to finish.
     */
    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    /**
     * Channel ids must match the ids that buildNotification passes to setChannelId, or
     * notifications on Android O and later cannot find their channel.
     */
    NotificationManager notificationManager;
    NotificationChannel newMessageNotificationChannel;
    NotificationChannel newVisitNotificationChannel;
    NotificationChannel requestsNotificationChannel;
    String newMessageChannelId = "vanilla_new_message";
    String newVisitChannelId = "vanilla_new_visit";
    String requestChannelId = "vanilla_requests";

    /**
     * Builds the handler and the channels once per service instance, before any message is
     * handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(getApplicationContext().getMainLooper());

        this.notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // In an Android vibration pattern the first value is the delay before vibrating and the
        // second is the vibration length, so this waits 1000 ms and then vibrates for 1000 ms.
        long[] vibrationPattern = {1000, 1000};
        // Channel objects exist only on API 26 and later, so on older devices the three channel
        // fields stay null and the builder's channel id has no effect.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Each channel name is the app name followed by a category title; messages and
            // requests get high importance, while visits get default importance.
            String newMessageChannelName = getString(R.string.app_name) + getString(R.string.new_message_title);
            this.newMessageNotificationChannel = new NotificationChannel(newMessageChannelId, newMessageChannelName, NotificationManager.IMPORTANCE_HIGH);
            newMessageNotificationChannel.enableLights(true);
            newMessageNotificationChannel.setLightColor(getColor(R.color.colorPrimary));
            newMessageNotificationChannel.enableVibration(true);
            newMessageNotificationChannel.setVibrationPattern(vibrationPattern);
            this.notificationManager.createNotificationChannel(newMessageNotificationChannel);

            String newVisitChannelName = getString(R.string.app_name) + getString(R.string.new_visit_title);
            this.newVisitNotificationChannel = new NotificationChannel(newVisitChannelId, newVisitChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            newVisitNotificationChannel.enableLights(true);
            newVisitNotificationChannel.setLightColor(getColor(R.color.colorPrimary));
            newVisitNotificationChannel.enableVibration(true);
            newVisitNotificationChannel.setVibrationPattern(vibrationPattern);
            this.notificationManager.createNotificationChannel(newVisitNotificationChannel);

            String newRequestChannelName = getString(R.string.app_name) + getString(R.string.requests);
            this.requestsNotificationChannel = new NotificationChannel(requestChannelId, newRequestChannelName, NotificationManager.IMPORTANCE_HIGH);
            requestsNotificationChannel.enableLights(true);
            requestsNotificationChannel.setLightColor(getColor(R.color.colorPrimary));
            requestsNotificationChannel.enableVibration(true);
            requestsNotificationChannel.setVibrationPattern(vibrationPattern);
            this.notificationManager.createNotificationChannel(requestsNotificationChannel);

        }
    }

    /**
     * Decides whether a push is meant for the logged-in user. A null, empty or "null" target
     * counts as belonging, and so does a target that is not a number, because toUserId then stays
     * 0. For example, target "42" with current user 7 gives false, and target "7" gives true.
     */
    private boolean notificationBelongsToUser(String toUserIdString) {
        // check to user
        boolean belongsToUser = true;
        int toUserId = 0;
        // The value null skips parsing, so toUserId stays 0 and the check below passes.
        if(toUserIdString != null) {
            if(!toUserIdString.equals("") && !toUserIdString.equals("null")) {
                try {
                    toUserId = Integer.parseInt(toUserIdString);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            } else {
                // no target user given
                return belongsToUser;
            }

        }
        // Only positive ids are compared with the current user. If Utils.getUserId throws, the
        // notification is treated as someone else's and dropped.
        try {
            if(toUserId > 0) {
                if(toUserId != Utils.getUserId(getApplicationContext())) {
                    Log.e("Notification", "Doesn't belong to you");
                    // this notification doesn't belong to the current user,
                    // so it is ignored here
                    belongsToUser = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            belongsToUser = false;
        }
        return belongsToUser;
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Pushes arrive on a worker thread; the conversation list they change is the UI's.
        if (Looper.myLooper() != handler.getLooper()) {
            // Re-enters this method on the main thread, where the looper check passes. This way
            // every change to the shared conversation list happens on one thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onMessageReceived(remoteMessage);
                }
            });
            return;
        }
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only data messages are handled; a push that carries no data entries does nothing here.
        if (remoteMessage.getData().size() > 0) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String currentToken = preferences.getString("token", null);
            // An empty or missing stored token means logged out, so nothing is shown or updated.
            if(currentToken == null || currentToken.length() == 0) {
                // when the user is currently logged out, don't receive any notification
                return;
            }

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // A missing "notification_case" makes parseInt(null) throw NumberFormatException. The
            // case then stays 0, matches no branch, and the push is ignored.
            int notificationCase = 0;
            try {
                notificationCase = Integer.parseInt(remoteMessage.getData().get("notification_case"));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            // This second token check goes through Utils rather than the raw preference read
            // above; both must pass.
            if(Utils.getToken(getApplicationContext()) != null) {

                // The ownership check runs only when the key is present; a push without
                // "to_user_id" is accepted.
                if(remoteMessage.getData().containsKey("to_user_id")) {
                    String toUserIdString = remoteMessage.getData().get("to_user_id");
                    if (!notificationBelongsToUser(toUserIdString)) return;
                }

                // A missing, "null" or empty sender becomes "0". That value is used both in the
                // conversation lookup and in the notification id below.
                String senderUserId = remoteMessage.getData().get("sender_user_id");
                if(senderUserId == null) senderUserId = "0";
                else if(senderUserId.equals("null") || senderUserId.equals("")) senderUserId = "0";

                String senderUsername = remoteMessage.getData().get("sender_username");

                // The photo URL defaults to an empty string, so later setters and extras never
                // receive the literal "null".
                String senderProfilePhotoURL = "";
                if(remoteMessage.getData().containsKey("sender_profile_photo_url")) {
                    if(!remoteMessage.getData().get("sender_profile_photo_url").equals("") && !remoteMessage.getData().get("sender_profile_photo_url").equals("null"))
                        senderProfilePhotoURL = remoteMessage.getData().get("sender_profile_photo_url");
                }

                // Chooses one handler per case value; an unknown case falls through every branch
                // and does nothing.
                if(notificationCase == NOTIFICATION_NEW_MESSAGE_CASE) {
                    // No notification and no list update happen while the conversation screen is
                    // visible and open with this same sender.
                    if(!UserConversationActivity.isActivityVisible() || !senderUserId.equals(UserConversationActivity.receiverUserId)) {


                        // A failure while updating the list is caught here, so the notification
                        // below is still built.
                        try {
                            // Message type defaults to 1 when the key is absent or does not parse.
                            int messageType = 1;
                            if(remoteMessage.getData().containsKey("message_message_type")) {
                                try {
                                    messageType = Integer.parseInt(remoteMessage.getData().get("message_message_type"));
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                }
                            }

                            // Looks up an existing conversation by the sender's numeric id. A
                            // sender id that is not a number throws here and skips the list
                            // update.
                            UserConversation conversation = ConversationAdapter.getConversationByReceiverId(Integer.parseInt(senderUserId));
                            boolean conversationFound = true;

                            // When no conversation exists for the sender, a new one is built from
                            // the sender fields and inserted below.
                            if(conversation == null) {
                                conversationFound = false;
                                conversation = new UserConversation();
                                conversation.setUserId(senderUserId);
                                conversation.setUsername(senderUsername);
                                conversation.setProfilePhotoURL(senderProfilePhotoURL);
                            }

                            // These fields are set on a found conversation and on a new one alike.
                            // The date is "now" with a zero time-zone difference, so the entry
                            // sorts as the newest.
                            conversation.setSenderUserId(senderUserId);
                            conversation.setLastMessage(remoteMessage.getData().get("message"));
                            conversation.setDate(Utils.getNowAsFormatted());
                            conversation.setMessageType(messageType);
                            conversation.setHasCustomTimeZoneDifference(true);
                            conversation.setCustomTimeZoneDifference(0);
                            conversation.setHasNewMessages(true);

                            // Only new entries are inserted and re-sorted; an existing entry is
                            // changed in place, and its position is left as it was.
                            if (!conversationFound) {
                                ConversationAdapter.conversationsList.add(0, conversation);
                                ConversationAdapter.sortConversationsByDate();
                            }

                            // Asks subscribers to redraw the conversation list from the changed
                            // static data.
                            EventBus.getDefault().post(new MessageEvent(Constants.Companion.getEVENT_BUS_JUST_RELOAD_CONVERSATIONS()));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A setting of 0 disables these notifications; any other value enables
                        // them.
                        if(Utils.getSettingNotificationsNewMessage(getApplicationContext())!= 0) {
                            // The id is the case digits followed by the sender id, read back as an
                            // int. For example, case 2 and sender "15" give 215, so a later push
                            // from the same sender and case replaces this notification.
                            buildNotification(Integer.parseInt(NOTIFICATION_NEW_MESSAGE_CASE + senderUserId), getApplicationContext().getResources().getString(R.string.new_message_title), getApplicationContext().getResources().getString(R.string.new_message_from, senderUsername), NOTIFICATION_NEW_MESSAGE_CASE, senderUserId,senderProfilePhotoURL);
                        }
                    }
                } else if(notificationCase == NOTIFICATION_NEW_VISIT_CASE) {

                    // Visit notifications use their own setting, so they can be off while the
                    // visit event below is still posted.
                    if(Utils.getSettingNotificationsNewVisit(getApplicationContext()) != 0) {
                        buildNotification(Integer.parseInt(NOTIFICATION_NEW_VISIT_CASE + senderUserId), getApplicationContext().getResources().getString(R.string.new_visit_title), getApplicationContext().getResources().getString(R.string.user_visited_your_profile, senderUsername), NOTIFICATION_NEW_VISIT_CASE, senderUserId,senderProfilePhotoURL);
                    }

                    // Posted as sticky, so a subscriber that registers later still receives this
                    // event on registration.
                    MessageEvent messageEvent = new MessageEvent(4);
                    messageEvent.setNotifyTabs(true);
                    messageEvent.setOptionalBool(true);
                    EventBus.getDefault().postSticky(messageEvent);
                } else if(notificationCase == NOTIFICATION_NEW_REQUEST_CASE) {

                    if(Utils.getSettingNotificationsNewRequest(getApplicationContext()) != 0) {
                        buildNotification(Integer.parseInt(NOTIFICATION_NEW_REQUEST_CASE + senderUserId), getApplicationContext().getResources().getString(R.string.new_request_title), getApplicationContext().getResources().getString(R.string.user_sent_you_request, senderUsername), NOTIFICATION_NEW_REQUEST_CASE, senderUserId,senderProfilePhotoURL);
                    }

                    // Refreshes the request count now and flags the conversations fragment so that
                    // it reloads on its next check.
                    EventBus.getDefault().post(new MessageEvent(Constants.Companion.getEVENT_BUS_RELOAD_CONVERSATION_REQUESTS_COUNT()));
                    ConversationsFragment.setShouldReloadConversations(true);
                } else if(notificationCase == NOTIFICATION_REQUEST_APPROVED_CASE) {

                    // The list is changed only when it exists; the notification further down is
                    // built either way.
                    if(ConversationAdapter.conversationsList != null) {
                        final String requestMessage = remoteMessage.getData().get("request_message");


                        // An approved request becomes a fresh conversation with the sender. Its
                        // last message is the request text, or an empty string when the payload
                        // has none.
                        UserConversation conversation = new UserConversation();
                        conversation.setUserId(senderUserId);
                        conversation.setUsername(senderUsername);
                        conversation.setProfilePhotoURL(senderProfilePhotoURL);
                        conversation.setDate(Utils.getNowAsFormatted());
                        conversation.setHasCustomTimeZoneDifference(true);
                        conversation.setCustomTimeZoneDifference(0);
                        conversation.setLastMessage(requestMessage == null ? "" : requestMessage);
                        conversation.setMessageType(1);
                        // The current user is recorded as the sender of that last message.
                        conversation.setSenderUserId(Utils.getUserId(getApplicationContext())+"");
                        conversation.setHasNewMessages(true);
                        // Any earlier entry for this sender is removed first, so the list holds a
                        // single conversation with them, placed at index 0.
                        ConversationAdapter.deleteConversationByReceiverUserId(senderUserId);
                        ConversationAdapter.conversationsList.add(0, conversation);

                        EventBus.getDefault().post(new MessageEvent(Constants.Companion.getEVENT_BUS_JUST_RELOAD_CONVERSATIONS()));
                        ConversationsFragment.setShouldReloadConversations(true);

                    } else {
                        Log.e("Null", "conversation adapter list is null");
                    }

                    // Approvals use the same setting as new requests.
                    if(Utils.getSettingNotificationsNewRequest(getApplicationContext()) != 0) {
                        buildNotification(Integer.parseInt(NOTIFICATION_REQUEST_APPROVED_CASE + senderUserId), getApplicationContext().getResources().getString(R.string.request_approved_title), getApplicationContext().getResources().getString(R.string.user_approved_your_request, senderUsername), NOTIFICATION_REQUEST_APPROVED_CASE, senderUserId, senderProfilePhotoURL);
                    }

                }
            }
        }
    }

    /**
     * Builds and posts one notification. The notificationId chooses which existing notification it
     * replaces, and notificationCase chooses the channel and the screen a tap opens.
     */
    public void buildNotification(int notificationId, String title, String content, int notificationCase, String receiverUserId, String receiverProfilePhotoURL){
        Context context = getApplicationContext();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_vanilla_xs)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setVibrate(new long[]{1000, 1000});

        // A failure while setting the color is only logged, and the notification is still posted
        // without it.
        try {
            notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent;
        // Create unique id, masked so it fits the Integer size allowed
        int uniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
        // The time-based request code gives each PendingIntent its own identity. Otherwise
        // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification's intent that
        // targets the same activity.
        PendingIntent contentIntent;
        // A case value outside these four leaves the notification with no channel id and no tap
        // action.
        switch (notificationCase) {
            case NOTIFICATION_NEW_MESSAGE_CASE:
                notificationBuilder.setChannelId(newMessageChannelId);
                intent = new Intent(context, UserConversationActivity.class);
                // The conversation screen receives the sender's id as "receiver_user_id", together
                // with a flag saying it was opened from a notification.
                intent.putExtra("receiver_user_id", receiverUserId);
                intent.putExtra("via_notification", true);
                contentIntent = PendingIntent.getActivity(context, uniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
                break;
            case NOTIFICATION_NEW_VISIT_CASE:
                notificationBuilder.setChannelId(newVisitChannelId);
                intent = new Intent(context, VisitsAndLikesActivity.class);
                contentIntent = PendingIntent.getActivity(context, uniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
                break;
            case NOTIFICATION_NEW_REQUEST_CASE:
                notificationBuilder.setChannelId(requestChannelId);
                intent = new Intent(context, HomeActivity.class);
                // Opens the home screen and passes a case extra that selects its requests view.
                intent.putExtra("case", HomeActivity.CASE_REQUESTS);
                contentIntent = PendingIntent.getActivity(context, uniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
                break;
            // An approval opens the conversation with the approving user, using the same extras as
            // a new message.
            case NOTIFICATION_REQUEST_APPROVED_CASE:
                // when the conversation request has been approved
                notificationBuilder.setChannelId(requestChannelId);
                intent = new Intent(context, UserConversationActivity.class);
                intent.putExtra("receiver_user_id", receiverUserId);
                intent.putExtra("via_notification", true);
                contentIntent = PendingIntent.getActivity(context, uniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
                break;
        }

        // Posting again with an id already in use updates that notification in place instead of
        // adding a second one.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * The emit methods fill only the case value and any fields specific to that case;
     * sendNotification adds the shared sender and target fields and posts the request.
     */
    public static void emitNewRequest(String toToken, String toUserId, String senderUserId, String senderUsername, String senderProfilePhotoURL) {
        RequestParams params = new RequestParams();
        params.put("notification_case", MyFirebaseMessagingService.NOTIFICATION_NEW_REQUEST_CASE);
        sendNotification(params, senderUserId, senderUsername, senderProfilePhotoURL, toToken, toUserId);
    }

    /**
     * Carries "request_message", which the receiver shows as the last message of the new
     * conversation.
     */
    public static void emitRequestApproved(String toToken, String toUserId, String senderUserId, String senderUsername, String senderProfilePhotoURL, String requestMessage) {
        RequestParams params = new RequestParams();
        params.put("notification_case", MyFirebaseMessagingService.NOTIFICATION_REQUEST_APPROVED_CASE);
        params.put("request_message", requestMessage);
        sendNotification(params, senderUserId, senderUsername, senderProfilePhotoURL, toToken, toUserId);
    }

    /**
     * Carries the message text and its type; the receiver reads them as "message" and
     * "message_message_type".
     */
    public static void emitNewMessage(String toToken, String toUserId, String senderUserId, String senderUsername, String senderProfilePhotoURL, String message, int messageType) {
        RequestParams params = new RequestParams();
        params.put("notification_case", MyFirebaseMessagingService.NOTIFICATION_NEW_MESSAGE_CASE);
        params.put("message", message);
        params.put("message_message_type", messageType);
        sendNotification(params, senderUserId, senderUsername, senderProfilePhotoURL, toToken, toUserId);
    }

    /**
     * Needs no extra fields beyond the shared ones.
     */
    public static void emitNewVisit(String toToken, String toUserId, String senderUserId, String senderUsername, String senderProfilePhotoURL) {
        RequestParams params = new RequestParams();
        params.put("notification_case", MyFirebaseMessagingService.NOTIFICATION_NEW_VISIT_CASE);
        sendNotification(params, senderUserId, senderUsername, senderProfilePhotoURL, toToken, toUserId);
    }

    /**
     * Adds the sender and target keys that onMessageReceived reads, then posts asynchronously. The
     * call returns before any response arrives, and the outcome is only logged.
     */
    private static void sendNotification(RequestParams params, String senderUserId, String senderUsername, String senderProfilePhotoURL, String toToken, String toUserId) {
        params.put("sender_user_id", senderUserId);
        params.put("sender_username", senderUsername);
        params.put("sender_profile_photo_url", senderProfilePhotoURL);
        params.put("to_token", toToken);
        params.put("to_user_id", toUserId);
        RestService.post("notification/sendnotification", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                // The success log appears only when the response has a true "status". A response
                // without that key throws JSONException, which is caught and printed.
                try {
                    boolean status = response.getBoolean("status");
                    if(status) {
                        Log.i("SEND NOTIFICATION", "SUCCESSFUL");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Used when the error response body is JSON. A null body logs a generic message.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject e) {
                if(e != null) {
                    Log.e("ERROR", e.toString());
                }
                else Log.e("ERROR", "ERROR");
            }
            // Used when the error response body is not JSON. Nothing is logged when that body is
            // null.
            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable t) {
                if(s != null) {
                    Log.e("ERROR",s);
                }
            }
        });
    }
}
