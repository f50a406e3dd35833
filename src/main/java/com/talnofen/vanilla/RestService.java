package com.talnofen.vanilla;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talnofen.vanilla.utils.Constants;

/**
 * Static loopj client for the calls that do not go through Retrofit. One client serves the whole
 * app. A handler created on the main thread gets its callbacks on the main thread.
 */
public class RestService {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * POSTs the params to a path relative to the API base URL, for example "user/blockuser".
     */
    public static void post(String relativePath, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(Constants.Companion.getBASE_URL() + relativePath, params, responseHandler);
    }

    /**
     * GETs an absolute URL, such as a Giphy search, with the params as its query.
     */
    public static void getWithoutBaseURL(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    /**
     * Cancels, interrupting them, the requests that were started with this context.
     */
    public static void cancelRequestsWithContext(Context context) {
        if (context != null) {
            client.cancelRequests(context, true);
        }
    }
}
