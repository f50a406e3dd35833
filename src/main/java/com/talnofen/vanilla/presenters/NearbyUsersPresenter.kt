/*
 * Loads a page of nearby users for a position and a set of filters, and passes each page or a
 * failure to the listener. A new request cancels the one still running, so only the most recent
 * query can reach the listener. The failure of a cancelled call is ignored.
 */
package com.talnofen.vanilla.presenters

import android.content.Context
import com.talnofen.vanilla.models.UsersNearbyResponse
import com.talnofen.vanilla.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NearbyUsersPresenter(
    context: Context, nearbyUsersPresenterListener: NearbyUsersPresenterListener
) : BasePresenter() {

    interface NearbyUsersPresenterListener {
        fun usersNearbyReady(usersNearbyResponse: UsersNearbyResponse, page: Int)
        fun usersNearbyFailed()
    }

    /**
     * The listener is held as nullable and called with ?., so a null listener simply drops
     * results.
     */
    private var nearbyUsersPresenterListener: NearbyUsersPresenterListener? = nearbyUsersPresenterListener
    private var nearbyUsersCall: Call<UsersNearbyResponse>? = null

    init {
        setContext(context)
        createApiInterface()
    }

    fun getUsersNearby(
        token: String,
        userId: Int,
        latitude: Double,
        longitude: Double,
        lastActivityMinLimit: String?,
        orderByRegisterDate: Int,
        globalCards: Int,
        page: Int,
        perPage: Int
    ) {
        nearbyUsersCall?.cancel()
        // The argument order differs from this method's own parameters: globalCards moves ahead of
        // lastActivityMinLimit, and a fixed 1 is sent between them.
        nearbyUsersCall = getApiInterface()?.getUsersNearby(
            token, userId, latitude, longitude, globalCards, 1,
            lastActivityMinLimit, orderByRegisterDate, page, perPage
        )
        nearbyUsersCall?.enqueue(object : Callback<UsersNearbyResponse> {
            override fun onResponse(
                call: Call<UsersNearbyResponse>, response: Response<UsersNearbyResponse>
            ) {
                val usersNearbyResponse = response.body()
                usersNearbyResponse?.let {
                    // page is passed back so the listener knows which page this body belongs to.
                    nearbyUsersPresenterListener?.usersNearbyReady(it, page)
                }
            }

            override fun onFailure(call: Call<UsersNearbyResponse>, t: Throwable?) {
                if (!call.isCanceled) {
                    Utils.apiCallFailed(context, t?.message)
                    nearbyUsersPresenterListener?.usersNearbyFailed()
                }
            }
        })
    }
}
