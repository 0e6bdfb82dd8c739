// Stand-in for play-services-maps' com.google.android.gms.maps.GoogleMap (served, but backed by Google Play services, which can't run here).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.IndoorBuilding;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of the stand-in MapView: it keeps the camera, the markers and lines, the info window and
 * the listeners, and tells the listeners as Google Maps does (camera moves end in an idle call,
 * a marker click not consumed opens its info window and centres it). Camera moves are not
 * animated: they happen at once, and an animation's callback is told it finished.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest poi);
    }

    public interface OnIndoorStateChangeListener {
        void onIndoorBuildingFocused();

        void onIndoorLevelActivated(IndoorBuilding building);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    CameraPosition camera;
    int mapType = MAP_TYPE_NORMAL;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private int nextMarkerId;
    Marker infoWindowMarker;
    InfoWindowAdapter infoWindowAdapter;
    private final UiSettings uiSettings = new UiSettings();
    private final Owner owner = new Owner();
    private float minZoom = MIN_ZOOM;
    private float maxZoom = MAX_ZOOM;
    private LatLngBounds cameraTargetBounds;
    private boolean loaded;
    private boolean idlePending;
    private LocationListener locationListener;
    Location myLocation;

    OnCameraIdleListener onCameraIdleListener;
    OnCameraMoveListener onCameraMoveListener;
    OnCameraMoveStartedListener onCameraMoveStartedListener;
    OnMapClickListener onMapClickListener;
    OnMapLongClickListener onMapLongClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    OnMarkerClickListener onMarkerClickListener;
    OnMarkerDragListener onMarkerDragListener;
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap(MapView view, CameraPosition camera) {
        this.view = view;
        this.camera = camera;
    }

    public final Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position must be specified");
        }
        Marker marker = new Marker(owner, "m" + nextMarkerId++, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(owner, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public final void clear() {
        hideInfoWindow();
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public final void moveCamera(CameraUpdate update) {
        moveCameraTo(update.apply(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            handler.post(callback::onFinish);
        }
    }

    /**
     * durationMs is ignored here, where Google Maps animates over that many milliseconds.
     */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    /** No animation runs: moves happen at once. */
    public final void stopAnimation() {
    }

    /** Zoom is kept within the zoom preferences and the target within the target bounds. */
    void moveCameraTo(CameraPosition position, int reason) {
        LatLng target = position.target;
        if (cameraTargetBounds != null && !cameraTargetBounds.contains(target)) {
            target = new LatLng(
                    Math.max(cameraTargetBounds.southwest.latitude, Math.min(cameraTargetBounds.northeast.latitude, target.latitude)),
                    Math.max(cameraTargetBounds.southwest.longitude, Math.min(cameraTargetBounds.northeast.longitude, target.longitude)));
        }
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        camera = new CameraPosition(target, zoom, position.tilt, position.bearing);
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        view.invalidate();
        view.requestLayout();
        // A gesture's moves rest once, when the finger lifts.
        if (reason != OnCameraMoveStartedListener.REASON_GESTURE) {
            postIdle();
        }
    }

    /** One idle call after a run of camera moves. */
    void postIdle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        handler.post(() -> {
            idlePending = false;
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    /** The view has its size: the map is loaded, and its camera rests for the first time. */
    void onLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (onMapLoadedCallback != null) {
            OnMapLoadedCallback callback = onMapLoadedCallback;
            handler.post(callback::onMapLoaded);
        }
        postIdle();
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(MIN_ZOOM, minZoomPreference);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.min(MAX_ZOOM, maxZoomPreference);
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    void showInfoWindow(Marker marker) {
        if (infoWindowMarker != null && !infoWindowMarker.equals(marker)) {
            hideInfoWindow();
        }
        infoWindowMarker = marker;
        view.infoWindowChanged();
    }

    void hideInfoWindow() {
        Marker closed = infoWindowMarker;
        if (closed == null) {
            return;
        }
        infoWindowMarker = null;
        view.infoWindowChanged();
        if (onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(closed);
        }
    }

    /** A tap on a marker: its listener may consume it; otherwise its info window opens and the camera centres on it. */
    void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        if (marker.getTitle() != null || infoWindowAdapter != null) {
            showInfoWindow(marker);
        }
        moveCameraTo(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing),
                OnCameraMoveStartedListener.REASON_API_ANIMATION);
    }

    /**
     * Shows the device position while on. Google Maps asks Play services for it; the stand-in
     * asks the platform's LocationManager (GPS and network providers).
     */
    public final void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            if (locationListener != null) {
                manager.removeUpdates(locationListener);
                locationListener = null;
            }
            myLocation = null;
            view.invalidate();
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (locationListener != null) {
            return;
        }
        locationListener = location -> {
            myLocation = location;
            view.invalidate();
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        };
        // Only providers enabled at this call are requested, so one switched on later sends no
        // updates until the layer is turned off and on again; Google Maps gets positions from Play
        // services instead.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
            }
        }
    }

    /** Stops the location updates when the view goes. */
    void onDestroy() {
        if (locationListener != null) {
            setMyLocationEnabled(false);
        }
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    public final void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    // The stand-in map has no my-location button, points of interest, indoor maps, circles,
    // polygons or ground overlays, keeps no style, traffic or building layers and cancels no camera
    // move (moves happen at once): these listeners and switches have nothing to act on.

    public final void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
    }

    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public final void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
    }

    public final void setOnPoiClickListener(OnPoiClickListener listener) {
    }

    public final void setOnIndoorStateChangeListener(OnIndoorStateChangeListener listener) {
    }

    public final void setOnCircleClickListener(OnCircleClickListener listener) {
    }

    public final void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
    }

    public final void setOnPolygonClickListener(OnPolygonClickListener listener) {
    }

    public final void setOnPolylineClickListener(OnPolylineClickListener listener) {
    }

    /**
     * The source is ignored: the my-location layer still reads LocationManager, whereas Google
     * Maps takes its positions from the given source.
     */
    public final void setLocationSource(LocationSource source) {
    }

    public final void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * Always false here; Google Maps returns true when indoor maps could be turned on.
     */
    public final boolean setIndoorEnabled(boolean enabled) {
        return false;
    }

    public final void setTrafficEnabled(boolean enabled) {
    }

    /**
     * Always false here, which is the value Google Maps returns when it cannot apply a style.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return false;
    }

    /**
     * The scheme is ignored here; Google Maps uses it to switch between light and dark map
     * colours.
     */
    public void setMapColorScheme(int mapColorScheme) {
    }

    /**
     * Padding is ignored, so the camera centres on, and the projection spans, the whole view;
     * Google Maps moves the centre and its controls inward by the padding.
     */
    public final void setPadding(int left, int top, int right, int bottom) {
    }

    public final void setContentDescription(String description) {
        view.setContentDescription(description);
    }

    private final class Owner implements Marker.Owner, Polyline.Owner {
        @Override
        public void markerChanged(Marker marker) {
            view.invalidate();
        }

        @Override
        public void markerRemoved(Marker marker) {
            if (marker.equals(infoWindowMarker)) {
                GoogleMap.this.hideInfoWindow();
            }
            markers.remove(marker);
            view.invalidate();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker.equals(infoWindowMarker)) {
                GoogleMap.this.hideInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker.equals(infoWindowMarker);
        }

        @Override
        public void polylineChanged(Polyline polyline) {
            view.invalidate();
        }
    }
}
