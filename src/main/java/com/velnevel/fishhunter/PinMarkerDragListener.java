/*
 * Writes a dragged marker's final position back into its PinCatchMarker and into the catch or pin
 * it shows, so later edits, saves and nearby-marker checks use the moved location. Drag start and
 * drag progress are ignored; the lookup goes through MapActivity.findPinCatchMarkerForMarker.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.map.PinCatchMarker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import timber.log.Timber;

class PinMarkerDragListener implements GoogleMap.OnMarkerDragListener {

    final MapActivity mapActivity;

    PinMarkerDragListener(MapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        PinCatchMarker pinCatchMarker = mapActivity.findPinCatchMarkerForMarker(marker);
        pinCatchMarker.position = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);

        // A catch takes precedence when an entry holds both a catch and a pin.
        if (pinCatchMarker.pinCatchInfo.catchData != null) {
            Timber.e("location updated to :" + pinCatchMarker.position.latitude + ", " + pinCatchMarker.position.longitude);
            pinCatchMarker.pinCatchInfo.catchData.setCatchLocation(pinCatchMarker.position);
        } else if (pinCatchMarker.pinCatchInfo.pininfoModel != null) {
            pinCatchMarker.pinCatchInfo.pininfoModel.setPinLocation(pinCatchMarker.position);
        }
    }
}
