// Stand-in for play-services-maps' com.google.android.gms.maps.MapView (served, but backed by Google Play services, which can't run here).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A plain view showing its GoogleMap: a background in the map type's colour (no tiles), the
 * lines, the markers (their icons, or a red pin), the device position and the open info window,
 * drawn from the view the adapter returns as Google Maps does. Taps click markers, info windows
 * and the map; a long press drags a draggable marker; a drag pans and a pinch or double tap zooms.
 */
public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density;
    private Bitmap defaultPin;
    private Bitmap infoWindowBitmap;
    private final RectF infoWindowRect = new RectF();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private Marker draggedMarker;
    private boolean cameraGesture;

    public MapView(Context context) {
        this(context, (GoogleMapOptions) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        map = new GoogleMap(this, new CameraPosition(new LatLng(0, 0), GoogleMap.MIN_ZOOM, 0, 0));
        gestures = new GestureDetector(context, new TouchListener());
        scaleGestures = new ScaleGestureDetector(context, new ScaleListener());
        setWillNotDraw(false);
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context, null, 0);
        if (options != null && options.getCamera() != null) {
            map.camera = options.getCamera();
        }
        if (options != null && options.getMapType() >= 0) {
            map.mapType = options.getMapType();
        }
    }

    /** The map is handed over on the main thread, after this call returns, as Google Maps does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(CameraPosition.class.getClassLoader());
            CameraPosition camera = savedInstanceState.getParcelable(STATE_CAMERA);
            if (camera != null) {
                map.camera = camera;
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_CAMERA, map.camera);
    }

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
        map.onDestroy();
    }

    /** The shown marker's window is drawn now, once, as Google Maps does; showing it again redraws it. */
    void infoWindowChanged() {
        Marker marker = map.infoWindowMarker;
        infoWindowBitmap = marker != null ? renderInfoWindow(marker) : null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            map.onLoaded();
        }
    }

    private Projection projection() {
        return new Projection(map.camera, getWidth(), getHeight(), density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (map.mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                canvas.drawColor(0xFF2E3B2C);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                canvas.drawColor(0xFFDCE3CF);
                break;
            case GoogleMap.MAP_TYPE_NONE:
                canvas.drawColor(0xFFF0F0F0);
                break;
            default:
                canvas.drawColor(0xFFF2EFE9);
        }
        Projection projection = projection();
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline polyline : map.polylines) {
            Path path = new Path();
            List<LatLng> points = polyline.getPoints();
            for (int i = 0; i < points.size(); i++) {
                float x = (float) projection.screenX(points.get(i));
                float y = (float) projection.screenY(points.get(i));
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markersInDrawOrder()) {
            RectF rect = markerRect(projection, marker);
            Bitmap icon = icon(marker);
            paint.setAlpha((int) (255 * marker.getAlpha()));
            canvas.save();
            // The icon is always turned on screen about its anchor by the marker's rotation, and
            // the camera bearing is never applied, unlike Google Maps, where a flat marker lies on
            // the map and turns with it.
            canvas.rotate(marker.getRotation(), rect.left + marker.getAnchorU() * rect.width(), rect.top + marker.getAnchorV() * rect.height());
            canvas.drawBitmap(icon, null, rect, paint);
            canvas.restore();
        }
        paint.setAlpha(255);
        if (map.myLocation != null) {
            LatLng here = new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude());
            float x = (float) projection.screenX(here);
            float y = (float) projection.screenY(here);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 9 * density, paint);
            paint.setColor(0xFF4285F4);
            canvas.drawCircle(x, y, 7 * density, paint);
        }
        drawInfoWindow(canvas, projection);
    }

    private List<Marker> markersInDrawOrder() {
        List<Marker> visible = new ArrayList<>();
        for (Marker marker : map.markers) {
            if (marker.isVisible()) visible.add(marker);
        }
        Collections.sort(visible, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return visible;
    }

    private Bitmap icon(Marker marker) {
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(getResources()) : null;
        return icon != null ? icon : defaultPin();
    }

    private RectF markerRect(Projection projection, Marker marker) {
        Bitmap icon = icon(marker);
        float x = (float) projection.screenX(marker.getPosition());
        float y = (float) projection.screenY(marker.getPosition());
        float left = x - marker.getAnchorU() * icon.getWidth();
        float top = y - marker.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    /** The red pin Google Maps shows for a marker without an icon. */
    private Bitmap defaultPin() {
        if (defaultPin == null) {
            int w = Math.round(22 * density);
            int h = Math.round(36 * density);
            defaultPin = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(defaultPin);
            Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
            pin.setColor(0xFFEA4335);
            Path path = new Path();
            path.moveTo(w / 2f, h);
            path.lineTo(w * 0.1f, h * 0.45f);
            path.lineTo(w * 0.9f, h * 0.45f);
            path.close();
            canvas.drawPath(path, pin);
            canvas.drawCircle(w / 2f, w / 2f, w / 2f, pin);
            pin.setColor(0xFFB31412);
            canvas.drawCircle(w / 2f, w / 2f, w / 6f, pin);
        }
        return defaultPin;
    }

    private void drawInfoWindow(Canvas canvas, Projection projection) {
        Marker marker = map.infoWindowMarker;
        if (marker == null || infoWindowBitmap == null) {
            infoWindowRect.setEmpty();
            return;
        }
        RectF rect = markerRect(projection, marker);
        float anchorX = rect.left + marker.getInfoWindowAnchorU() * rect.width();
        float anchorY = rect.top + marker.getInfoWindowAnchorV() * rect.height();
        infoWindowRect.set(anchorX - infoWindowBitmap.getWidth() / 2f, anchorY - infoWindowBitmap.getHeight(),
                anchorX + infoWindowBitmap.getWidth() / 2f, anchorY);
        canvas.drawBitmap(infoWindowBitmap, infoWindowRect.left, infoWindowRect.top, paint);
    }

    /** The adapter's window, else its contents in the default frame, else the default title and snippet. */
    private Bitmap renderInfoWindow(Marker marker) {
        View window = null;
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        if (adapter != null) {
            window = adapter.getInfoWindow(marker);
            if (window == null) {
                View contents = adapter.getInfoContents(marker);
                if (contents != null) window = frame(contents);
            }
        }
        if (window == null && marker.getTitle() != null) {
            window = frame(defaultContents(marker));
        }
        if (window == null) {
            return null;
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        if (window.getWidth() <= 0 || window.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }

    private View frame(View contents) {
        LinearLayout frame = new LinearLayout(getContext());
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * density);
        frame.setBackground(background);
        int padding = Math.round(8 * density);
        frame.setPadding(padding, padding, padding, padding);
        frame.addView(contents);
        return frame;
    }

    private View defaultContents(Marker marker) {
        LinearLayout contents = new LinearLayout(getContext());
        contents.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        contents.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(getContext());
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            contents.addView(snippet);
        }
        return contents;
    }

    private Marker markerAt(float x, float y) {
        Projection projection = projection();
        List<Marker> markers = markersInDrawOrder();
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markerRect(projection, markers.get(i)).contains(x, y)) {
                return markers.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (draggedMarker != null) {
            if (action == MotionEvent.ACTION_MOVE) {
                draggedMarker.setPosition(projection().fromScreen(event.getX(), event.getY()));
                if (map.onMarkerDragListener != null) map.onMarkerDragListener.onMarkerDrag(draggedMarker);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                Marker marker = draggedMarker;
                draggedMarker = null;
                if (map.onMarkerDragListener != null) map.onMarkerDragListener.onMarkerDragEnd(marker);
            }
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && cameraGesture) {
            cameraGesture = false;
            map.postIdle();
        }
        return true;
    }

    private void moveByGesture(LatLng target, float zoom) {
        cameraGesture = true;
        CameraPosition camera = map.camera;
        map.moveCameraTo(new CameraPosition(target, zoom, camera.tilt, camera.bearing),
                GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
    }

    private final class TouchListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (infoWindowRect.contains(e.getX(), e.getY()) && map.infoWindowMarker != null) {
                if (map.onInfoWindowClickListener != null) map.onInfoWindowClickListener.onInfoWindowClick(map.infoWindowMarker);
                return true;
            }
            Marker marker = markerAt(e.getX(), e.getY());
            if (marker != null) {
                map.clickMarker(marker);
                return true;
            }
            map.hideInfoWindow();
            if (map.onMapClickListener != null) {
                map.onMapClickListener.onMapClick(projection().fromScreen(e.getX(), e.getY()));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (infoWindowRect.contains(e.getX(), e.getY()) && map.infoWindowMarker != null) {
                if (map.onInfoWindowLongClickListener != null) map.onInfoWindowLongClickListener.onInfoWindowLongClick(map.infoWindowMarker);
                return;
            }
            Marker marker = markerAt(e.getX(), e.getY());
            if (marker != null && marker.isDraggable()) {
                draggedMarker = marker;
                if (map.onMarkerDragListener != null) map.onMarkerDragListener.onMarkerDragStart(marker);
                return;
            }
            if (map.onMapLongClickListener != null) {
                map.onMapLongClickListener.onMapLongClick(projection().fromScreen(e.getX(), e.getY()));
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (draggedMarker == null && map.getUiSettings().scrollGesturesEnabled) {
                moveByGesture(projection().fromScreen(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY), map.camera.zoom);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (map.getUiSettings().zoomGesturesEnabled) {
                // The tapped point becomes the new centre while zoom goes up one level, unlike
                // Google Maps, which keeps the tapped point under the finger as it zooms in.
                moveByGesture(projection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())), map.camera.zoom + 1);
            }
            return true;
        }
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (map.getUiSettings().zoomGesturesEnabled) {
                // Zoom changes by log2 of the scale factor, e.g. a factor of 2 adds 1 and 0.5
                // takes 1 away; the target is left as it is, so the zoom is about the view's
                // centre and not, as in Google Maps, about the fingers' focus point.
                float zoom = map.camera.zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2));
                moveByGesture(map.camera.target, zoom);
            }
            return true;
        }
    }
}
