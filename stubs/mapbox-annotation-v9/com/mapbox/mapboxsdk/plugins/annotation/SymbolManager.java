// Stand-in for mapbox-android-plugin-annotation-v9 0.9.0's com.mapbox.mapboxsdk.plugins.annotation.SymbolManager (served, but it drives the native Mapbox map, which runs only on a device).
package com.mapbox.mapboxsdk.plugins.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps symbols and draws them over the map, each the style image it names, centred on its
 * position; they follow the camera.
 */
public class SymbolManager {
    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final List<Symbol> symbols = new ArrayList<>();
    private final SymbolView symbolView;
    private final MapView.OnCameraDidChangeListener cameraListener;
    /**
     * Stored only and never read, so every symbol is drawn however symbols overlap; the plugin's
     * setters set the overlap properties on its symbol layer.
     */
    private Boolean iconAllowOverlap;
    private Boolean textAllowOverlap;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        // The style argument is ignored. Symbols are drawn by a plain view laid over the map,
        // where the plugin adds a GeoJSON source and a symbol layer to the style.
        symbolView = new SymbolView(mapView.getContext());
        mapView.addView(symbolView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cameraListener = animated -> symbolView.invalidate();
        mapView.addOnCameraDidChangeListener(cameraListener);
    }

    public void setIconAllowOverlap(Boolean value) {
        iconAllowOverlap = value;
    }

    public void setTextAllowOverlap(Boolean value) {
        textAllowOverlap = value;
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = options.build();
        symbols.add(symbol);
        symbolView.invalidate();
        return symbol;
    }

    /**
     * Only redraws. onDraw reads each symbol's position when it draws, so setLatLng also shows on
     * any other redraw, such as a camera change.
     */
    public void update(Symbol symbol) {
        symbolView.invalidate();
    }

    public void delete(Symbol symbol) {
        symbols.remove(symbol);
        symbolView.invalidate();
    }

    public void onDestroy() {
        mapView.removeOnCameraDidChangeListener(cameraListener);
        mapView.removeView(symbolView);
        symbols.clear();
    }

    private final class SymbolView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        SymbolView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Style style = mapboxMap.getStyle();
            if (style == null) {
                return;
            }
            for (Symbol symbol : symbols) {
                Bitmap icon = symbol.iconImage != null ? style.getImage(symbol.iconImage) : null;
                if (icon == null) {
                    continue;
                }
                PointF at = mapboxMap.getProjection().toScreenLocation(symbol.getLatLng());
                float size = symbol.iconSize != null ? symbol.iconSize : 1f;
                Matrix matrix = new Matrix();
                matrix.postTranslate(-icon.getWidth() / 2f, -icon.getHeight() / 2f);
                matrix.postScale(size, size);
                matrix.postTranslate(at.x, at.y);
                canvas.drawBitmap(icon, matrix, paint);
            }
        }
    }
}
