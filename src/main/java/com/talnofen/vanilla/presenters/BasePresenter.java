package com.talnofen.vanilla.presenters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talnofen.vanilla.api.ApiInterface;
import com.talnofen.vanilla.utils.Constants;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the context and the Retrofit interface that every presenter uses. All presenters share
 * one Retrofit instance on the API base URL. Callbacks are delivered on the main thread.
 */
public class BasePresenter {
    private static Retrofit retrofit;

    private Context context;
    private ApiInterface apiInterface;

    public BasePresenter() {
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void createApiInterface() {
        apiInterface = getRetrofit().create(ApiInterface.class);
    }

    /**
     * Creates the interface on first use, for presenters that never call createApiInterface.
     */
    public ApiInterface getApiInterface() {
        if (apiInterface == null) {
            createApiInterface();
        }
        return apiInterface;
    }

    private static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.Companion.getBASE_URL())
                    .addConverterFactory(GsonConverterFactory.create())
                    // Retrofit does this by itself on a device; stating it keeps callbacks on the
                    // main thread wherever the app runs.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable runnable) {
                            new Handler(Looper.getMainLooper()).post(runnable);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
