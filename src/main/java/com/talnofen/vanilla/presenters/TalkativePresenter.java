/*
 * Fetches talkative users for the signed-in user. Token, user id and position are read from Utils
 * through the context at call time rather than taken as parameters. A mode value fixed at
 * construction decides whether a last-activity limit is sent. The reply or a network failure is
 * reported to the listener given at construction, and a null body produces no callback.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.TalkativeUsersResponse;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TalkativePresenter extends BasePresenter {
    private final TalkativePresenterListener mTalkativePresenterListener;
    /**
     * Set once in the constructor and compared with 2 on every getTalkativeUsers call.
     */
    private int mCurrentCase;

    public TalkativePresenter(Context context, TalkativePresenterListener talkativePresenterListener, int currentCase) {
        setContext(context);
        mTalkativePresenterListener = talkativePresenterListener;
        mCurrentCase = currentCase;

        createApiInterface();
    }

    public void getTalkativeUsers() {
        // Stays null unless mCurrentCase is 2, in which case it holds the Constants limit
        // converted to a String. Every other mode passes null here.
        String lastActivity = null;

        if (mCurrentCase == 2) {
            lastActivity = String.valueOf(Constants.Companion.getLAST_ACTIVITY_MIN_LIMIT());
        }

        // Position and credentials are read fresh on each call, so a changed location or token
        // stored through Utils is picked up on the next request.
        Call<TalkativeUsersResponse> call = getApiInterface().getTalkativeUsers(
                Utils.getToken(getContext()),
                Utils.getUserId(getContext()),
                Utils.getUserLatitude(getContext()),
                Utils.getUserLongitude(getContext()),
                lastActivity,
                1);
        call.enqueue(new Callback<TalkativeUsersResponse>() {
            @Override
            public void onResponse(Call<TalkativeUsersResponse> call, Response<TalkativeUsersResponse> response) {
                TalkativeUsersResponse talkativeUsersResponse = response.body();

                if (talkativeUsersResponse != null) {
                    mTalkativePresenterListener.talkativeUsersReady(talkativeUsersResponse);
                }
            }

            @Override
            public void onFailure(Call<TalkativeUsersResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());

                // Unlike a null body, a network failure both reports the message and calls
                // talkativeUsersFailed.
                mTalkativePresenterListener.talkativeUsersFailed();
            }
        });
    }

    public interface TalkativePresenterListener {
        void talkativeUsersReady(TalkativeUsersResponse talkativeUsersResponse);
        void talkativeUsersFailed();
    }
}
