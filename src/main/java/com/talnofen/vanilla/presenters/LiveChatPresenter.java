/*
 * Loads and posts live chat messages with asynchronous Retrofit calls and reports the outcomes to
 * a listener given at construction. Both requests read the token, user id, latitude and longitude
 * from Utils with the presenter's context instead of taking them as arguments, so they use
 * whatever is stored at the moment of the call. A non-null body goes to the matching ready method.
 * A network failure shows a Utils message and then calls the matching failed method.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.LiveChatMessagesResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveChatPresenter extends BasePresenter {

    private final LiveChatPresenterListener liveChatPresenterListener;

    public LiveChatPresenter(Context context, LiveChatPresenterListener liveChatPresenterListener) {
        setContext(context);
        this.liveChatPresenterListener = liveChatPresenterListener;
        // setContext must come first because every request reads its credentials and location
        // through getContext.
        createApiInterface();
    }

    public interface LiveChatPresenterListener {
        void liveChatMessagesReady(LiveChatMessagesResponse liveChatMessagesResponse);
        void liveChatMessagesFailed();

        void sendLiveChatMessageReady(BaseResponse baseResponse, String message, int messageType);
        void sendLiveChatMessageFailed();
    }

    public void getLiveChatMessages() {
        Call<LiveChatMessagesResponse> call = getApiInterface().getLiveChatMessages(
                Utils.getToken(getContext()),
                Utils.getUserId(getContext()),
                Utils.getUserLatitude(getContext()),
                Utils.getUserLongitude(getContext()));

        call.enqueue(new Callback<LiveChatMessagesResponse>() {
            @Override
            public void onResponse(Call<LiveChatMessagesResponse> call, Response<LiveChatMessagesResponse> response) {
                LiveChatMessagesResponse liveChatMessagesResponse = response.body();

                // A null body, as from an unsuccessful HTTP status, reaches neither
                // liveChatMessagesReady nor liveChatMessagesFailed.
                if (liveChatMessagesResponse != null) {
                    liveChatPresenterListener.liveChatMessagesReady(liveChatMessagesResponse);
                }
            }

            @Override
            public void onFailure(Call<LiveChatMessagesResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                liveChatPresenterListener.liveChatMessagesFailed();
            }
        });
    }

    /**
     * message and messageType are final so the anonymous callback can hand them back to
     * sendLiveChatMessageReady along with the server response; locale goes only into the request.
     */
    public void sendLiveChatMessage(final String message, final int messageType, String locale) {
        Call<BaseResponse> call = getApiInterface().sendLiveChatMessage(
                Utils.getToken(getContext()),
                Utils.getUserId(getContext()),
                Utils.getUserLatitude(getContext()),
                Utils.getUserLongitude(getContext()),
                message,
                messageType,
                locale);

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    liveChatPresenterListener.sendLiveChatMessageReady(baseResponse, message, messageType);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Failure is reported in two steps, the Utils message first and then
                // sendLiveChatMessageFailed.
                Utils.apiCallFailed(getContext(), t.getMessage());
                liveChatPresenterListener.sendLiveChatMessageFailed();
            }
        });
    }

}
