/*
 * Loads nearby user cards and sends like and dislike actions, passing each reply to one listener
 * given at construction. Every method enqueues an asynchronous Retrofit call and returns at once.
 * A non-null body goes to the matching Ready method, and a null body yields no callback. On a
 * network failure the message goes to Utils.apiCallFailed, and only the nearby fetch also calls
 * usersNearbyFailed. The calls are not ordered against each other, so a like reply may arrive
 * before or after a later load.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.LikeUserResponse;
import com.talnofen.vanilla.models.UsersNearbyResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SwipePresenter extends BasePresenter {
    private final SwipePresenterListener mSwipePresenterListener;

    public SwipePresenter(Context context, SwipePresenterListener swipePresenterListener) {
        setContext(context);
        mSwipePresenterListener = swipePresenterListener;

        createApiInterface();
    }

    /**
     * The relation filter, the first page of 100 and the other filter arguments are fixed here, so
     * callers choose only position and globalCards. The boxed latitude and longitude are forwarded
     * as given.
     */
    public void getUsersNearby(String token, int userId, Double latitude, Double longitude, int globalCards) {
        // Only page 1 is requested, with perPage fixed at 100 and ignoreRelation at 0, and no
        // later page is requested from this method.
        int ignoreRelation = 0;
        int perPage = 100;
        int page = 1;
        // The arguments are positional. The null and 0 between globalCards and page fill two
        // interface parameters that this method does not expose to callers.
        Call<UsersNearbyResponse> call = getApiInterface().getUsersNearby(token, userId, latitude, longitude, globalCards, ignoreRelation, null, 0, page, perPage);
        call.enqueue(new Callback<UsersNearbyResponse>() {
            @Override
            public void onResponse(Call<UsersNearbyResponse> call, Response<UsersNearbyResponse> response) {
                UsersNearbyResponse usersNearbyResponse = response.body();

                if (usersNearbyResponse != null) {
                    mSwipePresenterListener.usersNearbyReady(usersNearbyResponse);
                }
            }

            @Override
            public void onFailure(Call<UsersNearbyResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());

                mSwipePresenterListener.usersNearbyFailed();
            }
        });
    }

    /**
     * likeType is forwarded unchanged. The reply is parsed as LikeUserResponse, while dislikeUser
     * gets a plain BaseResponse.
     */
    public void likeUser(String token, int userId, int likeUserId, int likeType) {
        Call<LikeUserResponse> call = getApiInterface().likeUser(token, userId, likeUserId, likeType);
        call.enqueue(new Callback<LikeUserResponse>() {
            @Override
            public void onResponse(Call<LikeUserResponse> call, Response<LikeUserResponse> response) {
                LikeUserResponse likeUserResponse = response.body();

                if (likeUserResponse != null) {
                    mSwipePresenterListener.likeUserReady(likeUserResponse);
                }
            }

            @Override
            public void onFailure(Call<LikeUserResponse> call, Throwable t) {
                // A failed like reaches only Utils.apiCallFailed, and no listener method is
                // called.
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    public void dislikeUser(String token, int userId, int dislikeUserId) {
        Call<BaseResponse> call = getApiInterface().dislikeUser(token, userId, dislikeUserId);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    mSwipePresenterListener.dislikeUserReady(baseResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // As with likes, a failed dislike is reported only through Utils.apiCallFailed,
                // and the listener is not notified.
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    public interface SwipePresenterListener {
        void usersNearbyReady(UsersNearbyResponse usersNearbyResponse);
        void usersNearbyFailed();
        void likeUserReady(LikeUserResponse likeUserResponse);
        void dislikeUserReady(BaseResponse baseResponse);
    }
}
