// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.style.sources.ImageSource (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.style.sources;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.geometry.LatLngQuad;

/** An image placed on four corners; the pixels are copied, as the SDK hands them to the map at once. */
public class ImageSource extends Source {
    private LatLngQuad coordinates;
    private Bitmap image;

    public ImageSource(String id, LatLngQuad coordinates, Bitmap bitmap) {
        super(id);
        this.coordinates = coordinates;
        this.image = copy(bitmap);
    }

    private static Bitmap copy(Bitmap bitmap) {
        return bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
    }

    public void setCoordinates(LatLngQuad latLngQuad) {
        coordinates = latLngQuad;
        changed();
    }

    public void setImage(Bitmap bitmap) {
        image = copy(bitmap);
        changed();
    }

    /** Read by the stand-in map view. */
    public LatLngQuad getCoordinates() {
        return coordinates;
    }

    /** Read by the stand-in map view. */
    public Bitmap getImage() {
        return image;
    }
}
