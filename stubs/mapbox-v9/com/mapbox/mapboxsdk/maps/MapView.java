// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.maps.MapView (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.R;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view drawing its map's style (no tiles): image sources, lines and symbols, bottom to
 * top, with the Mapbox logo. The map is ready on the main thread after the view is made; taps
 * go to the map's click listeners, a drag pans and a pinch zooms. Camera and source changes are
 * told to the listeners added here.
 */
public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "mapbox_cameraPosition";

    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }

    public interface OnSourceChangedListener {
        void onSourceChangedListener(String id);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapboxMap mapboxMap;
    private final List<OnMapReadyCallback> onMapReadyCallbacks = new ArrayList<>();
    private final List<OnCameraDidChangeListener> onCameraDidChangeListeners = new ArrayList<>();
    private final List<OnSourceChangedListener> onSourceChangedListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private boolean ready;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, MapboxMapOptions.createFromAttributes(context, attrs));
    }

    public MapView(Context context, MapboxMapOptions options) {
        this(context, null, 0, options != null ? options : MapboxMapOptions.createFromAttributes(context, null));
    }

    private MapView(Context context, AttributeSet attrs, int defStyleAttr, MapboxMapOptions options) {
        // This view needs no token and adds only the logo, with no compass or attribution button;
        // the SDK instead throws MapboxConfigurationException if Mapbox.getInstance was not called
        // first.
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        mapboxMap = new MapboxMap(this, options.getCamera());
        ImageView logo = new ImageView(context);
        logo.setId(R.id.logoView);
        logo.setImageResource(R.drawable.mapbox_logo_icon);
        int margin = Math.round(4 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        params.setMargins(margin, margin, margin, margin);
        addView(logo, params);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mapboxMap.click(mapboxMap.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY())));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                LatLng target = mapboxMap.getProjection().fromScreenLocation(
                        new PointF(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY));
                moveCamera(target, mapboxMap.getCameraPosition().zoom);
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                CameraPosition camera = mapboxMap.getCameraPosition();
                // Zooms about the view's centre, where the SDK keeps the pinch's focal point
                // fixed.
                moveCamera(camera.target, camera.zoom + Math.log(detector.getScaleFactor()) / Math.log(2));
                return true;
            }
        });
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            ready = true;
            for (OnMapReadyCallback callback : new ArrayList<>(onMapReadyCallbacks)) {
                callback.onMapReady(mapboxMap);
            }
            onMapReadyCallbacks.clear();
        });
    }

    MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    private void moveCamera(LatLng target, double zoom) {
        mapboxMap.setCameraPosition(new CameraPosition.Builder(mapboxMap.getCameraPosition()).target(target).zoom(zoom).build());
    }

    /** The first callbacks wait until the map is ready; later ones are called at once. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            callback.onMapReady(mapboxMap);
        } else {
            onMapReadyCallbacks.add(callback);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(CameraPosition.class.getClassLoader());
            CameraPosition camera = savedInstanceState.getParcelable(STATE_CAMERA);
            if (camera != null) {
                mapboxMap.setCameraPosition(camera);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_CAMERA, mapboxMap.getCameraPosition());
    }

    /**
     * This method is empty, as are onResume, onPause, onStop and onLowMemory; in the SDK these
     * calls drive its renderer and file source.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        onMapReadyCallbacks.clear();
        onCameraDidChangeListeners.clear();
        onSourceChangedListeners.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        onCameraDidChangeListeners.add(listener);
    }

    public void removeOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        onCameraDidChangeListeners.remove(listener);
    }

    public void addOnSourceChangedListener(OnSourceChangedListener listener) {
        onSourceChangedListeners.add(listener);
    }

    void cameraChanged() {
        invalidate();
        for (OnCameraDidChangeListener listener : new ArrayList<>(onCameraDidChangeListeners)) {
            // Always false here; the SDK passes true for animated camera transitions.
            listener.onCameraDidChange(false);
        }
    }

    void sourceChanged(String id) {
        invalidate();
        for (OnSourceChangedListener listener : new ArrayList<>(onSourceChangedListeners)) {
            listener.onSourceChangedListener(id);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cameraChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is taken whatever the UiSettings say, and there is no fling, double-tap
        // zoom, rotation or tilt, unlike the SDK.
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFFE8E0D8);
        Style style = mapboxMap.getStyle();
        if (style == null) {
            return;
        }
        // Layer filters and zoom ranges are not applied, and only these three layer kinds are
        // drawn; the SDK also draws fill, circle and other layers and tile sources.
        for (Layer layer : style.layers) {
            if (Property.NONE.equals(layer.getVisibility().getValue())) {
                continue;
            }
            Source source = style.sources.get(layer.getSourceId());
            if (layer instanceof RasterLayer && source instanceof ImageSource) {
                drawImage(canvas, (ImageSource) source);
            } else if (layer instanceof LineLayer && source instanceof GeoJsonSource) {
                drawLines(canvas, (LineLayer) layer, (GeoJsonSource) source);
            } else if (layer instanceof SymbolLayer && source instanceof GeoJsonSource) {
                drawSymbols(canvas, style, (SymbolLayer) layer, (GeoJsonSource) source);
            }
        }
    }

    private PointF pixel(double latitude, double longitude) {
        return mapboxMap.getProjection().toScreenLocation(new LatLng(latitude, longitude));
    }

    private void drawImage(Canvas canvas, ImageSource source) {
        Bitmap image = source.getImage();
        LatLngQuad quad = source.getCoordinates();
        if (image == null || quad == null) {
            return;
        }
        LatLng[] corners = {quad.getTopLeft(), quad.getTopRight(), quad.getBottomRight(), quad.getBottomLeft()};
        float[] dst = new float[8];
        for (int i = 0; i < 4; i++) {
            PointF p = pixel(corners[i].getLatitude(), corners[i].getLongitude());
            dst[2 * i] = p.x;
            dst[2 * i + 1] = p.y;
        }
        float w = image.getWidth();
        float h = image.getHeight();
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(new float[] {0, 0, w, 0, w, h, 0, h}, 0, dst, 0, 4);
        canvas.drawBitmap(image, matrix, paint);
    }

    private void drawLines(Canvas canvas, LineLayer layer, GeoJsonSource source) {
        // Only a constant colour and width are used; line opacity, dashes and offsets are not
        // drawn as they are in the SDK.
        Integer color = layer.getLineColor().getColorInt();
        paint.setColor(color != null ? color : 0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(layer.getLineWidth().getValue() * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Feature feature : source.querySourceFeatures(null)) {
            if (!(feature.geometry() instanceof LineString)) {
                continue;
            }
            Path path = new Path();
            List<Point> points = ((LineString) feature.geometry()).coordinates();
            for (int i = 0; i < points.size(); i++) {
                PointF p = pixel(points.get(i).latitude(), points.get(i).longitude());
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawSymbols(Canvas canvas, Style style, SymbolLayer layer, GeoJsonSource source) {
        String imageId = layer.getIconImage().getValue();
        Bitmap icon = imageId != null ? style.getImage(imageId) : null;
        if (icon == null) {
            return;
        }
        // No text is drawn and nothing collides, so every point gets its icon; the SDK hides
        // overlapping icons unless icon-allow-overlap is set.
        for (Feature feature : source.querySourceFeatures(null)) {
            if (feature.geometry() instanceof Point) {
                Point point = (Point) feature.geometry();
                drawIcon(canvas, icon, pixel(point.latitude(), point.longitude()),
                        layer.getIconSize().getValue(), layer.getIconRotate().getValue());
            }
        }
    }

    /** Centred on the point, scaled, turned clockwise by degrees. */
    private void drawIcon(Canvas canvas, Bitmap icon, PointF at, float size, float rotate) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-icon.getWidth() / 2f, -icon.getHeight() / 2f);
        matrix.postScale(size, size);
        matrix.postRotate(rotate);
        // Icon anchor and offset are ignored, so the icon is always centred, which is the SDK's
        // default anchor.
        matrix.postTranslate(at.x, at.y);
        canvas.drawBitmap(icon, matrix, paint);
    }
}
