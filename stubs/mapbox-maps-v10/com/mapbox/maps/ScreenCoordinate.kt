// Stand-in for Mapbox Maps v10's screen and query types of com.mapbox.maps (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps

import com.mapbox.bindgen.Value
import com.mapbox.geojson.Feature

/** A position on the map view, in pixels. */
class ScreenCoordinate(val x: Double, val y: Double)

/** The box between two corners. */
class ScreenBox(val min: ScreenCoordinate, val max: ScreenCoordinate)

class RenderedQueryGeometry(val screenBox: ScreenBox)

/** layerIds null means every layer; the filter is not applied (only the null value is used). */
class RenderedQueryOptions(val layerIds: List<String>?, val filter: Value?)

class QueriedFeature(val feature: Feature, val source: String)
