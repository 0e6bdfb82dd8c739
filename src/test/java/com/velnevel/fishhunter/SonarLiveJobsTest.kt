package com.velnevel.fishhunter

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.velnevel.fishhunter.data.SonarPingData
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * The live WiFi sonar screen (FindFishV2Activity) as the Sonar tab starts it, streaming from the sonar
 * device stand-in (stubs/sonar) at -Dfishhunter.sonar (utils/Constants.SONAR_IP).
 */
class SonarLiveJobsTest : AppTestBase() {
    /** The sonar screens a test opened: closed after it, so the next one can bind the app's UDP port again. */
    private val screens = mutableListOf<ActivityController<FindFishV2Activity>>()

    @After
    fun closeScreens() = screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    /** 3D tab, fishing view on the sonar's WiFi: the screen connects, shows changing depths, stops on the switch, exits on back. */
    @Test
    fun liveSonarStreamsAndStops() {
        val findFish = startFishing(pro = false)
        val depth = watchDepth(findFish.get())
        assertTrue("no changing depth from the sonar", idleUntil(20) { depth.changes() >= 2 })
        assertEquals("95%", findFish.get().findViewById<TextView>(R.id.findFishBatteryPercentageTextView).text.toString())

        touchShown(findFish.get().findViewById(R.id.findFishSonarOnOffSwitchImageView))   // the user stops the sonar
        assertFalse(findFish.get().isSonarOn())
        idleUntil(2) { false }
        val stopped = depth.changes()
        // a sonar still streaming would put the kernel back on and the depth would move again
        idleUntil(4) { false }
        assertEquals("depth still changes after stop", stopped, depth.changes())

        touchShown(findFish.get().findViewById(R.id.findFishSonarOnOffSwitchImageView))   // on again: pings again
        assertTrue("no pings after restart", idleUntil(20) { depth.changes() > stopped + 1 })
        findFish.get().onBackPressed()                                              // exit: the sonar stops, the screen closes
        assertTrue(idleUntil(5) { findFish.get().isFinishing })
        assertFalse(findFish.get().isSonarOn())
    }

    /** Range from the start options (auto-ranging off), then from the screen's settings, and power from its slider; the sonar's next frames carry them. */
    @Test
    fun liveSonarTakesRangeAndPower() {
        val findFish = startFishing(pro = true, manual20m = true)
        val activity = findFish.get()
        val depth = watchDepth(activity)
        assertTrue("no depth from the sonar", idleUntil(20) { depth.changes() >= 1 })
        val range = activity.findViewById<TextView>(R.id.findFishRangeTextView)
        assertTrue(idleUntil(20) { depth.changes() >= 3 })
        assertEquals("20m", range.text.toString())   // the range chosen at the start holds

        touchShown(activity.findViewById(R.id.findFishSettingsImageView))
        tapShown(activity.findViewById(R.id.chooseRangeSettingRelativeLayout))
        tapShown(activity.findViewById(R.id.chooseRangeSetting4ButtonRelativeLayout))   // 40 m
        shadowOf(Looper.getMainLooper()).idle()
        // the shown range follows the frames' range byte: it holds at 40 m only if the sonar took it
        val seen = depth.changes()
        assertTrue(idleUntil(20) { depth.changes() >= seen + 3 })
        assertEquals("40m", range.text.toString())

        val power = activity.findViewById<SeekBar>(R.id.findFishPowerSeekBar)
        // power from the slider: full power is pulse width 15, gain 15, which the sonar answers with a full-scale echo
        slide(power, 1f)
        assertEquals(23, power.progress)
        assertTrue("no full-scale echo: ${peak(activity)}", idleUntil(20) { peak(activity) == 255 })
        slide(power, 0f)
        assertTrue("echo strength not down: ${peak(activity)}", idleUntil(20) { peak(activity) in 1..180 })
        findFish.get().onBackPressed()
    }

    /** Standalone/PC sonar: the address typed into the PC-sonar dialog is the sonar the screen streams from. */
    @Test
    fun pcSonarByTypedAddress() {
        loginAs("sonar-live@example.com")
        joinWifi("FishHunterWiFi", "192.168.1.1", "192.168.1.11")
        val sonar = sonarTabWithPcSonarRow()
        val list = sonar.findViewById<ListView>(R.id.pairedSonarsListView)
        val last = list.adapter.count - 1
        assertEquals(sonar.getString(R.string.pc_sonar), (list.adapter.getItem(last) as com.velnevel.fishhunter.data.PairedSonarData).sonarId)

        pcDevice("start")
        try {
            joinWifi("LabNet", "192.168.140.1", "192.168.140.20")   // the phone on the PC's network
            list.performItemClick(list.adapter.getView(last, null, list), last, 0)
            assertTrue(sonar.findViewById<View>(R.id.pcSonarDialogRelativeLayout).isShown)
            sonar.findViewById<EditText>(R.id.pcSonarDialogEditText).setText(PC_SONAR)
            tapShown(sonar.findViewById(R.id.pcSonarDialogOkButton))
            val next = sonarScreen(sonar) ?: throw AssertionError("no sonar screen: ${ShadowToast.getTextOfLatestToast()}")
            assertEquals("PC_SONAR", next.getStringExtra("MODE"))
            assertEquals(PC_SONAR, next.getStringExtra("SERVER_IP"))
            val findFish = Robolectric.buildActivity(FindFishV2Activity::class.java, next).setup().also { screens += it }
            startPastTutorial(findFish.get())
            val depth = watchDepth(findFish.get())
            // the auto-range sweep runs through its startup positions before the readings count
            assertTrue("no changing depth from the PC sonar", idleUntil(40) { depth.changes() >= 2 })
            // the debug read-out shows the settings the frames carry: range, pulse width, gain, TVG
            val readOut = findFish.get().findViewById<TextView>(R.id.findFishDebugTestingTextView)
            assertTrue(readOut.text.toString(), Regex("""R \d+ {2}P \d+ {2}G \d+ {2}T \d+""").matches(readOut.text))
            findFish.get().onBackPressed()
        } finally {
            pcDevice("stop")
        }
    }

