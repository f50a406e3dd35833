/*
 * Handles sign-in and account requests: password, Facebook and Google login, token validation,
 * password e-mail, Firebase token update and account activation. Where needed, a method reads the
 * ANDROID_ID secure setting and the current Firebase instance token, adds the literal 132 as
 * versionCode, enqueues a Retrofit call and, in onResponse, forwards a non-null body to the
 * listener. On a network failure every method shows a Utils message. All but updateFirebaseToken
 * and activateUser also call a failed method. No state is kept between calls, so the methods can
 * run in any order.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talnofen.vanilla.models.ActivateUserResponse;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.LoginResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivityPresenter extends BasePresenter {

    private final MainActivityPresenterListener mainActivityPresenterListener;

    /**
     * The context is set before the API interface is created; getContext is used to read
     * ANDROID_ID and in every failure callback.
     */
    public MainActivityPresenter(Context context, MainActivityPresenterListener mainActivityPresenterListener) {
        setContext(context);
        this.mainActivityPresenterListener = mainActivityPresenterListener;
        createApiInterface();
    }

    /**
     * loginReady also receives the username or e-mail that was sent, and
     * updateFirebaseTokenOnServerReady the Firebase token that was sent, so the listener gets
     * those request values together with the response.
     */
    public interface MainActivityPresenterListener {
        void loginReady(LoginResponse loginResponse, String usernameOrEmail);

        void loginFailed();

        void loginWithFacebookReady(LoginResponse loginResponse);

        void loginWithFacebookFailed();

        void loginWithGoogleReady(LoginResponse loginResponse);

        void loginWithGoogleFailed();

        void validateTokenReady(LoginResponse loginResponse);

        void validateTokenFailed();

        void sendPasswordToEmailReady(BaseResponse baseResponse);

        void sendPasswordToEmailFailed();

        void updateFirebaseTokenOnServerReady(BaseResponse baseResponse, String firebaseToken);

        void activateUserReady(ActivateUserResponse activateUserResponse);
    }

    /**
     * usernameOrEmail is final so the callback can pass it to loginReady; the password goes only
     * into the request.
     */
    public void login(final String usernameOrEmail, String password) {
        // ANDROID_ID and the Firebase token are read again on each call instead of being cached.
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        // The version code is the literal 132 and is repeated in login, loginWithFacebook,
        // loginWithGoogle, validateToken and activateUser, so all five must change together.
        final int versionCode = 132;

        // The login, Facebook and Google calls pass their trailing values in the order androidId,
        // 1, versionCode, false; activateUser uses 1, false, versionCode, so each call must follow
        // its own interface method's order.
        Call<LoginResponse> call = getApiInterface().login(
                usernameOrEmail,
                password,
                firebaseToken,
                androidId,
                1,
                versionCode,
                false);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse loginResponse = response.body();

                if (loginResponse != null) {
                    mainActivityPresenterListener.loginReady(loginResponse, usernameOrEmail);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                mainActivityPresenterListener.loginFailed();
            }
        });
    }

    /**
     * gender is passed through as an int without checks; only the birth date is normalised before
     * sending.
     */
    public void loginWithFacebook(String facebookId, String email, String firstName, String lastName,
                                  String birthDate, int gender) {

        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        final int versionCode = 132;

        // An empty or literal "null" birth date is replaced by null, e.g. "" and "null" both
        // become null, while any other string, including " ", passes unchanged; checking for null
        // first avoids calling equals on null.
        if (birthDate != null && (birthDate.equals("") || birthDate.equals("null"))) {
            birthDate = null;
        }

        Call<LoginResponse> call = getApiInterface().loginWithFacebook(
                facebookId,
                email,
                firstName,
                lastName,
                birthDate,
                gender,
                firebaseToken,
                androidId,
                1,
                versionCode,
                false);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse loginResponse = response.body();

                if (loginResponse != null) {
                    mainActivityPresenterListener.loginWithFacebookReady(loginResponse);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                mainActivityPresenterListener.loginWithFacebookFailed();
            }
        });
    }

    /**
     * Sends the Google id and name fields with the same device and version data as login; unlike
     * loginReady, the ready method receives only the response.
     */
    public void loginWithGoogle(final String googleId, final String email, final String firstName, final String lastName) {

        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        final int versionCode = 132;

        Call<LoginResponse> call = getApiInterface().loginWithGoogle(
                googleId,
                email,
                firstName,
                lastName,
                firebaseToken,
                androidId,
                1,
                versionCode,
                false);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse loginResponse = response.body();

                if (loginResponse != null) {
                    mainActivityPresenterListener.loginWithGoogleReady(loginResponse);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                mainActivityPresenterListener.loginWithGoogleFailed();
            }
        });
    }

    /**
     * Checks a token and user id together with the version code; no device id or Firebase token is
     * sent, and the result comes back as a LoginResponse like the login calls.
     */
    public void validateToken(String token, int userId) {
        int versionCode = 132;
        Call<LoginResponse> call = getApiInterface().validateToken(token, userId, versionCode, false);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse loginResponse = response.body();

                if (loginResponse != null) {
                    mainActivityPresenterListener.validateTokenReady(loginResponse);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                mainActivityPresenterListener.validateTokenFailed();
            }
        });
    }

    /**
     * Sends only the e-mail, ANDROID_ID and the literal 1, with no version code or Firebase token.
     */
    public void sendPasswordToEmail(String email) {
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        Call<BaseResponse> call = getApiInterface().sendPasswordToEmail(email, androidId, 1);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    mainActivityPresenterListener.sendPasswordToEmailReady(baseResponse);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                mainActivityPresenterListener.sendPasswordToEmailFailed();
            }
        });
    }

    /**
     * Sends the Firebase token given by the caller instead of reading FirebaseInstanceId, and
     * passes the same token back to the listener on success.
     */
    public void updateFirebaseToken(final String token, final int userId, final String firebaseToken) {
        Call<BaseResponse> call = getApiInterface().updateFirebaseTokenOnServer(token, userId, firebaseToken);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    mainActivityPresenterListener.updateFirebaseTokenOnServerReady(baseResponse, firebaseToken);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // The listener has no failure method for this request, so a failure only shows the
                // Utils message.
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * Activates an account with the code; success goes to activateUserReady, and a failure only to
     * the Utils message.
     */
    public void activateUser(String usernameOrEmail, String activationCode) {
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        final int versionCode = 132;

        // Here false comes before versionCode, the reverse of the three login calls.
        Call<ActivateUserResponse> call = getApiInterface().activateUser(
                usernameOrEmail,
                activationCode,
                firebaseToken,
                androidId,
                1,
                false,
                versionCode);

        call.enqueue(new Callback<ActivateUserResponse>() {
            @Override
            public void onResponse(Call<ActivateUserResponse> call, Response<ActivateUserResponse> response) {
                ActivateUserResponse activateUserResponse = response.body();

                if (activateUserResponse != null) {
                    mainActivityPresenterListener.activateUserReady(activateUserResponse);
                }
            }

            @Override
            public void onFailure(Call<ActivateUserResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

}
