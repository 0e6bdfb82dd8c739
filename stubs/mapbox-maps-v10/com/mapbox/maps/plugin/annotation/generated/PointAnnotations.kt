// Stand-in for Mapbox Maps v10's point annotations, com.mapbox.maps.plugin.annotation.generated (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PointAnnotation internal constructor(
    var point: Point,
    internal val iconImage: String?,
    internal val iconSize: Double?
)

class PointAnnotationOptions {
    private var point: Point? = null
    private var iconImage: String? = null
    private var iconSize: Double? = null
    /** Dragging is not offered by the stand-in map; the flag is kept. */
    private var draggable = false

    fun withPoint(point: Point): PointAnnotationOptions = apply { this.point = point }

    fun withIconImage(iconImage: String): PointAnnotationOptions = apply { this.iconImage = iconImage }

    fun withIconSize(iconSize: Double): PointAnnotationOptions = apply { this.iconSize = iconSize }

    fun withDraggable(draggable: Boolean): PointAnnotationOptions = apply { this.draggable = draggable }

    internal fun build(): PointAnnotation =
        PointAnnotation(requireNotNull(point) { "point is required" }, iconImage, iconSize)
}

/** Keeps the annotations the map view draws (icons from the style's images). */
class PointAnnotationManager internal constructor(private val mapView: MapView) {
    var iconAllowOverlap: Boolean? = null
    var textAllowOverlap: Boolean? = null
    internal val annotations = ArrayList<PointAnnotation>()

    fun create(option: PointAnnotationOptions): PointAnnotation =
        option.build().also {
            annotations.add(it)
            mapView.invalidate()
        }

    fun update(annotation: PointAnnotation) {
        mapView.invalidate()
    }

    fun delete(annotation: PointAnnotation) {
        annotations.remove(annotation)
        mapView.invalidate()
    }
}

fun AnnotationPlugin.createPointAnnotationManager(): PointAnnotationManager =
    PointAnnotationManager(mapView).also { managers.add(it) }
