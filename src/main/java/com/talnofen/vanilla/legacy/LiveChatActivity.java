/*
 * Shows a live chat screen: a presenter loads the message history into a RecyclerView, and a
 * Socket.IO connection pushes new messages into the same adapter while the activity is visible.
 * onResume registers the socket listener, connects and requests the history; onStop disconnects
 * and removes the listener. Sending goes through the presenter first, and only after the server
 * reports success is the message emitted on the socket and added locally. Two flags coordinate
 * these paths: a history request is refused while another is running, and socket messages are
 * ignored until a history load has set an adapter.
 */
package com.talnofen.vanilla.legacy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.adapters.LiveChatAdapter;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.BlockedUser;
import com.talnofen.vanilla.models.LiveChatMessage;
import com.talnofen.vanilla.models.LiveChatMessagesResponse;
import com.talnofen.vanilla.presenters.LiveChatPresenter;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the presenter's listener, so load and send results arrive in the callback methods below.
 */
public class LiveChatActivity extends AppCompatActivity implements LiveChatPresenter.LiveChatPresenterListener {

    @BindView(R.id.liveChatSwipeRefreshLayout)
    SwipeRefreshLayout liveChatSwipeRefreshLayout;
    @BindView(R.id.liveChatRecyclerView)
    RecyclerView liveChatRecyclerView;
    @BindView(R.id.messageEditText)
    EditText messageEditText;
    @BindView(R.id.sendMessageButton)
    ImageButton sendMessageButton;
    @BindView(R.id.loadingProgressBar)
    ProgressBar loadingProgressBar;

    /**
     * Set just before the presenter is asked for history; only liveChatMessagesReady and
     * liveChatMessagesFailed reset it.
     */
    boolean isLiveChatLoading = false;
    /**
     * Becomes true only after a successful history load; the socket listener ignores incoming
     * messages until then.
     */
    boolean loadedLiveChat = false;

    private LiveChatPresenter liveChatPresenter;
    /**
     * Replaced by the list from each successful history response; the socket listener skips
     * messages whose user_id matches an entry, and its null check allows a response without this
     * list.
     */
    List<BlockedUser> blockedUsersList;

