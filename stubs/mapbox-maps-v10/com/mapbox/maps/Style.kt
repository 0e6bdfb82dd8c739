// Stand-in for Mapbox Maps v10's com.mapbox.maps.Style (Mapbox Maps v10 is served by no registry): the images, sources and layers of a loaded style.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

class Style internal constructor(internal val mapboxMap: MapboxMap) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    internal var loaded = true
    internal val images = HashMap<String, Bitmap>()
    internal val sources = LinkedHashMap<String, Source>()
    /** Bottom to top. */
    internal val layers = ArrayList<Layer>()

    val isStyleLoaded: Boolean
        get() = loaded

    fun addImage(imageId: String, bitmap: Bitmap) {
        images[imageId] = bitmap
        mapboxMap.mapView.invalidate()
    }

    internal fun layersChanged() {
        mapboxMap.mapView.invalidate()
    }
}
