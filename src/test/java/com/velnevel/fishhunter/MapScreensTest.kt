/*
 * Robolectric tests that drive the app's map screens the way a user would: the user's pins map and
 * pin details, another angler's catch map and its full-size view, the private-spot rule, the
 * bathymetric chart and navigating to a recorded chart point. Each test logs in, puts data in
 * place (pins, catches, chart files, GPS fixes), opens screens through the intents they start, and
 * asserts on what the maps draw. Markers and polylines are read by reflection from fields of the
 * GoogleMap class used here. Positions are compared through rounded(), and background services run
 * through runStartedServices so that server-side steps complete.
 */
package com.velnevel.fishhunter

import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.data.BathymetricData
import com.velnevel.fishhunter.data.CatchData
import com.velnevel.fishhunter.utils.NewCommonFunctions
import com.velnevel.fishhunter.v2.features.dashboard.map.view.MainMapActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.time.Duration

/** The map screens besides the main map: a user's pins map, the pin and catch detail maps, the bathymetric chart. */
class MapScreensTest : AppTestBase() {
    /**
     * JUnit makes a new instance for each test, so every test gets its own base-36 stamp. That
     * keeps its emails and pin or catch names apart from data left by other tests.
     */
    private val stamp = System.nanoTime().toString(36)
    /**
     * Spreads tests over different places. For example, if the hash's low byte is 0x1f (31), the
     * latitude is 45.31. Latitude falls in 45.00–47.55 and longitude in -80.00 to -82.55.
     */
    private val spot = LatLng(45.0 + (stamp.hashCode() and 0xff) / 100.0, -80.0 - ((stamp.hashCode() shr 8) and 0xff) / 100.0)

    @After
    fun finishBackgroundWork() {
        // Drains the services a test's last steps started, so their work does not spill into the
        // next test.
        runStartedServices()
    }

    @Test
    fun myPinsMapShowsEachPinAndAPinsDetailsShowItOnItsMap() {
        loginAs("pinner$stamp@test.example")
        val reef = savePinAt("Reef $stamp", pinType = 1, at = spot)
        val dock = savePinAt("Dock $stamp", pinType = 4, at = LatLng(spot.latitude + 0.2, spot.longitude - 0.3))
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup()
        runStartedServices()
        account.get().findViewById<View>(R.id.accountActivityPinsInfoRelativeLayout).performClick()
        val pushMap = Robolectric.buildActivity(PushMapActivity::class.java, shadowOf(account.get()).nextStartedActivity).setup()
        shadowOf(account.get()).nextStartedActivityForResult // Robolectric files a plain start there too
        // runStartedServices returns the names of the services it ran, so this proves the screen
        // asked for the user's pins.
        assertTrue(runStartedServices().contains("GetPushMapPinsForUserIntentService"))
        val map = googleMapOf(pushMap.get(), R.id.maps)
        assertTrue("the pins are drawn", idleUntil { markersOf(map).size == 2 })
        // Compared as sets because only the drawn places are checked here, not the order they were
        // drawn in.
        assertEquals(listOf(reef.pinLocation, dock.pinLocation).map(::rounded).toSet(), markersOf(map).map { rounded(it.position) }.toSet())
        // The camera ends on the last marker drawn.
        assertEquals(rounded(markersOf(map).last().position), rounded(map.cameraPosition.target))
        // Aims at the reef pin so its info box fills in the name checked next.
        tapOnMap(pushMap.get(), R.id.maps, map, reef.pinLocation)
        assertEquals("Reef $stamp", pushMap.get().findViewById<TextView>(R.id.pinCatchLocationNameTextView).text.toString())
        tapShown(pushMap.get().findViewById(R.id.pinCatchViewButtonRelativeLayout))
        childForResult<PinDetailsV2Activity>(pushMap) { details ->
            runStartedServices()
            val pinMap = googleMapOf(details.get(), R.id.pinDetailsSupportMapFragment)
            assertEquals(listOf(rounded(reef.pinLocation)), markersOf(pinMap).map { rounded(it.position) })
            // The pin details map opens in satellite mode.
            assertEquals(GoogleMap.MAP_TYPE_SATELLITE, pinMap.mapType)
            details.get().onBackPressed()
        }
    }

