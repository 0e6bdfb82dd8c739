// Stand-in for Mapbox Maps v10's attribution plugin, com.mapbox.maps.plugin.attribution (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView

/** The stand-in map draws no attribution button; the settings are kept. */
class AttributionPlugin internal constructor() {
    var clickable: Boolean = true
    var enabled: Boolean = true
}

val MapView.attribution: AttributionPlugin
    get() = attributionPlugin
