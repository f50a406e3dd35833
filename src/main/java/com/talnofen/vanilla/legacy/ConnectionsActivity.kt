/*
 * Shows two swipeable tabs, requests at index 0 and conversations at index 1, and opens on the tab
 * chosen by the "case" int extra of the starting or a later intent. The pager's adapter builds the
 * tab fragments and titles, and the TabLayout mirrors the pager. The tab labels are then restyled
 * with a bold custom font. The companion's isAlive flag is set true at the end of onCreate and
 * false in onDestroy, while the back press checks HomeActivity's own flag.
 */
package com.talnofen.vanilla.legacy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView

import com.talnofen.vanilla.R
import com.talnofen.vanilla.activities.HomeActivity
import com.talnofen.vanilla.fragments.ConversationsFragment
import com.talnofen.vanilla.fragments.RequestsFragment
import com.talnofen.vanilla.utils.Constants
import com.talnofen.vanilla.utils.Utils

import kotlinx.android.synthetic.main.activity_connections.*

import uk.co.chrisjenx.calligraphy.CalligraphyConfig
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class ConnectionsActivity : AppCompatActivity() {

    /**
     * Both getters return this, so the inner adapter and the font lookup can reach the activity
     * without qualified this.
     */
    private val activity: Activity
        get() = this
    private val context: Context
        get() = this

    /**
     * Wrapping the base context lets Calligraphy apply fonts from the fontPath attribute when
     * views inflate.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Runs when this instance is reused for a new intent. It only ever moves to the requests tab,
     * and any other case value leaves the current tab as it is.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (container != null) {
            if (intent != null) {
                if (intent.getIntExtra("case", 0) == CASE_REQUESTS) {
                    if (container.currentItem != 0) {
                        container.currentItem = 0
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The font defaults are set before setContentView, so the inflated layout already uses
        // them.
        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.DEFAULT_FONT_PATH)
                .setFontAttrId(R.attr.fontPath)
                .build())

        setContentView(R.layout.activity_connections)

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        var sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        container.offscreenPageLimit = 2
        container.adapter = sectionsPagerAdapter

        // Builds one tab per adapter page, with labels taken from getPageTitle.
        tabLayout.setupWithViewPager(container)

        // A missing extra reads as 0, so every value other than 1, including CASE_CONVERSATIONS
        // (2), opens index 1.
        if (intent.getIntExtra("case", 0) == CASE_REQUESTS) {
            container.setCurrentItem(0)
        } else {
            container.setCurrentItem(1)
        }

        // Walks the TabLayout's first child (the tab strip), then each tab's children, giving
        // every TextView the bold font. Letter spacing is set only on API 21 and above. A failed
        // cast is logged and leaves the default tab styling.
        try {
            tabLayout.getChildAt(0).apply {
                (this as ViewGroup).apply tab@{
                    val tabsCount = childCount
                    for (i in 0 until tabsCount) {
                        (getChildAt(i) as ViewGroup).apply tabChild@{
                            val tabChildsCount = childCount
                            for (i in 0 until tabChildsCount) {
                                getChildAt(i).let {
                                    if (it is TextView) {
                                        it.typeface = Utils.getCustomFontBold(context)
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            it.letterSpacing = 0.06f
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Tab error", e.message)
        }

        backImageButton.setOnClickListener({
            finish()
        })

        isAlive = true
    }

    /**
     * After the default back handling, HomeActivity is started if its flag is false, so leaving
     * this screen brings up a home screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (!HomeActivity.isAlive) {
            var intent = Intent(context, HomeActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        isAlive = false
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * getCount is 2, so the null branch is not reached during normal paging.
         */
        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> {
                    RequestsFragment()
                }
                1 -> {
                    ConversationsFragment()
                }
                else -> null
            }
        }

        override fun getCount(): Int {
            return 2
        }

        /**
         * Titles are uppercased in the default locale, so the labels match position 0 requests and
         * position 1 conversations.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> {
                    activity.applicationContext.getString(R.string.requests).toUpperCase(java.util.Locale.getDefault())
                }
                1 -> {
                    activity.applicationContext.getString(R.string.conversations).toUpperCase(java.util.Locale.getDefault())
                }
                else -> null
            }
        }
    }

    companion object {

        /**
         * These values are compared with the "case" int extra in onCreate and onNewIntent.
         */
        @JvmStatic
        val CASE_REQUESTS = 1
        @JvmStatic
        val CASE_CONVERSATIONS = 2

        @JvmStatic
        var isAlive: Boolean = false
    }
}
