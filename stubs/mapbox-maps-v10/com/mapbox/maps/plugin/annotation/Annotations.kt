// Stand-in for Mapbox Maps v10's annotation plugin, com.mapbox.maps.plugin.annotation (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

class AnnotationPlugin internal constructor(internal val mapView: MapView) {
    internal val managers = ArrayList<PointAnnotationManager>()
}

val MapView.annotations: AnnotationPlugin
    get() = annotationPlugin
