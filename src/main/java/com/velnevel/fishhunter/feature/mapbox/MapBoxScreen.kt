/*
 * Hosts a Mapbox map inside Compose and hands it to a BathymetricMapRenderer that draws the depth
 * data. The factory runs once: it reads the bundled style JSON, and after the style loads it
 * registers the boat and marker images, initializes the renderer and sets up click handling. In
 * history mode it also loads the saved route for the session. On each recomposition the update
 * block pushes units, track visibility, live data or the current location, and depth-colour
 * changes into the same renderer. It does this only after the style has finished loading.
 */
package com.velnevel.fishhunter.feature.mapbox

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.service.RawDataFilesLoader
import com.velnevel.fishhunter.data.BathymetricData
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.data.isWifiLiveMode
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BathymetricMapCallback
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BathymetricMapRenderer
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.ResourceOptions
import com.mapbox.maps.applyDefaultParams
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.gestures
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Public ids for style sources, layers and images; BOAT_IMAGE_ID and ME_ICON_ID are registered on
 * the style in this file.
 */
const val RASTER_SOURCE_ID = "raster-source"
const val RASTER_LAYER_ID = "raster-layer"
const val PATH_SOURCE_ID = "path-source"
const val PATH_LAYER_ID = "path-layer"
const val BOAT_SOURCE_ID = "boat-source"
const val BOAT_IMAGE_ID = "boat-image"
const val BOAT_STYLE_LAYER_ID = "boat-style-layer"
const val ME_ICON_ID = "me-marker"

/**
 * Zoom of the initial camera only; later camera moves are up to the renderer.
 */
private const val ZOOM_LEVEL = 15.0
private const val NAVICO_STYLE_FILE_NAME = "fishhunter_official_cmaps_style.json"

