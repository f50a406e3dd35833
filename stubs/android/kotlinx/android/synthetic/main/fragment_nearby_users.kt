// Stands in for the Kotlin Android Extensions plugin, which only Gradle runs: the synthetic
// properties of layout fragment_nearby_users that NearbyUsersFragment uses. As with the plugin,
// each is null once the fragment has no view, yet is usable without a null check: Class.cast
// gives it a platform type.
package kotlinx.android.synthetic.main.fragment_nearby_users

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.talnofen.vanilla.R

val Fragment.tabLayout get() = TabLayout::class.java.cast(view?.findViewById<View>(R.id.tabLayout))
val Fragment.filterImageButton get() = ImageButton::class.java.cast(view?.findViewById<View>(R.id.filterImageButton))
val Fragment.usersNearbyRecyclerView get() = RecyclerView::class.java.cast(view?.findViewById<View>(R.id.usersNearbyRecyclerView))
val Fragment.usersNearbySwipeRefreshLayout get() = SwipeRefreshLayout::class.java.cast(view?.findViewById<View>(R.id.usersNearbySwipeRefreshLayout))
val Fragment.nearbyUsersToolbar get() = RelativeLayout::class.java.cast(view?.findViewById<View>(R.id.nearbyUsersToolbar))
val Fragment.loadingProgressBar get() = ProgressBar::class.java.cast(view?.findViewById<View>(R.id.loadingProgressBar))
val Fragment.tryAgainButton get() = Button::class.java.cast(view?.findViewById<View>(R.id.tryAgainButton))
val Fragment.loadingMoreContentView get() = RelativeLayout::class.java.cast(view?.findViewById<View>(R.id.loadingMoreContentView))
