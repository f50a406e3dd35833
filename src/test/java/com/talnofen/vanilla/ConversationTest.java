/*
 * Exercises the conversation screen against the HTTP server reached through TestSupport.call and a
 * socket.io chat server. It also holds static helpers that ConversationMediaTest reuses: making
 * and connecting accounts, opening the screen once its messages and socket are ready, reading
 * rows, and listening as the other user. Menu helpers tap dialogs and idle the main looper so
 * their work runs before assertions. offline and behindFailingGateway point the app's HTTP client
 * at a local proxy port, after evicting its pooled connections, and clear the proxy properties
 * afterwards. The last two tests lay out a MessageAdapter in a RecyclerView of fixed size, so rows
 * bind without any screen.
 */
package com.talnofen.vanilla;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnofen.vanilla.TestSupport.Account;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.adapters.ConversationAdapter;
import com.talnofen.vanilla.adapters.MessageAdapter;
import com.talnofen.vanilla.models.Message;
import com.talnofen.vanilla.presenters.BasePresenter;
import com.talnofen.vanilla.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import static com.talnofen.vanilla.TestSupport.call;
import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A conversation (load, send, live delivery, read date), its options and the row rules. */
public class ConversationTest extends HostTest {

    static Account user(String prefix) {
        // Each account differs only in its prefix; the fixed trailing arguments are the same for
        // every user made here.
        return TestSupport.newUser(prefix, 1, 41.0, 29.0);
    }

    /** a asks b for a conversation with this first message and b approves it. */
    static int connect(Account a, Account b, String requestMessage) {
        // The request's message becomes the conversation's first message, which the tests read
        // back at position 0.
        call(a, "conversation/createrequest", "request_user_id", "" + b.id, "message", requestMessage);
        // The approval response carries the conversation id, which is returned, though no caller
        // here uses it.
        return call(b, "conversation/approverequest", "requester_user_id", "" + a.id).get("conversation_id").getAsInt();
    }

    /** Opens the conversation with the other user as the conversations list does, once its messages are shown. */
    static ActivityController<UserConversationActivity> open(Context context, Account other) {
        // The photo URL is taken from the first entry of user_data in the other user's details, so
        // the screen gets the same three extras the list would pass.
        String photo = call(other, "user/userdetails", "detail_user_id", "" + other.id).getAsJsonArray("user_data")
                .get(0).getAsJsonObject().get("profile_photo_url").getAsString();
        Intent intent = new Intent(context, UserConversationActivity.class).putExtra("receiver_user_id", "" + other.id)
                .putExtra("receiver_username", other.username).putExtra("receiver_profile_photo_url", photo);
        // After setup, the two waits hold the return until the loaded MessageAdapter is set and
        // the screen's socket is connected. Callers can then read rows and send or receive at
        // once.
        ActivityController<UserConversationActivity> controller = Robolectric.buildActivity(UserConversationActivity.class, intent).setup();
        RecyclerView rows = controller.get().findViewById(R.id.conversationRecyclerView);
        waitFor("the messages", () -> rows.getAdapter() instanceof MessageAdapter);
        waitFor("the screen's socket", () -> screenSocket(controller.get()).connected());
        return controller;
    }

