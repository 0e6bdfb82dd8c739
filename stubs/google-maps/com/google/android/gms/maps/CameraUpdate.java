// Stand-in for play-services-maps' com.google.android.gms.maps.CameraUpdate (served, but backed by Google Play services, which can't run here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera change: turns the current position into the new one. */
public final class CameraUpdate {
    interface Transform {
        CameraPosition apply(CameraPosition current);
    }

    private final Transform transform;

    CameraUpdate(Transform transform) {
        this.transform = transform;
    }

    CameraPosition apply(CameraPosition current) {
        return transform.apply(current);
    }
}
