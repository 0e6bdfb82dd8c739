// Stand-in for Mapbox Maps v10's com.mapbox.maps.viewannotation.ViewAnnotationManager (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.viewannotation

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationOptions

/** Views laid over the map, each kept at its geometry's pixel as the camera moves. */
class ViewAnnotationManager internal constructor(private val mapView: MapView) {
    /**
     * Only a bottom anchor is handled, and every other anchor centres the view; the options'
     * offsets are ignored, unlike the SDK, which honours every anchor and both offsets.
     */
    private val annotations = LinkedHashMap<View, ViewAnnotationOptions>()

    fun addViewAnnotation(resId: Int, options: ViewAnnotationOptions): View {
        val view = LayoutInflater.from(mapView.context).inflate(resId, mapView, false)
        annotations[view] = options
        mapView.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeViews() }
        return view
    }

    fun removeAllViewAnnotations() {
        for (view in annotations.keys) mapView.removeView(view)
        annotations.clear()
    }

    internal fun placeViews() {
        for ((view, options) in annotations) {
            val point = options.geometry as? Point ?: continue
            val pixel = mapView.getMapboxMap().pixelForCoordinate(point)
            view.translationX = (pixel.x - view.width / 2.0).toFloat()
            view.translationY = when (options.anchor) {
                ViewAnnotationAnchor.BOTTOM -> pixel.y - view.height
                else -> pixel.y - view.height / 2.0
            }.toFloat()
        }
    }
}
