// Stand-in for Mapbox Maps v10's com.mapbox.maps.extension.style.sources.generated.GeoJsonSource (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource(sourceId: String) : Source(sourceId) {
    internal var features: List<Feature> = emptyList()

    fun featureCollection(value: FeatureCollection): GeoJsonSource = apply {
        features = value.features() ?: emptyList()
        changed()
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.() -> Unit): GeoJsonSource = GeoJsonSource(id).apply(block)
