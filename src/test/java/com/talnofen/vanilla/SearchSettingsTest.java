/*
 * Checks the search settings screen against the server's copy of the settings. Each test opens the
 * screen from the intent the app started, changes a control, then polls the server until the new
 * value is saved. The first test goes round the whole loop: from Home's nearby tab into the female
 * filter and back, checking that the tab reloads without the filtered user. The other tests cover
 * the loaded distance, the talkative switch and the blocked users dialog.
 */
package com.talnofen.vanilla;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.activities.SearchSettingsActivity;
import com.talnofen.vanilla.adapters.NearbyUsersAdapter;
import com.talnofen.vanilla.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.talnofen.vanilla.TestSupport.call;
import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search settings, opened from the nearby tab's filter button and from Home's filter button. */
public class SearchSettingsTest extends HostTest {

    /** The search settings of the account, as the server holds them. */
    private static JsonObject settingsOf(TestSupport.Account account) {
        // The settings are fetched fresh on every call, so this can be polled inside waitFor.
        return call(account, "user/getusersearchsettings").getAsJsonObject("result");
    }

    /** Starts the settings screen from the intent the app started, once its values have loaded. */
    private static ActivityController<SearchSettingsActivity> openSettings(Intent started) {
        // This fails early if the app started some other screen.
        assertEquals(SearchSettingsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<SearchSettingsActivity> controller = Robolectric.buildActivity(SearchSettingsActivity.class, started).setup();
        // The switch's enabled state is read as the sign that the values have arrived; controls
        // read before that would show defaults.
        waitFor("the settings to load", () -> controller.get().findViewById(R.id.talkativeModeSwitch).isEnabled());
        return controller;
    }

    private static List<Integer> nearbyIds(HomeActivity home) {
        RecyclerView grid = home.findViewById(R.id.usersNearbyRecyclerView);
        List<Integer> ids = new ArrayList<>();
        // Before the nearby users load, the grid may have no adapter or a different one. An empty
        // list is returned in that case, so waitFor keeps polling instead of failing on a cast.
        if (grid.getAdapter() instanceof NearbyUsersAdapter) {
            for (User user : ((NearbyUsersAdapter) grid.getAdapter()).nearbyUsersList) {
                ids.add(user.getUserId());
            }
        }
        return ids;
    }

    @Test
    public void femaleFilterSwitchedOffFromTheNearbyTabLeavesHerOutOfTheTab() {
        // A spot of our own, so that the nearest users are the two made here.
        double lat = -60 + Math.random() * 20, lon = -170 + Math.random() * 20;
        // Latitude falls between -60 and -40 and longitude between -170 and -150. The man sits
        // 0.001 degrees north, about 111 m away, and the woman 0.002 degrees north, so both are
        // among the nearest users.
        TestSupport.Account me = TestSupport.newUser("ssme", 1, lat, lon);
        TestSupport.Account man = TestSupport.newUser("ssman", 1, lat + 0.001, lon);
        TestSupport.Account woman = TestSupport.newUser("sswoman", 2, lat + 0.002, lon);
        TestSupport.signIn(context, me);
        // The granted permission and a last known GPS fix let Home read this spot without any real
        // location service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", here);

        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        // Both users must show first, so that her later absence can only come from the filter.
        waitFor("both users in the nearby tab", () -> nearbyIds(home).contains(woman.id) && nearbyIds(home).contains(man.id));

        home.findViewById(R.id.filterImageButton).performClick();
        // The intent is taken before Home is paused and stopped, as Android does when the settings
        // screen covers Home.
        Intent started = shadowOf(home).getNextStartedActivity();
        homeController.pause().stop();
        ActivityController<SearchSettingsActivity> settingsController = openSettings(started);
        SearchSettingsActivity settings = settingsController.get();
        CheckBox female = settings.findViewById(R.id.filterFemaleCheckBox);
        // The female filter starts checked, so one click turns it off.
        assertTrue(female.isChecked());

        female.performClick();
        // The click alone saves the change. Only filter_female goes to 0; the other two filters
        // stay at 1.
        waitFor("the filter on the server", () -> settingsOf(me).get("filter_female").getAsInt() == 0);
        assertEquals(1, settingsOf(me).get("filter_male").getAsInt());
        assertEquals(1, settingsOf(me).get("filter_transgender").getAsInt());
        TestSupport.settle(1000); // the reply reaches the screen

        // Back to Home, as Android does it: Home comes to the front, then the settings go.
        settings.findViewById(R.id.back_image_button).performClick();
        // Home is restarted and resumed before the settings screen is destroyed, in the order the
        // comment above gives, and the reload the test waits for follows this return.
        homeController.restart().resume();
        settingsController.pause().stop().destroy();
        // The man is still required in the list, so an empty or failed reload does not pass.
        waitFor("the nearby tab without her", () -> !nearbyIds(home).contains(woman.id) && nearbyIds(home).contains(man.id));
        // Home is torn down at the end so that its work stops with the test.
        homeController.pause().stop().destroy();
    }

    @Test
    public void homeFilterButtonShowsTheServerValuesAndSendsDistanceAndTalkativeMode() {
        TestSupport.Account me = TestSupport.newUser("ssdist", 1, 41.0, 29.0);
        // The distance is saved on the server before the screen opens, so a value of 37 can only
        // come from the server and not from a default.
        call(me, "user/updateusersearchsettings", "search_distance", "37");
        HomeActivity home = start(TestSupport.home(context, me, false));
        home.findViewById(R.id.buttonSearchSettings).performClick();
        SearchSettingsActivity settings = openSettings(shadowOf(home).getNextStartedActivity()).get();

        SeekBar distance = settings.findViewById(R.id.searchDistanceSeekBar);
        // The seek bar's progress is the distance in km with no scaling: 37 on the server gives
        // progress 37 and the label "37 km".
        assertEquals(37, distance.getProgress());
        assertEquals("37 km", ((TextView) settings.findViewById(R.id.distanceTextView)).getText().toString());

        // A drag to 120 km, then the talkative switch.
        distance.setProgress(120);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand,
        // as the end of a drag would call it.
        shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
        settings.findViewById(R.id.talkativeModeSwitch).performClick();
        // Both values are read from one fetch, so the wait ends only once the server holds both.
        waitFor("distance and talkative mode on the server", () -> {
            JsonObject saved = settingsOf(me);
            return saved.get("search_distance").getAsInt() == 120 && saved.get("talkative").getAsInt() == 1;
        });
    }

    @Test
    public void blockedUsersDialogListsThemAndUnblockingOneLowersTheCount() {
        TestSupport.Account me = TestSupport.newUser("ssblk", 1, 41.0, 29.0);
        // Plain accounts are enough to block; they need no profile details.
        TestSupport.Account first = TestSupport.newAccount("ssfirst");
        TestSupport.Account second = TestSupport.newAccount("sssecond");
        call(me, "user/blockuser", "blocked_user_id", "" + first.id);
        call(me, "user/blockuser", "blocked_user_id", "" + second.id);
        TestSupport.signIn(context, me);
        SearchSettingsActivity settings = openSettings(new Intent(context, SearchSettingsActivity.class)).get();
        TextView count = settings.findViewById(R.id.blockedUsersCountTextView);
        // The count is loaded from the server: two blocks show as "2".
        assertEquals("2", count.getText().toString());

        settings.findViewById(R.id.blockedUsersRelLay).performClick();
        // Clicking the row shows a dialog, which is found as the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.blockedUsersRecyclerView);
        // The rows arrive after a server reply, so the child count is polled.
        waitFor("two rows", () -> list.getChildCount() == 2);
        List<String> names = new ArrayList<>();
        // The row order is not fixed, so the names are collected first and rows are then found by
        // the index of a name.
        for (int i = 0; i < 2; i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.blockedUserUsernameTextView)).getText().toString());
        }
        assertTrue(names.contains(first.username) && names.contains(second.username));

        // This clicks the unblock button in the row that holds the first user's name.
        list.getChildAt(names.indexOf(first.username)).findViewById(R.id.unblockButton).performClick();
        // Once the adapter count drops to 1, the server must also hold exactly one blocked user.
        waitFor("one row left", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, call(me, "user/getblockeduserslist").getAsJsonArray("result").size());
        dialog.dismiss();
        // After the dismiss, the screen's count is polled until it goes from 2 to 1.
        waitFor("the count to follow", () -> "1".equals(count.getText().toString()));
    }
}
