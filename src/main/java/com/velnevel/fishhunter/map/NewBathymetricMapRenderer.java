/*
 * Renders a depth survey on a Mapbox map. Recorded or demo soundings are fed into a ContourFinder
 * raster grid, which is painted as a depth-coloured bitmap image layer under a red track line and
 * a rotating boat icon. setupMapView builds the map view and, once the map is ready, loads the
 * style, prepares the tap info box and registers the click handler; the fill methods then add
 * points, redraw the raster and extend the track. Taps on the track or the raster look up a depth
 * and show it in a marker view. The raster bounds stored by drawNewBitmapLayer and the route list
 * are shared state that onMapClick reads later, so raster taps are tested against the bounds of
 * the latest draw.
 */
package com.velnevel.fishhunter.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.BathymetricData;
import com.velnevel.fishhunter.utils.Geometry;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.velnevel.fishhunter.v2.customviews.CMapView;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerView;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.ImageSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import timber.log.Timber;

/**
 * Registered as the map's click listener once the map is ready, and unregistered by
 * removeListeners.
 */
public class NewBathymetricMapRenderer implements MapboxMap.OnMapClickListener {
    private FindFishV2Activity findFishV2Activity;
    /**
     * Layer id of the annotation plugin's point markers, used as the anchor when the raster and
     * track layers are inserted below it, so that markers stay on top.
     */
    private static final String MARKER_LAYER_ID = "com.mapbox.annotations.points";
    private static final String BOAT_SOURCE_ID = "boat-source";
    private static final String BOAT_STYLE_LAYER_ID = "boat-style-layer";
    private static final String BOAT_IMAGE_ID = "boat-image";
    private static final String ME_ICON_ID = "me-marker";
    private static final String RASTER_SOURCE_ID = "raster-source";
    private static final String RASTER_LAYER_ID = "raster-layer";
    private static final String PATH_SOURCE_ID = "path-source";
    private static final String PATH_LAYER_ID = "path-layer";

    /**
     * Half the side, in screen pixels, of the square searched around a tap for track features,
     * which gives a 40 by 40 pixel hit box.
     */
    private static final int CLICK_POINT_MARGIN = 20;
    /**
     * Raster width or height, in cells, at which drawing stops and the activity is told the area
     * is over the limit.
     */
    private static final int MAX_DISPLAY_RASTER_DIMEN = 1500;
    /**
     * Degrees of latitude or longitude per raster cell: a span of 0.0123 degrees gives 1230 cells.
     */
    private static final double HALF_SCALING = 1e-05;
    /**
     * Number of consecutive far-off positions that are skipped before the next one is accepted.
     */
    private static final int OUTLINER_MAX_NUMBER = 1;
    private static final int ZOOM_LEVEL = 15;

    private View customView;
    private MapView mapView;
    private MapboxMap mapboxMap;

    /**
     * Raster bounds copied from the grid's bounding box on each draw; onMapClick uses them to
     * decide whether a tap is on the raster and to turn the tap into cell indices.
     */
    private double startLng, startLat, endLng, endLat;
    private ContourFinder mContourFinder;
    /**
     * Counts far-off positions skipped in a row, and is reset once the limit is reached.
     */
    private int outlinerCount = 0;

    private MarkerViewManager infoBoxMarkerViewManager = null;
    private SymbolManager meSymbolManager = null;
    private Symbol meSymbol = null;

    /**
     * A single marker view reused for every info box; it is removed and re-added rather than
     * recreated.
     */
    private MarkerView infoBoxMarker = null;
    /**
     * Last accepted track position, used for the jump check and for the boat heading.
     */
    private LatLng lastPosLatLng;
    /**
     * Position of the last shown info box, used by the navigate button.
     */
    private LatLng clickedLatLng = null;
    /**
     * Track points in longitude/latitude order. They are appended by the history thread and by
     * demo updates, and read by the path layer and by track taps, which map a point index to a
     * depth.
     */
    private List<Point> routeCoordinates = new ArrayList<>();
    /**
     * Cleared once the raster reaches the size limit during history loading, so that later points
     * only extend the track.
     */
    private boolean shouldAddPoint = true;
    /**
     * Depth that maps to the deepest colour band; each colour lookup refreshes it, and the fill
     * methods reuse it when they redraw.
     */
    private int currentMaxDepth = 50;

