/*
 * Tests screens reached from Home: photo slots in EditUserActivity via gallery and camera,
 * notification switches and account disabling in UserSettingsActivity, and the visits grid opened
 * from the my-profile tab. One adapter-level test covers row reuse. Each test creates fresh
 * accounts, drives the UI through Robolectric shadows, then checks both the views and the server's
 * JSON through call. Helpers assert a started intent's target class before building the activity.
 * They drain started-for-result intents until the wanted request code. They read photo slots by
 * order from the user's own details.
 */
package com.talnofen.vanilla;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnofen.vanilla.TestSupport.Account;
import com.talnofen.vanilla.activities.EditUserActivity;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.activities.MainActivity;
import com.talnofen.vanilla.activities.UserProfileActivity;
import com.talnofen.vanilla.activities.UserSettingsActivity;
import com.talnofen.vanilla.activities.VisitsAndLikesActivity;
import com.talnofen.vanilla.adapters.VisitAdapter;
import com.talnofen.vanilla.fragments.TabMyProfile;
import com.talnofen.vanilla.models.UserSettings;
import com.talnofen.vanilla.models.Visit;
import com.talnofen.vanilla.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import static com.talnofen.vanilla.TestSupport.call;
import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit profile photos, user settings, visits: each opened from Home as the app opens it. */
public class ProfileScreensTest extends HostTest {

    // ------------------------------------------------------------------ edit profile

