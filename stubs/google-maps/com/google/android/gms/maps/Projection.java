// Stand-in for play-services-maps' com.google.android.gms.maps.Projection (served, but backed by Google Play services, which can't run here).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator with 256-dp tiles, as Google Maps, for the camera at the time it was made (a
 * snapshot: it does not follow later camera moves). Bearing and tilt are not drawn.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = 256.0 * density * Math.pow(2, camera.zoom);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    double screenX(LatLng location) {
        // Longitudes do not wrap here: a point across the antimeridian from the target lands about
        // a world-width away, off screen, whereas Google Maps repeats the world sideways and shows
        // it.
        return worldX(location.longitude) - worldX(camera.target.longitude) + width / 2.0;
    }

    double screenY(LatLng location) {
        return worldY(location.latitude) - worldY(camera.target.latitude) + height / 2.0;
    }

    LatLng fromScreen(double x, double y) {
        double wx = x - width / 2.0 + worldX(camera.target.longitude);
        double wy = y - height / 2.0 + worldY(camera.target.latitude);
        double longitude = wx / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
        return new LatLng(latitude, longitude);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(screenX(location)), (int) Math.round(screenY(location)));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
