/*
 * Runs a one-to-one chat screen with a single receiver whose id, name and photo arrive as intent
 * extras. onCreate binds views, opens a Socket.IO connection and leaves every input disabled;
 * onResume asks the presenter for the message history, and getMessagesReady builds the
 * MessageAdapter, updates the header and enables the inputs unless the conversation is unapproved.
 * Outgoing text, photo and location messages go through sendMessagePost, which appends a row at
 * once and then calls the presenter. sendMessageReady relays the confirmed message over the socket
 * and as a push notification, and onDestroy writes the last message back into
 * ConversationAdapter's shared list.
 */
package com.talnofen.vanilla.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.adapters.ConversationAdapter;
import com.talnofen.vanilla.adapters.EmptyRecyclerViewAdapter;
import com.talnofen.vanilla.adapters.GiphyAdapter;
import com.talnofen.vanilla.adapters.MessageAdapter;
import com.talnofen.vanilla.fragments.ConversationsFragment;
import com.talnofen.vanilla.fragments.MapViewFragment;
import com.talnofen.vanilla.legacy.UserActivity;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.ContextMenuItem;
import com.talnofen.vanilla.models.Giphy;
import com.talnofen.vanilla.models.Message;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.MessagesResponse;
import com.talnofen.vanilla.models.SendMessageResponse;
import com.talnofen.vanilla.models.User;
import com.talnofen.vanilla.models.UserConversation;
import com.talnofen.vanilla.presenters.UserConversationActivityPresenter;
import com.talnofen.vanilla.services.MyFirebaseMessagingService;
import com.talnofen.vanilla.transformations.CircleTransform;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;
import com.talnofen.vanilla.views.SquareImageView;

import cz.msebera.android.httpclient.Header;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the presenter's listener, so each network result (message history, send, block,
 * unblock, read date, delete) comes back through one of the Ready or Failed callbacks below on
 * this activity. Much of the conversation state lives in static fields shared by every instance of
 * this screen.
 */
public class UserConversationActivity extends AppCompatActivity implements UserConversationActivityPresenter.UserConversationActivityPresenterListener {

    @BindView(R.id.receiverUserUsernameTextView)
    TextView receiverUserUsernameTextView;

    @BindView(R.id.newConversationRelLay)
    RelativeLayout newConversationRelLay;

    @BindView(R.id.conversationNotApprovedView)
    RelativeLayout conversationNotApprovedView;

    @BindView(R.id.conversationRecyclerView)
    RecyclerView conversationRecyclerView;

    @BindView(R.id.messageEditText)
    EditText messageEditText;

    @BindView(R.id.menuImageButton)
    ImageButton menuImageButton;

    @BindView(R.id.attachmentImageButton)
    ImageButton attachmentImageButton;

    @BindView(R.id.backImageButton)
    ImageButton backImageButton;

    @BindView(R.id.videoCallImageButton)
    ImageButton videoCallImageButton;

    @BindView(R.id.gifButton)
    ImageButton gifButton;

    @BindView(R.id.receiverUserProfilePhotoImageView)
    ImageView receiverUserProfilePhotoImageView;

    @BindView(R.id.userProfilePhotoBigCircleImageView)
    SquareImageView userProfilePhotoBigCircleImageView;

    @BindView(R.id.sendMessageButton)
    ImageButton sendMessageButton;

    @BindView(R.id.conversationAppBarLayout)
    AppBarLayout conversationAppBarLayout;

    @BindView(R.id.adViewContainer)
    RelativeLayout adViewContainer;

    @BindView(R.id.loadingProgressBar)
    ProgressBar loadingProgressBar;

    /**
     * Set by addMessage and by a launch from a notification. onDestroy rewrites the conversation
     * list entry only when this is true and at least one message is loaded.
     */
    private boolean conversationShouldBeUpdated;
    /**
     * Taken from each messages response and flipped by the block and unblock results. It decides
     * whether the menu offers block or unblock, and onDestroy skips the read-date update while it
     * is true.
     */
    private boolean isBlockedByMe;
    /**
     * Comes from the messages response; when true, a successful block also posts a sticky event
     * that refreshes the matches list.
     */
    private boolean matchedWithReceiver;
    private boolean talkativeConversation;

    /**
     * Replaced by a new MessageAdapter on every getMessagesReady. sendMessagePost and
     * setMessageFailed read it directly; the send, attachment and GIF buttons that lead to them
     * stay disabled until getMessagesReady has assigned it.
     */
    private MessageAdapter mAdapter;

    private UserConversationActivityPresenter userConversationActivityPresenter;

    private ProgressDialog progressDialog;

    /**
     * Kept so that a repeated offline send cancels the toast already showing instead of queuing
     * another one behind it.
     */
    private Toast noConnectionToast;

    /**
     * Absolute path of the temp file handed to the camera app. createImageFile sets it, and
     * onActivityResult decodes the photo from it and then deletes the file.
     */
    String mCurrentPhotoPath;

    /**
     * Request codes that route the camera result to onActivityResult and the camera permission
     * answer to onRequestPermissionsResult; they only need to differ from the other codes this
     * screen uses.
     */
    static final int REQUEST_IMAGE_CAPTURE = 101;
    static final int CAMERA_PERMISSION_REQUEST = 201;

    /**
     * Period of the refresh loop started in onStart, in milliseconds: 30000 ms re-notifies the
     * adapter every 30 seconds.
     */
    int delay = 30000;

    /**
     * getMessagesReady compares it with the date of the newest fetched message; when they match,
     * the list is only re-notified and nothing is rebuilt.
     */
    String lastMessageDateString = "";
    String receiverProfilePhotoURL = "";
    /**
     * Server time zone from the last messages response. It is handed to addMessage with each
     * locally added message and kept between instances because it is static.
     */
    static String systemTimeZone;
    /**
     * Static so other classes can read the open conversation. The ids come from intent extras in
     * onCreate; getMessagesReady overwrites conversationId, receiverUsername and
     * receiverFirebaseToken. Every instance of this activity shares these values.
     */
    public static String receiverUserId, conversationId,
            receiverUsername, receiverFirebaseToken;
    /**
     * Set by onResume and onPause through activityResumed and activityPaused, and exposed through
     * isActivityVisible.
     */
    private static boolean activityVisible; // Variable that will check the
    // current activity state

    static boolean hasAdapterBeenSet;
    /**
     * Location picked in the map dialog. This class never assigns it; the send-location click
     * ignores it while it is null or equal to (0, 0).
     */
    public static LatLng chosenLatLng;
    /**
     * Static handler of the refresh loop. onStart replaces it, and onPause removes every callback
     * on it.
     */
    static Handler refreshHandler;
    /**
     * Created per instance by the initializer below. It stays null if the URI fails to parse, and
     * onCreate checks for that before connecting.
     */
    private Socket mSocket;
    /**
     * Holds the refresh loop's Runnable once it has run at least once, so onPause can remove it by
     * reference.
     */
    Runnable runnable;

    static String lastReceivedMessageDate;

    {
        // Runs before the constructor body of each instance, so every activity gets its own socket
        // client. Only the client is built here; onCreate registers the listeners and opens the
        // connection.
        try {
            mSocket = IO.socket("http://chat.example:8080/");
        } catch (URISyntaxException e) {
            Log.e("socket error", e.getMessage());
        }
    }

