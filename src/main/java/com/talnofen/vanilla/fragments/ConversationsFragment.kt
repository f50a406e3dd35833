/*
 * Shows the signed-in user's conversation list with debounced search, paging on scroll,
 * pull-to-refresh and a dialog of pending conversation requests. Each fetch goes through
 * getConversations, which lets only one request run at a time and passes the search text and page
 * to ConversationsPresenter. The presenter answers through conversationsReady or
 * conversationsFailed, which clear the sync flag and hand the list to loadConversations. That
 * method builds a new adapter for page 1 and appends to it for later pages. The first load waits
 * until the tab is visible and the view exists, using viewCreated and readyToLoad because either
 * can happen first. EventBus events received between onStart and onStop trigger redraws, refetches
 * or the requests dialog, and RequestsPresenter callbacks fill and update that dialog.
 */
package com.talnofen.vanilla.fragments

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.talnofen.vanilla.R
import com.talnofen.vanilla.activities.UserConversationActivity
import com.talnofen.vanilla.adapters.ConversationAdapter
import com.talnofen.vanilla.adapters.EmptyRecyclerViewAdapter
import com.talnofen.vanilla.adapters.HorizontalMatchAdapter
import com.talnofen.vanilla.adapters.RequestsAdapter
import com.talnofen.vanilla.legacy.UserActivity
import com.talnofen.vanilla.models.ApproveRequestResponse
import com.talnofen.vanilla.models.BaseResponse
import com.talnofen.vanilla.models.ConversationRequestData
import com.talnofen.vanilla.models.ConversationRequestsResponse
import com.talnofen.vanilla.models.MessageEvent
import com.talnofen.vanilla.models.UserConversation
import com.talnofen.vanilla.models.UserConversationsResponse
import com.talnofen.vanilla.presenters.ConversationsPresenter
import com.talnofen.vanilla.presenters.RequestsPresenter
import com.talnofen.vanilla.services.MyFirebaseMessagingService
import com.talnofen.vanilla.utils.Constants
import com.talnofen.vanilla.utils.MyRecyclerScroll
import com.talnofen.vanilla.utils.RecyclerTouchListener
import com.talnofen.vanilla.utils.Utils

import kotlin.TypeCastException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Implements both presenter listener interfaces, so the presenters deliver every network result
 * back to this fragment through the override methods further down.
 */
