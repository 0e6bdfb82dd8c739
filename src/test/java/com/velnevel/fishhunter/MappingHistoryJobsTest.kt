package com.velnevel.fishhunter

import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.velnevel.fishhunter.core.service.LocalStoreUpdater
import com.velnevel.fishhunter.core.service.RawDataFilesLoader
import com.velnevel.fishhunter.core.utils.DateTimeUtils
import com.velnevel.fishhunter.data.BathymetricData
import com.velnevel.fishhunter.data.BathymetricMapSession
import com.velnevel.fishhunter.data.BottomMappingSession
import com.velnevel.fishhunter.feature.sonar.mappinghistory.HISTORY_DATETIME_PATTERN
import com.velnevel.fishhunter.utils.NewCommonFunctions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileWriter

/** The 3D-structure (bottom-mapping) and bathymetric map histories. */
class MappingHistoryJobsTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val spot = LatLng(44.25, -79.5)

    /** The device's shared storage is mounted (the sonar keeps its recordings there). */
    @Before
    fun storageMounted() = ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

    /** Sonar → My 3D structure maps lists the recorded map; its location pin, the map of maps and opening it. */
    @Test
    fun bottomMapHistoryListsLocatesMapsAndOpensARecordedMap() {
        loginAs("bottom-history@example.com")
        val session = recordBottomMap()
        val sonar = Robolectric.buildActivity(SonarV2Activity::class.java).setup().get()
        tapShown(sonar.findViewById(R.id.wifiTabRelativeLayout))
        tapShown(sonar.findViewById(R.id.myBottomMapRelativeLayout))
        val history = Robolectric.buildActivity(BottomMappingHistoryActivity::class.java,
            shadowOf(sonar).nextStartedActivityForResult.intent).setup().get()
        val list = history.findViewById<ListView>(R.id.bottomMappingHistoryListView)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, list.adapter.count)
        val row = list.getChildAt(0)
        val date = NewCommonFunctions.getDateTimeStringFromDate(session.toLong())
        assertEquals(date, row.findViewById<TextView>(R.id.bottomMappingSessionStartTimeTextView).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.bottomMappingSessionDistanceTextView).text.contains("120.0m"))
        assertTrue(row.findViewById<TextView>(R.id.bottomMappingSessionDepthTextView).text.contains("2.5m - 9.5m"))

        // The row's location pin: the spot on a map of its own.
        touchShown(row.findViewById(R.id.bottomMappingSessionLocationIconImageView))
        val pin = Robolectric.buildActivity(PinDetailsMapViewActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        val pinMap = mapOf(pin, R.id.catchDetailsFragmentLargeMapFragment)
        assertEquals(listOf(spot), pinMap.shownMarkers().map { it.position.rounded() }.distinct())
        assertEquals(spot, pinMap.cameraPosition.target.rounded())
        assertEquals(date, pin.findViewById<TextView>(R.id.headerTextView).text.toString())

        // The map of all maps: a marker at the spot, titled with its date and depths.
        touchShown(history.findViewById(R.id.mapButtonImageView))
        val all = Robolectric.buildActivity(BottomMappingMapActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        val allMap = mapOf(all, R.id.maps)
        assertTrue(idleUntil { ShadowDialog.getShownDialogs().none { it.isShowing } && allMap.shownMarkers().isNotEmpty() })
        val marker = allMap.shownMarkers().single()
        assertEquals(spot, marker.position.rounded())
        assertEquals(date, marker.title)
        assertTrue(marker.snippet!!.contains("2.5m - 9.5m"))
        assertEquals(spot, allMap.cameraPosition.target.rounded())

        // A tap on the row opens the recording in the 3D view, with its scans of the three transducers.
        list.performItemClick(row, 0, 0)
        val open = shadowOf(history).nextStartedActivity
        assertEquals(FindFishV2Activity::class.java.name, open.component!!.className)
        assertEquals("BOTTOM_MAPPING_HISTORY", open.getStringExtra("MODE"))
        val opened = open.getSerializableExtra("SONAR_BOTTOM_MAPPING_SESSION") as BottomMappingSession
        assertEquals(session, opened.sessionDirectoryName)
        assertEquals(listOf(1, 1, 1), listOf(opened.leftRsdFileList.size, opened.centreRsdFileList.size, opened.rightRsdFileList.size))
    }

    /** Gate: with 100 maps kept, starting a new 3D-structure map opens the history asking to delete one first. */
    @Test
    fun aHundredBottomMapsAskToDeleteOneBeforeANewOne() {
        loginAs("bottom-history@example.com")
        val now = NewCommonFunctions.getUnixTimestampAsString().toLong()
        for (i in 0 until 100) BottomMappingHistoryActivity.createNewBottomMappingSession(app, (now - 1000 - i).toString())
        val sonar = openDemoSonar(R.id.wifiSonarOptionsBottomMappingRelativeLayout)
        val started = shadowOf(sonar).nextStartedActivityForResult.intent
        assertEquals(BottomMappingHistoryActivity::class.java.name, started.component!!.className)
        val history = Robolectric.buildActivity(BottomMappingHistoryActivity::class.java, started).setup().get()
        assertTrue(shownTexts(history).contains(app.getString(R.string.you_must_delete_at_least_one_bottom_map_to_add_new_one)))
    }

    /** Sonar → My bathymetric maps (storage allowed) lists the recorded map, shows it on the map, and deletes it. */
    @Test
    fun bathymetricHistoryListsMapsAndDeletesARecordedMap() {
        loginAs("bathymetric-history@example.com")
        val session = recordBathymetricMap()
        val sonar = Robolectric.buildActivity(SonarV2Activity::class.java).setup().get()
        tapShown(sonar.findViewById(R.id.wifiTabRelativeLayout))
        tapShown(sonar.findViewById(R.id.myBathymetricMapRelativeLayout))
        allowRequestedPermissions(sonar) // the maps are kept on shared storage
        val screen = Robolectric.buildActivity(BathymetricHistoryListActivity::class.java, shadowOf(sonar).nextStartedActivity).setup()
        val history = screen.get()
        val list = history.findViewById<ListView>(R.id.bathymetricHistoryListActivityListView)
        assertTrue(idleUntil { list.adapter?.count == 1 && list.childCount == 1 })
        val date = NewCommonFunctions.getDateTimeStringFromDate(session.toLong())
        assertEquals(date, list.getChildAt(0).findViewById<TextView>(R.id.bathymetricMapsSessionStartTimeTextView).text.toString())

        tapShown(history.findViewById(R.id.bathymetricHistoryListActivityMapButtonRelativeLayout))
        val mapScreen = Robolectric.buildActivity(BathymetricHistoryMapActivity::class.java, shadowOf(history).nextStartedActivity).setup()
        val map = mapOf(mapScreen.get(), R.id.maps)
        assertTrue(idleUntil { ShadowDialog.getShownDialogs().none { it.isShowing } && map.shownMarkers().isNotEmpty() })
        val marker = map.shownMarkers().single()
        assertEquals(spot, marker.position.rounded()) // the start of the boat's path
        assertEquals(date, marker.title)
        assertEquals(spot, map.cameraPosition.target.rounded())
        mapScreen.pause().stop().destroy()

        // A tap on the row continues that map on the sonar, with the path recorded so far.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val open = shadowOf(history).nextStartedActivity
        assertEquals(FindFishV2Activity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("IS_CONTINUE_FROM_BATHYMETRIC_MAP", false))
        assertEquals(3, (open.getSerializableExtra("SONAR_BATHYMETRIC_MAP_SESSION") as BathymetricMapSession).travellingPathList!!.size)
        screen.pause().resume() // back from the sonar

        touchShown(history.findViewById(R.id.editImageView))
        tap(list.getChildAt(0).findViewById(R.id.bathymetricMapsSessionCheckmarkImageView))
        press(history.findViewById(R.id.bathymetricHistoryListActivityDeleteImageView))
        tap(history.findViewById(R.id.twoOptionSecondOptionImageview)) // yes
        assertTrue(idleUntil { list.adapter.count == 0 })
        assertFalse(NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(app).list()!!.contains(session))
    }

    /** A 3D-structure map as the live sonar records it: session folders, a ping per transducer, then the wizard's length, depths and place. */
    private fun recordBottomMap(): String {
        val session = NewCommonFunctions.getUnixTimestampAsString()
        BottomMappingHistoryActivity.createNewBottomMappingSession(app, session)
        for (transducer in 0..2) {
            File(BottomMappingHistoryActivity.getBottomMappingSessionDirectionDirectory(session, transducer, app),
                NewCommonFunctions.getUnixTimestampInMillescondsString() + ".rsd").writeBytes(ping())
        }
        BottomMappingHistoryActivity.setBottomMappingDistance(session, app, 120f)
        BottomMappingHistoryActivity.setBottomMappingMinMaxDepth(session, app, 2.5f, 9.5f)
        BottomMappingHistoryActivity.setBottomMappingLocation(session, app, spot.latitude.toFloat(), spot.longitude.toFloat())
        return session
    }

    /** A bathymetric map as the live sonar records it: its session folder, a ping per fix and the path point of that fix. */
    private fun recordBathymetricMap(): String {
        val session = NewCommonFunctions.getUnixTimestampAsString()
        val folder = NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(app, session)
        for (step in 0..2) {
            val scan = NewCommonFunctions.getUnixTimestampInMillescondsString() + step
            File(folder, "/$scan.rsd").writeBytes(ping())
            FileWriter(File(folder, "pathFile"), true).use {
                it.append(BathymetricData(spot.latitude + step * 0.0001, spot.longitude, 4f + step, scan).toString())
            }
        }
        return session
    }
}

