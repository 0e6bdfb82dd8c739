// Stand-in for mapbox-android-plugin-annotation-v9 0.9.0's com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions (served, but it drives the native Mapbox map, which runs only on a device).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {
    private LatLng latLng;
    private String iconImage;
    private Float iconSize;
    /** The stand-in map offers no dragging of symbols; the flag is kept. */
    private boolean draggable;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withIconSize(Float iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    public SymbolOptions withDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    Symbol build() {
        if (latLng == null) {
            throw new RuntimeException("geometry field is required");
        }
        return new Symbol(latLng, iconImage, iconSize);
    }
}
