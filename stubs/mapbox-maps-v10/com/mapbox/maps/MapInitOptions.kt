// Stand-in for Mapbox Maps v10's com.mapbox.maps.MapInitOptions (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps

import android.content.Context

/** textureView only chose the SDK's render surface; this view draws with a Canvas. */
class MapInitOptions(
    val context: Context,
    val resourceOptions: ResourceOptions,
    val cameraOptions: CameraOptions? = null,
    val textureView: Boolean = false
)
