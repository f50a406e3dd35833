/*
 * Drives the app's push handling by handing data maps straight to
 * MyFirebaseMessagingService.onMessageReceived. It checks three effects: the notification posted
 * (its channel and tap intent), the static conversations list, and the MessageEvent codes caught
 * on the default EventBus. Before each test the event collector is registered, the shared list is
 * emptied and the service is started. After each test the collector is unregistered and any sticky
 * MessageEvent is dropped, so nothing carries over to the next test. The last test checks the
 * other direction, reading the server's relay log to see the profile screen send a visit and a
 * request.
 */
package com.talnofen.vanilla;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.activities.MainActivity;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.activities.UserProfileActivity;
import com.talnofen.vanilla.activities.VisitsAndLikesActivity;
import com.talnofen.vanilla.adapters.ConversationAdapter;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.services.MyFirebaseMessagingService;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes received from the Firebase stand-in, and the relay of the visit and the request from a profile. */
public class PushTest extends HostTest {

    /** Codes of the MessageEvents posted while a test runs. */
    public static class Events {
        /**
         * Codes are kept in arrival order and with repeats, so the tests' equality checks fix both
         * the order and the number of events each push posts.
         */
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void onEvent(MessageEvent event) {
            codes.add(event.getMessageCode());
        }
    }

    /** What cases 2, 3, 5 and 6 post: reload the conversations, the visits badge (4), the request count, reload. */
    private static final List<Integer> EVENTS_OF_2_3_5_6 = List.of(Constants.Companion.getEVENT_BUS_JUST_RELOAD_CONVERSATIONS(), 4,
            Constants.Companion.getEVENT_BUS_RELOAD_CONVERSATION_REQUESTS_COUNT(), Constants.Companion.getEVENT_BUS_JUST_RELOAD_CONVERSATIONS());

    /**
     * JUnit builds a new instance for each test, so this collector and its list start empty every
     * time.
     */
    private final Events events = new Events();
    private MyFirebaseMessagingService service;
    private TestSupport.Account me;

