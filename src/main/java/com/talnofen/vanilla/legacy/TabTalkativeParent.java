/*
 * Hosts two TabTalkative pages, "all" and "online", in a ViewPager with tabs, plus an overlay with
 * a button that turns the mode on. The button sends the new state to the server through
 * RestService. On a successful status it stores the state through MainActivity, posts a load event
 * for the pages, and shows or hides the overlay through arrangeTalkative. arrangeTalkative maps a
 * mode value to the overlay and, for any value but 1, also posts the event that empties the pages'
 * lists. onResume calls it with the locally stored mode, and getTalkativeModePost calls it with
 * the server's value.
 */
package com.talnofen.vanilla.legacy;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.activities.MainActivity;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabTalkativeParent extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_talkative_parent, container, false);
        ButterKnife.bind(this, rootView);

        // Create the adapter that will return a fragment for each of the two
        // sections of the screen.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        assert mViewPager != null;

        // With two pages, a limit of one keeps both page fragments alive, so switching tabs does
        // not recreate the other page.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout.setupWithViewPager(mViewPager);

        enableTalkativeModeButton.setTypeface(Utils.getCustomFontBold(getContext()));
        enableTalkativeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until a response callback re-enables it, so only one
                // request is sent at a time.
                view.setEnabled(false);
                setTalkativeModePost(true);
            }
        });

        // The tab strip's first child holds one ViewGroup per tab. Each TextView inside gets the
        // bold font and, from Lollipop on, letter spacing, which that API level introduced. Any
        // exception is logged and the view is still returned.
        try {
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);


            int tabsCount = vg.getChildCount();

            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();

                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(Utils.getCustomFontBold(getContext()));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ((TextView) tabViewChild).setLetterSpacing(0.06f);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Tab error", e.getMessage());
        }

        return rootView;
    }

    public SectionsPagerAdapter mSectionsPagerAdapter;

    @BindView(R.id.container) ViewPager mViewPager;
    @BindView(R.id.tabs) TabLayout tabLayout;
    @BindView(R.id.enableTalkativeModeRelLay) RelativeLayout enableTalkativeModeRelLay;
    @BindView(R.id.enableTalkativeModeButton) Button enableTalkativeModeButton;

    public void arrangeTalkative(int talkativeVal){

        // A value of 1 means the mode is on, so the overlay fades out if shown; any other value
        // empties the pages and fades the overlay in.
        if (talkativeVal == 1) {

            if (enableTalkativeModeRelLay == null){
                Log.e("NULL", "ARRANGE TALKATIVE NULL VIEW");
            } else {
                if (enableTalkativeModeRelLay.getVisibility() == View.VISIBLE) {
                    Utils.fadeAnimation(enableTalkativeModeRelLay, 1.0f, 0.0f, 150, View.GONE);
                }
            }

        } else {

            // This uses post, not postSticky, so only pages registered at this moment (between
            // their onStart and onStop) receive the clear.
            EventBus.getDefault().post(new MessageEvent(
                    Constants.Companion.getEVENT_BUS_CLEAR_TALKATIVES_CODE()));

            if (enableTalkativeModeRelLay.getVisibility() != View.VISIBLE) {
                Utils.fadeAnimation(enableTalkativeModeRelLay, 0.0f, 1.0f, 150, View.VISIBLE);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Uses the locally stored mode without a server call; any exception is logged so
            // resume goes on.
            arrangeTalkative(Utils.isTalkative(getContext()) ? 1 : 0);
        } catch (Exception e){
            Log.e("Error", e.getMessage());
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position){
                case 0:
                    fragment = TabTalkative.newInstance(TabTalkative.TALKATIVE_CASE_ALL);
                    break;
                case 1:
                    fragment = TabTalkative.newInstance(TabTalkative.TALKATIVE_CASE_ONLY_ONLINE);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String pageTitle = null;

            switch (position) {
                case 0:
                    // Titles are upper-cased with the device's default locale.
                    pageTitle = getString(R.string.all).toUpperCase(Locale.getDefault());
                    break;
                case 1:
                    pageTitle = getString(R.string.online).toUpperCase(Locale.getDefault());
                    break;
            }

            return pageTitle;
        }
    }

    /**
     * Sends the token, the user id and the mode as 1 or 0. On a successful status it stores the
     * state and, only when enabling, posts the load event. An unsuccessful status is passed to
     * Utils.handleUnsuccessfulPost, and in every callback the button is enabled again.
     */
    public void setTalkativeModePost(boolean stateVal){

        if (getActivity() == null || getContext() == null){
            Log.e("NULL", "ACTIVITY OR CONTEXT");
            return;
        }

        // The answer can come after the user has left, when the fragment has no context.
        final Context context = getContext();
        final int talkativeValFinal;

        if (stateVal){
            talkativeValFinal = 1;
        } else {
            talkativeValFinal = 0;
        }

        RequestParams params = new RequestParams();
        params.put("token", Utils.getToken(getContext()));
        params.put("user_id", Utils.getUserId(getContext()));
        params.put("talkative", talkativeValFinal);

        String url = "user/settalkativemode";

        RestService.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    if (response.getBoolean("status")){

                        Utils.getUserLatitude(context);
                        Utils.getUserLongitude(context);

                        MainActivity.updateTalkativeStatus(context, stateVal);


                        if (stateVal) {

                            // TabTalkative handles this event by fetching only on a page that has
                            // nothing loaded and is waiting for a location.
                            EventBus.getDefault().post(new MessageEvent(
                                    Constants.Companion.getEVENT_BUS_LOAD_TALKATIVES_CODE()));
                        }

                        // The overlay is updated only after the state has been stored, so onResume
                        // later reads the same value.
                        arrangeTalkative(talkativeValFinal);
                    }
                    else {

                        Utils.handleUnsuccessfulPost(getActivity(), getContext(), response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after either branch and after a JSONException, so the button never stays
                // disabled after a successful response.
                enableTalkativeModeButton.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                enableTalkativeModeButton.setEnabled(true);

                Toast.makeText(context, context.getString(R.string.an_error_has_occured),
                        Toast.LENGTH_SHORT).show();

                if (errorResponse != null){
                    Log.e("ERROR", errorResponse.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                enableTalkativeModeButton.setEnabled(true);

                Toast.makeText(context, context.getString(R.string.an_error_has_occured),
                        Toast.LENGTH_SHORT).show();

                if (errorResponse != null){
                    Log.e("ERROR", errorResponse.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable e) {
                enableTalkativeModeButton.setEnabled(true);
                Toast.makeText(context, context.getString(R.string.an_error_has_occured),
                        Toast.LENGTH_SHORT).show();

                if (error != null) {
                    Log.e("ERROR", error);
                }
            }

        });
    }

    /**
     * Same request as setTalkativeModePost but without a mode value. The server's "talkative"
     * integer drives arrangeTalkative, and failures only toast and log.
     */
    public void getTalkativeModePost(){

        if (getActivity() == null || getContext() == null){
            Log.e("NULL", "ACTIVITY OR CONTEXT");
            return;
        }

        // The answer can come after the user has left, when the fragment has no context.
        final Context context = getContext();
        RequestParams params = new RequestParams();
        params.put("token", Utils.getToken(getContext()));
        params.put("user_id", Utils.getUserId(getContext()));


        String url = "user/gettalkativemode";

        RestService.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    if (response.getBoolean("status")){

                        // getInt throws JSONException when the key is absent; the catch below only
                        // prints it, so the overlay stays as it was.
                        int talkativeVal = response.getInt("talkative");

                        arrangeTalkative(talkativeVal);

                    }
                    else {

                        Utils.handleUnsuccessfulPost(getActivity(), getContext(), response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {

                Toast.makeText(context, context.getString(R.string.an_error_has_occured),
                        Toast.LENGTH_SHORT).show();

                if (errorResponse != null){
                    Log.e("ERROR", errorResponse.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                Toast.makeText(context, context.getString(R.string.an_error_has_occured),
                        Toast.LENGTH_SHORT).show();

                if (errorResponse != null){
                    Log.e("ERROR", errorResponse.toString());
                } else {
                    Log.e("ERROR", "ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable e) {

                Toast.makeText(context, context.getString(R.string.an_error_has_occured),
                        Toast.LENGTH_SHORT).show();

                if (error != null) {
                    Log.e("ERROR", error);
                }
            }

        });
    }
}