    /**
     * Uses two accounts: one saves the catch and the other, logged in last, views it from the
     * feed.
     */
    @Test
    fun someonesCatchMapOpensFullSizeAndAddsTheSpotToMyPins() {
        loginAs("landed$stamp@test.example")
        val theirs = saveCatchAt("Catch Cove $stamp", spot)
        loginAs("follower$stamp@test.example")
        openFromFeed(theirs) { screen ->
            val catchMap = googleMapOf(screen.get(), R.id.catchDetailsFragmentSupportMapFragment)
            assertEquals(listOf(rounded(spot)), markersOf(catchMap).map { rounded(it.position) })
            // A null position taps the map's corner, which opens the full-size map rather than
            // selecting a marker.
            tapOnMap(screen.get(), R.id.catchDetailsFragmentSupportMapFragment, catchMap, null)
            childForResult<PinDetailsMapViewActivity>(screen) { full ->
                assertEquals("Catch Cove $stamp", full.get().findViewById<TextView>(R.id.headerTextView).text.toString())
                val fullMap = googleMapOf(full.get(), R.id.catchDetailsFragmentLargeMapFragment)
                assertEquals(setOf(rounded(spot)), markersOf(fullMap).map { rounded(it.position) }.toSet())
                assertEquals(rounded(spot), rounded(fullMap.cameraPosition.target))
                tapShown(full.get().findViewById(R.id.addCatchLocationToMyMapRelativeLayout))
            }
            // Adding the spot to my pins sends that single pin to the server.
            assertTrue(runStartedServices().contains("SendSinglePinToServerIntentService"))
        }
        // Reads the current user's pins from the local database; single() fails if the spot was
        // copied twice or not at all.
        val copy = AppInstanceData.myFhDbHelper.getPinsForUserV2(AppInstanceData.myUserInfo.useridx.toString(), 1)
            .single { it.pinLocationName == "Catch Cove $stamp" }
        assertEquals(rounded(spot), rounded(copy.pinLocation))
        assertTrue("the copy is on the server", !copy.fkPin.isNullOrEmpty())
    }

    @Test
    fun aPrivateCatchSpotIsMappedForItsOwnerOnly() {
        loginAs("secretive$stamp@test.example")
        val mine = saveCatchAt("Secret Hole $stamp", spot, privateSpot = true)
        assertTrue(mine.isPrivateLocation)
        // Opens the catch as whoever is logged in. It returns the marker positions only when the
        // map area is shown, so a hidden map counts as no markers.
        fun mapped(): List<Pair<Long, Long>> {
            var shown = emptyList<Pair<Long, Long>>()
            openFromFeed(mine) { screen ->
                val area = screen.get().findViewById<View>(R.id.catchDetailsFragmentMapRelativeLayout)
                shown = if (area.isShown) markersOf(googleMapOf(screen.get(), R.id.catchDetailsFragmentSupportMapFragment)).map { rounded(it.position) } else emptyList()
            }
            return shown
        }
        assertEquals(listOf(rounded(spot)), mapped())
        loginAs("curious$stamp@test.example")
        // Another user sees no map for the private spot.
        assertEquals(emptyList<Pair<Long, Long>>(), mapped())
    }

    @Test
    fun bathymetryChartLoadsItsStyleWithTheServersTokenWhereTheMapWasLooking() {
        loginAs("charter$stamp@test.example")
        val screen = openMainMap().get()
        // Where the Google map was looking before the switch, which the chart must keep.
        val looking = screen.googleMap!!.cameraPosition.target
        val chart = switchToBathymetry(screen)
        // The style path is stored as a file: URI, and removing the prefix leaves a plain file
        // path.
        val written = java.io.File(AppInstanceData.navicoStyleFilePath.removePrefix("file://"))
        assertTrue("the chart shows the style written when the token came", written.readText().contains("\"version\"") && chart.style!!.json == written.readText())
        // Allows 1e-6 degrees, about 0.1 m, for the hand-over between the two map libraries.
        assertEquals(looking.latitude, chart.cameraPosition.target.latitude, 1e-6)
        assertEquals(looking.longitude, chart.cameraPosition.target.longitude, 1e-6)
    }

    /** The maps screen as the bottom bar opens it, its first refresh done. */
    private fun openMainMap(): ActivityController<MainMapActivity> {
        val map = Robolectric.buildActivity(MainMapActivity::class.java).setup()
        // Lets delayed posts from the activity's start run before its services are drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        runStartedServices()
        gotIt()
        return map
    }

    /** Street → satellite → bathymetry on the main map [screen]; the app gets a chart token; its chart once the style is loaded. */
    private fun switchToBathymetry(screen: MainMapActivity): MapboxMap {
        // Registered before the switch, so the chart is captured whenever Mapbox hands it over.
        var chart: MapboxMap? = null
        (screen.findViewById<FrameLayout>(R.id.flMapViewContainer).getChildAt(0) as com.mapbox.mapboxsdk.maps.MapView).getMapAsync { chart = it }
        // Cleared so that runEnqueuedWork below reports only the work the switch enqueues.
        KeptWorkJobScheduler.work.clear()
        screen.findViewById<View>(R.id.ibSwitchMap).performClick()
        gotIt()
        screen.findViewById<View>(R.id.ibSwitchMap).performClick()
        // The second switch, to bathymetry, asks for a permission before the chart is shown.
        allowRequestedPermissions(screen)
        gotIt()
        assertTrue(runEnqueuedWork().contains("RequestNewAccessTokenIntentService"))
        // The token service has filled in the chart token.
        assertTrue(AppInstanceData.navicoMapToken.accessToken.isNotEmpty())
        assertTrue("the chart style is loaded", idleUntil { chart?.style != null })
        return chart!!
    }

