// Stand-in for Mapbox Maps v10's com.mapbox.maps.Image (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps

/** RGBA pixels, 4 bytes each, row by row. */
class Image(val width: Int, val height: Int, val data: ByteArray)