    public NewBathymetricMapRenderer(FindFishV2Activity act) {
        findFishV2Activity = act;
        initObjects();
    }

    private void initObjects() {
        mContourFinder = new ContourFinder();
    }

    /**
     * Builds the map view with a fixed zoom and with tilt and rotation gestures off. The lambda
     * runs once the map is ready: it keeps the map, inflates the info window, creates the marker
     * view manager, loads either the custom style path or the default streets style, and registers
     * this class for clicks.
     */
    public MapView setupMapView(Bundle savedInstanceState) {
        MapboxMapOptions options = new MapboxMapOptions()
                .camera(new CameraPosition.Builder()
                        .zoom(ZOOM_LEVEL)
                        .build())
                .attributionTintColor(ContextCompat.getColor(findFishV2Activity, R.color.white))
                .tiltGesturesEnabled(false)
                .rotateGesturesEnabled(false);
        mapView = new CMapView(findFishV2Activity.getApplicationContext(), options, savedInstanceState, mapboxMap -> {
            this.mapboxMap = mapboxMap;
            setupInfoWindowMarker();
            infoBoxMarkerViewManager = new MarkerViewManager(mapView, this.mapboxMap);
            if (AppInstanceData.isUsingNavicoMaps) {
                this.mapboxMap.setStyle(new Style.Builder().fromUrl(AppInstanceData.navicoStyleFilePath), styleCallback);
            } else {
                this.mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", styleCallback);
            }
            this.mapboxMap.addOnMapClickListener(this);
            return Unit.INSTANCE;
        });

        // On every source change, re-registers the boat and red spot images with the current style
        // so the symbol layer and the position symbol can find them by id; nothing is added while
        // no style is loaded.
        mapView.addOnSourceChangedListener(id -> {
            Bitmap boatMarker = BitmapFactory.decodeResource(mapView.getContext().getResources(), R.drawable.bathymetric_boat);
            if (mapboxMap.getStyle() != null) {
                mapboxMap.getStyle().addImage(BOAT_IMAGE_ID, boatMarker);
                mapboxMap.getStyle().addImage(ME_ICON_ID, BitmapFactory.decodeResource(mapView.getContext().getResources(), R.drawable.spots_red));
            }
        });

        return mapView;
    }

    /**
     * Reloads the custom style and runs the same callback as the first load; does nothing before
     * the map is ready.
     */
    public void updateMapStyle() {
        if (mapboxMap != null) {
            mapboxMap.setStyle(new Style.Builder().fromUrl(AppInstanceData.navicoStyleFilePath), styleCallback);
        }
    }

    private final Style.OnStyleLoaded styleCallback = this::setupBoatSymbolMarker;

    /**
     * Creates the symbol manager only on the first loaded style; later style loads keep the
     * existing manager. Icon and text overlap are turned off.
     */
    private void setupBoatSymbolMarker(Style style) {
        if (style != null && meSymbolManager == null) {
            meSymbolManager = new SymbolManager(mapView, mapboxMap, style);
            meSymbolManager.setIconAllowOverlap(false);
            meSymbolManager.setTextAllowOverlap(false);
        }
    }

    /**
     * Inflates the info window once and wires its buttons. The navigate button is hidden while
     * sonar is on, shown when the demo is done or the mode is 3, and hidden otherwise; this is
     * decided only at inflation. Tapping the card dismisses the box. Tapping navigate while sonar
     * is off opens navigation to the last tapped position.
     */
    private void setupInfoWindowMarker() {
        LayoutInflater inflater = LayoutInflater.from(mapView.getContext());
        customView = inflater.inflate(R.layout.mapbox_marker_view, mapView, false);
        customView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CardView cvInfoWindow = customView.findViewById(R.id.cvInfoWindow);
        ImageButton btnInfowindowNavigate = customView.findViewById(R.id.btnInfowindowNavigate);

        if (findFishV2Activity.isSonarOn()) {
            btnInfowindowNavigate.setVisibility(View.GONE);
        } else if (findFishV2Activity.isBathymetricDemoDone || findFishV2Activity.mode == 3) {
            btnInfowindowNavigate.setVisibility(View.VISIBLE);
        } else {
            btnInfowindowNavigate.setVisibility(View.GONE);
        }
        cvInfoWindow.setOnClickListener(v -> {
            if (infoBoxMarker != null) {
                infoBoxMarkerViewManager.removeMarker(infoBoxMarker);
            }
        });
        btnInfowindowNavigate.setOnClickListener(v -> {
            if (findFishV2Activity.isSonarOn()) {
                NewCommonFunctions.showCenterToast(findFishV2Activity, findFishV2Activity.getString(R.string.can_not_perform_this_function_while_the_FishHunter_is_collecting_data), Toast.LENGTH_LONG);
            } else {
                if (clickedLatLng != null) {
                    findFishV2Activity.goToNavigationActivity(clickedLatLng.getLatitude(), clickedLatLng.getLongitude());
                }
            }

        });
    }

