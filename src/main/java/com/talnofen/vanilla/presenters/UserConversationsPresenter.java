/*
 * Loads the conversations list and the matches for the signed-in user. Both methods read the token
 * and user id from Utils with the stored context rather than taking them as arguments. Each call
 * is enqueued, and its parsed body is handed to the ConversationsPresenterListener. Only
 * getConversations tells the listener about a transport failure.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.UserConversationsResponse;
import com.talnofen.vanilla.models.UserMatchesResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserConversationsPresenter extends BasePresenter {
    private final ConversationsPresenterListener conversationsPresenterListener;

    public UserConversationsPresenter(Context context, ConversationsPresenterListener conversationsPresenterListener) {
        this.setContext(context);
        this.conversationsPresenterListener = conversationsPresenterListener;
        createApiInterface();
    }

    /**
     * includeMatches is final so the callback below can read it once the response arrives.
     */
    public void getConversations(final String keyword, final String includeMatches) {
        Call<UserConversationsResponse> call = getApiInterface().getConversations(Utils.getToken(getContext()), Utils.getUserId(getContext()), keyword, includeMatches, 0, 10, 0);
        call.enqueue(new Callback<UserConversationsResponse>() {
            @Override
            public void onResponse(Call<UserConversationsResponse> call, Response<UserConversationsResponse> response) {
                UserConversationsResponse userConversationsResponse = response.body();

                // An HTTP error or empty body calls neither conversationsReady nor
                // conversationsFailed, so the listener hears nothing in that case.
                if (userConversationsResponse != null) {
                    // Only the exact string "1" counts. For example, "1" gives true, while "0",
                    // "true" or null give false. The flag is echoed so the listener knows which
                    // kind of list it received.
                    boolean areMatches = (includeMatches != null) && includeMatches.equals("1");

                    conversationsPresenterListener.conversationsReady(userConversationsResponse, areMatches);
                }
            }

            @Override
            public void onFailure(Call<UserConversationsResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                conversationsPresenterListener.conversationsFailed();
            }
        });
    }

    /**
     * Matches are reported only on a non-null body. Transport failures go to Utils.apiCallFailed,
     * and the listener is not told.
     */
    public void getUserMatches() {
        Call<UserMatchesResponse> call = getApiInterface().getUserMatches(Utils.getToken(getContext()), Utils.getUserId(getContext()));
        call.enqueue(new Callback<UserMatchesResponse>() {
            @Override
            public void onResponse(Call<UserMatchesResponse> call, Response<UserMatchesResponse> response) {
                UserMatchesResponse userMatchesResponse = response.body();

                if (userMatchesResponse != null) {
                    conversationsPresenterListener.matchesReady(userMatchesResponse);
                }
            }

            @Override
            public void onFailure(Call<UserMatchesResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    public interface ConversationsPresenterListener {
        void conversationsReady(UserConversationsResponse userConversationsResponse, boolean areMatches);
        void conversationsFailed();

        void matchesReady(UserMatchesResponse userMatchesResponse);
    }
}
