/*
 * Sends profile updates (username, gender, sexual preference and location) to the API for a token
 * and user id supplied by the caller, and reports each outcome to one listener. Each method
 * enqueues its own call. None is stored or cancelled, so overlapping updates all run and their
 * callbacks may arrive in any order. Success passes the parsed body plus the value that was sent,
 * so the listener can apply that value without reading it from the response.
 */
package com.talnofen.vanilla.presenters

import android.content.Context
import com.talnofen.vanilla.models.BaseResponse
import com.talnofen.vanilla.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeActivityPresenter(
    context: Context,
    private val homeActivityPresenterListener: HomeActivityPresenterListener
) : BasePresenter() {

    interface HomeActivityPresenterListener {
        fun updateUsernameReady(baseResponse: BaseResponse, username: String)
        fun updateUsernameFailed()
        fun updateGenderReady(baseResponse: BaseResponse, gender: Int)
        fun updateGenderFailed()
        fun updateSexualPreferenceReady(baseResponse: BaseResponse, sexualPreference: Int)
        fun updateSexualPreferenceFailed()
        fun updateUserLocationReady(baseResponse: BaseResponse)
    }

    init {
        setContext(context)
        createApiInterface()
    }

    fun updateUsername(token: String, userId: Int, username: String) {
        // If getApiInterface() returns null, the ?. chain drops the request and no listener method
        // is ever called.
        getApiInterface()?.updateUsername(token, userId, username)?.enqueue(object : Callback<BaseResponse?> {
            override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
                val baseResponse = response?.body()
                // A reply without a parsed body, such as a non-2xx status, reaches neither
                // updateUsernameReady nor updateUsernameFailed.
                baseResponse?.let { homeActivityPresenterListener.updateUsernameReady(it, username) }
            }

            override fun onFailure(call: Call<BaseResponse?>?, t: Throwable?) {
                // Failures are not filtered by isCanceled here, since this class never cancels
                // these calls.
                Utils.apiCallFailed(context, t?.message)
                homeActivityPresenterListener.updateUsernameFailed()
            }
        })
    }

    fun updateGender(token: String, userId: Int, gender: Int) {
        // Follows the same pattern as updateUsername; the gender Int that was sent comes back
        // unchanged with the body.
        getApiInterface()?.updateGender(token, userId, gender)?.enqueue(object : Callback<BaseResponse?> {
            override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
                val baseResponse = response?.body()
                baseResponse?.let { homeActivityPresenterListener.updateGenderReady(it, gender) }
            }

            override fun onFailure(call: Call<BaseResponse?>?, t: Throwable?) {
                Utils.apiCallFailed(context, t?.message)
                homeActivityPresenterListener.updateGenderFailed()
            }
        })
    }

    /**
     * Follows the same pattern again; the sent sexualPreference is returned alongside the body on
     * success.
     */
    fun updateSexualPreference(token: String, userId: Int, sexualPreference: Int) {
        getApiInterface()?.updateSexualPreference(token, userId, sexualPreference)?.enqueue(object :
            Callback<BaseResponse?> {
            override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
                val baseResponse = response?.body()
                baseResponse?.let {
                    homeActivityPresenterListener.updateSexualPreferenceReady(it, sexualPreference)
                }
            }

            override fun onFailure(call: Call<BaseResponse?>?, t: Throwable?) {
                Utils.apiCallFailed(context, t?.message)
                homeActivityPresenterListener.updateSexualPreferenceFailed()
            }
        })
    }

    fun updateUserLocation(token: String, userId: Int, latitude: Double, longitude: Double) {
        getApiInterface()?.updateUserLocation(token, userId, latitude, longitude)?.enqueue(object :
            Callback<BaseResponse?> {
            override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
                val baseResponse = response?.body()
                baseResponse?.let { homeActivityPresenterListener.updateUserLocationReady(it) }
            }

            // Only Utils.apiCallFailed runs on failure, and the listener has no location-failure
            // method to call.
            override fun onFailure(call: Call<BaseResponse?>?, t: Throwable?) {
                Utils.apiCallFailed(context, t?.message)
            }
        })
    }
}
