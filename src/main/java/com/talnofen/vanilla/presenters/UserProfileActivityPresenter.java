/*
 * Sends the profile screen's server requests through BasePresenter's shared Retrofit interface and
 * passes each parsed reply to the one listener given at construction. Each public method builds a
 * call from the session token and the user's own id, enqueues it and returns at once. The reply
 * arrives later through a Callback, which BasePresenter's executor posts to the main thread, so
 * listener methods may touch views. The context is kept only for the error toast shown by
 * Utils.apiCallFailed.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.ApproveRequestResponse;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.CreateRequestResponse;
import com.talnofen.vanilla.models.UserDetailsResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Requests of the profile screen: the user's details, block and unblock, and sending, approving
 * or declining a conversation request. A null body (non-2xx reply) calls no listener method; a
 * network or parse failure reaches Utils.apiCallFailed and then the Failed method, where one
 * exists.
 */
public class UserProfileActivityPresenter extends BasePresenter {
    /**
     * This single receiver gets every result. It is final, so a presenter reports to the same
     * listener for its whole life.
     */
    private final UserProfileActivityPresenterListener userProfileActivityPresenterListener;

    public UserProfileActivityPresenter(Context context, UserProfileActivityPresenterListener userProfileActivityPresenterListener) {
        this.setContext(context);
        this.userProfileActivityPresenterListener = userProfileActivityPresenterListener;
        // Builds the interface up front rather than on the first request. Both paths reuse the
        // static Retrofit instance held by BasePresenter.
        createApiInterface();
    }

    /**
     * The coordinates are the viewer's own, so the server can compute the distance.
     */
    public void getUserDetails(String token, int userId, int detailUserId, Double latitude, Double longitude) {
        // The argument order differs from this method's own: the viewer's coordinates go before
        // the profile's id, detailUserId, in the ApiInterface call.
        Call<UserDetailsResponse> call = getApiInterface().getUserDetails(token, userId, latitude, longitude, detailUserId);
        call.enqueue(new Callback<UserDetailsResponse>() {
            @Override
            public void onResponse(Call<UserDetailsResponse> call, Response<UserDetailsResponse> response) {
                UserDetailsResponse userDetailsResponse = response.body();

                if (userDetailsResponse != null) {
                    // Only a missing body is filtered out. A 2xx reply is handed over whatever its
                    // contents say, so any status carried inside the response is for the listener
                    // to check.
                    userProfileActivityPresenterListener.userDetailsReady(userDetailsResponse);
                }
            }

            @Override
            public void onFailure(Call<UserDetailsResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                // Runs after the error toast, on the main thread like the success path, so the
                // screen can leave its loading state here.
                userProfileActivityPresenterListener.userDetailsFailed();
            }
        });
    }

    /**
     * No failure callback exists for blocking. A failed call only reaches Utils.apiCallFailed.
     */
    public void blockUser(String token, int userId, String userIdToBlock) {
        // The user to block is passed as a String, unlike the int ids used elsewhere, and goes to
        // the interface unchanged.
        Call<BaseResponse> call = getApiInterface().blockUser(token, userId, userIdToBlock);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    userProfileActivityPresenterListener.blockUserReady(baseResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * Like blockUser, a failure is not reported to the listener.
     */
    public void unblockUser(String token, int userId, String userIdToUnblock) {
        Call<BaseResponse> call = getApiInterface().unblockUser(token, userId, userIdToUnblock);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    userProfileActivityPresenterListener.unblockUserReady(baseResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    public void createRequest(String token, int userId, int requestUserId, String message) {
        // The message text is forwarded unchanged. createRequestReady then receives the server's
        // CreateRequestResponse as parsed by Gson.
        Call<CreateRequestResponse> call = getApiInterface().createRequest(token, userId, requestUserId, message);
        call.enqueue(new Callback<CreateRequestResponse>() {
            @Override
            public void onResponse(Call<CreateRequestResponse> call, Response<CreateRequestResponse> response) {
                CreateRequestResponse createRequestResponse = response.body();

                if (createRequestResponse != null) {
                    userProfileActivityPresenterListener.createRequestReady(createRequestResponse);
                }
            }

            @Override
            public void onFailure(Call<CreateRequestResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                userProfileActivityPresenterListener.createRequestFailed();
            }
        });
    }

    /**
     * The requester id is handed back with the response, as in RequestsPresenter.
     */
    public void approveRequest(String token, int userId, final int requesterUserId) {
        // requesterUserId is final so the anonymous Callback can capture it. It is returned as
        // given, which tells a listener handling several requests which one this reply is about.
        Call<ApproveRequestResponse> call = getApiInterface().approveRequest(token, userId, requesterUserId);
        call.enqueue(new Callback<ApproveRequestResponse>() {
            @Override
            public void onResponse(Call<ApproveRequestResponse> call, Response<ApproveRequestResponse> response) {
                ApproveRequestResponse approveRequestResponse = response.body();

                if (approveRequestResponse != null) {
                    userProfileActivityPresenterListener.approveRequestReady(approveRequestResponse, requesterUserId);
                }
            }

            @Override
            public void onFailure(Call<ApproveRequestResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                userProfileActivityPresenterListener.approveRequestFailed();
            }
        });
    }

    /**
     * Declines the request; the requester id is handed back with the response.
     */
    public void deleteRequest(String token, int userId, final int requesterUserId) {
        // Same shape as approveRequest, but the server's reply is a plain BaseResponse.
        Call<BaseResponse> call = getApiInterface().deleteRequest(token, userId, requesterUserId);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    userProfileActivityPresenterListener.deleteRequestReady(baseResponse, requesterUserId);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                userProfileActivityPresenterListener.deleteRequestFailed();
            }
        });
    }

    /**
     * Every method is called on the main thread. The block and unblock requests have only Ready
     * methods, so an implementer gets no call when those fail.
     */
    public interface UserProfileActivityPresenterListener {
        void userDetailsReady(UserDetailsResponse userDetailsResponse);
        void userDetailsFailed();
        void blockUserReady(BaseResponse baseResponse);
        void unblockUserReady(BaseResponse baseResponse);
        void createRequestReady(CreateRequestResponse createRequestResponse);
        void createRequestFailed();
        void approveRequestReady(ApproveRequestResponse approveRequestResponse, int requesterUserId);
        void approveRequestFailed();
        void deleteRequestReady(BaseResponse baseResponse, int requesterUserId);
        void deleteRequestFailed();
    }
}
