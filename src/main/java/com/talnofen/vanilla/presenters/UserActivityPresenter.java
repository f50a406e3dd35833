/*
 * Updates the user's gender, sexual preference and username through asynchronous Retrofit calls,
 * each reported to one listener given at construction. Every method returns at once. A non-null
 * body reaches the matching Ready method together with the value that was sent. A network failure
 * goes to Utils.apiCallFailed and then to the matching Failed method. A null body, as for an
 * unsuccessful status, triggers neither callback.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserActivityPresenter extends BasePresenter {
    /**
     * Final and set once, so all six callbacks from this presenter go to this object.
     */
    private final UserActivityPresenterListener mUserActivityPresenterListener;

    public UserActivityPresenter(Context context, UserActivityPresenterListener userActivityPresenterListener) {
        setContext(context);
        mUserActivityPresenterListener = userActivityPresenterListener;

        createApiInterface();
    }

    public void updateGender(String token, int userId, int gender) {
        Call<BaseResponse> call = getApiInterface().updateGender(token, userId, gender);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    // gender is effectively final, so the anonymous callback captures it. For
                    // example, updateGender(token, 7, 2) leads to updateGenderReady(body, 2). This
                    // is the requested value, not one read back from the reply, so whether it took
                    // effect must be judged from baseResponse.
                    mUserActivityPresenterListener.updateGenderReady(baseResponse, gender);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());

                mUserActivityPresenterListener.updateGenderFailed();
            }
        });
    }

    public void updateSexualPreference(String token, int userId, int sexualPreference) {
        Call<BaseResponse> call = getApiInterface().updateSexualPreference(token, userId, sexualPreference);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    // The requested preference is handed back in the same way as gender, without
                    // being confirmed by the reply.
                    mUserActivityPresenterListener.updateSexualPreferenceReady(baseResponse, sexualPreference);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());

                mUserActivityPresenterListener.updateSexualPreferenceFailed();
            }
        });
    }

    public void updateUsername(String token, int userId, String username) {
        Call<BaseResponse> call = getApiInterface().updateUsername(token, userId, username);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    // The username passed back is exactly the string given to this method, not
                    // trimmed and not taken from the server reply.
                    mUserActivityPresenterListener.updateUsernameReady(baseResponse, username);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());

                mUserActivityPresenterListener.updateUsernameFailed();
            }
        });
    }

    /**
     * Each update has a Ready and Failed pair. With Retrofit's default Android callback executor,
     * both run on the main thread.
     */
    public interface UserActivityPresenterListener {
        void updateGenderReady(BaseResponse baseResponse, int newGender);
        void updateGenderFailed();
        void updateSexualPreferenceReady(BaseResponse baseResponse, int newSexualPreference);
        void updateSexualPreferenceFailed();
        void updateUsernameReady(BaseResponse baseResponse, String newUsername);
        void updateUsernameFailed();
    }
}
