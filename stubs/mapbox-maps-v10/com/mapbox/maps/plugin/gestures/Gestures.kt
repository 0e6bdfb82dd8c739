// Stand-in for Mapbox Maps v10's gestures plugin, com.mapbox.maps.plugin.gestures (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

fun interface OnMapClickListener {
    /** True when the click is consumed, so later listeners are not asked. */
    fun onMapClick(point: Point): Boolean
}

/** The stand-in map only takes taps, so rotation and tilt stay off whatever is set. */
class GesturesPlugin internal constructor() {
    var rotateEnabled: Boolean = true
    var pitchEnabled: Boolean = true
    internal val clickListeners = ArrayList<OnMapClickListener>()
}

val MapView.gestures: GesturesPlugin
    get() = gesturesPlugin

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) {
    mapView.gesturesPlugin.clickListeners.add(listener)
}
