/*
 * Sends search-settings requests for the signed-in user and reports the results to one listener
 * given at construction. Each public method builds a Retrofit call, enqueues it and returns at
 * once. A non-null body goes to the matching Ready method, and a null body produces no callback at
 * all. A network failure goes to Utils.apiCallFailed, and only the settings fetch and the
 * talkative-mode change also call a Failed method on the listener. The requests are independent,
 * so their callbacks can arrive in any order.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.BlockedUsersListResponse;
import com.talnofen.vanilla.models.UserSearchSettingsResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchSettingsActivityPresenter extends BasePresenter {
    /**
     * Final and set once in the constructor, so every callback from this presenter reaches the
     * same object.
     */
    private final SearchSettingsActivityPresenterListener mSearchSettingsActivityPresenterListener;

    public SearchSettingsActivityPresenter(Context context, SearchSettingsActivityPresenterListener searchSettingsActivityPresenterListener) {
        setContext(context);
        mSearchSettingsActivityPresenterListener = searchSettingsActivityPresenterListener;

        // Runs last in the constructor, after the context is set, so the API interface exists
        // before any request method calls getApiInterface.
        createApiInterface();
    }

    public void getUserSearchSettings(String token, int userId) {
        Call<UserSearchSettingsResponse> call = getApiInterface().getUserSearchSettings(token, userId);
        call.enqueue(new Callback<UserSearchSettingsResponse>() {
            @Override
            public void onResponse(Call<UserSearchSettingsResponse> call, Response<UserSearchSettingsResponse> response) {
                // Retrofit returns a null body for an unsuccessful HTTP status. In that case this
                // branch is skipped, and the listener gets neither userSearchSettingsReady nor
                // userSearchSettingsFailed.
                UserSearchSettingsResponse userSearchSettingsResponse = response.body();

                if (userSearchSettingsResponse != null) {
                    mSearchSettingsActivityPresenterListener.userSearchSettingsReady(userSearchSettingsResponse);
                }
            }

            @Override
            public void onFailure(Call<UserSearchSettingsResponse> call, Throwable t) {
                // The message is reported first and userSearchSettingsFailed is called after it.
                // The message can be null, because Throwable.getMessage may return null.
                Utils.apiCallFailed(getContext(), t.getMessage());

                mSearchSettingsActivityPresenterListener.userSearchSettingsFailed();
            }
        });
    }

    public void getBlockedUsersList(String token, int userId) {
        Call<BlockedUsersListResponse> call = getApiInterface().getBlockedUsersList(token, userId);
        call.enqueue(new Callback<BlockedUsersListResponse>() {
            @Override
            public void onResponse(Call<BlockedUsersListResponse> call, Response<BlockedUsersListResponse> response) {
                BlockedUsersListResponse blockedUsersListResponse = response.body();

                if (blockedUsersListResponse != null) {
                    mSearchSettingsActivityPresenterListener.blockedUsersListReady(blockedUsersListResponse);
                }
            }

            @Override
            public void onFailure(Call<BlockedUsersListResponse> call, Throwable t) {
                // A failure here reaches only Utils.apiCallFailed, and no listener method is
                // called for the blocked list.
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * searchDistance is forwarded unchanged with no range check in this class. Whether the server
     * accepted it is known only from the BaseResponse passed to updateUserSearchSettingsReady.
     */
    public void updateUserSearchSettings(String token, int userId, int searchDistance) {
        Call<BaseResponse> call = getApiInterface().updateUserSearchSettings(token, userId, searchDistance);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    mSearchSettingsActivityPresenterListener.updateUserSearchSettingsReady(baseResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    public void setTalkativeMode(String token, int userId, int talkative) {
        Call<BaseResponse> call = getApiInterface().setTalkativeMode(token, userId, talkative);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    // talkative is captured from the method parameter and handed back, so the
                    // listener learns which mode was requested without storing it. For example,
                    // setTalkativeMode(token, 5, 1) leads to setTalkativeModeReady(body, 1). This
                    // is the value that was sent, not one read from the reply.
                    mSearchSettingsActivityPresenterListener.setTalkativeModeReady(baseResponse, talkative);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());

                mSearchSettingsActivityPresenterListener.setTalkativeModeFailed();
            }
        });
    }

    /**
     * The three filter strings are passed positionally in male, female, transgender order, so
     * swapping arguments here changes which filter the server receives.
     */
    public void updateUserFilterSettings(String token, int userId, String filterMale, String filterFemale, String filterTransgender) {
        Call<BaseResponse> call = getApiInterface().updateUserFilterSettings(token, userId, filterMale,
                filterFemale, filterTransgender);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    mSearchSettingsActivityPresenterListener.updateUserFilterSettingsReady(baseResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * Retrofit on Android runs enqueue callbacks on the main thread by default, so these methods
     * are called on the main thread.
     */
    public interface SearchSettingsActivityPresenterListener {
        void userSearchSettingsReady(UserSearchSettingsResponse userSearchSettingsResponse);
        void userSearchSettingsFailed();
        void blockedUsersListReady(BlockedUsersListResponse blockedUsersListResponse);
        void updateUserSearchSettingsReady(BaseResponse baseResponse);
        void setTalkativeModeReady(BaseResponse baseResponse, int talkativeMode);
        void setTalkativeModeFailed();
        void updateUserFilterSettingsReady(BaseResponse baseResponse);
    }
}
