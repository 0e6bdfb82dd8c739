package com.velnevel.fishhunter

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SonarJobsTest : AppTestBase() {
    /** The Sonar tab opens with its help videos; its 3D demo, fishing view, opens the live sonar in demo mode, which shows pings. */
    @Test
    fun demoSonarShowsPings() {
        loginAs("sonar-demo@example.com")
        val sonar = Robolectric.buildActivity(SonarV2Activity::class.java).setup().get()
        // The help web view gets its size (Robolectric's WebView takes no frame: the size change as a device makes it).
        View::class.java.getDeclaredMethod("onSizeChanged", Int::class.java, Int::class.java, Int::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(sonar.findViewById(R.id.helpWebView), 320, 180, 0, 0)
        val help = sonar.findViewById<android.widget.ListView>(R.id.helpListView)
        assertTrue("no help videos", idleUntil { runStartedServices(); (help.adapter?.count ?: 0) > 0 })
        tapShown(sonar.findViewById(R.id.wifiTabRelativeLayout))
        tapShown(sonar.findViewById(R.id.startWifiDemoSonarRelativeLayout))
        tapShown(sonar.findViewById(R.id.wifiSonarOptionsFishingRelativeLayout))
        assertTrue(idleUntil { shadowOf(sonar).peekNextStartedActivity() != null })
        val next = shadowOf(sonar).nextStartedActivity
        assertEquals(FindFishV2Activity::class.java.name, next.component!!.className)
        assertEquals("DEMO", next.getStringExtra("MODE"))

        val findFish = Robolectric.buildActivity(FindFishV2Activity::class.java, next).setup().get()
        startPastTutorial(findFish)
        val depthView = findFish.findViewById<View>(R.id.findFishDepthTemperatureComboView)
            .findViewById<android.widget.TextView>(R.id.depthTemperatureComboViewDepthValueTextView)
        val seen = mutableSetOf<String>()
        // Pings arrive one after another: the header's depth takes more than one value.
        assertTrue("no changing depth", idleUntil(15) {
            seen += depthView.text.toString()
            seen.count { Regex("""\d+\.\d+(m|F)""").matches(it) } >= 2
        })
        assertTrue("depth not shown", depthView.isShown)
        findFish.finish()
    }
}