    @Test
    public void photoUploadedFromTheEditScreenBecomesProfilePhotoAndIsDeleted() throws Exception {
        Account me = TestSupport.newUser("edit", 1, 0, 0);
        // The birth date sent with this login is what the detail rows must later show, formatted
        // as day, short month name and year.
        TestSupport.post("user/loginwithfacebook", "facebook_id", me.username, "email", me.email, "birth_date", "1994-06-14");
        HomeActivity home = start(TestSupport.home(context, me, true));
        // The first overlay menu item must start EditUserActivity; open() asserts the class before
        // building it.
        EditUserActivity edit = open(EditUserActivity.class, fromMenu(home, R.id.overlayMenuItem1));
        ImageView slot2 = edit.findViewById(R.id.photoImageView2);
        // The loading bar going away marks the own details as fetched and the slots as filled.
        waitFor("the own details", () -> edit.findViewById(R.id.loadingProgressBar).getVisibility() == View.GONE);
        // The row dump is the failure message, so a failing run shows which rows were there.
        assertTrue(TestSupport.detailRows(edit), TestSupport.detailRows(edit).contains("Birth date=14 Jun, 1994"));
        // Slot 1 holds a photo and slot 2 is empty; an empty slot shows the plus drawable.
        assertFalse(showsPlus(edit.findViewById(R.id.photoImageView1)));
        assertTrue(showsPlus(slot2));
        // Kept to prove that uploading into slot 2 does not replace the profile photo.
        String first = profilePhoto(me);

        slot2.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // choose from gallery
        // startedFor consumes started intents up to the gallery request, so it must run before
        // anything else starts activities.
        Intent picker = startedFor(edit, EditUserActivity.REQUEST_GALLERY_IMAGE);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri picked = Uri.parse("content://gallery.example/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 600x400 PNG is registered under the picked Uri, so the activity can read the
        // bytes through the content resolver as it would from a gallery.
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the picker's result by hand, as a gallery app would return it.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        waitFor("the photo in slot 2 on the server", () -> photo(me, 2) != null);
        waitFor("slot 2 to show it", () -> !showsPlus(slot2));
        // The app's saved profile photo URL must still be the first photo after the upload.
        assertEquals(first, Utils.getProfilePhotoURL(context));

        slot2.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // make profile photo
        // Read once before waiting; making it the profile photo leaves slot 2's URL unchanged, so
        // this value remains the expected target.
        String second = photo(me, 2);
        waitFor("the profile photo to change", () -> second.equals(Utils.getProfilePhotoURL(context)));
        // The server agrees with the URL the app saved locally.
        assertEquals(second, profilePhoto(me));

        slot2.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
        waitFor("slot 2 to empty", () -> showsPlus(slot2));
        assertNull(photo(me, 2));
        // Deleting the photo that was the profile photo makes the server report the first photo as
        // the profile photo again, and the app's saved URL follows it.
        assertEquals(first, profilePhoto(me));
        assertEquals(first, Utils.getProfilePhotoURL(context));
    }

    /** The camera branch of the same upload: permission first, then the shot, turned upright by its EXIF and scaled. */
    @Test
    public void cameraAsksForPermissionThenUploadsTheShotUprightAndDeletesItsFile() throws Exception {
        Account me = TestSupport.newUser("camera", 1, 0, 0);
        // Same path as the gallery test: the first overlay menu item opens the edit screen.
        EditUserActivity edit = open(EditUserActivity.class, fromMenu(start(TestSupport.home(context, me, true)), R.id.overlayMenuItem1));
        waitFor("the own details", () -> edit.findViewById(R.id.loadingProgressBar).getVisibility() == View.GONE);

        edit.findViewById(R.id.photoImageView3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // take a photo
        // Taking a photo first asks for the CAMERA permission and starts no capture; the assert
        // below checks that the capture intent is absent at this point.
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertNull(startedFor(edit, EditUserActivity.REQUEST_IMAGE_CAPTURE));
        // Robolectric shows no permission dialog, so the grant is set on the application shadow
        // and the result is delivered to the activity directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent camera = startedFor(edit, EditUserActivity.REQUEST_IMAGE_CAPTURE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The static path is set when the capture intent is built; the test writes the shot there
        // as the camera would.
        File shot = new File(EditUserActivity.mCurrentPhotoPath);
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        ExifInterface exif = new ExifInterface(shot.getPath());
        // A rotate-90 EXIF tag on a 600x400 landscape image means the upright picture is 400x600.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // The data is null because the camera writes into the file at the prepared path and
        // returns nothing in the intent.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);

        waitFor("the shot in slot 3 on the server", () -> photo(me, 3) != null);
        // The app removes its temporary file once the upload is done.
        assertFalse(shot.exists());
        BufferedImage uploaded = ImageIO.read(new URL("http://media.example/photos/" + photo(me, 3)));
        // 400x600 upright, scaled by 0.8, gives 320x480; a size of 480x320 would mean the EXIF
        // rotation was ignored.
        assertEquals("320x480", uploaded.getWidth() + "x" + uploaded.getHeight());
    }

    // ------------------------------------------------------------------ user settings

    @Test
    public void notificationSwitchesAreSavedAndSentAndDisablingTheAccountLogsOut() {
        Account me = TestSupport.newUser("settings", 1, 0, 0);
        HomeActivity home = start(TestSupport.home(context, me, true));
        // The fourth overlay menu item must open the settings screen.
        UserSettingsActivity settings = open(UserSettingsActivity.class, fromMenu(home, R.id.overlayMenuItem4));
        // Parallel arrays: switches[i] is expected to save prefs[i].
        int[] switches = {R.id.notificationsNewMessageSwitch, R.id.notificationsNewVisitSwitch, R.id.notificationsNewRequestSwitch};
        String[] prefs = {"settingNotificationsNewMessage", "settingNotificationsNewVisit", "settingNotificationsNewRequest"};
        for (int i = 0; i < switches.length; i++) {
            SwitchCompat toggle = settings.findViewById(switches[i]);
            // Every switch starts on for a new user.
            assertTrue(toggle.isChecked());
            toggle.performClick();
            String pref = prefs[i];
            // The preference defaults to 1 here, so reading 0 proves it was written; the switch
            // must also be enabled before the next step.
            waitFor(pref + " to be saved", () -> PreferenceManager.getDefaultSharedPreferences(context).getInt(pref, 1) == 0 && toggle.isEnabled());
            assertFalse(toggle.isChecked());
            // What the next log in hands to MainActivity, read as it reads it
            UserSettings stored = new Gson().fromJson(call(me, "user/validatetoken").get("user_settings"), UserSettings.class);
            // The server's copy, read in the same order as prefs, so index j lines up with the
            // switch at j.
            int[] sent = {stored.getNotificationsNewMessage(), stored.getNotificationsNewVisit(), stored.getNotificationsNewMatch()};
            for (int j = 0; j < sent.length; j++) {
                // After switch i is turned off, entries 0 to i read 0 and the rest still read 1;
                // for example, at i = 1 the expected values are 0, 0, 1.
                assertEquals(prefs[j], j <= i ? 0 : 1, sent[j]);
            }
        }

        settings.findViewById(R.id.disableAccountButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("moving away");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A cleared token marks the local session as ended.
        waitFor("the session to end", () -> Utils.getToken(context) == null);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertEquals(0, Utils.getUserId(context));
        JsonObject rejected = call(me, "user/userdetails", "detail_user_id", "" + me.id);
        // The disabled account's token is rejected; the server answers with status_code 500.
        assertEquals(500, rejected.get("status_code").getAsInt());
    }

    // ------------------------------------------------------------------ visits

    @Test
    public void visitorShowsInTheVisitsScreenOpenedFromMyProfile() {
        Account visitor = TestSupport.newUser("visitor", 2, 0, 0);
        Account me = TestSupport.newUser("visited", 1, 0, 0);
        // Fetching my details as the visitor records a visit on the server.
        call(visitor, "user/userdetails", "detail_user_id", "" + me.id);
        HomeActivity home = start(TestSupport.home(context, me, true));
        View profile = TestSupport.tab(home, TabMyProfile.class).getView();
        profile.findViewById(R.id.newVisitsRelLay).performClick();
        VisitsAndLikesActivity visits = open(VisitsAndLikesActivity.class, shadowOf(home).getNextStartedActivity());

        GridView grid = visits.findViewById(R.id.visitsGridView);
        // Exactly one cell, because there is one visitor.
        waitFor("the visit in the grid", () -> grid.getChildCount() == 1);
        View cell = grid.getChildAt(0);
        assertEquals(visitor.username, ((TextView) cell.findViewById(R.id.userUsernameTextView)).getText().toString());

        cell.findViewById(R.id.visitObject).performClick();
        // Read from the application's shadow, which records activities started from any context.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), opened.getComponent().getClassName());
        // The profile intent carries the visitor's id as an int extra.
        assertEquals(visitor.id, opened.getIntExtra("detail_user_id", 0));
    }

    // ------------------------------------------------------------------ helpers

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checking the target class first makes a wrong intent fail with a clear message instead
        // of building the wrong activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(Robolectric.buildActivity(type, intent));
    }

    /** Taps the overlay menu item; returns the intent it started. */
    private static Intent fromMenu(HomeActivity home, int item) {
        home.findViewById(R.id.overlayMenuImageButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        // The overlay item is clicked in the latest dialog, and the intent it starts is returned.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The intent the activity started for that request code, or null. */
    private static Intent startedFor(Activity activity, int requestCode) {
        // Each call pops one intent; non-matching intents are dropped, and null comes back once
        // the queue is empty.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode == requestCode) {
                return next.intent;
            }
        }
        return null;
    }

    private static boolean showsPlus(ImageView slot) {
        // A slot with no drawable does not count as empty; the check compares the resource the
        // drawable was created from.
        return slot.getDrawable() != null && shadowOf(slot.getDrawable()).getCreatedFromResId() == R.drawable.ic_plus_img_square;
    }

    private static JsonObject ownDetails(Account me) {
        // The server's user_data array holds the requested user as its first element.
        return call(me, "user/userdetails", "detail_user_id", "" + me.id).getAsJsonArray("user_data").get(0).getAsJsonObject();
    }

    private static String profilePhoto(Account me) {
        return ownDetails(me).get("profile_photo_url").getAsString();
    }

    /** The server's photo_url of the own photo with that order, or null. */
    private static String photo(Account me, int order) {
        // Photos are matched by photo_order instead of array position, since a slot's place in the
        // array is not fixed.
        JsonArray photos = ownDetails(me).getAsJsonArray("photos");
        for (JsonElement photo : photos) {
            if (photo.getAsJsonObject().get("photo_order").getAsInt() == order) {
                return photo.getAsJsonObject().get("photo_url").getAsString();
            }
        }
        return null;
    }

    @Test
    public void aReusedVisitRowShowsAnOldVisitorInTheOldVisitorsColours() {
        List<Visit> visits = new ArrayList<>();
        // Builds two visits, a new visitor at position 0 and an old one at position 1.
        for (int isNew = 1; isNew >= 0; isNew--) {
            visits.add(new Gson().fromJson("{\"user_id\":\"1\",\"username\":\"v\",\"is_new_visitor\":" + isNew + "}", Visit.class));
        }
        VisitAdapter adapter = new VisitAdapter(visits, context, 0);
        View fresh = adapter.getView(1, null, null);
        // Position 1 is rendered into the row first built for the new visitor; every text colour
        // must match a freshly built row, so reuse cannot carry the new-visitor colours over.
        View reused = adapter.getView(1, adapter.getView(0, null, null), null);
        for (int id : new int[]{R.id.userUsernameTextView, R.id.userVisitDateTextView}) {
            assertEquals(((TextView) fresh.findViewById(id)).getCurrentTextColor(), ((TextView) reused.findViewById(id)).getCurrentTextColor());
        }
    }
}
