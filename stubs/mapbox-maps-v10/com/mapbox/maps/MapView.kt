// Stand-in for Mapbox Maps v10's com.mapbox.maps.MapView (Mapbox Maps v10 is served by no registry): a plain view drawing the style's layers and annotations.
package com.mapbox.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.RasterLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility as LayerVisibility
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.ImageSource
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.attribution.AttributionPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.viewannotation.ViewAnnotationManager

open class MapView(context: Context, mapInitOptions: MapInitOptions) : FrameLayout(context) {
    private val mapboxMap = MapboxMap(this, mapInitOptions.cameraOptions)
    val viewAnnotationManager = ViewAnnotationManager(this)
    internal val gesturesPlugin = GesturesPlugin()
    internal val attributionPlugin = AttributionPlugin()
    internal val annotationPlugin = AnnotationPlugin(this)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val point = mapboxMap.coordinateForPixel(ScreenCoordinate(e.x.toDouble(), e.y.toDouble()))
            // Listeners are asked in order until one consumes the click.
            for (listener in ArrayList(gesturesPlugin.clickListeners)) {
                if (listener.onMapClick(point)) break
            }
            return true
        }
    })

    init {
        setWillNotDraw(false)
    }

    fun getMapboxMap(): MapboxMap = mapboxMap

    internal fun cameraChanged() {
        invalidate()
        viewAnnotationManager.placeViews()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        viewAnnotationManager.placeViews()
    }

    /**
     * Only single taps are handled. Dragging and pinching do nothing here, unlike the SDK's pan
     * and zoom gestures, so the camera moves only through setCamera.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = tapDetector.onTouchEvent(event)

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(BACKGROUND_COLOR)
        val style = mapboxMap.getStyle() ?: return
        for (layer in style.layers) {
            if (layer.visibility == LayerVisibility.NONE) continue
            val source = style.sources[layer.sourceId]
            when (layer) {
                is RasterLayer -> (source as? ImageSource)?.let { drawImageSource(canvas, it) }
                is LineLayer -> (source as? GeoJsonSource)?.let { drawLines(canvas, layer, it) }
                is SymbolLayer -> (source as? GeoJsonSource)?.let { drawSymbols(canvas, style, layer, it) }
            }
        }
        for (manager in annotationPlugin.managers) {
            for (annotation in manager.annotations) {
                // Annotations are drawn above every style layer and are never rotated.
                val icon = annotation.iconImage?.let { style.images[it] } ?: continue
                drawIcon(canvas, icon, annotation.point, annotation.iconSize ?: 1.0, 0.0)
            }
        }
    }

    /** The image's corners go to the source's four coordinates, first one top left, clockwise. */
    private fun drawImageSource(canvas: Canvas, source: ImageSource) {
        val bitmap = source.bitmap ?: return
        val corners = source.coordinates ?: return
        if (corners.size < 4) return
        val dst = FloatArray(8)
        for (i in 0..3) {
            val pixel = mapboxMap.pixelForCoordinate(Point.fromLngLat(corners[i][0], corners[i][1]))
            dst[2 * i] = pixel.x.toFloat()
            dst[2 * i + 1] = pixel.y.toFloat()
        }
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        val matrix = Matrix()
        matrix.setPolyToPoly(floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h), 0, dst, 0, 4)
        canvas.drawBitmap(bitmap, matrix, paint)
    }

    private fun drawLines(canvas: Canvas, layer: LineLayer, source: GeoJsonSource) {
        paint.style = Paint.Style.STROKE
        // Color.parseColor takes only #RRGGBB, #AARRGGBB and a few colour names, fewer forms than
        // the colour strings the SDK accepts; it throws on others.
        paint.color = layer.lineColor?.let { Color.parseColor(it) } ?: Color.BLACK
        paint.strokeWidth = ((layer.lineWidth ?: 1.0) * resources.displayMetrics.density).toFloat()
        paint.strokeCap = if (layer.lineCap == LineCap.ROUND) Paint.Cap.ROUND else Paint.Cap.BUTT
        paint.strokeJoin = if (layer.lineJoin == LineJoin.ROUND) Paint.Join.ROUND else Paint.Join.MITER
        for (feature in source.features) {
            val line = feature.geometry() as? LineString ?: continue
            val path = Path()
            line.coordinates().forEachIndexed { i, point ->
                val pixel = mapboxMap.pixelForCoordinate(point)
                if (i == 0) path.moveTo(pixel.x.toFloat(), pixel.y.toFloat())
                else path.lineTo(pixel.x.toFloat(), pixel.y.toFloat())
            }
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
    }

    /**
     * Every point gets its icon, and iconAllowOverlap is not read. The SDK, by default, hides
     * icons that collide.
     */
    private fun drawSymbols(canvas: Canvas, style: Style, layer: SymbolLayer, source: GeoJsonSource) {
        val icon = layer.iconImage?.let { style.images[it] } ?: return
        for (feature in source.features) {
            val point = feature.geometry() as? Point ?: continue
            drawIcon(canvas, icon, point, layer.iconSize ?: 1.0, layer.iconRotate ?: 0.0)
        }
    }

    /** The icon centred on the point, scaled and turned clockwise by degrees. */
    private fun drawIcon(canvas: Canvas, icon: Bitmap, point: Point, size: Double, rotate: Double) {
        val pixel = mapboxMap.pixelForCoordinate(point)
        val matrix = Matrix()
        matrix.postTranslate(-icon.width / 2f, -icon.height / 2f)
        matrix.postScale(size.toFloat(), size.toFloat())
        matrix.postRotate(rotate.toFloat())
        matrix.postTranslate(pixel.x.toFloat(), pixel.y.toFloat())
        canvas.drawBitmap(icon, matrix, paint)
    }

    private companion object {
        const val BACKGROUND_COLOR = 0xFFAAD3DF.toInt()
    }
}
