/*
 * Registers a new account and then activates it with a code, reporting each outcome to one
 * listener given at construction. signUp and activateUser each enqueue an asynchronous Retrofit
 * call and return at once. A non-null body goes to signUpReady or activateUserReady, and a null
 * body is dropped without any callback. A network failure goes to Utils.apiCallFailed, and only
 * signUp also calls a Failed method.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talnofen.vanilla.models.ActivateUserResponse;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivityPresenter extends BasePresenter {
    private final SignUpActivityPresenterListener mSignUpActivityPresenterListener;

    public SignUpActivityPresenter(Context context, SignUpActivityPresenterListener signUpActivityPresenterListener) {
        setContext(context);
        mSignUpActivityPresenterListener = signUpActivityPresenterListener;
        createApiInterface();
    }

    /**
     * email is final so the anonymous callback can capture it. The listener then receives the
     * address this request used without having to keep it.
     */
    public void signUp(String username, final String email, String password, String deviceId) {
        Call<BaseResponse> call = getApiInterface().signUp(username, email, password, deviceId);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();

                if (baseResponse != null) {
                    mSignUpActivityPresenterListener.signUpReady(baseResponse, email);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());

                mSignUpActivityPresenterListener.signUpFailed();
            }
        });
    }

    public void activateUser(String usernameOrEmail, String activationCode) {
        // The Firebase token is read synchronously when this method runs.
        // FirebaseInstanceId.getToken can return null before a token has been generated, and that
        // value is forwarded unchanged.
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();

        // signUp takes deviceId from its caller, but activation reads ANDROID_ID itself through
        // the context set in the constructor.
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Activation always sends os type 1, no app data request and version 132. Callers cannot
        // change them.
        int osType = 1;
        boolean loadUserAppData = false;
        int versionCode = 132;

        Call<ActivateUserResponse> call = getApiInterface().activateUser(usernameOrEmail, activationCode, firebaseToken, deviceId, osType, loadUserAppData, versionCode);
        call.enqueue(new Callback<ActivateUserResponse>() {
            @Override
            public void onResponse(Call<ActivateUserResponse> call, Response<ActivateUserResponse> response) {
                ActivateUserResponse activateUserResponse = response.body();

                if (activateUserResponse != null) {
                    mSignUpActivityPresenterListener.activateUserReady(activateUserResponse);
                }
            }

            @Override
            public void onFailure(Call<ActivateUserResponse> call, Throwable t) {
                // A failed activation reaches only Utils.apiCallFailed, and the listener gets no
                // callback.
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    public interface SignUpActivityPresenterListener {
        void signUpReady(BaseResponse baseResponse, String email);
        void signUpFailed();
        void activateUserReady(ActivateUserResponse activateUserResponse);
    }
}
