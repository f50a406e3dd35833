/*
 * Runs the server calls for one conversation: loading messages, sending a message, blocking and
 * unblocking the other user, marking the conversation read, and deleting it. Each public method
 * builds a Retrofit call from getApiInterface() and enqueues it, so the method returns at once and
 * the outcome reaches the listener later from a callback. Loading and sending report both success
 * and failure to the listener. The other four calls notify the listener only when a body arrives.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.Message;
import com.talnofen.vanilla.models.MessagesResponse;
import com.talnofen.vanilla.models.SendMessageResponse;
import com.talnofen.vanilla.utils.Utils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserConversationActivityPresenter extends BasePresenter {
    /**
     * Every outcome of the calls below goes to this listener. It is set only in the constructor,
     * so one presenter serves one listener.
     */
    private UserConversationActivityPresenterListener userConversationActivityPresenterListener;

    /**
     * The context is stored before createApiInterface() runs, and both happen before any request
     * method can call getApiInterface().
     */
    public UserConversationActivityPresenter(Context context, UserConversationActivityPresenterListener userConversationActivityPresenterListener) {
        this.setContext(context);
        this.userConversationActivityPresenterListener = userConversationActivityPresenterListener;
        createApiInterface();
    }

    /**
     * For each call the listener gets exactly one of getMessagesReady, with the parsed body, or
     * getMessagesFailed.
     */
    public void getMessages(String token, int userId, String receiverUserId, String conversationId) {
        Call<MessagesResponse> call = getApiInterface().getMessages(token, userId, receiverUserId, conversationId);
        call.enqueue(new Callback<MessagesResponse>() {
            @Override
            public void onResponse(Call<MessagesResponse> call, Response<MessagesResponse> response) {
                // body() is null for a non-2xx HTTP response or an empty body, which fails the load.
                MessagesResponse messagesResponse = response.body();

                if (messagesResponse != null) {
                    userConversationActivityPresenterListener.getMessagesReady(messagesResponse);
                } else {
                    userConversationActivityPresenterListener.getMessagesFailed();
                }
            }

            @Override
            public void onFailure(Call<MessagesResponse> call, Throwable t) {
                // onFailure covers transport problems, such as no connection or a timeout, and
                // errors while creating the request or processing the response, but not HTTP
                // status codes.
                Toast.makeText(getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
                Utils.apiCallFailed(getContext(), t.getMessage());
                // HTTP error responses reach getMessagesFailed above, without this Toast.
                userConversationActivityPresenterListener.getMessagesFailed();
            }
        });
    }

    /**
     * Builds the multipart request for one outgoing message and, alongside it, a local Message
     * holding the same values. On success that Message comes back with
     * messagePositionInMessagesList; on failure only the position comes back. Token, userId,
     * receiverUserId and messageType are always sent, and every other input may be null.
     */
    public void sendMessage(String token, int userId, String conversationId, String receiverUserId, String messageText, byte[] rawMediaImageBytes, int mediaLifetime, LatLng locationLatLng, String gifURL, String gifOriginalURL, String gifOriginalMp4URL, int messageType, int messagePositionInMessagesList) {
        // With no location both coordinates stay null, so neither the Message nor the request
        // carries them. With LatLng(51.5, -0.12) the parts become "51.5" and "-0.12" through
        // Double.toString.
        Double latitude = (locationLatLng == null) ? null : locationLatLng.latitude;
        Double longitude = (locationLatLng == null) ? null : locationLatLng.longitude;

        // Declared final so the anonymous callback below can capture it. It keeps the raw image
        // bytes, not any server-side address.
        final Message sentMessage = new Message();
        sentMessage.setMessage(messageText);
        sentMessage.setMediaLifetime(mediaLifetime);
        sentMessage.setLatitude(latitude);
        sentMessage.setLongitude(longitude);
        sentMessage.setGifURL(gifURL);
        sentMessage.setGifOriginalURL(gifOriginalURL);
        sentMessage.setGifOriginalMp4URL(gifOriginalMp4URL);
        sentMessage.setMessageType(messageType);
        sentMessage.setMediaImageByteArray(rawMediaImageBytes);

        // Stays null for a message without image bytes, so no image part is built.
        MultipartBody.Part mediaImageMultipartBody = null;

        if (rawMediaImageBytes != null) {
            // The whole byte array becomes one form part named "media_image" with the fixed file
            // name "image.jpg".
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), rawMediaImageBytes);
            mediaImageMultipartBody = MultipartBody.Part.createFormData("media_image", "image.jpg", requestFile);
        }

        // Each field is wrapped as a text/plain body, and numbers go through String.valueOf, so
        // userId 42 and messageType 3 are sent as "42" and "3". An optional field whose input is
        // null is passed as null rather than as an empty body.
        Call<SendMessageResponse> call = getApiInterface().sendMessage(
                RequestBody.create(MediaType.parse("text/plain"), token),
                RequestBody.create(MediaType.parse("text/plain"), String.valueOf(userId)),
                RequestBody.create(MediaType.parse("text/plain"), receiverUserId),
                (conversationId != null) ? RequestBody.create(MediaType.parse("text/plain"), conversationId) : null,
                (messageText != null) ? RequestBody.create(MediaType.parse("text/plain"), messageText) : null,
                (latitude != null) ? RequestBody.create(MediaType.parse("text/plain"), latitude.toString()) : null,
                (longitude != null) ? RequestBody.create(MediaType.parse("text/plain"), longitude.toString()) : null,
                (gifURL != null) ? RequestBody.create(MediaType.parse("text/plain"), gifURL) : null,
                (gifOriginalURL != null) ? RequestBody.create(MediaType.parse("text/plain"), gifOriginalURL) : null,
                (gifOriginalMp4URL != null) ? RequestBody.create(MediaType.parse("text/plain"), gifOriginalMp4URL) : null,
                RequestBody.create(MediaType.parse("text/plain"), String.valueOf(messageType)),
                mediaImageMultipartBody
        );

        call.enqueue(new Callback<SendMessageResponse>() {
            @Override
            public void onResponse(Call<SendMessageResponse> call, Response<SendMessageResponse> response) {
                SendMessageResponse sendMessageResponse = response.body();

                // As in getMessages, an HTTP error or empty body fails the send.
                if (sendMessageResponse != null) {
                    userConversationActivityPresenterListener.sendMessageReady(sendMessageResponse, sentMessage, messagePositionInMessagesList);
                } else {
                    userConversationActivityPresenterListener.sendMessageFailed(messagePositionInMessagesList);
                }
            }

            @Override
            public void onFailure(Call<SendMessageResponse> call, Throwable t) {
                // A failed send shows no Toast here, unlike getMessages. The position tells the
                // listener which pending message did not go out.
                Utils.apiCallFailed(getContext(), t.getMessage());
                userConversationActivityPresenterListener.sendMessageFailed(messagePositionInMessagesList);
            }
        });
    }

    /**
     * Only a non-null body reaches blockUserReady. An HTTP error or empty body produces no
     * callback, and a transport failure goes only to Utils.apiCallFailed. The three methods below
     * follow the same pattern.
     */
    public void blockUser(String token, int userId, String userIdToBlock) {
        Call<BaseResponse> call = getApiInterface().blockUser(token, userId, userIdToBlock);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse blockUserResponse = response.body();

                if (blockUserResponse != null) {
                    userConversationActivityPresenterListener.blockUserReady(blockUserResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * Mirrors blockUser, using the unblock endpoint and unblockUserReady.
     */
    public void unblockUser(String token, int userId, String userIdToUnblock) {
        Call<BaseResponse> call = getApiInterface().unblockUser(token, userId, userIdToUnblock);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse unblockUserResponse = response.body();

                if (unblockUserResponse != null) {
                    userConversationActivityPresenterListener.unblockUserReady(unblockUserResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * Sends the same four identifiers as getMessages. The listener hears of this call only when a
     * body is returned.
     */
    public void updateConversationReadDate(String token, int userId, String receiverUserId, String conversationId) {
        Call<BaseResponse> call = getApiInterface().updateConversationReadDate(token, userId, receiverUserId, conversationId);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse conversationReadDateUpdatedResponse = response.body();

                if (conversationReadDateUpdatedResponse != null) {
                    userConversationActivityPresenterListener.updateConversationReadDateReady(conversationReadDateUpdatedResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * The listener interface has no failure method for deletion, so a deletion is confirmed only
     * through a non-null body.
     */
    public void deleteConversation(String token, int userId, String receiverUserId, String conversationId) {
        Call<BaseResponse> call = getApiInterface().deleteConversation(token, userId, receiverUserId, conversationId);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse deleteConversationResponse = response.body();

                if (deleteConversationResponse != null) {
                    userConversationActivityPresenterListener.deleteConversationReady(deleteConversationResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * The position received by both send callbacks is the value given to sendMessage, unchanged.
     */
    public interface UserConversationActivityPresenterListener {
        void getMessagesReady(MessagesResponse messagesResponse);
        void getMessagesFailed();

        void sendMessageReady(SendMessageResponse sendMessageResponse, Message sentMessage, int messagePositionInMessageList);
        void sendMessageFailed(int messagePositionInMessageList);

        void blockUserReady(BaseResponse blockUserResponse);
        void unblockUserReady(BaseResponse unblockUserResponse);

        void updateConversationReadDateReady(BaseResponse conversationReadDateUpdatedResponse);
        void deleteConversationReady(BaseResponse deleteConversationResponse);
    }
}
