// Stand-in for Mapbox Maps v10's style sources, com.mapbox.maps.extension.style.sources (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.extension.style.sources

import android.graphics.Bitmap
import com.mapbox.maps.Image
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.sources.generated.ImageSource
import java.nio.ByteBuffer

/** Data the style's layers draw; a change is reported to the map's source-data listeners. */
abstract class Source internal constructor(val sourceId: String) {
    internal var style: Style? = null

    internal fun changed() {
        style?.mapboxMap?.sourceDataChanged(sourceId)
    }
}

fun Style.addSource(source: Source) {
    require(!sources.containsKey(source.sourceId)) { "Source ${source.sourceId} already exists" }
    sources[source.sourceId] = source
    source.style = this
    source.changed()
}

fun Style.getSource(sourceId: String): Source? = sources[sourceId]

inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = getSource(sourceId) as? T

fun ImageSource.updateImage(image: Image) {
    val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(image.data))
    this.bitmap = bitmap
    changed()
}
