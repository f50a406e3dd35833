/*
 * Opens UserProfileActivity through Utils.getUserProfile from a Home screen and checks what it
 * shows and the actions it offers against the stub server. The actions covered are visits,
 * requests, blocking and match deletion, plus a separate check of the matches view on its own.
 * home() seeds both the location manager and the saved coordinates before starting Home, so
 * distances come from a fixed point. open() takes the intent the host started, builds the profile
 * from it and waits until the username shows. menu() finds an options entry by its label rather
 * than by its position.
 */
package com.talnofen.vanilla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talnofen.vanilla.TestSupport.Account;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.activities.UserProfileActivity;
import com.talnofen.vanilla.adapters.MatchAdapter;
import com.talnofen.vanilla.utils.Utils;
import com.talnofen.vanilla.views.UserMatchesView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import static com.talnofen.vanilla.TestSupport.call;
import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's profile and its actions, opened as the app opens it, against the server in stubs/. */
public class ProfileTest extends HostTest {

    @Test
    public void profileFromTheGridShowsTheUserAndRecordsTheVisit() {
        Account me = TestSupport.newUser("pme", 1, 41.0, 29.0);
        // The two users differ only by 0.05 in the last argument; at latitude 41, 0.05 degrees of
        // longitude is about 111.32 × cos 41° × 0.05 ≈ 4.2 km, which the distance view shows as 4
        // km.
        Account other = TestSupport.newUser("pother", 2, 41.0, 29.05);
        TestSupport.post("user/loginwithfacebook", "facebook_id", other.username, "email", other.email,
                "birth_date", LocalDate.now().minusYears(25).minusDays(2).toString());
        // Together with the profile photo this gives two photos, the pager count asserted below.
        TestSupport.uploadPhoto(other, 2);

        UserProfileActivity profile = open(home(me), other);

        // The age text starts with a comma because it follows the name.
        assertEquals(", 25", text(profile, R.id.userAgeTextView));
        assertEquals("4 km", text(profile, R.id.userDistanceTextView));
        assertTrue(TestSupport.detailRows(profile), TestSupport.detailRows(profile).contains("Sexual preference=Homosexual"));
        assertEquals(2, ((ViewPager) profile.findViewById(R.id.userPhotosViewPager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.onlineIcon).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.sendRequestView).getVisibility());
        JsonArray visitors = call(other, "user/getuservisits").getAsJsonArray("result");
        // The first visit in the result must be this user's.
        assertEquals(me.id, visitors.get(0).getAsJsonObject().get("user_id").getAsInt());
    }

