/*
 * Checks the conversations tab of HomeActivity and the conversation-request dialog against
 * accounts that TestSupport creates through the server. Each test builds its data through server
 * calls or sendMessage, starts Home on the conversations tab with openTab, and then reads rows
 * through row and text or taps them through tap. The home field holds the started activity, and
 * requestsDialog uses it to pick only dialogs that belong to that activity. Pushes are checked
 * both ways: the server's outgoing pushes through TestSupport.pushes, and incoming ones by feeding
 * a RemoteMessage to MyFirebaseMessagingService.
 */
package com.talnofen.vanilla;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.talnofen.vanilla.TestSupport.Account;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.adapters.ConversationAdapter;
import com.talnofen.vanilla.fragments.ConversationsFragment;
import com.talnofen.vanilla.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.talnofen.vanilla.TestSupport.call;
import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversations tab and conversation requests, as HomeActivity holds them. */
public class ConversationsTabTest extends HostTest {

    /**
     * The activity under test, set by openTab or by the push test; requestsDialog compares dialog
     * owners against it, so it must be set before that helper runs.
     */
    private HomeActivity home;

    @Test
    public void listsConversationsNewestFirstByLastMessageAndOpensOne() {
        Account me = TestSupport.newUser("cvme", 1, 41.0, 29.0);
        Account[] others = new Account[4];
        int[] conversationIds = new int[4];
        // Each partner gets a photo and a conversation with me, and its id is kept so the tapped
        // row's extras can be checked against it.
        for (int i = 0; i < 4; i++) {
            others[i] = TestSupport.newAccount("cvo");
            TestSupport.uploadPhoto(others[i], 1);
            conversationIds[i] = ConversationTest.connect(others[i], me, "hello " + i);
        }
        // The four sends run in this order, so others[3] holds the newest last message and
        // others[0] the oldest, and that is the order the list must show.
        sendMessage(others[0], me, "message_type", "1", "message", "text from 0");
        sendMessage(me, others[1], "message_type", "2", "media_image", null);
        sendMessage(others[2], me, "message_type", "3", "latitude", "41.1", "longitude", "29.1");
        sendMessage(others[3], me, "message_type", "4", "gif_url", "http://media.example/files/g.gif");

        RecyclerView list = openTab(me, HomeActivity.TAB_CONVERSATIONS_POSITION).findViewById(R.id.conversationsRecyclerView);
        waitFor("four conversations", () -> list.getAdapter().getItemCount() == 4);
        // Row r holds others[3 - r]: row 0 is the GIF from others[3], and row 2 is my photo to
        // others[1], which is why its new mark is GONE.
        String[] lastMessages = {"GIF", "Location", "Photo", "text from 0"};
        int[] newMarks = {View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE};
        for (int row = 0; row < 4; row++) {
            View item = row(list, row);
            assertEquals(others[3 - row].username, text(item, R.id.usernameTextView));
            assertEquals(lastMessages[row], text(item, R.id.lastMessageTextView));
            assertEquals(newMarks[row], item.findViewById(R.id.newMessageCircleView).getVisibility());
        }
        // The photo arrives after the row is bound, so the check waits for a drawable instead of
        // reading it at once.
        View photo = row(list, 0).findViewById(R.id.profilePhotoImageView);
        waitFor("the other user's photo", () -> ((ImageView) photo).getDrawable() != null);

        // Row 1 is others[2], the location message, so the started intent must carry that user's
        // id and conversation id, both as strings.
        tap(list, 1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(UserConversationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("" + others[2].id, opened.getStringExtra("receiver_user_id"));
        assertEquals("" + conversationIds[2], opened.getStringExtra("conversation_id"));
    }

    @Test
    public void searchesRefreshesAndLoadsTheNextPage() throws Exception {
        Account me = TestSupport.newUser("cvme", 1, 41.0, 29.0);
        List<Account> others = new ArrayList<>();
        // There are 31 conversations, one more than a page, so a second page is needed to show
        // them all.
        for (int i = 0; i < 31; i++) {
            others.add(TestSupport.newAccount("cvp"));
            ConversationTest.connect(others.get(i), me, "hi");
        }
        openTab(me, HomeActivity.TAB_CONVERSATIONS_POSITION);
        RecyclerView list = home.findViewById(R.id.conversationsRecyclerView);
        waitFor("the first page of 30", () -> list.getAdapter().getItemCount() == 30);

        // A scroll far past the end reaches the last row, which makes the list ask for the next
        // page.
        list.scrollBy(0, 100000);
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 31);
        // others.get(0) connected first and so holds the oldest conversation, which lands at index
        // 30 as the single row of page two.
        assertEquals(others.get(0).username, ConversationAdapter.conversationsList.get(30).getUsername());

        EditText search = home.findViewById(R.id.userConversationsSearchEditText);
        // The field gets focus first, as it would when a user starts typing.
        search.requestFocus();
        search.setText(others.get(7).username);
        waitFor("the search result", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(others.get(7).username, text(row(list, 0), R.id.usernameTextView));
        // Prefixing the found name gives a text that no partner name matches, so the list empties
        // and the no-results text shows the query in quotes.
        search.setText("nobody" + others.get(7).username);
        TextView noResults = home.findViewById(R.id.noConversationResultTextView);
        waitFor("no results", () -> list.getAdapter().getItemCount() == 0 && noResults.getVisibility() == View.VISIBLE);
        assertEquals("No results for \"nobody" + others.get(7).username + "\"", noResults.getText().toString());
        home.findViewById(R.id.stopSearchingButton).performClick();
        // Stopping the search reloads only the first page: 30 rows, not the 31 seen before the
        // search.
        waitFor("the whole list again", () -> list.getAdapter().getItemCount() == 30 && noResults.getVisibility() == View.GONE);

        Account newest = TestSupport.newAccount("cvn");
        ConversationTest.connect(newest, me, "hi");
        // The pull refresh reloads the list, so the conversation made after the tab opened should
        // appear on top.
        TestSupport.pull(home.findViewById(R.id.conversationsSwipeRefreshLayout));
        waitFor("the new conversation on top", () -> newest.username.equals(text(row(list, 0), R.id.usernameTextView)));
    }

    @Test
    public void requestsDialogApprovesAndDeclines() {
        Account me = TestSupport.newUser("rqme", 1, 41.0, 29.0);
        Account approved = TestSupport.newAccount("rqa"), declined = TestSupport.newAccount("rqd");
        // This earlier conversation means that, once one request is approved, the list should hold
        // 2 rows.
        ConversationTest.connect(TestSupport.newAccount("rqe"), me, "earlier");
        call(approved, "conversation/createrequest", "request_user_id", "" + me.id, "message", "please talk " + approved.username);
        call(declined, "conversation/createrequest", "request_user_id", "" + me.id, "message", "please talk " + declined.username);
        openTab(me, HomeActivity.TAB_CONVERSATIONS_POSITION);
        TextView count = home.findViewById(R.id.requestsCountTextView);
        // Both requests are pending, so the count reads 2.
        waitFor("the requests count", () -> "2 new conversation requests".equals(count.getText().toString()));

        home.findViewById(R.id.showRequestsButton).performClick();
        Dialog dialog = requestsDialog(2);
        RecyclerView requests = dialog.findViewById(R.id.requestsRecyclerView);
        // The declined account asked second, and its request is listed first, so newer requests
        // come first.
        assertEquals("please talk " + declined.username, text(row(requests, 0), R.id.requestMessageTextView));
        assertEquals("please talk " + approved.username, text(row(requests, 1), R.id.requestMessageTextView));

        // Row 1 is the approved account's request.
        row(requests, 1).findViewById(R.id.approveButton).performClick();
        RecyclerView list = home.findViewById(R.id.conversationsRecyclerView);
        waitFor("the new conversation on top", () -> list.getAdapter().getItemCount() == 2
                && approved.username.equals(text(row(list, 0), R.id.usernameTextView)));
        // The request's message becomes the new conversation's last message.
        assertEquals("please talk " + approved.username, text(row(list, 0), R.id.lastMessageTextView));
        // The server sends the requester a push with notification_case 6 that carries the request
        // message.
        waitFor("the approval push", () -> TestSupport.pushes().stream().anyMatch(p -> p.contains("\"to_user_id\":\"" + approved.id + "\"")
                && p.contains("\"notification_case\":\"6\"") && p.contains("please talk")));

        // Declining the last pending request closes the dialog and brings the count to 0.
        row(requests, 0).findViewById(R.id.cancelButton).performClick();
        waitFor("the dialog to close", () -> !dialog.isShowing());
        waitFor("the count to drop", () -> "0 new conversation requests".equals(count.getText().toString()));
        // The server agrees: no requests remain, and only the earlier and the approved
        // conversations exist, so the declined request made none.
        assertEquals(0, call(me, "conversation/getrequests").getAsJsonArray("requests").size());
        assertEquals(2, call(me, "conversation/getconversations").getAsJsonArray("conversations_data").size());
    }

    @Test
    public void newRequestPushOpensHomeOnTheRequestsDialog() {
        Account me = TestSupport.newUser("rqme", 1, 41.0, 29.0);
        Account sender = TestSupport.newAccount("rqs");
        call(sender, "conversation/createrequest", "request_user_id", "" + me.id, "message", "hello " + sender.username);
        // Signs me in on the device before the push arrives.
        TestSupport.signIn(context, me);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A data message with notification_case 5 is what the service receives for a new
        // conversation request.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("notification_case", "5",
                "sender_user_id", "" + sender.id, "sender_username", sender.username, "to_user_id", "" + me.id)));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // The last notification in the manager's list is the one this push posted.
        Notification notification = notifications.get(notifications.size() - 1);
        assertEquals(sender.username + " sent you a conversation request",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Home is started with the notification's own intent, as a tap on the notification would
        // start it.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        home = start(Robolectric.buildActivity(HomeActivity.class, intent));

        // That intent makes Home open on the conversations tab and show the requests dialog with
        // the single request.
        assertEquals(HomeActivity.TAB_CONVERSATIONS_POSITION, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        RecyclerView requests = requestsDialog(1).findViewById(R.id.requestsRecyclerView);
        assertEquals("hello " + sender.username, text(row(requests, 0), R.id.requestMessageTextView));
    }

    // ---------------------------------------------------------------- helpers

    private HomeActivity openTab(Account me, int tab) {
        // Starts Home for this account and keeps it in home before switching the pager to the tab.
        home = start(TestSupport.home(context, me, false));
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(tab);
        return home;
    }

    /** The showing requests dialog of this Home, once its list holds the given number of rows. */
    private Dialog requestsDialog(int rows) {
        // A one-element array, because the lambda cannot assign a local variable.
        Dialog[] found = new Dialog[1];
        waitFor("the requests dialog", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                Context owner = d.getContext();
                // A dialog's context may wrap the activity in one or more ContextWrappers, so the
                // loop unwraps until it reaches home or a context that is not a wrapper; dialogs
                // owned by any other activity are skipped.
                while (owner instanceof ContextWrapper && owner != home) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                RecyclerView r = d.isShowing() && owner == home ? d.findViewById(R.id.requestsRecyclerView) : null;
                // Both the adapter count and the laid-out child count must equal rows, so that
                // row() can find each holder at once.
                if (r != null && r.getAdapter() != null && r.getAdapter().getItemCount() == rows && r.getChildCount() == rows) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** conversation/sendmessage as the app sends it: multipart; a null value is the PNG as media_image. */
    private static void sendMessage(Account from, Account to, String... keysAndValues) {
        // Token, sender id and receiver id come first, then the given key/value pairs, in the
        // order the pairs are passed.
        List<String> fields = new ArrayList<>(List.of("token", from.token, "user_id", "" + from.id, "receiver_user_id", "" + to.id));
        fields.addAll(java.util.Arrays.asList(keysAndValues));
        // Fails the test unless the server replies with status true.
        assertTrue(TestSupport.multipart("conversation/sendmessage", fields.toArray(new String[0])).get("status").getAsBoolean());
    }

    /** The row at this position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // A row that is off screen has no view holder, so the list scrolls first and then waits
        // until the holder is bound.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger tap on a row, as the list's touch listener reads it. */
    private static void tap(RecyclerView list, int position) {
        View item = row(list, position);
        // getLeft and getTop are in the list's own coordinates, so x and y point at the centre of
        // the row inside the list.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, which reads as a short tap
        // and not as a drag or long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("the tap", () -> true);
    }

    @Test
    public void anEmptyNextPageKeepsTheListAndARefusedRefreshStopsSpinning() throws Exception {
        Account me = TestSupport.newUser("cvme", 1, 41.0, 29.0);
        // Exactly 30 conversations fill the first page, so a scroll to the end asks for a second
        // page that holds nothing.
        for (int i = 0; i < 30; i++) {
            ConversationTest.connect(TestSupport.newAccount("cve"), me, "hi");
        }
        openTab(me, HomeActivity.TAB_CONVERSATIONS_POSITION);
        RecyclerView list = home.findViewById(R.id.conversationsRecyclerView);
        waitFor("the full first page", () -> list.getAdapter().getItemCount() == 30);
        list.scrollBy(0, 100000);
        TestSupport.settle(2000);   // the second page comes back empty
        // An empty page leaves the 30 rows, keeps the empty-list text hidden and keeps the search
        // field visible.
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.noConversationsTextView).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.userConversationsSearchEditText).getVisibility());

        call(me, "user/logout");   // the session ended elsewhere: the server refuses the refresh
        SwipeRefreshLayout swipe = home.findViewById(R.id.conversationsSwipeRefreshLayout);
        swipe.setRefreshing(true);   // as a pull does before it calls the listener
        TestSupport.pull(swipe);
        // The refused refresh shows the token_invalid toast, and the spinner that setRefreshing
        // turned on must be off afterwards.
        waitFor("the refusal", () -> context.getString(R.string.token_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aReplyOrSearchAfterTheTabsViewIsGoneIsDropped() throws Exception {
        Account me = TestSupport.newUser("cvme", 1, 41.0, 29.0);
        Account other = TestSupport.newAccount("cvg");
        ConversationTest.connect(other, me, "hi");
        openTab(me, HomeActivity.TAB_CONVERSATIONS_POSITION);
        RecyclerView list = home.findViewById(R.id.conversationsRecyclerView);
        waitFor("the conversation", () -> list.getAdapter().getItemCount() == 1);

        EditText search = home.findViewById(R.id.userConversationsSearchEditText);
        search.requestFocus();
        search.setText(other.username);   // sent after 1.5 s without typing
        // The search and the pull refresh are both left waiting on the server when the tab's view
        // is taken away.
        TestSupport.pull(home.findViewById(R.id.conversationsSwipeRefreshLayout));
        ConversationsFragment tab = TestSupport.tab(home, ConversationsFragment.class);
        home.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();   // the view goes, the tab stays
        // The wait runs past the 1.5 s search delay, so both replies can come back while there is
        // no view.
        TestSupport.settle(3000);
        // The tab is still detached, and the replies that came back must not have thrown while the
        // view was gone.
        assertNull(tab.getView());
    }
}
