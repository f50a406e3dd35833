/*
 * Sets fonts and layout, binds the back button and pager, and gives the pager a one-page adapter
 * before moving to the page the launching intent asks for. When the activity is destroyed, it
 * posts a sticky refresh event, so a subscriber that registers afterwards still receives it.
 */
package com.talnofen.vanilla.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.fragments.TabVisits;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.utils.Constants;

import org.greenrobot.eventbus.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Holds TabVisits in a pager and opens the page named by the int extra "pager_section_number"
 * (0, the visits, when absent, as from a visit notification). On leaving, the profile tab is told
 * to reload its new-visits count.
 */
public class VisitsAndLikesActivity extends AppCompatActivity {

    @BindView(R.id.back_image_button)
    ImageButton backImageButton;
    @BindView(R.id.visitsAndLikesViewPager)
    ViewPager visitsAndLikesViewPager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_visits_and_likes);
        ButterKnife.bind(this);

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitsAndLikesActivity.this.onBackPressed();
            }
        });

        visitsAndLikesViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // ViewPager clamps the item to the page range. With one page, any extra value, like the
        // default, opens page 0.
        visitsAndLikesViewPager.setCurrentItem(getIntent().getIntExtra("pager_section_number", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted sticky, so it stays on the bus after this activity is gone and reaches a
        // subscriber that registers later.
        EventBus.getDefault().postSticky(new MessageEvent(Constants.Companion.getEVENT_BUS_REFRESH_VISITS_COUNT_CODE()));
    }

    /**
     * One page: the visits.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the page's fragment is not already in the
            // fragment manager, so a new instance is not made on every swipe.
            return new TabVisits();
        }

        @Override
        public int getCount() {
            // Must agree with getItem, which returns the same tab for any position.
            return 1;
        }
    }
}