    @Test
    fun navigateToAPointOfMyRecordedChartOnTheCompassMap() {
        // External storage reports mounted before the chart files are written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION) // allowed when the live sonar first asked
        loginAs("navigator$stamp@test.example")
        val mainMap = openMainMap()
        switchToBathymetry(mainMap.get()) // the chart style the sonar's chart loads too
        // The main map is torn down so the only Mapbox view left is the sonar's chart.
        mainMap.pause().stop().destroy()
        // The folder is named by the current Unix time, which becomes the session.
        val folder = NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(app, NewCommonFunctions.getUnixTimestampAsString())
        for (step in 0..2) { // a chart as the live sonar records it: a ping and a path point a step
            // String concatenation: a millisecond string "…123" plus step 1 gives "…1231". This
            // yields three distinct scan names that share the path point's key.
            val scan = NewCommonFunctions.getUnixTimestampInMillescondsString() + step
            java.io.File(folder, "/$scan.rsd").writeBytes(app.assets.open("Demo/Fishing/scan_000").use { it.readBytes() })
            // Path points step 0.0001° north, at depths 4, 5 and 6.
            java.io.FileWriter(java.io.File(folder, "pathFile"), true).use { it.append(BathymetricData(spot.latitude + step * 0.0001, spot.longitude, 4f + step, scan).toString()) }
        }
        val sonar = Robolectric.buildActivity(SonarV2Activity::class.java).setup().get()
        sonar.findViewById<View>(R.id.wifiTabRelativeLayout).performClick()
        sonar.findViewById<View>(R.id.myBathymetricMapRelativeLayout).performClick()
        if (shadowOf(sonar).lastRequestedPermission != null) allowRequestedPermissions(sonar)
        val history = Robolectric.buildActivity(BathymetricHistoryListActivity::class.java, shadowOf(sonar).nextStartedActivity).setup().get()
        val list = history.findViewById<ListView>(R.id.bathymetricHistoryListActivityListView)
        // Exactly one recorded chart is listed and its row is laid out.
        assertTrue(idleUntil { list.adapter?.count == 1 && list.childCount == 1 })
        list.performItemClick(list.getChildAt(0), 0, 0) // continue this chart
        val findFish = Robolectric.buildActivity(FindFishV2Activity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        // Searches the whole view tree because the chart's MapView is not looked up by id here.
        val chartView = viewsOf(findFish.window.decorView).filterIsInstance<com.mapbox.mapboxsdk.maps.MapView>().single()
        var chart: MapboxMap? = null
        chartView.getMapAsync { chart = it }
        assertTrue("the chart draws the recorded path", idleUntil { chart?.style?.getLayer("path-layer") != null })
        // The user taps the path's last point: its depth box offers to navigate there.
        val end = LatLng(spot.latitude + 0.0002, spot.longitude)
        // The third path point (step 2) is spot + 0.0002°, projected to the chart's screen pixels.
        val at = chart!!.projection.toScreenLocation(com.mapbox.mapboxsdk.geometry.LatLng(end.latitude, end.longitude))
        val t = android.os.SystemClock.uptimeMillis()
        // A down and an up with the same time and place make a tap.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) chartView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.x, at.y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        // Only the navigate button of the shown depth box counts.
        val navigate = viewsOf(findFish.window.decorView).single { it.id == R.id.btnInfowindowNavigate && it.isShown }
        navigate.performClick() // the device looks for its position first
        val here = LatLng(spot.latitude - 0.02, spot.longitude)
        // Once the GPS fix exists, the second click starts navigation.
        deviceAt(here)
        navigate.performClick()
        val screen = Robolectric.buildActivity(NavigationActivity::class.java, shadowOf(findFish).nextStartedActivity).setup().get()
        val map = googleMapOf(screen, R.id.navigationActivityMapsFragment)
        // Destination marker first, then the device's own.
        assertEquals(listOf(end, here).map(::rounded), markersOf(map).map { rounded(it.position) })
        // The line runs from the device to the destination.
        assertEquals(listOf(here, end).map(::rounded), polylinesOf(map).single().points.map(::rounded))
        assertEquals(rounded(here), rounded(map.cameraPosition.target))
        val distance = screen.findViewById<TextView>(R.id.navigationActivityDistanceAwayTextView)
        // 0.0202° of latitude is about 0.0202 × 111.2 km ≈ 2.25 km, hence "2.2x KM".
        assertTrue(distance.text.toString(), distance.text.matches(Regex("""2\.2\d KM"""))) // 0.0202° of latitude
        // On the way: the position marker and the line follow the device.
        val closer = LatLng(spot.latitude - 0.01, spot.longitude)
        deviceAt(closer)
        assertEquals(listOf(end, closer).map(::rounded), markersOf(map).map { rounded(it.position) })
        assertEquals(listOf(closer, end).map(::rounded), polylinesOf(map).single().points.map(::rounded))
        // Now 0.0102° ≈ 1.13 km, hence "1.1x KM".
        assertTrue(distance.text.toString(), distance.text.matches(Regex("""1\.1\d KM""")))
    }

    /** The device's GPS finds it at [at]. */
    private fun deviceAt(at: LatLng) {
        // Feeds a GPS fix to the shadow LocationManager: 5 m accuracy, stamped now so it is not
        // stale.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = at.latitude; longitude = at.longitude; accuracy = 5f; time = System.currentTimeMillis() })
        // Runs the location callbacks that were posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first walk returning every view, each parent before its children.
     */
    private fun viewsOf(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viewsOf(g.getChildAt(it)) } } ?: emptyList())

