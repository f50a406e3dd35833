/*
 * Fetches the signed-in user's conversation list page by page, with the token and user id read
 * from Utils, and hands the parsed result or a failure to the listener given at construction. One
 * conversations request runs at a time. Each new fetch cancels the previous one, and onDestroy
 * cancels whatever is still running.
 */
package com.talnofen.vanilla.presenters

import android.content.Context
import com.talnofen.vanilla.models.UserConversationsResponse
import com.talnofen.vanilla.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConversationsPresenter(
    context: Context,
    private val conversationsPresenterListener: ConversationsPresenterListener
) : BasePresenter() {

    /**
     * Holds the latest request so that the next fetch or onDestroy can cancel it.
     */
    private var conversationsCall: Call<UserConversationsResponse>? = null

    interface ConversationsPresenterListener {
        fun conversationsReady(
            userConversationsResponse: UserConversationsResponse,
            page: Int, includeRequestsCount: Int
        )

        fun conversationsFailed()
    }

    init {
        setContext(context)
        createApiInterface()
    }

    fun getConversations(keyword: String?, page: Int, perPage: Int, includeRequestsCount: Int) {
        // Cancelling first stops a slow earlier page from arriving after a newer one; the
        // cancelled call fails with isCanceled set, so it reports nothing.
        conversationsCall?.cancel()
        conversationsCall = getApiInterface()?.getConversations(
            Utils.getToken(context), Utils.getUserId(context), keyword, null, page, perPage, includeRequestsCount
        )
        conversationsCall?.enqueue(object : Callback<UserConversationsResponse?> {
            override fun onResponse(
                call: Call<UserConversationsResponse?>,
                response: Response<UserConversationsResponse?>
            ) {
                // body() is null for a non-2xx reply, and then neither listener method runs.
                val userConversationsResponse = response.body()
                userConversationsResponse?.let {
                    // page and includeRequestsCount are passed back so the listener can tell which
                    // request this result answers.
                    conversationsPresenterListener.conversationsReady(it, page, includeRequestsCount)
                }
            }

            override fun onFailure(call: Call<UserConversationsResponse?>, t: Throwable) {
                if (!call.isCanceled) {
                    Utils.apiCallFailed(context, t.message)
                    conversationsPresenterListener.conversationsFailed()
                }
            }
        })
    }

    fun onDestroy() {
        conversationsCall?.cancel()
    }
}
