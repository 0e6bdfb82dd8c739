// Stand-in for Mapbox Maps v10's com.mapbox.maps.extension.style.sources.generated.ImageSource (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.extension.style.sources.generated

import android.graphics.Bitmap
import com.mapbox.maps.extension.style.sources.Source

/** An image placed on four [longitude, latitude] corners: top left, top right, bottom right, bottom left. */
class ImageSource(sourceId: String) : Source(sourceId) {
    internal var coordinates: List<List<Double>>? = null
    internal var bitmap: Bitmap? = null

    fun coordinates(value: List<List<Double>>): ImageSource = apply {
        coordinates = value
        changed()
    }
}

fun imageSource(id: String, block: ImageSource.() -> Unit): ImageSource = ImageSource(id).apply(block)
