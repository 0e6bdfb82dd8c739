// Stand-in for Mapbox Maps v10's camera animation plugin, com.mapbox.maps.plugin.animation (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

/** Moves the camera to the options at once (the flight is not animated). */
fun MapboxMap.flyTo(cameraOptions: CameraOptions) {
    setCamera(cameraOptions)
}
