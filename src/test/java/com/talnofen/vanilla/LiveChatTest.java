/*
 * Tests the live chat tab end to end. One user drives HomeActivity under Robolectric. A second
 * user posts through the server's HTTP calls and talks over its own socket.io connection. Helpers
 * find a message's index in the adapter's backing list, open a row's menu, pick dialog entries and
 * read the stub server's reports file. The list is newest first, so a smaller index means a newer
 * message. The second socket is kept in a field so close() can disconnect it after each test.
 */
package com.talnofen.vanilla;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.talnofen.vanilla.TestSupport.Account;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.adapters.LiveChatAdapter;
import com.talnofen.vanilla.models.LiveChatMessage;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.talnofen.vanilla.TestSupport.call;
import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The live chat tab of HomeActivity, with a second user on a plain socket.io client. */
public class LiveChatTest extends HostTest {

    /**
     * Set only by connectOther; stays null in a test that never connects, which close() checks
     * for.
     */
    private Socket otherSocket;
    /**
     * The socket's listener adds to this from its own thread while the test thread polls it, so a
     * copy-on-write list is used.
     */
    private final List<JSONObject> otherReceived = new CopyOnWriteArrayList<>();

    @After
    public void close() {
        if (otherSocket != null) {
            otherSocket.disconnect();
        }
    }

    @Test
    public void loadsNewestFirstSendsAndReceivesLive() throws Exception {
        Account me = TestSupport.newUser("lcme", 1, 41.0, 29.0), other = TestSupport.newAccount("lco");
        String older = TestSupport.uniqueName("older "), newer = TestSupport.uniqueName("newer ");
        // Posted over HTTP before the tab opens, so both come from the initial load; the older one
        // is posted first so it should sit lower.
        post(other, older);
        post(other, newer);
        // Connected before the tab opens so that otherReceived is already listening when this
        // user's message is broadcast.
        connectOther();

        RecyclerView list = openLiveChat(me);
        waitFor("the loaded messages", () -> indexOf(list, newer) >= 0);
        // Newest first: the message posted later must have the smaller index.
        assertTrue(indexOf(list, newer) < indexOf(list, older));

        String mine = TestSupport.uniqueName("mine ");
        EditText input = list.getRootView().findViewById(R.id.messageEditText);
        input.setText(mine);
        list.getRootView().findViewById(R.id.sendMessageButton).performClick();
        // Both conditions are needed: the message must be present and must sit above newer, which
        // proves it was inserted at the top rather than appended.
        waitFor("my message on top", () -> indexOf(list, mine) >= 0 && indexOf(list, mine) < indexOf(list, newer));
        // Checks that the send reached the server's stored history and did not only update the
        // local list.
        assertTrue(call(other, "livechat/getlivechatmessages").toString().contains(mine));
        // The app broadcasts its sent message on its socket; the other client must see a JSON
        // object whose "message" field is this text.
        waitFor("the other user to receive it", () -> otherReceived.stream().anyMatch(m -> mine.equals(m.optString("message"))));

        String theirs = TestSupport.uniqueName("theirs ");
        // Sent on the other socket under the other account's id and name, so it can only reach the
        // list through the app's socket listener.
        emitAs(other, theirs);
        waitFor("their message on top without reloading", () -> indexOf(list, theirs) >= 0 && indexOf(list, theirs) < indexOf(list, mine));
    }

