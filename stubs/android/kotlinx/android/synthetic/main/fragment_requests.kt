// Stands in for the Kotlin Android Extensions plugin, which only Gradle runs: the synthetic
// properties of layout fragment_requests that RequestsFragment uses. As with the plugin, each is
// null once the fragment has no view, yet is usable without a null check: Class.cast gives it a
// platform type.
package kotlinx.android.synthetic.main.fragment_requests

import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import com.talnofen.vanilla.R

val Fragment.requestsSwipeRefreshLayout get() = SwipeRefreshLayout::class.java.cast(view?.findViewById<View>(R.id.requestsSwipeRefreshLayout))
val Fragment.requestsRecyclerView get() = RecyclerView::class.java.cast(view?.findViewById<View>(R.id.requestsRecyclerView))
val Fragment.loadingProgressBar get() = ProgressBar::class.java.cast(view?.findViewById<View>(R.id.loadingProgressBar))
