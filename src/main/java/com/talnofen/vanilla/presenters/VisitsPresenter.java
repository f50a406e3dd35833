/*
 * Fetches one user's visits from the server and hands the parsed UserVisitsResponse to
 * VisitsPresenterListener, reporting transport failures to it as well.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.UserVisitsResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VisitsPresenter extends BasePresenter {
    private final VisitsPresenterListener visitsPresenterListener;

    public VisitsPresenter(Context context, VisitsPresenterListener visitsPresenterListener) {
        this.setContext(context);
        this.visitsPresenterListener = visitsPresenterListener;
        createApiInterface();
    }

    /**
     * The call is enqueued, so this method returns at once. A body goes to userVisitsReady, and a
     * transport failure goes to Utils.apiCallFailed and then userVisitsFailed. An HTTP error or
     * empty body goes to neither.
     */
    public void getUserVisits(String token, int userId) {
        Call<UserVisitsResponse> call = getApiInterface().getUserVisits(token, userId);
        call.enqueue(new Callback<UserVisitsResponse>() {
            @Override
            public void onResponse(Call<UserVisitsResponse> call, Response<UserVisitsResponse> response) {
                UserVisitsResponse userVisitsResponse = response.body();

                if (userVisitsResponse != null) {
                    visitsPresenterListener.userVisitsReady(userVisitsResponse);
                }
            }

            @Override
            public void onFailure(Call<UserVisitsResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                visitsPresenterListener.userVisitsFailed();
            }
        });
    }

    public interface VisitsPresenterListener {
        void userVisitsReady(UserVisitsResponse userVisitsResponse);
        void userVisitsFailed();
    }
}