    /**
     * Called on the socket's event thread each time a connection is established. It hops to the UI
     * thread and announces the logged-in user id with a "new user" event.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSocket.emit("new user", Utils.getUserId(getContext()));
                }
            });
        }
    };

    /**
     * Receives pushed "new message" events on the socket thread and moves the parsing onto the UI
     * thread, because the handler changes views and the adapter's list.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if (getActivity() == null || getContext() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // args[0] is the JSONObject payload. Its keys match those sendMessageReady
                    // writes before emitting, so a message sent from one device is parsed here on
                    // the other.
                    JSONObject data = (JSONObject) args[0];
                    String message;
                    String senderUserId;
                    String date;
                    String systemTimeZone;
                    String profilePhotoURL;
                    int messageMediaLifetime;
                    LatLng latLng = null;
                    String gifUrl, gifOriginalURL, gifOriginalMp4URL;
                    String messageMediaURL = null;
                    int messageType;

                    // message, senderUserId, date and receiverUserId use get*, so a missing one
                    // throws JSONException into the catch below and the event is dropped. The
                    // other keys use opt* and fall back to an empty string or 0.
                    try {
                        message = data.getString("message");
                        senderUserId = data.getString("senderUserId");
                        date = data.getString("date");
                        systemTimeZone = data.optString("system_time_zone");
                        profilePhotoURL = data.optString("profile_photo_url");
                        messageMediaLifetime = data.optInt("message_media_lifetime");
                        // A missing or zero lifetime falls back to MEDIA_IMAGE_MAX_HOURS, so the
                        // stored lifetime is never 0.
                        if (messageMediaLifetime == 0) {
                            messageMediaLifetime = Constants.Companion.getMEDIA_IMAGE_MAX_HOURS();
                        }
                        // Coordinates are kept only when both keys exist and neither value is
                        // empty or the literal text null. If getDouble still fails, latLng stays
                        // null and the message is shown without a location.
                        if (data.has("latitude") && data.has("longitude") &&
                                !data.optString("latitude").equals("") &&
                                !data.getString("latitude").equals("null") &&
                                !data.getString("longitude").equals("") &&
                                !data.getString("longitude").equals("null")) {
                            try {
                                latLng = new LatLng(data.getDouble("latitude"), data.getDouble("longitude"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        gifUrl = data.optString("gif_url");
                        gifOriginalURL = data.optString("gif_original_url");
                        gifOriginalMp4URL = data.optString("gif_original_mp4_url");
                        messageType = data.optInt("message_type");
                        if (data.has("message_media_url")) {
                            messageMediaURL = data.getString("message_media_url");
                        }

                        // getInt also accepts a numeric string, which is the form sendMessageReady
                        // uses for receiverUserId.
                        int receiverUserIdInJSONObject = data.getInt("receiverUserId");

                        // Only events addressed to the logged-in user and sent by this screen's
                        // receiver are shown. Messages from other conversations arriving on the
                        // same socket are ignored here.
                        if (receiverUserIdInJSONObject == Utils.getUserId(getContext())) {
                            if (senderUserId.equals(receiverUserId)) {
                                // The first incoming message hides the empty-conversation intro
                                // layout.
                                if (newConversationRelLay.getVisibility() == View.VISIBLE) {
                                    Utils.fadeAnimation(newConversationRelLay, 1f, 0f, 150, View.GONE);
                                }
                                // Appended at the end (position -1) as a message from the other
                                // side, with the date shown.
                                addMessage(getContext(), receiverUsername, message, messageMediaURL, null,
                                        messageMediaLifetime, latLng, gifUrl, gifOriginalURL, gifOriginalMp4URL, messageType, senderUserId, date,
                                        profilePhotoURL, false, true, systemTimeZone, -1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    public UserConversationActivity() {

    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Fetches the whole message list again on every resume, so coming back to the screen picks up
     * messages that arrived while it was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityResumed();

        Context currentContext = getContext();

        if (currentContext != null) {
            getMessagesPost();

            // Setting this here makes getMessagesReady attach its new adapter to the RecyclerView
            // instead of only notifying it.
            hasAdapterBeenSet = true;

            // receiverFirebaseToken is assigned in getMessagesReady and kept statically. Once it
            // is known, resuming clears the three notification kinds for this receiver. Each id is
            // the case prefix joined to the receiver id as text and then parsed as an int.
            if (receiverFirebaseToken != null) {
                NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(Integer.parseInt(MyFirebaseMessagingService.NOTIFICATION_NEW_REQUEST_CASE + receiverUserId));
                notificationManager.cancel(Integer.parseInt(MyFirebaseMessagingService.NOTIFICATION_NEW_MESSAGE_CASE + receiverUserId));
                notificationManager.cancel(Integer.parseInt(MyFirebaseMessagingService.NOTIFICATION_REQUEST_APPROVED_CASE + receiverUserId));
            }
        }
    }

    /**
     * Stops the refresh loop while the screen is hidden. removeCallbacksAndMessages(null) also
     * drops the first posted Runnable, which is not yet stored in runnable until it has run once.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(runnable);
            refreshHandler.removeCallbacksAndMessages(null);
            Log.d("runnable callbacks", "removed");
        }
        activityPaused();
    }

    /**
     * Instead of updating the running screen, relaunches this activity with the new extras and
     * finishes the current one. onCreate then reads the receiver and conversation ids again from
     * the fresh intent and builds a new socket.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        Intent msgIntent = new Intent(this, UserConversationActivity.class);
        msgIntent.putExtras(extras);
        startActivity(msgIntent);
        finish();
        super.onNewIntent(intent);
    }

    /**
     * Wraps the base context so Calligraphy applies the default font, configured in onCreate, to
     * the views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco must be initialized before any SimpleDraweeView is inflated; the send-photo
        // dialog uses one.
        Fresco.initialize(this);

        // A restored instance is not rebuilt. The socket listener is dropped, the app restarts at
        // MainActivity with a cleared task, and this instance never sets its content view or
        // creates the presenter.
        if (savedInstanceState != null) {
            if (mSocket != null) {
                mSocket.disconnect();
                mSocket.off("new message", onNewMessage);
            }
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            overridePendingTransition(0, 0);
        } else {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                    .setFontAttrId(R.attr.fontPath)
                    .build()

            );

            setContentView(R.layout.activity_user_conversation);
            ButterKnife.bind(this);

            // Loads a smart banner ad into adViewContainer. This is independent of the chat state.
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adViewContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // The presenter performs the REST calls and reports back through the listener methods
            // of this class.
            userConversationActivityPresenter = new UserConversationActivityPresenter(getContext(), this);

            final Intent intent = getIntent();
            receiverUserId = intent.getStringExtra("receiver_user_id");
            conversationId = intent.getStringExtra("conversation_id");

            // A conversation with oneself is closed at once. A null or non-numeric receiver id
            // throws; the exception is logged and setup continues.
            try {
                if (Integer.parseInt(receiverUserId) == Utils.getUserId(getContext())) {
                    finish();
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }

            //SOCKET.IO
            if (mSocket != null) {
                // All earlier "new message" listeners are removed and any open connection is
                // closed before the listeners are registered again, so a reused socket delivers
                // each event to one handler only.
                mSocket.off("new message");
                if (mSocket.connected()) {
                    mSocket.disconnect();
                }
                mSocket.on("connect", onConnect);
                mSocket.on("new message", onNewMessage);
                try {
                    mSocket.connect();
                } catch (Exception e) {
                    Log.e("SOCKET", "CONNECTION ERROR");
                }
            }
            conversationShouldBeUpdated = false;
            isBlockedByMe = false;
            // onCreate already runs on the UI thread, where runOnUiThread executes the Runnable
            // immediately. receiverUsername is therefore non-null by the time its length is
            // checked below.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    receiverUsername = intent.getStringExtra("receiver_username");
                    receiverProfilePhotoURL = intent.getStringExtra("receiver_profile_photo_url");

                    if (receiverUsername == null) {
                        receiverUsername = "";
                    }

                    if (receiverProfilePhotoURL == null) {
                        receiverProfilePhotoURL = "";
                    }

                    // talkative_conversation is an int flag: 1 means true, and any other value,
                    // including a missing extra, means false.
                    int talkativeConversationInt = intent.getIntExtra("talkative_conversation", 0);
                    if (talkativeConversationInt == 1) {
                        talkativeConversation = true;
                    } else {
                        talkativeConversation = false;
                    }

                    // Opening from a notification forces onDestroy to rewrite the conversation
                    // list entry even if no message is sent.
                    boolean viaNotification = intent.getBooleanExtra("via_notification", false);
                    if (viaNotification) {
                        conversationShouldBeUpdated = true;
                    }

                }
            });

            lastReceivedMessageDate = "";

            // Tapping either the big intro photo or the small header photo opens the receiver's
            // profile, parsing the static receiver id.
            userProfilePhotoBigCircleImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.getUserProfile(getActivity(), getContext(), Integer.parseInt(receiverUserId), null, true);
                }
            });

            assert receiverUserUsernameTextView != null;
            if (receiverUsername.length() > 0) {
                receiverUserUsernameTextView.setText(receiverUsername);
            } else {
                receiverUserUsernameTextView.setText("");
            }

            assert backImageButton != null;
            backImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            videoCallImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), getString(R.string.feature_not_available), Toast.LENGTH_SHORT).show();
                }
            });

            attachmentImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAttachMenu();
                }
            });

            menuImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createCustomOptionsMenu();
                }
            });

            // The GIF button disables itself until the GIF dialog's dismiss listener enables it
            // again, so repeated taps open only one picker.
            gifButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gifButton.setEnabled(false);
                    showGifContainer(getActivity(), getContext());
                }
            });

            assert receiverUserProfilePhotoImageView != null;
            receiverUserProfilePhotoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.getUserProfile(getActivity(), getContext(), Integer.parseInt(receiverUserId), null, true);
                }
            });

            // Photo paths are relative and get appended to the media host. With an empty path the
            // header view is left as inflated until getMessagesReady loads a photo.
            if (receiverProfilePhotoURL.length() > 0) {
                Picasso.with(getContext())
                        .load("http://media.example/app/" + receiverProfilePhotoURL)
                        .fit()
                        .transform(new CircleTransform())
                        .into(receiverUserProfilePhotoImageView);
            }

            assert sendMessageButton != null;
            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptSend();
                }
            });

            assert messageEditText != null;
            messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && newConversationRelLay != null && newConversationRelLay.getVisibility() == View.VISIBLE) {
                        Utils.fadeAnimation(newConversationRelLay, 1f, 0f, 150, View.GONE);
                    }
                }
            });

            // Any editor action, not just Enter, clicks the send button, and attemptSend ignores
            // blank text.
            messageEditText.setImeActionLabel(getString(R.string.send_uppercase), KeyEvent.KEYCODE_ENTER);
            messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    sendMessageButton.performClick();
                    return true;
                }
            });

            // Stacking from the end keeps the newest messages at the bottom when the list is
            // shorter than the screen.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setStackFromEnd(true);
            conversationRecyclerView.setLayoutManager(layoutManager);
            conversationRecyclerView.setItemAnimator(new DefaultItemAnimator());

            // A placeholder adapter stays attached until the first messages response provides the
            // real one.
            conversationRecyclerView.setAdapter(new EmptyRecyclerViewAdapter());

            conversationRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            // Every input starts disabled; arrangeButtons enables them after the first messages
            // response unless the conversation is unapproved.
            videoCallImageButton.setEnabled(false);
            attachmentImageButton.setEnabled(false);
            menuImageButton.setEnabled(false);
            sendMessageButton.setEnabled(false);
            messageEditText.setEnabled(false);
            gifButton.setEnabled(false);
        }
    }

    /**
     * Resizes so the longer side equals its maximum while keeping the aspect ratio. For example,
     * 1440x1080 with 720x720 gives ratio 2.0 and 720x540, and 1080x1920 gives ratio about 2.67 and
     * 405x720. Squares become exactly maxWidth x maxHeight, and images smaller than the maximum
     * are enlarged too. A null bitmap returns null.
     */
    private Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {

        if (bm == null) {
            return null;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();

        Log.v("Pictures", "Width and height are " + width + "--" + height);

        if (width > height) {
            // landscape
            float ratio = (float) width / maxWidth;
            width = maxWidth;
            height = (int) (height / ratio);
        } else if (height > width) {
            // portrait
            float ratio = (float) height / maxHeight;
            height = maxHeight;
            width = (int) (width / ratio);
        } else {
            // square
            height = maxHeight;
            width = maxWidth;
        }

        Log.v("Pictures", "after scaling Width and height are " + width + "--" + height);

        bm = Bitmap.createScaledBitmap(bm, width, height, true);
        return bm;
    }

    /**
     * Opens MapViewFragment full screen with intent_case 1. When the stored user location is a
     * real number, it is passed as the starting latitude and longitude.
     */
    private void showSendLocationDialog(Context context) {

        DialogFragment mapDialogFragment = new MapViewFragment();
        Bundle args = new Bundle();
        args.putInt("intent_case", 1);

        Double userLatitude = Utils.getUserLatitude(context);
        Double userLongitude = Utils.getUserLongitude(context);

        if (userLatitude != null && userLongitude != null &&
                !userLatitude.isNaN() && !userLongitude.isNaN()) {
            args.putDouble("latitude", userLatitude);
            args.putDouble("longitude", userLongitude);
        }

        mapDialogFragment.setArguments(args);
        mapDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mapDialogFragment.show(getSupportFragmentManager(), "map_dialog");
        // Runs the pending show transaction synchronously, so getDialog returns the created dialog
        // and its send view can be looked up right away.
        getSupportFragmentManager().executePendingTransactions();

        Dialog mapDialog = mapDialogFragment.getDialog();

        final TextView sendLocationTextView = mapDialog.findViewById(R.id.sendLocationTextView);
        sendLocationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // chosenLatLng must be set and differ from (0, 0). The location goes out as
                // message type 3 with empty text and no media, and the send view is disabled to
                // block a second tap.
                if (chosenLatLng != null && !chosenLatLng.equals(new LatLng(0.0, 0.0))) {
                    sendLocationTextView.setEnabled(false);
                    mapDialogFragment.dismiss();
                    sendMessagePost(getActivity(), getContext(), conversationId, receiverUserId, "", null, 0, chosenLatLng, "", "", "", 3);
                }
            }
        });
    }

    /**
     * Previews a picked or captured bitmap full screen and sends it as a type 2 photo message once
     * confirmed. The bitmap is first limited to 720 px on its longer side by scaleBitmap.
     */
    private void showSendPhotoDialog(Context context, Bitmap bitmap) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.send_photo_options_layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        bitmap = scaleBitmap(bitmap, 720, 720);

        // A null bitmap, for example from a failed decode, ends with an error toast before any
        // dialog is shown.
        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 60, stream);

        final Bitmap finalBitmap = bitmap;

        final SimpleDraweeView photoToSendImageView = dialog.findViewById(R.id.photoToSendImageView);
        photoToSendImageView.setImageBitmap(bitmap);

        final int messageMediaLifetime = Constants.Companion.getMEDIA_IMAGE_MAX_HOURS();

        final TextView sendPhotoTextView = dialog.findViewById(R.id.sendPhotoTextView);
        sendPhotoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhotoTextView.setEnabled(false);


                // The previewed bitmap is scaled again to 480 px wide and PNG-encoded before
                // upload.
                byte[] photoByteArray = processBitmap(getContext(), finalBitmap);

                // sendMessagePost reads only its context argument, so null is passed for the
                // activity. The media lifetime is the fixed MEDIA_IMAGE_MAX_HOURS.
                sendMessagePost(null, getApplicationContext(), conversationId, receiverUserId, "", photoByteArray, messageMediaLifetime, null, "", "", "", 2);
                dialog.dismiss();
                sendPhotoTextView.setEnabled(true);
            }
        });


        dialog.show();
    }

    /**
     * Builds the overflow menu in order: finish conversation, then block or unblock depending on
     * isBlockedByMe, then a report entry that opens a second menu. Finishing, blocking and each
     * report reason ask for confirmation first.
     */
    private void createCustomOptionsMenu() {

        Context currentContext = getContext();
        final Resources menuResource = currentContext.getResources();

        ContextMenuItem finishConversationItem = new ContextMenuItem(0, menuResource.getString(R.string.finish_this_conversation), 1, new Runnable() {
            @Override
            public void run() {
                Utils.customActionDialog(getActivity(), currentContext, menuResource.getString(R.string.are_you_sure),
                        menuResource.getString(R.string.are_you_sure_finish_conversation, receiverUsername), new Runnable() {
                            @Override
                            public void run() {
                                deleteConversation();
                            }
                        });
            }
        });

        // Report user popup
        ContextMenuItem reportItem = new ContextMenuItem(0, menuResource.getString(R.string.report_user), 2, new Runnable() {
            @Override
            public void run() {
                ContextMenuItem reportAbusiveItem = new ContextMenuItem(0, menuResource.getString(R.string.report_abusive), 1, new Runnable() {
                    @Override
                    public void run() {
                        Utils.customActionDialog(getActivity(), currentContext, menuResource.getString(R.string.are_you_sure),
                                menuResource.getString(R.string.report_are_you_sure_message, receiverUsername, menuResource.getString(R.string.report_abusive)), new Runnable() {
                                    @Override
                                    public void run() {
                                        // Report reasons go to the server as codes 1, 2 and 3, for
                                        // abusive, annoying photos and fake respectively.
                                        UserActivity.reportUserPost(getActivity(), currentContext, receiverUserId, 1);
                                    }
                                });
                    }
                });

                ContextMenuItem reportAnnoyingPhotosItem = new ContextMenuItem(0, menuResource.getString(R.string.report_annoying_photos), 2, new Runnable() {
                    @Override
                    public void run() {
                        Utils.customActionDialog(getActivity(), currentContext, menuResource.getString(R.string.are_you_sure),
                                menuResource.getString(R.string.report_are_you_sure_message, receiverUsername, menuResource.getString(R.string.report_annoying_photos)), new Runnable() {
                                    @Override
                                    public void run() {
                                        UserActivity.reportUserPost(getActivity(), currentContext, receiverUserId, 2);
                                    }
                                });
                    }
                });

                ContextMenuItem reportFakeItem = new ContextMenuItem(0, menuResource.getString(R.string.report_fake), 3, new Runnable() {
                    @Override
                    public void run() {
                        Utils.customActionDialog(getActivity(), currentContext, menuResource.getString(R.string.are_you_sure),
                                menuResource.getString(R.string.report_are_you_sure_message, receiverUsername, menuResource.getString(R.string.report_fake)), new Runnable() {
                                    @Override
                                    public void run() {
                                        UserActivity.reportUserPost(getActivity(), currentContext, receiverUserId, 3);
                                    }
                                });
                    }
                });

                List<ContextMenuItem> contextReportMenuItemList = new ArrayList<ContextMenuItem>();
                contextReportMenuItemList.add(reportAbusiveItem);
                contextReportMenuItemList.add(reportAnnoyingPhotosItem);
                contextReportMenuItemList.add(reportFakeItem);

                Utils.customContextMenu(currentContext, contextReportMenuItemList);
            }
        });

        List<ContextMenuItem> contextMenuItemList = new ArrayList<ContextMenuItem>();
        contextMenuItemList.add(finishConversationItem);

        // Unblocking runs immediately, while blocking asks for confirmation.
        if (isBlockedByMe) {
            ContextMenuItem unblockItem = new ContextMenuItem(0, menuResource.getString(R.string.unblock_user), 1, new Runnable() {
                @Override
                public void run() {
                    unblockUserPost(receiverUserId);
                }
            });

            contextMenuItemList.add(unblockItem);
        } else {
            ContextMenuItem blockItem = new ContextMenuItem(0, menuResource.getString(R.string.block_user), 1, new Runnable() {
                @Override
                public void run() {
                    Utils.customActionDialog(getActivity(), currentContext, menuResource.getString(R.string.are_you_sure),
                            menuResource.getString(R.string.do_you_want_to_block_user, receiverUsername), new Runnable() {
                                @Override
                                public void run() {
                                    blockUserPost(receiverUserId);
                                }
                            });
                }
            });

            contextMenuItemList.add(blockItem);
        }

        contextMenuItemList.add(reportItem);

        Utils.customContextMenu(currentContext, contextMenuItemList);
    }

    /**
     * Uses the stored token and user id; the result arrives in blockUserReady.
     */
    public void blockUserPost(String userIdToBlock) {
        userConversationActivityPresenter.blockUser(Utils.getToken(getContext()), Utils.getUserId(getContext()), userIdToBlock);
    }

    /**
     * The result arrives in unblockUserReady, which only flips isBlockedByMe and shows a toast.
     */
    public void unblockUserPost(String userIdToUnblock) {
        userConversationActivityPresenter.unblockUser(Utils.getToken(getContext()), Utils.getUserId(getContext()), userIdToUnblock);
    }

    /**
     * Text is trimmed and blank text sends nothing. Otherwise the button is dimmed to alpha 150
     * and disabled until sendMessagePost or a send callback sets it back to 255 and enabled.
     */
    private void attemptSend() {
        String message = messageEditText.getText().toString().trim();

        if (message.length() > 0) {
            sendMessageButton.setImageAlpha(150);
            sendMessageButton.setEnabled(false);
            sendMessagePost(getActivity(), getContext(), conversationId, receiverUserId, message, null, Constants.Companion.getMEDIA_IMAGE_MAX_HOURS(), null, "", "", "", 1);
        }
    }

    /**
     * Starts a loop that posts itself again every delay milliseconds and re-notifies the adapter
     * once one exists and hasAdapterBeenSet is true. The previous handler's callback is removed
     * first, so a restart does not leave two loops running.
     */
    @Override
    protected void onStart() {
        if (getContext() != null) {
            if (refreshHandler != null) {
                refreshHandler.removeCallbacks(runnable);
            }
            refreshHandler = new Handler();
            refreshHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mAdapter != null && hasAdapterBeenSet) {
                        mAdapter.notifyDataSetChanged();
                    }
                    runnable = this;
                    refreshHandler.postDelayed(runnable, delay);
                }
            }, delay);

        }
        super.onStart();
    }

    /**
     * On teardown, closes the socket, syncs the conversation list from the last shown message,
     * cancels pending requests, updates the read date and detaches the adapter.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (getContext() != null) {
            // Closing the socket and removing both listeners stops events reaching this finished
            // instance.
            mSocket.disconnect();
            mSocket.off("connect", onConnect);
            mSocket.off("new message", onNewMessage);

            // The conversation list entry is refreshed from the last message only when something
            // changed and at least one message is loaded.
            if (conversationShouldBeUpdated && mAdapter != null && mAdapter.messagesList.size() > 0) {

                boolean anyErrors = false;

                if (receiverUserId != null) {
                    if (receiverUserId.equals("") || receiverUserId.equals("null")) {
                        anyErrors = true;
                    } else {
                        try {
                            // Looks the entry up in ConversationAdapter's static list. If it is
                            // missing, a new one is built from the receiver fields, inserted at
                            // the top and the list sorted by date, so it appears in date order.
                            UserConversation conversation = ConversationAdapter.getConversationByReceiverId(Integer.parseInt(receiverUserId));

                            boolean conversationExistsInAdapter = true;

                            if (conversation == null) {
                                conversationExistsInAdapter = false;
                            }

                            if (!conversationExistsInAdapter) {
                                conversation = new UserConversation();
                                conversation.setUserId(receiverUserId);
                                conversation.setUsername(receiverUsername);
                                conversation.setProfilePhotoURL(receiverProfilePhotoURL);
                            }

                            Message lastMessage = mAdapter.messagesList.get(mAdapter.messagesList.size() - 1);

                            conversation.setSenderUserId(lastMessage.getUserId());
                            conversation.setLastMessage(lastMessage.getMessage());
                            conversation.setDate(lastMessage.getDate());
                            // Messages added on this screen carry their own time-zone difference;
                            // the rest use the adapter's difference to the server.
                            if (lastMessage.isHasCustomTimeZone()) {
                                conversation.setCustomTimeZoneDifference(lastMessage.getCustomTimeZoneDifference());
                            } else {
                                conversation.setCustomTimeZoneDifference(mAdapter.timeZoneDifferenceBetweenServer);
                            }
                            conversation.setHasCustomTimeZoneDifference(true);
                            conversation.setMessageType(lastMessage.getMessageType());
                            // This screen has shown every message, so the entry is marked as
                            // having no new messages.
                            conversation.setHasNewMessages(false);

                            if (!conversationExistsInAdapter) {
                                ConversationAdapter.conversationsList.add(0, conversation);
                                ConversationAdapter.sortConversationsByDate();
                            }

                            // Asks the conversation list to redraw from the updated shared list.
                            EventBus.getDefault().post(new MessageEvent(Constants.Companion.getEVENT_BUS_JUST_RELOAD_CONVERSATIONS()));

                        } catch (NumberFormatException e) {
                            Log.e("Error", e.getMessage());
                        }

                    }
                } else {
                    anyErrors = true;
                }

                if (anyErrors) {
                    Log.e("Error", "UserConversation Activity onDestroy, there are some errors");
                }
            }
            // Pending REST requests tied to this activity's context are cancelled before the
            // read-date update is issued.
            RestService.cancelRequestsWithContext(getContext());

            // The read date is updated only when this user has not blocked the receiver.
            if (!isBlockedByMe) {
                updateConversationReadDatePost();
            }

            if (conversationRecyclerView != null) {
                // Detaching the adapter releases the RecyclerView's hold on it and its item views.
                conversationRecyclerView.setAdapter(null);
            }
        }

        System.gc();
    }

    /**
     * Appends the message when positionToSet is -1, or replaces the row at positionToSet, then
     * scrolls to the end. A replacement is skipped when the index is past the list; with 5 rows
     * only indexes 0 to 4 apply. The message is stamped with Utils.getNowAsFormatted and a custom
     * time-zone difference of 0, and conversationShouldBeUpdated becomes true so onDestroy syncs
     * the list.
     */
    public void addMessage(Context context, String username, String message, String messageMediaURL, byte[] messageMediaByteArray,
                           int messageMediaLifetime, LatLng latLng, String gifUrl, String gifOriginalURL, String gifOriginalMp4URL,
                           int messageType, String senderUserId, String date, String profilePhotoURL,
                           boolean isFromMe, boolean isDateVisible, String messageSystemTimeZone, int positionToSet) {

        String formattedDate = Utils.getNowAsFormatted();
        int timeZoneDifference = 0;

        Message messageObject = new Message(username, message, messageMediaURL, messageMediaByteArray, messageMediaLifetime,
                latLng, gifUrl, gifOriginalURL, gifOriginalMp4URL, messageType, senderUserId, formattedDate, profilePhotoURL, false);
        messageObject.setHasCustomTimeZone(true);
        messageObject.setCustomTimeZoneDifference(timeZoneDifference);

        if (mAdapter != null) {
            if (mAdapter.messagesList != null) {
                if (positionToSet == -1) {
                    mAdapter.messagesList.add(messageObject);
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (mAdapter.messagesList.size() >= positionToSet + 1) {
                        mAdapter.messagesList.set(positionToSet, messageObject);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                conversationRecyclerView.scrollToPosition(mAdapter.messagesList.size() - 1);
            } else {
                Log.e("NULL", "CONVERSATION MESSAGE LIST");
            }
        } else {
            Log.e("NULL", "CONVERSATION ADAPTER");
        }

        conversationShouldBeUpdated = true;
    }

    /**
     * Enables or disables every input together: call, attach, menu, send, text field and GIF.
     */
    private void arrangeButtons(boolean enabled) {
        videoCallImageButton.setEnabled(enabled);
        attachmentImageButton.setEnabled(enabled);
        menuImageButton.setEnabled(enabled);
        sendMessageButton.setEnabled(enabled);
        messageEditText.setEnabled(enabled);
        gifButton.setEnabled(enabled);
    }

    /**
     * Applies a messages response: header, intro for empty conversations, new adapter, approval
     * state and block flag. An unsuccessful status goes to handleFailure, and in every case the
     * loading bar fades out if it is still visible.
     */
    @Override
    public void getMessagesReady(MessagesResponse messagesResponse) {
        if (messagesResponse.isStatus()) {

            // When the receiver has blocked this user, the conversation is removed from the shared
            // list, the list is flagged for reload and the screen finishes.
            if (messagesResponse.isHasBlockedMe()) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_connection_with_user_anymore), Toast.LENGTH_SHORT).show();
                ConversationAdapter.deleteConversationByReceiverUserId(receiverUserId);
                ConversationsFragment.setShouldReloadConversations(true);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            conversationId = messagesResponse.getConversationId();
            matchedWithReceiver = messagesResponse.isMatch();
            List<Message> messages = messagesResponse.getMessages();

            // If the newest message's date equals lastMessageDateString, nothing is rebuilt and
            // the adapter is only notified.
            if (messages.size() > 0 && messages.get(messages.size() - 1).getDate().equals(lastMessageDateString)) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                Log.d("NO NEW MESSAGES", "RETURNED");
                return;
            }

            systemTimeZone = messagesResponse.getSystemTimeZone();
            // Offset between the device and server time zones, handed to the adapter for showing
            // message dates.
            int timeZoneDifference = Utils.timeZoneDifferenceBetween(systemTimeZone);

            User receiverUser = messagesResponse.getReceiverUser();

            // The header photo is reloaded only when the server URL differs from the one already
            // stored; a null URL shows the no_photo drawable.
            if (receiverUser.getProfilePhotoURL() != null) {
                if (!receiverUser.getProfilePhotoURL().equals(receiverProfilePhotoURL)) {
                    Picasso.with(getContext())
                            .load("http://media.example/app/" + receiverUser.getProfilePhotoURL())
                            .fit()
                            .transform(new CircleTransform())
                            .into(receiverUserProfilePhotoImageView);
                }
            } else {
                Picasso.with(getContext())
                        .load(R.drawable.no_photo)
                        .fit()
                        .transform(new CircleTransform())
                        .into(receiverUserProfilePhotoImageView);
            }

            // Server values replace the intent extras, so later menu texts and push notifications
            // use the current name and token.
            receiverProfilePhotoURL = receiverUser.getProfilePhotoURL();
            receiverUsername = receiverUser.getUsername();
            receiverFirebaseToken = receiverUser.getFirebaseToken();

            if (!receiverUserUsernameTextView.getText().equals(receiverUsername)) { //Update only if UI has not been updated yet
                receiverUserUsernameTextView.setText(receiverUsername);
            }

            // An empty conversation shows the intro layout with a large circular receiver photo.
            if (messages.size() <= 0) {

                if (receiverProfilePhotoURL != null) {
                    Picasso.with(getContext())
                            .load("http://media.example/app/" + receiverProfilePhotoURL)
                            .transform(new CircleTransform())
                            .into(userProfilePhotoBigCircleImageView);
                } else {
                    Picasso.with(getContext())
                            .load(R.drawable.no_photo)
                            .resize(700, 700)
                            .transform(new CircleTransform())
                            .into(userProfilePhotoBigCircleImageView);
                }

                Utils.fadeAnimation(newConversationRelLay, 0f, 1f, 150, View.VISIBLE);
            }

            //Creates and set the adapter
            mAdapter = new MessageAdapter(getActivity(), messages, receiverUser, timeZoneDifference, getContext());
            // The adapter is attached once onResume has set hasAdapterBeenSet; otherwise it is
            // only notified.
            if (hasAdapterBeenSet) {
                conversationRecyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }

            // An approved value of 0 shows the not-approved banner and keeps the inputs disabled;
            // any other value enables them.
            if (messagesResponse.getApproved() == 0) {
                conversationNotApprovedView.setVisibility(View.VISIBLE);
                arrangeButtons(false);
            } else {
                arrangeButtons(true);
            }

            isBlockedByMe = messagesResponse.isBlockedByMe();
        } else {
            messagesResponse.handleFailure(getActivity());
        }

        if (loadingProgressBar.getVisibility() == View.VISIBLE) {
            Utils.fadeAnimation(loadingProgressBar, 1f, 0f, 150, View.GONE);
        }
    }

    /**
     * A failed history load closes the screen after an error toast.
     */
    @Override
    public void getMessagesFailed() {
        Toast.makeText(getContext(), getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
        finish();

        if (loadingProgressBar.getVisibility() == View.VISIBLE) {
            Utils.fadeAnimation(loadingProgressBar, 1f, 0f, 150, View.GONE);
        }
    }

    /**
     * Needs the presenter, which exists only on the non-restored path of onCreate; without it the
     * call is skipped.
     */
    public void getMessagesPost() {
        if (getActivity() != null && getContext() != null && userConversationActivityPresenter != null) {
            userConversationActivityPresenter.getMessages(Utils.getToken(getContext()), Utils.getUserId(getContext()), receiverUserId, conversationId);
        }
    }

    /**
     * After the normal back handling, starts HomeActivity when its static isAlive flag is false,
     * so going back still leads to the home screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!HomeActivity.isAlive) {
            Intent intent = new Intent(getContext(), HomeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * On success, relays the confirmed message to the receiver over the socket and by push
     * notification. For photos it also swaps the uploading row at messagePositionInMessageList for
     * one carrying the server URL. On failure, status 401 and 409 close the screen, 500 logs out,
     * and anything else marks the row as failed. The send button ends fully opaque and enabled on
     * every path.
     */
    @Override
    public void sendMessageReady(SendMessageResponse sendMessageResponse, Message sentMessage, int messagePositionInMessageList) {
        if (sendMessageResponse.isStatus()) {

            String profilePhotoURL = Utils.getProfilePhotoURL(getContext());

            if (newConversationRelLay.getVisibility() == View.VISIBLE) {
                Utils.fadeAnimation(newConversationRelLay, 1f, 0f, 150, View.GONE);
            }

            String messageMediaURL = "";

            // A non-empty media URL means the server stored an uploaded image; otherwise an empty
            // string is sent.
            if (sendMessageResponse.getMessageData().getMediaImageURL() != null && sendMessageResponse.getMessageData().getMediaImageURL().length() > 0) { //IF MADE AN IMAGE MESSAGE
                messageMediaURL = sendMessageResponse.getMessageData().getMediaImageURL();
            }

            String date = Utils.getNowAsFormatted();

            // The keys mirror those onNewMessage parses on the receiving device; receiverUserId is
            // written as the string id, and the date is the current local time.
            JSONObject data = new JSONObject();
            try {
                data.put("message", sentMessage.getMessage());
                data.put("message_media_url", messageMediaURL);
                data.put("message_media_lifetime", sentMessage.getMediaLifetime());
                data.put("latitude", sentMessage.getLatitude());
                data.put("longitude", sentMessage.getLongitude());
                if (sentMessage.getGifURL() != null) {
                    data.put("gif_url", sentMessage.getGifURL());
                    data.put("gif_original_url", sentMessage.getGifOriginalURL());
                    data.put("gif_original_mp4_url", sentMessage.getGifOriginalMp4URL());
                }
                data.put("senderUserId", Utils.getUserId(getContext()));
                data.put("senderUsername", Utils.getUsername(getContext()));
                data.put("receiverUserId", receiverUserId);
                data.put("date", date);
                data.put("system_time_zone", Utils.appTimeZone());
                data.put("profile_photo_url", profilePhotoURL);
                data.put("message_type", sentMessage.getMessageType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSocket.emit("new message", data);

            // Only photo messages replace their row here; text, location and other rows were
            // already added in final form by sendMessagePost.
            if (sentMessage.getMediaImageByteArray() != null) {

                LatLng latLng = null;
                if (sentMessage.getLatitude() != null && sentMessage.getLongitude() != null) {
                    latLng = new LatLng(sentMessage.getLatitude(), sentMessage.getLongitude());
                }

                addMessage(getContext(), Utils.getUsername(getContext()), sentMessage.getMessage(), messageMediaURL, sentMessage.getMediaImageByteArray(), Constants.Companion.getMEDIA_IMAGE_MAX_HOURS(),
                        latLng, sentMessage.getGifURL(), sentMessage.getGifOriginalURL(), sentMessage.getGifOriginalMp4URL(), sentMessage.getMessageType(),
                        Integer.toString(Utils.getUserId(getContext())), date, profilePhotoURL, true, true, systemTimeZone, messagePositionInMessageList);
                sendMessageButton.setImageAlpha(255); //full opaque
                sendMessageButton.setEnabled(true);
            }

            //Send the notification to the other user, so he can see the new message without having to prompt for new messages
            MyFirebaseMessagingService.emitNewMessage(receiverFirebaseToken, receiverUserId, Integer.toString(Utils.getUserId(getContext())), Utils.getUsername(getContext()), profilePhotoURL, sentMessage.getMessage(), sentMessage.getMessageType());
        } else {
            if (sendMessageResponse.getStatusCode() == 401) { //Not matched with user, so can't send messages
                Toast.makeText(getApplicationContext(), getString(R.string.not_matched_with_user), Toast.LENGTH_SHORT).show();
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else if (sendMessageResponse.getStatusCode() == 409) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_connection_with_user_anymore), Toast.LENGTH_SHORT).show();
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else if (sendMessageResponse.getStatusCode() == 500) {
                // 500 is treated as an invalid token and logs the user out.
                Toast.makeText(getApplicationContext(), getString(R.string.token_invalid), Toast.LENGTH_SHORT).show();
                UserActivity.logOutPost(getActivity(), getContext(), Utils.getToken(getContext()), Utils.getUserId(getContext()), null);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
                setMessageFailed(messagePositionInMessageList);
                Log.e("Error", sendMessageResponse.getMessage());
            }
            sendMessageButton.setImageAlpha(255); //full opaque
            sendMessageButton.setEnabled(true);
        }
        sendMessageButton.setImageAlpha(255); //full opaque
        sendMessageButton.setEnabled(true);
    }

    /**
     * Called when the request itself fails: the row at that index is flagged failed and the send
     * button restored.
     */
    @Override
    public void sendMessageFailed(int messagePositionInMessageList) {
        setMessageFailed(messagePositionInMessageList);
        sendMessageButton.setImageAlpha(255); //full opaque
        sendMessageButton.setEnabled(true);
    }

    /**
     * Success closes the screen and posts sticky EventBus events, so list screens that register
     * later still receive the refresh. The matches list is refreshed only when the two users were
     * matched.
     */
    @Override
    public void blockUserReady(BaseResponse baseResponse) {

        if (baseResponse.isStatus()) {
            isBlockedByMe = true;
            if (getActivity() != null) {
                getActivity().finish();
            }
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.blocked_user_message), Toast.LENGTH_SHORT).show();
            EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_CONVERSATIONS_CODE()));
            if (matchedWithReceiver) {
                EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_MATCHES_CODE()));
            }
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void unblockUserReady(BaseResponse baseResponse) {

        if (baseResponse.isStatus()) {
            isBlockedByMe = false;
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.unblocked_user_message), Toast.LENGTH_SHORT).show();
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    /**
     * Without a network it only shows a toast and restores the send button. Otherwise it records
     * the current list size as the new row's index, appends the row and calls the presenter with
     * that index so the callbacks update the same row. With 7 messages, for example, the new row
     * lands at index 7. Rows without media bytes clear the text field and show their content at
     * once; photo rows show the bytes with the media URL set to uploading.
     */
    public void sendMessagePost(Activity activity, Context context, String conversationId, String receiverUserId, String message,
                                byte[] mediaByteArray, int messageMediaLifetime, LatLng latLng, String gifURL, String gifOriginalURL, String gifOriginalMp4URL, int messageType) {
        if (!Utils.isNetworkAvailable(context)) {
            if (noConnectionToast != null) {

                noConnectionToast.cancel();
            }
            noConnectionToast = Toast.makeText(context, context.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT);
            noConnectionToast.show();
            sendMessageButton.setImageAlpha(255); //full opaque
            sendMessageButton.setEnabled(true);
            Log.e("Connection", "Failed");
        } else {

            int messagePositionInMessageList = mAdapter.messagesList.size();

            // Local device time formatted as yyyy-MM-dd HH:mm:ss is passed as the message date.
            Calendar c = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String date = simpleDateFormat.format(c.getTime());

            String profilePhotoURL = Utils.getProfilePhotoURL(getContext());

            if (mediaByteArray == null) {

                messageEditText.setText("");

                addMessage(context, Utils.getUsername(context), message, "", null, messageMediaLifetime, latLng, gifURL, gifOriginalURL,
                        gifOriginalMp4URL, messageType, Integer.toString(Utils.getUserId(context)), date, profilePhotoURL, true, true, systemTimeZone, -1);

                sendMessageButton.setImageAlpha(255); //full opaque
                sendMessageButton.setEnabled(true);

            } else {

                addMessage(context, Utils.getUsername(context), "", "uploading", mediaByteArray, messageMediaLifetime, latLng, gifURL,
                        gifOriginalURL, gifOriginalMp4URL, messageType, Integer.toString(Utils.getUserId(context)), date, profilePhotoURL, true, true, systemTimeZone, -1);

            }

            userConversationActivityPresenter.sendMessage(Utils.getToken(getContext()), Utils.getUserId(getContext()),
                    conversationId, receiverUserId, message, mediaByteArray, messageMediaLifetime, latLng, gifURL, gifOriginalURL, gifOriginalMp4URL, messageType,
                    messagePositionInMessageList);
        }
    }

    /**
     * Indexes past the end are ignored, because size must be at least position + 1; with 5 rows
     * only indexes 0 to 4 are marked.
     */
    public void setMessageFailed(int messagePositionInMessageList) {
        if (mAdapter.messagesList.size() >= messagePositionInMessageList + 1) {
            mAdapter.messagesList.get(messagePositionInMessageList).setFailed(true);

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On Android 6.0 and later, a missing camera permission is requested and the method returns;
     * onRequestPermissionsResult calls it again once the permission is granted. The camera app
     * writes the full-size photo to a temp file shared through FileProvider, and onActivityResult
     * reads that path.
     */
    private void dispatchTakePictureIntent() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST);

                return;
            }
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app can handle the capture intent, and then nothing
        // happens.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getContext(), getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.talnofen.vanilla.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Reports whether READ_EXTERNAL_STORAGE is granted; it is limited to API 23 and later because
     * it calls the activity's checkSelfPermission.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean isReadStorageAllowed() {
        //Getting the permission status
        int result = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        //If permission is granted returning true
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;

        return false;
    }

    /**
     * Offers location, camera and gallery. The gallery choice returns through onActivityResult
     * with EditUserActivity.REQUEST_GALLERY_IMAGE.
     */
    private void showAttachMenu() {

        Resources menuResource = getContext().getResources();

        ContextMenuItem sendLocationItem = new ContextMenuItem(R.drawable.ic_location, getString(R.string.send_location_menu_item), 3, new Runnable() {
            @Override
            public void run() {
                showSendLocationDialog(getContext());
            }
        });

        ContextMenuItem takePhotoItem = new ContextMenuItem(R.drawable.ic_camera, getString(R.string.take_a_photo), 1, new Runnable() {
            @Override
            public void run() {
                dispatchTakePictureIntent();
            }
        });

        ContextMenuItem chooseFromGalleryItem = new ContextMenuItem(R.drawable.ic_gallery, getString(R.string.choose_from_gallery), 2, new Runnable() {
            @Override
            public void run() {
                Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getIntent.setType("image/*");
                Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.choose_a_photo));
                startActivityForResult(chooserIntent, EditUserActivity.REQUEST_GALLERY_IMAGE);
            }
        });

        List<ContextMenuItem> contextMenuItemList = new ArrayList<ContextMenuItem>();
        contextMenuItemList.add(sendLocationItem);
        contextMenuItemList.add(takePhotoItem);
        contextMenuItemList.add(chooseFromGalleryItem);

        Utils.customContextMenu(getContext(), contextMenuItemList);
    }

    private void pickImageFromGallery() {
    }

    /**
     * Writes the bitmap as PNG to the app-private file bitmap.png, overwriting any earlier one,
     * and then recycles it, so the caller must not draw it afterwards. A null bitmap leaves an
     * empty file. Errors are printed and swallowed.
     */
    public static void processBitmapForCropping(Activity activity, Context context, Bitmap bitmap, int resultCode) {
        try {
            String bitmapFile = "bitmap.png";
            try (FileOutputStream fos = activity.openFileOutput(bitmapFile, Context.MODE_PRIVATE)) {
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales to 480 px wide while keeping the aspect ratio and returns the PNG bytes. For example,
     * 1200x900 gives ratio 1.33 and 480x360. Any exception yields an empty array instead of
     * throwing.
     */
    public static byte[] processBitmap(Context context, Bitmap bitmap) {
        ByteArrayOutputStream stream;
        byte[] byteArray = new byte[0];
        try {
            float aspectRatio = bitmap.getWidth() /
                    (float) bitmap.getHeight();
            int width = 480;
            int height = Math.round(width / aspectRatio);

            bitmap = Bitmap.createScaledBitmap(
                    bitmap, width, height, false);
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();

        } catch (Exception e) {
            Log.e("ERROR", "ERROR");
        }

        return byteArray;
    }

    /**
     * Creates a new .jpg in the app's external Pictures directory, named from the user id, _JPEG_
     * and a yyyyMMdd_HHmmss stamp. createTempFile adds a random part, which guarantees a fresh
     * file, and the path is kept in mCurrentPhotoPath for onActivityResult.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = Utils.getUserId(getContext()) + "_JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns a new bitmap rotated clockwise by angle degrees. A rotation of 90 or 270 swaps the
     * dimensions, so 4000x3000 becomes 3000x4000.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Handles three sources. Gallery picks are decoded and previewed. Request code 2 delivers
     * already encoded bytes in the result extra, which are sent directly as a photo. Camera
     * captures are decoded from mCurrentPhotoPath, turned upright from their EXIF data and
     * previewed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EditUserActivity.REQUEST_GALLERY_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {

            Uri uri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                showSendPhotoDialog(getContext(), bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (requestCode == 2 && resultCode == RESULT_OK) {

            byte[] photoByteArray = new byte[0];
            if (data != null) {
                photoByteArray = data.getByteArrayExtra("result");
            }

            sendMessagePost(null, getApplicationContext(), conversationId, receiverUserId, "", photoByteArray, Constants.Companion.getMEDIA_IMAGE_MAX_HOURS(), null, "", "", "", 2);

        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {

            // The capture is decoded at full size; showSendPhotoDialog scales it down after
            // rotation.
            Bitmap imageBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
            ExifInterface ei = null;
            try {
                ei = new ExifInterface(mCurrentPhotoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int orientation = ExifInterface.ORIENTATION_UNDEFINED;
            if (ei != null) {
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);

                // EXIF orientation records how the camera stored the pixels. Rotating by 90, 180
                // or 270 makes the preview upright, while mirrored orientations fall to default
                // and stay unchanged.
                switch (orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        imageBitmap = rotateImage(imageBitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        imageBitmap = rotateImage(imageBitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        imageBitmap = rotateImage(imageBitmap, 270);
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
            }

            showSendPhotoDialog(getContext(), imageBitmap);

            // The temp photo is deleted after the preview, since the bitmap is already in memory.
            // If the file still exists, deleting its canonical path and then deleteFile by name
            // are tried in turn.
            if (mCurrentPhotoPath != null) {
                File file = new File(mCurrentPhotoPath);
                if (file.exists()) {
                    Log.e("EXISTS", "FILE");
                }
                file.delete();
                if (file.exists()) {
                    try {
                        file.getCanonicalFile().delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (file.exists()) {
                        getApplicationContext().deleteFile(file.getName());
                    }
                }
            }
        }
    }

    /**
     * Retries the capture once the camera permission is granted; a denial or an empty result array
     * shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                Toast.makeText(getContext(), getString(R.string.permission_needed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tells the server the conversation has been read up to now; onDestroy calls it unless this
     * user blocked the receiver.
     */
    public void updateConversationReadDatePost() {
        if (getApplicationContext() != null && userConversationActivityPresenter != null) {
            userConversationActivityPresenter.updateConversationReadDate(Utils.getToken(getApplicationContext()), Utils.getUserId(getApplicationContext()), receiverUserId, conversationId);
        }
        Log.d("SUCCESSFUL", "Messages received");
    }

    @Override
    public void updateConversationReadDateReady(BaseResponse baseResponse) {
        if (baseResponse.isStatus()) {
            Log.i("Successful", "Updated conversation read date successfully");
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    /**
     * Called after the finish-conversation confirmation. deleteConversationReady then closes the
     * screen and removes the entry from the shared list.
     */
    public void deleteConversation() {
        userConversationActivityPresenter.deleteConversation(Utils.getToken(getApplicationContext()), Utils.getUserId(getApplicationContext()), receiverUserId, conversationId);
    }

    @Override
    public void deleteConversationReady(BaseResponse baseResponse) {
        if (baseResponse.isStatus()) {
            finish();
            ConversationAdapter.deleteConversationByReceiverUserId(receiverUserId);
            ConversationsFragment.setShouldReloadConversations(true);
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    /**
     * Queries the Giphy search endpoint for the keyword, or trending when getTrending is true, and
     * fills gifRecyclerView as a two-column staggered grid. Each item keeps the downsampled
     * fixed-width rendition for the grid and the original rendition for sending, and only the
     * original's mp4 is read. A meta status other than 200 shows an error toast; transport
     * failures are only logged.
     */
    public static void giphySearch(Activity activity, final Context context, String keyword, boolean getTrending,
                                   final RecyclerView gifRecyclerView, final Dialog gifDialog) {

        String API_KEY = Constants.Companion.getGIPHY_API_KEY();
        String url;
        if (!getTrending) {
            url = "http://api.giphy.com/v1/gifs/search?q=" + Uri.encode(keyword) + "&api_key=" + API_KEY;
        } else {
            url = "http://api.giphy.com/v1/gifs/trending?api_key=" + API_KEY;
        }

        RequestParams params = new RequestParams();

        RestService.getWithoutBaseURL(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    int status = response.getJSONObject("meta").getInt("status");

                    if (status == 200) {

                        // The grid is cleared before parsing, so old results disappear while the
                        // new list is built.
                        gifRecyclerView.setAdapter(new EmptyRecyclerViewAdapter());

                        List<Giphy> giphyList = new ArrayList<>();

                        for (int i = 0; i < response.optJSONArray("data").length(); i++) {
                            JSONObject giphyJSON = response.getJSONArray("data").optJSONObject(i);

                            // Null entries in the data array are skipped.
                            if (giphyJSON != null) {
                                JSONObject fixedGiphy = giphyJSON.optJSONObject("images").optJSONObject("fixed_width_downsampled");
                                JSONObject originalGiphy = giphyJSON.optJSONObject("images").optJSONObject("original");
                                String url = fixedGiphy.optString("url");
                                String mp4 = "";
                                int width = fixedGiphy.optInt("width");
                                int height = fixedGiphy.optInt("height");
                                String originalUrl = originalGiphy.optString("url");
                                String originalMp4 = originalGiphy.optString("mp4");
                                int originalWidth = originalGiphy.optInt("width");
                                int originalHeight = originalGiphy.optInt("height");

                                Giphy giphy = new Giphy(url, originalUrl, mp4, originalMp4, width, height, originalWidth, originalHeight);
                                giphyList.add(giphy);
                            }
                        }

                        // Set up the adapter
                        GiphyAdapter giphyAdapter = new GiphyAdapter(giphyList, activity, context, gifDialog);
                        gifRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                        gifRecyclerView.setAdapter(giphyAdapter);
                        giphyAdapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject e) {

                if (e != null) {
                    Log.e("ERROR", e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable t) {
                Log.e("ERROR", s);
            }
        });
    }

    /**
     * Shows the full-screen GIF picker and loads trending GIFs at once; a search replaces them.
     * GiphyAdapter receives gifDialog, and dismissing the dialog enables gifButton again through
     * the listener below.
     */
    public void showGifContainer(final Activity activity, final Context context) {

        LayoutInflater li = LayoutInflater.from(context);
        final View view = li.inflate(R.layout.gif_layout, null);
        final RecyclerView gifRecyclerView = view.findViewById(R.id.gifRecyclerView);
        gifRecyclerView.setAdapter(new EmptyRecyclerViewAdapter());
        final EditText gifSearchEditText = view.findViewById(R.id.gifSearchEditText);

        final Dialog gifDialog = new Dialog(context);
        gifDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        gifDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        gifDialog.setContentView(view);
        gifDialog.setCanceledOnTouchOutside(false);
        gifDialog.setCancelable(true);

        ImageButton gifSearchImageButton = view.findViewById(R.id.gifSearchImageButton);
        gifSearchImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyword is trimmed and spaces become +; an empty keyword does nothing.
                String keyword = gifSearchEditText.getText().toString().trim().replace(" ", "+");
                if (keyword.length() > 0) {
                    giphySearch(activity, context, keyword, false, gifRecyclerView, gifDialog);
                    Utils.hideKeyboard(activity, view);
                }
            }
        });

        final RelativeLayout gifPreviewRelLay = view.findViewById(R.id.gifPreviewRelLay);
        final ImageView gifPreviewImageView = view.findViewById(R.id.gifPreviewImageView);

        RelativeLayout gifCancelButton = view.findViewById(R.id.gifCancelButton);
        gifCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides an open preview and clears its image.
                if (gifPreviewRelLay.getVisibility() == View.VISIBLE) {
                    Utils.fadeAnimation(gifPreviewRelLay, 1f, 0f, 150, View.GONE);
                    gifPreviewImageView.setImageResource(android.R.color.transparent);
                }
            }
        });

        gifDialog.show();

        gifDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                gifButton.setEnabled(true);
            }
        });

        // Stretches the shown dialog's window to match the screen in both directions.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = gifDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full screen
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        giphySearch(activity, context, "", true, gifRecyclerView, gifDialog);
    }

    /**
     * Shows a GIF URL full screen through Glide. The progress bar hides when the GIF is ready, or
     * fades out with an error toast when loading fails. Returning false lets Glide go on with its
     * usual handling of the result or error.
     */
    public void previewGif(final Activity activity, final Context context, String gifURL) {

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.preview_gif_layout, null);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        final ImageView gifPreviewImageView = view.findViewById(R.id.gifPreviewImageView);

        try {

            Glide.with(context).
                    asGif().
                    load(gifURL).
                    listener(new RequestListener<GifDrawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {

                            Utils.fadeAnimation(progressBar, 1f, 0f, 150, View.GONE);
                            Toast.makeText(context, context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();

                            return false;
                        }



                        @Override
                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {

                            progressBar.setVisibility(View.GONE);

                            return false;
                        }
                    }).into(gifPreviewImageView);
        } catch (Exception e) {
            Log.e("Error GIF", e.getMessage());
        }

        final Dialog previewDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        previewDialog.setContentView(view);
        previewDialog.setCanceledOnTouchOutside(false);
        previewDialog.setCancelable(true);

        previewDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = previewDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full screen
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Adds the session token and user id to the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("token", Utils.getToken(getContext()));
        savedInstanceState.putInt("userId", Utils.getUserId(getContext()));

        Log.d("SAVE INSTANCE STATE", "WORKED");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.d("ON RESTORE INSTANCE", "WORKED");
    }

    /**
     * Both helpers return this activity itself.
     */
    private Activity getActivity() { //return the activity
        return this;
    }

    private Context getContext() { //returns the context
        return this;
    }
}