    /**
     * Shows a depth, given in meters, at a position. The text has one decimal in meters, or no
     * decimals in feet after conversion when imperial units are set; for example, 3.46 shows as
     * "3.5" followed by the meter label. The single marker is removed and then added again so it
     * is never listed twice, and then it is moved to the new position.
     */
    private void createInfoBoxMarker(float depth, LatLng latLng) {
        clickedLatLng = latLng;
        infoBoxMarkerViewManager.removeMarker(infoBoxMarker);
        String depthString = String.format(Locale.getDefault(), "%.1f", depth) + " " + findFishV2Activity.getString(R.string.m);
        if (!AppInstanceData.isMetric) {
            float feetValue = NewCommonFunctions.convertMetersToFeet(depth);
            depthString = String.format(Locale.getDefault(), "%.0f", feetValue) + " " + findFishV2Activity.getString(R.string.ft);
        }

        ((TextView) customView.findViewById(R.id.tvDepth)).setText(depthString);

        if (infoBoxMarker == null) {
            infoBoxMarker = new MarkerView(latLng, customView);
        }
        infoBoxMarkerViewManager.addMarker(infoBoxMarker);
        infoBoxMarker.setLatLng(latLng);
    }

    /**
     * Both null checks are needed because a tap can arrive before any box has been shown.
     */
    private void removeInfoBoxMarker() {
        if (infoBoxMarkerViewManager != null && infoBoxMarker != null) {
            infoBoxMarkerViewManager.removeMarker(infoBoxMarker);
        }
    }

    private RectF getPointAndMargin(PointF clickPoint) {
        return new RectF(
                clickPoint.x - CLICK_POINT_MARGIN, clickPoint.y - CLICK_POINT_MARGIN,
                clickPoint.x + CLICK_POINT_MARGIN, clickPoint.y + CLICK_POINT_MARGIN
        );
    }

