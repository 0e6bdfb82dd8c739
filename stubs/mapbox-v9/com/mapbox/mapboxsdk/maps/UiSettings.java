// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.maps.UiSettings (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.maps;

/** The map's attribution switch; the stand-in map shows its logo and no attribution button. */
public final class UiSettings {
    private boolean attributionEnabled = true;

    UiSettings() {
    }

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    public boolean isAttributionEnabled() {
        return attributionEnabled;
    }
}
