// Stand-in for Mapbox Maps v10's style layers, com.mapbox.maps.extension.style.layers (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

/** A layer drawing one source; the map view draws the style's layers bottom to top. */
abstract class Layer internal constructor(val layerId: String, internal val sourceId: String) {
    internal var style: Style? = null
    internal var visibility: Visibility = Visibility.VISIBLE

    fun visibility(visibility: Visibility): Layer = apply {
        this.visibility = visibility
        changed()
    }

    internal fun changed() {
        style?.layersChanged()
    }
}

fun Style.getLayer(layerId: String): Layer? = layers.firstOrNull { it.layerId == layerId }

inline fun <reified T : Layer> Style.getLayerAs(layerId: String): T? = getLayer(layerId) as? T

/** On top of the others. */
fun Style.addLayer(layer: Layer) {
    addLayerBelow(layer, null)
}

/** Just below the named layer, or on top when there is none. */
fun Style.addLayerBelow(layer: Layer, below: String?) {
    require(getLayer(layer.layerId) == null) { "Layer ${layer.layerId} already exists" }
    val index = layers.indexOfFirst { it.layerId == below }
    if (index >= 0) layers.add(index, layer) else layers.add(layer)
    layer.style = this
    layersChanged()
}
