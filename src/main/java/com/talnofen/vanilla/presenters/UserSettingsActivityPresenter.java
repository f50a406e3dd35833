/*
 * Sends account-setting changes and account-disable requests for a given token and user id, and
 * reports the results through UserSettingsActivityPresenterListener. Both calls are enqueued and
 * answer later. A returned body goes to the matching Ready method and a transport failure to the
 * matching Failed method. An HTTP error or empty body triggers neither.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserSettingsActivityPresenter extends BasePresenter {
    private final UserSettingsActivityPresenterListener userSettingsActivityPresenterListener;

    public UserSettingsActivityPresenter(Context context, UserSettingsActivityPresenterListener userSettingsActivityPresenterListener) {
        this.setContext(context);
        this.userSettingsActivityPresenterListener = userSettingsActivityPresenterListener;
        createApiInterface();
    }

    /**
     * Changes one setting per call, named by paramName. The name and value are final so the
     * callback can echo them back, which lets a listener with several updates pending tell them
     * apart.
     */
    public void updateUserSettings(String token, int userId, final String paramName, final String paramValue) {
        Call<BaseResponse> call = getApiInterface().updateUserSettings(token, userId, paramName, paramValue);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    userSettingsActivityPresenterListener.updateUserSettingsReady(baseResponse, paramName, paramValue);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                // Only the name is returned on failure, so a listener that needs the value it
                // tried to set must keep that value itself.
                userSettingsActivityPresenterListener.updateUserSettingsFailed(paramName);
            }
        });
    }

    /**
     * userDisableReason is passed through as given. A success or a transport failure each produce
     * one listener call.
     */
    public void disableUserAccount(String token, int userId, String userDisableReason) {
        Call<BaseResponse> call = getApiInterface().disableUserAccount(token, userId, userDisableReason);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    userSettingsActivityPresenterListener.disableUserAccountReady(baseResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                userSettingsActivityPresenterListener.disableUserAccountFailed();
            }
        });
    }

    public interface UserSettingsActivityPresenterListener {
        void updateUserSettingsReady(BaseResponse baseResponse, String paramName, String paramValue);
        void updateUserSettingsFailed(String paramName);

        void disableUserAccountReady(BaseResponse baseResponse);
        void disableUserAccountFailed();
    }
}
