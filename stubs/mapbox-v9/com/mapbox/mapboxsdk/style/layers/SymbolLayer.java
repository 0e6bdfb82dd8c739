// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.style.layers.SymbolLayer (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.style.layers;

/** Draws the style image icon-image at each point of its GeoJSON source. */
public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<String> getIconImage() {
        return getProperty("icon-image", null);
    }

    public PropertyValue<Float> getIconSize() {
        return getProperty("icon-size", 1f);
    }

    public PropertyValue<Float> getIconRotate() {
        return getProperty("icon-rotate", 0f);
    }
}
