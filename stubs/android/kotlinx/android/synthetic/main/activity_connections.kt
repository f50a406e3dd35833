// Stands in for the Kotlin Android Extensions plugin, which only Gradle runs: the synthetic
// properties of layout activity_connections that ConnectionsActivity uses. As with the plugin,
// each is null before setContentView, yet is usable without a null check: Class.cast gives it a
// platform type.
package kotlinx.android.synthetic.main.activity_connections

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageButton
import com.talnofen.vanilla.R

val Activity.container get() = ViewPager::class.java.cast(findViewById<View>(R.id.container))
val Activity.tabLayout get() = TabLayout::class.java.cast(findViewById<View>(R.id.tabLayout))
val Activity.backImageButton get() = ImageButton::class.java.cast(findViewById<View>(R.id.backImageButton))
