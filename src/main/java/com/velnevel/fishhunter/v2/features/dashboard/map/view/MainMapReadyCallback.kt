/*
 * Sets up a ready GoogleMap for MainMapActivity by installing drag, click and camera-idle
 * listeners, applying the saved map layer settings and positioning the camera. The listeners first
 * look up the activity's own pin/catch marker through findPinCatchMarkerForMarker and do nothing
 * for markers they cannot resolve. Both drag handling and click routing branch on whether that
 * marker carries catch data or pin data. The camera-idle listener reads and changes activity
 * state, such as the previous center and the refresh flags, that onMapReady seeds from the stored
 * settings. The map is handed to the activity only as the last step.
 */
package com.velnevel.fishhunter.v2.features.dashboard.map.view

import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.utils.NewCommonFunctions
import com.velnevel.fishhunter.v2.enum_.MapType
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import timber.log.Timber

internal class MainMapReadyCallback(
    private val activity: MainMapActivity
) : OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap) {
        map.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDrag(marker: Marker) {}
            override fun onMarkerDragEnd(marker: Marker) {
                // The end position is copied into the tracked marker and then into whichever of
                // catchData and pininfoModel is present, so both get it when both are set.
                val movedMarker =
                    activity.findPinCatchMarkerForMarker(marker) ?: return
                movedMarker.position =
                    LatLng(
                        marker.position.latitude,
                        marker.position.longitude
                    )
                Timber.e("location updated to: " + movedMarker.position.latitude + " , " + movedMarker.position.longitude)
                if (movedMarker.pinCatchInfo.catchData != null) {
                    movedMarker.pinCatchInfo.catchData.catchLocation =
                        movedMarker.position
                }
                if (movedMarker.pinCatchInfo.pininfoModel != null) {
                    movedMarker.pinCatchInfo.pininfoModel.pinLocation =
                        movedMarker.position
                }
            }

            override fun onMarkerDragStart(marker: Marker) {}
        })
        map.setOnMarkerClickListener {
            // Returning true consumes the click, so the map's default marker handling is skipped
            // even for markers the activity does not track.
            val clickedMarker = activity.findPinCatchMarkerForMarker(it) ?: return@setOnMarkerClickListener true
            if (clickedMarker.pinCatchInfo.catchData != null) {
                // A negative key means an unsaved catch and opens the editor, so -1 goes to
                // editing and 12 to the detail fragment; the pin branch below uses the same rule
                // with pkMyPins.
                if (clickedMarker.pinCatchInfo.catchData.pkMyCatches < 0) {
                    // 这里编辑新捕鱼
                    activity.launchEditCatchActivity(clickedMarker)
                } else {
                    // 这里回到详细界面
                    activity.launchPinCatchFragment(clickedMarker)
                }
            } else if (clickedMarker.pinCatchInfo.pininfoModel != null) {
                if (clickedMarker.pinCatchInfo.pininfoModel.pkMyPins < 0) {
                    // 这里是编辑引脚界面
                    activity.launchEditPinActivity(clickedMarker)
                } else {
                    // 这里回到详细界面
                    activity.launchPinCatchFragment(clickedMarker)
                }
            }
            true
        }
        // Runs each time a camera move settles: if the center has moved more than refreshDistance
        // from the stored center, the new target is recorded.
        map.setOnCameraIdleListener {
            val previousCenterOfMap = activity.previousCenterOfMap
            if (previousCenterOfMap != null) {
                val distance = NewCommonFunctions.getDistance(
                    map.cameraPosition.target.latitude,
                    map.cameraPosition.target.longitude,
                    previousCenterOfMap.latitude,
                    previousCenterOfMap.longitude
                )
                if (distance > activity.refreshDistance) {
                    val cameraPosition = map.cameraPosition.target
                    activity.updateRefreshDistancePreviousCenterOfMap(cameraPosition)
                }
            }
            if (activity.callRefreshOnStart && activity.shouldGetData) {
                // The flag is cleared before the login check, so the one-time start refresh is
                // used up even when no user is logged in.
                activity.callRefreshOnStart = false
                if (AppInstanceData.myAppData.isUserLoggedIn) {
                    activity.didPressRefreshButton()
                }
            }
        }

        val mapLayerFilterSettings = NewCommonFunctions.getMapLayerFilterSettings(activity)
        activity.isSatelliteSwitchOn = mapLayerFilterSettings.isSatelliteView
        // The stored integer is used as an ordinal index into MapType, and a value outside its
        // range throws.
        activity.currentMapType = MapType.values()[mapLayerFilterSettings.mapType]
        when (activity.currentMapType) {
            MapType.STREET_VIEW -> {
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                activity.updatePinsAndCatchesData()
            }
            MapType.SATELLITE_VIEW -> {
                map.mapType = GoogleMap.MAP_TYPE_SATELLITE
                activity.updatePinsAndCatchesData()
            }
            // Bathymetry keeps the current map type and turns off shouldGetData, which also blocks
            // the start refresh in the idle listener; any other type changes nothing here.
            MapType.BATHYMETRY_VIEW -> activity.shouldGetData = false
            else -> {}
        }
        activity.updateUiBasedOnMapType()
        if (activity.callRefreshOnStart) {
            // A location of exactly 0,0 counts as unknown and is overwritten in AppInstanceData
            // with fixed fallback coordinates before the camera moves there at zoom 4.
            if (AppInstanceData.localLatitude == 0.0f && AppInstanceData.localLongtitude == 0.0f) {
                AppInstanceData.localLatitude = 43.664146f
                AppInstanceData.localLongtitude = -79.74174f
            }
            activity.moveGoogleMapCamera(
                AppInstanceData.localLatitude.toDouble(),
                AppInstanceData.localLongtitude.toDouble(),
                4.0f
            )
        }
        activity.peopleType = mapLayerFilterSettings.peopleType
        activity.googleMap = map
    }
}

/**
 * Sets up the Google map once it is ready (listeners, map type, camera) and hands it to the
 * activity.
 */
internal fun MainMapActivity.MainMapActivityMapReady(googleMap: GoogleMap) =
    MainMapReadyCallback(this).onMapReady(googleMap)
