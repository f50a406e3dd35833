/*
 * Shows the current user's pending conversation requests in a swipe-to-refresh list and lets the
 * user approve or cancel each one. Work goes through a RequestsPresenter, which reports back
 * through the listener callbacks here. Four boolean flags link the lifecycle to loading: they
 * defer the first load until both the view exists and the fragment is visible, block overlapping
 * fetches, and turn later visibility changes, resumes and EventBus reload events into refreshes.
 * An approval also inserts a conversation at the top of ConversationAdapter's shared list, so the
 * conversations screen shows the new chat.
 */
package com.talnofen.vanilla.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.talnofen.vanilla.R
import com.talnofen.vanilla.adapters.ConversationAdapter
import com.talnofen.vanilla.adapters.RequestsAdapter
import com.talnofen.vanilla.models.ApproveRequestResponse
import com.talnofen.vanilla.models.BaseResponse
import com.talnofen.vanilla.models.ConversationRequestsResponse
import com.talnofen.vanilla.models.MessageEvent
import com.talnofen.vanilla.models.UserConversation
import com.talnofen.vanilla.models.UserConversationsResponse
import com.talnofen.vanilla.presenters.RequestsPresenter
import com.talnofen.vanilla.services.MyFirebaseMessagingService
import com.talnofen.vanilla.utils.Constants
import com.talnofen.vanilla.utils.Utils

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.fragment_requests.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class RequestsFragment : Fragment(), RequestsPresenter.RequestPresenterListener {

    private var requestsPresenter: RequestsPresenter? = null

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means reload events reach the fragment only
        // while it is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEvent(messageEvent: MessageEvent) {
        // Events can arrive while the fragment is detached; returning early avoids using a missing
        // activity for the token and user id lookups.
        if (activity == null || context == null) return

        when (messageEvent.messageCode) {
            Constants.EVENT_BUS_RELOAD_CONVERSATION_REQUESTS -> {
                // Hidden pages skip this reload and catch up later through setUserVisibleHint or
                // onResume.
                if (isVisible) getRequests()
            }
        }
    }

    private var requestsAdapter : RequestsAdapter? = null

    /**
     * viewCreated and readyToLoad cover a visibility hint that arrives before the view exists;
     * loadingRequests is cleared by both presenter callbacks, and loadedRequests becomes true only
     * after a successful response.
     */
    private var viewCreated = false
    private var readyToLoad = false
    private var loadingRequests = false
    private var loadedRequests = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_requests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter is created only when an activity is attached; without one the presenter
        // stays null and no load is started from here.
        activity?.let {
            requestsPresenter = RequestsPresenter(it.applicationContext, this)

            requestsSwipeRefreshLayout.setColorSchemeColors(it.applicationContext.resources.getColor(R.color.colorPrimary))
            requestsSwipeRefreshLayout.setOnRefreshListener {
                getRequests()
            }

            requestsRecyclerView.layoutManager = LinearLayoutManager(context)

            viewCreated = true
            // Runs the first load that setUserVisibleHint deferred by setting readyToLoad, unless
            // a load has already succeeded.
            if (readyToLoad && !loadedRequests) getRequests()
        }
    }

    /**
     * A pager can call this before onCreateView, when the views and presenter do not exist yet, so
     * the first load may have to wait for onViewCreated.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && !loadedRequests) {
            // Defer the first load until the view has been created
            if (viewCreated) {
                getRequests()
            } else {
                readyToLoad = true
            }
        } else if (isVisibleToUser && loadedRequests) {
            // After the first successful load, each return to visibility refreshes the list.
            getRequests()
        }
    }

    override fun onResume() {
        super.onResume()
        // Until one load has succeeded, loading stays tied to visibility, so resuming an unseen
        // page starts no request.
        if (loadedRequests) getRequests()
    }

    private fun getRequests() {
        // Swipe, event, visibility and resume can all fire close together; this flag allows only
        // one fetch in flight until requestsReady or requestsFailed clears it.
        if (!loadingRequests) {
            loadingRequests = true
            requestsPresenter?.getRequests(Utils.getToken(activity?.applicationContext), Utils.getUserId(activity?.applicationContext))
        }
    }

    override fun requestsReady(conversationRequestsResponse: ConversationRequestsResponse) {
        // A detached fragment has no views to update, so the response is dropped.
        if (context == null) return
        loadingRequests = false

        // The synthetic view references are null once the view is destroyed, hence the checks.
        if (loadingProgressBar != null) loadingProgressBar.visibility = View.GONE
        if (requestsSwipeRefreshLayout != null) requestsSwipeRefreshLayout.isRefreshing = false

        // loadedRequests stays false on failure, so the next time the page becomes visible it is
        // treated as a first load again.
        if (!conversationRequestsResponse.isStatus) {
            conversationRequestsResponse.handleFailure(activity)
            return
        }

        loadedRequests = true

        // Each load builds a new adapter from the response, replacing the old list instead of
        // merging with it.
        requestsAdapter = RequestsAdapter(
            activity!!.applicationContext,
            conversationRequestsResponse.conversationRequests,
            object : RequestsAdapter.ClickListener {
                override fun onApproveClicked(position: Int) {
                    // The position is checked against RequestsAdapter's shared list; with 3
                    // entries, position 2 passes and position 3 is ignored.
                    if ((RequestsAdapter.requestsList?.size ?: 0) >= position + 1) {
                        approveRequest(RequestsAdapter.requestsList?.get(position)?.userId as Int)
                    }
                }
                override fun onCancelClicked(position: Int) {
                    if ((RequestsAdapter.requestsList?.size ?: 0) >= position + 1) {
                        deleteRequest(RequestsAdapter.requestsList?.get(position)?.userId as Int)
                    }
                }
            }
        )
        requestsRecyclerView?.adapter = requestsAdapter
    }

    override fun requestsFailed() {
        if (context == null) return
        loadingRequests = false

        if (loadingProgressBar != null) loadingProgressBar.visibility = View.GONE
        if (requestsSwipeRefreshLayout != null) requestsSwipeRefreshLayout.isRefreshing = false
    }

    override fun requestsCountReady(userConversationsResponse: UserConversationsResponse) {}

    /**
     * The presenter hands requesterUserId back in approveRequestReady, which uses it to find the
     * row to remove.
     */
    fun approveRequest(requesterUserId: Int) {
        requestsPresenter?.approveRequest(Utils.getToken(activity?.applicationContext),
            Utils.getUserId(activity?.applicationContext), requesterUserId)
    }

    override fun approveRequestReady(approveRequestResponse: ApproveRequestResponse,
                                     requesterUserId: Int) {
        // On success the new conversation is added to the shared list first, then the request row
        // is removed, then the requester is notified through Firebase messaging.
        if (approveRequestResponse.isStatus) {
            handleApprovedRequest(approveRequestResponse, requesterUserId, null)

            requestsAdapter?.deleteRequestFromList(requesterUserId)
            requestsAdapter?.notifyDataSetChanged()

            // The current user's id, name and photo are read from stored values through the
            // context, so the notification is skipped when the fragment is detached.
            if (context != null) {
                MyFirebaseMessagingService.emitRequestApproved(
                    approveRequestResponse.requesterFirebaseToken,
                    approveRequestResponse.requesterUserId.toString(),
                    Utils.getUserId(context?.applicationContext).toString(),
                    Utils.getUsername(context?.applicationContext),
                    Utils.getProfilePhotoURL(context?.applicationContext),
                    approveRequestResponse.requestMessage
                )
            }
        } else {
            approveRequestResponse.handleFailure(activity)
        }
    }

    /**
     * Transport failures on approve or delete leave the list unchanged and show nothing.
     */
    override fun approveRequestFailed() {}

    fun deleteRequest(requesterUserId: Int) {
        requestsPresenter?.deleteRequest(Utils.getToken(activity?.applicationContext),
            Utils.getUserId(activity?.applicationContext), requesterUserId)
    }

    /**
     * A successful cancel removes the row just as an approval does, but adds no conversation.
     */
    override fun deleteRequestReady(baseResponse: BaseResponse, requesterUserId: Int) {
        if (baseResponse.isStatus) {
            requestsAdapter?.deleteRequestFromList(requesterUserId)
            requestsAdapter?.notifyDataSetChanged()
        } else {
            baseResponse.handleFailure(activity)
        }
    }

    override fun deleteRequestFailed() {}

    companion object {
        @JvmStatic
        fun handleApprovedRequest(approveRequestResponse: ApproveRequestResponse,
                                  requesterUserId: Int,
                                  conversationsRecyclerView: RecyclerView?) {
            ConversationAdapter.conversationsList?.let {
                UserConversation().apply {
                    approveRequestResponse.conversationId?.let { this.conversationId = it }
                    approveRequestResponse.requesterUserId?.let { this.userId = it.toString() }
                    approveRequestResponse.requesterUsername?.let { this.username = it }
                    approveRequestResponse.requesterProfilePhotoURL?.let { this.profilePhotoURL = it }
                    // The conversation is stamped with the current time, a custom time zone
                    // difference of 0, the request message as its preview and the new-messages
                    // flag set.
                    this.date = Utils.getNowAsFormatted()
                    this.isHasCustomTimeZoneDifference = true
                    this.customTimeZoneDifference = 0
                    this.lastMessage = approveRequestResponse.requestMessage
                    this.messageType = 1
                    this.isHasNewMessages = true
                }.let {
                    ConversationAdapter.deleteConversationByReceiverUserId(approveRequestResponse.requesterUserId?.toString())
                    ConversationAdapter.conversationsList?.add(0, it)
                    ConversationsFragment.shouldReloadConversations = true
                }

                // This fragment passes null here, so it relies on shouldReloadConversations; a
                // caller that holds the conversations list view gets an immediate refresh instead.
                if (conversationsRecyclerView?.adapter != null) {
                    conversationsRecyclerView.adapter?.notifyDataSetChanged()
                }
            } ?: Log.e("Null", "conversation adapter list is null")
        }
    }


}
