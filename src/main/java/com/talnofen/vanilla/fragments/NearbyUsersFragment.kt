/*
 * Shows a three-column grid of users near the stored location, filtered by three tabs (all,
 * online, new). It loads pages through NearbyUsersPresenter, which reports back through
 * usersNearbyReady or usersNearbyFailed. Loads are started by becoming visible, EventBus messages,
 * resuming after a pause, tab selection, pull-to-refresh, scrolling to the end and the try-again
 * button. Every load goes through getUsersNearby, and the flags loadingNearbyUsers,
 * loadedNearbyUsers, shouldReload and viewCreated decide which of these triggers actually fire.
 * The view must exist (viewCreated) before visibility changes or refresh events touch the
 * synthetic views.
 */
package com.talnofen.vanilla.fragments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.Toast

import com.talnofen.vanilla.R
import com.talnofen.vanilla.activities.SearchSettingsActivity
import com.talnofen.vanilla.adapters.EmptyRecyclerViewAdapter
import com.talnofen.vanilla.adapters.NearbyUsersAdapter
import com.talnofen.vanilla.models.MessageEvent
import com.talnofen.vanilla.models.UsersNearbyResponse
import com.talnofen.vanilla.presenters.NearbyUsersPresenter
import com.talnofen.vanilla.utils.Constants
import com.talnofen.vanilla.utils.MyRecyclerScroll
import com.talnofen.vanilla.utils.Utils

