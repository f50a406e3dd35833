/*
 * Handles incoming conversation requests: it lists them, approves or deletes the request from a
 * given requester, and fetches a requests count. Each method enqueues its own call and reports to
 * the listener held in a public mutable field, which callers may swap or set to null to stop
 * receiving results. The first three methods take the token and user id from the caller, while
 * getRequestsCount reads them from Utils with the stored context.
 */
package com.talnofen.vanilla.presenters

import android.content.Context
import com.talnofen.vanilla.models.ApproveRequestResponse
import com.talnofen.vanilla.models.BaseResponse
import com.talnofen.vanilla.models.ConversationRequestsResponse
import com.talnofen.vanilla.models.UserConversationsResponse
import com.talnofen.vanilla.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestsPresenter(context: Context, requestPresenterListener: RequestPresenterListener) : BasePresenter() {
    /**
     * This is a public var, and every callback reads it with ?. when a result is delivered, so
     * results that arrive after it is set to null are discarded.
     */
    var requestPresenterListener: RequestPresenterListener? = requestPresenterListener

    init {
        // Only the context is set here. Requests go through whatever getApiInterface() returns,
        // and a null result means no call is made and no callback runs.
        setContext(context)
    }

    interface RequestPresenterListener {
        fun requestsReady(conversationRequestsResponse: ConversationRequestsResponse)
        fun requestsFailed()
        fun approveRequestReady(approveRequestResponse: ApproveRequestResponse, requesterUserId: Int)
        fun approveRequestFailed()
        fun deleteRequestReady(baseResponse: BaseResponse, requesterUserId: Int)
        fun deleteRequestFailed()
        fun requestsCountReady(userConversationsResponse: UserConversationsResponse)
    }

    fun getRequests(token: String, userId: Int) {
        getApiInterface()?.getRequests(token, userId)?.enqueue(object : Callback<ConversationRequestsResponse?> {
            override fun onResponse(
                call: Call<ConversationRequestsResponse?>?,
                response: Response<ConversationRequestsResponse?>?
            ) {
                val conversationRequestsResponse = response?.body()
                // A missing body, as on a non-2xx reply, triggers neither requestsReady nor
                // requestsFailed.
                conversationRequestsResponse?.let { requestPresenterListener?.requestsReady(it) }
            }

            override fun onFailure(call: Call<ConversationRequestsResponse?>?, t: Throwable?) {
                Utils.apiCallFailed(context, t?.message)
                requestPresenterListener?.requestsFailed()
            }
        })
    }

    fun approveRequest(token: String, userId: Int, requesterUserId: Int) {
        getApiInterface()?.approveRequest(token, userId, requesterUserId)?.enqueue(object :
            Callback<ApproveRequestResponse?> {
            override fun onResponse(
                call: Call<ApproveRequestResponse?>?, response: Response<ApproveRequestResponse?>?
            ) {
                val approveRequestResponse = response?.body()
                approveRequestResponse?.let {
                    // requesterUserId is passed back so the listener can match the result to the
                    // request it approved.
                    requestPresenterListener?.approveRequestReady(it, requesterUserId)
                }
            }

            override fun onFailure(call: Call<ApproveRequestResponse?>?, t: Throwable?) {
                Utils.apiCallFailed(context, t?.message)
                requestPresenterListener?.approveRequestFailed()
            }
        })
    }

    fun deleteRequest(token: String, userId: Int, requesterUserId: Int) {
        getApiInterface()?.deleteRequest(token, userId, requesterUserId)?.enqueue(object : Callback<BaseResponse?> {
            override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
                val baseResponse = response?.body()
                // requesterUserId is passed back in the same way, to match the result to the
                // deleted request.
                baseResponse?.let { requestPresenterListener?.deleteRequestReady(it, requesterUserId) }
            }

            override fun onFailure(call: Call<BaseResponse?>?, t: Throwable?) {
                Utils.apiCallFailed(context, t?.message)
                requestPresenterListener?.deleteRequestFailed()
            }
        })
    }

    fun getRequestsCount() {
        // The call is a local value and is never stored, so nothing outside this method can cancel
        // it.
        val requestsCountCall = getApiInterface()?.getRequestsCount(
            Utils.getToken(context), Utils.getUserId(context)
        )
        requestsCountCall?.enqueue(object : Callback<UserConversationsResponse> {
            override fun onResponse(call: Call<UserConversationsResponse>, response: Response<UserConversationsResponse>) {
                val userConversationsResponse = response.body()
                // The count comes back as a UserConversationsResponse body, the same type that
                // ConversationsPresenter receives.
                userConversationsResponse?.let { requestPresenterListener?.requestsCountReady(it) }
            }

            override fun onFailure(call: Call<UserConversationsResponse>, t: Throwable) {
                // Unlike the other methods here, this one does not report a cancelled call, and no
                // listener method signals that the count failed.
                if (!call.isCanceled) {
                    Utils.apiCallFailed(context, t.message)
                }
            }
        })
    }
}
