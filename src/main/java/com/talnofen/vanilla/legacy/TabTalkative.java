/*
 * Shows a two-column grid of users for one of two cases, fetched through TalkativePresenter, and
 * decides when to fetch from the stored location, the tab's visibility, pull-to-refresh and sticky
 * bus events. Every fetch goes through getTalkativeUsers, which sets isTalkativesLoading and calls
 * the presenter. The presenter answers through talkativeUsersReady or talkativeUsersFailed, which
 * clear that flag, stop the swipe indicator and update the status text. The waitingForGPS flag
 * records that a fetch was skipped or failed before any list loaded, so a later visibility change
 * or load event retries it. The fragment must be built by newInstance, because onCreateView reads
 * its case from the arguments.
 */
package com.talnofen.vanilla.legacy;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.adapters.EmptyRecyclerViewAdapter;
import com.talnofen.vanilla.adapters.TalkativeAdapter;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.TalkativeUser;
import com.talnofen.vanilla.models.TalkativeUsersResponse;
import com.talnofen.vanilla.presenters.TalkativePresenter;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TabTalkative extends Fragment implements TalkativePresenter.TalkativePresenterListener {

    /**
     * Case values passed through newInstance to the presenter; only the online case gets the
     * staleness reload in setUserVisibleHint.
     */
    public static final int TALKATIVE_CASE_ALL = 1;
    public static final int TALKATIVE_CASE_ONLY_ONLINE = 2;

    public int currentCase = TALKATIVE_CASE_ALL;

    /**
     * True once a successful response has been shown; onCreateView and the clear event reset it to
     * false.
     */
    public boolean loadedTalkatives = false;
    /**
     * Set when a fetch was deferred for lack of coordinates or failed before any list loaded;
     * cleared when a fetch starts.
     */
    public boolean waitingForGPS = false;
    public boolean shouldLoadTalkatives = false;
    public boolean appearedBefore = false;

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart means a sticky event posted while the fragment was stopped is
        // still delivered on the next start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A branch that acts removes its sticky event so it is not delivered again. A refresh event
     * arriving before any list has loaded matches no branch, stays sticky, and is retried on the
     * next registration. A load event fetches only when nothing has loaded and a fetch was
     * deferred.
     */
    @Subscribe(sticky = true)
    public void onEvent(MessageEvent messageEvent){

        if (getContext() != null && messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_REFRESH_TALKATIVES_CODE()
                && Utils.isTalkative(getContext()) && loadedTalkatives){

            getTalkativeUsers();
            EventBus.getDefault().removeStickyEvent(messageEvent);

        } else if (getContext() != null && messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_LOAD_TALKATIVES_CODE()
                && Utils.isTalkative(getContext())){

            if (!loadedTalkatives && waitingForGPS){
                getTalkativeUsers();
            }
            EventBus.getDefault().removeStickyEvent(messageEvent);

        } else if (getContext() != null && messageEvent.getMessageCode() == Constants.Companion.getEVENT_BUS_CLEAR_TALKATIVES_CODE()){

            // Dropping the adapter and clearing loadedTalkatives together makes the next visible
            // call fetch from scratch.
            talkativeRecyclerView.setAdapter(new EmptyRecyclerViewAdapter());
            talkativeAdapter = null;
            loadedTalkatives = false;
            shouldLoadTalkatives = false;
            EventBus.getDefault().removeStickyEvent(messageEvent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_talkative, container, false);
        ButterKnife.bind(this, rootView);

        // Each new view starts with no load in flight and no list, so flags left from an earlier
        // view of this instance cannot block the first fetch.
        lastTalkativeUsersUpdate = null;
        // getArguments returns null for a fragment not made through newInstance.
        currentCase = getArguments().getInt("currentCase");
        isTalkativesLoading = false;
        loadedTalkatives = false;
        waitingForGPS = false;

        talkativeSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        talkativeSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh goes through the same guards, so pulling during a load only
                // stops the indicator.
                getTalkativeUsers();
            }
        });

        talkativePresenter = new TalkativePresenter(getContext(), this, currentCase);

        talkativeRecyclerView.setHasFixedSize(true);

        int noOfColumns = 2;
        talkativeRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), noOfColumns));
        talkativeRecyclerView.setAdapter(new EmptyRecyclerViewAdapter());

        Double userLatitude = Utils.getUserLatitude(getContext());
        Double userLongitude = Utils.getUserLongitude(getContext());

        // Only the "all" page fetches as soon as its view exists, and only when both coordinates
        // are stored; the online page waits for setUserVisibleHint.
        if (currentCase == TALKATIVE_CASE_ALL && userLatitude != null && userLongitude != null) {
            getTalkativeUsers();
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager can call this before the fragment is attached, when there is no context; such
        // calls do nothing.
        if (getContext() != null) {
            if (isVisibleToUser) {

                appearedBefore = true;

                boolean isTalkativeModeEnabled = Utils.isTalkative(getContext());

                if (isTalkativeModeEnabled) {

                    Double userLatitude = Utils.getUserLatitude(getContext());
                    Double userLongitude = Utils.getUserLongitude(getContext());

                    // Before the first load: with no coordinates, mark the fetch as deferred and
                    // stop; with coordinates after a deferral, fetch now.
                    if (!loadedTalkatives) {
                        if (userLatitude == null || userLongitude == null) {
                            waitingForGPS = true;
                            return;
                        } else if (waitingForGPS) {

                            getTalkativeUsers();
                            return;
                        }
                    }

                    // Stays -1 unless this is the online page with an earlier response. TimeUnit
                    // truncates the age: 150,000 ms gives 2 minutes and triggers the reload below,
                    // while 119,999 ms gives 1 minute and does not.
                    long diffInMins = -1;

                    if (currentCase == TALKATIVE_CASE_ONLY_ONLINE) {

                        try {
                            if (lastTalkativeUsersUpdate != null) {
                                long diffInMs = new Date().getTime() - lastTalkativeUsersUpdate.getTime();
                                diffInMins = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // The online list is reloaded once it is at least two minutes old
                    if (Utils.isTalkative(getContext()) && !loadedTalkatives &&
                            !userLatitude.isNaN() && !userLongitude.isNaN()) {
                        getTalkativeUsers();
                    } else if (Utils.isTalkative(getContext()) && loadedTalkatives
                            && currentCase == TALKATIVE_CASE_ONLY_ONLINE && lastTalkativeUsersUpdate != null &&
                            diffInMins >= 2) {
                        getTalkativeUsers();
                    }
                }
            }
        }
    }

    private void getTalkativeUsers(){

        // Only one request runs at a time; a second call while loading just stops the refresh
        // indicator.
        if (isTalkativesLoading){
            talkativeSwipeRefreshLayout.setRefreshing(false);
            return;
        } else {
            // A zero coordinate counts as no location, so the fetch is deferred and retried later.
            if (Utils.getUserLatitude(getContext()) == 0 || Utils.getUserLongitude(getContext()) == 0){
                waitingForGPS = true;
                talkativeSwipeRefreshLayout.setRefreshing(false);
                return;
            }
        }

        if (talkativeStatusTextView != null) {
            talkativeStatusTextView.setText(getString(R.string.seeking_for_users));
            // The "seeking" text is shown only before the first load, so refreshing an existing
            // list does not cover it.
            if (!loadedTalkatives) {
                talkativeStatusTextView.setVisibility(View.VISIBLE);
            }
        }
        // The flag is set before the presenter call so any call arriving before the response is
        // rejected.
        isTalkativesLoading = true;
        waitingForGPS = false;

        talkativePresenter.getTalkativeUsers();
    }

    /**
     * Stores the case in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static TabTalkative newInstance(int currentCase) {
        TabTalkative fragment = new TabTalkative();
        Bundle args = new Bundle();
        args.putInt("currentCase", currentCase);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void talkativeUsersReady(TalkativeUsersResponse talkativeUsersResponse) {

        // The timestamp is set before the status check, so an unsuccessful response also restarts
        // the two-minute timer.
        lastTalkativeUsersUpdate = new Date();

        shouldLoadTalkatives = false;

        // Hide swipe-down refreshing indicator
        talkativeSwipeRefreshLayout.setRefreshing(false);

        if (talkativeUsersResponse.isStatus()){
            List<TalkativeUser> talkativeUsers = talkativeUsersResponse.getTalkativeUsers();

            // A null list is treated as empty, so the adapter and the size check below both work.
            if (talkativeUsers == null){
                talkativeUsers = new ArrayList<>();
            }

            talkativeAdapter = new TalkativeAdapter(getContext(), talkativeUsers);
            talkativeRecyclerView.setAdapter(talkativeAdapter);

            // With an empty list the status text switches to "empty" and fades in over 150 ms;
            // with any users it fades out.
            if (talkativeUsers.size() == 0){
                talkativeStatusTextView.setText(R.string.empty);
                if (talkativeStatusTextView.getVisibility() != View.VISIBLE) {
                    Utils.fadeAnimation(talkativeStatusTextView, 0.0f, 1.0f, 150, View.VISIBLE);
                }
            } else {
                if (talkativeStatusTextView.getVisibility() == View.VISIBLE) {
                    Utils.fadeAnimation(talkativeStatusTextView, 1.0f, 0.0f, 150, View.GONE);
                }
            }

            isTalkativesLoading = false;
            loadedTalkatives = true;

        } else {
            // On an unsuccessful status, loadedTalkatives is not changed, so an earlier list stays
            // on screen.
            isTalkativesLoading = false;
            talkativeUsersResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void talkativeUsersFailed() {

        // Hide swipe-down refreshing indicator
        talkativeSwipeRefreshLayout.setRefreshing(false);

        // A failure before anything has loaded is marked as deferred, so the next visibility
        // change or load event retries it.
        if (!loadedTalkatives) {
            waitingForGPS = true;
        }

        isTalkativesLoading = false;
        if (talkativeStatusTextView.getVisibility() == View.VISIBLE) {
            Utils.fadeAnimation(talkativeStatusTextView, 1.0f, 0.0f, 150, View.GONE);
        }
    }

    /**
     * Time of the last response from the presenter; null until the first one.
     */
    private Date lastTalkativeUsersUpdate;

    /**
     * True from the start of a fetch until either presenter callback.
     */
    private boolean isTalkativesLoading;

    /**
     * Set by ButterKnife.bind in onCreateView; null before that.
     */
    @BindView(R.id.talkativeRecyclerView) RecyclerView talkativeRecyclerView;
    @BindView(R.id.talkativeStatusTextView) TextView talkativeStatusTextView;
    @BindView(R.id.totalTalkativesTextView) TextView totalTalkativesTextView;
    @BindView(R.id.talkativeSwipeRefreshLayout) SwipeRefreshLayout talkativeSwipeRefreshLayout;

    private TalkativeAdapter talkativeAdapter;
    private TalkativePresenter talkativePresenter;

    /**
     * Divides the screen width in dp by the column width and truncates the result. For example,
     * 1080 px at density 3.0 is 360 dp, and 360 / 160 = 2.25, giving 2 columns.
     */
    public static int calculateNoOfColumns(Context context, int columnWidth) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return (int) (dpWidth / columnWidth);
    }
}
