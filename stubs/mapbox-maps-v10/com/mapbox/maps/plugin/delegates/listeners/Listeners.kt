// Stand-in for Mapbox Maps v10's map listeners of com.mapbox.maps.plugin.delegates.listeners (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.plugin.delegates.listeners

/** Told the id of a source whose data has changed. */
fun interface OnSourceDataLoadedListener {
    fun onSourceDataLoaded(sourceId: String)
}

/** Told why a style could not be loaded. */
fun interface OnMapLoadErrorListener {
    fun onMapLoadError(message: String)
}
