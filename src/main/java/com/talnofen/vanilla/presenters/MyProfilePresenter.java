/*
 * Fetches the current user's profile and count of new visits with asynchronous Retrofit calls and
 * passes non-null results to a listener given at construction. A network failure in either request
 * shows a Utils message; only the profile request also calls myProfileFailed. The constructor sets
 * the context and creates the API interface that both requests use.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.UserDetailsResponse;
import com.talnofen.vanilla.models.UserNewVisitsCountResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyProfilePresenter extends BasePresenter {

    private final MyProfilePresenterListener myProfilePresenterListener;

    public interface MyProfilePresenterListener {
        void myProfileReady(UserDetailsResponse userDetailsResponse);

        void myProfileFailed();

        void userNewVisitsCountReady(UserNewVisitsCountResponse userNewVisitsCountResponse);
    }

    public MyProfilePresenter(Context context, MyProfilePresenterListener myProfilePresenterListener) {
        setContext(context);
        this.myProfilePresenterListener = myProfilePresenterListener;

        createApiInterface();
    }

    public void getMyProfile(String token, int userId) {
        // Uses the general getUserDetails request for the user's own profile: the two middle
        // arguments are null and userId fills both the second and the last argument.
        final Call<UserDetailsResponse> call = getApiInterface().getUserDetails(token, userId, null, null, userId);
        call.enqueue(new Callback<UserDetailsResponse>() {
            @Override
            public void onResponse(Call<UserDetailsResponse> call, Response<UserDetailsResponse> response) {
                UserDetailsResponse userDetailsResponse = response.body();

                // An unsuccessful HTTP status gives a null body, so neither myProfileReady nor
                // myProfileFailed is called.
                if (userDetailsResponse != null) {
                    myProfilePresenterListener.myProfileReady(userDetailsResponse);
                }
            }

            @Override
            public void onFailure(Call<UserDetailsResponse> call, Throwable t) {
                // Only a transport or conversion error reaches here; the Utils message comes
                // before myProfileFailed.
                Utils.apiCallFailed(getContext(), t.getMessage());
                myProfilePresenterListener.myProfileFailed();
            }
        });
    }

    /**
     * Passes the visit count on success; a failure only shows the Utils message, since the
     * listener has no failure method for this request.
     */
    public void getUserNewVisitsCount(String token, int userId) {
        final Call<UserNewVisitsCountResponse> call = getApiInterface().getUserNewVisitsCount(token, userId);
        call.enqueue(new Callback<UserNewVisitsCountResponse>() {
            @Override
            public void onResponse(Call<UserNewVisitsCountResponse> call, Response<UserNewVisitsCountResponse> response) {
                UserNewVisitsCountResponse userNewVisitsCountResponse = response.body();

                if (userNewVisitsCountResponse != null) {
                    myProfilePresenterListener.userNewVisitsCountReady(userNewVisitsCountResponse);
                }
            }

            @Override
            public void onFailure(Call<UserNewVisitsCountResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }
}
