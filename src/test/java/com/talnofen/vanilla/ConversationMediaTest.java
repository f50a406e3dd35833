/*
 * Sends a gallery photo, a location picked on a map and a GIF found by search from a's
 * conversation screen. Each one is checked twice: in a's own message list and in what b's
 * socket.io listener receives. openConversation connects two fresh accounts with one opening
 * message, starts b's listener into toB and opens a's screen. Because that opening message holds
 * position 0, sent treats position 1 as the message just sent and reads only the first payload b
 * received. Every test therefore sends exactly one attachment. The listener socket is disconnected
 * after each test.
 */
package com.talnofen.vanilla;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.talnofen.vanilla.TestSupport.Account;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.adapters.GiphyAdapter;
import com.talnofen.vanilla.fragments.MapViewFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Socket;

import static com.talnofen.vanilla.ConversationTest.messages;
import static com.talnofen.vanilla.ConversationTest.row;
import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos, locations and GIFs in a conversation, each also delivered to the other user over socket.io. */
public class ConversationMediaTest extends HostTest {

    /**
     * socket.io delivers events on its own thread while the test thread polls this list, hence the
     * copy-on-write list. A new list exists for each test instance.
     */
    private final List<JSONObject> toB = new CopyOnWriteArrayList<>();
    /**
     * This stays null until openConversation runs, which is why closeSocket checks it.
     */
    private Socket bSocket;
    private UserConversationActivity screen;
    private View rows;

    /** a and b in a conversation (one message), b listening on socket.io, a's screen open. */
    private void openConversation() throws Exception {
        Account a = ConversationTest.user("meda"), b = ConversationTest.user("medb");
        ConversationTest.connect(a, b, "hi");
        bSocket = ConversationTest.listener(b, toB);
        TestSupport.signIn(context, a);
        screen = endAfter(ConversationTest.open(context, b)).get();
        rows = screen.findViewById(R.id.conversationRecyclerView);
    }

    @After
    public void closeSocket() {
        if (bSocket != null) {
            bSocket.disconnect();
        }
    }

    /**
     * item is the index in the attachment chooser, as used below: 0 starts the map picker and 2
     * the gallery. Idling the main looper runs whatever the click posted before the test looks for
     * the next dialog or activity.
     */
    private void attach(int item) {
        screen.findViewById(R.id.attachmentImageButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the sent message, once b has got it over socket.io and it is laid out. */
    private View sent(int type) throws Exception {
        waitFor("b's socket to get it", () -> !toB.isEmpty());
        // message_type must match both in b's payload here and in the adapter's entry at position
        // 1 below, so the type survives the local list and the relay alike.
        assertEquals(type, toB.get(0).getInt("message_type"));
        waitFor("the row", () -> row(rows, 1) != null);
        assertEquals(type, messages(screen).get(1).getMessageType());
        return row(rows, 1);
    }

    @Test
    public void galleryPhotoIsSentWithItsTimeAndOpensFullScreen() throws Exception {
        openConversation();
        File photo = new File(context.getCacheDir(), "gallery.png");
        // A real file is written so that the URI returned as the picker's result points at
        // readable image bytes.
        Files.write(photo.toPath(), TestSupport.PNG);
        attach(2);
        // The gallery is an activity started for a result. The test answers it directly with
        // RESULT_OK and the file's URI, as if the user had picked it.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowDialog.getLatestDialog().findViewById(R.id.sendPhotoTextView).performClick();

        sent(2);
        // Until the upload finishes, the message's media URL holds the placeholder "uploading".
        // The wait ends once it has been replaced, and that replacement must then equal what b was
        // sent.
        waitFor("the upload", () -> !"uploading".equals(messages(screen).get(1).getMediaImageURL()));
        String url = messages(screen).get(1).getMediaImageURL();
        assertEquals(url, toB.get(0).getString("message_media_url"));
        waitFor("the row to show it", () -> row(rows, 1).findViewById(R.id.photoRemainingTimeRelLay).getVisibility() == View.VISIBLE);
        // Both 23h and 24h are accepted for a photo sent a moment ago, so the check holds
        // whichever whole hour the remaining time is shown as.
        assertTrue(ConversationTest.text(row(rows, 1), R.id.photoRemainingTimeTextView).matches("2[34]h"));

        row(rows, 1).findViewById(R.id.simpleMediaImage).performClick();
        // The full-screen viewer is the content view's first child. Its child 0 is the image,
        // tagged with the media host plus the stored name. Its child 1 is an overlay whose first
        // text is the sender label and whose second text must be non-empty.
        ViewGroup viewer = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://media.example/files/" + url, viewer.getChildAt(0).getTag());
        ViewGroup overlay = (ViewGroup) viewer.getChildAt(1);
        assertEquals(context.getString(R.string.you), ((TextView) overlay.getChildAt(0)).getText().toString());
        assertTrue(((TextView) overlay.getChildAt(1)).getText().length() > 0);
    }

    /**
     * This returns the last added MapViewFragment in fragment-manager order. After a location row
     * is tapped, that is the newly opened map rather than the picker. It returns null when no such
     * fragment is added.
     */
    private MapViewFragment mapDialog() {
        MapViewFragment last = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapViewFragment && fragment.isAdded()) {
                last = (MapViewFragment) fragment;
            }
        }
        return last;
    }

