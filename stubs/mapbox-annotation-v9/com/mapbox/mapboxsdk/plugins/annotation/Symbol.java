// Stand-in for mapbox-android-plugin-annotation-v9 0.9.0's com.mapbox.mapboxsdk.plugins.annotation.Symbol (served, but it drives the native Mapbox map, which runs only on a device).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** An icon at a position; changes show after SymbolManager.update. */
public class Symbol {
    private LatLng latLng;
    final String iconImage;
    final Float iconSize;

    Symbol(LatLng latLng, String iconImage, Float iconSize) {
        this.latLng = latLng;
        this.iconImage = iconImage;
        this.iconSize = iconSize;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}