    /** Rule: off the sonar's WiFi the Pro fishing view says so and opens no sonar screen. */
    @Test
    fun liveSonarNeedsTheSonarWifi() {
        loginAs("sonar-live@example.com")
        joinWifi("LabNet", "192.168.140.1", "192.168.140.20")
        val sonar = openFishingOptions()
        assertNull(sonarScreen(sonar))
        assertEquals("PLEASE CONNECT TO FishHunterPro FIRST!", ShadowToast.getTextOfLatestToast())
    }

    // ---------------------------------------------------------------- steps


    /** Sonar tab → Pro (or 3D) → Start fishing → Fishing view: the start options (range, power) shown (auto-ranging off and 20 m if [manual20m]), then Go. */
    private fun openFishingOptions(pro: Boolean = true, manual20m: Boolean = false): SonarV2Activity {
        val sonar = Robolectric.buildActivity(SonarV2Activity::class.java).setup().get()
        tapShown(sonar.findViewById(if (pro) R.id.proTabRelativeLayout else R.id.wifiTabRelativeLayout))
        tapShown(sonar.findViewById(R.id.startWifiSonarRelativeLayout))
        if (shadowOf(sonar).lastRequestedPermission != null) allowRequestedPermissions(sonar)
        tapShown(sonar.findViewById(if (pro) R.id.proSonarOptionsFishingViewRelativeLayout else R.id.wifiSonarOptionsFishingRelativeLayout))
        shadowOf(Looper.getMainLooper()).idle()
        if (manual20m) {
            tapShown(sonar.findViewById(R.id.startSonarOptionsFragmentFrequencyAutoRangingRelativeLayout))
            tapShown(sonar.findViewById(R.id.startSonarOptionsFragmentRangeChooserRange20mButtonRelativeLayout))
        }
        tapShown(sonar.findViewById(R.id.startSonarOptionsFragmentFrequencyGoButtonRelativeLayout))
        shadowOf(Looper.getMainLooper()).idle()
        return sonar
    }

    /** The live sonar screen [sonar] started, if any (the permission request comes first when asked). */
    private fun sonarScreen(sonar: SonarV2Activity) = generateSequence { shadowOf(sonar).nextStartedActivityForResult?.intent }
        .firstOrNull { it.component?.className == FindFishV2Activity::class.java.name }

    private fun startFishing(pro: Boolean, manual20m: Boolean = false): ActivityController<FindFishV2Activity> {
        loginAs("sonar-live@example.com")
        joinWifi(if (pro) "FishHunterPro_1" else "FishHunterWiFi", "192.168.1.1", "192.168.1.11")
        val sonar = openFishingOptions(pro, manual20m)
        val next = sonarScreen(sonar) ?: throw AssertionError("no sonar screen: ${ShadowToast.getTextOfLatestToast()}")
        assertEquals(FindFishV2Activity::class.java.name, next.component!!.className)
        assertEquals("PC_SONAR", next.getStringExtra("MODE"))
        val findFish = Robolectric.buildActivity(FindFishV2Activity::class.java, next).setup().also { screens += it }
        startPastTutorial(findFish.get())
        return findFish
    }


    private class DepthWatch(val view: TextView) {
        val seen = mutableListOf<String>()
        fun changes(): Int {
            val text = view.text.toString()
            if (Regex("""\d+\.\d+(m|F)""").matches(text) && seen.lastOrNull() != text) seen += text
            return seen.size - 1
        }
    }

    private fun watchDepth(findFish: FindFishV2Activity) = DepthWatch(findFish.findViewById<View>(R.id.findFishDepthTemperatureComboView)
        .findViewById(R.id.depthTemperatureComboViewDepthValueTextView))

    /** The strongest sample of the newest ping column the screen draws (its raw-data column). */
    private fun peak(findFish: FindFishV2Activity): Int {
        val last = FindFishV2Activity::class.java.getDeclaredField("lastSonarPingData").apply { isAccessible = true }.get(findFish) as Array<SonarPingData?>
        return last[0]?.singleIntArray?.maxOrNull() ?: -1
    }

    /** A finger put down on [bar] at [fraction] of its track and lifted. */
    private fun slide(bar: SeekBar, fraction: Float) {
        val track = bar.width - bar.paddingLeft - bar.paddingRight
        assertTrue("power slider not shown with a track to drag (${track}px)", bar.isShown && track > 40 * bar.resources.displayMetrics.density)
        val t = SystemClock.uptimeMillis()
        val x = bar.paddingLeft + fraction * track
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** The sonar at utils/Constants.SONAR_IP and a second one, the PC sonar, at an address the user types. */
        private val SONAR: String = SonarDevice.address
        private val PC_SONAR: String = SONAR.substringBeforeLast('.') + "." + (SONAR.substringAfterLast('.').toInt() + 4)

        @JvmStatic @BeforeClass fun startSonar() = SonarDevice.start()
        @JvmStatic @AfterClass fun stopSonar() = SonarDevice.stop()
        /** Only the typed address answers meanwhile. */
        private fun pcDevice(what: String) =
            if (what == "start") { SonarDevice.stop(); SonarDevice.start(PC_SONAR) } else { SonarDevice.stop(PC_SONAR); SonarDevice.start() }
    }
}
