// Stand-in for the kotlin-android-extensions synthetic property of layout activity_login (the plugin is gone from Kotlin 2).
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.velnevel.fishhunter.R

val Activity.vpPromogallery: ViewPager
    get() = findViewById<View>(R.id.vpPromogallery) as ViewPager
