// Stand-in for Mapbox Maps v10's com.mapbox.maps.extension.style.layers.generated.RasterLayer (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.layers.Layer

/** Draws the image of its image source. */
class RasterLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId)
