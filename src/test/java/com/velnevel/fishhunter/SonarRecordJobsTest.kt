package com.velnevel.fishhunter

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.data.BottomMappingSession
import com.velnevel.fishhunter.sonar.SonarData
import com.velnevel.fishhunter.utils.NewCommonFunctions
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * What the sonar screen records: a pin dropped from the sonar, a 3D-structure
 * map and raw scans recorded live from the sonar device stand-in (stubs/sonar at -Dfishhunter.sonar), opened again.
 */
class SonarRecordJobsTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<ActivityController<FindFishV2Activity>>()

    @Before
    fun storageMounted() = ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

    /** Sonar screens left open are closed, so the next test can bind the app's UDP port again. */
    @After
    fun closeScreens() = screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    /**
     * On the demo sonar the user drops a pin: the pin types (no catch from the sonar), place, save; the pin is kept
     * and the sonar comes back on. The sonar screenshot (the GL panel read back) is not made here: see the report.
     */
    @Test
    fun dropPinFromSonar() {
        loginAs("sonar-pin@example.com")
        val findFish = demoFishing()

        while (shadowOf(findFish.get()).nextStartedActivityForResult != null) Unit // screens started before (the sign-up's)
        tapShown(findFish.get().findViewById(R.id.dropPinLinearLayout))
        assertTrue("no pin screen", idleUntil(5) { shadowOf(findFish.get()).peekNextStartedActivityForResult() != null })
        assertTrue("the sonar runs on under the pin screens", !findFish.get().isSonarOn())
        lateinit var details: DropPinDetailsActivity
        childForResult<DropPinStepOneActivity>(findFish) { step1 ->
            val types = step1.get().findViewById<ListView>(R.id.dropPinStepOneActivityListView)
            assertEquals(app.getString(R.string.fishing_spot), types.adapter.getItem(0))
            types.performItemClick(null, 0, 0)
            childForResult<DropPinStepTwoActivity>(step1) { step2 ->
                step2.get().findViewById<View>(R.id.searchButtonImageView).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                step2.get().findViewById<SearchView>(R.id.selectLocationSeachBarSearchView).setQuery("Sonar Hump", true)
                runStartedServices()
                step2.get().findViewById<View>(R.id.goToNextStepRelativeLayout).performClick()
                details = childForResult(step2) { screen ->
                    screen.get().findViewById<View>(R.id.dropPinDetailsSavePinButtonRelativeLayout).performClick()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                }
                assertTrue(runStartedServices().contains("SendSinglePinToServerIntentService"))
                step2.get().onBackPressed()
            }
            step1.get().onBackPressed()
        }
        val pin = AppInstanceData.myFhDbHelper.getPinForPkMyPins(shadowOf(details).resultIntent.getIntExtra("PK_MY_PINS", -1))
        assertEquals("Sonar Hump" to 1, pin.pinLocationName to pin.pinType)
        assertTrue("the sonar did not come back on", findFish.get().isSonarOn())
    }

    /** Rule: logged out, the drop-pin control says to log in and opens no pin screen. */
    @Test
    fun dropPinFromSonarNeedsALogin() {
        val findFish = demoFishing().get()
        while (shadowOf(findFish).nextStartedActivityForResult != null) Unit
        tapShown(findFish.findViewById(R.id.dropPinLinearLayout))
        assertTrue(shownTexts(findFish).contains(app.getString(R.string.you_must_login_to_use_this_function)))
        idleUntil(3) { false }
        assertNull(shadowOf(findFish).nextStartedActivityForResult)
    }

    /**
     * 3D tab → Start fishing → 3D structure map on the sonar's WiFi: the wizard connects, takes the cast distance,
     * optimises the range, records while its counter runs, then draws; Sonar → My 3D structure maps lists the map with
     * the recorded depths, and opened from there the sonar screen loads the recorded pings of its three transducers.
     * The map is the first one after a fishing view left with Back (which must have stopped the sonar's stream).
     */
    @Test
    fun bottomMapRecordedLiveIsListedAndOpensWithItsPings() {
        loginAs("sonar-record@example.com")
        joinWifi("FishHunterWiFi", "192.168.1.1", "192.168.1.11")
        val tab = Robolectric.buildActivity(SonarV2Activity::class.java).setup()
        val sonar = tab.get()
        tapShown(sonar.findViewById(R.id.wifiTabRelativeLayout))
        tapShown(sonar.findViewById(R.id.startWifiSonarRelativeLayout))
        if (shadowOf(sonar).lastRequestedPermission != null) allowRequestedPermissions(sonar)
        tapShown(sonar.findViewById(R.id.wifiSonarOptionsFishingRelativeLayout))
        shadowOf(Looper.getMainLooper()).idle()
        tapShown(sonar.findViewById(R.id.startSonarOptionsFragmentFrequencyGoButtonRelativeLayout))
        val fishing = Robolectric.buildActivity(FindFishV2Activity::class.java, sonarScreen(sonar).also { tab.pause() }).setup().also { screens += it }
        startPastTutorial(fishing.get())
        assertTrue("no pings while fishing", idleUntil(20) { Regex("""\d+\.\d+m""").matches(depthText(fishing.get())) })
        fishing.get().onBackPressed()
        assertTrue(idleUntil(5) { fishing.get().isFinishing })
        idleUntil(1) { false } // the system destroys the closed screen a moment later
        fishing.pause().stop().destroy()
        tab.resume()
        tapShown(sonar.findViewById(R.id.wifiSonarOptionsBottomMappingRelativeLayout))
        shadowOf(Looper.getMainLooper()).idle()
        val findFish = Robolectric.buildActivity(FindFishV2Activity::class.java, sonarScreen(sonar)).setup().also { screens += it }
        val screen = findFish.get()
        fun shown(id: Int) = screen.findViewById<View>(id)?.isShown == true

        shadowOf(Looper.getMainLooper()).idle()
        tapShown(screen.findViewById(R.id.bottomMappingWizardFragmentCastSonarNextButtonRelativeLayout))
        assertTrue("not connected", idleUntil(20) { shown(R.id.bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout) })
        tapShown(screen.findViewById(R.id.bottomMappingWizardFragmentEnterDistanceSpeedDistanceButtonRelativeLayout))
        screen.findViewById<EditText>(R.id.bottomMappingWizardFragmentEnterDistanceSpeedEditText).setText("40")
        tapShown(screen.findViewById(R.id.bottomMappingWizardFragmentEnterDistanceSpeedNextButtonRelativeLayout))
        tapShown(screen.findViewById(R.id.bottomMappingWizardFragmentStartSonarNextButtonRelativeLayout))
        assertTrue("no counter after the range", idleUntil(30) { shown(R.id.bottomMappingWizardFragmentSpinningCounterMainRelativeLayout) })
        tapShown(screen.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterStartButtonRelativeLayout))
        val session = screen.newSessionName
        fun recorded(t: Int) = BottomMappingHistoryActivity.getBottomMappingScanFilenamesInOrder(session, app, t).size
        assertTrue("nothing recorded", idleUntil(30) { (0..2).all { recorded(it) >= 3 } })
        tapShown(screen.findViewById(R.id.bottomMappingWizardFragmentSpinningCounterEndButtonRelativeLayout)) // done
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(idleUntil(5) { !screen.isSonarOn() })
        val counts = (0..2).map(::recorded)
        findFish.pause().stop().destroy()

        tapShown(sonar.findViewById(R.id.myBottomMapRelativeLayout))
        val history = Robolectric.buildActivity(BottomMappingHistoryActivity::class.java, shadowOf(sonar).nextStartedActivityForResult.intent).setup().get()
        val list = history.findViewById<ListView>(R.id.bottomMappingHistoryListView)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, list.adapter.count)
        val row = list.getChildAt(0)
        assertTrue(row.findViewById<TextView>(R.id.bottomMappingSessionDistanceTextView).text.contains("40.0m"))
        val depths = row.findViewById<TextView>(R.id.bottomMappingSessionDepthTextView).text.toString()
        val (min, max) = Regex("""(\d+\.\d)m""").findAll(depths).map { it.groupValues[1].toFloat() }.toList()
        assertTrue("no recorded depths: $depths", min > 0 && max >= min)
        list.performItemClick(row, 0, 0)
        val open = shadowOf(history).nextStartedActivity
        assertEquals("BOTTOM_MAPPING_HISTORY", open.getStringExtra("MODE"))
        assertEquals(session, (open.getSerializableExtra("SONAR_BOTTOM_MAPPING_SESSION") as BottomMappingSession).sessionDirectoryName)
        val replay = Robolectric.buildActivity(FindFishV2Activity::class.java, open).setup().also { screens += it }.get()
        // the map is drawn from the recorded pings: each transducer's columns, at the recorded range
        assertTrue("recorded pings not loaded", idleUntil(10) { columns(replay) == counts })
        assertEquals(findFish.get().findViewById<TextView>(R.id.findFishRangeTextView).text.toString(),
            replay.findViewById<TextView>(R.id.findFishRangeTextView).text.toString())
    }

    /**
     * Raw-data history: the PC sonar (the developer build's row; it runs in the screen's debug mode) keeps each ping
     * as a scan (.rsd); Sonar → history opens the screen in HISTORY mode on those scans, which shows them with a depth.
     */
    @Test
    fun pcSonarScansReplayInHistory() {
        loginAs("sonar-record@example.com")
        joinWifi("FishHunterWiFi", "192.168.1.1", "192.168.1.11")
        val sonar = sonarTabWithPcSonarRow()
        val list = sonar.findViewById<ListView>(R.id.pairedSonarsListView)
        val last = list.adapter.count - 1
        joinWifi("LabNet", "192.168.140.1", "192.168.140.20") // the phone on the PC's network
        list.performItemClick(list.adapter.getView(last, null, list), last, 0)
        sonar.findViewById<EditText>(R.id.pcSonarDialogEditText).setText(SonarDevice.address)
        tapShown(sonar.findViewById(R.id.pcSonarDialogOkButton))
        val live = Robolectric.buildActivity(FindFishV2Activity::class.java, sonarScreen(sonar)).setup().also { screens += it }.get()
        startPastTutorial(live)
        fun scans() = NewCommonFunctions.getRawSonarScanFilenamesInOrder(app).size
        assertTrue("no scans kept", idleUntil(20) { scans() >= 5 })
        live.onBackPressed()
        assertTrue(idleUntil(5) { live.isFinishing })
        idleUntil(1) { false } // the last scans' files are written on their own threads
        val kept = scans()

        touchShown(sonar.findViewById(R.id.historyImageView))
        val open = shadowOf(sonar).nextStartedActivity
        assertEquals("HISTORY", open.getStringExtra("MODE"))
        assertEquals(kept, open.getStringArrayListExtra("SONAR_RAW_DATA_LIST")!!.size)
        val history = Robolectric.buildActivity(FindFishV2Activity::class.java, open).setup().also { screens += it }.get()
        assertTrue("no depth from the scans", idleUntil(10) { Regex("""\d+\.\d+m""").matches(depthText(history)) })
        assertEquals(kept, columns(history)[0])
    }

    // ---------------------------------------------------------------- steps

    /** The demo 3D-structure wizard asks again for a length typed with its unit ("40 m"), and the screen stays. */
    @Test
    fun bottomMapWizardAsksAgainForALengthTypedWithItsUnit() {
        loginAs("sonar-record@example.com")
        val sonar = openDemoSonar(R.id.wifiSonarOptionsBottomMappingRelativeLayout)
        shadowOf(Looper.getMainLooper()).idle()
        val screen = Robolectric.buildActivity(FindFishV2Activity::class.java, sonarScreen(sonar)).setup().also { screens += it }.get()
        shadowOf(Looper.getMainLooper()).idle()
        tapShown(screen.findViewById(R.id.bottomMappingWizardFragmentCastSonarNextButtonRelativeLayout))
        screen.findViewById<EditText>(R.id.bottomMappingWizardFragmentEnterDistanceSpeedEditText).setText("40 m")
        tapShown(screen.findViewById(R.id.bottomMappingWizardFragmentEnterDistanceSpeedNextButtonRelativeLayout))
        assertEquals(app.getString(R.string.please_enter_a_proper_value), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.findViewById<View>(R.id.bottomMappingWizardFragmentEnterDistanceSpeedMainRelativeLayout).isShown)
    }

    /** Sonar tab → 3D → Start demo → Fishing view: the demo sonar screen, past its tutorial, showing pings. */
    private fun demoFishing(): ActivityController<FindFishV2Activity> {
        val sonar = openDemoSonar(R.id.wifiSonarOptionsFishingRelativeLayout)
        assertTrue(idleUntil { shadowOf(sonar).peekNextStartedActivity() != null })
        val findFish = Robolectric.buildActivity(FindFishV2Activity::class.java, sonarScreen(sonar)).setup().also { screens += it }
        startPastTutorial(findFish.get())
        assertTrue("no pings", idleUntil(15) { Regex("""\d+\.\d+m""").matches(depthText(findFish.get())) })
        return findFish
    }


    /** The sonar screen [sonar] started. */
    private fun sonarScreen(sonar: SonarV2Activity) =
        generateSequence { shadowOf(sonar).nextStartedActivityForResult?.intent ?: shadowOf(sonar).nextStartedActivity }
            .firstOrNull { it.component?.className == FindFishV2Activity::class.java.name }
            ?: throw AssertionError("no sonar screen: ${ShadowToast.getTextOfLatestToast()}")

    private fun depthText(findFish: FindFishV2Activity) = findFish.findViewById<View>(R.id.findFishDepthTemperatureComboView)
        .findViewById<TextView>(R.id.depthTemperatureComboViewDepthValueTextView).text.toString()

    /** How many ping columns each transducer's data (what the 3D panel draws) holds. */
    @Suppress("UNCHECKED_CAST")
    private fun columns(findFish: FindFishV2Activity): List<Int> =
        (FindFishV2Activity::class.java.getDeclaredField("sonarData").apply { isAccessible = true }.get(findFish) as Array<SonarData>)
            .map { it.syncedV2SonarData.size }


    companion object {
        @JvmStatic @BeforeClass fun startSonar() = SonarDevice.start()
        @JvmStatic @AfterClass fun stopSonar() = SonarDevice.stop()
    }
}
