// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.maps.MapboxMap (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map of the stand-in MapView: camera, style and click listeners. Camera moves happen at
 * once (an animation ends where it would); the style is read from a file:// or asset:// URL, and a
 * remote one (no server here) loads as an empty style.
 */
public final class MapboxMap {
    private static final String TAG = "Mbgl-MapboxMap";
    private static final double MAX_ZOOM = 25.5;

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final List<OnMapClickListener> onMapClickListeners = new ArrayList<>();
    private CameraPosition camera;
    private Style style;
    private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();
    private int styleRequests;

    MapboxMap(MapView mapView, CameraPosition initialCamera) {
        this.mapView = mapView;
        this.projection = new Projection(mapView);
        camera = new CameraPosition.Builder()
                .target(new LatLng(0, 0))
                .zoom(0)
                .bearing(0)
                .tilt(0)
                .build();
        if (initialCamera != null) {
            camera = complete(initialCamera);
        }
    }

    /** Fields the position leaves unset (no target, or -1 as the camera updates leave them) keep the current ones. */
    private CameraPosition complete(CameraPosition position) {
        return new CameraPosition.Builder()
                .target(position.target != null ? position.target : camera.target)
                .zoom(position.zoom >= 0 ? Math.min(MAX_ZOOM, position.zoom) : camera.zoom)
                .bearing(position.bearing >= 0 ? position.bearing : camera.bearing)
                .tilt(position.tilt >= 0 ? position.tilt : camera.tilt)
                .build();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    void setCameraPosition(CameraPosition position) {
        camera = complete(position);
        mapView.cameraChanged();
    }

    public void moveCamera(CameraUpdate update) {
        setCameraPosition(update.getCameraPosition(this));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setStyle(String style) {
        setStyle(new Style.Builder().fromUrl(style), null);
    }

    public void setStyle(String style, Style.OnStyleLoaded callback) {
        setStyle(new Style.Builder().fromUrl(style), callback);
    }

    public void setStyle(Style.Builder builder) {
        setStyle(builder, null);
    }

    /** The old style goes at once (and a load still under way is cancelled); the new one is reported loaded on the main thread, as the SDK does. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = null;
        mapView.invalidate();
        // Only the builder's URI is read; the SDK also loads a builder's inline JSON and the
        // layers, sources and images added to it.
        String uri = builder.getUri();
        int request = ++styleRequests;
        handler.post(() -> {
            if (request != styleRequests) {
                return; // a newer style was set: this load is cancelled
            }
            String json;
            try {
                json = readStyle(mapView.getContext(), uri);
            } catch (Exception e) {
                // A failed load is only logged and leaves no style; the SDK also tells its
                // OnDidFailLoadingMapListeners.
                Log.e(TAG, "Failed to load style " + uri, e);
                return;
            }
            style = new Style(mapView, json);
            mapView.invalidate();
            if (callback != null) {
                callback.onStyleLoaded(style);
            }
            for (Style.OnStyleLoaded waiting : new ArrayList<>(styleWaiters)) {
                waiting.onStyleLoaded(style);
            }
            styleWaiters.clear();
        });
    }

    private static String readStyle(Context context, String uri) throws Exception {
        InputStream in;
        if (uri.startsWith("file://")) {
            in = new FileInputStream(new File(Uri.decode(uri.substring("file://".length()))));
        } else if (uri.startsWith("asset://")) {
            in = context.getAssets().open(uri.substring("asset://".length()));
        } else {
            return "{\"version\":8,\"sources\":{},\"layers\":[]}";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The style once loaded: at once when it is, else when it comes. */
    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (style != null) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            styleWaiters.add(onStyleLoaded);
        }
    }

    public Style getStyle() {
        return style;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.remove(listener);
    }

    /** Listeners are asked in order until one consumes the click. */
    void click(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(onMapClickListeners)) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return queryRenderedFeatures(new RectF(coordinates.x, coordinates.y, coordinates.x, coordinates.y), layerIds);
    }

    /** The features of the visible GeoJSON layers (all, or those named) drawn across the box. */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        if (style == null) {
            return result;
        }
        List<String> wanted = Arrays.asList(layerIds);
        for (Layer layer : style.layers) {
            if ((!wanted.isEmpty() && !wanted.contains(layer.getId()))
                    || Property.NONE.equals(layer.getVisibility().getValue())) {
                continue;
            }
            Source source = style.sources.get(layer.getSourceId());
            // Only GeoJSON sources are searched, so vector and raster tile layers give nothing
            // here, unlike the SDK.
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (crosses(feature, box)) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    private boolean crosses(Feature feature, RectF box) {
        List<Point> points = new ArrayList<>();
        if (feature.geometry() instanceof Point) {
            points.add((Point) feature.geometry());
        } else if (feature.geometry() instanceof LineString) {
            points.addAll(((LineString) feature.geometry()).coordinates());
        }
        PointF previous = null;
        for (Point point : points) {
            PointF pixel = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
            // A point counts only when its own pixel lies in the box, not its drawn icon, and
            // polygons never match; the SDK hits the whole area each feature is drawn over.
            if (pixel.x >= box.left && pixel.x <= box.right && pixel.y >= box.top && pixel.y <= box.bottom) {
                return true;
            }
            if (previous != null && segmentCrosses(previous, pixel, box)) {
                return true;
            }
            previous = pixel;
        }
        return false;
    }

    /** Liang-Barsky clipping of the segment a-b against the box. */
    private static boolean segmentCrosses(PointF a, PointF b, RectF box) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {a.x - box.left, box.right - a.x, a.y - box.top, box.bottom - a.y};
        double t0 = 0;
        double t1 = 1;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return false;
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) t0 = Math.max(t0, t); else t1 = Math.min(t1, t);
                if (t0 > t1) return false;
            }
        }
        return true;
    }

    /** The map as drawn, handed over on the main thread. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }
}
