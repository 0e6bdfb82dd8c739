package com.velnevel.fishhunter

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * The Compose sonar screens with the WiFi sonar: MainActivity's sonar list → the paired
 * "FishHunter Pro" → its fishing view, live from the sonar device stand-in (SonarDevice, -Dfishhunter.sonar).
 */
@RunWith(RobolectricTestRunner::class)
class ComposeSonarJobsTest {
    val compose = createAndroidComposeRule<MainActivity>()

    /** As AppTestBase, around the rule that starts MainActivity: the device's providers first, Koin stopped after. */
    @get:Rule
    val chain: RuleChain = startedAsTheApp(compose)

    companion object {
        @BeforeClass @JvmStatic fun startSonar() = SonarDevice.start()
        @AfterClass @JvmStatic fun stopSonar() = SonarDevice.stop()
    }

    @Test
    fun liveFishingViewShowsPingsTakesRangeAndPowerAndStops() {
        openSonarDetail(onWifi = "FishHunterPro_1")
        compose.onNodeWithText(text(R.string.sonar_view_fishing)).performClick()
        compose.onNodeWithText(text(R.string.button_start)).performClick() // the pre-start settings as offered
        // The header shows the sonar's pings: a battery from the frames and a depth that moves with the bottom.
        val depths = mutableSetOf<String>()
        assertTrue("no changing depth, saw $depths", live(30) { depths += depthShown(); depths.count { it != "0.0 m" } >= 2 })
        compose.onNodeWithText("95%").assertExists()

        // The side menu: manual range 40 m, then a stronger power; the range shown is the one the pings report.
        compose.onNode(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) // the ⚙ icon
            and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }).performClick()
        compose.onNodeWithText(text(R.string.menu_item_auto)).performClick()
        compose.onNodeWithText("40m").performClick()
        val power = compose.onNode(SemanticsMatcher("power slider") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == 1f..24f })
        power.assertIsEnabled().performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        depths.clear()
        assertTrue("pings stopped after the changes", live(10) { depths += depthShown(); depths.size >= 3 })
        compose.onNodeWithText("40m").assertIsSelected()
        assertEquals(20f, power.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current)

        // Back: the app stops the stream, lets the sonar go and returns to the detail.
        compose.mainClock.autoAdvance = false // the closing wait runs in step with the sonar's real time
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        repeat(30) { Thread.sleep(100); compose.mainClock.advanceTimeBy(100) }
        compose.mainClock.autoAdvance = true
        compose.waitUntil(5000) { compose.onAllNodes(hasText(text(R.string.button_reboot_sonar))).fetchSemanticsNodes().isNotEmpty() }
        // The phone's port 2000 is free again, and the sonar sends it no more pings.
        DatagramSocket(2000).use { assertTrue("the sonar still pings", !pinged(it, 1500)) }
    }

    @Test
    fun rebootSonarStopsAStreamingSonar() {
        openSonarDetail(onWifi = "FishHunterPro_1")
        // The sonar was left streaming (here to a listener on the phone's port 2000).
        DatagramSocket(2000).use { port ->
            port.send(DatagramPacket("\$R\r".toByteArray(), 3, InetAddress.getByName(System.getProperty("fishhunter.sonar")), 2000))
            assertTrue("the sonar does not stream", pinged(port, 2000))
            compose.onNodeWithText(text(R.string.button_reboot_sonar)).assertIsEnabled().performClick()
            // The button turns into a spinner while the reboot commands go out, then comes back.
            assertTrue(compose.onAllNodes(hasText(text(R.string.button_reboot_sonar))).fetchSemanticsNodes().isEmpty())
            assertTrue(live(10) { compose.onAllNodes(hasText(text(R.string.button_reboot_sonar))).fetchSemanticsNodes().isNotEmpty() })
            Thread.sleep(300)
            while (pinged(port, 1)) { /* the pings sent before the reboot */ }
            assertTrue("the sonar still streams", !pinged(port, 1500))
        }
    }

    @Test
    fun offTheSonarWifiLiveViewsAndRebootAreOff() {
        openSonarDetail(onWifi = "HomeNet")
        compose.onNodeWithText(text(R.string.button_reboot_sonar)).assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.sonar_view_fishing)).assertIsNotEnabled()
        // Maps recorded earlier stay open off the sonar.
        compose.onNodeWithText(text(R.string.sonar_view_bathymetric_map)).assertIsEnabled()
    }

    /** With the phone's port 2000 taken by another listener: Start says the connection failed and the view closes. */
    @Test
    fun liveViewWithThePhonesPortTakenSaysSoAndCloses() {
        openSonarDetail(onWifi = "FishHunterPro_1")
        DatagramSocket(2000).use {
            compose.onNodeWithText(text(R.string.sonar_view_fishing)).performClick()
            compose.onNodeWithText(text(R.string.button_start)).performClick()
            assertTrue(live(10) { ShadowToast.getTextOfLatestToast() == text(R.string.connection_initialization_failure) })
            // The view's closing wait runs on the test clock, which moves only with Compose's frames: move it along.
            assertTrue(live(10) { compose.mainClock.advanceTimeBy(100); compose.onAllNodes(hasText(text(R.string.button_reboot_sonar))).fetchSemanticsNodes().isNotEmpty() })
        }
    }

    /** While the view closes the stream (here after that failed start), its dialog says the sonar is being stopped. */
    @Test
    fun closingLiveViewSaysTheSonarStops() {
        openSonarDetail(onWifi = "FishHunterPro_1")
        DatagramSocket(2000).use {
            compose.onNodeWithText(text(R.string.sonar_view_fishing)).performClick()
            compose.onNodeWithText(text(R.string.button_start)).performClick()
            assertTrue(live(10) { compose.onAllNodes(hasText(text(R.string.sonar_close_stream_title))).fetchSemanticsNodes().isNotEmpty() })
            compose.onNodeWithText(text(R.string.sonar_close_stream_content)).assertExists()
            assertTrue(live(10) { compose.mainClock.advanceTimeBy(100); compose.onAllNodes(hasText(text(R.string.button_reboot_sonar))).fetchSemanticsNodes().isNotEmpty() })
        }
    }

    private fun text(id: Int) = compose.activity.getString(id)

    /** Sonar list (past the welcome) → the "FishHunter Pro" preset; location allowed; the phone on WiFi [onWifi]. */
    private fun openSonarDetail(onWifi: String) {
        compose.onNodeWithText("Okay").performClick()
        compose.onNodeWithText("FishHunter Pro").performClick()
        compose.waitForIdle()
        allowRequestedPermissions(compose.activity)
        joinWifi(onWifi)
    }

    /**
     * The phone on the WiFi network [ssid], as Android reports it to the network callbacks of the screen shown (it
     * tells a new callback the current network; Robolectric's shadow tells callbacks when the capabilities are set).
     */
    private fun joinWifi(ssid: String) {
        val app = RuntimeEnvironment.getApplication()
        val wifiInfo = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        with(shadowOf(capabilities)) {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            for (c in intArrayOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                    NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                    NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)) addCapability(c)
            setTransportInfo(wifiInfo)
        }
        compose.runOnUiThread { shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities) }
        compose.waitForIdle()
    }

    /** The header's depth text ("12.3 m"), or "" while none is shown. */
    private fun depthShown(): String = compose.onAllNodes(SemanticsMatcher("depth") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("""\d+\.\d m""").matches(it.text) } == true
    }).fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsProperties.Text)?.first()?.text ?: ""

    /** Whether a ping of the sonar reaches [port] within [millis]. */
    private fun pinged(port: DatagramSocket, millis: Int): Boolean {
        port.soTimeout = millis
        val packet = DatagramPacket(ByteArray(1026), 1026)
        return try { port.receive(packet); packet.length == 1026 } catch (quiet: SocketTimeoutException) { false }
    }

    /** Lets the screen run with the sonar (its pings come on other threads) until [done] holds or [seconds] pass. */
    private fun live(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            compose.waitForIdle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }
}
