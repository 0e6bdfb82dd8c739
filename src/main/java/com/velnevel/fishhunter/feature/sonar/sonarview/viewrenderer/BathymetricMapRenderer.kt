/*
 * Draws sonar depth survey results onto a Mapbox map. Each scanned point with a positive depth
 * feeds a BathymetricContourFinder raster, which drawNewBitmapLayer colours pixel by pixel into an
 * image source placed under a red route line, while a rotated boat symbol marks the latest
 * position. Points arrive either in bulk from history through fillUpHistoryRasterDataWithBitmap or
 * one by one through fillUpRasterDataWithBitmap. routeCoordinates and travellingPathList grow in
 * step, so a tap on the route can look up its record by index. initialize must run before any
 * other method because it sets the lateinit map, style, managers, units and callback.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.graphics.Bitmap
import android.location.Location
import android.view.View
import android.widget.TextView
import com.mapbox.bindgen.Value
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.Image
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenBox
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.RasterLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.ImageSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.generated.imageSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.extension.style.sources.updateImage
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.viewannotation.ViewAnnotationManager
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.sonar.BathymetricContourFinder
import com.velnevel.fishhunter.core.sonar.Geometry
import com.velnevel.fishhunter.core.utils.toDisplayText
import com.velnevel.fishhunter.data.BathymetricData
import com.velnevel.fishhunter.data.Units
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

fun roundingDouble(value: Double, places: Int): Double {
    require(places >= 0)
    // 設定指定格式
    val decimalFormat = "%.${places}f"
    // 變動指定格式
    val doubleFormat = String.format(Locale.US, decimalFormat, value)
    // 指定格式顯示
    return doubleFormat.toDouble()
}

class BathymetricMapRenderer : OnMapClickListener {
    /**
     * Built on first use. It holds the accumulated depth raster and its bounding box, which
     * drawing and tap handling both read.
     */
    private val contourFinder: BathymetricContourFinder by lazy {
        BathymetricContourFinder()
    }
    /**
     * These lateinit fields are set only by initialize. Reading any of them before that call
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mapboxMap: MapboxMap
    private lateinit var style: Style
    private lateinit var pointAnnotationManager: PointAnnotationManager
    private lateinit var viewAnnotationManager: ViewAnnotationManager
    private lateinit var units: Units
    private lateinit var callback: BathymetricMapCallback
    /**
     * Plain current-location annotation, used until the boat symbol takes over. updatePathMapPos
     * deletes it and sets this back to null.
     */
    private var meSymbol: PointAnnotation? = null
    /**
     * Position of every record on the route, in arrival order. Index i always matches
     * travellingPathList[i], which onMapClick relies on.
     */
    private val routeCoordinates = ArrayList<Point>()
    private var infoBoxMarker: View? = null
    /**
     * Depth at the bottom of the colour scale. getColorIntFromDepth overwrites it with the
     * maxDepth it last received, and live redraws pass it back in.
     */
    private var currentMaxDepth = 50
    /**
     * Raster corners as longitude and latitude, set by drawNewBitmapLayer. The tap test treats
     * startPoint as the lower-left and endPoint as the upper-right corner. Until the first draw
     * both are (0, 0), so nearly every off-route tap falls outside the box.
     */
    private var startPoint = Point.fromLngLat(0.0, 0.0)
    private var endPoint = Point.fromLngLat(0.0, 0.0)
    /**
     * Last point accepted onto the live route. It is null before the first one, so the first point
     * always passes the 100 m jump check.
     */
    private var lastPositionPoint: Point? = null
    /**
     * Number of consecutive live points dropped as jumps, compared with OUTLINER_MAX_NUMBER.
     */
    private var outlinerCount = 0
    /**
     * Records whose positions are in routeCoordinates, in the same order.
     */
    private val travellingPathList = ArrayList<BathymetricData>()

    companion object {
        private const val PATH_COLOR_STRING = "#FF0000"
        // Exclusive upper limit on the raster's rows or columns and on bitmap width and height in
        // pixels. History loading stops growing the raster at this size, and drawNewBitmapLayer
        // calls stopDrawing instead of drawing.
        private const val MAX_DISPLAY_RASTER_DIMEN = 1500
        // Half-width in screen pixels of the square searched around a tap, so the query box is 40
        // by 40 pixels.
        private const val CLICK_POINT_MARGIN = 20
        // Number of consecutive dropped jump points after which the next point is accepted
        // regardless of distance.
        private const val OUTLINER_MAX_NUMBER = 1
        // Degrees of latitude or longitude per raster cell and bitmap pixel. An offset of 0.00023
        // degrees divides to 23 cells.
        private const val HALF_SCALING = 0.00001
    }

    /**
     * Handle initialization of the Renderer.
     *
     * @param mapboxMap class for communicating with Mapbox Map
     * @param style map style holding the sources and layers drawn by this renderer
     * @param pointAnnotationManager is responsible for adding/updating/deleting any annotation
     */
    internal fun initialize(
        mapboxMap: MapboxMap,
        style: Style,
        pointAnnotationManager: PointAnnotationManager,
        viewAnnotationManager: ViewAnnotationManager,
        units: Units,
        callback: BathymetricMapCallback
    ) {
        this.mapboxMap = mapboxMap
        this.style = style
        // With overlap turned off, Mapbox hides an annotation's icon or text when it would collide
        // with another one.
        pointAnnotationManager.iconAllowOverlap = false
        pointAnnotationManager.textAllowOverlap = false
        this.pointAnnotationManager = pointAnnotationManager
        this.viewAnnotationManager = viewAnnotationManager
        this.units = units
        this.callback = callback
    }

    /**
     * Update Units
     */
    internal fun updateUnits(units: Units) {
        // Only info boxes created after this call use the new units. A box already shown keeps its
        // text.
        this.units = units
    }

    /**
     * Execute the [OnMapClickListener] interface.
     *
     * @param point the point clicked
     *
     * @return True if listener has consumed the event (interrupt later listeners), false
     * otherwise
     */
    override fun onMapClick(point: Point): Boolean {
        // convert latlng to screen coordinate
        val screenPoint = mapboxMap.pixelForCoordinate(point)

        // build a query box around the clicked screen position
        val left = ScreenCoordinate(
            (screenPoint.x - CLICK_POINT_MARGIN),
            (screenPoint.y - CLICK_POINT_MARGIN)
        )
        val right = ScreenCoordinate(
            (screenPoint.x + CLICK_POINT_MARGIN),
            (screenPoint.y + CLICK_POINT_MARGIN)
        )
        // The corners run from (x - 20, y - 20) to (x + 20, y + 20), a 40-pixel square centred on
        // the tap.
        val screenBox = ScreenBox(left, right)
        val geometry = RenderedQueryGeometry(screenBox)

        // layer to search for clicking
        val myLayerList = listOf("path-layer")
        // Only features drawn by the route line layer count as hits. Value.nullValue() applies no
        // extra filter.
        val searchOptions = RenderedQueryOptions(myLayerList, Value.nullValue())
        // execute query features
        mapboxMap.queryRenderedFeatures(
            geometry,
            searchOptions
        ) { expected ->
            val features = expected.value
            // When no route feature is near the tap, the raster is used if the tap lies inside its
            // bounding box. Otherwise any info box is removed.
            if (features == null || features.isEmpty()) {
                // check if point in box
                if (point.longitude() >= startPoint.longitude() && point.longitude() <= endPoint.longitude() &&
                    point.latitude() >= startPoint.latitude() && point.latitude() <= endPoint.latitude()
                ) {
                    Timber.d("Bathymetric I am in the box")
                    // Row comes from latitude and column from longitude: each offset is rounded to
                    // five places and divided by 0.00001. A tap 0.000236 degrees north of
                    // startPoint gives row 24, since 0.00024 / 0.00001 = 24.
                    val posY =
                        (roundingDouble(point.latitude() - startPoint.latitude(), 5) / HALF_SCALING).roundToInt()
                    val posX =
                        (roundingDouble(
                            point.longitude() - startPoint.longitude(),
                            5
                        ) / HALF_SCALING).roundToInt()

                    // Both indices are clamped to the last row and column, so a tap on the box's
                    // upper or right edge still maps to a cell.
                    val firstPos = min(posY, contourFinder.getBathymetricMapData().rasterData.size - 1)
                    val secondPos =
                        min(posX, contourFinder.getBathymetricMapData().rasterData[firstPos].size - 1)
                    // An exception while reading the cell is only printed, and the tap then has no
                    // visible effect.
                    try {
                        val rasterDataItem =
                            contourFinder.getBathymetricMapData().rasterData[firstPos][secondPos]
                        // Element 2 of a cell is its depth. NaN or a non-positive value means no
                        // usable depth there, so any shown box is removed instead of a new one
                        // appearing.
                        val depth = rasterDataItem[2]
                        if (depth.isNaN() || depth <= 0.0) {
                            viewAnnotationManager.removeAllViewAnnotations()
                        } else {
                            createInfoBoxMarker(depth.toFloat(), point)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    viewAnnotationManager.removeAllViewAnnotations()
                }
            } else if (routeCoordinates.size > 1) {
                // Linear search over every route point for the one nearest the tap, in meters. min
                // starts at -1 to mark that no distance has been taken yet. On a tie the earlier
                // index wins because the comparison is strictly less than.
                var clickedIndex = 0
                val coordinateNumber = routeCoordinates.size
                var closestToClickPoint = point
                var min = -1.0f
                for (i in 0 until coordinateNumber) {
                    val tempPoint: Point = routeCoordinates[i]
                    if (min == -1.0f || distanceTo(point, tempPoint) < min) {
                        min = distanceTo(point, tempPoint)
                        clickedIndex = i
                        closestToClickPoint = tempPoint
                    }
                }
                Timber.d("Bathymetric clickedIndex $clickedIndex ; closestToClickPoint $closestToClickPoint")
                // The same index is used in travellingPathList. The box shows that record's depth
                // at the snapped route point, and the host gets the record's timestamp to reload
                // that scan.
                createInfoBoxMarker(travellingPathList[clickedIndex].depthInMeters, closestToClickPoint)
                callback.refreshScanFileForHistory(travellingPathList[clickedIndex].timestampString)
            }
        }
        // Returns true whatever the query finds, so later click listeners never receive the tap.
        return true
    }

    /**
     * Display an info window box for depth value.
     *
     * @param depth contains the depth value
     * @param point the position to add depth box
     *
     */
    private fun createInfoBoxMarker(depth: Float, point: Point) {
        // Only one info box is shown at a time: every existing view annotation is removed first.
        viewAnnotationManager.removeAllViewAnnotations()
        // Anchored at its bottom edge, so the box sits above the point. With overlap off, Mapbox
        // may hide it when it collides with another view annotation.
        val viewAnnotationOptions: ViewAnnotationOptions = ViewAnnotationOptions.Builder()
            .geometry(point)
            .allowOverlap(false)
            .anchor(ViewAnnotationAnchor.BOTTOM)
            .build()

        val view: View = viewAnnotationManager.addViewAnnotation(
            resId = R.layout.mapbox_marker_view,
            options = viewAnnotationOptions
        )

        // Depth arrives in meters. toDisplayText is given the unit to format for, and the matching
        // string resource supplies the unit label.
        view.findViewById<TextView>(R.id.tvDepth).text = when (units) {
            Units.METRIC -> view.context.getString(
                R.string.depth_meter,
                depth.toDisplayText(Units.METRIC)
            )
            Units.IMPERIAL -> view.context.getString(
                R.string.depth_feet,
                depth.toDisplayText(Units.IMPERIAL)
            )
        }
        infoBoxMarker = view
    }

    /**
     * Move camera to specific position.
     *
     * @param lat latitude
     * @param lng longitude
     *
     */
    private fun moveCamera(lat: Double, lng: Double) {
        val cameraPosition = CameraOptions.Builder().center(
            Point.fromLngLat(lng, lat)
        ).build()
        // Only the center is set, so flyTo animates there and keeps the current zoom, bearing and
        // pitch.
        mapboxMap.flyTo(cameraPosition)
    }

    /**
     * Handle drawing map marker in current location.
     *
     * @param lat latitude
     * @param lng longitude
     *
     */
    fun setCurrentLocation(lat: Double, lng: Double) {
        // The plain marker is used only while the boat symbol layer does not exist. Once that
        // layer exists, this method changes neither marker nor camera.
        if (style.getLayer("boat-style-layer") == null) {
            val point = Point.fromLngLat(lng, lat)
            // Moves the existing annotation if there is one. Otherwise it creates the annotation
            // once and keeps it in meSymbol.
            meSymbol?.let {
                it.point = point
                pointAnnotationManager.update(it)
            } ?: kotlin.run {
                val pointAnnotationOptions: PointAnnotationOptions = PointAnnotationOptions()
                    .withPoint(point)
                    .withIconImage("me-marker")
                    .withIconSize(1.0)
                    .withDraggable(false)
                meSymbol = pointAnnotationManager.create(pointAnnotationOptions)
            }
            moveCamera(lat, lng)
        }
    }

    /**
     * Toggle visibility of path and boat.
     * @param isOn displays if true
     */
    fun switchPathVisibility(isOn: Boolean) {
        // Does nothing while the map has no style loaded. Otherwise it acts on the style saved by
        // initialize, and a layer not yet created is skipped by the safe call.
        if (mapboxMap.getStyle() == null) return
        val visibled = if (isOn) {
            Visibility.VISIBLE
        } else {
            Visibility.NONE
        }
        style.getLayer("path-layer")?.visibility(visibled)
        style.getLayer("boat-style-layer")?.visibility(visibled)
    }

    /**
     * Fills up the raster bitmap image data.
     * @param pathList a list with data to paint a map
     */
    suspend fun fillUpHistoryRasterDataWithBitmap(pathList: List<BathymetricData>) {
        // The point loop runs off the main thread. Every style and camera change is made after
        // switching to Dispatchers.Main.
        withContext(Dispatchers.IO) {
            // An empty list changes nothing, which also keeps
            // routeCoordinates[routeCoordinates.size - 1] in range.
            if (pathList.isNotEmpty()) {
                // Both lists receive every record, including ones the raster skips, so their
                // indices stay aligned.
                travellingPathList.addAll(pathList)
                val limit = pathList.size
                var canAdd = true

                for (i in 0 until limit) {
                    val lat = pathList[i].lat
                    val lng = pathList[i].lng
                    val depth = pathList[i].depthInMeters
                    routeCoordinates.add(Point.fromLngLat(lng, lat))

                    // Once the raster reaches MAX_DISPLAY_RASTER_DIMEN rows or columns, canAdd
                    // turns false and the rest of the list only extends the route.
                    if (canAdd) {
                        addPointAndUpdateRasterData(lat, lng, depth)
                        // The size check is skipped while the raster is still empty, which also
                        // keeps rasterData[0] in range.
                        if (contourFinder.getBathymetricMapData().rasterData.size > 0) {
                            if (contourFinder.getBathymetricMapData().rasterData.size >= MAX_DISPLAY_RASTER_DIMEN ||
                                contourFinder.getBathymetricMapData().rasterData[0].size >= MAX_DISPLAY_RASTER_DIMEN
                            ) {
                                canAdd = false
                            }
                        }
                    }
                }
                val lastPoint = routeCoordinates[routeCoordinates.size - 1]
                withContext(Dispatchers.Main) {
                    // The raster ends up below the route either way. drawNewBitmapLayer inserts it
                    // under an existing path-layer, and otherwise updatePathLayer adds the route
                    // on top afterwards.
                    drawNewBitmapLayer(currentMaxDepth)
                    updatePathLayer()
                    // A single record gives no direction, so the boat is placed with old and new
                    // point equal. With more records, the second-to-last route point sets its
                    // heading.
                    if (limit < 2) {
                        updateBoatPos(lastPoint, lastPoint)
                    } else {
                        var previousCoordinate = lastPoint
                        // for set orientation
                        if (routeCoordinates.size > (limit - 2)) {
                            previousCoordinate = routeCoordinates[routeCoordinates.size - 2]
                        }
                        updateBoatPos(lastPoint, previousCoordinate)
                    }
                    moveCamera(lastPoint.latitude(), lastPoint.longitude())
                }
            }
        }
    }

    /**
     * Handle drawing depth map using bitmap.
     * @param bathymetricData [BathymetricData] point
     */
    fun fillUpRasterDataWithBitmap(bathymetricData: BathymetricData) {
        // Every live reading reaches the raster before the jump filter in updatePathMapPos runs. A
        // point dropped from the route therefore still colours the map.
        addPointAndUpdateRasterData(bathymetricData.lat, bathymetricData.lng, bathymetricData.depthInMeters)
        drawNewBitmapLayer(currentMaxDepth)
        updatePathMapPos(bathymetricData)
    }

    /**
     * Handle add new scanning point and update raster data.
     * @param lat latitude
     * @param lng longitude
     */
    private fun addPointAndUpdateRasterData(lat: Double, lng: Double, depth: Float) {
        // Skips zero, negative and NaN depths, because NaN > 0.0 is false. Such points can still
        // join the route but never the raster.
        if (depth > 0.0) {
            contourFinder.addPointAndUpdateRasterData(lat, lng, depth)
        }
    }

    /**
     * Handle drawing new boat position with rotation in the map.
     *
     * @param newPoint new latitude, longitude
     * @param oldPoint previous latitude, longitude
     *
     */
    private fun updateBoatPos(newPoint: Point, oldPoint: Point) {
        // Replaces the whole boat-source content with one point feature, and creates the source on
        // first use.
        val symbolFeatureList = ArrayList<Feature>()
        val newFeature = Feature.fromGeometry(
            newPoint
        )

        symbolFeatureList.add(newFeature)

        val featureCollection: FeatureCollection =
            FeatureCollection.fromFeatures(symbolFeatureList)

        val boatSource: GeoJsonSource? = style.getSourceAs("boat-source")
        boatSource?.let { geoJsonSource ->
            geoJsonSource.featureCollection(featureCollection)
        }?: kotlin.run {
            style.addSource(
                geoJsonSource("boat-source") {
                    featureCollection(featureCollection)
                }
            )
        }

        val boatLayer: SymbolLayer? = style.getLayerAs("boat-style-layer")
        // An existing layer only gets a new rotation; the position change comes from the source
        // update above. The rotation is the angle from Geometry.angleBetweenTwoPoints minus 90
        // degrees.
        boatLayer?.let { layer ->
            layer.iconRotate(
                Geometry.angleBetweenTwoPoints(
                    oldPoint.latitude(),
                    oldPoint.longitude(),
                    newPoint.latitude(),
                    newPoint.longitude()
                ) - 90.0
            )
        }?: kotlin.run {
            // On first creation the rotation is a fixed -90 rather than a computed heading. The
            // computed heading is applied from the next call on.
            val symbolLayer = symbolLayer(
                "boat-style-layer",
                "boat-source"
            ) {
                iconAllowOverlap(true)
                iconImage("boat-image")
                iconSize(0.5)
                iconRotate(-90.0)
            }
            style.addLayer(symbolLayer)
        }
    }

    /**
     * Draw the bathymetry raster as a bitmap image layer on the map.
     * @param maxDepth the maximum depth used for the color scale
     */
    fun drawNewBitmapLayer(maxDepth: Int) {
        // If any bounding box value is NaN, it returns before startPoint and endPoint change, so
        // the previous image and tap box stay as they were.
        if (contourFinder.getBathymetricMapData().boundingBoxOfRaster.any { it.isNaN() }) {
            Timber.e("boundingBoxOfRaster values is NaN")
            return
        }
        // Bounding box indices 0 and 1 form the start corner and 2 and 3 the end corner, each read
        // as longitude then latitude.
        startPoint = Point.fromLngLat(
            contourFinder.getBathymetricMapData().boundingBoxOfRaster[0],
            contourFinder.getBathymetricMapData().boundingBoxOfRaster[1]
        )
        endPoint = Point.fromLngLat(
            contourFinder.getBathymetricMapData().boundingBoxOfRaster[2],
            contourFinder.getBathymetricMapData().boundingBoxOfRaster[3]
        )

        // Size in pixels at one pixel per 0.00001 degrees, with the span first rounded to four
        // places. A longitude span of 0.01234 becomes 0.0123 and gives 1230 pixels, so widths and
        // heights come out as multiples of 10.
        val extractY =
            (roundingDouble(endPoint.latitude() - startPoint.latitude(), 4) / HALF_SCALING).roundToInt()
        val extractX =
            (roundingDouble(endPoint.longitude() - startPoint.longitude(), 4) / HALF_SCALING).roundToInt()
        val totalPixelSize = extractX * extractY

        // If the pixel count is not positive, nothing happens. If either dimension is
        // MAX_DISPLAY_RASTER_DIMEN or more, the layer is not redrawn and stopDrawing is called
        // instead.
        if (totalPixelSize > 0) {
            if (extractX < MAX_DISPLAY_RASTER_DIMEN && extractY < MAX_DISPLAY_RASTER_DIMEN) {
                try {
                    val bitmap = Bitmap.createBitmap(extractX, extractY, Bitmap.Config.ARGB_8888)
                    var pixelDrawIndex = 0
                    val pixels = IntArray(totalPixelSize)

                    val firstPosLimit = min(contourFinder.getBathymetricMapData().rasterData.size, extractY)
                    // The column limit comes from row 0's length and is applied to every row.
                    val secondPosLimit = min(contourFinder.getBathymetricMapData().rasterData[0].size, extractX)

                    // Cells are copied row by row in rasterData order, each row starting at a
                    // multiple of extractX. Cells outside extractX by extractY are skipped, so a
                    // larger raster cannot overrun pixels, and a smaller one leaves the remaining
                    // pixels 0, which is fully transparent.
                    for (firstPos in 0 until firstPosLimit) {
                        for (secondPos in 0 until secondPosLimit) {
                            val rasterDataItem =
                                contourFinder.getBathymetricMapData().rasterData[firstPos][secondPos]
                            // Element 2 of each cell is its depth, coloured on the scale set by
                            // maxDepth.
                            val value = rasterDataItem[2].toFloat()
                            val depthColor = getColorIntFromDepth(value, maxDepth)
                            // prepare data buffer for bitmap pixel
                            pixels[firstPos * extractX + secondPos] = depthColor
                            pixelDrawIndex++
                            if (pixelDrawIndex >= totalPixelSize) {
                                break
                            }
                        }
                        if (pixelDrawIndex >= totalPixelSize) {
                            break
                        }
                    }
                    // Stride extractX matches the row layout used when filling pixels.
                    bitmap.setPixels(pixels, 0, extractX, 0, 0, extractX, extractY)
                    // The bitmap's pixel bytes are copied into a heap buffer. Its backing array
                    // goes to the Mapbox Image with the same width and height.
                    val byteBuffer =
                        ByteBuffer.allocate(bitmap.byteCount).apply { bitmap.copyPixelsToBuffer(this) }

                    val rasterSource: ImageSource? =
                        style.getSourceAs("raster-source")
                    // Corners are listed start lng/start lat, end lng/start lat, end/end, start
                    // lng/end lat. Mapbox lays the image's first row along the first two corners,
                    // so raster row 0 lies at startPoint's latitude, matching the row formula in
                    // onMapClick.
                    rasterSource?.let {
                        // update raster image source object
                        it.coordinates(
                            listOf(
                                listOf(startPoint.longitude(), startPoint.latitude()),
                                listOf(endPoint.longitude(), startPoint.latitude()),
                                listOf(endPoint.longitude(), endPoint.latitude()),
                                listOf(startPoint.longitude(), endPoint.latitude())
                            )
                        )
                        it.updateImage(Image(extractX, extractY, byteBuffer.array()))
                    } ?: kotlin.run {
                        // On first use the source is added to the style before its image is set.
                        val source = imageSource("raster-source") {
                            coordinates(
                                listOf(
                                    listOf(startPoint.longitude(), startPoint.latitude()),
                                    listOf(endPoint.longitude(), startPoint.latitude()),
                                    listOf(endPoint.longitude(), endPoint.latitude()),
                                    listOf(startPoint.longitude(), endPoint.latitude())
                                )
                            )
                        }
                        style.addSource(source)
                        source.updateImage(Image(extractX, extractY, byteBuffer.array()))
                    }

                    val rasterLayer: RasterLayer? =
                        style.getLayerAs("raster-layer")
                    // The raster layer is created once, and later calls only replace the source
                    // image. It goes below path-layer when that exists, keeping the route visible
                    // above the colours.
                    if (rasterLayer == null) {
                        if (style.getLayer("path-layer") != null) {
                            style.addLayerBelow(
                                RasterLayer("raster-layer", "raster-source"),
                                "path-layer"
                            )
                        } else {
                            style.addLayer(
                                RasterLayer("raster-layer", "raster-source")
                            )
                        }
                    }
                    // Freed only after its bytes were copied into byteBuffer's separate array.
                    bitmap.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else {
                // Reports the oversize span to the host instead of drawing.
                callback.stopDrawing()
            }
        }
    }

    /**
     * Update boat position and draw path of travel.
     * @param bathymetricData [BathymetricData] point
     */
    private fun updatePathMapPos(bathymetricData: BathymetricData) {
        // Live updates delete the plain marker, since the boat symbol marks the position from here
        // on.
        meSymbol?.let {
            pointAnnotationManager.delete(it)
        }
        meSymbol = null
        val newPoint = Point.fromLngLat(bathymetricData.lng, bathymetricData.lat)
        val lastPoint = lastPositionPoint ?: newPoint

        // Jump filter: a point more than 100 m from the last accepted one is dropped, unless
        // OUTLINER_MAX_NUMBER points in a row were already dropped. With the limit of 1, after A
        // is accepted, B at 300 m is dropped (count 1). C at 250 m from A is then accepted and the
        // count resets to 0.
        if (distanceTo(lastPoint, newPoint) <= 100.0 || outlinerCount >= OUTLINER_MAX_NUMBER) {
            if (outlinerCount >= OUTLINER_MAX_NUMBER) {
                outlinerCount = 0
            }
            routeCoordinates.add(Point.fromLngLat(bathymetricData.lng, bathymetricData.lat))
            travellingPathList.add(bathymetricData)

            updatePathLayer()
            // lastPoint is the previous accepted point, so the boat's heading follows accepted
            // points only.
            updateBoatPos(newPoint, lastPoint)
            moveCamera(bathymetricData.lat, bathymetricData.lng)
            lastPositionPoint = newPoint
        } else {
            outlinerCount++
        }
    }

    /**
     * Handle drawing line path of depth successfully scanned in the map.
     */
    private fun updatePathLayer() {
        // A line needs at least two coordinates. With fewer, path-source is neither created nor
        // changed.
        val coordinateNumber = routeCoordinates.size
        if (coordinateNumber > 1) {
            val lineString: LineString = LineString.fromLngLats(routeCoordinates)
            val pathFeature: Feature = Feature.fromGeometry(lineString)
            val geoJsonSource: GeoJsonSource? =
                style.getSourceAs("path-source")
            val featureCollection: FeatureCollection =
                FeatureCollection.fromFeatures(arrayOf(pathFeature))
            geoJsonSource?.let { source ->
                source.featureCollection(featureCollection)
            }?: kotlin.run {
                style.addSource(
                    geoJsonSource("path-source") {
                        featureCollection(featureCollection)
                    }
                )
            }
        }

        // The line layer is added once and from then on follows path-source as it changes.
        val lineLayer: LineLayer? = style.getLayerAs("path-layer")
        if (lineLayer == null) {
            style.addLayer(
                lineLayer("path-layer", "path-source") {
                    lineCap(LineCap.ROUND)
                    lineJoin(LineJoin.ROUND)
                    lineWidth(1.5)
                    lineColor(PATH_COLOR_STRING)
                }
            )
        }
    }

    /**
     * Check the distance between two WGS84 points in meters.
     *
     * @param from Starting location.
     * @param to Ending location.
     *
     * @return Distance in meters.
     */
    private fun distanceTo(from: Point, to: Point?): Float {
        // A null destination counts as zero distance.
        if (to == null) return 0.0F
        val distanceMeter = FloatArray(1)
        // Location.distanceBetween writes the distance in meters on the WGS84 ellipsoid into
        // element 0 of the array.
        Location.distanceBetween(
            from.latitude(), from.longitude(),
            to.latitude(), to.longitude(), distanceMeter
        )
        return distanceMeter[0]
    }

    /**
     * Help function to convert depth value to RGB color.
     * Function that takes in a depth value and a maximum depth value
     * and returns the corresponding RGB color based on the depth level.
     *
     * @param depth The depth value.
     * @param maxDepth The maximum depth value.
     * @return The RGB color corresponding to the given depth value.
     */
    private fun getColorIntFromDepth(depth: Float, maxDepth: Int): Int {
        // Side effect: remembers maxDepth, so later live redraws use the same scale.
        currentMaxDepth = maxDepth
        // Splits the scale into five equal bands. With maxDepth 50, each band spans 10.
        val percentage = maxDepth / 5.0f
        val returnColor: Int
        // NaN and exactly zero give 0, a fully transparent pixel.
        if (depth.isNaN() || depth == 0f) {
            returnColor = 0
        } else if (depth < percentage) {
            // Within a band, depthInPercentage falls from 1 at the shallow edge to 0 at the deep
            // edge. For depth 5 with maxDepth 50: factor 0.5, addGreen 38 and addBlue 19, so the
            // call is getIntFromColor(255, 185, 115).
            val depthInPercentage = max(0.0f, 1 - (depth / percentage))
            val addGreen = 76 * depthInPercentage
            val addBlue = 38 * depthInPercentage
            returnColor = getIntFromColor(255, (166 + addBlue).toInt(), (77 + addGreen).toInt())
        } else if (depth < 2 * percentage) {
            val depthInPercentage = max(0.0f, 2 - (depth / percentage))
            val addRed = (153 * depthInPercentage).toInt()
            returnColor = getIntFromColor(255, 255, addRed)
        } else if (depth < 3 * percentage) {
            val depthInPercentage = max(0.0f, 3 - (depth / percentage))
            val addRed = 51 * depthInPercentage
            val addBlue = 102 * depthInPercentage
            returnColor = getIntFromColor((128 + addRed).toInt(), 255, addBlue.toInt())
        } else if (depth < 4 * percentage) {
            val depthInPercentage = max(0.0f, 4 - (depth / percentage))
            val addGreen = 102 * depthInPercentage
            val addBlue = 26 * depthInPercentage
            returnColor = getIntFromColor(0, (153 + addGreen).toInt(), (38 + addBlue).toInt())
        } else {
            // This band also takes every depth at or beyond maxDepth. There the factor clamps at
            // 0, giving (0, 0, 102).
            val depthInPercentage = max(0.0f, 5 - (depth / percentage))
            val addBlue = 153 * depthInPercentage
            returnColor = getIntFromColor(0, 0, (102 + addBlue).toInt())
        }
        return returnColor
    }

    /**
     * Help function to convert RGB to color bits.
     * Convert the provided RGB values to their
     * corresponding integer representation.
     *
     * @param R The red component of the color, ranging from 0 to 255.
     * @param G The green component of the color, ranging from 0 to 255.
     * @param B The blue component of the color, ranging from 0 to 255.
     * @return The integer representation of the RGB color.
     */
    private fun getIntFromColor(R: Int, G: Int, B: Int): Int {
        // Alpha is always 0xFF, and each channel is masked to eight bits, so values above 255
        // wrap. For (255, 185, 115) the result is 0xFFFFB973.
        return ((R shl 16) and 0xFF0000) or // R
                -0x1000000 or // alpha
                ((G shl 8) and 0xFF00) or  // G
                (B and 0xFF) // B
    }
}
