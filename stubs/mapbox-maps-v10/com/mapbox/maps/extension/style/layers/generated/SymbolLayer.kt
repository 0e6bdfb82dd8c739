// Stand-in for Mapbox Maps v10's com.mapbox.maps.extension.style.layers.generated.SymbolLayer (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.layers.Layer

/** Draws the style image iconImage at each point of its GeoJSON source. */
class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    internal var iconAllowOverlap: Boolean? = null
    internal var iconImage: String? = null
    internal var iconSize: Double? = null
    internal var iconRotate: Double? = null

    fun iconAllowOverlap(iconAllowOverlap: Boolean): SymbolLayer = apply { this.iconAllowOverlap = iconAllowOverlap; changed() }

    fun iconImage(iconImage: String): SymbolLayer = apply { this.iconImage = iconImage; changed() }

    fun iconSize(iconSize: Double): SymbolLayer = apply { this.iconSize = iconSize; changed() }

    /** Degrees clockwise. */
    fun iconRotate(iconRotate: Double): SymbolLayer = apply { this.iconRotate = iconRotate; changed() }
}

fun symbolLayer(layerId: String, sourceId: String, block: SymbolLayer.() -> Unit): SymbolLayer =
    SymbolLayer(layerId, sourceId).apply(block)
