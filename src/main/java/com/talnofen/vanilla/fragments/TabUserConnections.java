/*
 * Inflates a pager with a tab strip and fills it with two nested pages. They are managed by the
 * child fragment manager because the pager lives inside this fragment. Both getItem and
 * getPageTitle pick the page by comparing the position with tabUserMatchesSecNumber.
 */
package com.talnofen.vanilla.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.legacy.TabUserMatches;

/**
 * The legacy connections tab of UserActivity: conversations and matches in a nested pager.
 */
public class TabUserConnections extends Fragment {

    /**
     * Position 1 is matches; any other position, in practice 0, is conversations.
     */
    private static final int tabUserMatchesSecNumber = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_user_connections, container, false);
        ViewPager viewPager = rootView.findViewById(R.id.connectionsViewPager);
        TabLayout tabLayout = rootView.findViewById(R.id.connectionsTabs);

        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives TabUserConversations.newInstance(0), passing the position on.
            return position == tabUserMatchesSecNumber ? new TabUserMatches() : TabUserConversations.newInstance(position);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the same test as getItem, so each tab and its page agree.
            return getString(position == tabUserMatchesSecNumber ? R.string.legacy_tab_matches : R.string.legacy_tab_conversations);
        }
    }
}
