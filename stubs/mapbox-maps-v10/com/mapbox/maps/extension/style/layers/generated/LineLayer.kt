// Stand-in for Mapbox Maps v10's com.mapbox.maps.extension.style.layers.generated.LineLayer (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin

/** Draws the lines of its GeoJSON source. */
class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    internal var lineCap: LineCap? = null
    internal var lineJoin: LineJoin? = null
    internal var lineWidth: Double? = null
    internal var lineColor: String? = null

    fun lineCap(lineCap: LineCap): LineLayer = apply { this.lineCap = lineCap; changed() }

    fun lineJoin(lineJoin: LineJoin): LineLayer = apply { this.lineJoin = lineJoin; changed() }

    fun lineWidth(lineWidth: Double): LineLayer = apply { this.lineWidth = lineWidth; changed() }

    /**
     * Only a colour string is accepted here. The SDK also takes a colour int and an expression.
     */
    fun lineColor(lineColor: String): LineLayer = apply { this.lineColor = lineColor; changed() }
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit): LineLayer =
    LineLayer(layerId, sourceId).apply(block)
