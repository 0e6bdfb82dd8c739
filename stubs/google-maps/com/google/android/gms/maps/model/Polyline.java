// Stand-in for play-services-maps' com.google.android.gms.maps.model.Polyline (served, but backed by Google Play services, which can't run here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the stand-in map: it keeps its points, width and colour. */
public final class Polyline {
    /** The map holding the line (stand-in plumbing). */
    public interface Owner {
        void polylineChanged(Polyline polyline);
    }

    private final Owner owner;
    private List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(Owner owner, PolylineOptions options) {
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        owner.polylineChanged(this);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