    //SOCKET.IO
    private static Socket mSocket;
    {
        // Runs in the instance initializer, so each new activity instance replaces the shared
        // static socket; a malformed URI only logs and leaves the previous value in place (null on
        // first creation).
        try {
            mSocket = IO.socket("http://livechat-server.example:8080/");
        } catch (URISyntaxException e) {
            Log.e("socket error", e.getMessage());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply the configured font to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Sets the default font before setContentView inflates the layout, so the inflated views
        // pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                .setFontAttrId(R.attr.fontPath)
                .build());

        setContentView(R.layout.activity_live_chat);
        // Fills the @BindView fields and the close-button click through the generated binding; it
        // must come before any use of those views below.
        ButterKnife.bind(this);

        liveChatPresenter = new LiveChatPresenter(getContext(), this);

        blockedUsersList = new ArrayList<>();

        loadedLiveChat = false;

        liveChatSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        liveChatSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh passes true, so a missing network is reported with a toast
                // instead of sending a request.
                getLiveChatMessages(true);
            }
        });

        liveChatRecyclerView.setItemAnimator(new DefaultItemAnimator());

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input is ignored; the trimmed text is sent as message type 1,
                // and the field is cleared at once, before the server answers.
                if (messageEditText.getText().toString().trim().length() > 0) {
                    sendLiveChatMessage(messageEditText.getText().toString().trim(), 1);
                    messageEditText.setText("");
                    messageEditText.clearFocus();
                    Utils.hideKeyboard(getActivity());
                }
            }
        });
    }

    /* GET LIVE CHAT MESSAGES */

    public void getLiveChatMessages(boolean isRefreshing) {
        // A request already in flight wins: this call only stops the refresh spinner and makes no
        // second request.
        if (isLiveChatLoading) {
            liveChatSwipeRefreshLayout.setRefreshing(false);
        }
        else {
            // The network check applies only to user refreshes; the onResume load passes false and
            // goes to the presenter unless one is already loading.
            if (isRefreshing && !Utils.isNetworkAvailable(getContext())) {
                liveChatSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
            else {
                isLiveChatLoading = true;
                liveChatPresenter.getLiveChatMessages();
            }
        }
    }

    @Override
    public void liveChatMessagesReady(LiveChatMessagesResponse liveChatMessagesResponse) {
        // The spinner and the initial progress bar are hidden whether or not the response reports
        // success.
        liveChatSwipeRefreshLayout.setRefreshing(false);
        loadingProgressBar.setVisibility(View.GONE);

        if (liveChatMessagesResponse.isStatus()) {

            //Get Blocked Users
            blockedUsersList = new ArrayList<>();
            blockedUsersList = liveChatMessagesResponse.getBlockedUsers();

            // A fresh adapter and layout manager are installed on every successful load, so
            // messages added earlier by the socket or by sending are replaced by the server's
            // list.
            LiveChatAdapter liveChatAdapter = new LiveChatAdapter(getActivity(), getContext(), liveChatMessagesResponse.getLiveChatMessages(), liveChatMessagesResponse.getSystemTimeZone());

            liveChatRecyclerView.setAdapter(liveChatAdapter);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            liveChatRecyclerView.setLayoutManager(mLayoutManager);

            loadedLiveChat = true;
        }
        else {
            // On a false status the response handles its own error display; loadedLiveChat keeps
            // its previous value.
            liveChatMessagesResponse.handleFailure(getActivity());
        }

        isLiveChatLoading = false;
    }

    @Override
    public void liveChatMessagesFailed() {
        // Unlike the ready path, the progress bar stays visible and loadedLiveChat is left
        // unchanged.
        liveChatSwipeRefreshLayout.setRefreshing(false);
        isLiveChatLoading = false;
    }

    /* SEND MESSAGE */

    public void sendLiveChatMessage(String theMessage, int theMessageType) {
        if (getActivity() != null && getContext() != null) {
            // The device language code, for example "en", is passed along as the message locale.
            liveChatPresenter.sendLiveChatMessage(theMessage, theMessageType, Locale.getDefault().getLanguage());
        }
        else {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    /**
     * Wired to the close button by the generated binding, through a debouncing click listener.
     */
    @OnClick(R.id.closeButton)
    void finishActivity() {
        finish();
    }

    @Override
    public void sendLiveChatMessageReady(BaseResponse baseResponse, String theMessage, int theMessageType) {
        liveChatSwipeRefreshLayout.setRefreshing(false);
        if (baseResponse.isStatus()) {

            // One timestamp is used for both the socket payload and the local copy, so both show
            // the same time.
            String storedDate = Utils.getNowAsFormatted();

            JSONObject sendMessage = new JSONObject();

            try {
                // These keys are exactly the ones onNewLiveChatMessage reads back; the id is sent
                // as 0 and the locale as an empty string.
                sendMessage.put("live_chat_message_id", 0);
                sendMessage.put("message", theMessage);
                sendMessage.put("message_type", theMessageType);
                sendMessage.put("locale", "");
                sendMessage.put("create_date", storedDate);

                sendMessage.put("user_id", Utils.getUserId(getContext()));
                sendMessage.put("username", Utils.getUsername(getContext()));
                sendMessage.put("profile_photo_url", Utils.getProfilePhotoURL(getContext()));

                sendMessage.put("system_time_zone", Utils.appTimeZone());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Emitted only after the server confirmed the send; if a put threw, the partly filled
            // object is still emitted.
            mSocket.emit("new live chat message", sendMessage);

            // The sender's own copy is added to the list here directly, with the same id, locale
            // and timestamp as the payload.
            LiveChatMessage sentMessage = new LiveChatMessage(0, theMessage, theMessageType,"", storedDate, Utils.getUserId(getContext()), Utils.getUsername(getContext()), Utils.getProfilePhotoURL(getContext()), 0);
            sentMessage.setTimeZoneDifferenceHasBeenSet(true);

            // The adapter is null until the first successful history load; in that case the
            // message is only emitted, not shown.
            LiveChatAdapter liveChatAdapter = (LiveChatAdapter) liveChatRecyclerView.getAdapter();
            if (liveChatAdapter != null) {
                liveChatAdapter.add(sentMessage);
                // Scrolls to position 0 after each add, as the socket listener does.
                liveChatRecyclerView.scrollToPosition(0);
            }

        }
        else {
            baseResponse.handleFailure(getActivity());
        }
    }

    /**
     * Send failures do nothing here; the text was already cleared from the input field when the
     * button was pressed.
     */
    @Override
    public void sendLiveChatMessageFailed() {

    }

    /* SOCKET.IO */

    @Override
    public void onResume() {
        super.onResume();

        // On every resume the listener is registered and the socket connected before the history
        // is fetched.
        handleSocketConnection();

        getLiveChatMessages(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the connect in onResume; the listener is removed so it is not left attached
        // while the screen is stopped.
        mSocket.disconnect();
        mSocket.off("new live chat message", onNewLiveChatMessage);
    }

    private void handleSocketConnection() {
        if (mSocket != null) {
            // Removing before adding keeps exactly one registration of this listener, even if
            // onStop did not run in between.
            mSocket.off("new live chat message", onNewLiveChatMessage);
            mSocket.on("new live chat message", onNewLiveChatMessage);

            // Connect is requested only when not already connected; an exception is logged and the
            // screen carries on without live updates.
            if (!mSocket.connected()) {
                try {
                    mSocket.connect();
                } catch (Exception e) {
                    Log.e("LIVE CHAT SOCKET", "CONNECTION ERROR");
                }
            }
        }
    }

    /**
     * Socket.IO calls listeners on its own thread, so all view and list work is posted to the UI
     * thread.
     */
    private Emitter.Listener onNewLiveChatMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (getActivity() != null && getContext() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (loadedLiveChat && liveChatRecyclerView.getAdapter() != null) {
                                // Expects the first argument to be a JSONObject with the keys the
                                // send path emits; a missing key throws JSONException and the
                                // message is dropped.
                                JSONObject data = (JSONObject) args[0];

                                int liveChatMessageId = data.getInt("live_chat_message_id");
                                String message = data.getString("message");
                                int messageType = data.getInt("message_type");
                                String locale = data.getString("locale");
                                data.getString("create_date");
                                int userId = data.getInt("user_id");
                                String username = data.getString("username");
                                String profilePhotoURL = data.getString("profile_photo_url");
                                String messageTimeZone = data.getString("system_time_zone");

                                Utils.timeZoneDifferenceBetween(messageTimeZone);

                                // The message is discarded if its user_id matches any blocked user
                                // from the last history load; the return exits only this Runnable.
                                if (blockedUsersList != null) {
                                    for (BlockedUser blockedUser : blockedUsersList) {
                                        if (blockedUser.getBlockedUserId() == userId) {
                                            Log.i("Blocked User", "Message from " + username);
                                            return;
                                        }
                                    }
                                }

                                // The local receive time stands in for the message date, and the
                                // time-zone flag is set as for sent messages.
                                String storedDate = Utils.getNowAsFormatted();

                                LiveChatMessage liveChatMessage = new LiveChatMessage(liveChatMessageId, message, messageType, locale, storedDate, userId, username, profilePhotoURL, 0);

                                liveChatMessage.setTimeZoneDifferenceHasBeenSet(true);

                                LiveChatAdapter liveChatAdapter = (LiveChatAdapter) liveChatRecyclerView.getAdapter();
                                liveChatAdapter.add(liveChatMessage);
                                liveChatRecyclerView.scrollToPosition(0);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onDestroy() {
        // Clears the adapter from the RecyclerView before the activity is destroyed; the null
        // check covers views that were never bound.
        if (liveChatRecyclerView != null) {
            liveChatRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Both helpers return the activity itself, so calls written as getContext() and getActivity()
     * resolve to this.
     */
    private Context getContext() {
        return this;
    }

    private Activity getActivity() {
        return this;
    }

}
