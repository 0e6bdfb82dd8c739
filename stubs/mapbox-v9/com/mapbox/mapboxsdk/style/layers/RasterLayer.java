// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.style.layers.RasterLayer (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.style.layers;

/** Draws the image of its image source. */
public class RasterLayer extends Layer {
    public RasterLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
