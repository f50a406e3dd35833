/*
 * Shows the user's visits in a grid. onCreateView binds the views, builds a VisitsPresenter with
 * this fragment as its listener and asks it for visits at once. The presenter answers through
 * userVisitsReady or userVisitsFailed. A good response fills the grid with a VisitAdapter, and
 * both paths fade out the loading bar. After a response, visit notifications still shown in the
 * status bar are removed. onDestroyView cancels requests tied to the context and detaches the
 * adapter.
 */
package com.talnofen.vanilla.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.activities.UserSettingsActivity;
import com.talnofen.vanilla.adapters.VisitAdapter;
import com.talnofen.vanilla.models.UserVisitsResponse;
import com.talnofen.vanilla.presenters.VisitsPresenter;
import com.talnofen.vanilla.services.MyFirebaseMessagingService;
import com.talnofen.vanilla.utils.Utils;
import com.talnofen.vanilla.views.MyGridView;

public class TabVisits extends Fragment implements VisitsPresenter.VisitsPresenterListener {

    /**
     * These fields are filled by ButterKnife.bind in onCreateView and stay null before that.
     */
    @BindView(R.id.visitsInfoTextView) TextView visitsInfoTextView;
    @BindView(R.id.visitsGridView) MyGridView visitsGridView;
    @BindView(R.id.loadingProgressBar) ProgressBar loadingProgressBar;
    @BindView(R.id.notificationSettingsParentView) RelativeLayout notificationSettingsParentView;

    /**
     * Created anew in each onCreateView, so getUserVisitsPost must not be called before the view
     * exists.
     */
    private VisitsPresenter visitsPresenter;

    @Override
    public void onDestroyView() {
        // Requests registered under this context are cancelled before the view is torn down.
        RestService.cancelRequestsWithContext(getContext());

        // The guard covers a view that was never bound.
        if (visitsGridView != null) {
            visitsGridView.setAdapter(null);
        }

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_visits, container, false);
        ButterKnife.bind(this, rootView);
        // Passing this fragment as listener routes results back to userVisitsReady or
        // userVisitsFailed.
        visitsPresenter = new VisitsPresenter(getContext(), this);

        // Tapping anywhere in the notification settings row opens UserSettingsActivity.
        notificationSettingsParentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userSettingsIntent = new Intent(getContext(), UserSettingsActivity.class);
                getActivity().startActivity(userSettingsIntent);
            }
        });
        getUserVisitsPost();

        return rootView;
    }

    public void getUserVisitsPost() {
        // When the fragment is detached, no request is sent and the loading bar is left as it is.
        if (getActivity()!=null && getContext()!=null){
            visitsPresenter.getUserVisits(Utils.getToken(getContext()), Utils.getUserId(getContext()));
        }else{
            Log.e("NULL", "ACTIVITY OR CONTEXT");
        }
    }

    @Override
    public void userVisitsReady(UserVisitsResponse userVisitsResponse) {
        // A response that arrives after detach is dropped entirely, including the notification
        // cleanup.
        if (getContext() != null) {
            if (userVisitsResponse.isStatus()){

                // The adapter gets the visit list plus the offset that
                // Utils.timeZoneDifferenceBetween derives from the server's reported time zone.
                VisitAdapter visitAdapter = new VisitAdapter(userVisitsResponse.getVisits(),
                        getContext(),
                        Utils.timeZoneDifferenceBetween(userVisitsResponse.getSystemTimeZone()));

                visitsGridView.setAdapter(visitAdapter);

            }else{
                // A false status is handed to the response's own failure handling, together with
                // the activity.
                userVisitsResponse.handleFailure(getActivity());
            }

            // The visibility check avoids starting the 150 ms fade again once the bar is already
            // gone.
            if (loadingProgressBar.getVisibility() != View.GONE) {
                Utils.fadeAnimation(loadingProgressBar,1.0F,0.0F,150,View.GONE);
            }

            // Runs after both true and false statuses.
            cancelVisitNotifications();
        }
    }

    @Override
    public void userVisitsFailed() {
        // A transport failure only hides the loading bar; the grid keeps whatever it showed
        // before.
        if (loadingProgressBar.getVisibility() != View.GONE) {
            Utils.fadeAnimation(loadingProgressBar,1.0F,0.0F,150,View.GONE);
        }
    }

    private void cancelVisitNotifications() {
        try {
            NotificationManager nMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // getActiveNotifications needs API level M, so older devices skip the cleanup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] statusBarNotifications = nMgr.getActiveNotifications();

                for (int i = 0; i < statusBarNotifications.length; i++) {
                    StatusBarNotification statusBarNotification = statusBarNotifications[i];
                    if (statusBarNotification != null) {
                        // The first decimal digit of a notification id marks its kind. For
                        // example, an id of 31245 gives "3", which parses to 3 and is compared
                        // with the new-visit case constant.
                        if (Integer.parseInt(Integer.toString(statusBarNotification.getId()).substring(0, 1)) == MyFirebaseMessagingService.NOTIFICATION_NEW_VISIT_CASE) {
                            nMgr.cancel(statusBarNotification.getId());
                        }
                    }
                }
            }
        } catch (Exception error) {
            // Any exception here, for example from parsing an id that starts with a minus sign, is
            // only logged.
            Log.e("Error", error.getMessage());
        }
    }
}