    /**
     * Handles map taps in two modes. A tap within the 40 pixel box of the rendered track picks the
     * nearest route point by a linear scan and asks the activity for that point's depth by its
     * index. Any other tap is mapped to a raster cell. Returning true consumes the tap; returning
     * false lets it pass on.
     */
    @Override
    public boolean onMapClick(LatLng latLng) {
        PointF clickPoint = mapboxMap.getProjection().toScreenLocation(latLng);
        RectF rect = getPointAndMargin(clickPoint);
        List<Feature> features = mapboxMap.queryRenderedFeatures(rect, PATH_LAYER_ID);
        // A track hit while the route has a single point returns false without showing anything.
        if (features.size() > 0) {
            if (routeCoordinates.size() > 1) {

                // -1 marks that no distance has been measured yet, so the first point always
                // becomes the nearest.
                double minDistance = -1, currentDistance;
                LatLng nearestPoint = latLng;
                int nearestPointIdx = 0;
                for (int i = 0; i < routeCoordinates.size(); i++) {
                    Point point = routeCoordinates.get(i);
                    LatLng latLngPoint = new LatLng(point.latitude(), point.longitude());
                    currentDistance = latLng.distanceTo(latLngPoint);
                    if (minDistance == -1 || currentDistance < minDistance) {
                        minDistance = currentDistance;
                        nearestPoint = latLngPoint;
                        nearestPointIdx = i;
                    }
                }
                float depth = findFishV2Activity.getBathymetricViewClickedDepth(nearestPointIdx);
                createInfoBoxMarker(depth, nearestPoint);
                return true;
            }
            return false;
        } else {

            // Taps outside the last drawn raster bounds only close the box.
            if (!(latLng.getLongitude() >= startLng && latLng.getLongitude() <= endLng && latLng.getLatitude() >= startLat && latLng.getLatitude() <= endLat)) {
                removeInfoBoxMarker();
                return true;
            }

            int currentLatIdx, currentLngIdx;
            // The offset from the raster's south-west corner is rounded to five decimals, divided
            // by the cell size and truncated, so a tap 0.00123 degrees north of startLat falls in
            // row about 123. Rows are latitude and columns are longitude; each index is clamped to
            // the last one, because a tap on the far edge would otherwise land one past the end.
            currentLatIdx = (int) (NewCommonFunctions.roundingDouble((latLng.getLatitude() - startLat), 5) / HALF_SCALING);
            currentLatIdx = Math.min(currentLatIdx, mContourFinder.getBathymetricMapData().rasterData.size() - 1);
            currentLngIdx = (int) (NewCommonFunctions.roundingDouble((latLng.getLongitude() - startLng), 5) / HALF_SCALING);
            currentLngIdx = Math.min(currentLngIdx, mContourFinder.getBathymetricMapData().rasterData.get(currentLatIdx).size() - 1);
            try {
                // Index 2 of a cell holds its depth. NaN or non-positive values mean no sounding,
                // so the box is closed instead. Any lookup failure is logged and the tap is not
                // consumed.
                float depth = (float) mContourFinder.getBathymetricMapData().rasterData.get(currentLatIdx).get(currentLngIdx)[2];
                if (Double.isNaN(depth) || depth <= 0) {
                    removeInfoBoxMarker();
                } else {
                    createInfoBoxMarker(depth, latLng);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }

    /**
     * Rewrites the label after a unit switch by reading the shown number as the previous unit:
     * when metric is now set, the text is read as feet and converted to meters, and the other way
     * round. Commas become dots so that comma-decimal locales parse, and every character except
     * digits, dots, ? and ! is removed, so "12,5 m" parses as 12.5. It must run once per switch,
     * since a second call would convert an already converted value.
     */
    public void updateInfoMarkerText() {
        if (customView == null || infoBoxMarker == null) return;
        TextView textView = customView.findViewById(R.id.tvDepth);
        if (AppInstanceData.isMetric) {
            float feetValue = Float.parseFloat(textView.getText().toString().replace(',', '.').replaceAll("[^0-9?!.]", ""));
            String metersString = String.format(Locale.getDefault(), "%.1f", NewCommonFunctions.convertFeetToMeters(feetValue));
            textView.setText(String.format("%s %s", metersString, findFishV2Activity.getString(R.string.m)));
        } else {
            float depth = Float.parseFloat(textView.getText().toString().replace(',', '.').replaceAll("[^0-9?!.]", ""));
            String feetValue = String.format(Locale.getDefault(), "%.0f", NewCommonFunctions.convertMetersToFeet(depth));
            textView.setText(String.format("%s %s", feetValue, findFishV2Activity.getString(R.string.ft)));
        }
    }

    /**
     * Animates to the target and keeps the current zoom.
     */
    public void moveCamera(double latitude, double longitude) {
        if (mapboxMap != null) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))
                    .build();
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    /**
     * Jumps to the target at the given zoom, without animation.
     */
    public void moveCamera(double latitude, double longitude, double zoom) {
        if (mapboxMap != null) {
            CameraPosition position = new CameraPosition.Builder()
                    .zoom(zoom)
                    .target(new LatLng(latitude, longitude))
                    .build();

            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    /**
     * Repaints the whole depth raster from the ContourFinder grid. The bounds come as [west,
     * south, east, north]; width and height are the spans rounded to four decimals and divided by
     * the cell size, so 0.0123 by 0.0080 degrees gives 1230 by 800 pixels. A zero-sized area
     * returns early. A side of 1500 or more stops survey saving on the UI thread instead of
     * drawing. A loaded style is required.
     */
    public void drawNewBitmapLayer(int maxDepth) {
        if (mapboxMap == null || mapboxMap.getStyle() == null) return;
        Bitmap rasterBitmap = null;
        startLng = mContourFinder.getBathymetricMapData().boundingBoxOfRaster[0];
        startLat = mContourFinder.getBathymetricMapData().boundingBoxOfRaster[1];
        endLng = mContourFinder.getBathymetricMapData().boundingBoxOfRaster[2];
        endLat = mContourFinder.getBathymetricMapData().boundingBoxOfRaster[3];
        int rectImgHeight = (int) Math.round(NewCommonFunctions.roundingDouble((endLat - startLat), 4) / HALF_SCALING);
        int rectImgWidth = (int) Math.round(NewCommonFunctions.roundingDouble((endLng - startLng), 4) / HALF_SCALING);
        Timber.d("raster rectangle: " + rectImgWidth + " x " + rectImgHeight);
        int distanceWidth, distanceHeight;
        distanceWidth = rectImgWidth;
        distanceHeight = rectImgHeight;

        int imagePixels = distanceWidth * distanceHeight;
        if (imagePixels <= 0) return;

        if (rectImgWidth >= MAX_DISPLAY_RASTER_DIMEN || rectImgHeight >= MAX_DISPLAY_RASTER_DIMEN) {
            findFishV2Activity.runOnUiThread(() -> {
                findFishV2Activity.startSaveDataForBathymetricMap = false;
                findFishV2Activity.stopDrawingDueToOverLimit(true);
            });
            return;
        }

        try {
            rasterBitmap = Bitmap.createBitmap(distanceWidth, distanceHeight, Bitmap.Config.ARGB_8888);
            int[] colors = new int[imagePixels];
            int rx = mContourFinder.getBathymetricMapData().rasterData.size();
            int ry = mContourFinder.getBathymetricMapData().rasterData.get(0).size();
            int index = 0;
            // Grid rows (latitude) are written one after another into the pixel array, each row as
            // long as the first grid row. Filling stops when the array is full, and any pixels
            // left unwritten stay 0, which is transparent.
            outloop:
            for (int i = 0; i < rx; ++i) {
                for (int j = 0; j < ry; ++j) {
                    double[] data = mContourFinder.getBathymetricMapData().rasterData.get(i).get(j);
                    colors[index] = getColorIntFromDepth((float) data[2], maxDepth);
                    if (++index >= imagePixels) {
                        break outloop;
                    }
                }
            }
            // The quad's first corner, the top-left of the image, is the south-west corner, so
            // grid row 0 at startLat is placed on the south edge. Later draws update the corners
            // and image of the same source.
            rasterBitmap.setPixels(colors, 0, distanceWidth, 0, 0, distanceWidth, distanceHeight);
            ImageSource sourceImage = (ImageSource) mapboxMap.getStyle().getSource(RASTER_SOURCE_ID);
            if (sourceImage == null) {
                LatLngQuad quad = new LatLngQuad(new LatLng(startLat, startLng), new LatLng(startLat, endLng),
                        new LatLng(endLat, endLng), new LatLng(endLat, startLng));
                sourceImage = new ImageSource(RASTER_SOURCE_ID, quad, rasterBitmap);
                mapboxMap.getStyle().addSource(sourceImage);
            } else {
                sourceImage.setCoordinates(new LatLngQuad(new LatLng(startLat, startLng), new LatLng(startLat, endLng),
                        new LatLng(endLat, endLng), new LatLng(endLat, startLng)));
                sourceImage.setImage(rasterBitmap);
            }
            // The raster layer is added once, below the track layer if it exists and otherwise
            // below the annotation markers, so the track and markers are drawn over the depth
            // colours.
            RasterLayer rasterLayer = (RasterLayer) mapboxMap.getStyle().getLayer(RASTER_LAYER_ID);
            if (rasterLayer == null) {
                if (mapboxMap.getStyle().getLayer(PATH_LAYER_ID) != null) {
                    mapboxMap.getStyle().addLayerBelow(new RasterLayer(RASTER_LAYER_ID, RASTER_SOURCE_ID), PATH_LAYER_ID);
                } else {
                    mapboxMap.getStyle().addLayerBelow(new RasterLayer(RASTER_LAYER_ID, RASTER_SOURCE_ID), MARKER_LAYER_ID);
                }
            }
            rasterBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a depth to an opaque colour across five equal bands of maxDepth / 5, and each band
     * fades between two set colours as depth grows. Depths of maxDepth or more stay at the darkest
     * blue, (0, 0, 102). NaN and exactly zero return 0, a transparent pixel. With maxDepth 50 each
     * band is 10 deep: depth 5 gives ratio 0.5 and (255, 185, 115), and depth 25 gives (153, 255,
     * 51). It also records maxDepth as currentMaxDepth.
     */
    private int getColorIntFromDepth(float depth, int maxDepth) {
        float unitDepth = maxDepth / 5f;
        currentMaxDepth = maxDepth;
        if (Double.isNaN(depth) || depth == 0f) return 0;

        if (depth < unitDepth) {
            float ratio = Math.max(0.f, (1 - depth / unitDepth));
            return getIntFromColor(0xff, (int) (166 + 38 * ratio), (int) (77 + 76 * ratio));
        } else if (depth < unitDepth * 2) {
            float ratio = Math.max(0.f, (2 - depth / unitDepth));
            return getIntFromColor(0xff, 0xff, (int) (0x00 + 153 * ratio));
        } else if (depth < unitDepth * 3) {
            float ratio = Math.max(0.f, (3 - depth / unitDepth));
            return getIntFromColor((int) (128 + 51 * ratio), 0xff, (int) (0 + 102 * ratio));
        } else if (depth < unitDepth * 4) {
            float ratio = Math.max(0.f, (4 - depth / unitDepth));
            return getIntFromColor(0x00, (int) (153 + 102 * ratio), (int) (38 + 26 * ratio));
        } else {
            float ratio = Math.max(0.f, (5 - depth / unitDepth));
            return getIntFromColor(0, 0, (int) (102 + 153 * ratio));
        }
    }

    /**
     * Packs 8-bit channels into an opaque ARGB int, masking each channel to its byte: (255, 185,
     * 115) becomes 0xFFFFB973.
     */
    private int getIntFromColor(int Red, int Green, int Blue) {
        Red = (Red << 16) & 0x00FF0000;
        Green = (Green << 8) & 0x0000FF00;
        Blue = Blue & 0x000000FF;
        return 0xFF000000 | Red | Green | Blue;
    }

    /**
     * Loads a recorded survey off the UI thread. Every point extends the track, while depths are
     * added to the grid only until it reaches 1500 rows or columns. The drawing then runs on the
     * UI thread once the map and its style are ready: it draws the raster, the track and the boat
     * icon headed from the entry at index total - 2 to the last point, then moves the camera and
     * hides the progress bar. A null or empty list does nothing and leaves the progress bar as it
     * is.
     */
    public void fillUpHistoryRasterDataWithBitmap(ArrayList<BathymetricData> dataList) {
        shouldAddPoint = true;
        new Thread(() -> {
            if (dataList != null && dataList.size() > 0) {
                if (routeCoordinates == null) {
                    routeCoordinates = new ArrayList<>();
                }
                int total = dataList.size();
                for (int i = 0; i < total; i++) {
                    double latitude = dataList.get(i).getLat();
                    double longitude = dataList.get(i).getLng();
                    double depth = dataList.get(i).getDepthInMeters();
                    routeCoordinates.add(Point.fromLngLat(longitude, latitude));
                    if (shouldAddPoint) {
                        addPointAndUpdateRasterData(latitude, longitude, depth);
                        // The grid size is checked after each point: both the row count and the
                        // length of the first row are compared with the limit.
                        if (mContourFinder.getBathymetricMapData().rasterData.size() > 0) {
                            if (mContourFinder.getBathymetricMapData().rasterData.size() >= MAX_DISPLAY_RASTER_DIMEN
                                    || mContourFinder.getBathymetricMapData().rasterData.get(0).size() >= MAX_DISPLAY_RASTER_DIMEN) {
                                shouldAddPoint = false;
                            }
                        }
                    }
                }
                Point lastPos = routeCoordinates.get(total - 1);
                LatLng latLng = new LatLng(lastPos.latitude(), lastPos.longitude());
                findFishV2Activity.runOnUiThread(() -> mapView.getMapAsync(mapboxMap -> mapboxMap.getStyle(style -> {
                    drawNewBitmapLayer(currentMaxDepth);
                    updatePathLayer();
                    LatLng oldLatLng;
                    if (total < 2) {
                        oldLatLng = latLng;
                    } else {
                        Point oldPos = (routeCoordinates.size() > total - 2) ? routeCoordinates.get(total - 2) : lastPos;
                        oldLatLng = new LatLng(oldPos.latitude(), oldPos.longitude());
                    }

                    updateBoatPos(latLng, oldLatLng);
                    moveCamera(latLng.getLatitude(), latLng.getLongitude());
                    findFishV2Activity.loadingProgressBar.setVisibility(View.INVISIBLE);
                })));
            }
        }).start();
    }

    /**
     * Handles one demo or live point: adds its depth, redraws the full raster with the last used
     * max depth, and then extends the track.
     */
    public void fillUpDemoRasterDataWithBitmap(double lat, double lng, double depth) {
        addPointAndUpdateRasterData(lat, lng, depth);
        drawNewBitmapLayer(currentMaxDepth);
        updatePathMapPos(lat, lng);
    }

    /**
     * Non-positive depths are not added to the grid, and neither is NaN, since the comparison is
     * false for NaN.
     */
    private void addPointAndUpdateRasterData(double latitude, double longitude, double depth) {
        if (depth > 0.f) {
            mContourFinder.addPointAndUpdateRasterData(latitude, longitude, depth);
        }
    }

    /**
     * True when either position is missing, or when the two are at most 100 meters apart by the
     * map library's distance in meters.
     */
    private boolean checkIfWithinDistance(LatLng prevLatLng, LatLng currentLatLng) {
        if (prevLatLng == null || currentLatLng == null) return true;
        double dist = prevLatLng.distanceTo(currentLatLng);
        return !(dist > 100);
    }

    /**
     * Shows the red position symbol only until the boat layer exists; once the track has drawn the
     * boat, calls return early. The symbol is created once and then moved. The map, the style and
     * the symbol manager must all be ready.
     */
    public void setCurrentLocation(double latitude, double longitude) {
        if (mapboxMap == null || mapboxMap.getStyle() == null || meSymbolManager == null) return;
        if (mapboxMap.getStyle().getLayer(BOAT_STYLE_LAYER_ID) != null) return;
        LatLng newPos = new LatLng(latitude, longitude);
        if (meSymbol == null) {
            SymbolOptions pos = new SymbolOptions()
                    .withLatLng(newPos)
                    .withIconImage(ME_ICON_ID)
                    .withIconSize(1f)
                    .withDraggable(false);
            meSymbol = meSymbolManager.create(pos);
        } else {
            meSymbol.setLatLng(newPos);
            meSymbolManager.update(meSymbol);
        }
    }

    /**
     * Adds a live position to the track, deleting the red position symbol because the boat icon
     * takes over. A jump of more than 100 meters is skipped once. With OUTLINER_MAX_NUMBER at 1,
     * the first far point raises the count to 1 and returns, and a second far point in a row is
     * accepted and resets the count. Skipped points leave lastPosLatLng unchanged, so the next
     * point is measured from the last accepted one.
     */
    private void updatePathMapPos(double latitude, double longitude) {
        if (routeCoordinates == null) {
            routeCoordinates = new ArrayList<>();
        }
        if (meSymbol != null) {
            meSymbolManager.delete(meSymbol);
            meSymbol = null;
        }
        LatLng newPos = new LatLng(latitude, longitude);
        // The first call seeds the last position with the new one, so the distance check passes
        // and the boat heading uses the same point twice.
        if (lastPosLatLng == null) {
            lastPosLatLng = new LatLng(newPos);
        }
        // Skip a single far-off position as an outlier
        if (!checkIfWithinDistance(lastPosLatLng, newPos) && outlinerCount < OUTLINER_MAX_NUMBER) {
            outlinerCount++;
            return;
        }
        if (outlinerCount >= OUTLINER_MAX_NUMBER) {
            outlinerCount = 0;
        }
        // The point is kept before the map check, so the track still grows while the map is not
        // ready.
        routeCoordinates.add(Point.fromLngLat(longitude, latitude));

        if (mapboxMap == null) return;
        updatePathLayer();
        updateBoatPos(newPos, lastPosLatLng);
        moveCamera(latitude, longitude);
        lastPosLatLng = newPos;
    }

    /**
     * Writes the track as one LineString only once it has two points, the fewest a line needs. It
     * then adds the red, round-capped line layer once, below the annotation markers.
     */
    private void updatePathLayer() {
        if (mapboxMap.getStyle() == null) return;
        if (routeCoordinates.size() > 1) {
            Feature feature = Feature.fromGeometry(
                    LineString.fromLngLats(routeCoordinates));
            FeatureCollection pathLine = FeatureCollection.fromFeatures(new Feature[]{feature});
            GeoJsonSource source = (GeoJsonSource) mapboxMap.getStyle().getSource(PATH_SOURCE_ID);
            if (source == null) {
                mapboxMap.getStyle().addSource(new GeoJsonSource(PATH_SOURCE_ID, pathLine));
            } else {
                source.setGeoJson(pathLine);
            }
        }
        LineLayer pathLayer = (LineLayer) mapboxMap.getStyle().getLayer(PATH_LAYER_ID);
        if (pathLayer == null) {
            pathLayer = new LineLayer(PATH_LAYER_ID, PATH_SOURCE_ID);
            pathLayer.setProperties(
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineWidth(1.5f),
                    PropertyFactory.lineColor(ContextCompat.getColor(mapView.getContext(), R.color.red)));
            mapboxMap.getStyle().addLayerBelow(pathLayer, MARKER_LAYER_ID);
        }
    }

    /**
     * Moves the boat through a single-point source. The first call adds the layer with the icon
     * turned -90 degrees. Later calls set the rotation to Geometry's angle between oldPos and
     * newPos, minus 90.
     */
    private void updateBoatPos(LatLng newPos, LatLng oldPos) {
        if (mapboxMap.getStyle() == null) return;
        List<Feature> allFeature = new ArrayList<>();
        allFeature.add(Feature.fromGeometry(Point.fromLngLat(newPos.getLongitude(), newPos.getLatitude())));
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(allFeature);
        GeoJsonSource source = (GeoJsonSource) mapboxMap.getStyle().getSource(BOAT_SOURCE_ID);
        if (source == null) {
            mapboxMap.getStyle().addSource(new GeoJsonSource(BOAT_SOURCE_ID, featureCollection));
        } else {
            source.setGeoJson(featureCollection);
        }
        SymbolLayer symbolLayer = (SymbolLayer) mapboxMap.getStyle().getLayer(BOAT_STYLE_LAYER_ID);
        if (symbolLayer == null) {
            symbolLayer = new SymbolLayer(BOAT_STYLE_LAYER_ID, BOAT_SOURCE_ID);
            symbolLayer.withProperties(
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconImage(BOAT_IMAGE_ID),
                    PropertyFactory.iconSize(0.5f),
                    PropertyFactory.iconRotate(-90f)
            );
            mapboxMap.getStyle().addLayer(symbolLayer);
        } else {
            float bearing = (float) Geometry.angleBetweenTwoPoints(oldPos.getLatitude(), oldPos.getLongitude(), newPos.getLatitude(), newPos.getLongitude());
            symbolLayer.setProperties(
                    PropertyFactory.iconRotate(bearing - 90)
            );
        }

    }

    /**
     * Shows or hides the track and boat layers together; any layer not yet created is skipped.
     */
    public void switchPathVisibility(boolean needShowPath) {
        if (mapboxMap == null || mapboxMap.getStyle() == null) return;
        Layer pathLayer = mapboxMap.getStyle().getLayer(PATH_LAYER_ID);
        if (null != pathLayer) {
            if (needShowPath) {
                pathLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
            } else {
                pathLayer.setProperties(PropertyFactory.visibility(Property.NONE));
            }
        }
        Layer boatLayer = mapboxMap.getStyle().getLayer(BOAT_STYLE_LAYER_ID);
        if (null != boatLayer) {
            if (needShowPath) {
                boatLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
            } else {
                boatLayer.setProperties(PropertyFactory.visibility(Property.NONE));
            }
        }
    }

    /**
     * Takes a map snapshot asynchronously and hands the bitmap to the activity to save as a scan
     * image.
     */
    public void getSnapshotBitmap() {
        if (mapboxMap == null) return;
        mapboxMap.snapshot(bitmap -> findFishV2Activity.executeCopyCanvasAndSaveAsScanImage(bitmap));
    }

    public void removeListeners() {
        if (mapboxMap != null) {
            mapboxMap.removeOnMapClickListener(this);
        }
    }

    /**
     * Releases the grid data and track points, and destroys both annotation managers.
     */
    public void clearMemory() {
        if (mContourFinder != null) {
            mContourFinder.clearMemory();
        }

        if (routeCoordinates != null) {
            routeCoordinates.clear();
        }
        if (infoBoxMarkerViewManager != null) {
            infoBoxMarkerViewManager.onDestroy();
        }
        if (meSymbolManager != null) {
            meSymbolManager.onDestroy();
        }
    }
}
