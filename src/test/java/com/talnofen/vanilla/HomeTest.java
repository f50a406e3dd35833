/*
 * Checks what HomeActivity does after log in: it stores a location and sends it to the server,
 * prompts for missing profile data, and handles the overlay menu, back press, the my-profile tab
 * and the nearby-users grid. Accounts are made on the server through TestSupport or through
 * facebookUser, which can leave out the username and the location. Location reaches Home through
 * giveFix, which waits for Home's location listener and then feeds it a simulated location. The
 * nearby tests share one static Neighbourhood at a random spot and read the grid through ids. The
 * remaining helpers wait for dialogs, choose prompt options, provide a sized gallery picture and
 * tell a fetched photo from a resource image.
 */
package com.talnofen.vanilla;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lyft.android.scissors.CropView;
import com.talnofen.vanilla.TestSupport.Account;
import com.talnofen.vanilla.activities.EditUserActivity;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.activities.MainActivity;
import com.talnofen.vanilla.activities.SearchSettingsActivity;
import com.talnofen.vanilla.activities.UserProfileActivity;
import com.talnofen.vanilla.activities.UserSettingsActivity;
import com.talnofen.vanilla.activities.VisitsAndLikesActivity;
import com.talnofen.vanilla.adapters.MissingProfileDetailsAdapter;
import com.talnofen.vanilla.adapters.NearbyUsersAdapter;
import com.talnofen.vanilla.fragments.NearbyUsersFragment;
import com.talnofen.vanilla.fragments.TabMyProfile;
import com.talnofen.vanilla.models.User;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import static com.talnofen.vanilla.TestSupport.call;
import static com.talnofen.vanilla.TestSupport.tab;
import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home after log in: its location fix, profile prompts, menu, my-profile and nearby tabs. */
public class HomeTest extends HostTest {

    // ------------------------------------------------------------------ location

    @Test
    public void locationFixIsStoredSentToTheServerAndLoadsNearbyUsers() {
        // A fresh random spot keeps users placed by other tests at other spots away from this
        // test's neighbour.
        double[] spot = randomSpot();
        // The neighbour is 0.01 degrees of longitude away from the spot.
        Account neighbour = facebookUser(2, spot[0], spot[1] + 0.01);
        Account me = TestSupport.newUser("homeloc", 1, 0, 0);
        HomeActivity home = start(TestSupport.home(context, me, true));

        giveFix(spot[0], spot[1]);

        NearbyUsersFragment nearby = tab(home, NearbyUsersFragment.class);
        waitFor("the neighbour in the grid", () -> ids(nearby).contains(neighbour.id));
        // The stored coordinates must match what the location manager delivered, within 1e-9.
        assertEquals(spot[0], Utils.getUserLatitude(context), 1e-9);
        assertEquals(spot[1], Utils.getUserLongitude(context), 1e-9);
        // The neighbour sees me first, at my new place.
        waitFor("the server to know my location", () -> me.id == call(neighbour, "user/getusersnearby",
                "coordinates_latitude", "" + spot[0], "coordinates_longitude", "" + spot[1], "global_cards", "1", "per_page", "1")
                .getAsJsonArray("result").get(0).getAsJsonObject().get("user_id").getAsInt());
    }