    /** The map of the screen's map fragment [id] (the stand-in hands it over on the main looper). */
    private fun googleMapOf(screen: FragmentActivity, id: Int): GoogleMap {
        // The map arrives through a callback; idling the main looper runs it, and map!! fails if
        // it never came.
        var map: GoogleMap? = null
        (screen.supportFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    /** The markers the screen has put on the map stand-in, in the order it put them. */
    @Suppress("UNCHECKED_CAST")
    private fun markersOf(map: GoogleMap): List<Marker> =
        GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as List<Marker>

    /**
     * Reads the map's private polylines field by reflection, so this breaks if that field is
     * renamed. The cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun polylinesOf(map: GoogleMap): List<com.google.android.gms.maps.model.Polyline> =
        GoogleMap::class.java.getDeclaredField("polylines").apply { isAccessible = true }.get(map) as List<com.google.android.gms.maps.model.Polyline>

    /**
     * Compares positions at 1e-4° (about 11 m) as whole numbers instead of doubles. For example,
     * 45.31234 becomes 453123.
     */
    private fun rounded(at: LatLng) = Math.round(at.latitude * 1e4) to Math.round(at.longitude * 1e4)

    /** A finger tap on the pin standing at [position] (its icon is drawn above the point), or at the map's corner. */
    private fun tapOnMap(screen: FragmentActivity, id: Int, map: GoogleMap, position: LatLng?) {
        // Gives the map a second to lay out and settle its camera before a position is projected
        // to pixels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val view = (screen.supportFragmentManager.findFragmentById(id) as SupportMapFragment).requireView()
        val point = position?.let { map.projection.toScreenLocation(it) }
        val x = point?.x?.toFloat() ?: 5f
        // Two pixels above the point, on the pin's icon. Without a position, the tap falls at (5,
        // 5).
        val y = point?.y?.minus(2f) ?: 5f
        val t = android.os.SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Both events share one down time, as a single quick tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The catches screen as the app opens it (location allowed, the device found); [catch] tapped in its recent list, [use]d, left. */
    private fun openFromFeed(catch: CatchData, use: (ActivityController<CatchDetailsV2Activity>) -> Unit) {
        val feed = Robolectric.buildActivity(CatchesV2Activity::class.java).setup()
        // The feed may ask for location; it is granted only if it did.
        if (shadowOf(feed.get()).lastRequestedPermission != null) allowRequestedPermissions(feed.get())
        // A device position lets the feed load its catch list.
        deviceAt(spot)
        assertTrue(runStartedServices().contains("GetCatchListIntentService"))
        // Finds the catch in the screen's static list of recent catches.
        val index = CatchesV2Activity.recentCatchesArray.indexOfFirst { it.fkCatch == catch.fkCatch }
        assertTrue("the catch is listed", index >= 0)
        feed.get().findViewById<PullToRefreshListView>(R.id.catchesListView).refreshableView
            .performItemClick(null, 1 + (CatchesV2Activity.customPromoDataArray?.size ?: 0) + index, 0)
        childForResult<CatchDetailsV2Activity>(feed) { screen ->
            runStartedServices()
            assertEquals(catch.catchLocationName, screen.get().findViewById<TextView>(R.id.catchDetailsFragmentUserLocationTextView).text.toString())
            use(screen)
            // The use block may already have closed the screen, so back is pressed only when it is
            // still open.
            if (!screen.get().isFinishing) screen.get().onBackPressed()
        }
    }
}
