// Stand-in for Mapbox Maps v10's com.mapbox.maps.ViewAnnotationOptions (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps

import com.mapbox.geojson.Geometry

/**
 * Only BOTTOM exists here. The SDK's anchor enum also has TOP, CENTER, LEFT, RIGHT and corner
 * values.
 */
enum class ViewAnnotationAnchor { BOTTOM }

class ViewAnnotationOptions private constructor(
    val geometry: Geometry?,
    val allowOverlap: Boolean?,
    val anchor: ViewAnnotationAnchor?
) {
    class Builder {
        private var geometry: Geometry? = null
        private var allowOverlap: Boolean? = null
        private var anchor: ViewAnnotationAnchor? = null

        fun geometry(geometry: Geometry?): Builder = apply { this.geometry = geometry }

        fun allowOverlap(allowOverlap: Boolean?): Builder = apply { this.allowOverlap = allowOverlap }

        fun anchor(anchor: ViewAnnotationAnchor?): Builder = apply { this.anchor = anchor }

        fun build(): ViewAnnotationOptions = ViewAnnotationOptions(geometry, allowOverlap, anchor)
    }
}