@Composable
fun MapBoxScreen(
    modifier: Modifier,
    sonarMode: SonarMode,
    sessionName: String,
    bathymetricData: BathymetricData?,
    maxDepthForColor: Int,
    isTrackOn: Boolean,
    isBathymetricMapRunning: Boolean,
    units: Units,
    refreshScanFileForHistory: (String) -> Unit
) {
    // Coroutines launched here are tied to the composition, so history loading and route saving
    // are cancelled when the screen leaves it.
    val coroutineScope = rememberCoroutineScope()
    // Remembered so the factory callback and every update call act on one renderer instance.
    val bathymetricMapRenderer = remember { BathymetricMapRenderer() }
    // Starts as null, so the first non-null live sample is always drawn; after that, samples equal
    // to the last one are skipped.
    val lastBathymetricData = remember { mutableStateOf<BathymetricData?>(null) }
    // Seeded with the first value, so drawNewBitmapLayer runs only after maxDepthForColor actually
    // changes, not on the first update.
    val lastMaxDepth = remember { mutableStateOf(maxDepthForColor) }
    // The callback object is built once in the factory, so it reads this state to see the current
    // running flag rather than the value captured at creation.
    val isBathymetricMapRunningState = rememberUpdatedState(isBathymetricMapRunning)

    AndroidView(
        factory = { context ->
            val resources = ResourceOptions.Builder()
                .applyDefaultParams(context)
                .accessToken(context.getString(R.string.mapbox_access_token))
                .build()
            val initialPoint = Point.fromLngLat(-79.505707, 45.088515)
            val initCameraOptions = CameraOptions.Builder().center(initialPoint).zoom(ZOOM_LEVEL).build()
            val mapInitOptions = MapInitOptions(context, resourceOptions = resources, cameraOptions = initCameraOptions, textureView = true)
            MapView(context, mapInitOptions).also { mapView ->
                val mapboxMap = mapView.getMapboxMap()
                // The whole style file is read as text and `use` closes the reader once the text
                // is read.
                val rawStyle = context.assets.open(NAVICO_STYLE_FILE_NAME)
                val styleJson = rawStyle.bufferedReader().use { it.readText() }
                mapboxMap.loadStyleJson(
                    styleJson,
                    { style ->
                        mapView.initSetting()
                        // Images can only be added once the style exists, which is why this runs
                        // inside the load callback.
                        val fishBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.bathymetric_boat)
                        val markerBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.bathymetric_me)
                        style.addImage(BOAT_IMAGE_ID, fishBitmap)
                        style.addImage(ME_ICON_ID, markerBitmap)
                        val pointAnnotationManager = mapView.annotations.createPointAnnotationManager()
                        val viewAnnotationManager = mapView.viewAnnotationManager
                        // Units are given here for the first draw; later changes arrive through
                        // updateUnits in the update block.
                        bathymetricMapRenderer.initialize(mapboxMap, style, pointAnnotationManager, viewAnnotationManager, units = units,
                            callback = object : BathymetricMapCallback {
                                override fun refreshScanFileForHistory(timestampString: String) {
                                    // History files are only refreshed while the map is not drawing live data
                                    if (!isBathymetricMapRunningState.value) {
                                        refreshScanFileForHistory(timestampString)
                                    }
                                }

                                override fun stopDrawing() {
                                }
                            })
                        // The renderer itself receives map clicks.
                        mapboxMap.addOnMapClickListener(bathymetricMapRenderer)
                        mapboxMap.addOnSourceDataLoadedListener { }
                        // sonarMode and sessionName are read once when the view is created, so the
                        // history route is loaded once per MapView.
                        if (sonarMode == SonarMode.HISTORY) {
                                coroutineScope.launch {
                                    val rawDataFileLoader = RawDataFilesLoader(context)
                                    // Awaiting right after async means the route is fully loaded
                                    // before it is drawn.
                                    val bathymetricRouteArray = async { rawDataFileLoader.getBathymetricRouteArrayList(sessionName) }.await()
                                    bathymetricMapRenderer.fillUpHistoryRasterDataWithBitmap(bathymetricRouteArray)
                                }
                        }
                    },
                    { mapError ->
                        Timber.d("Failed to load Bathymetric Map")
                    }
                )
            }
        },
        modifier = modifier,
        update = { mapView ->
            mapView.getMapboxMap().getStyle()?.let { style ->
                if (style.isStyleLoaded) {
                    // If the style is not loaded yet, this whole block is skipped and the values
                    // are applied only on a later recomposition.
                    bathymetricMapRenderer.updateUnits(units)
                    bathymetricMapRenderer.switchPathVisibility(isTrackOn)
                    if (bathymetricData != null) {
                        if (isBathymetricMapRunning) {
                            // Example: recomposing for a track toggle with the same sample does
                            // not redraw the raster or save it again.
                            if (lastBathymetricData.value != bathymetricData) {
                                lastBathymetricData.value = bathymetricData
                                bathymetricMapRenderer.fillUpRasterDataWithBitmap(bathymetricData)
                                // In Wi-Fi live mode each new sample is also saved to the
                                // session's route data, off the composition thread.
                                if (sonarMode.isWifiLiveMode()) {
                                    coroutineScope.launch {
                                        RawDataFilesLoader(mapView.context).saveBathymetricRouteData(bathymetricData, sessionName)
                                    }
                                }
                            }
                        } else {
                            // When the map is not running, incoming data only moves the
                            // current-location marker.
                            bathymetricMapRenderer.setCurrentLocation(bathymetricData.lat, bathymetricData.lng)
                        }
                    }
                    if (lastMaxDepth.value != maxDepthForColor) {
                        lastMaxDepth.value = maxDepthForColor
                        // A new depth scale redraws the bitmap layer so colours match the new
                        // maximum depth.
                        bathymetricMapRenderer.drawNewBitmapLayer(maxDepthForColor)
                    }
                }
            }
        }
    )
}

/**
 * Hides the attribution control and locks the map to a flat, unrotated view so it cannot be tilted
 * or turned by gestures.
 */
internal fun MapView.initSetting() {
    attribution.apply {
        clickable = false
        enabled = false
    }
    gestures.apply {
        rotateEnabled = false // disable rotation
        pitchEnabled = false // disable tilt rotation for 2D
    }
}