class ConversationsFragment : Fragment(),
        ConversationsPresenter.ConversationsPresenterListener,
        RequestsPresenter.RequestPresenterListener {
    /**
     * Created in onViewCreated, so it is null until a view exists; every use is guarded by a null
     * check or a safe call.
     */
    private var conversationsPresenter: ConversationsPresenter? = null
    /**
     * setUserVisibleHint can arrive before or after onViewCreated; when it comes first it sets
     * readyToLoad, and onViewCreated then sets viewCreated and runs the deferred load.
     */
    private var viewCreated: Boolean = false
    private var readyToLoad: Boolean = false
    /**
     * Becomes true only after a non-null list has been processed, even an empty one; onResume and
     * setUserVisibleHint only redraw or count requests once it is true.
     */
    private var loadedConversations: Boolean = false
    private var shouldHandleNewMessages: Boolean = false
    /**
     * True from the moment getConversations dispatches a request until conversationsReady or
     * conversationsFailed runs; while true, new fetches and scroll paging are dropped so pages
     * never overlap.
     */
    private var areConversationsSyncing: Boolean = false
    private var requestsPresenter: RequestsPresenter? = null
    /**
     * Replaced with a new Dialog on every showRequests call; the approve and delete callbacks act
     * only while it is still showing.
     */
    private var requestsDialog: Dialog? = null
    private var requestsRecyclerView: RecyclerView? = null
    /**
     * The last page that loaded successfully, set in conversationsReady; scroll paging asks for
     * currentPage + 1.
     */
    private var currentPage: Int = 1
    /**
     * Page size for every request, and also the item-count threshold that decides whether scroll
     * paging is attempted.
     */
    private var perPage: Int = 30
    /**
     * Recomputed for each received page: true if any conversation in that page has
     * hasNewMessagesInteger equal to 1.
     */
    private var anyNewMsg: Boolean = false
    /**
     * Replaced by a new adapter on each page-1 result; results for later pages are appended to it
     * with addItems.
     */
    private var mConversationAdapter: ConversationAdapter? = null

    companion object {
        /**
         * Static and JVM-visible, so it can be set from outside this instance; every redraw path
         * clears it, and setUserVisibleHint redraws a loaded list only when it is set.
         */
        @JvmStatic var shouldReloadConversations: Boolean = false
    }

    /**
     * Detaches the list's adapter before the presenter is told to tear down.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (view?.findViewById<RecyclerView>(R.id.conversationsRecyclerView) != null)
            view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView)!!.adapter = null
        conversationsPresenter?.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onStop means events arrive only while the
        // fragment is started; a sticky MessageEvent posted earlier is delivered at registration.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Dispatches on the event's message code; because the subscription is sticky, the last sticky
     * MessageEvent is delivered again on each onStart unless it has been removed.
     */
    @Subscribe(sticky = true)
    fun onEvent(messageEvent: MessageEvent) {
        // Events that arrive while the fragment is detached are ignored.
        if (activity == null || context == null) return

        if (messageEvent.getMessageCode() == Constants.EVENT_BUS_JUST_RELOAD_CONVERSATIONS) {
            // Safe mode posts the redraw to the UI thread, because with EventBus's default thread
            // mode the subscriber runs on whichever thread posted the event.
            reloadConversations(true)
            Log.i("New message", "Received")
        } else if (messageEvent.getMessageCode() == Constants.EVENT_BUS_NEW_MESSAGE_CODE
                || messageEvent.getMessageCode() == Constants.EVENT_BUS_REFRESH_CONVERSATIONS_CODE) {
            // Refetches page 1 with the requests count included (third argument 1) and without the
            // refresh network check.
            activity?.runOnUiThread {
                getConversations(1, perPage, 1, false)
            }
            // Removing the sticky event stops the next onStart registration from delivering it
            // again and triggering a second fetch.
            EventBus.getDefault().removeStickyEvent(messageEvent)
        } else if (messageEvent.getMessageCode() == Constants.EVENT_BUS_UPDATE_CONVERSATION_CODE) {
            mConversationAdapter?.notifyDataSetChanged()
        } else if (messageEvent.getMessageCode() == Constants.EVENT_BUS_SHOW_CONVERSATION_REQUESTS) {
            // Removed before fetching, so the requests dialog is not reopened on the next
            // registration.
            EventBus.getDefault().removeStickyEvent(messageEvent)
            getRequests()
        } else if (messageEvent.getMessageCode() == Constants.EVENT_BUS_RELOAD_CONVERSATION_REQUESTS_COUNT) if (userVisibleHint) {
            getRequestsCount()
        }
    }

    /**
     * Redraws the current adapter data without any network call, recomputes the tab flag and
     * clears the static reload flag; safeMode true posts this work to the UI thread, while false
     * runs it on the calling thread.
     */
    private fun reloadConversations(safeMode: Boolean) {
        if (activity != null && context != null &&
                mConversationAdapter != null && view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView) != null) {
            if (safeMode)
                activity?.runOnUiThread {
                    mConversationAdapter?.notifyDataSetChanged()
                    handleNewActivities()
                    shouldReloadConversations = false
                }
            else {
                mConversationAdapter?.notifyDataSetChanged()
                handleNewActivities()
                shouldReloadConversations = false
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // onResume refreshes the requests count and redraws the list only after a first load has
        // completed; before that there is no adapter data to show.
        if (context != null && loadedConversations) {
            getRequestsCount()
        }

        if (context != null && loadedConversations) {
            mConversationAdapter?.notifyDataSetChanged()
            handleNewActivities()
            shouldReloadConversations = false
        }
    }

    /**
     * Can run before the view or context exists, which is why context, loadedConversations and
     * viewCreated are all checked before acting.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (context != null && isVisibleToUser && loadedConversations) {
            getRequestsCount()
        }

        // There are three outcomes: visible, loaded and flagged gives a redraw; visible but never
        // loaded gives a fetch now or a deferred one; anything else does nothing.
        if (isVisibleToUser && loadedConversations && shouldReloadConversations) {
            mConversationAdapter?.notifyDataSetChanged()
            handleNewActivities()
            shouldReloadConversations = false
        } else if (isVisibleToUser && !loadedConversations) {
            // Without a view the fetch cannot reach the search field, so the request is parked in
            // readyToLoad for onViewCreated.
            if (viewCreated) getConversations(1, perPage, 1, false)
            else readyToLoad = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_conversations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity != null) {
            // Both presenters receive the application context rather than the activity.
            conversationsPresenter = ConversationsPresenter(activity!!.applicationContext, this)
            requestsPresenter = RequestsPresenter(activity!!.applicationContext, this)

            // A recreated view starts with no sync in flight and nothing loaded, so the first
            // visible call fetches again instead of being blocked by flags left from an earlier
            // view.
            shouldHandleNewMessages = false
            areConversationsSyncing = false
            loadedConversations = false

            // A search fetches page 1 with includeRequestsCount 0, so typing never updates the
            // requests toolbar.
            val searchRunnable = Runnable { getConversations(1, perPage, 0, false) }

            // The Handler belongs to the thread running onViewCreated, the main thread, so the
            // delayed search runs there.
            val searchHandler = Handler()

            view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // The clear button fades in when text appears and fades out when the field
                    // empties; checking the current visibility first means the fade starts only
                    // when the state actually changes.
                    if (view!!.findViewById<ImageView>(R.id.stopSearchingButton).visibility != View.VISIBLE
                            && view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).length() > 0)
                        Utils.fadeAnimation(view!!.findViewById<ImageView>(R.id.stopSearchingButton),
                                0f, 1f, 150, View.VISIBLE)

                    if (view!!.findViewById<ImageView>(R.id.stopSearchingButton).visibility == View.VISIBLE
                            && view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).length() == 0)
                        Utils.fadeAnimation(view!!.findViewById<ImageView>(R.id.stopSearchingButton),
                                1f, 0f, 150, View.GONE)

                    // Debounce the search while typing; an emptied field reloads right away
                    if (view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).isFocused) {
                        // Cancelling the pending search before posting a new one means only the
                        // last keystroke within 1500 ms fires; typing "a" and then "b" 300 ms
                        // later sends a single request 1500 ms after the "b".
                        searchHandler.removeCallbacks(searchRunnable)
                        if (view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).length() > 0)
                            searchHandler.postDelayed(searchRunnable, 1500)
                        else searchHandler.postDelayed(searchRunnable, 0)
                    }
                }

                override fun afterTextChanged(s: Editable) {}
            })

            // Emptying the text triggers the watcher, which schedules an immediate reload if the
            // field still has focus; the hint shows the loading string until loadConversations
            // replaces it.
            view!!.findViewById<ImageView>(R.id.stopSearchingButton).setOnClickListener {
                view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).setText("")
                view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).hint = context?.getString(R.string.loading)
                view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).clearFocus()
                Utils.hideKeyboard(activity, it)
                Utils.fadeAnimation(view!!.findViewById<ImageView>(R.id.stopSearchingButton),
                        1f, 0f, 150, View.GONE)
            }

            // Pull-to-refresh fetches page 1 with the requests count and isRefreshing true, so an
            // offline device gets a toast instead of a request.
            view!!.findViewById<SwipeRefreshLayout>(R.id.conversationsSwipeRefreshLayout).setColorSchemeColors(resources.getColor(R.color.colorPrimary))
            view!!.findViewById<SwipeRefreshLayout>(R.id.conversationsSwipeRefreshLayout).setOnRefreshListener {
                getConversations(1, perPage, 1, true)
            }

            // Moves the spinner's start offset to 0 and keeps the layout's existing end offset.
            view!!.findViewById<SwipeRefreshLayout>(R.id.conversationsSwipeRefreshLayout).setProgressViewOffset(false, 0, view!!.findViewById<SwipeRefreshLayout>(R.id.conversationsSwipeRefreshLayout).progressViewEndOffset)

            // show and hide slide the toolbar back to 0 or up by its own height; scrollEvent does
            // the paging.
            val mScrollListener = object : MyRecyclerScroll() {
                override fun show() { view!!.findViewById<RelativeLayout>(R.id.conversationsToolbar).animate().translationY(0f).setInterpolator(DecelerateInterpolator(2f)).start() }

                override fun hide() { view!!.findViewById<RelativeLayout>(R.id.conversationsToolbar).animate().translationY((view!!.findViewById<RelativeLayout>(R.id.conversationsToolbar).height * -1).toFloat()).setInterpolator(AccelerateInterpolator(2f)).start() }

                override fun scrollEvent(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    // Paging is tried only when the list holds at least perPage - 1 items (29 with
                    // the default) and nothing is syncing; a list of 12 conversations never asks
                    // for page 2.
                    if (recyclerView!!.adapter.itemCount >= perPage - 1 && !areConversationsSyncing) {
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()

                        // With 30 items, the request fires once index 29 is completely visible; -1
                        // means no item is fully visible, for example during layout.
                        if (lastVisibleItemPosition != -1 && lastVisibleItemPosition == recyclerView.adapter.itemCount - 1) {
                            getConversations(currentPage + 1, perPage, 0, false)
                            showLoadingMoreContentView()
                        }
                    }
                }
            }

            view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView).addOnScrollListener(mScrollListener)
            // A placeholder adapter is set until the first page result installs a
            // ConversationAdapter.
            view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView).adapter = EmptyRecyclerViewAdapter()
            view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView).layoutManager = LinearLayoutManager(context)
            view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView).itemAnimator = DefaultItemAnimator()
            // Taps open the tapped conversation; long presses do nothing.
            view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView).addOnItemTouchListener(RecyclerTouchListener(context,
                    view!!.findViewById(R.id.conversationsRecyclerView), object : UserActivity.ClickListener {
                override fun onClick(view: View, position: Int) {
                    // The qualified this reaches the fragment's view, because the callback
                    // parameter named view shadows it.
                    this@ConversationsFragment.view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).clearFocus()

                    if (Utils.isNetworkAvailable(context)) {
                        // Reads the list held statically by ConversationAdapter; size >= position
                        // + 1 guards the index, for example position 4 needs at least 5 items.
                        if (ConversationAdapter.conversationsList != null && ConversationAdapter.conversationsList!!.size >= position + 1) {
                            val conversation = ConversationAdapter.conversationsList!![position]

                            // Clears the unread flag locally and recomputes the tab flag before
                            // opening, so the badge updates without a refetch.
                            if (conversation.isHasNewMessages) {
                                conversation.isHasNewMessages = false
                                mConversationAdapter?.notifyDataSetChanged()
                                handleNewActivities()
                            }

                            val conversationIntent = Intent(context, UserConversationActivity::class.java)
                            // The conversation id is sent as a string through concatenation, while
                            // the other extras keep their own types.
                            conversationIntent.putExtra("conversation_id", "" + conversation.conversationId)
                            conversationIntent.putExtra("receiver_user_id", conversation.userId)
                            conversationIntent.putExtra("receiver_username", conversation.username)
                            conversationIntent.putExtra("receiver_profile_photo_url", conversation.profilePhotoURL)
                            startActivity(conversationIntent)
                        } else Log.e("Conversations list", "IndexOutOfBoundsException")
                    } else Toast.makeText(context, context?.getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
                }

                override fun onLongClick(view: View, position: Int) {

                }
            }))

            // The fetched list comes back through requestsReady, which opens the dialog.
            view!!.findViewById<Button>(R.id.showRequestsButton).setOnClickListener { getRequests() }

            // Parks the loading-more view off screen, then marks the view as created and runs any
            // load that setUserVisibleHint deferred.
            hideLoadingMoreContentView()
            viewCreated = true
            if (readyToLoad && !loadedConversations)
                getConversations(1, perPage, 1, false)
        }
    }

    /**
     * Posts a MessageEvent built with 1, with notifyTabs set and optionalBool true when either
     * adapter reports new messages or new matches and false otherwise; it returns early without a
     * context.
     */
    fun handleNewActivities() {
        if (context == null) return

        // Tells the tabs whether there are new messages or matches to flag
        if (ConversationAdapter.hasNewMessages() || HorizontalMatchAdapter.hasNewMatches()) {
            val messageEvent = MessageEvent(1)
            messageEvent.setNotifyTabs(true)
            messageEvent.setOptionalBool(true)
            EventBus.getDefault().post(messageEvent)
        } else {
            val messageEvent = MessageEvent(1)
            messageEvent.setNotifyTabs(true)
            messageEvent.setOptionalBool(false)
            EventBus.getDefault().post(messageEvent)
        }
    }

    /**
     * mPage is 1-based; includeRequestsCount 1 asks for the requests count, which is later applied
     * to the toolbar; isRefreshing marks a pull-to-refresh call, the only path checked for network
     * here.
     */
    fun getConversations(mPage: Int, mPerPage: Int, includeRequestsCount: Int, isRefreshing: Boolean) {
        if (activity != null && context != null && view != null) {
            if (isRefreshing && !Utils.isNetworkAvailable(context)) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.conversationsSwipeRefreshLayout).isRefreshing = false
                Toast.makeText(context, context?.getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
            } else if (areConversationsSyncing) view!!.findViewById<SwipeRefreshLayout>(R.id.conversationsSwipeRefreshLayout).isRefreshing = false
            else {
                // Set before dispatch; only conversationsReady and conversationsFailed clear it.
                areConversationsSyncing = true
                // The search text is passed only when non-empty; otherwise null requests the
                // unfiltered list.
                if (view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView) == null) Log.e("RECYCLERVIEW NULL", "NULL")
                else if (conversationsPresenter != null) conversationsPresenter!!.getConversations(
                        if (view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).length() > 0)
                            view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).text.toString() else null, mPage, mPerPage, includeRequestsCount)
            }
        } else Log.e("NULL", "ACTIVITY, CONTEXT OR VIEW")
    }

    /**
     * A null list changes nothing and leaves loadedConversations false. An empty first page with no
     * search shows the no-conversations text and hides the search controls. An empty first page
     * while searching shows "no results for" with the query. A non-empty list restores the search
     * controls. An empty later page leaves the list and the controls as they are.
     */
    private fun loadConversations(resultPage: Int, userConversations: List<UserConversation>?, systemTimeZone: String?) {
        if (userConversations != null) {
            if (userConversations.isEmpty() && resultPage == 1 && view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).length() == 0) {
                if (view!!.findViewById<TextView>(R.id.noConversationResultTextView).visibility == View.VISIBLE)
                    Utils.fadeAnimation(view!!.findViewById<TextView>(R.id.noConversationResultTextView),
                            1f, 0f, 150, View.GONE)

                if (view!!.findViewById<TextView>(R.id.noConversationsTextView).visibility == View.GONE)
                    Utils.fadeAnimation(view!!.findViewById<TextView>(R.id.noConversationsTextView),
                            0f, 1f, 150, View.VISIBLE)

                if (view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).visibility == View.VISIBLE) {
                    Utils.fadeAnimation(view!!.findViewById<EditText>(R.id.userConversationsSearchEditText),
                            1f, 0f, 150, View.GONE)

                    if (view!!.findViewById<ImageView>(R.id.stopSearchingButton).visibility == View.VISIBLE)
                        Utils.fadeAnimation(view!!.findViewById<ImageView>(R.id.stopSearchingButton),
                                1f, 0f, 150, View.GONE)

                    if (view!!.findViewById<ImageView>(R.id.searchImageView).visibility == View.VISIBLE)
                        Utils.fadeAnimation(view!!.findViewById<ImageView>(R.id.searchImageView),
                                1f, 0f, 150, View.GONE)
                }
            } else if (userConversations.isEmpty() && resultPage == 1 && view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).length() > 0) {
                view!!.findViewById<TextView>(R.id.noConversationResultTextView).text = context?.getString(R.string.no_results_for,
                        view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).text.toString())

                if (view!!.findViewById<TextView>(R.id.noConversationResultTextView).visibility == View.GONE)
                    Utils.fadeAnimation(view!!.findViewById<TextView>(R.id.noConversationResultTextView),
                            0f, 1f, 150, View.VISIBLE)
            } else if (!userConversations.isEmpty()) {
                if (view!!.findViewById<TextView>(R.id.noConversationResultTextView).visibility == View.VISIBLE)
                    Utils.fadeAnimation(view!!.findViewById<TextView>(R.id.noConversationResultTextView),
                            1f, 0f, 150, View.GONE)

                if (view!!.findViewById<TextView>(R.id.noConversationsTextView).visibility == View.VISIBLE)
                    Utils.fadeAnimation(view!!.findViewById<TextView>(R.id.noConversationsTextView),
                            1f, 0f, 150, View.GONE)

                if (view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).visibility == View.GONE)
                    Utils.fadeAnimation(view!!.findViewById<EditText>(R.id.userConversationsSearchEditText),
                            0f, 1f, 150, View.VISIBLE)

                if (view!!.findViewById<ImageView>(R.id.searchImageView).visibility == View.GONE)
                    Utils.fadeAnimation(view!!.findViewById<ImageView>(R.id.searchImageView),
                            0f, 1f, 150, View.VISIBLE)
            }

            // The hint is formatted with the number of conversations in this response, and it
            // falls back to an empty hint when the activity is gone.
            var userConversationsSearchString = ""
            if (activity != null) userConversationsSearchString = context?.getString(R.string.search_in_conversations,
                    userConversations.size) ?: ""
            else Log.e("CONTEXT NULL", "ERROR")
            view!!.findViewById<EditText>(R.id.userConversationsSearchEditText).hint = userConversationsSearchString

            // Converts the integer flag to isHasNewMessages, setting only those equal to 1;
            // conversations whose value differs keep whatever boolean they already had.
            anyNewMsg = false
            for (userConversation in userConversations) {
                if (userConversation.hasNewMessagesInteger == 1) {
                    userConversation.isHasNewMessages = true
                    anyNewMsg = true
                }
            }

            // Page 1 resets the toolbar position and installs a fresh adapter, using the server's
            // time zone difference when systemTimeZone is given and ConversationAdapter's own
            // difference otherwise.
            if (resultPage == 1) {
                view!!.findViewById<RelativeLayout>(R.id.conversationsToolbar).animate().translationY(0f).setInterpolator(DecelerateInterpolator(2f)).start()
                mConversationAdapter = ConversationAdapter(activity, userConversations, context, if (systemTimeZone == null) ConversationAdapter.getTimeZoneDifference()
                else Utils.timeZoneDifferenceBetween(systemTimeZone))
                view!!.findViewById<RecyclerView>(R.id.conversationsRecyclerView).adapter = mConversationAdapter
            } else if (resultPage > 1 && mConversationAdapter != null) mConversationAdapter!!.addItems(userConversations)

            // Set even for an empty list, so later visibility changes redraw instead of fetching
            // again.
            loadedConversations = true
        }
    }

    /**
     * Writes the formatted count, colours it black when above 0 and light gray otherwise, and
     * fades the requests button in if it is not already visible.
     */
    private fun arrangeRequestsToolbar(requestsCount: Int) {
        if (activity != null && context != null && view != null) {
            if (view!!.findViewById<TextView>(R.id.requestsCountTextView) != null)
                view!!.findViewById<TextView>(R.id.requestsCountTextView)!!.text = activity?.applicationContext?.getString(R.string.new_conversation_requests, requestsCount)

            if (requestsCount > 0)
                view!!.findViewById<TextView>(R.id.requestsCountTextView)?.setTextColor(resources.getColor(R.color.black))
            else view!!.findViewById<TextView>(R.id.requestsCountTextView)?.setTextColor(resources.getColor(R.color.lightGray))

            if (view!!.findViewById<Button>(R.id.showRequestsButton) != null && view!!.findViewById<Button>(R.id.showRequestsButton).visibility != View.VISIBLE)
                Utils.fadeAnimation(view!!.findViewById<Button>(R.id.showRequestsButton),
                        0f, 1f, 150, View.VISIBLE)
        }
    }

    /**
     * The result arrives asynchronously in requestsCountReady.
     */
    private fun getRequestsCount() { if (requestsPresenter != null) requestsPresenter!!.getRequestsCount() }

    override fun requestsCountReady(userConversationsResponse: UserConversationsResponse) {arrangeRequestsToolbar(userConversationsResponse.requestsCount)}

    override fun conversationsReady(userConversationsResponse: UserConversationsResponse, page: Int, includeRequestsCount: Int) {
        // A reply that arrives once the view is gone is dropped; a new view resets the sync flag.
        if (view == null) return
        // The initial progress bar and the sync flag are cleared whatever the response status is.
        view!!.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
        areConversationsSyncing = false

        if (userConversationsResponse.isStatus) {
            // currentPage advances only on success, so if page 3 fails it stays at 2 and the next
            // scroll asks for page 3 again.
            currentPage = page
            loadConversations(page, userConversationsResponse.userConversations, userConversationsResponse.systemTimeZone)

            // The toolbar count is applied only when the request asked for it and the fragment is
            // still attached.
            if (includeRequestsCount == 1 && activity != null) arrangeRequestsToolbar(userConversationsResponse.requestsCount)

            handleNewActivities()
        } else userConversationsResponse.handleFailure(activity)

        // The refresh spinner and the loading-more view are reset whether the response succeeded
        // or not.
        view!!.findViewById<SwipeRefreshLayout>(R.id.conversationsSwipeRefreshLayout).isRefreshing = false
        hideLoadingMoreContentView()
    }

    override fun conversationsFailed() {
        // The flag is cleared before the view check, so a failure that arrives after the view is
        // gone still lets later fetches run.
        areConversationsSyncing = false
        if (view == null) return
        view!!.findViewById<SwipeRefreshLayout>(R.id.conversationsSwipeRefreshLayout).isRefreshing = false
        hideLoadingMoreContentView()
    }

    /**
     * Builds a new Dialog each call; the layout parameters are copied from its window with a
     * full-width, wrap-height size and applied after show(), and dismissing the dialog refreshes
     * the requests count.
     */
    private fun showRequests(requestsList: List<ConversationRequestData>) {
        if (context != null) {
            requestsDialog = Dialog(context!!)
            requestsDialog!!.setContentView(R.layout.requests_layout)
            requestsDialog!!.setTitle(context?.getString(R.string.requests))
            val lp = WindowManager.LayoutParams()
            lp.copyFrom(requestsDialog!!.window!!.attributes)
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            requestsDialog!!.setOnDismissListener { getRequestsCount() }
            requestsDialog!!.show()
            requestsDialog!!.window!!.attributes = lp
            requestsRecyclerView = requestsDialog!!.findViewById(R.id.requestsRecyclerView)
            val layout = requestsDialog!!.findViewById<RelativeLayout>(R.id.noRequestsRelLay)

            // An empty list fades in the no-requests layout and hides the list, but the adapter is
            // still installed below.
            if (requestsList.size == 0) {
                Utils.fadeAnimation(layout,
                        0f, 1f, 150, View.VISIBLE)
                Utils.fadeAnimation(requestsRecyclerView,
                        1f, 0f, 150, View.GONE)
            }

            requestsRecyclerView?.layoutManager = LinearLayoutManager(context)
            // Both callbacks read RequestsAdapter's static list, check the index against its size
            // and pass the requester's user id on; the results return through approveRequestReady
            // and deleteRequestReady.
            requestsRecyclerView?.adapter = RequestsAdapter(context!!, requestsList as MutableList, object : RequestsAdapter.ClickListener {
                override fun onApproveClicked(position: Int) {
                    if (RequestsAdapter.requestsList?.size ?: 0 >= position + 1) approveRequest(RequestsAdapter.requestsList?.get(position)?.getUserId() ?: throw TypeCastException("null" +
                            " cannot be cast to non-null type kotlin.Int"))
                }

                override fun onCancelClicked(position: Int) {
                    if (RequestsAdapter.requestsList?.size ?: 0 >= position + 1) deleteRequest(RequestsAdapter.requestsList?.get(position)?.getUserId()
                            ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Int"))
                }
            })
        }
    }

    /**
     * Sends the stored token and user id; the list returns through requestsReady.
     */
    private fun getRequests() { if (requestsPresenter != null) requestsPresenter!!.getRequests(Utils.getToken(activity?.applicationContext), Utils.getUserId(activity?.applicationContext)) }

    /**
     * A successful response with a list opens the dialog, a null list is only logged, and a failed
     * status goes to the response's handleFailure.
     */
    override fun requestsReady(conversationRequestsResponse: ConversationRequestsResponse) {
        if (conversationRequestsResponse.isStatus) {
            if (conversationRequestsResponse.conversationRequests != null) showRequests(conversationRequestsResponse.conversationRequests!!)
            else Log.e("Null", "Requests list is null")
        } else conversationRequestsResponse.handleFailure(activity)
    }

    override fun requestsFailed() {}

    /**
     * The outcome returns through approveRequestReady with the same requester id.
     */
    fun approveRequest(requesterUserId: Int) { if (requestsPresenter != null) requestsPresenter!!.approveRequest(Utils.getToken(activity?.applicationContext), Utils.getUserId(activity?.applicationContext), requesterUserId) }

    /**
     * Acts only while the dialog is still showing. It passes the response, the id and the
     * conversations RecyclerView to RequestsFragment.handleApprovedRequest, removes the row, and
     * closes the dialog once the list is empty. It then calls emitRequestApproved with the
     * requester's token and id and this user's id, username and photo URL.
     */
    override fun approveRequestReady(approveRequestResponse: ApproveRequestResponse, requesterUserId: Int) {
        if (approveRequestResponse.isStatus) {
            if (context != null && requestsDialog != null)
                if (requestsDialog!!.isShowing && requestsRecyclerView != null) {
                    RequestsFragment.handleApprovedRequest(approveRequestResponse, requesterUserId, view!!.findViewById(R.id.conversationsRecyclerView))
                    (requestsRecyclerView?.adapter as RequestsAdapter?)?.deleteRequestFromList(requesterUserId)
                    (requestsRecyclerView?.adapter as RequestsAdapter?)?.notifyDataSetChanged()
                    if (RequestsAdapter.requestsList != null && RequestsAdapter.requestsList?.size == 0) if (requestsDialog != null) requestsDialog!!.dismiss()
                    MyFirebaseMessagingService.emitRequestApproved(approveRequestResponse.requesterFirebaseToken, approveRequestResponse.requesterUserId.toString(),
                            Utils.getUserId(context?.applicationContext).toString(), Utils.getUsername(context?.applicationContext),
                            Utils.getProfilePhotoURL(context?.applicationContext), approveRequestResponse.requestMessage)
                }
        } else approveRequestResponse.handleFailure(activity)
    }

    override fun approveRequestFailed() {}

    /**
     * The outcome returns through deleteRequestReady with the same requester id.
     */
    fun deleteRequest(requesterUserId: Int) { if (requestsPresenter != null) requestsPresenter!!.deleteRequest(Utils.getToken(activity?.applicationContext), Utils.getUserId(activity?.applicationContext), requesterUserId) }

    /**
     * Same row removal and auto-dismiss as an approval, without the hand-off to RequestsFragment
     * and without any message to the requester.
     */
    override fun deleteRequestReady(baseResponse: BaseResponse, requesterUserId: Int) {
        if (baseResponse.isStatus) {
            if (requestsDialog != null)
                if (requestsDialog!!.isShowing && requestsRecyclerView != null) {
                    (requestsRecyclerView?.adapter as RequestsAdapter?)?.deleteRequestFromList(requesterUserId)
                    (requestsRecyclerView?.adapter as RequestsAdapter?)?.notifyDataSetChanged()
                    if (RequestsAdapter.requestsList != null && RequestsAdapter.requestsList?.size == 0) {
                        if (requestsDialog != null) requestsDialog!!.dismiss()
                    }
                }
        } else baseResponse.handleFailure(activity)
    }

    override fun deleteRequestFailed() {}

    /**
     * Makes the view visible and slides it up to translation 0.
     */
    private fun showLoadingMoreContentView() {
        if (view!!.findViewById<RelativeLayout>(R.id.loadingMoreContentView) != null) {
            view!!.findViewById<RelativeLayout>(R.id.loadingMoreContentView).visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.loadingMoreContentView).animate().translationY(0f).setInterpolator(DecelerateInterpolator(2f)).start()
        }
    }

    /**
     * Slides the view down by its height plus two margins so it sits fully below its resting
     * place; a 48 px view with 16 px and 8 px margins moves 72 px.
     */
    private fun hideLoadingMoreContentView() {
        if (view!!.findViewById<RelativeLayout>(R.id.loadingMoreContentView) != null) view!!.findViewById<RelativeLayout>(R.id.loadingMoreContentView).animate().translationY(view!!.findViewById<RelativeLayout>(R.id.loadingMoreContentView).height.toFloat() + resources.getDimensionPixelSize(R.dimen.activity_vertical_margin) + resources.getDimensionPixelSize(R.dimen.margin_half)).setInterpolator(AccelerateInterpolator(2f)).start()
    }
}