    private GoogleMap map(Dialog dialog) {
        // getMapAsync delivers the map through a callback, so the map is collected into a list and
        // the wait holds until it arrives.
        List<GoogleMap> map = new ArrayList<>();
        ((MapView) dialog.findViewById(R.id.mapView)).getMapAsync(map::add);
        waitFor("the map", () -> !map.isEmpty());
        return map.get(0);
    }

    @Test
    public void locationPickedOnTheMapIsSentAndOpens() throws Exception {
        // Both location permissions are granted before the screen opens, so the location
        // attachment runs with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openConversation();
        attach(0);
        Dialog picker = mapDialog().getDialog();
        // A click on the map at these coordinates picks the spot. Exactly these values must reach
        // b and the marker later on.
        map(picker).performClick(new LatLng(41.5, 29.5));
        picker.findViewById(R.id.sendLocationTextView).performClick();

        // Type 3 is the location row. Tapping it opens a second map dialog, and assertNotSame
        // makes sure that dialog is not the picker still being returned.
        sent(3).findViewById(R.id.locationParentView).performClick();
        // A delta of 0 requires the coordinates to arrive exactly as they were picked.
        assertEquals(41.5, toB.get(0).getDouble("latitude"), 0);
        assertEquals(29.5, toB.get(0).getDouble("longitude"), 0);
        Dialog shown = mapDialog().getDialog();
        assertNotSame(picker, shown);
        GoogleMap map = map(shown);
        waitFor("the marker", () -> !map.getMarkers().isEmpty());
        assertEquals(new LatLng(41.5, 29.5), map.getMarkers().get(0).getPosition());
    }

    private int gifCount(RecyclerView grid) {
        // -1 stands for "no GIF adapter yet", so count waits keep waiting until the grid has a
        // GiphyAdapter.
        return grid.getAdapter() instanceof GiphyAdapter ? grid.getAdapter().getItemCount() : -1;
    }

    @Test
    public void gifFoundByWordIsPreviewedSentAndShown() throws Exception {
        openConversation();
        screen.findViewById(R.id.gifButton).performClick();
        Dialog gifs = ShadowDialog.getLatestDialog();
        RecyclerView grid = gifs.findViewById(R.id.gifRecyclerView);
        // The dialog first fills the grid with trending GIFs, 6 of them here, before any search
        // word is entered.
        waitFor("the trending gifs", () -> gifCount(grid) == 6);
        ((EditText) gifs.findViewById(R.id.gifSearchEditText)).setText("cat");
        gifs.findViewById(R.id.gifSearchImageButton).performClick();
        // Both conditions are needed: the count alone can change before the found row is laid out,
        // and clicking needs the row's view.
        waitFor("the found gif", () -> gifCount(grid) == 1 && row(grid, 0) != null);
        row(grid, 0).findViewById(R.id.gifImageView).performClick();
        waitFor("the preview", () -> gifs.findViewById(R.id.gifPreviewRelLay).getVisibility() == View.VISIBLE);
        gifs.findViewById(R.id.gifSendButton).performClick();

        View row = sent(4);
        // One URL serves as the message's GIF URL locally and travels as gif_original_mp4_url in
        // the socket payload.
        assertEquals("http://api.giphy.com/media/cat-funny.gif", messages(screen).get(1).getGifURL());
        assertEquals("http://api.giphy.com/media/cat-funny.gif", toB.get(0).getString("gif_original_mp4_url"));
        row.findViewById(R.id.gifImageView).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        // Tapping the sent GIF must open a new preview dialog, not reuse the search dialog in
        // which the preview was first shown.
        assertNotSame(gifs, preview);
        assertTrue(preview.isShowing() && preview.findViewById(R.id.gifPreviewImageView) != null);
    }
}
