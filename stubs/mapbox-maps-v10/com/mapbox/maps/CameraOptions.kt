// Stand-in for Mapbox Maps v10's com.mapbox.maps.CameraOptions (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps

import com.mapbox.geojson.Point

/** A camera change: the fields left null stay as they are. */
class CameraOptions private constructor(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null

        fun center(center: Point?): Builder = apply { this.center = center }

        fun zoom(zoom: Double?): Builder = apply { this.zoom = zoom }

        fun build(): CameraOptions = CameraOptions(center, zoom)
    }
}
