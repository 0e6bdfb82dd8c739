package com.velnevel.fishhunter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.data.PairedSonarData
import com.velnevel.fishhunter.sonarV2.SonarKernelV3
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A Bluetooth sonar paired from the Sonar tab (SonarV2Activity → PairSonarFragment) and
 * streamed live on FindFishV2Activity (SonarKernelV3 → sonar/BluetoothKernel) through Robolectric's Bluetooth shadows.
 */
class BluetoothSonarJobsTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val screens = mutableListOf<ActivityController<*>>()
    private var sonarDevice: BluetoothSonar? = null

    @Before
    fun bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun closeScreens() {
        screens.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        sonarDevice?.stop()
    }

    /** Pair FishHunter → discovery finds the sonar (a headset nearby is not offered) → the user picks it → bonded → listed. */
    @Test
    fun pairBluetoothSonar() {
        val sonar = bluetoothTab()
        touchShown(sonar.findViewById(R.id.pairFishhunterImageView))
        assertTrue("no discovery", adapter.isDiscovering)
        found(sonarNamed("00:06:66:12:34:56", "FishHunter_3456"))
        found(sonarNamed("40:4E:36:00:00:01", "Headset"))
        val list = sonar.findViewById<ListView>(R.id.pairSonarListView)
        assertEquals(listOf("FishHunter_3456"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as com.velnevel.fishhunter.data.AvailableSonarData).sonarName })

        val row = list.getChildAt(0) ?: list.adapter.getView(0, null, list)
        tapShown(row.findViewById(R.id.pairedSonarTextView))                      // the user picks the sonar
        val picked = adapter.getRemoteDevice("00:06:66:12:34:56")
        assertEquals(BluetoothDevice.BOND_BONDED, picked.bondState)
        bonded(picked)                                                             // the system reports the new bond

        assertNull("pairing list still open", sonar.findViewById<View>(R.id.pairSonarListView))
        assertEquals("FishHunter_3456", pairedSonars(sonar).first().sonarId)
        assertEquals(sonar.getString(R.string.your_device_is_paired_with_the_following_sonars),
            sonar.findViewById<TextView>(R.id.sonarTitleTextView).text.toString())
    }

    /** The paired Bluetooth sonar's row starts the live sonar; it connects over RFCOMM, gets frames, shows depth and battery. */
    @Test
    fun liveBluetoothSonarShowsDepth() {
        val device = sonarNamed("00:06:66:12:34:56", "FishHunter_3456")
        shadowOf(adapter).setBondedDevices(setOf(device))
        sonarDevice = BluetoothSonar(device, bottomMetres = 6.0)
        val sonar = bluetoothTab()
        val list = sonar.findViewById<ListView>(R.id.pairedSonarsListView)
        assertEquals("FishHunter_3456", pairedSonars(sonar)[0].sonarId)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val next = shadowOf(sonar).nextStartedActivityForResult.intent
        assertEquals("SONAR", next.getStringExtra("MODE"))

        val findFish = Robolectric.buildActivity(FindFishV2Activity::class.java, next).setup().also { screens += it }.get()
        startPastTutorial(findFish)
        val depth = findFish.findViewById<View>(R.id.findFishDepthTemperatureComboView)
            .findViewById<TextView>(R.id.depthTemperatureComboViewDepthValueTextView)
        assertTrue("no depth from the sonar: ${sonarDevice!!.commands}", idleUntil(30) { metres(depth.text.toString()) in 5.5..6.5 })
        assertEquals("100%", findFish.findViewById<TextView>(R.id.findFishBatteryPercentageTextView).text.toString())
        // the app set the range before asking for pings, and the sonar it connected to is remembered
        assertTrue(sonarDevice!!.commands.toString(), sonarDevice!!.commands.first().startsWith("\$R"))
        assertEquals("00:06:66:12:34:56", AppInstanceData.myFhDbHelper.lastConnectedSonarMacAddress)
        // it keeps streaming without leaving a thread behind for each ping it showed
        assertTrue("too few pings: ${sonarDevice!!.commands}", idleUntil(60) { sonarDevice!!.commands.count { it == "\$TX" } >= 15 })
        val pingThreads = { Thread.getAllStackTraces().values.count { s -> s.any { it.className == SonarKernelV3::class.java.name && "processTxData" in it.methodName } } }
        assertTrue("ping threads left: ${pingThreads()}", idleUntil(5) { pingThreads() < 3 })
    }

    /** Rule: with Bluetooth off the tab asks the system to turn it on; once the user allows, the paired sonar and the help videos are listed. */
    @Test
    fun bluetoothOffAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBondedDevices(setOf(sonarNamed("00:06:66:12:34:56", "FishHunter_3456")))
        val sonar = bluetoothTab()
        assertEquals(sonar.getString(R.string.bluetooth_is_disabled), sonar.findViewById<TextView>(R.id.sonarTitleTextView).text.toString())
        assertTrue(pairedSonars(sonar).none { it.sonarId == "FishHunter_3456" })
        val ask = shadowOf(sonar).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.action)

        val controller = screens.last()
        controller.pause()
        shadowOf(adapter).setEnabled(true)                                          // the user allows: Bluetooth turns on
        shadowOf(sonar).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("FishHunter_3456", pairedSonars(sonar).first().sonarId)
        val help = sonar.findViewById<ListView>(R.id.helpListView)
        assertTrue("no help videos", idleUntil { runStartedServices(); (help.adapter?.count ?: 0) > 0 })
    }

    /** On a phone without Bluetooth: the Bluetooth tab says so, and the user can leave the Sonar tab. */
    @Test
    fun sonarTabWithoutBluetooth() {
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val controller = Robolectric.buildActivity(SonarV2Activity::class.java).setup()
        val sonar = controller.get()
        tapShown(sonar.findViewById(R.id.bluetoothTabRelativeLayout))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sonar.getString(R.string.your_device_does_not_support_bluetooth) in shownTexts(sonar))
        controller.pause().stop().destroy()
    }

    // ---------------------------------------------------------------- steps

    /** Sonar tab → Bluetooth: the paired sonars' list. */
    private fun bluetoothTab(): SonarV2Activity {
        val controller = Robolectric.buildActivity(SonarV2Activity::class.java).setup().also { screens += it }
        tapShown(controller.get().findViewById(R.id.bluetoothTabRelativeLayout))
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    private fun pairedSonars(sonar: SonarV2Activity): List<PairedSonarData> {
        val list = sonar.findViewById<ListView>(R.id.pairedSonarsListView)
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as PairedSonarData }
    }

    /** A Bluetooth device in reach that accepts a bond. */
    private fun sonarNamed(mac: String, name: String): BluetoothDevice = adapter.getRemoteDevice(mac).also {
        shadowOf(it).setName(name)
        shadowOf(it).setCreatedBond(true)
    }

    /** The system's discovery reports [device]. */
    private fun found(device: BluetoothDevice) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_NAME, device.name))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The system bonded [device]: it is among the adapter's bonded devices and the bond change is broadcast. */
    private fun bonded(device: BluetoothDevice) {
        shadowOf(adapter).setBondedDevices(setOf(device))
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun metres(shown: String): Double = Regex("""(\d+\.\d+)(m|F)""").matchEntire(shown)
        ?.let { it.groupValues[1].toDouble() / (if (it.groupValues[2] == "F") 3.2808 else 1.0) } ?: -1.0

    /**
     * The far end of the RFCOMM link as a Bluetooth sonar answers: each "\r"-ended command
     * gets its reply, "$R<n>"/"$P<c>" the 5-byte echo FF '#' letter value FE, "$TX" one 1026-byte frame in the
     * Bluetooth layout ([1] range, [3],[4] temperature, [5] battery, [21..23] firmware, [25..1024] samples) with the
     * bottom at [bottomMetres]. Robolectric hands the app this same socket (one per test).
     */
    private class BluetoothSonar(device: BluetoothDevice, private val bottomMetres: Double) {
        val commands = CopyOnWriteArrayList<String>()
        private val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        private var range = 0
        private val thread = Thread {
            val fromApp = shadowOf(socket).outputStreamSink
            val toApp = shadowOf(socket).inputStreamFeeder
            val command = StringBuilder()
            try {
                while (true) {
                    val b = fromApp.read()
                    if (b < 0) break
                    if (b != '\r'.code) { command.append(b.toChar()); continue }
                    val c = command.toString().also { command.clear(); commands += it }
                    if (c == "\$TX") toApp.write(frame())
                    else if (c.length >= 3) {
                        if (c[1] == 'R') range = c.substring(2).toInt()
                        toApp.write(byteArrayOf(0xFF.toByte(), '#'.code.toByte(), c[1].code.toByte(), c[2].code.toByte(), 0xFE.toByte()))
                    }
                    toApp.flush()
                }
            } catch (stopped: java.io.IOException) {
            }
        }.apply { isDaemon = true; start() }

        fun stop() = thread.interrupt()

        private fun frame(): ByteArray {
            val f = ByteArray(1026) { if (it in 25..1024) ((it * 7) % 4).toByte() else 0 }   // noise floor
            f[0] = 0xFF.toByte(); f[1] = range.toByte(); f[3] = 50; f[4] = 0; f[5] = 212.toByte()   // 25 C, 4.10 V
            "581".toByteArray().copyInto(f, 21)
            f[1025] = 0xFE.toByte()
            val bottom = (bottomMetres / (0.01 * (range + 1))).toInt()   // 1000 samples span 10/20/30/40 m at ranges 0..3
            for (i in 0 until 40) if (bottom + i < 1000) f[25 + bottom + i] = (if (i < 20) 180 else 180 * (40 - i) / 20).toByte()
            return f
        }
    }
}
