package com.velnevel.fishhunter

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.data.PinInfoModel
import com.velnevel.fishhunter.v2.features.dashboard.map.view.MainMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

class MapJobsTest : AppTestBase() {
    private val stamp = System.nanoTime().toString(36)

    @Test
    fun dropAPinInThreeSteps() {
        loginAs("dropper$stamp@test.example")
        val map = openMap()
        map.get().findViewById<View>(R.id.btnDropPin).performClick()
        lateinit var details: DropPinDetailsActivity
        childForResult<DropPinStepOneActivity>(map) { step1 ->
            step1.get().findViewById<ListView>(R.id.dropPinStepOneActivityListView).performItemClick(null, 2, 0)
            childForResult<DropPinStepTwoActivity>(step1) { step2 ->
                step2.get().findViewById<View>(R.id.searchButtonImageView).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                step2.get().findViewById<SearchView>(R.id.selectLocationSeachBarSearchView).setQuery("Marina $stamp", true)
                runStartedServices()
                step2.get().findViewById<View>(R.id.goToNextStepRelativeLayout).performClick()
                details = childForResult(step2) {
                    it.get().findViewById<EditText>(R.id.dropPinDetailsNotesEditText).setText("Fuel dock $stamp")
                    it.get().findViewById<View>(R.id.dropPinDetailsSavePinButtonRelativeLayout).performClick()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                }
                assertTrue(runStartedServices().contains("SendSinglePinToServerIntentService"))
                step2.get().onBackPressed()
            }
            step1.get().onBackPressed()
        }
        val saved = AppInstanceData.myFhDbHelper.getPinForPkMyPins(shadowOf(details).resultIntent.getIntExtra("PK_MY_PINS", -1))
        assertTrue("the server took the pin", !saved.fkPin.isNullOrEmpty())
        assertEquals(listOf(2, "Fuel dock $stamp", "Marina $stamp"), listOf(saved.pinType, saved.pinNotes, saved.pinLocationName))
        tap(map.get().findViewById(R.id.refreshImageView))
        runStartedServices()
        assertTrue(idleUntil { shownPlaces().contains("Marina $stamp") })
    }

    private fun savePinAt(place: String, pinType: Int): PinInfoModel {
        val intent = Intent(RuntimeEnvironment.getApplication(), DropPinDetailsActivity::class.java)
            .putExtra("LOCATION_NAME", place).putExtra("PIN_TYPE", pinType).putExtra("lat", 43.66f).putExtra("lon", -79.74f)
        val details = Robolectric.buildActivity(DropPinDetailsActivity::class.java, intent).setup().get()
        details.findViewById<View>(R.id.dropPinDetailsSavePinButtonRelativeLayout).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(runStartedServices().contains("SendSinglePinToServerIntentService"))
        return AppInstanceData.myFhDbHelper.getPinForPkMyPins(shadowOf(details).resultIntent.getIntExtra("PK_MY_PINS", -1))
    }

    /** The maps screen as the bottom bar opens it, once the map is ready and its first refresh has come. */
    private fun openMap(): ActivityController<MainMapActivity> {
        val map = Robolectric.buildActivity(MainMapActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        runStartedServices()
        return map
    }

    /** The places of the pins and catches the map shows. */
    private fun shownPlaces(): List<String?> = AppInstanceData.mapsPinsAndCatchesArray.map { it.pininfoModel?.pinLocationName ?: it.catchData?.catchLocationName }

    /** A finger tap on the map where [position] is. */
    private fun tapOnMap(map: ActivityController<MainMapActivity>, position: LatLng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val view = (map.get().supportFragmentManager.findFragmentById(R.id.googleMapFragment) as SupportMapFragment).requireView()
        val point = map.get().googleMap!!.projection.toScreenLocation(position)
        val t = android.os.SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, point.x.toFloat(), point.y.toFloat(), 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
