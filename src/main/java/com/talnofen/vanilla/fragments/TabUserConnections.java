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
 * The legacy connections tab of UserActivity: conversations and matches in a nested pager. The
 * adapter is static so that UserProfileActivity can reach the attached TabUserMatches at
 * tabUserMatchesSecNumber to delete a match.
 */
public class TabUserConnections extends Fragment {

    public static SectionsPagerAdapter mSectionsPagerAdapter;
    public static final int tabUserMatchesSecNumber = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_user_connections, container, false);
        ViewPager viewPager = rootView.findViewById(R.id.connectionsViewPager);
        TabLayout tabLayout = rootView.findViewById(R.id.connectionsTabs);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        // With two pages, a limit of 1 keeps both attached.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    /**
     * getItem hands back the fragment shown at a position, so callers reach the attached one.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final Fragment[] tabs = new Fragment[2];

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (tabs[position] == null) {
                tabs[position] = position == tabUserMatchesSecNumber ? new TabUserMatches() : TabUserConversations.newInstance(position);
            }
            return tabs[position];
        }

        // A fragment the manager still holds (its view rebuilt, or state restored) is reused
        // without getItem; it is the one shown, so it is kept.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            tabs[position] = (Fragment) super.instantiateItem(container, position);
            return tabs[position];
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == tabUserMatchesSecNumber ? R.string.legacy_tab_matches : R.string.legacy_tab_conversations);
        }
    }
}
