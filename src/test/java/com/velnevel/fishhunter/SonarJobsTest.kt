package com.velnevel.fishhunter

import android.os.Looper
import android.view.View
import com.velnevel.fishhunter.sonar.WifiKernel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SonarJobsTest : AppTestBase() {
    /** TCP WiFi sonar (sonar/WifiKernel, the screen's kernel when not on UDP), connected again and again: each new connection takes the commands and gives the frames. */
    @Test
    fun tcpSonarConnectedAgainKeepsTheNewConnection() {
        val frames = java.util.concurrent.atomic.AtomicInteger()
        val handler = object : android.os.Handler(Looper.getMainLooper()) {
            override fun handleMessage(m: android.os.Message) { if (m.what == WifiKernel.WIFIMODE_READ) frames.incrementAndGet() }
        }
        val kernel = WifiKernel(Robolectric.buildActivity(FindFishV2Activity::class.java).get(), handler)
        java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).use { sonar ->
            val links = mutableListOf<java.net.Socket>()
            try {
                repeat(5) { i ->
                    kernel.connect("127.0.0.1", sonar.localPort)   // from the second time on, the last connection is replaced
                    links += sonar.accept().apply { soTimeout = 2000 }
                    idleUntil(1) { false }   // the replaced connection's reader ends meanwhile
                    assertEquals(WifiKernel.WIFIMODE_CONNECTED, kernel.connectionState)
                    kernel.writeToSonar("\$TX\r".toByteArray())
                    assertEquals("\$TX\r", String(ByteArray(4).also { java.io.DataInputStream(links.last().getInputStream()).readFully(it) }))
                    val before = frames.get()
                    links.last().getOutputStream().write(ByteArray(1026).also { it[0] = -1; it[1025] = -2 })
                    assertTrue("no frame on connection ${i + 1}", idleUntil(2) { frames.get() > before })
                }
            } finally {
                kernel.stopKernel()
                links.forEach { it.close() }
            }
        }
    }

    /** Commands sent to the TCP WiFi sonar while it is connected again go out without a crash, and to the new connection after it. */
    @Test
    fun tcpSonarTakesCommandsWhileConnectedAgain() {
        val kernel = WifiKernel(Robolectric.buildActivity(FindFishV2Activity::class.java).get(), android.os.Handler(Looper.getMainLooper()))
        java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).use { sonar ->
            val links = mutableListOf<java.net.Socket>()
            try {
                repeat(20) {
                    kernel.connect("127.0.0.1", sonar.localPort)
                    val end = System.currentTimeMillis() + 20
                    while (System.currentTimeMillis() < end) kernel.writeToSonar("\$TX\r".toByteArray())   // the screen polls meanwhile
                    links += sonar.accept()
                }
                idleUntil(1) { false }
                assertEquals(WifiKernel.WIFIMODE_CONNECTED, kernel.connectionState)
                kernel.writeToSonar("\$TX\r".toByteArray())
                links.last().soTimeout = 2000
                assertEquals("\$TX\r", String(ByteArray(4).also { java.io.DataInputStream(links.last().getInputStream()).readFully(it) }))
            } finally {
                kernel.stopKernel()
                links.forEach { it.close() }
            }
        }
    }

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

    /** The demo sonar's settings, once the sonar is off, mail the depth file: a content URI that the mail app may read. */
    @Test
    fun sonarSettingsMailTheDepthFile() {
        loginAs("depth-file@example.com")
        val sonar = openDemoSonar(R.id.wifiSonarOptionsFishingRelativeLayout)
        assertTrue(idleUntil { shadowOf(sonar).peekNextStartedActivity() != null })
        val findFish = Robolectric.buildActivity(FindFishV2Activity::class.java, shadowOf(sonar).nextStartedActivity).setup().get()
        startPastTutorial(findFish)
        touchShown(findFish.findViewById(R.id.findFishSonarOnOffSwitchImageView))   // the user stops the sonar
        touchShown(findFish.findViewById(R.id.findFishSettingsImageView))
        assertMailsTheDepthFile(findFish)
        findFish.finish()
    }

    /** The same from the legacy Sonar tab's settings. */
    @Test
    fun legacySonarSettingsMailTheDepthFile() {
        loginAs("depth-file-legacy@example.com")
        val sonar = Robolectric.buildActivity(SonarActivity::class.java).setup().get()
        sonar.findViewById<View>(R.id.sonarSettingsLinearLayout).performClick()   // the stand-in layout's row has no image, so no size
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertMailsTheDepthFile(sonar)
    }

    /** Taps "get depth file" in the shown settings; the chooser's mail carries the file as a readable content URI. */
    private fun assertMailsTheDepthFile(screen: android.app.Activity) {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val depthFile = java.io.File(com.velnevel.fishhunter.utils.NewCommonFunctions.getSonarDepthDataStoreCacheDir(app), "depth_data.txt").apply { writeText("3.2\n") }
        withFreshFileProviderRoots {
            touchShown(screen.findViewById(R.id.getDepthFileImageView))
            val mail = shadowOf(screen).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
            val stream = mail.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)!!
            assertEquals("content", stream.scheme)
            assertTrue(mail.flags and android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertEquals(depthFile.readText(), app.contentResolver.openInputStream(stream)!!.use { it.readBytes().decodeToString() })
        }
    }
}