    @Test
    public void fixWithoutCoordinatesSaysLocationCannotBeFoundAndRequestsNothing() {
        HomeActivity home = start(TestSupport.home(context, TestSupport.newUser("homenofix", 1, 0, 0), true));

        // A location with NaN coordinates counts as no usable location.
        giveFix(Double.NaN, Double.NaN);

        waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.location_cannot_be_found), ShadowToast.getTextOfLatestToast());
        // Nothing is stored, so the saved latitude is still NaN.
        assertTrue(Double.isNaN(Utils.getUserLatitude(context)));
        NearbyUsersFragment nearby = tab(home, NearbyUsersFragment.class);
        // Even after a tab is selected, the grid stays empty a second later, because no request
        // was made without a location.
        select(nearby, 1);
        TestSupport.settle(1000);
        assertTrue(ids(nearby).isEmpty());
    }

    @Test
    public void deniedLocationIsNotAskedForAgain() {
        HomeActivity home = start(TestSupport.home(context, TestSupport.newUser("homedeny", 1, 0, 0), false));
        // The request Home made on start is answered with both permissions denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The same request object is still the last one, so Home asked again for nothing.
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
    }

    // ------------------------------------------------------------------ prompts

    @Test
    public void missingProfileIsAskedForStepByStepUpToTheFirstPhoto() throws Exception {
        // Gender 0, no location and no username, so Home prompts for each missing detail in turn.
        Account me = facebookUser(0, Double.NaN, 0);
        HomeActivity home = start(TestSupport.home(context, me, false));

        Dialog usernameDialog = ShadowDialog.getLatestDialog();
        EditText name = usernameDialog.findViewById(R.id.usernameEditText);
        // A four-letter name is refused with the username_less_than_five alert, and the username
        // dialog stays open for another try.
        name.setText("abcd");
        usernameDialog.findViewById(R.id.updateButton).performClick();
        assertEquals(context.getString(R.string.username_less_than_five),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        String username = TestSupport.uniqueName("prompted");
        name.setText(username);
        usernameDialog.findViewById(R.id.updateButton).performClick();

        // Gender takes the option at row 1, then preference takes row 2 of a dialog that reuses
        // the same list id; both ids are returned for the server check.
        int gender = choose("gender", R.id.genderRecyclerView, 1);
        int preference = choose("sexual preference", R.id.genderRecyclerView, 2);

        // The photo step is the dialog that has a done button.
        Dialog photoDialog = waitForDialog("the first photo", R.id.doneButton);
        photoDialog.findViewById(R.id.userProfilePhotoImageView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // choose from gallery
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The gallery replies with the 1000x600 picture, which opens the crop view on it.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture()));
        assertEquals(View.VISIBLE, photoDialog.findViewById(R.id.cropContainerRelLay).getVisibility());
        CropView crop = photoDialog.findViewById(R.id.crop_view);
        assertEquals("1000x600", size(crop.getImageBitmap()));
        photoDialog.findViewById(R.id.rotateImageTextView).performClick();
        // Rotating swaps width and height.
        assertEquals("600x1000", size(crop.getImageBitmap()));
        photoDialog.findViewById(R.id.sendCroppedImageTextView).performClick();
        View done = photoDialog.findViewById(R.id.doneButton);
        // Done becomes enabled once the cropped image has been uploaded.
        waitFor("the upload", done::isEnabled);
        done.performClick();
        assertFalse(photoDialog.isShowing());

        // The server holds the chosen username, gender and preference, and the my-profile tab
        // shows the name and the fetched photo.
        JsonObject user = call(me, "user/userdetails").getAsJsonArray("user_data").get(0).getAsJsonObject();
        assertEquals(username, user.get("username").getAsString());
        assertEquals(gender, user.get("gender").getAsInt());
        assertEquals(preference, user.get("sexual_preference").getAsInt());
        View profile = tab(home, TabMyProfile.class).getView();
        assertEquals(username, ((TextView) profile.findViewById(R.id.usernameTextView)).getText().toString());
        ImageView photo = profile.findViewById(R.id.myProfilePhotoImageView);
        waitFor("the photo on the my-profile tab", () -> showsFetchedPicture(photo));
        // what was sent: the square crop, scaled down to 480 px
        BufferedImage sent = ImageIO.read(new URL("http://media.example/photos/" + user.get("profile_photo_url").getAsString()));
        // A 600x1000 image cropped square and scaled down gives 480 by 480.
        assertEquals("480x480", sent.getWidth() + "x" + sent.getHeight());
    }

    /** Update tapped before the gender options have arrived does nothing; the prompt then works. */
    @Test
    public void genderUpdateBeforeTheOptionsArriveWaitsForThem() {
        // Gender 0 makes Home prompt for gender.
        Account me = TestSupport.newUser("homegen", 0, 0, 0);
        HomeActivity home = start(TestSupport.home(context, me, false));
        waitForDialog("the gender prompt", R.id.genderRecyclerView).dismiss();
        home.checkMissingInformation(); // a new prompt, its options not yet arrived
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The options have not arrived, so Update must leave the prompt open.
        prompt.findViewById(R.id.updateButton).performClick();
        assertTrue(prompt.isShowing());
        // Once the options arrive, choosing one sends it, and the server's gender then matches.
        int gender = choose("gender", R.id.genderRecyclerView, 1);
        assertEquals(gender, call(me, "user/userdetails").getAsJsonArray("user_data").get(0).getAsJsonObject().get("gender").getAsInt());
    }

    // ------------------------------------------------------------------ menu

    @Test
    public void overlayMenuOpensItsScreensAndLogsOut() {
        HomeActivity home = start(TestSupport.home(context, TestSupport.newUser("homemenu", 1, 0, 0), false));
        Class<?>[] screens = {EditUserActivity.class, VisitsAndLikesActivity.class, SearchSettingsActivity.class,
                UserSettingsActivity.class};
        int[] items = {R.id.overlayMenuItem1, R.id.overlayMenuItem2, R.id.overlayMenuItem3, R.id.overlayMenuItem4};
        // Each of the first four items closes the menu and starts its own screen, in the order of
        // screens.
        for (int i = 0; i < items.length; i++) {
            home.findViewById(R.id.overlayMenuImageButton).performClick();
            Dialog menu = ShadowDialog.getLatestDialog();
            menu.findViewById(items[i]).performClick();
            assertFalse(menu.isShowing());
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.findViewById(R.id.overlayMenuImageButton).performClick();
        // Item 5 logs out, which clears the stored token and starts MainActivity from the
        // application context.
        ShadowDialog.getLatestDialog().findViewById(R.id.overlayMenuItem5).performClick();
        waitFor("the log out", () -> Utils.getToken(context) == null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeaving() {
        HomeActivity home = start(TestSupport.home(context, TestSupport.newUser("homeback", 1, 0, 0), false));

        home.onBackPressed();

        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.are_you_sure_exit), shadowOf(exit).getMessage().toString());
        // Back only asks: the exit alert shows and Home keeps running.
        assertFalse(home.isFinishing());
    }

    // ------------------------------------------------------------------ my profile

    @Test
    public void myProfileTabShowsNameVisitsAndPhotoAndOpensItsRows() {
        Account me = TestSupport.newUser("homeprof", 1, 0, 0);
        Account visitor = TestSupport.newUser("homevis", 2, 0, 0);
        // The visitor opens my details, which counts as one visit, so my tab shows new_visits with
        // 1.
        call(visitor, "user/userdetails", "detail_user_id", "" + me.id);
        HomeActivity home = start(TestSupport.home(context, me, false));
        View profile = tab(home, TabMyProfile.class).getView();

        TextView visits = profile.findViewById(R.id.newVisitsTextView);
        waitFor("the visits count", () -> context.getString(R.string.new_visits, 1).equals(visits.getText().toString()));
        assertEquals(me.username, ((TextView) profile.findViewById(R.id.usernameTextView)).getText().toString());
        ImageView photo = profile.findViewById(R.id.myProfilePhotoImageView);
        waitFor("the photo", () -> showsFetchedPicture(photo));

        int[] rows = {R.id.userPhotoRelLay, R.id.editProfileRelLay, R.id.newVisitsRelLay, R.id.userPreferencesRelLay,
                R.id.userSettingsRelLay};
        // The photo row and the edit row both open EditUserActivity.
        Class<?>[] screens = {EditUserActivity.class, EditUserActivity.class, VisitsAndLikesActivity.class,
                SearchSettingsActivity.class, UserSettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            profile.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // ------------------------------------------------------------------ nearby users

    /** Users at one random spot, shared by the nearby-tab tests. */
    private static class Neighbourhood {
        /**
         * Field initialisers run before the constructor, so the spot and me exist before the
         * others are placed.
         */
        final double[] spot = randomSpot();
        final Account me = TestSupport.newUser("homenear", 1, 0, 0);
        final List<Integer> fillers = new ArrayList<>();
        /**
         * Ids of users that the grid must hide, rank or order.
         */
        final int blocked, male, near, newest;

        Neighbourhood() {
            // 32 users 2 km away, so that the first page (33) ends before them
            for (int i = 0; i < 32; i++) {
                // 0.02 degrees of latitude is about 2 km.
                fillers.add(facebookUser(2, spot[0] + 0.02, spot[1]).id);
            }
            // The blocked user and the male user stand at the spot itself, and both should still
            // be left out.
            blocked = facebookUser(2, spot[0], spot[1]).id;
            male = facebookUser(1, spot[0], spot[1]).id;
            Account nearest = facebookUser(2, spot[0], spot[1]);   // nearest, older
            // near gets sexual preference 2, which the grid shows as "Female, Homosexual" for
            // gender 2.
            call(nearest, "user/updatesexualpreference", "sexual_preference", "2");
            near = nearest.id;
            // newest is the last account made, 0.01 degrees (about 1 km) away.
            newest = facebookUser(3, spot[0] + 0.01, spot[1]).id;   // 1 km, newest
            call(me, "user/blockuser", "blocked_user_id", "" + blocked);
            call(me, "user/updateuserfiltersettings", "filter_male", "0");
        }
    }

    /**
     * Static, so it is built on first use and shared by every nearby test in the same run.
     */
    private static Neighbourhood neighbourhood;

    private NearbyUsersFragment nearbyTab() {
        if (neighbourhood == null) {
            neighbourhood = new Neighbourhood();
        }
        // Home starts with true as its last argument, and giveFix then moves me to the shared
        // spot.
        HomeActivity home = start(TestSupport.home(context, neighbourhood.me, true));
        giveFix(neighbourhood.spot[0], neighbourhood.spot[1]);
        NearbyUsersFragment nearby = tab(home, NearbyUsersFragment.class);
        // near is the closest visible user, so its presence means the first page has been shown.
        waitFor("the grid", () -> ids(nearby).contains(neighbourhood.near));
        return nearby;
    }

    @Test
    public void nearbyTabsListWhomTheServerLetsThroughAndPageOnScroll() {
        NearbyUsersFragment nearby = nearbyTab();
        Neighbourhood n = neighbourhood;
        List<Integer> all = ids(nearby);
        // Visible users are near, newest and the 32 fillers, 34 in all, so the first page of 33
        // leaves one filler for page two.
        assertEquals(33, all.size());
        // Default order is by distance: near at the spot comes before newest at 1 km.
        assertTrue(all.indexOf(n.near) < all.indexOf(n.newest));
        assertFalse(all.contains(n.blocked) || all.contains(n.male) || all.contains(n.me.id));

        RecyclerView grid = grid(nearby);
        grid.scrollToPosition(all.size() - 1);
        // Scrolling to the last cell loads page two, which brings in the remaining filler.
        waitFor("the next page", () -> ids(nearby).size() > 33);
        assertTrue(ids(nearby).containsAll(n.fillers));
        assertFalse(ids(nearby).contains(n.blocked) || ids(nearby).contains(n.male));

        select(nearby, 1); // ONLINE (every user made here is active, so it lists the same ones first)
        waitFor("the online users", () -> ids(nearby).contains(n.near));
        // Everyone is online, so the order stays by distance.
        assertTrue(ids(nearby).indexOf(n.near) < ids(nearby).indexOf(n.newest));

        select(nearby, 2); // NEW
        waitFor("the new users", () -> ids(nearby).contains(n.newest));
        // In NEW, the newest account comes before the older near one.
        assertTrue(ids(nearby).indexOf(n.newest) < ids(nearby).indexOf(n.near));
    }

    @Test
    public void nearbyTabRefreshesOpensFilterAndProfile() throws Exception {
        NearbyUsersFragment nearby = nearbyTab();
        // This user is added after the grid has loaded, so only a refresh can show it.
        Account arrived = facebookUser(2, neighbourhood.spot[0], neighbourhood.spot[1]);

        TestSupport.pull(nearby.getView().findViewById(R.id.usersNearbySwipeRefreshLayout));
        waitFor("the refreshed grid", () -> ids(nearby).contains(arrived.id));

        nearby.getView().findViewById(R.id.filterImageButton).performClick();
        assertEquals(SearchSettingsActivity.class.getName(),
                shadowOf(nearby.getActivity()).getNextStartedActivity().getComponent().getClassName());

        RecyclerView grid = grid(nearby);
        int position = ids(nearby).indexOf(neighbourhood.near);
        // The cell for near is read from the grid at that user's position.
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        assertEquals("Female, Homosexual", ((TextView) cell.findViewById(R.id.infoTextView)).getText().toString());
        cell.findViewById(R.id.nearbyUserContainer).performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the id as an int extra named detail_user_id.
        assertEquals(neighbourhood.near, profile.getIntExtra("detail_user_id", 0));
    }

    @Test
    public void aReplyAfterTheGridsViewIsGoneLetsTheNextViewRefresh() throws Exception {
        NearbyUsersFragment nearby = nearbyTab();
        // The refresh is left waiting while the fragment is detached, so its reply arrives with no
        // view.
        TestSupport.pull(nearby.getView().findViewById(R.id.usersNearbySwipeRefreshLayout));
        android.support.v4.app.FragmentManager manager = nearby.getFragmentManager();
        manager.beginTransaction().detach(nearby).commitNow();   // the view goes, the tab stays
        TestSupport.settle(1500);
        // Re-attaching builds a new view, and a new pull must still fill its grid.
        manager.beginTransaction().attach(nearby).commitNow();
        TestSupport.pull(nearby.getView().findViewById(R.id.usersNearbySwipeRefreshLayout));
        waitFor("the new view's grid", () -> ids(nearby).contains(neighbourhood.near));
    }

    @Test
    public void onlineDotIsGreenUpTo15MinutesYellowUpToTheLimitElseHidden() {
        int green = context.getResources().getColor(R.color.colorGreen);
        int yellow = context.getResources().getColor(R.color.colorYellow);
        int limit = Constants.Companion.getLAST_ACTIVITY_MIN_LIMIT();
        // Each pair is has_token and minutes since last activity: 0 and 15 give green, 16 and the
        // limit give yellow, and limit + 1, -1 or no token hide the dot.
        int[][] cases = {{1, 0}, {1, 15}, {1, 16}, {1, limit}, {1, limit + 1}, {1, -1}, {0, 0}};
        // Expected colours for each case, with null meaning the dot is hidden.
        Integer[] expected = {green, green, yellow, yellow, null, null, null};
        List<User> users = new ArrayList<>();
        for (int[] c : cases) {
            // Only the fields the dot depends on are set in the JSON.
            users.add(new Gson().fromJson("{\"user_id\":1,\"has_token\":" + c[0] + ",\"last_activity_minutes_ago\":" + c[1] + "}", User.class));
        }
        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new GridLayoutManager(context, 3));
        NearbyUsersAdapter adapter = new NearbyUsersAdapter(context, users);
        for (int i = 0; i < cases.length; i++) {
            // Each case gets a fresh holder, so no state from an earlier bind carries over.
            NearbyUsersAdapter.MyViewHolder holder = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holder, i);
            ImageView dot = holder.itemView.findViewById(R.id.onlineIcon);
            if (expected[i] == null) {
                assertEquals("case " + i, View.GONE, dot.getVisibility());
            } else {
                // The dot is tinted with SRC_ATOP in the expected colour.
                assertEquals("case " + i, new PorterDuffColorFilter(expected[i], PorterDuff.Mode.SRC_ATOP), dot.getColorFilter());
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private static double[] randomSpot() {
        Random random = new Random();
        // Latitude falls in [-50, 50) and longitude in [-170, 170), so the offsets used above stay
        // within valid coordinates.
        return new double[]{random.nextDouble() * 100 - 50, random.nextDouble() * 340 - 170};
    }

    /** A user made by a Facebook log in (no username), with the gender and, unless NaN, the location. */
    private static Account facebookUser(int gender, double latitude, double longitude) {
        // A unique id gives each call a new account, and the mail address is built from it.
        String id = TestSupport.uniqueName("fb");
        JsonObject reply = TestSupport.post("user/loginwithfacebook", "facebook_id", id, "email", id + "@mail.example",
                "gender", "" + gender);
        Account account = new Account();
        account.token = reply.get("token").getAsString();
        account.id = reply.get("user_id").getAsInt();
        // NaN means the account is given no location.
        if (!Double.isNaN(latitude)) {
            call(account, "user/updateuserlocation", "coordinates_latitude", "" + latitude, "coordinates_longitude", "" + longitude);
        }
        return account;
    }

    private void giveFix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Home registers its listener only after start, and a location simulated before that would
        // reach no one.
        waitFor("location updates to be asked for", () -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The location is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    private static RecyclerView grid(NearbyUsersFragment nearby) {
        return nearby.getView().findViewById(R.id.usersNearbyRecyclerView);
    }

    /** The user ids that the grid holds, in order. */
    private static List<Integer> ids(NearbyUsersFragment nearby) {
        List<Integer> ids = new ArrayList<>();
        // Before the grid has its NearbyUsersAdapter the list is empty, so waits can call this
        // safely at any time.
        if (grid(nearby).getAdapter() instanceof NearbyUsersAdapter) {
            for (User user : ((NearbyUsersAdapter) grid(nearby).getAdapter()).nearbyUsersList) {
                ids.add(user.getUserId());
            }
        }
        return ids;
    }

    private static void select(NearbyUsersFragment nearby, int position) {
        ((android.support.design.widget.TabLayout) nearby.getView().findViewById(R.id.tabLayout)).getTabAt(position).select();
    }

    private static Dialog waitForDialog(String what, int viewId) {
        // Each prompt is a new dialog, so the view id picks out the step that is expected.
        waitFor(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the prompt's options from the server, taps the one at the position and sends it; returns its id. */
    private static int choose(String what, int listId, int position) {
        Dialog dialog = waitForDialog(what, listId);
        RecyclerView list = dialog.findViewById(listId);
        // The options come from the server, so this waits until the adapter is set and the row is
        // bound.
        waitFor(what + " options", () -> list.getAdapter() instanceof MissingProfileDetailsAdapter
                && list.findViewHolderForAdapterPosition(position) != null);
        ((View) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.valueTextView).getParent()).performClick();
        dialog.findViewById(R.id.updateButton).performClick();
        // The prompt closes once the chosen value is sent.
        waitFor(what + " to be sent", () -> !dialog.isShowing());
        // chosenOptionId is read after sending; it is the id of the tapped option.
        return ((MissingProfileDetailsAdapter) list.getAdapter()).chosenOptionId;
    }

    /** The gallery's answer: the content Uri of a 1000x600 picture (Robolectric's MediaStore sizes it by hint). */
    private static Uri picture() {
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // The hints set the size that decoding this Uri yields.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 1000, 600);
        return uri;
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** The view shows a picture fetched from the network (Picasso's), not a resource. */
    private static boolean showsFetchedPicture(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The loop follows createdFromBitmap back to the first bitmap, past any copies made from
        // it.
        while (legacy(bitmap).getCreatedFromBitmap() != null) {
            bitmap = legacy(bitmap).getCreatedFromBitmap();
        }
        // Only a bitmap decoded from a stream counts, so a resource placeholder does not.
        return legacy(bitmap).getCreatedFromStream() != null;
    }

    private static ShadowLegacyBitmap legacy(Bitmap bitmap) {
        return (ShadowLegacyBitmap) shadowOf(bitmap);
    }
}
