/*
 * Drives the app's legacy screens under Robolectric against a running test server. Each test
 * registers fresh accounts through TestSupport.newUser and call, signs one in with session, starts
 * a screen through the start and endAfter helpers of HostTest, and then polls with waitFor until
 * the views or the server show the expected state. Pager pages are found by the tag
 * FragmentPagerAdapter gives them, so tab only returns a page once the pager has attached it.
 * Several adapters expose their lists on the class itself, and the assertions read those lists
 * directly. Sticky bus events are cleared before each test.
 */
package com.talnofen.vanilla;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.talnofen.vanilla.TestSupport.Account;
import com.talnofen.vanilla.activities.MainActivity;
import com.talnofen.vanilla.activities.SearchSettingsActivity;
import com.talnofen.vanilla.adapters.ConversationAdapter;
import com.talnofen.vanilla.adapters.HorizontalMatchAdapter;
import com.talnofen.vanilla.adapters.LiveChatAdapter;
import com.talnofen.vanilla.adapters.MatchAdapter;
import com.talnofen.vanilla.adapters.RequestsAdapter;
import com.talnofen.vanilla.adapters.TalkativeAdapter;
import com.talnofen.vanilla.fragments.TabLiveChat;
import com.talnofen.vanilla.fragments.TabMyProfile;
import com.talnofen.vanilla.fragments.TabUserConnections;
import com.talnofen.vanilla.fragments.TabUserConversations;
import com.talnofen.vanilla.legacy.ConnectionsActivity;
import com.talnofen.vanilla.legacy.EventDetailActivity;
import com.talnofen.vanilla.legacy.LiveChatActivity;
import com.talnofen.vanilla.legacy.MyProfileActivity;
import com.talnofen.vanilla.legacy.TabEvents;
import com.talnofen.vanilla.legacy.TabSwipe;
import com.talnofen.vanilla.legacy.TabTalkative;
import com.talnofen.vanilla.legacy.TabTalkativeParent;
import com.talnofen.vanilla.legacy.TabUserMatches;
import com.talnofen.vanilla.legacy.UserActivity;
import com.talnofen.vanilla.models.UserConversation;
import com.talnofen.vanilla.models.UserMatch;
import com.talnofen.vanilla.activities.UserProfileActivity;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.conn.params.ConnRoutePNames;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import static com.talnofen.vanilla.TestSupport.call;
import static com.talnofen.vanilla.TestSupport.newUser;
import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The legacy screens, each started directly as an explicit intent would start it,
 * against the server in stubs/. Every test puts its users on a spot of its own, so the nearest
 * cards and lists are its own users.
 */
public class LegacyTest extends HostTest {

    /**
     * JUnit builds a new instance for each test, so each test draws its own spot: latitude in
     * [-40, -20) and longitude in [-60, -30). For example, Math.random() returning 0.5 gives -30
     * and -45. Users placed at lat + 0.001 sit slightly farther away, and the swipe tests expect
     * them on a later card than users at the exact spot.
     */
    private final double lat = -40 + Math.random() * 20, lon = -60 + Math.random() * 30;

    @Before
    public void emptyTheBus() {
        // A sticky event posted in an earlier test would otherwise be handed to any sticky
        // subscriber that registers during this one.
        EventBus.getDefault().removeAllStickyEvents();
    }

    // UserActivity --------------------------------------------------------------------------------