/** The Compose mapping history (its tab on MainActivity) lists the live sonar's saved map, shows it on the map, deletes it. */
@RunWith(RobolectricTestRunner::class)
class MappingHistoryComposeJobsTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = startedAsTheApp(compose, storageMounted = true)

    @Test
    fun mappingHistoryTabListsMapsAndDeletesASavedBottomMap() {
        val spot = LatLng(45.125, -78.25)
        val store = LocalStoreUpdater(RawDataFilesLoader(compose.activity.applicationContext))
        val session = DateTimeUtils.sessionTimestampString
        saveBottomMap(store, session)
        runBlocking { store.saveBottomMappingLatLngToFile(session, spot.latitude, spot.longitude) }
        compose.onNodeWithText("Okay").performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.tab_item_mappingHistory)).performClick()
        val date = DateTimeUtils.getDateTimeString(session.toLong(), HISTORY_DATETIME_PATTERN)
        compose.waitUntil(5_000) { rowsShowing(date) }
        compose.onNodeWithText("Min depth: 3.5", substring = true).assertExists()

        compose.onNodeWithText(compose.activity.getString(R.string.mapping_history_button_show_on_map)).performClick()
        compose.waitForIdle()
        val map = compose.activity.window.decorView.find(MapView::class.java)!!.let { view -> var m: GoogleMap? = null; view.getMapAsync { m = it }; shadowOf(Looper.getMainLooper()).idle(); m!! }
        compose.waitUntil(5_000) { map.shownMarkers().isNotEmpty() && map.cameraPosition.target.rounded() == spot }
        assertEquals(listOf(spot), map.shownMarkers().map { it.position.rounded() })

        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(compose.activity.getString(R.string.button_edit)).performClick()
        compose.onNodeWithText(date).performClick()
        compose.onNode(SemanticsMatcher("the delete button") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.text().isEmpty() &&
                it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
        }).performClick()
        compose.waitUntil(5_000) { !rowsShowing(date) }
        assertTrue(runBlocking { store.getBottomMappingSessionInfoFromFile() }.none { it.timestampString == session })
    }

    /** After a delete, editing again starts with nothing checked: the row now in the deleted one's place stays unchecked. */
    @Test
    fun mappingHistoryEditsAgainWithNothingCheckedAfterADelete() {
        val store = LocalStoreUpdater(RawDataFilesLoader(compose.activity.applicationContext))
        val older = (DateTimeUtils.sessionTimestampString.toLong() - 60).toString()
        val newer = DateTimeUtils.sessionTimestampString
        saveBottomMap(store, older)
        saveBottomMap(store, newer)
        compose.onNodeWithText("Okay").performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.tab_item_mappingHistory)).performClick()
        val newerDate = DateTimeUtils.getDateTimeString(newer.toLong(), HISTORY_DATETIME_PATTERN)
        compose.waitUntil(5_000) { rowsShowing(newerDate) }
        compose.onNodeWithText(compose.activity.getString(R.string.button_edit)).performClick()
        compose.onNodeWithText(newerDate).performClick() // the first row
        compose.onNode(SemanticsMatcher("the delete button") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.text().isEmpty() &&
                it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
        }).performClick()
        compose.waitUntil(5_000) { !rowsShowing(newerDate) }
        compose.onNodeWithText(compose.activity.getString(R.string.button_edit)).performClick()
        compose.onNode(isToggleable()).assertIsOff() // the older map, now the first row
    }

    /** On a phone whose shared storage is not mounted: the saved map is kept in the app's cache and listed. */
    @Test
    fun mappingHistoryTabListsABottomMapSavedWithoutSharedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        val store = LocalStoreUpdater(RawDataFilesLoader(compose.activity.applicationContext))
        val session = DateTimeUtils.sessionTimestampString
        saveBottomMap(store, session)
        compose.onNodeWithText("Okay").performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.tab_item_mappingHistory)).performClick()
        compose.waitUntil(5_000) { rowsShowing(DateTimeUtils.getDateTimeString(session.toLong(), HISTORY_DATETIME_PATTERN)) }
    }

    /** What the sonar view's model saves for a bottom map: a ping per transducer, then length and depths (the place after). */
    private fun saveBottomMap(store: LocalStoreUpdater, session: String) = runBlocking {
        for (transducer in 0..2) store.saveSingleBottomMappingScanToFile(ping(), session, transducer, DateTimeUtils.currentTimestampString)
        store.saveBottomMappingDistanceToFile(session, 80f)
        store.saveBottomMappingMinMaxDepthsToFile(session, 3.5f, 11f)
    }

    private fun rowsShowing(date: String) = compose.onAllNodes(SemanticsMatcher("shows $date") { it.text().contains(date) }).fetchSemanticsNodes().isNotEmpty()

    private fun androidx.compose.ui.semantics.SemanticsNode.text() =
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } ?: ""
}

/** A ping as the sonar sends it (the app's demo recording). */
private fun ping(): ByteArray = RuntimeEnvironment.getApplication().assets.open("Demo/Fishing/scan_000").use { it.readBytes() }

/** The map a screen's SupportMapFragment [id] shows. */
private fun mapOf(activity: androidx.fragment.app.FragmentActivity, id: Int): GoogleMap {
    var map: GoogleMap? = null
    (activity.supportFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    return map!!
}

/** The markers the map draws now. */
@Suppress("UNCHECKED_CAST")
private fun GoogleMap.shownMarkers(): List<Marker> =
    GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(this) as List<Marker>

/** A finger put on [view]: the delete image takes no clicks, so of the touch only the press reaches its listener. */
private fun press(view: View) {
    val t = android.os.SystemClock.uptimeMillis()
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

/** To the 4th decimal (files keep floats). */
private fun LatLng.rounded() = LatLng(Math.round(latitude * 1e4) / 1e4, Math.round(longitude * 1e4) / 1e4)

private fun <T : View> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}