import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.fragment_nearby_users.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class NearbyUsersFragment : Fragment(), NearbyUsersPresenter.NearbyUsersPresenterListener {

    /**
     * Starts at 0, which matches none of the constants; getUsersNearby tests only the online and
     * new-member cases, so 0 requests the same unfiltered list as CASE_ALL_PEOPLE.
     */
    var currentCase = 0

    private var nearbyUsersPresenter: NearbyUsersPresenter? = null

    /**
     * True only while a presenter request is outstanding; it is set just before the call and
     * cleared by usersNearbyReady, usersNearbyFailed or the offline branch.
     */
    private var loadingNearbyUsers: Boolean = false
    /**
     * Set after the first successful response and never cleared here, so later automatic triggers
     * stop asking for a first load.
     */
    private var loadedNearbyUsers: Boolean = false
    /**
     * Records a refresh event that arrived while the fragment was hidden; setUserVisibleHint acts
     * on it and a successful response clears it.
     */
    private var shouldReload: Boolean = false
    /**
     * Holds the last page actually received, so the next scroll asks for currentPage + 1.
     */
    private var currentPage: Int = 1
    /**
     * Also sets the paging threshold in scrollEvent: paging starts only once the adapter holds at
     * least 32 items.
     */
    private var perPage: Int = 33
    private var nearbyUsersAdapter: NearbyUsersAdapter? = null
    /**
     * Time of the last successful response, used for the two-minute refresh of the online tab.
     */
    private var lastRefreshDate: Date? = null

    companion object {
        @JvmStatic
        val CASE_ALL_PEOPLE = 1

        @JvmStatic
        val CASE_ONLY_ONLINE_PEOPLE = 2

        @JvmStatic
        val CASE_NEW_MEMBERS = 3
    }

    private var pausedActivity: Boolean = false
    private var viewCreated: Boolean = false

    /**
     * Events are delivered only between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Lets onResume tell a return from a pause apart from the first resume.
     */
    override fun onPause() {
        super.onPause()
        pausedActivity = true
    }

    /**
     * Cleared so that setUserVisibleHint and refresh events stop touching views that no longer
     * exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewCreated = false
    }

    @Subscribe
    fun onEvent(messageEvent: MessageEvent) {

        // A load event starts a first load only when visible and nothing is loaded or in flight;
        // unlike the refresh branch, it does not check viewCreated.
        if (context != null && userVisibleHint && messageEvent.messageCode == Constants.EVENT_BUS_LOAD_NEARBY_USERS_CODE) {
            if (!loadedNearbyUsers && !loadingNearbyUsers) {
                getUsersNearby(1, perPage, false, false)
            }
        } else if (context != null && viewCreated && messageEvent.messageCode == Constants.EVENT_BUS_REFRESH_NEARBY_USERS_CODE) {
            // A refresh that arrives while hidden is deferred through shouldReload until the
            // fragment becomes visible.
            if (userVisibleHint) {
                getUsersNearby(1, perPage, false, false)
            } else {
                shouldReload = true
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_nearby_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(activity == null) return

        // The presenter gets the application context, not the activity.
        nearbyUsersPresenter = NearbyUsersPresenter(activity!!.applicationContext, this)

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.all).toUpperCase(Locale.getDefault())))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.online).toUpperCase(Locale.getDefault())))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.new_capital).toUpperCase(Locale.getDefault())))

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            // Clears the grid, shows the spinner and forces page 1 with the new filter even if
            // another request is still in flight.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if(tab != null){
                    when(tab.position){
                        0 -> currentCase = CASE_ALL_PEOPLE
                        1 -> currentCase = CASE_ONLY_ONLINE_PEOPLE
                        2 -> currentCase = CASE_NEW_MEMBERS
                    }
                    usersNearbyRecyclerView.adapter = EmptyRecyclerViewAdapter()
                    loadingProgressBar.visibility = View.VISIBLE
                    getUsersNearby(1, perPage, false, true)
                }
            }

        })

        // Apply the bold custom font to the tab labels
        try{
            // Takes the tab strip as the first child of the TabLayout, holding one ViewGroup per
            // tab; any other structure fails a cast, ends in the catch and keeps the default font.
            val tabs = tabLayout.getChildAt(0) as ViewGroup
            for(i in 0 until tabs.childCount){
                val tab = tabs.getChildAt(i) as ViewGroup
                for(j in 0 until tab.childCount){
                    val tabViewChild = tab.getChildAt(j)
                    if(tabViewChild is TextView){
                        tabViewChild.typeface = Utils.getCustomFontBold(context)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            tabViewChild.letterSpacing = 0.06f
                    }
                }
            }
        }catch (e : Exception){
            android.util.Log.e("Tab error", e.message)
        }

        filterImageButton.setOnClickListener {
            val searchSettings = Intent(activity, SearchSettingsActivity::class.java)
            startActivity(searchSettings)
        }

        // GridLayoutManager extends LinearLayoutManager, which makes the cast in scrollEvent
        // valid.
        val gridLayoutManager = GridLayoutManager(context, 3)

        usersNearbyRecyclerView.layoutManager = gridLayoutManager

        usersNearbySwipeRefreshLayout.setColorSchemeColors(resources.getColor(R.color.colorPrimary))
        usersNearbySwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // Not forced, so while a request is in flight the call returns at once and the
                // spinner stays until that response clears it.
                getUsersNearby(1, perPage, true, false)
            }
        })

        usersNearbySwipeRefreshLayout.setProgressViewOffset(false, 0, usersNearbySwipeRefreshLayout.progressViewEndOffset)

        val mScrollListener = object : MyRecyclerScroll() {

            override fun show() {
                nearbyUsersToolbar.animate()
                        .translationY(0f)
                        .setInterpolator(DecelerateInterpolator(2f)).start()
            }

            override fun hide() {
                nearbyUsersToolbar.animate()
                        .translationY((nearbyUsersToolbar.height * -1).toFloat())
                        .setInterpolator(AccelerateInterpolator(2f)).start()
            }

            override fun scrollEvent(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // Example: with perPage 33 the threshold is 32, so a first page of 20 users never
                // triggers paging.
                if (recyclerView!!.adapter.itemCount >= perPage - 1 && !loadingNearbyUsers) {
                    val lastVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                    // Fires only when the last item is fully visible; with 33 items that is
                    // position 32.
                    if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.adapter.itemCount - 1) {
                        // currentPage advances only in usersNearbyReady, so a failed page is
                        // requested again on the next scroll to the end. The panel is shown first,
                        // so a request that ends at once (offline, no location) hides it again.
                        showLoadingMoreContentView()
                        getUsersNearby(currentPage+1, perPage, false, false)
                    }
                }

            }
        }

        usersNearbyRecyclerView.addOnScrollListener(mScrollListener)

        // The button is shown only while nothing has loaded, when currentPage is still 1; it hides
        // itself, and getUsersNearby shows it again if the device is still offline.
        tryAgainButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                v.visibility = View.GONE
                getUsersNearby(currentPage, perPage, false, false)
            }
        })

        // Starts the load-more panel off-screen below its position.
        hideLoadingMoreContentView()

        viewCreated = true
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Visibility changes before onViewCreated, or after onDestroyView, are ignored.
        if (!viewCreated) return

        // -1 means no earlier refresh, which keeps the two-minute check below from firing.
        var diffInMins: Long = -1
        if (isVisibleToUser && context != null && !loadedNearbyUsers && !loadingNearbyUsers) {
            getUsersNearby(1, perPage, false, false)
        }else if (isVisibleToUser && context != null && shouldReload) {
            getUsersNearby(1, perPage, false, false)
        }else if(currentCase == CASE_ONLY_ONLINE_PEOPLE && loadedNearbyUsers
                && !loadingNearbyUsers){
            try {
                if(lastRefreshDate != null){
                    val nowDate = Date()
                    val diffInMs = nowDate.time - lastRefreshDate!!.time
                    diffInMins = TimeUnit.MILLISECONDS.toMinutes(diffInMs)
                }
            }catch (e : Exception){
                e.printStackTrace()
            }
            if(diffInMins >= 2){
                getUsersNearby(1, perPage, false, false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only a return from a pause retries a first load that has not happened yet; the first
        // resume skips this.
        if(pausedActivity && context != null && userVisibleHint && !loadedNearbyUsers && !loadingNearbyUsers){
            getUsersNearby(1, perPage, false, false)
        }
        pausedActivity = false
    }

    private fun getUsersNearby(mPage: Int, mPerPage: Int, isRefreshing: Boolean, forceToLoad: Boolean){
        // forceToLoad lets a tab change bypass the in-flight guard.
        if(!forceToLoad && loadingNearbyUsers) return
        // Offline: clears every indicator, offers try-again only if nothing was ever loaded, and
        // clears the loading flag.
        if(!Utils.isNetworkAvailable(context)){
            usersNearbySwipeRefreshLayout.isRefreshing = false
            loadingProgressBar.visibility = View.GONE
            hideLoadingMoreContentView()
            if(!loadedNearbyUsers)
                tryAgainButton.visibility = View.VISIBLE
            Toast.makeText(context, getContext()?.getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
            loadingNearbyUsers = false
            return
        }

        // NaN marks a coordinate that has not been stored.
        var lat: Double = Utils.getUserLatitude(context)
        var lon: Double = Utils.getUserLongitude(context)

        // Without a stored location no request is made; the spinners and the panel are cleared.
        if (lat.isNaN() || lon.isNaN()) {
            usersNearbySwipeRefreshLayout.isRefreshing = false
            loadingProgressBar.visibility = View.GONE
            hideLoadingMoreContentView()
            return
        }else {
            // The flag is raised only when a request is actually sent.
            loadingNearbyUsers = true
        }
        // Passes the online limit only for the online tab and null otherwise, 1 for the
        // new-members tab and 0 otherwise, then a fixed 1, the page and the page size.
        nearbyUsersPresenter?.getUsersNearby(Utils.getToken(activity?.applicationContext), Utils.getUserId(activity?.applicationContext), lat, lon,
                if(currentCase == CASE_ONLY_ONLINE_PEOPLE) Constants.LAST_ACTIVITY_MIN_LIMIT.toString() else null,
                if(currentCase == CASE_NEW_MEMBERS) 1 else 0,
                1, mPage, mPerPage)
    }

    /**
     * Views are reached through safe calls because the response may arrive after the view has been
     * destroyed.
     */
    override fun usersNearbyReady(usersNearbyResponse: UsersNearbyResponse, page: Int) {
        if (context != null) {
            usersNearbySwipeRefreshLayout?.isRefreshing = false
            loadingProgressBar?.visibility = View.GONE
            if (usersNearbyResponse.isStatus) {
                lastRefreshDate = Date()
                // A response with a false status leaves currentPage and loadedNearbyUsers
                // unchanged, so the same page can be asked for again.
                currentPage = page

                // Page 1 replaces the adapter and brings the toolbar back; later pages are
                // appended to the existing adapter.
                if (page == 1) {
                    nearbyUsersToolbar?.animate()
                            ?.translationY(0f)
                            ?.setInterpolator(DecelerateInterpolator(2f))?.start()
                    nearbyUsersAdapter = NearbyUsersAdapter(activity?.applicationContext, usersNearbyResponse.usersNearby)
                    usersNearbyRecyclerView?.adapter = nearbyUsersAdapter
                }else{
                    // A later page that arrives with no adapter is dropped.
                    if(page > 1 && nearbyUsersAdapter != null){
                        nearbyUsersAdapter?.addItems(usersNearbyResponse.usersNearby)
                    }
                }
                loadedNearbyUsers = true
                shouldReload = false
            }else{
                usersNearbyResponse.handleFailure(activity)
            }
            loadingNearbyUsers = false
            hideLoadingMoreContentView()
        }
    }

    /**
     * Leaves currentPage and loadedNearbyUsers as they were, so scrolling to the end requests the
     * failed page again.
     */
    override fun usersNearbyFailed() {
        if(context == null) return
        loadingNearbyUsers = false
        if(usersNearbySwipeRefreshLayout != null)
            usersNearbySwipeRefreshLayout.isRefreshing = false
        if(loadingProgressBar != null)
            loadingProgressBar.visibility = View.GONE
        hideLoadingMoreContentView()
    }

    private fun showLoadingMoreContentView() {
        if (loadingMoreContentView != null) {
            loadingMoreContentView.visibility = View.VISIBLE
            loadingMoreContentView.animate()
                    .translationY(0f)
                    .setInterpolator(DecelerateInterpolator(2f))
                    .start()
        }
    }

    /**
     * Moves the panel down by its height plus two margins so that it leaves the screen; its
     * visibility stays VISIBLE.
     */
    private fun hideLoadingMoreContentView() {
        if (loadingMoreContentView != null) {
            loadingMoreContentView.animate()
                    .translationY((loadingMoreContentView.height + resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
                            + resources.getDimensionPixelSize(R.dimen.margin_half)).toFloat())
                    .setInterpolator(AccelerateInterpolator(2f))
                    .start()
        }
    }
}