    /**
     * The conversations list is static in ConversationAdapter, so it is emptied here or a row from
     * an earlier test would sit at index 0. The collector is registered before the service starts,
     * so no event posted from then on is missed.
     */
    @Before
    public void startService() {
        me = TestSupport.newUser("push", 1, 41.0, 29.0);
        ConversationAdapter.clearConversationsList();
        UserConversationActivity.activityPaused(); // no conversation on screen
        EventBus.getDefault().register(events);
        // setupService builds the service and runs its onCreate, so onMessageReceived can then be
        // called on it directly.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @After
    public void stopListening() {
        // Unregistering keeps this collector from catching events of later tests. The sticky
        // MessageEvent is removed because EventBus would otherwise hand it to the next subscriber
        // that registers.
        EventBus.getDefault().unregister(events);
        EventBus.getDefault().removeStickyEvent(MessageEvent.class);
    }

    /** A push of the given case from user 7 ("sender7") to the given user, as the server relays it. */
    private void push(int notificationCase, int toUserId) {
        // Every case gets the same full set of fields, and the service reads the ones its case
        // needs. Ids and the case go in as strings because push data maps hold only strings. The
        // sender is always 7, which fixes the notification ids below.
        Map<String, String> data = new HashMap<>();
        data.put("notification_case", "" + notificationCase);
        data.put("sender_user_id", "7");
        data.put("sender_username", "sender7");
        data.put("sender_profile_photo_url", "p7.jpg");
        data.put("to_user_id", "" + toUserId);
        data.put("message", "hello there");
        data.put("message_message_type", "1");
        data.put("request_message", "may we talk");
        // This runs on the caller's thread, which lets the second test call it from a worker
        // thread.
        service.onMessageReceived(new RemoteMessage("relay", data));
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The notification of a case from user 7: its id is the case followed by the sender's id. */
    private Notification notificationOf(int notificationCase) {
        // For example, case 2 from user 7 gives id 2*10+7 = 27, and case 6 gives 67.
        return notificationManager().getNotification(notificationCase * 10 + 7);
    }

    private Intent tapOf(Notification notification) {
        // The notification's PendingIntent is read through its shadow to get the Intent saved in
        // it, which is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachCaseUpdatesTheAppAndNotifiesOnItsChannel() {
        // The session is saved first, since the third test shows that pushes are dropped without
        // one.
        TestSupport.signIn(context, me);

        // Case 2 is a new message: it puts a row into the conversations list and posts a
        // notification that opens the conversation with the sender.
        push(2, me.id);
        assertEquals("hello there", ConversationAdapter.conversationsList.get(0).getLastMessage());
        assertEquals("7", ConversationAdapter.conversationsList.get(0).getUserId());
        Notification message = notificationOf(2);
        assertEquals("vanilla_new_message", message.getChannelId());
        assertEquals(UserConversationActivity.class.getName(), tapOf(message).getComponent().getClassName());
        assertEquals("7", tapOf(message).getStringExtra("receiver_user_id"));

        push(3, me.id);
        Notification visit = notificationOf(3);
        assertEquals("vanilla_new_visit", visit.getChannelId());
        assertEquals(VisitsAndLikesActivity.class.getName(), tapOf(visit).getComponent().getClassName());

        push(5, me.id);
        Notification request = notificationOf(5);
        assertEquals("vanilla_requests", request.getChannelId());
        assertEquals(HomeActivity.class.getName(), tapOf(request).getComponent().getClassName());
        assertEquals(HomeActivity.CASE_REQUESTS, tapOf(request).getIntExtra("case", 0));

        // The list is emptied so that case 6's row is checked at index 0 on its own, not beside
        // the row case 2 left there.
        ConversationAdapter.clearConversationsList();
        push(6, me.id);
        assertEquals("may we talk", ConversationAdapter.conversationsList.get(0).getLastMessage());
        Notification approved = notificationOf(6);
        assertEquals("vanilla_requests", approved.getChannelId());
        assertEquals(UserConversationActivity.class.getName(), tapOf(approved).getComponent().getClassName());
        assertEquals("7", tapOf(approved).getStringExtra("receiver_user_id"));

        // Cases 3 and 5 add no row to the list, but each of the four cases posts events, and the
        // expected codes follow push order.
        assertEquals(EVENTS_OF_2_3_5_6, events.codes);
    }

    /** A push arrives on the service's worker thread; the shared list changes on the main thread only. */
    @Test
    public void aPushFromTheWorkerThreadUpdatesTheListOnTheMainThread() throws Exception {
        TestSupport.signIn(context, me);
        // The push runs off the main thread, and join waits only for that thread, not for anything
        // it handed to the main looper.
        Thread worker = new Thread(() -> push(2, me.id));
        worker.start();
        worker.join();
        // Nothing has run on the main looper yet, so the list is still empty; this shows the
        // change was posted to the main thread rather than made in place.
        assertTrue(ConversationAdapter.conversationsList.isEmpty());
        // The row and the reload event appear only once the main looper runs the queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello there", ConversationAdapter.conversationsList.get(0).getLastMessage());
        // subList(0, 1) is the first code of the shared list, the reload of the conversations.
        assertEquals(EVENTS_OF_2_3_5_6.subList(0, 1), events.codes);
    }

    @Test
    public void pushForAnotherUserOrWithoutSessionIsDropped() {
        TestSupport.signIn(context, me);
        // These ids are 1 above the signed-in user, so this is a message and a request meant for
        // someone else.
        push(2, me.id + 1);
        push(5, me.id + 1);
        Utils.clearSharedPreferences(context); // as a log out does
        // This is the same user, but the session is gone, so these two pushes are dropped as well.
        push(2, me.id);
        push(3, me.id);
        // All three effects are checked, so a dropped push must touch none of them.
        assertTrue(notificationManager().getAllNotifications().isEmpty());
        assertTrue(events.codes.isEmpty());
        assertTrue(ConversationAdapter.conversationsList.isEmpty());
    }

    @Test
    public void settingsSwitchedOffAtLoginKeepNotificationsAwayButNotTheUpdates() {
        // These settings are switched off on the server before the app has any session. signIn
        // copies no such setting, so the test logs in through the form to bring them into the app.
        for (String setting : new String[]{"notifications_new_message", "notifications_new_visit", "notifications_new_match"}) {
            TestSupport.call(me, "user/updateusersettings", "name", setting, "value", "0");
        }
        // The real login screen is filled in and submitted as a user would do it.
        MainActivity login = Robolectric.setupActivity(MainActivity.class);
        ((EditText) login.findViewById(R.id.usernameOrEmailEditText)).setText(me.username);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(me.password);
        login.findViewById(R.id.loginButton).performClick();
        // A started activity shows that the login finished; peek leaves it in the queue.
        waitFor("Home to open", () -> shadowOf(login).peekNextStartedActivity() != null);

        // The four cases are pushed in the same order as the expected event list.
        for (int notificationCase : new int[]{2, 3, 5, 6}) {
            push(notificationCase, me.id);
        }
        // No notification is posted at all, yet the events and case 6's row are the same as with
        // notifications on.
        assertTrue(notificationManager().getAllNotifications().isEmpty());
        assertEquals(EVENTS_OF_2_3_5_6, events.codes);
        assertEquals("may we talk", ConversationAdapter.conversationsList.get(0).getLastMessage());
    }

    /** The pushes the server relayed from one user to another, with the given case. */
    private static boolean relayed(int notificationCase, TestSupport.Account from, TestSupport.Account to) {
        // Each line of the relay log is one JSON object. The log holds every push relayed so far,
        // so matching on case, sender and recipient picks this one out among other tests' pushes.
        for (String line : TestSupport.pushes()) {
            JsonObject push = new JsonParser().parse(line).getAsJsonObject();
            // Fields are compared as strings, as the log holds them, so the ids are turned into
            // strings with "" + id.
            if (("" + notificationCase).equals(push.get("notification_case").getAsString())
                    && ("" + from.id).equals(push.get("sender_user_id").getAsString())
                    && ("" + to.id).equals(push.get("to_user_id").getAsString())) {
                return true;
            }
        }
        // No match yet; waitFor calls this again until a match turns up or time runs out.
        return false;
    }

    @Test
    public void profileScreenRelaysTheVisitAndTheSentRequest() {
        TestSupport.Account other = TestSupport.newUser("pushother", 2, 41.0, 29.0);
        TestSupport.signIn(context, me);
        // The profile is opened the way the app does it, through an intent. Robolectric records
        // started activities without launching them, so the intent is taken here and the activity
        // is built from it.
        Utils.getUserProfile(null, context, other.id, null, false);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, opened).setup().get();
        // Opening another user's profile is relayed as case 3, from me to other.
        waitFor("the visit to be relayed", () -> relayed(3, me, other));

        // The button is waited for because it shows only after the profile has loaded.
        waitFor("the request button", () -> profile.findViewById(R.id.sendRequestView).getVisibility() == android.view.View.VISIBLE);
        // This opens the request input; the message is typed and then sent.
        profile.findViewById(R.id.sendRequestView).performClick();
        ((EditText) profile.findViewById(R.id.requestMessageEditText)).setText("hi, a request");
        profile.findViewById(R.id.sendRequestImageButton).performClick();
        // A sent request is relayed as case 5.
        waitFor("the request to be relayed", () -> relayed(5, me, other));
    }
}
