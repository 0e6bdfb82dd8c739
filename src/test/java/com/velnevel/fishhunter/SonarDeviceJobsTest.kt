package com.velnevel.fishhunter

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.velnevel.fishhunter.data.AppInstanceData
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File

/** Jobs with the WiFi sonar device (stand-in in its own network namespace): firmware update, sonar settings. */
class SonarDeviceJobsTest : AppTestBase() {
    companion object {
        @JvmStatic @BeforeClass fun startSonar() = SonarDevice.start()
        @JvmStatic @AfterClass fun stopSonar() = SonarDevice.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** The phone is on the sonar's WiFi; the whole update, version and TCP mode over UDP, then 992 blocks over TCP. */
    @Test
    fun firmwareUpdateRunsToTheEnd() {
        onSonarWifi()
        val update = openUpdateScreen()
        val screen = update.get()
        assertEquals("Update fh50", screen.findViewById<TextView>(R.id.titleTextView).text.toString())
        touchShown(screen.findViewById(R.id.setTcpImageView))   // $VER → 581 → $.TCP → #TCP
        assertTrue("no TCP mode", idleUntil { "TCP MODE SET" in shownTexts(screen) })
        tap(screen.findViewById(R.id.okButtonImageView))
        assertFalse("TCP MODE SET" in shownTexts(screen))

        touchShown(screen.findViewById(R.id.updateImageView))
        val status = screen.findViewById<TextView>(R.id.statusTextView)
        assertTrue("update did not end, at: ${status.text}", pumpUntil(180) { status.text.toString() == "SENT \$BOOT" })
        assertEquals("100% Done", screen.findViewById<TextView>(R.id.percentageTextView).text.toString())
        assertFalse(shownTexts(screen).any { it.contains("Failure") || it.contains("disconnected") })
        update.pause().stop().destroy()
    }

    /** The sonar restarts just as the user asks for TCP mode: that request gets no answer; asked again, TCP mode comes. */
    @Test
    fun updateAsksAgainAfterALostReply() {
        onSonarWifi()
        val update = openUpdateScreen()
        val screen = update.get()
        // the sonar restarts ($P, as the app's reboot sends it) and hears nothing for 3 s
        java.net.DatagramSocket().use { it.send(java.net.DatagramPacket("\$P\r".toByteArray(), 3, java.net.InetAddress.getByName(SonarDevice.address), 2000)) }
        touchShown(screen.findViewById(R.id.setTcpImageView))   // $VER, unanswered
        idleUntil(4) { false }
        touchShown(screen.findViewById(R.id.setTcpImageView))   // asked again
        assertTrue("no TCP mode after asking again", idleUntil { "TCP MODE SET" in shownTexts(screen) })
        update.pause().stop().destroy()
    }

    /** Rule: off the sonar's WiFi nothing is sent; the user is told to join FishHunterWiFi. */
    @Test
    fun updateNeedsTheSonarWifi() {
        val update = openUpdateScreen()
        touchShown(update.get().findViewById(R.id.setTcpImageView))
        assertTrue(app.getString(R.string.you_must_be_connected_to_fishhunterwifi_to_perform_the_update) in shownTexts(update.get()))
        update.pause().stop().destroy()
    }

    /** Error path: the "bad checksum" button spoils the first block's checksum; the sonar refuses it, the user is told. */
    @Test
    fun badChecksumStopsTheUpdate() {
        onSonarWifi()
        val update = openUpdateScreen()
        val screen = update.get()
        touchShown(screen.findViewById(R.id.badChecksumImageView))
        touchShown(screen.findViewById(R.id.updateImageView))
        assertTrue("no failure shown", pumpUntil(20) { "Checksum Failure during Update" in shownTexts(screen) })
        assertTrue(screen.findViewById<TextView>(R.id.statusTextView).text.startsWith("#FAIL"))
        update.pause().stop().destroy()
    }

    /** From the Sonar tab's live (demo) sonar, the settings' units go to imperial: kept in t_settings, shown again, depth in feet. */
    @Test
    fun sonarSettingsKeepTheUnits() {
        loginAs("sonar-settings@example.com")
        val sonar = openDemoSonar(R.id.wifiSonarOptionsFishingRelativeLayout)
        assertTrue(idleUntil { shadowOf(sonar).peekNextStartedActivity() != null })
        val findFish = Robolectric.buildActivity(FindFishV2Activity::class.java, shadowOf(sonar).nextStartedActivity).setup().get()
        startPastTutorial(findFish)

        touchShown(findFish.findViewById(R.id.findFishSettingsImageView))
        val units = { findFish.findViewById<TextView>(R.id.my_account_weight_measures_value_textview).text.toString() }
        assertEquals(app.getString(R.string.metric), units())
        tapShown(findFish.findViewById(R.id.weightmeasure_relativelayout))
        shadowOf(Looper.getMainLooper()).idle()
        tap(findFish.findViewById(R.id.twoOptionSecondOptionImageview))   // imperial
        assertEquals(app.getString(R.string.imperial), units())
        findFish.onBackPressed()   // saves and closes the settings
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(findFish.findViewById<View?>(R.id.my_account_weight_measures_value_textview) == null)

        assertFalse(AppInstanceData.myFhDbHelper.getSettingTableValueAndInsertOnFail("isMetric", true))   // as the next start reads it
        touchShown(findFish.findViewById(R.id.findFishSettingsImageView))
        assertEquals(app.getString(R.string.imperial), units())
        val depth = findFish.findViewById<View>(R.id.findFishDepthTemperatureComboView)
            .findViewById<TextView>(R.id.depthTemperatureComboViewDepthValueTextView)
        assertTrue("depth not in feet: ${depth.text}", idleUntil(15) { Regex("""\d+\.\d+F""").matches(depth.text) })
        findFish.finish()
    }

    /** The phone has joined the sonar's access point. */
    private fun onSonarWifi() {
        val wifi = app.getSystemService(WifiManager::class.java)
        wifi.isWifiEnabled = true
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("FishHunterWiFi") })
    }

    /**
     * UpdateSonarActivity as nothing in the app starts it (its drawer entry only says "not available"), with a firmware
     * file where the screen looks first, data/FishHunterFirmware/fh50.hex on the SD card (the asset fh571_ota.hex is the
     * maker's firmware, not in the checkout): Intel-HEX lines from 0x0800, the rest of the 992 blocks filled with FF.
     */
    private fun openUpdateScreen(): org.robolectric.android.controller.ActivityController<UpdateSonarActivity> {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val dir = File(Environment.getExternalStorageDirectory(), "data/FishHunterFirmware").apply { mkdirs() }
        val random = java.util.Random(571)
        File(dir, "fh50.hex").writeText(buildString {
            for (line in 0 until 400) {
                val address = 0x0800 + 0x10 * line
                val record = byteArrayOf(0x10, (address shr 8).toByte(), address.toByte(), 0) + ByteArray(16).also(random::nextBytes)
                val checksum = (-record.sumOf { it.toInt() and 0xFF }).toByte()
                append(':').append((record + checksum).joinToString("") { "%02X".format(it) }).append('\n')
            }
            append(":00000001FF\n")
        })
        val update = Robolectric.buildActivity(UpdateSonarActivity::class.java, Intent(app, UpdateSonarActivity::class.java)).setup()
        assertTrue("firmware not read", idleUntil { ShadowDialog.getLatestDialog()?.isShowing == false })
        return update
    }

    /** idleUntil without its 20 ms pause: the update is some 4000 exchanges, each one handled on the main looper. */
    private fun pumpUntil(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            java.util.concurrent.locks.LockSupport.parkNanos(100_000)
        }
        return false
    }
}