    @Test
    public void leavesOutBlockedUsersAndBlocksOrReportsFromTheRowMenu() throws Exception {
        Account me = TestSupport.newUser("lcme", 1, 41.0, 29.0);
        Account other = TestSupport.newAccount("lco"), blocked = TestSupport.newAccount("lcb");
        String fromBlocked = TestSupport.uniqueName("blocked "), fromOther = TestSupport.uniqueName("other ");
        post(blocked, fromBlocked);
        // The block is made before the tab opens, so the initial load itself must leave that
        // message out.
        call(me, "user/blockuser", "blocked_user_id", "" + blocked.id);
        post(other, fromOther);
        connectOther();

        RecyclerView list = openLiveChat(me);
        waitFor("the loaded messages", () -> indexOf(list, fromOther) >= 0);
        assertEquals(-1, indexOf(list, fromBlocked));

        // Entry 1 of the row menu is report; the next call picks the first entry of the dialog
        // that follows, and the positive button confirms it.
        menuOf(list, fromOther, 1);
        chooseInLatestMenu(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Matched as an exact fragment of a reports file line, so key order and the absence of
        // spaces must match what the stub server writes.
        String report = "\"user_id\":" + me.id + ",\"reported_user_id\":" + other.id + ",\"report_type\":1";
        waitFor("the report", () -> reports().contains(report));

        // A reload installs a new adapter, so a changed adapter reference proves the list was
        // rebuilt and not just filtered in place.
        Object beforeBlock = list.getAdapter();
        menuOf(list, fromOther, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the list to reload without them", () -> list.getAdapter() != beforeBlock && indexOf(list, fromOther) == -1);

        // The app's socket may still be connecting: a probe, sent again until it shows, makes sure it listens.
        String probe = TestSupport.uniqueName("probe ");
        // A one-element array so the lambda can change the counter; the probe goes out at step 0
        // and again every 40th poll, instead of on every check.
        int[] steps = {0};
        waitFor("the app's socket", () -> {
            if (steps[0]++ % 40 == 0) {
                emitAs(me, probe);
            }
            return indexOf(list, probe) >= 0;
        });
        String later = TestSupport.uniqueName("later "), control = TestSupport.uniqueName("control ");
        // Both go out on the same socket in this order, so once control shows, later would also
        // have shown had it not been filtered for the blocked user.
        emitAs(other, later);
        emitAs(me, control);
        waitFor("the control message", () -> indexOf(list, control) >= 0);
        assertEquals(-1, indexOf(list, later));
    }

    // ---------------------------------------------------------------- helpers

    private RecyclerView openLiveChat(Account me) {
        // The tab reloads after a block only for a talkative user, as a login with talkative 1 saves.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("talkative", true).apply();
        HomeActivity home = start(TestSupport.home(context, me, false));
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(HomeActivity.TAB_LIVE_CHAT_POSITION);
        // The list may still be empty here; callers wait for the messages they expect.
        return home.findViewById(R.id.liveChatRecyclerView);
    }

    private static void post(Account account, String message) {
        // Asserting the server's status makes a failed setup show up here instead of as a later
        // wait timeout.
        assertTrue(call(account, "livechat/sendlivechatmessage", "message", message, "message_type", "1", "locale", "en")
                .get("status").getAsBoolean());
    }

    /** The second user's own socket (not shared with the app's), collecting what it receives. */
    private void connectOther() throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives this client its own connection manager, so it does not share a connection
        // with the app's socket in the same process.
        options.forceNew = true;
        otherSocket = IO.socket("http://livechat.example:8080/", options);
        // Registered before connect so no event is missed; the first argument of each event is
        // taken as the message object.
        otherSocket.on("new live chat message", args -> otherReceived.add((JSONObject) args[0]));
        otherSocket.connect();
        // Waiting for the connection keeps later emits and received events from racing with the
        // handshake.
        waitFor("the other socket", otherSocket::connected);
    }

    /** A live chat message as the app emits it after sending, with its nine keys. */
    private void emitAs(Account sender, String message) {
        try {
            // The user_id and username are the sender's, so the app attributes the message to that
            // account even though it travels over the other user's socket.
            otherSocket.emit("new live chat message", new JSONObject().put("live_chat_message_id", 0).put("message", message)
                    .put("message_type", 1).put("locale", "").put("create_date", "2024-01-01 10:00:00").put("user_id", sender.id)
                    .put("username", sender.username).put("profile_photo_url", "").put("system_time_zone", "UTC"));
        } catch (org.json.JSONException e) {
            // JSONException is checked; it is wrapped so that the lambdas calling this method need
            // no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static int indexOf(RecyclerView list, String message) {
        // Before loading, or mid-reload, the adapter can be null or of another type; returning -1
        // then lets waitFor keep polling.
        if (!(list.getAdapter() instanceof LiveChatAdapter)) {
            return -1;
        }
        // Reads the adapter's backing list rather than the rendered rows, so rows scrolled off
        // screen still count.
        List<LiveChatMessage> messages = ((LiveChatAdapter) list.getAdapter()).liveChatMessageList;
        for (int i = 0; i < messages.size(); i++) {
            if (message.equals(messages.get(i).getMessage())) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the row menu of the message and picks an entry (0 block, 1 report). */
    private static void menuOf(RecyclerView list, String message, int entry) {
        int position = indexOf(list, message);
        list.scrollToPosition(position);
        // scrollToPosition only requests a layout, so the view holder may not exist until later
        // passes run.
        waitFor("the row", () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menuImageButton).performClick();
        chooseInLatestMenu(entry);
    }

    private static void chooseInLatestMenu(int entry) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The item click is delivered with a null view, using entry as both the position and the
        // id.
        menu.getListView().performItemClick(null, entry, entry);
        waitFor("the choice", () -> true);
    }

    private static String reports() {
        try {
            // Read from disk on every call so that waitFor sees lines the server appends later;
            // lines are joined with newlines, so a fragment matches inside a single line.
            return String.join("\n", Files.readAllLines(Paths.get("stubs/server/reports.txt")));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
