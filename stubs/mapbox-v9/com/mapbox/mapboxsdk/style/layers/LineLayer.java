// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.style.layers.LineLayer (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.style.layers;

/** Draws the lines of its GeoJSON source. */
public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public PropertyValue<String> getLineColor() {
        return getProperty("line-color", "rgba(0, 0, 0, 1)");
    }

    public PropertyValue<Float> getLineWidth() {
        return getProperty("line-width", 1f);
    }
}