    @Test
    public void requestSentFromTheProfileIsApprovedFromTheRequestersProfile() {
        Account me = TestSupport.newUser("preq", 1, 41.0, 29.0);
        Account other = TestSupport.newUser("pappr", 2, 41.0, 29.0);
        UserProfileActivity profile = open(home(me), other);
        profile.findViewById(R.id.sendRequestView).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.sendRequestContentView).getVisibility());
        ((EditText) profile.findViewById(R.id.requestMessageEditText)).setText("  hello there  ");
        profile.findViewById(R.id.sendRequestImageButton).performClick();
        waitFor("REQUEST SENT", () -> text(profile, R.id.sendRequestTitleTextView).equals("REQUEST SENT"));

        // The other account opens the requester's profile, where the pending request must show.
        UserProfileActivity theirs = open(home(other), me);
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.pendingRequestFromUserContentView).getVisibility());
        assertEquals("hello there", text(theirs, R.id.pendingRequestMessageTextView));
        theirs.findViewById(R.id.approveRequestFromUserButton).performClick();
        View messageButton = theirs.findViewById(R.id.sendMessageButton);
        waitFor("the message button", () -> messageButton.getVisibility() == View.VISIBLE
                && theirs.findViewById(R.id.pendingRequestFromUserContentView).getVisibility() == View.GONE);
        // Approval turns the request message into the first message of the conversation.
        JsonObject first = call(other, "conversation/getmessages", "receiver_user_id", "" + me.id)
                .getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals("hello there", first.get("message").getAsString());

        messageButton.performClick();
        Intent conversation = shadowOf(theirs).getNextStartedActivity();
        assertEquals(UserConversationActivity.class.getName(), conversation.getComponent().getClassName());
        // The receiver id travels as a String extra, not an int.
        assertEquals("" + me.id, conversation.getStringExtra("receiver_user_id"));
    }

    /** A request the server refuses with 801 (the other user sent one meanwhile) says "Failed" and stays unsent. */
    @Test
    public void requestRefusedWith801SaysFailed() {
        Account me = TestSupport.newUser("p801", 1, 41.0, 29.0);
        Account other = TestSupport.newUser("p801o", 2, 41.0, 29.0);
        UserProfileActivity profile = open(home(me), other);
        // The other user's request is made after the profile has loaded, so the app still offers
        // sending, and the server then refuses with 801.
        call(other, "conversation/createrequest", "request_user_id", "" + me.id, "message", "me first");
        profile.findViewById(R.id.sendRequestView).performClick();
        ((EditText) profile.findViewById(R.id.requestMessageEditText)).setText("hi");
        profile.findViewById(R.id.sendRequestImageButton).performClick();
        waitFor("the failed toast", () -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(text(profile, R.id.sendRequestTitleTextView).equals("REQUEST SENT"));
        // The send button stays disabled after the refusal.
        assertFalse(profile.findViewById(R.id.sendRequestImageButton).isEnabled());
    }

    @Test
    public void blockAndUnblockFromTheOptionsMenu() {
        Account me = TestSupport.newUser("pblk", 1, 41.0, 29.0);
        Account other = TestSupport.newUser("pblko", 2, 41.0, 29.0);
        UserProfileActivity profile = open(home(me), other);

        // Blocking asks for confirmation; unblocking below goes through without a dialog.
        menu(profile, "Block user");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the blocked panel", () -> profile.findViewById(R.id.blockedUserRelLay).getVisibility() == View.VISIBLE);
        // The server's is_blocked_by_me flag reads 1 after the block and 0 after the unblock.
        assertEquals(1, blockedByMe(me, other));

        menu(profile, "Unblock user");
        waitFor("the unblocked toast", () -> "The user has been unblocked.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the panel to go", () -> profile.findViewById(R.id.blockedUserRelLay).getVisibility() == View.GONE);
        assertEquals(0, blockedByMe(me, other));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.sendRequestView).getVisibility());
    }

    /** Delete match, offered for a match only, from a profile opened out of Home. */
    @Test
    public void deleteMatchFromAProfileOpenedOutOfHome() {
        Account me = TestSupport.newUser("pmat", 1, 41.0, 29.0);
        Account other = TestSupport.newUser("pmato", 2, 41.0, 29.0);
        // Mutual likes make a match, which is what offers the Delete match option.
        call(me, "user/likeuser", "like_user_id", "" + other.id);
        call(other, "user/likeuser", "like_user_id", "" + me.id);

        UserProfileActivity profile = open(home(me), other);
        menu(profile, "Delete match");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the profile to close", profile::isFinishing);
        assertEquals("The match has been deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, call(me, "user/getusermatches").getAsJsonArray("result").size());
    }

    /** A profile opened over another one leaves the first one's user as it was. */
    @Test
    public void aProfileUnderAnotherKeepsItsOwnUser() {
        Account me = TestSupport.newUser("ptwo", 1, 41.0, 29.0);
        Account first = TestSupport.newUser("ptwoa", 2, 41.0, 29.0), second = TestSupport.newUser("ptwob", 2, 41.0, 29.0);
        // Both are matched so that each profile shows the message button.
        for (Account other : new Account[]{first, second}) {
            call(me, "user/likeuser", "like_user_id", "" + other.id);
            call(other, "user/likeuser", "like_user_id", "" + me.id);
        }
        Activity home = home(me);
        UserProfileActivity under = open(home, first);
        // The second profile opens on top; the one underneath must still address the first user.
        open(home, second);
        under.findViewById(R.id.sendMessageButton).performClick();
        Intent conversation = shadowOf(under).getNextStartedActivity();
        assertEquals("" + first.id, conversation.getStringExtra("receiver_user_id"));
        assertEquals(first.username, conversation.getStringExtra("receiver_username"));
    }

    /** The matches view, built for an activity, lists the matches. */
    @Test
    public void matchesViewListsTheMatches() {
        Account me = TestSupport.newUser("pmv", 1, 41.0, 29.0), other = TestSupport.newUser("pmvo", 2, 41.0, 29.0);
        call(me, "user/likeuser", "like_user_id", "" + other.id);
        call(other, "user/likeuser", "like_user_id", "" + me.id);
        // Signed in first, since the view loads the matches of the stored session.
        TestSupport.signIn(context, me);
        Activity activity = start(Robolectric.buildActivity(Activity.class));
        UserMatchesView view = new UserMatchesView(activity, activity);
        activity.setContentView(view);
        RecyclerView list = view.findViewById(R.id.userMatchesRecyclerView);
        // The adapter stays null until the matches arrive, so both checks are needed.
        waitFor("the match", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(other.username, ((MatchAdapter) list.getAdapter()).matchesList.get(0).getUsername());
    }

    // ------------------------------------------------------------------ helpers

    /** Home of the signed-in account, with its location granted and known. */
    private Activity home(Account account) {
        Location location = new Location("gps");
        location.setLatitude(41.0);
        location.setLongitude(29.0);
        // Both the last known GPS fix and the saved coordinates are set, so Home has a location
        // from either source.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", location);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("userLatitude", "41.0").putString("userLongitude", "29.0").apply();
        return start(TestSupport.home(context, account, true));
    }

    /** Opens the profile the way the app does, from the host screen, and waits for its details. */
    private UserProfileActivity open(Activity host, Account user) {
        // The profile intent comes from the same call the app makes, so the test follows the real
        // start path.
        Utils.getUserProfile(host, host, user.id, null, false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), intent.getComponent().getClassName());
        UserProfileActivity profile = start(Robolectric.buildActivity(UserProfileActivity.class, intent));
        // The username showing marks the details as loaded.
        waitFor("the profile details", () -> text(profile, R.id.userUsernameTextView).equals(user.username));
        TestSupport.settle(300);
        return profile;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the menu button and then the option with this label. */
    private static void menu(UserProfileActivity profile, String option) {
        profile.findViewById(R.id.menuImageButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built to read its label, so the option is found even if the
            // menu's order changes.
            if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(option)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // Fails with the label when the menu does not offer that option.
        throw new AssertionError("no menu option " + option);
    }

    private static int blockedByMe(Account me, Account other) {
        return call(me, "user/userdetails", "detail_user_id", "" + other.id).getAsJsonArray("user_data")
                .get(0).getAsJsonObject().get("is_blocked_by_me").getAsInt();
    }
}
