// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.maps.Projection (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/** Web Mercator with 512-dp tiles, as Mapbox, for the map's current camera (bearing and tilt are not drawn). */
public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    private CameraPosition camera() {
        return mapView.getMapboxMap().getCameraPosition();
    }

    private double worldSize() {
        return 512.0 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, camera().zoom);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize();
    }

    private double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    public PointF toScreenLocation(LatLng location) {
        LatLng target = camera().target;
        return new PointF(
                (float) (worldX(location.getLongitude()) - worldX(target.getLongitude()) + mapView.getWidth() / 2.0),
                (float) (worldY(location.getLatitude()) - worldY(target.getLatitude()) + mapView.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        LatLng target = camera().target;
        double x = point.x - mapView.getWidth() / 2.0 + worldX(target.getLongitude());
        double y = point.y - mapView.getHeight() / 2.0 + worldY(target.getLatitude());
        double longitude = x / worldSize() * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize()))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        float w = mapView.getWidth();
        float h = mapView.getHeight();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(w, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, h));
        LatLng nearRight = fromScreenLocation(new PointF(w, h));
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, LatLngBounds.from(
                farLeft.getLatitude(), farRight.getLongitude(), nearLeft.getLatitude(), nearLeft.getLongitude()));
    }
}
