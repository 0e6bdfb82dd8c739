// Stand-in for Mapbox Maps v10's com.mapbox.maps.MapboxMap (Mapbox Maps v10 is served by no registry): camera, style and queries of the stand-in MapView.
package com.mapbox.maps

import android.os.Handler
import android.os.Looper
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.delegates.listeners.OnMapLoadErrorListener
import com.mapbox.maps.plugin.delegates.listeners.OnSourceDataLoadedListener
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

fun interface QueryFeaturesCallback {
    fun run(features: Expected<String, List<QueriedFeature>>)
}

/** Web Mercator with 512-pixel tiles (times the screen density), as the SDK. */
class MapboxMap internal constructor(internal val mapView: MapView, cameraOptions: CameraOptions?) {
    internal var center: Point = cameraOptions?.center ?: Point.fromLngLat(0.0, 0.0)
    internal var zoom: Double = cameraOptions?.zoom ?: 0.0
    private var style: Style? = null
    private val sourceDataLoadedListeners = ArrayList<OnSourceDataLoadedListener>()

    /** Parses the style JSON; the style is reported loaded on the main thread, as the SDK does. */
    fun loadStyleJson(
        styleJson: String,
        onStyleLoaded: Style.OnStyleLoaded? = null,
        onMapLoadErrorListener: OnMapLoadErrorListener? = null
    ) {
        style?.loaded = false
        style = null
        Handler(Looper.getMainLooper()).post {
            try {
                JSONObject(styleJson)
            } catch (e: JSONException) {
                onMapLoadErrorListener?.onMapLoadError(e.message ?: "style JSON")
                return@post
            }
            // The parsed JSON is discarded, so the new style starts with no sources, layers or
            // images. The SDK builds them from the style JSON.
            val newStyle = Style(this)
            style = newStyle
            mapView.invalidate()
            onStyleLoaded?.onStyleLoaded(newStyle)
        }
    }

    fun getStyle(): Style? = style

    fun addOnSourceDataLoadedListener(listener: OnSourceDataLoadedListener) {
        sourceDataLoadedListeners.add(listener)
    }

    internal fun sourceDataChanged(sourceId: String) {
        mapView.invalidate()
        for (listener in ArrayList(sourceDataLoadedListeners)) listener.onSourceDataLoaded(sourceId)
    }

    internal fun setCamera(cameraOptions: CameraOptions) {
        cameraOptions.center?.let { center = it }
        cameraOptions.zoom?.let { zoom = it }
        mapView.cameraChanged()
    }

    private fun worldSize(): Double = 512.0 * mapView.resources.displayMetrics.density * 2.0.pow(zoom)

    private fun worldX(longitude: Double): Double = (longitude + 180.0) / 360.0 * worldSize()

    private fun worldY(latitude: Double): Double {
        val s = sin(latitude * PI / 180.0).coerceIn(-0.9999, 0.9999)
        return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * worldSize()
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate = ScreenCoordinate(
        worldX(coordinate.longitude()) - worldX(center.longitude()) + mapView.width / 2.0,
        worldY(coordinate.latitude()) - worldY(center.latitude()) + mapView.height / 2.0
    )

    internal fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val x = pixel.x - mapView.width / 2.0 + worldX(center.longitude())
        val y = pixel.y - mapView.height / 2.0 + worldY(center.latitude())
        val longitude = x / worldSize() * 360.0 - 180.0
        val latitude = atan(sinh(PI * (1 - 2 * y / worldSize()))) * 180.0 / PI
        return Point.fromLngLat(longitude, latitude)
    }

    /** The features of the visible GeoJSON layers (all, or those named) that cross the box. */
    fun queryRenderedFeatures(
        geometry: RenderedQueryGeometry,
        options: RenderedQueryOptions,
        callback: QueryFeaturesCallback
    ) {
        val result = ArrayList<QueriedFeature>()
        val box = geometry.screenBox
        val left = min(box.min.x, box.max.x)
        val right = max(box.min.x, box.max.x)
        val top = min(box.min.y, box.max.y)
        val bottom = max(box.min.y, box.max.y)
        style?.let { style ->
            for (layer in style.layers) {
                if (layer.visibility == Visibility.NONE) continue
                if (options.layerIds != null && layer.layerId !in options.layerIds) continue
                val source = style.sources[layer.sourceId] as? GeoJsonSource ?: continue
                for (feature in source.features) {
                    val points = when (val g = feature.geometry()) {
                        is Point -> listOf(g)
                        is LineString -> g.coordinates()
                        else -> emptyList()
                    }.map { pixelForCoordinate(it) }
                    // Only the feature's own coordinates and segments are tested. A tap on a drawn
                    // icon or a stroke's width, away from its point or centre line, misses here,
                    // while the SDK tests what it rendered.
                    val hit = points.any { it.x in left..right && it.y in top..bottom } ||
                        points.zipWithNext().any { (a, b) -> segmentCrossesBox(a, b, left, top, right, bottom) }
                    if (hit) result.add(QueriedFeature(feature, source.sourceId))
                }
            }
        }
        // The callback runs before this method returns, whereas the SDK delivers the result
        // asynchronously.
        callback.run(Expected(null, result))
    }

    /** Liang-Barsky clipping of the segment a-b against the box. */
    private fun segmentCrossesBox(a: ScreenCoordinate, b: ScreenCoordinate, left: Double, top: Double, right: Double, bottom: Double): Boolean {
        val dx = b.x - a.x
        val dy = b.y - a.y
        var t0 = 0.0
        var t1 = 1.0
        val p = doubleArrayOf(-dx, dx, -dy, dy)
        val q = doubleArrayOf(a.x - left, right - a.x, a.y - top, bottom - a.y)
        for (i in 0..3) {
            if (p[i] == 0.0) {
                if (q[i] < 0) return false
            } else {
                val t = q[i] / p[i]
                if (p[i] < 0) t0 = max(t0, t) else t1 = min(t1, t)
                if (t0 > t1) return false
            }
        }
        return true
    }
}