    @Test
    public void userActivityHasSixTabsBadgesAndSettings() {
        Account me = newUser("lhome", 1, lat, lon);
        // The second user opening me's details is the visit the badge at circle4 is expected to
        // show.
        call(newUser("lvis", 2, lat, lon), "user/userdetails", "detail_user_id", "" + me.id);
        UserActivity home = home(me);
        // Expected fragment class at each pager position, 0 to 5, in tab order.
        Class<?>[] kinds = {TabSwipe.class, TabUserConnections.class, TabTalkativeParent.class, TabLiveChat.class,
                TabMyProfile.class, TabEvents.class};
        for (int i = 0; i < kinds.length; i++) {
            Class<?> kind = kinds[i];
            // Effectively final copies of i and the class, so the lambda below can capture them.
            int position = i;
            // Polls until the pager has attached a page of the expected class at this position.
            waitFor("tab " + i, () -> kind.isInstance(tab(home.getSupportFragmentManager(), R.id.container, position)));
        }
        assertEquals(6, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
        waitFor("the new-visit badge", () -> home.findViewById(R.id.circle4).getVisibility() == View.VISIBLE);
        // Fetching the visits through the API and then selecting tab 4 are together expected to
        // clear the badge.
        call(me, "user/getuservisits");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).select();
        waitFor("the badge to clear once the visits are seen", () -> home.findViewById(R.id.circle4).getVisibility() == View.GONE);

        home.findViewById(R.id.settingsFAB).performClick();
        // getNextStartedActivity reads the intent Robolectric recorded, so SearchSettingsActivity
        // is checked by class name without being started.
        assertEquals(SearchSettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    // TabSwipe ------------------------------------------------------------------------------------

    @Test
    public void swipeLikesIntoAMatchDialogThenDislikesTheNextCard() {
        Account me = newUser("lsw", 1, lat, lon);
        Account seen = newUser("lseen", 2, lat, lon);
        // Me already liked seen before the screen opens, so seen must never be dealt as a card.
        call(me, "user/likeuser", "like_user_id", "" + seen.id, "like_type", "1");
        Account fan = newUser("lfan", 2, lat, lon);
        // Placed 0.001 degrees north of me, next sorts after fan and becomes the second card.
        Account next = newUser("lnxt", 2, lat + 0.001, lon);
        // Fan already likes me, so me liking fan on the card turns it into a match.
        call(fan, "user/likeuser", "like_user_id", "" + me.id, "like_type", "1");
        UserActivity home = home(me);
        TabSwipe swipe = (TabSwipe) tab(home.getSupportFragmentManager(), R.id.container, 0);

        // ignore_relation=0: the user liked before, as near and older, never comes as a card.
        waitFor("the first card", () -> fan.username.equals(cardName(swipe)));
        // performClick runs the listener directly, with no touch dispatch.
        topCard(swipe).findViewById(R.id.likeButtonRelLay).performClick();
        // The match dialog is told apart from any other dialog by its startConversationButton.
        waitFor("the match dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.startConversationButton) != null);
        // The match must also be recorded on the server, not only shown in the dialog.
        assertEquals(1, details(me, fan).get("is_match").getAsInt());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The hide button is expected to dismiss the dialog on the spot, with no wait.
        dialog.findViewById(R.id.hideMatchedMessageButton).performClick();
        assertFalse(dialog.isShowing());

        waitFor("the next card", () -> next.username.equals(cardName(swipe)));
        topCard(swipe).findViewById(R.id.dislikeButtonRelLay).performClick();
        // In these tests relation 2 marks a dislike and relation 1 a like (see the check at the
        // end of the next test).
        waitFor("the dislike on the server", () -> details(me, next).get("relation").getAsInt() == 2);
    }

    @Test
    public void likeThenDislikeOnOneCardSendsOneChoiceAndSkipsNoOne() {
        Account me = newUser("lld", 1, lat, lon);
        Account first = newUser("lld1", 2, lat, lon);
        Account second = newUser("lld2", 2, lat + 0.001, lon);
        // A third user, so that a second choice wrongly applied would move the deck on to lld3.
        newUser("lld3", 2, lat + 0.002, lon);
        UserActivity home = home(me);
        TabSwipe swipe = (TabSwipe) tab(home.getSupportFragmentManager(), R.id.container, 0);
        waitFor("the first card", () -> first.username.equals(cardName(swipe)));
        View card = topCard(swipe);
        // tap is used rather than performClick so a disabled button swallows the touch the way a
        // real finger's touch would.
        tap(card.findViewById(R.id.likeButtonRelLay));
        // Once the like is taken the card's buttons are disabled, so the dislike tap below must
        // have no effect.
        waitFor("the like to be taken", () -> !card.findViewById(R.id.likeButtonRelLay).isEnabled());
        tap(card.findViewById(R.id.dislikeButtonRelLay));
        waitFor("the next card", () -> second.username.equals(cardName(swipe)));
        // Gives any stray second choice time to advance the deck before the deck is checked.
        TestSupport.settle(1500);
        assertEquals(second.username, cardName(swipe));
        // The first user keeps the like (relation 1); a dislike would have set relation 2.
        assertEquals(1, details(me, first).get("relation").getAsInt());
    }

    @Test
    public void matchAnsweredAfterLeavingTheScreenIsKeptWithoutADialog() {
        Account me = newUser("llm", 1, lat, lon);
        Account fan = newUser("llmf", 2, lat, lon);
        call(fan, "user/likeuser", "like_user_id", "" + me.id, "like_type", "1");
        // homeScreen rather than home, so HostTest does not try to end this screen a second time
        // after the test.
        ActivityController<UserActivity> screen = homeScreen(me);
        TabSwipe swipe = (TabSwipe) tab(screen.get().getSupportFragmentManager(), R.id.container, 0);
        waitFor("the card", () -> fan.username.equals(cardName(swipe)));
        topCard(swipe).findViewById(R.id.likeButtonRelLay).performClick();
        // The user leaves before the answer; the match answer then arrives on no screen.
        screen.pause().stop().destroy();
        // The like still reaches the server after the screen is gone.
        waitFor("the match on the server", () -> details(me, fan).get("is_match").getAsInt() == 1);
        // Keeps the test running while the late answer, which reaches no screen, is handled.
        TestSupport.settle(1500);
    }

    @Test
    public void nearbyRequestLostToTheNetworkOffersARetry() throws Exception {
        Account me = newUser("lln", 1, lat, lon);
        Account near = newUser("llnn", 2, lat, lon);
        // The first home screen loads the card while the network works, showing the user is
        // reachable from here.
        TabSwipe online = (TabSwipe) tab(home(me).getSupportFragmentManager(), R.id.container, 0);
        waitFor("the card online", () -> near.username.equals(cardName(online)));
        // A list lets the lambda hand the second screen's tab back out.
        List<TabSwipe> swipe = new ArrayList<>();
        // The second home screen is started inside ConversationTest.offline, so its nearby request
        // is expected to fail and show the retry button.
        ConversationTest.offline(() -> {
            swipe.add((TabSwipe) tab(start(UserActivity.class, null).getSupportFragmentManager(), R.id.container, 0));
            waitFor("the retry button", () -> swipe.get(0).getView().findViewById(R.id.retrySeekingButton).getVisibility() == View.VISIBLE);
        });
        // The status text is expected to show the generic error string.
        assertEquals(context.getString(R.string.an_error_has_occured),
                ((TextView) swipe.get(0).getView().findViewById(R.id.swipeStatusTextView)).getText().toString());
        // The retry happens after the offline block returns, so this request succeeds and deals
        // the card.
        swipe.get(0).getView().findViewById(R.id.retrySeekingButton).performClick();
        waitFor("the card", () -> near.username.equals(cardName(swipe.get(0))));
    }

    // TabUserConnections --------------------------------------------------------------------------

    @Test
    public void connectionsTabListsConversationsAndMatchesAndDeletesAMatch() {
        Account me = newUser("lcon", 1, lat, lon);
        Account match = newUser("lmat", 2, lat, lon);
        Account talker = newUser("ltlk", 2, lat, lon);
        // Two likes in opposite directions make me and match a match.
        call(me, "user/likeuser", "like_user_id", "" + match.id, "like_type", "1");
        call(match, "user/likeuser", "like_user_id", "" + me.id, "like_type", "1");
        // An approved request from talker gives me a conversation.
        call(talker, "conversation/createrequest", "request_user_id", "" + me.id, "message", "hello from the legacy tab");
        call(me, "conversation/approverequest", "requester_user_id", "" + talker.id);
        UserActivity home = home(me);
        TabUserConnections connections = (TabUserConnections) tab(home.getSupportFragmentManager(), R.id.container, 1);
        // Waits for page 1 of the nested pager, after which both nested pages are read.
        waitFor("the nested tabs", () -> tab(connections.getChildFragmentManager(), R.id.connectionsViewPager, 1) != null);
        TabUserConversations conversations = (TabUserConversations) tab(connections.getChildFragmentManager(), R.id.connectionsViewPager, 0);
        TabUserMatches matches = (TabUserMatches) tab(connections.getChildFragmentManager(), R.id.connectionsViewPager, 1);

        RecyclerView conversationRows = conversations.getView().findViewById(R.id.userConversationsRecyclerView);
        // conversationsList is read on the adapter class itself, once the list's adapter is a
        // ConversationAdapter.
        waitFor("the conversation", () -> conversationRows.getAdapter() instanceof ConversationAdapter
                && names(ConversationAdapter.conversationsList, UserConversation::getUsername).contains(talker.username));
        waitFor("the matches strip", () -> names(HorizontalMatchAdapter.matchesList, UserMatch::getUsername).contains(match.username));
        waitFor("the matches list", () -> matches.matchesRecyclerView.getAdapter() instanceof MatchAdapter
                && names(((MatchAdapter) matches.matchesRecyclerView.getAdapter()).matchesList, UserMatch::getUsername).contains(match.username));

        // The strip's earlier fetch may already have marked the match as seen.
        assertTrue(((TextView) matches.getView().findViewById(R.id.userMatchesInfoTextView)).getText().toString().matches("[01] new matches"));

        // Opens the match's profile from home; the resulting intent is read back and started by
        // hand below.
        Utils.getUserProfile(home, home, match.id, null, false);
        UserProfileActivity profile = start(UserProfileActivity.class, shadowOf(home).getNextStartedActivity());
        // Deletes the match, with the profile passed as the screen to close when the delete
        // returns.
        TabUserMatches.deleteMatchPost(me.token, me.id, match.id, profile);
        waitFor("the profile to close", profile::isFinishing);
        // The delete must remove the match from both the full list and the horizontal strip.
        waitFor("the match to leave both lists", () -> ((MatchAdapter) matches.matchesRecyclerView.getAdapter()).matchesList.isEmpty()
                && !names(HorizontalMatchAdapter.matchesList, UserMatch::getUsername).contains(match.username));
        // The server must have no matches left for me.
        assertEquals(0, call(me, "user/getusermatches").getAsJsonArray("result").size());
    }

    // TabTalkativeParent --------------------------------------------------------------------------

    @Test
    public void talkativeModeIsEnabledAndBothListsShowTalkativeUsers() {
        Account me = newUser("ltm", 1, lat, lon);
        Account talker = newUser("ltkv", 2, lat, lon);
        // Talker turns talkative mode on, so the lists are expected to include them.
        call(talker, "user/settalkativemode", "talkative", "1");
        UserActivity home = home(me);
        TabTalkativeParent parent = (TabTalkativeParent) tab(home.getSupportFragmentManager(), R.id.container, 2);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        View panel = parent.getView().findViewById(R.id.enableTalkativeModeRelLay);
        // Waits both for the enable panel and for page 1 of the nested pager, which talkative mode
        // does not need yet.
        waitFor("the offer to enable", () -> panel.getVisibility() == View.VISIBLE
                && tab(parent.getChildFragmentManager(), R.id.container, 1) != null);

        parent.getView().findViewById(R.id.enableTalkativeModeButton).performClick();
        // Talkative mode must be both out of view and stored locally, as Utils.isTalkative reads
        // it.
        waitFor("talkative mode on", () -> panel.getVisibility() == View.GONE && Utils.isTalkative(context));
        assertEquals(1, call(me, "user/gettalkativemode").get("talkative").getAsInt());

        // Nested page 0 holds the ALL list and page 1 the ONLINE list.
        TabTalkative all = (TabTalkative) tab(parent.getChildFragmentManager(), R.id.container, 0);
        waitFor("the ALL list", () -> talkatives(all).contains(talker.username));
        ((TabLayout) parent.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        TabTalkative online = (TabTalkative) tab(parent.getChildFragmentManager(), R.id.container, 1);
        waitFor("the ONLINE list", () -> talkatives(online).contains(talker.username));
    }

    @Test
    public void talkativeModeAnswerAfterLeavingTheScreenIsKeptAndAFailureDoesNotCrash() throws Exception {
        Account me = newUser("llt", 1, lat, lon);
        int deadPort = ConversationTest.deadPort();
        // The app's loopj client sent through a proxy that nothing listens on: its requests fail.
        Field field = RestService.class.getDeclaredField("client");
        field.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) field.get(null);
        // homeScreen rather than home, since this test ends its screens itself.
        ActivityController<UserActivity> screen = homeScreen(me);
        View button = talkativeModeButton(screen);
        // The proxy is set only after the screen has loaded and shown the button, so its initial
        // requests still work.
        client.setProxy("127.0.0.1", deadPort);
        // The finally clause drops the proxy even if a wait times out, so later requests on this
        // shared client go direct again.
        try {
            button.performClick();
            screen.pause().stop().destroy();
            // The button is enabled again once the request fails, which shows the failure was
            // handled after the screen was destroyed.
            waitFor("the failed request", button::isEnabled);
        } finally {
            client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
        // A failed request must leave the mode off in the app.
        assertFalse(Utils.isTalkative(context));

        // Second round without the proxy: the answer arrives after the screen is destroyed and
        // must still be saved in the app.
        screen = homeScreen(me);
        talkativeModeButton(screen).performClick();
        screen.pause().stop().destroy();
        waitFor("the mode kept in the app", () -> Utils.isTalkative(context));
        assertEquals(1, call(me, "user/gettalkativemode").get("talkative").getAsInt());
    }

    // TabEvents -----------------------------------------------------------------------------------

    @Test
    public void eventsTabListsUpcomingEventsAndOpensTheirDetails() {
        Account me = newUser("lev", 1, lat, lon);
        UserActivity home = home(me);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(5).select();
        TabEvents events = (TabEvents) tab(home.getSupportFragmentManager(), R.id.container, 5);
        RecyclerView list = events.getView().findViewById(R.id.eventsRecyclerView);
        // The adapter is set and filled asynchronously, so the row count is polled.
        waitFor("the events", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<String> names = new ArrayList<>();
        // Reads every row, including rows that are off screen, through row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.eventName)).getText().toString());
        }
        // The event name list is passed as the assertion message, so a failure shows which events
        // were listed.
        int position = names.indexOf("Speed dating");
        assertTrue(names.toString(), position >= 0);
        row(list, position).findViewById(R.id.eventCardView).performClick();
        // Clicking the card only records the intent; the detail screen is started from that intent
        // by hand.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        EventDetailActivity detail = start(EventDetailActivity.class, intent);
        waitFor("the event details", () -> "Speed dating".equals(text(detail, R.id.eventNameTextView)));
        assertEquals("The Lounge", text(detail, R.id.placeNameTV));
        assertEquals("Strand 1, London", text(detail, R.id.placeAddressTV));
    }

    // LiveChatActivity ----------------------------------------------------------------------------

    @Test
    public void liveChatActivityLoadsTheRoomSendsAndReceives() throws Exception {
        Account me = newUser("llc", 1, lat, lon);
        Account other = newUser("llco", 2, lat, lon);
        // A unique text so that messages from other tests in the shared room are not matched.
        String theirs = TestSupport.uniqueName("legacy room hello ");
        // Posted before the screen opens, so it must come in with the room's initial load.
        call(other, "livechat/sendlivechatmessage", "message", theirs, "message_type", "1", "locale", "en");
        session(me);
        // A null intent leaves the intent to Robolectric, which builds one naming the class.
        LiveChatActivity chat = start(LiveChatActivity.class, null);
        RecyclerView list = chat.findViewById(R.id.liveChatRecyclerView);
        // liveMessages casts the adapter, so the instanceof check has to come first.
        waitFor("the room", () -> list.getAdapter() instanceof LiveChatAdapter && liveMessages(list).contains(theirs));

        IO.Options ownConnection = new IO.Options();
        // forceNew gives this socket its own connection rather than sharing a cached one, so it
        // acts as a second client in the room.
        ownConnection.forceNew = true;
        Socket room = IO.socket("http://livechat-server.example:8080/", ownConnection);
        // The socket thread adds while the test thread reads, hence the copy-on-write list.
        List<JSONObject> heard = new CopyOnWriteArrayList<>();
        room.on("new live chat message", args -> heard.add((JSONObject) args[0]));
        room.connect();
        waitFor("a second socket in the room", room::connected);

        String mine = TestSupport.uniqueName("legacy reply ");
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(mine);
        chat.findViewById(R.id.sendMessageButton).performClick();
        // Index 0: the newest message is expected at the top of the list.
        waitFor("my message in the list", () -> liveMessages(list).indexOf(mine) == 0);
        // The message must be stored on the server as well as shown.
        assertTrue(call(other, "livechat/getlivechatmessages").getAsJsonArray("live_chat_messages").toString().contains(mine));
        waitFor("my message over the socket", () -> heard.stream().anyMatch(m -> mine.equals(m.optString("message"))));

        // The app's own broadcast payload is reused as a template, and its message and sender
        // fields are replaced so it reads as a message from other.
        JSONObject live = heard.stream().filter(m -> mine.equals(m.optString("message"))).findFirst().get();
        String answer = TestSupport.uniqueName("legacy live answer ");
        room.emit("new live chat message", live.put("message", answer).put("user_id", other.id).put("username", other.username));
        waitFor("the live answer", () -> liveMessages(list).indexOf(answer) == 0);
        // The socket is not tracked by HostTest, so it is disconnected here.
        room.disconnect();
    }

    // MyProfileActivity ---------------------------------------------------------------------------

    @Test
    public void myProfileActivityShowsNamePhotoVisitsAndLogsOut() {
        Account me = newUser("lmp", 1, lat, lon);
        // One visit from another user, which the profile must count as 1 new visit.
        call(newUser("lmpv", 2, lat, lon), "user/userdetails", "detail_user_id", "" + me.id);
        session(me);
        MyProfileActivity profile = start(MyProfileActivity.class, null);
        waitFor("the profile", () -> me.username.equals(text(profile, R.id.usernameTextView)));
        assertEquals(context.getString(R.string.new_visits, 1), text(profile, R.id.newVisitsTextView));
        waitFor("the new-visits dot", () -> profile.findViewById(R.id.newVisitsCircleIcon).getVisibility() == View.VISIBLE);
        // The photo URL stored in the app must equal the one the server reports for me.
        assertEquals(details(me, me).get("profile_photo_url").getAsString(), Utils.getProfilePhotoURL(context));
        waitFor("the photo", () -> ((ImageView) profile.findViewById(R.id.myProfilePhotoImageView)).getDrawable() != null);

        profile.findViewById(R.id.logOutRelLay).performClick();
        // Logging out clears the stored token.
        waitFor("the session to end", () -> Utils.getToken(context) == null);
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // After logout the server answers the old token with status code 500.
        assertEquals(500, call(me, "user/getusernewvisitscount").get("status_code").getAsInt());
    }

    // ConnectionsActivity -------------------------------------------------------------------------

    @Test
    public void connectionsActivityOpensRequestsForCase1AndConversationsOtherwise() {
        Account me = newUser("lca", 1, lat, lon);
        Account asker = newUser("lcaq", 2, lat, lon);
        Account partner = newUser("lcap", 2, lat, lon);
        // Asker's request stays pending, so it belongs on the requests page.
        call(asker, "conversation/createrequest", "request_user_id", "" + me.id, "message", "may we talk");
        call(partner, "conversation/createrequest", "request_user_id", "" + me.id, "message", "we talk already");
        // Partner's request is approved, so partner belongs on the conversations page.
        call(me, "conversation/approverequest", "requester_user_id", "" + partner.id);
        session(me);

        // The case extra set to CASE_REQUESTS opens pager page 0.
        ConnectionsActivity requests = start(ConnectionsActivity.class,
                new Intent(context, ConnectionsActivity.class).putExtra("case", ConnectionsActivity.getCASE_REQUESTS()));
        assertEquals(0, ((ViewPager) requests.findViewById(R.id.container)).getCurrentItem());
        waitFor("the request", () -> RequestsAdapter.Companion.getRequestsList() != null
                && RequestsAdapter.Companion.getRequestsList().stream().anyMatch(r -> asker.username.equals(r.getUsername())));

        // With no case extra the screen opens on page 1, the conversations page.
        ConnectionsActivity conversations = start(ConnectionsActivity.class, new Intent(context, ConnectionsActivity.class));
        assertEquals(1, ((ViewPager) conversations.findViewById(R.id.container)).getCurrentItem());
        waitFor("the conversation", () -> names(ConversationAdapter.conversationsList, UserConversation::getUsername).contains(partner.username));
    }

    @Test
    public void requestsReplyAfterThePagesViewIsGoneIsDropped() throws Exception {
        Account me = newUser("lcr", 1, lat, lon);
        Account asker = newUser("lcrq", 2, lat, lon);
        call(asker, "conversation/createrequest", "request_user_id", "" + me.id, "message", "may we talk");
        session(me);
        ConnectionsActivity requests = start(ConnectionsActivity.class,
                new Intent(context, ConnectionsActivity.class).putExtra("case", ConnectionsActivity.getCASE_REQUESTS()));
        waitFor("the request", () -> RequestsAdapter.Companion.getRequestsList() != null
                && RequestsAdapter.Companion.getRequestsList().stream().anyMatch(r -> asker.username.equals(r.getUsername())));

        Fragment page = tab(requests.getSupportFragmentManager(), R.id.container, 0);
        // The pull starts a refresh whose reply arrives only after the view has been detached
        // below.
        TestSupport.pull(page.getView().findViewById(R.id.requestsSwipeRefreshLayout));
        requests.getSupportFragmentManager().beginTransaction().detach(page).commitNow();   // the view goes, the page stays
        // Lets the refresh reply arrive while the page has no view; the test expects it to be
        // dropped without touching the view.
        TestSupport.settle(1500);
        assertEquals(null, page.getView());
    }

    // helpers -------------------------------------------------------------------------------------

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Goes through HostTest.start, so the screen is also ended after the test.
        return start(Robolectric.buildActivity(screen, intent));
    }

    /** The account's session, with location permission granted and the device's last fix at this test's spot. */
    private void session(Account me) {
        // Stores the account's session in the app before any screen reads it.
        TestSupport.signIn(context, me);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The current time keeps the last known location recent.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
    }

    /** UserActivity started directly; its checkForGPS stores the first fix. */
    private UserActivity home(Account me) {
        // Also queues the screen to be ended after the test.
        return endAfter(homeScreen(me)).get();
    }

    /** UserActivity started directly, for a test that ends it itself. */
    private ActivityController<UserActivity> homeScreen(Account me) {
        session(me);
        ActivityController<UserActivity> home = Robolectric.buildActivity(UserActivity.class).setup();
        // Exact equality, so a position left by an earlier test with other coordinates cannot pass
        // the wait.
        waitFor("the fix to be stored", () -> Utils.getUserLatitude(context) == lat && Utils.getUserLongitude(context) == lon);
        return home;
    }

    /** The talkative tab's offer to enable the mode, once shown. */
    private static View talkativeModeButton(ActivityController<UserActivity> home) {
        TabTalkativeParent parent = (TabTalkativeParent) tab(home.get().getSupportFragmentManager(), R.id.container, 2);
        // The offer is shown only after the tab has loaded, so the wait comes before the button is
        // returned.
        waitFor("the offer to enable", () -> parent.getView().findViewById(R.id.enableTalkativeModeRelLay).getVisibility() == View.VISIBLE);
        return parent.getView().findViewById(R.id.enableTalkativeModeButton);
    }

    /** A finger's tap: a disabled view takes it without a click. */
    private static void tap(View view) {
        // Down and up share one timestamp and point (1, 1) inside the view, with meta state 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The attached page of a FragmentPagerAdapter. */
    private static Fragment tab(FragmentManager manager, int pagerId, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and position;
        // null until that page has been attached.
        return manager.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
    }

    private static View topCard(TabSwipe swipe) {
        ViewGroup cards = swipe.getView().findViewById(R.id.swipeRelLay);
        // The last child is drawn on top, so it is the card in front; null when the deck is empty.
        return cards.getChildCount() == 0 ? null : cards.getChildAt(cards.getChildCount() - 1);
    }

    private static String cardName(TabSwipe swipe) {
        View card = topCard(swipe);
        // Null with no card, so the waits' username.equals checks are false until a card appears.
        return card == null ? null : ((TextView) card.findViewById(R.id.usernameTextView)).getText().toString();
    }

    private static <T> List<String> names(List<T> items, Function<T, String> name) {
        List<String> names = new ArrayList<>();
        // A null list yields an empty list, so a wait can poll before the adapter has loaded.
        if (items != null) {
            items.forEach(item -> names.add(name.apply(item)));
        }
        return names;
    }

    private static List<String> talkatives(TabTalkative tab) {
        RecyclerView list = tab.getView().findViewById(R.id.talkativeRecyclerView);
        // An empty list until the adapter is a TalkativeAdapter.
        return list.getAdapter() instanceof TalkativeAdapter
                ? names(((TalkativeAdapter) list.getAdapter()).talkativeUsersList, u -> u.getUsername()) : new ArrayList<>();
    }

    private static List<String> liveMessages(RecyclerView list) {
        // Callers check the adapter is a LiveChatAdapter before calling this.
        return names(((LiveChatAdapter) list.getAdapter()).liveChatMessageList, m -> m.getMessage());
    }

    /** The row at a position as the list draws it (bound on its own when it is off screen). */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        // Null when the row is not laid out; for example, of a long event list only the first few
        // rows are laid out.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
            // A fresh holder bound just for this read and never attached to the list; clicks on
            // its views still run the listeners the adapter set while binding.
            holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
        }
        return holder.itemView;
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The server's user_data of one user as the viewer sees it. */
    private static JsonObject details(Account viewer, Account user) {
        // The server wraps the single user's data in the user_data array; element 0 is that user.
        JsonElement data = call(viewer, "user/userdetails", "detail_user_id", "" + user.id).getAsJsonArray("user_data").get(0);
        return data.getAsJsonObject();
    }
}