    /** The screen's socket.io connection. */
    static Socket screenSocket(UserConversationActivity screen) {
        try {
            // The private field is read by reflection. If it is renamed or removed, the
            // NoSuchFieldException is rethrown as a RuntimeException.
            java.lang.reflect.Field socket = UserConversationActivity.class.getDeclaredField("mSocket");
            socket.setAccessible(true);
            return (Socket) socket.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static List<Message> messages(UserConversationActivity screen) {
        // This is the adapter's own list, read live, in row order. The cast throws if the adapter
        // is not yet a MessageAdapter, so call it only after open has returned.
        return ((MessageAdapter) ((RecyclerView) screen.findViewById(R.id.conversationRecyclerView)).getAdapter()).messagesList;
    }

    /** The view of row i, or null while it is not laid out. */
    static View row(View list, int i) {
        // For a position that is scrolled off or not yet laid out,
        // findViewHolderForAdapterPosition returns null, and so does this method.
        RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    static String text(View row, int id) {
        // A null row yields null instead of throwing, so a wait comparing with equals simply keeps
        // waiting.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    static String rowText(UserConversationActivity screen, int i) {
        return text(row(screen.findViewById(R.id.conversationRecyclerView), i), R.id.messageTextView);
    }

    static void send(UserConversationActivity screen, String message) {
        ((EditText) screen.findViewById(R.id.messageEditText)).setText(message);
        screen.findViewById(R.id.sendMessageButton).performClick();
    }

    /** A socket.io client of the chat server announced as the given user; what it receives lands in the list. */
    static Socket listener(Account as, List<JSONObject> received) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew makes a connection of its own instead of sharing one with any other socket to
        // the same URL in this JVM, such as the app's.
        options.forceNew = true;
        Socket socket = IO.socket("http://chat.example:8080/", options);
        socket.on("new message", args -> received.add((JSONObject) args[0]));
        // The user id is announced on every connect, reconnects included, so the server can route
        // "new message" events for that user to this socket.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("new user", as.id));
        socket.connect();
        // The method returns once the socket is connected. The "new user" announcement may still
        // be in flight at that point.
        waitFor("the test's socket", socket::connected);
        return socket;
    }

    static int newMessages(Account of) {
        // Only the first conversation's has_new_messages is read, so callers must have exactly one
        // conversation for a.
        return call(of, "conversation/getconversations").getAsJsonArray("conversations_data").get(0)
                .getAsJsonObject().get("has_new_messages").getAsInt();
    }

    /** Taps item i of the options menu (finish, block or unblock, report). */
    static void menu(UserConversationActivity screen, int item) {
        screen.findViewById(R.id.menuImageButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Idling runs the chosen item's work, such as showing a confirmation dialog, before the
        // next step looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void yes() {
        // This clicks the positive button of the latest alert dialog, the confirmation that
        // follows a menu choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesLoadSendDeliverLiveAndMarkRead() throws Exception {
        Account a = user("conva"), b = user("convb");
        connect(a, b, "hello from a");
        // b's reply is sent over HTTP before a opens the screen, so the loaded list holds the
        // request at row 0 and this reply at row 1.
        call(b, "conversation/sendmessage", "receiver_user_id", "" + a.id, "message", "hi a", "message_type", "1");
        List<JSONObject> toB = new CopyOnWriteArrayList<>();
        Socket bSocket = listener(b, toB);
        try {
            TestSupport.signIn(context, a);
            ActivityController<UserConversationActivity> controller = open(context, b);
            UserConversationActivity screen = controller.get();
            waitFor("the rows", () -> "hi a".equals(rowText(screen, 1)));
            assertEquals("hello from a", rowText(screen, 0));
            assertEquals(b.username, ((TextView) screen.findViewById(R.id.receiverUserUsernameTextView)).getText().toString());
            waitFor("b's photo", () -> ((ImageView) screen.findViewById(R.id.receiverUserProfilePhotoImageView)).getDrawable() != null);

            send(screen, "how are you");
            // The sent text is at index 2 of the local list as soon as performClick returns,
            // before b or the server have it.
            assertEquals("how are you", messages(screen).get(2).getMessage());
            waitFor("b's socket to get it", () -> !toB.isEmpty());
            assertEquals("how are you", toB.get(0).getString("message"));
            // Index 2 of the server's stored messages confirms that the send was saved, not only
            // relayed.
            assertEquals("how are you", call(b, "conversation/getmessages", "receiver_user_id", "" + a.id)
                    .getAsJsonArray("result").get(2).getAsJsonObject().get("message").getAsString());

            // This payload is shaped as a client emits it, addressed to a. The chat server relays
            // it to a's screen, where it must appear as row 3.
            JSONObject live = new JSONObject().put("message", "live from b").put("senderUserId", "" + b.id)
                    .put("receiverUserId", "" + a.id).put("date", Utils.getNowAsFormatted()).put("message_type", 1);
            int[] tick = {0};
            waitFor("the live row", () -> {
                // The message is re-emitted on the first poll and then every 20th poll. tick is an
                // array so the lambda can change it. Any duplicate lands after row 3, which is the
                // only row checked.
                if (tick[0]++ % 20 == 0) {
                    bSocket.emit("new message", live); // again until a's socket has announced itself
                }
                return "live from b".equals(rowText(screen, 3));
            });

            // This message goes only through HTTP while the screen is still open, raising a's
            // unread count to 1.
            call(b, "conversation/sendmessage", "receiver_user_id", "" + a.id, "message", "unread", "message_type", "1");
            assertEquals(1, newMessages(a));
            // Tearing the screen down fully is what brings the unread count back to 0 in the wait
            // that follows.
            controller.pause().stop().destroy();
            waitFor("the read date", () -> newMessages(a) == 0);
            // The conversations list's entry for b keeps the live socket message as its last
            // message, not the later "unread" message sent over HTTP.
            assertEquals("live from b", ConversationAdapter.getConversationByReceiverId(b.id).getLastMessage());
        } finally {
            bSocket.disconnect();
        }
    }

    /** The app's HTTP client meets a network that reaches nothing: its pooled connections gone, new ones refused. */
    static void offline(Runnable whileOffline) throws Exception {
        throughProxy(deadPort(), whileOffline);
    }

    /** A local port that nothing listens on. */
    static int deadPort() throws java.io.IOException {
        // Port 0 lets the system choose a free port. The socket is closed when the method returns,
        // so nothing listens there and proxy connections are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** The app's HTTP client goes, with new connections, through a gateway that answers every request with 502. */
    static void behindFailingGateway(Runnable whileFailing) throws Exception {
        // For each connection, the thread reads header lines up to the blank line, picks
        // Content-Length out of them ("content-length:" is 15 characters) and reads that many body
        // bytes. It then replies 502 with Connection: close, so each request needs a new
        // connection.
        try (ServerSocket gateway = new ServerSocket(0)) {
            Thread answering = new Thread(() -> {
                while (true) {
                    try (java.net.Socket client = gateway.accept()) {
                        java.io.DataInputStream in = new java.io.DataInputStream(client.getInputStream());
                        int length = 0;
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        in.readFully(new byte[length]);
                        client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    } catch (java.io.IOException closed) {
                        return;
                    }
                }
            });
            // As a daemon, the thread cannot keep the JVM alive if it is still blocked in accept.
            answering.setDaemon(true);
            answering.start();
            throughProxy(gateway.getLocalPort(), whileFailing);
        }
    }

    static void throughProxy(int port, Runnable run) throws Exception {
        // The Retrofit instance is a static field of BasePresenter, read by reflection so that its
        // OkHttp client's pool can be emptied.
        Field field = BasePresenter.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        ((OkHttpClient) ((Retrofit) field.get(null)).callFactory()).connectionPool().evictAll();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        try {
            run.run();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** An HTTP error (here a gateway's 502) ends a load with the error toast and marks a send failed. */
    @Test
    public void httpErrorsCloseTheLoadAndMarkTheSendFailed() throws Exception {
        Account a = user("conva"), b = user("convb");
        connect(a, b, "hi");
        TestSupport.signIn(context, a);
        UserConversationActivity screen = open(context, b).get();
        behindFailingGateway(() -> {
            send(screen, "lost");
            // While every answer is 502, the sent message at row 1 gets the "Failed" date text.
            waitFor("the failed mark", () -> "Failed".equals(text(row(screen.findViewById(R.id.conversationRecyclerView), 1), R.id.dateTextView)));
            // A second screen, given only the receiver id, then loads its messages behind the same
            // gateway and must finish on the error.
            UserConversationActivity loading = endAfter(Robolectric.buildActivity(UserConversationActivity.class,
                    new Intent(context, UserConversationActivity.class).putExtra("receiver_user_id", "" + b.id)).setup()).get();
            waitFor("the screen to close", loading::isFinishing);
        });
        // The toast read last comes from that failed load.
        assertEquals(context.getString(R.string.an_error_has_occured), ShadowToast.getTextOfLatestToast());
    }

    /** A newer conversation screen keeps its live messages when an older one closes. */
    @Test
    public void liveMessagesReachTheNewerScreenAfterAnOlderOneCloses() throws Exception {
        Account a = user("conva"), b = user("convb"), c = user("convc");
        connect(a, b, "hi b");
        connect(a, c, "hi c");
        TestSupport.signIn(context, a);
        ActivityController<UserConversationActivity> older = open(context, b);
        UserConversationActivity newer = endAfter(open(context, c)).get();
        // The older screen is torn down only after the newer one is open, so its teardown must
        // leave the newer screen's live delivery working.
        older.pause().stop().destroy();
        Socket cSocket = listener(c, new ArrayList<>());
        try {
            JSONObject live = new JSONObject().put("message", "live from c").put("senderUserId", "" + c.id)
                    .put("receiverUserId", "" + a.id).put("date", Utils.getNowAsFormatted()).put("message_type", 1);
            int[] tick = {0};
            waitFor("the live row", () -> {
                if (tick[0]++ % 20 == 0) {
                    cSocket.emit("new message", live);
                }
                // Row 0 of the newer screen holds "hi c", so the live message is expected at row
                // 1.
                return "live from c".equals(rowText(newer, 1));
            });
        } finally {
            cSocket.disconnect();
        }
    }

    @Test
    public void unapprovedHasNoInputAndFailedSendsAreMarkedOrCloseTheScreen() throws Exception {
        Account a = user("conva"), b = user("convb");
        call(a, "conversation/createrequest", "request_user_id", "" + b.id, "message", "may I");
        TestSupport.signIn(context, a);
        ActivityController<UserConversationActivity> pending = open(context, b);
        // While the request is not approved, the not-approved view shows and the message input is
        // disabled.
        assertEquals(View.VISIBLE, pending.get().findViewById(R.id.conversationNotApprovedView).getVisibility());
        assertFalse(pending.get().findViewById(R.id.messageEditText).isEnabled());
        pending.pause().stop().destroy();

        call(b, "conversation/approverequest", "requester_user_id", "" + a.id);
        UserConversationActivity screen = open(context, b).get();
        offline(() -> {
            send(screen, "lost");
            waitFor("the failed mark", () -> "Failed".equals(text(row(screen.findViewById(R.id.conversationRecyclerView), 1), R.id.dateTextView)));
        });
        // Once b deletes the conversation, a's next send ends with the not-matched toast and
        // closes the screen.
        call(b, "conversation/deleteconversation", "receiver_user_id", "" + a.id);
        send(screen, "after the end");
        waitFor("the screen to close", screen::isFinishing);
        assertEquals(context.getString(R.string.not_matched_with_user), ShadowToast.getTextOfLatestToast());

        // The same pair reconnects, and this time b blocks a. A send from a then ends with a
        // different toast.
        connect(a, b, "again");
        UserConversationActivity blocked = open(context, b).get();
        call(b, "user/blockuser", "blocked_user_id", "" + a.id);
        send(blocked, "still there?");
        waitFor("the screen to close", blocked::isFinishing);
        assertEquals(context.getString(R.string.no_connection_with_user_anymore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishingTheConversationRemovesIt() {
        Account a = user("conva"), b = user("convb");
        connect(a, b, "hi");
        TestSupport.signIn(context, a);
        UserConversationActivity screen = open(context, b).get();
        // Item 0 of the menu finishes the conversation, and yes confirms it. Afterwards a has no
        // conversations at all.
        menu(screen, 0);
        yes();
        waitFor("the screen to close", screen::isFinishing);
        assertEquals(0, call(a, "conversation/getconversations").getAsJsonArray("conversations_data").size());
    }

    @Test
    public void blockingStopsTheOtherUserUntilUnblocked() {
        Account a = user("conva"), b = user("convb");
        connect(a, b, "hi");
        TestSupport.signIn(context, a);
        ActivityController<UserConversationActivity> controller = open(context, b);
        // Item 1 blocks b after a confirmation. The next check expects b's send over HTTP to
        // answer with status_code 409.
        menu(controller.get(), 1);
        yes();
        waitFor("the screen to close", controller.get()::isFinishing);
        controller.pause().stop().destroy();
        JsonObject refused = call(b, "conversation/sendmessage", "receiver_user_id", "" + a.id, "message", "hey", "message_type", "1");
        assertEquals(409, refused.get("status_code").getAsInt());

        UserConversationActivity again = open(context, b).get();
        // On a reopened screen, item 1 unblocks with no confirmation tapped. The wait ends on the
        // unblock toast, after which b can send again.
        menu(again, 1);
        waitFor("the unblock", () -> context.getString(R.string.unblocked_user_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call(b, "conversation/sendmessage", "receiver_user_id", "" + a.id, "message", "hey", "message_type", "1")
                .get("status").getAsBoolean());
    }

    @Test
    public void reportsCarryEachOfTheThreeReasons() throws Exception {
        Account a = user("conva"), b = user("convb");
        connect(a, b, "hi");
        TestSupport.signIn(context, a);
        UserConversationActivity screen = open(context, b).get();
        for (int reason = 1; reason <= 3; reason++) {
            menu(screen, 2);
            // Item 2 opens a list of reasons, and reason r is at index r - 1. Reports are appended
            // to a file, so contains checks for the new one however many lines already exist.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(reason - 1);
            yes();
            // A copy of the loop variable is made so the lambda can capture an effectively final
            // value.
            int type = reason;
            waitFor("report " + reason, () -> reportTypes(a, b).contains(type));
        }
    }

    /** The report_type of each line {user_id, reported_user_id, report_type} the server wrote for a reporting b. */
    static List<Integer> reportTypes(Account a, Account b) {
        List<Integer> types = new ArrayList<>();
        try {
            // Each line must be one JSON object. A missing file or a malformed line is rethrown as
            // a RuntimeException, which fails the test at once.
            for (String line : Files.readAllLines(Paths.get("stubs/server/reports.txt"))) {
                JsonObject report = new JsonParser().parse(line).getAsJsonObject();
                if (report.get("user_id").getAsInt() == a.id && report.get("reported_user_id").getAsInt() == b.id) {
                    types.add(report.get("report_type").getAsInt());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return types;
    }

    static Message message(String userId, int type, String text, String mediaUrl, LatLng at, String gif, long ageMillis) {
        // The date is in local time, ageMillis before now, so the adapter sees a message of
        // exactly that age. The same gif value fills all three GIF arguments.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - ageMillis));
        return new Message("other", text, mediaUrl, null, 24, at, gif, gif, gif, type, userId, date, "", false);
    }

    @Test
    public void rowsFollowTypeAndSideAndOldPhotosExpire() {
        // Fresco must be initialized before the adapter inflates rows that contain its image
        // views.
        Fresco.initialize(context);
        // The signed-in user's id is saved as 7, so messages with user id "7" are a's own side and
        // messages with "8" are the other user's.
        Utils.saveTokenAndUserId(null, context, "token", 7, "me", "push");
        long hour = 3600000L;
        List<Message> list = new ArrayList<>();
        list.add(message("7", 1, "mine", null, null, null, 0));
        list.add(message("8", 1, "theirs", null, null, null, 0));
        list.add(message("8", 2, "", "old.png", null, null, 25 * hour));
        list.add(message("7", 2, "", "new.png", null, null, 90 * 60000L));
        list.add(message("8", 3, "", null, new LatLng(41.5, 29.5), null, 0));
        list.add(message("7", 4, "", null, null, "http://api.giphy.com/media/cat-funny.gif", 0));
        RecyclerView rows = new RecyclerView(context);
        rows.setLayoutManager(new LinearLayoutManager(context));
        rows.setAdapter(new MessageAdapter(null, list, null, 0, context));
        // An exact 480 by 5000 measure and layout bind all six rows at once, so row() finds each
        // of them.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 5000);

        assertEquals("mine", text(row(rows, 0), R.id.messageTextView));
        assertNull(row(rows, 0).findViewById(R.id.senderMessageImageView));
        assertEquals("theirs", text(row(rows, 1), R.id.messageTextView));
        // Rows 1 and 2 are both from user 8, so the sender photo appears on row 2 only, the last
        // row of that run.
        assertNull(row(rows, 1).findViewById(R.id.senderMessageImageView)); // the photo goes on the run's last row
        assertEquals(View.VISIBLE, row(rows, 2).findViewById(R.id.senderMessageImageView).getVisibility());

        View expired = row(rows, 2).findViewById(R.id.simpleMediaImage);
        // A photo 25 hours old shows "0m". Its image collapses to 71dp, converted to pixels with
        // rounding, for example 71 at density 1 or 142 at density 2. A tap opens no viewer.
        assertEquals("0m", text(row(rows, 2), R.id.photoRemainingTimeTextView));
        assertEquals(71 * (int) (context.getResources().getDisplayMetrics().density + 0.5f), expired.getLayoutParams().height);
        expired.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // A photo 90 minutes old shows 22h.
        assertEquals("22h", text(row(rows, 3), R.id.photoRemainingTimeTextView));

        List<GoogleMap> map = new ArrayList<>();
        ((MapView) row(rows, 4).findViewById(R.id.locationPreview)).getMapAsync(map::add);
        // The row's map loads asynchronously, so the wait holds until it has arrived and has its
        // marker placed.
        waitFor("the location map", () -> !map.isEmpty() && !map.get(0).getMarkers().isEmpty());
        assertEquals(new LatLng(41.5, 29.5), map.get(0).getMarkers().get(0).getPosition());
        assertTrue(row(rows, 5).findViewById(R.id.gifImageView) instanceof ImageView);
    }

    @Test
    public void oddRowsBindAndARowLeavingTheListReleasesItsMap() {
        Fresco.initialize(context);
        Utils.saveTokenAndUserId(null, context, "token", 7, "me", "push");
        List<Message> list = new ArrayList<>();
        list.add(message("8", 9, "", null, null, null, 0));   // a type this app does not know, first
        list.add(message("8", 3, "", null, new LatLng(41.5, 29.5), null, 0));
        // The date "yesterday" gives no age, so the remaining-time text stays empty instead of
        // failing to bind.
        list.add(new Message("other", "", "p.png", null, 24, null, null, null, null, 2, "8", "yesterday", "", false));
        // Forty text rows make the list much taller than its 800 height, so scrolling can push row
        // 1 out of it.
        for (int i = 0; i < 40; i++) {
            list.add(message(i % 2 == 0 ? "7" : "8", 1, "line " + i, null, null, null, 0));
        }
        RecyclerView rows = new RecyclerView(context);
        rows.setLayoutManager(new LinearLayoutManager(context));
        // Without an item animator, views that leave the list are recycled at once, not after an
        // animation.
        rows.setItemAnimator(null);
        rows.setAdapter(new MessageAdapter(null, list, null, 0, context));
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);

        assertEquals(context.getString(R.string.unknown), text(row(rows, 0), R.id.messageTextView));
        assertEquals("", text(row(rows, 2), R.id.photoRemainingTimeTextView));   // the date gives no age
        MapView map = row(rows, 1).findViewById(R.id.locationPreview);
        // After this long scroll, the location row's view is recycled. Its map then never calls
        // back, even after the main looper is idled.
        rows.scrollBy(0, 100000);   // scrolled far down, the location row leaves the list
        List<GoogleMap> ready = new ArrayList<>();
        map.getMapAsync(ready::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a released map answers no more", ready.isEmpty());
    }
}
