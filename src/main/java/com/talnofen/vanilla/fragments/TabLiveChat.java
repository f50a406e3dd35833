/*
 * Runs a live chat tab. The message list is loaded through LiveChatPresenter, and the user's own
 * messages are sent through the presenter and then broadcast on a shared Socket.IO connection.
 * Messages from others arrive on the socket's "new live chat message" event and are prepended to
 * the adapter. Two flags coordinate this: isLiveChatLoading keeps one load in flight, and
 * loadedLiveChat blocks socket inserts and event-driven reloads until the first list has loaded.
 * EventBus carries refresh requests in, and MessageEvent code 3 goes out to mark or clear an
 * unseen-message badge on the tabs. The socket listener is attached on resume or when the tab
 * becomes visible, and detached on stop.
 */
package com.talnofen.vanilla.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.adapters.LiveChatAdapter;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.BlockedUser;
import com.talnofen.vanilla.models.LiveChatMessage;
import com.talnofen.vanilla.models.LiveChatMessagesResponse;
import com.talnofen.vanilla.models.MessageEvent;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class TabLiveChat extends Fragment implements LiveChatPresenter.LiveChatPresenterListener {

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and cleared by the matching
     * binding class.
     */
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
     * Created in onCreateView; its results come back through the listener methods below.
     */
    private LiveChatPresenter liveChatPresenter;

    /**
     * True while a load request is outstanding; both the ready and the failed callbacks clear it.
     */
    boolean isLiveChatLoading = false;

    /**
     * Replaced by the server's list after each successful load; socket messages from these user
     * ids are dropped.
     */
    List<BlockedUser> blockedUsersList;

    /**
     * Set after the first successful load and reset whenever the view is recreated.
     */
    boolean loadedLiveChat = false;
    /**
     * Static, so every instance of this tab shares one socket.
     */
    private static Socket mSocket;

    {
        try {
            // Runs on every construction and reassigns the shared static socket; on a
            // URISyntaxException the previous value, null at first, is kept.
            mSocket = IO.socket("http://livechat.example:8080/");
        } catch (URISyntaxException e) {
            Log.e("socket error", e.getMessage());
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TabLiveChat() {
    }

    @Subscribe
    public void onEvent(MessageEvent messageEvent) {
        // Reloads only while attached, only for the refresh event code, only when
        // Utils.isTalkative holds, and only once a list exists. Passing false skips the offline
        // toast.
        if (getContext() != null) {
            if (messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_REFRESH_LIVE_CHAT()) {
                if (Utils.isTalkative(getContext())) {
                    if (loadedLiveChat) {
                        getLiveChatMessages(false);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_chat, container, false);
        ButterKnife.bind(this, rootView);

        // Per-view state is reset here so a recreated view starts unloaded.
        blockedUsersList = new ArrayList<>();
        loadedLiveChat = false;

        liveChatSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        liveChatSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLiveChatMessages(true);
            }
        });

        // Looks up the same id ButterKnife has already bound, so the field keeps the same view.
        liveChatRecyclerView = rootView.findViewById(R.id.liveChatRecyclerView);
        liveChatRecyclerView.setItemAnimator(new DefaultItemAnimator());

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input is ignored; real text is trimmed and sent with type 1.
                if (messageEditText.getText().toString().trim().length() > 0) {
                    sendLiveChatMessage(messageEditText.getText().toString().trim(), 1);

                    // The field is cleared and the keyboard hidden right away, before the server
                    // confirms the send.
                    messageEditText.setText("");
                    messageEditText.clearFocus();
                    Utils.hideKeyboard(getActivity());
                }
            }
        });

        // Created after the views are bound, because its callbacks touch those views.
        liveChatPresenter = new LiveChatPresenter(getContext(), this);
        return rootView;
    }

    /**
     * Works in three ways. If a load is in flight, it only stops the pull spinner. A pull refresh
     * while offline shows a toast instead of loading. Otherwise it marks loading and asks the
     * presenter. Non-refresh calls skip the network check.
     */
    public void getLiveChatMessages(boolean isRefreshing) {
        if (isLiveChatLoading) {
            liveChatSwipeRefreshLayout.setRefreshing(false);
        } else {
            if (isRefreshing && !Utils.isNetworkAvailable(getContext())) {
                liveChatSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            } else {
                isLiveChatLoading = true;
                liveChatPresenter.getLiveChatMessages();
            }
        }
    }

    @Override
    public void liveChatMessagesReady(LiveChatMessagesResponse liveChatMessagesResponse) {
        // The spinner stops whether or not the server reported success.
        liveChatSwipeRefreshLayout.setRefreshing(false);

        if(liveChatMessagesResponse.isStatus()) {
            if (loadingProgressBar.getVisibility() != View.GONE) {
                // Fades the progress bar out over 150 ms and sets it GONE; it is skipped once
                // hidden.
                Utils.fadeAnimation(loadingProgressBar, 1f, 0f, 150, View.GONE);
            }

            blockedUsersList = new ArrayList<>();
            // The server's list may be null; the socket handler checks for that before scanning.
            blockedUsersList = liveChatMessagesResponse.getBlockedUsers();

            // A new adapter each time replaces the whole list with the fresh messages and the
            // server time zone.
            liveChatRecyclerView.setAdapter(new LiveChatAdapter(getActivity(), getContext(), liveChatMessagesResponse.getLiveChatMessages(), liveChatMessagesResponse.getSystemTimeZone()));
            liveChatRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            loadedLiveChat = true;
        } else {
            // Failure statuses are handed to the response's own handler with the activity.
            liveChatMessagesResponse.handleFailure(getActivity());
        }
        // Cleared for both success and failure statuses, so the next load is allowed.
        isLiveChatLoading = false;
    }

    @Override
    public void liveChatMessagesFailed() {
        liveChatSwipeRefreshLayout.setRefreshing(false);
        isLiveChatLoading = false;
    }

    /**
     * Sends only while attached, tagging the message with the device language code, such as "en".
     */
    public void sendLiveChatMessage(String message, int type) {
        if (getActivity() != null && getContext() != null) {
            liveChatPresenter.sendLiveChatMessage(message, type, Locale.getDefault().getLanguage());
        } else {
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    @Override
    public void sendLiveChatMessageReady(BaseResponse baseResponse, String message, int type) {
        liveChatSwipeRefreshLayout.setRefreshing(false);

        if (baseResponse.isStatus()) {
            String nowAsFormatted = Utils.getNowAsFormatted();

            // Prepare data for the socket
            JSONObject liveChatMessageObject = new JSONObject();
            try {
                // The payload carries the keys onNewLiveChatMessage reads, with id 0 and an empty
                // locale.
                liveChatMessageObject.put("live_chat_message_id", 0);
                liveChatMessageObject.put("message", message);
                liveChatMessageObject.put("message_type", type);
                liveChatMessageObject.put("locale", "");
                liveChatMessageObject.put("create_date", nowAsFormatted);
                liveChatMessageObject.put("user_id", Utils.getUserId(getContext()));
                liveChatMessageObject.put("username", Utils.getUsername(getContext()));
                liveChatMessageObject.put("profile_photo_url", Utils.getProfilePhotoURL(getContext()));
                liveChatMessageObject.put("system_time_zone", Utils.appTimeZone());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If a put threw, the partly filled object is still emitted.
            mSocket.emit("new live chat message", liveChatMessageObject);

            // The local copy uses the same timestamp string as the socket payload.
            LiveChatMessage liveChatMessage = new LiveChatMessage(0, message, type, "", nowAsFormatted, Utils.getUserId(getContext()), Utils.getUsername(getContext()), Utils.getProfilePhotoURL(getContext()), 0);
            liveChatMessage.setTimeZoneDifferenceHasBeenSet(true);

            LiveChatAdapter liveChatAdapter = (LiveChatAdapter) liveChatRecyclerView.getAdapter();
            // No adapter exists before the first load, so the local echo is skipped then.
            if (liveChatAdapter != null) {
                liveChatAdapter.add(liveChatMessage);
                liveChatRecyclerView.scrollToPosition(0);
            }
        } else {
            baseResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void sendLiveChatMessageFailed() {
    }

    //MARK: Socket Events
    private Emitter.Listener onNewLiveChatMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // After detach there is no activity to post to, so the message is dropped.
            if (getActivity() != null && getContext() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        LiveChatMessage liveChatMessage;
                        try {
                            // Messages are only inserted once a list has loaded and an adapter
                            // exists; otherwise they are ignored.
                            if (loadedLiveChat) {
                                if (liveChatRecyclerView.getAdapter() != null) {
                                    JSONObject data = (JSONObject) args[0];
                                    int live_chat_message_id = data.getInt("live_chat_message_id");
                                    String message = data.getString("message");
                                    int message_type = data.getInt("message_type");
                                    String locale = data.getString("locale");
                                    // A missing "create_date" key throws JSONException, and that
                                    // message is dropped even though the value is unused.
                                    data.getString("create_date");
                                    int user_id = data.getInt("user_id");
                                    String username = data.getString("username");
                                    String profile_photo_url = data.getString("profile_photo_url");
                                    String system_time_zone = data.getString("system_time_zone");
                                    Utils.timeZoneDifferenceBetween(system_time_zone);

                                    // Blocked User Control
                                    boolean allowedToAddMessage = true;
                                    if (blockedUsersList != null) {
                                        // Linear scan over blocked users; the first match stops
                                        // the loop and rejects the message.
                                        for(BlockedUser blockedUser : blockedUsersList) {
                                            if (blockedUser.getBlockedUserId() == user_id) {
                                                allowedToAddMessage = false;

                                                Log.i("Blocked User", "Message from " + username);

                                                break;
                                            }
                                        }
                                    }

                                    if (allowedToAddMessage) {
                                        // The message is shown with the local receive time
                                        String messageDate = Utils.getNowAsFormatted();

                                        liveChatMessage = new LiveChatMessage(live_chat_message_id, message, message_type, locale, messageDate, user_id, username, profile_photo_url, 0);
                                        liveChatMessage.setTimeZoneDifferenceHasBeenSet(true);

                                        LiveChatAdapter liveChatAdapter = (LiveChatAdapter)liveChatRecyclerView.getAdapter();
                                        liveChatAdapter.add(liveChatMessage);
                                        liveChatRecyclerView.scrollToPosition(0);

                                        // When the tab is not showing, an unseen-message badge is
                                        // requested.
                                        if (!getUserVisibleHint()) {
                                            notifyNewLiveChatMessage(true);
                                        }
                                    }
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    /**
     * Posts event code 3 with notifyTabs set; true marks an unseen message, and false clears the
     * mark when the tab is resumed or shown.
     */
    public void notifyNewLiveChatMessage(boolean anyNewLiveChatMessage) {
        MessageEvent messageEvent = new MessageEvent(3);
        messageEvent.setNotifyTabs(true);
        messageEvent.setOptionalBool(anyNewLiveChatMessage);

        EventBus.getDefault().post(messageEvent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattaches the socket listener, which onStop removed.
        handleSocketConnection();

        // Only reloads a list that has already been loaded once; the first load happens when the
        // tab becomes visible.
        if (loadedLiveChat) {
            getLiveChatMessages(false);
        }

        notifyNewLiveChatMessage(false);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregistration in onStop, so events are received only
        // between start and stop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        // Because the socket is static, disconnecting here also cuts it for any other instance of
        // this tab.
        mSocket.disconnect();
        mSocket.off("new live chat message", onNewLiveChatMessage);
    }

    /**
     * Calling off before on keeps exactly one copy of the listener, even though both onResume and
     * setUserVisibleHint call this. It connects only when not already connected, and does nothing
     * if the socket was never created.
     */
    private void handleSocketConnection() {
        if (mSocket != null) {
            mSocket.off("new live chat message", onNewLiveChatMessage);
            mSocket.on("new live chat message", onNewLiveChatMessage);

            if (!mSocket.connected()) {
                try {
                    mSocket.connect();
                } catch (Exception e) {
                    Log.e("LIVE CHAT SOCKET", "CONNECTION ERROR");
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the RecyclerView release it when the view is torn down.
        if (liveChatRecyclerView != null)
            liveChatRecyclerView.setAdapter(null);

        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getContext() != null) {
            if (isVisibleToUser) {
                handleSocketConnection();

                if (!loadedLiveChat) {
                    getLiveChatMessages(false);
                }

                notifyNewLiveChatMessage(false);
            }
        }
    }
}
