/*
 * Draws sonar pings with OpenGL ES 2.0 in one of several modes: a scrolling fish view, a raw
 * colour scan, an ice-fishing flasher, a five-way directional view, a paged 3D bottom map and a
 * live 3D bottom contour. The constructor reads the mode flags. onSurfaceCreated decodes bitmaps
 * and builds the draw helpers for the flagged modes. onSurfaceChanged sets the viewport, camera
 * and default projection. Each onDrawFrame that finds allowScreenUpdate set rebuilds the MVP
 * matrix when needed and calls one setupFor method, which turns the shared ping lists and
 * last-ping arrays into vertex and colour arrays for the helpers. Gesture setters only change
 * fields that the next frame reads, and the static helpers load shader text from assets and
 * compile and link programs.
 */
package com.velnevel.fishhunter.sonarV2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SinglePingData;
import com.velnevel.fishhunter.data.SonarDepthInfo;
import com.velnevel.fishhunter.data.SonarPingData;
import com.velnevel.fishhunter.sonar.RulerPanel;
import com.velnevel.fishhunter.sonar.SonarData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Geometry;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import timber.log.Timber;

public class ScanPanelV3GLRenderer implements GLSurfaceView.Renderer {

    private final String TAG = this.getClass().getSimpleName();

    // Setting a default mode
    public int mode = 0;

    /**
     * Hosting activity. The renderer reads currentTransducer, isDemoMode, isLandscape, window
     * metrics and resources from it, and sends it header updates, channel changes and
     * progress-dialog calls.
     */
    private FindFishV2Activity findFishActivity;

    /**
     * The 3D modes read indexes 0, 1 and 2 as the centre, left and right transducers (see
     * calculateOneRowCoords calls), so those modes need at least three entries. onDrawFrame draws
     * nothing while this is null or empty.
     */
    private SonarData[] sonarData; // One entry per transducer
    /**
     * Flasher mode reads only index 0. The directional view reads indexes 0 to 4, so there it
     * needs five entries. Entries may be null and are checked before use.
     */
    private SonarPingData[] lastSonarPingData; // Last ping per transducer

    public int currentRangeScale;
    public int dataStartOffset;

    //MVP Matrix
    private float scaleFactor = 1.0f;
    private int topOffset = 0;
    private int currentTopOffset = 0;
    private float currentScaleFactor = 0.0f;

    // Sound Timestamp variable
    private double[] lastSoundTimestamp = new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
    /**
     * Time of the last PING sound, in the units of CommonFunctions.getUnixTimestamp.
     * playSoundForFish spaces sounds at least 3000 of those units apart across all modes.
     */
    private double lastFishTimestamp = 0.0;

    // Sound control boolean array variable
    private boolean[] shouldDrawNewFish = new boolean[]{true, true, true, true, true};

    private boolean isFloatingBottom = true;

    private float initialStaticBottomDepth = -1;

    /**
     * Gate for onDrawFrame. It is set by onSurfaceChanged and getLastScreenshoot and cleared at
     * the start of each drawn frame, so each set yields exactly one frame of work. Frames that
     * find it false draw and clear nothing.
     */
    public boolean allowScreenUpdate = false;
    /**
     * One-shot request. onDrawFrame reads the finished frame into cacheScreenshot and then clears
     * this flag.
     */
    public boolean screenshot = false;

    /**
     * Vertical zoom of the 2D views and the base scale of the bottom map. Shallow-water mode
     * starts it at 2.
     */
    public float scaleY = 1f;

    /**
     * Z translation, used only when building the bottom-mapping model matrix.
     */
    private float positionZ = -1.6f;
    /**
     * Vertical pan of the 2D views, applied as a translation of -positionY after scaling.
     * setTranslateFactor keeps it within 1 - scaleY .. scaleY - 1.
     */
    private float positionY = 0.0f;

    private float positionX = 0.0f;

    /**
     * Spin about the Y axis in degrees, used only for the bottom map.
     */
    public float rotationAlongY = 0.0f;
    /**
     * Tilt about the X axis in degrees. setRotationFactor keeps it in 0..40, while the
     * bottom-contour path overwrites it with 10 or 50 on every matrix rebuild.
     */
    public float rotationAlongX = 40.0f;

    /**
     * Pan of the bottom map in model units. setTranslateFactor accumulates and clamps it relative
     * to the scale.
     */
    public float translationY = 0.2f;
    public float translationX = 0.0f;

    /**
     * Camera at z = 1 looking at the origin with +Y up. It is set in onSurfaceChanged and
     * resetViewMatrix.
     */
    private final float[] mViewMatrix = new float[16];
    /**
     * Scale, translation and rotation parts of the model matrix. They are reset to identity on
     * every rebuild so transforms never accumulate across frames.
     */
    private final float[] mScaleMatrix = new float[16];
    private final float[] mTranslateMatrix = new float[16];
    private final float[] mRotationMatrix = new float[16];
    /**
     * Model matrix composed from the three parts above, in an order that depends on the mode (see
     * updateMvpMatrix).
     */
    private final float[] mModelMatrix = new float[16];
    /**
     * Shared projection. onSurfaceChanged sets an orthographic ±1 box, flasher and directional
     * frames replace it with an aspect-correct orthographic box, and the 3D modes replace it with
     * a perspective projection.
     */
    private final float[] mProjectionMatrix = new float[16];
    /**
     * Scratch product of two model parts, kept as a field to avoid allocating during drawing.
     */
    private final float[] mTSMatrix = new float[16];
    /**
     * View times model. It is passed to the 3D helpers as the model-view matrix for lighting.
     */
    private final float[] mVTSMatrix = new float[16];
    /**
     * Projection times view times model, used by most draw calls.
     */
    private final float[] mMVPMatrix = new float[16];
    /**
     * Projection times view only, computed in onSurfaceChanged. Pan, zoom and tilt never touch it,
     * so items drawn with it, such as the contour background and the colour legend, stay fixed on
     * screen.
     */
    private final float[] mBackgroundStaticMatrix = new float[16];

    /**
     * Places the light for the 3D modes. The origin in mLightPosInModelSpace is moved by this
     * matrix into world space and then by the view matrix into eye space, and the result is handed
     * to the 3D helpers.
     */
    private final float[] mLightModelMatrix = new float[16];
    private final float[] mLightPosInModelSpace = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
    private final float[] mLightPosInWorldSpace = new float[4];
    private final float[] mLightPosInEyeSpace = new float[4];

    /**
     * Full-screen background quad textured with fishBackgroundBitmap.
     */
    private ScanPanelV3BackgroundDraw backgroundDraw;

    /**
     * Float strides: x, y, z per position vertex and r, g, b, a per colour vertex in the fish view
     * and flasher arrays.
     */
    private static final int COORDS_PER_POSITION_VERTEX = 3;
    private static final int COORDS_PER_COLOR_VERTEX = 4;

    /**
     * Mode flags. onDrawFrame tests them in a fixed order, so when several are true only the first
     * one in that order is drawn.
     */
    public boolean isIceFishingOn;
    public boolean isDirectionalOn;
    public boolean isBathymetricMapOn;
    public boolean isFishViewOn;
    public boolean isRawDataOn;
    public boolean isBottomMappingOn;
    public boolean isBottomContourOn;

    // Fish View, Raw Data Variable
    private int colorArraySize;
    /**
     * Output buffer of convertColorIntToRGB, returned to the caller and kept between calls.
     */
    private float[] colorRGBArray;
    private float[] bottomContourMapColorVertices;

    private ScanPanelV3SinglePingDataDraw singlePingDataDraw;
    private ScanPanelV3FishViewPingDataDraw fishViewPingDataDraw;

    // Small internal Depth marker
    private int markerPosition;

    // Fish View variable
    private float fishViewDepthPositionPercentageV2;

    // Fish View for Fish weed var
    public int markerValue;
    /**
     * Static so the static asset loader can use it. Each constructor overwrites it, and before any
     * renderer is built loadFromAssetsFile hits an exception and returns null.
     */
    private static Resources mResources;
    /**
     * Per-frame counts of fish and weed quads built by the 3D paths. They are static, so all
     * renderer instances share them, and they are reset to 0 at the end of each contour frame.
     */
    private static int numOfFishes = 0;
    private static int numOfWeeds = 0;

    private ScanPanelV3WeedDraw weedDraw;
    private ScanPanelV3FishDraw fishDraw;

    /**
     * Up to 20000 fish quads for the contour view, four xyz corners each (12 floats). They are
     * rebuilt on live frames and replayed unchanged while drawing is stopped.
     */
    private float[][] positionVertexCoordsForSingleFish;
    /**
     * Depth in metres of each quad in positionVertexCoordsForSingleFish, at the same index.
     * fishDraw uses it to pick the fish bitmap.
     */
    private float[] fishDepthArraysToDraw;

    /**
     * Transducer index shown as selected in the directional view.
     */
    private int currentDirection = 0;
    /**
     * Set when the direction changes. It makes the fish and scan loops stop early, and
     * setupForDirectionalView clears it.
     */
    private boolean isDirectionChanged = false;

    /**
     * Samples per ping column. onDrawFrame sets it to 1000 before each 2D setup, and the 2D vertex
     * buffers are sized from it.
     */
    private int data_points_per_column;
    private int positionArraySize;

    /**
     * Long screen side over short side, times MAPPING_RANGE. For 1080 x 2340 portrait it is 2340 /
     * 1080 * 0.75 = 1.625, the half-height of the flasher and directional orthographic box. The 3D
     * perspective projections also use it as their aspect ratio.
     */
    private float ratio;

    /**
     * Surface size in pixels from onSurfaceChanged. It converts pixel sizes of fish, weeds and
     * pans into GL units.
     */
    private int viewWidth;
    private int viewHeight;

    Paint progressPaint;

    // For Thread Control
    private boolean isUpdating;

    // Ice Fishing Variable
    private ScanPanelV3FlasherLayoutDraw scanPanelV3FlasherLayoutDraw;
    private ScanPanelV3FlasherDataDraw flasherDataDraw;
    /**
     * Range index and unit system the flasher ruler texture was last built for. Each flasher frame
     * compares them with AppInstanceData to rebuild the ruler only when they change.
     */
    private int currentRangeIndex;
    private boolean isMetric;

    /**
     * Built only in onSurfaceCreated when ice fishing is on. The flasher branch of onDrawFrame
     * uses it without a null check.
     */
    private ScanPanelV3FlasherRulerDraw flasherRulerDraw;

    //Directional ShotGun Variable
    private ScanPanelV3DirectionalViewFishDepthTextDraw directionalViewFishDepthTextDraw;
    /**
     * Directional background and texture atlas bitmaps. releaseGlobalMemory recycles them.
     */
    private Bitmap directionalBackgroundBitmap;
    private ScanPanelV3DirectionalViewBackgroundDraw directionalBackgroundDraw;

    private Bitmap directionalTextureAtlasBitmap;
    private ScanPanelV3DirectionalViewDraw directionalViewDraw;

    /**
     * Case code per direction for the atlas. 0 means selected with no fish, 1 selected with a
     * fish, 2 not selected (or no data) with no fish, and 3 not selected with a fish, where
     * selected means the current direction while one transducer runs.
     */
    private int[] directionalViewCasesArray = new int[5];
    /**
     * Depth label per direction. 0 means nothing to show. With more than one transducer running, a
     * direction without a fish falls back to its bottom depth.
     */
    private float[] fishPositionDepthInMeters = new float[5];

    //Trolling Mode Variable
    public int colorIndex = 2;
    /**
     * Show the distance rulers on the bottom map.
     */
    public boolean shouldShowDistanceGrid = true;
    /**
     * Decoded images owned by this renderer. releaseGlobalMemory recycles each one that is
     * non-null and drops the reference.
     */
    private Bitmap mappingWeedBitmap;
    private Bitmap fishBitmap;
    private Bitmap fishBackgroundBitmap;
    private Bitmap[] weedBitmap;
    /**
     * Filled on the GL thread by cacheScreenshot and taken, then cleared, by getLastScreenshoot on
     * the calling thread.
     */
    private Bitmap cacheScreenshot; //screenshot
    /**
     * Show the height grid on the bottom map. It also doubles the zoom-out factor applied when the
     * highest point rises above y 0.4.
     */
    public boolean shouldShowDepthGrid = false;
    /**
     * Fish and weed counts from the last contour rebuild. Stopped frames draw these because the
     * static counters are reset after every frame.
     */
    private int currentNumOfWeeds = 0;
    private int currentNumOfFishes = 0;
    public int tiltingIndex = 2;
    /**
     * Side-view index passed to every bottom-map ruler, grid and label helper.
     */
    public int bottomMappingSideViewIndex = 0;

    // Trolling Mode Variable v2
    private ScanPanelV3DBottomTrollingViewDraw trollingViewDraw;
    /**
     * Draws the skirt under the front edge of the contour surface from
     * allTheOtherEndsPositionArray.
     */
    private ScanPanelV3DBottomTrollingViewBottomDraw trollingViewBottomDraw;
    private int numOfPingToEstimateTrend = 3;

    // Bottom Contour
    private ScanPanelV3DBottomContourMapDraw bottomMappingViewDraw;
    /**
     * Helpers for the paged bottom map: surface, skirt, weeds, rulers, height grid, their text,
     * and the colour legend. They are built in onSurfaceCreated only when bottom mapping is on.
     */
    private ScanPanelV3DBottomContourMapBottomDraw bottomMappingBottomDraw;
    private ScanPanelV3DBottomWeedDraw bottomMappingWeedDraw; // Bottom Mapping
    private ScanPanelV3DBottomContourMapFrontRulerDraw bottomMappingFrontRulerDraw;
    private ScanPanelV3DBottomContourMapFrontRulerTextDraw bottomMappingFrontRulerTextDraw;
    private ScanPanelV3DBottomContourMapRulerLayoutDraw bottomMappingRulerLayoutDraw;
    private ScanPanelV3DBottomContourMapRulerTextDraw bottomMappingRulerTextDraw;
    private ScanPanelV3DBottomContourMapHeightGridDraw bottomMappingHeightGridDraw;
    private ScanPanelV3DBottomContourMapHeightGridTextDraw bottomMappingHeightGridTextDraw;
    private ScanPanelV3DBottomContourMapColorLegendDraw bottomContourMapColorLegendDraw;
    private ScanPanelV3DBottomContourMapColorLegendTextDraw bottomContourMapColorLegendTextDraw;

    /**
     * Shallowest and deepest positive depth of the current bottom-map page. It sets the vertical
     * scale and the legend text.
     */
    private float[] minMaxValue = new float[2];//index 0 min, index 1 max
    /**
     * GL y of the deepest depth on the map page. Depth maps to y = 1 - depth / maxDepthForContour,
     * so deeper means lower.
     */
    private float maxDepthCoord = 0.0f;
    /**
     * GL y of the shallowest depth on the page, which is the highest bottom point.
     */
    private float minDepthCoord = 0.0f; // min depth
    /**
     * Highest y reached by bottom or weed tops on the page. It drives bottomMappingZoomOutScale
     * and the height grid.
     */
    private float minDepthCoordWithWeed = 0.0f; // max height
    /**
     * Lowest y seen on the front row (index 0), the left band (1) and the right band (2). The
     * values start at 0 and are only ever lowered, so they keep the lowest y across redraws. They
     * place the rulers.
     */
    private float[] maxDepthCoordAtEdge = new float[3]; // max edgeDepth
    /**
     * Highest y in each height-grid band, recorded on the first row of every even band. A 200-row
     * map with gapRow 20 records rows 0, 40, 80, 120 and 160.
     */
    private float[] minDepthCoordWithWeedArray = new float[6]; //max height array
    /**
     * Subtracted from the bottom-map scale and, times 0.85, from its Y translation, so a taller
     * map is shrunk and lowered to stay in view.
     */
    private float bottomMappingZoomOutScale = 0.0f;
    private float bottomMappingZoomOutTranslate = 0.0f;
    private float previousCentreDepth = 0.0f;
    private float previousPreviousCentreDept = 0.0f;

    // Orientation Variable
    private boolean isLandscape = false;

    /**
     * Half-extent of the short screen axis in the flasher and directional orthographic boxes. It
     * is also the factor in ratio, which keeps those views undistorted.
     */
    private final float MAPPING_RANGE = 0.75f;

    /**
     * Requests a model-matrix rebuild on the next frame, and in bottom mapping also a full
     * geometry rebuild. updateMvpMatrix clears it.
     */
    public boolean isViewChanged = true;
    /**
     * Requests a model-matrix rebuild on the next frame without forcing a bottom-map geometry
     * rebuild. updateMvpMatrix clears it.
     */
    public boolean isViewTransformed = false;

    /**
     * Number of lists in sonarData. The bottom map reads one depth page from each.
     */
    private int numberOfTransducer = 1;

    // Bottom Contour Map Initialization

    public boolean shouldRedrawBottomMapping = true;

    /**
     * The 3D grids are 100 vertices across and at most 200 rows along the track, so each vertex
     * array holds 200 * 100 * 3 = 60000 floats. In the contour view each ping covers PING_WIDTH
     * rows, so 41 pings fill 40 * 5 = 200 rows.
     */
    private final int GRID_WIDTH = 100;
    private final int GRID_HEIGHT = 200;
    private final int PING_WIDTH = 5;
    /**
     * First history entry of the bottom-map page. bottomMappingShift moves it in steps of
     * GRID_HEIGHT.
     */
    private int bottomMappingStartIndex = 0;

    /**
     * Row clamp used by getPointCoordinates. It must equal GRID_HEIGHT for the clamp to stop at
     * the last grid row.
     */
    private final int BOTTOM_MAPPING_MAX_ROW = 200;
    /**
     * Size of the ping history list as last read by the paging loader. With several transducers
     * the last list read wins.
     */
    private int bottomMappingArraySize = 0;

    // Bottom Mapping pause and review
    boolean isStopDrawing = false;
    /**
     * One-shot request, while drawing is stopped, to rebuild the contour once from the history
     * snapshot at historyIndex and push its depths to the header.
     */
    boolean isHistorySearching = false;
    /**
     * One-shot request for the next contour frame to store the current ping arrays as the history
     * snapshot.
     */
    boolean shouldCaptureCurrentData = false;

    /**
     * Scroll offset in pings into the snapshot. It is 0 at the newest window and is clamped so the
     * window never starts before the first ping.
     */
    float historyIndex = 0f;
    /**
     * Length of the snapshot, taken as the shortest of the three lists at capture time.
     */
    private int currentHistorySize = 0;
    /**
     * Three ping arrays (centre, left, right) frozen for stop-and-review. clearContourHistoryData
     * drops them.
     */
    private SonarPingData[][] historySonarPingDataArray;

    /**
     * Row count from the last bottom-map rebuild, reused by redraw-only frames.
     */
    private int numOfRowToDrawForMapping = 0;
    /**
     * Depth labels in metres for the height grid: 5 odd bands times 3 sample columns = 15 entries.
     */
    private float[] heightGridInMeterArray;

    /**
     * Ruler drawn alongside the 2D views. The fish and scan setups hand it the current depth and
     * request its redraw.
     */
    private RulerPanel rulerPanel;
    /**
     * Only read by the constructor, to choose which flags to force.
     */
    private boolean isStaticView;

    /**
     * inScaled false makes BitmapFactory decode every texture at its stored pixel size instead of
     * scaling it for screen density.
     */
    private final BitmapFactory.Options options = new BitmapFactory.Options();

    /**
     * The arrays are stored by reference, so pings written into them elsewhere appear on the next
     * frame without another call. mResources is static and is replaced by each new renderer.
     */
    public ScanPanelV3GLRenderer(FindFishV2Activity activity, SonarData[] dataArray, SonarPingData[] array, RulerPanel panel, boolean isStaticView) {
        findFishActivity = activity;

        mResources = findFishActivity.getResources();

        sonarData = dataArray;
        numberOfTransducer = sonarData.length;
        lastSonarPingData = array;
        rulerPanel = panel;
        this.isStaticView = isStaticView;

        // Options are shared by every decodeResource call in this class.
        options.inScaled = false;


        // Handle according to layout mode
        if (isStaticView) {
            // A static view shows only a 2D view: raw data when ice fishing or bathymetric mapping
            // is on globally, otherwise the fish view. The 3D flags keep their default false.
            isIceFishingOn = false;
            isDirectionalOn = false;
            isBathymetricMapOn = false;

            if (AppInstanceData.isIceFishingOn || AppInstanceData.isBathymetricMapOn) {
                isFishViewOn = false;
                isRawDataOn = true;
            } else {
                isFishViewOn = true;
                isRawDataOn = false;
            }


        } else {
            // A live view mirrors the global mode flags as they stand at construction.
            // needUpdateFixView can later change the raw and fish flags.
            isFishViewOn = AppInstanceData.isFishViewOn;
            isRawDataOn = AppInstanceData.isRawDataOn;

            isIceFishingOn = AppInstanceData.isIceFishingOn;
            isDirectionalOn = AppInstanceData.isDirectionalOn;
            isBottomMappingOn = AppInstanceData.isBottomMappingOn;
            isBottomContourOn = AppInstanceData.isBottomContourOn;
            isBathymetricMapOn = AppInstanceData.isBathymetricMapOn;
        }

        // Shallow water doubles the vertical scale and pans by 1, which shows the top half. Model
        // y in -1..1 becomes -2..2 after scaling and -3..1 after the -1 shift, so only the
        // shallowest half lands in the -1..1 viewport. positionY 1 equals the upper clamp scaleY -
        // 1.
        if (AppInstanceData.isShallowWaterOn && (isDirectionalOn || isFishViewOn || isRawDataOn)) {
            scaleY = 2f;
            positionY = 1.0f;
        }

        // Snapshot used by the flasher branch of onDrawFrame to detect a range or unit change.
        currentRangeIndex = AppInstanceData.sonarRangeIndex;
        isMetric = AppInstanceData.isMetric;

        // Fraction of height left below the deepest point. The fish view divides the marker by 0.9
        // to get the depth at y = -1, and the 3D views multiply the maximum depth by 0.9.
        fishViewDepthPositionPercentageV2 = 0.1f;

    }

    /**
     * Clears the frame and recycles every decoded bitmap. It issues GL calls, so it needs the GL
     * context current on the calling thread. After it runs, the fish view skips weeds because
     * weedBitmap is null.
     */
    void releaseGlobalMemory() {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (directionalBackgroundBitmap != null) {
            directionalBackgroundBitmap.recycle();
            directionalBackgroundBitmap = null;
        }

        if (directionalTextureAtlasBitmap != null) {
            directionalTextureAtlasBitmap.recycle();
            directionalTextureAtlasBitmap = null;
        }

        if (mappingWeedBitmap != null) {
            mappingWeedBitmap.recycle();
            mappingWeedBitmap = null;
        }

        if (fishBitmap != null) {
            fishBitmap.recycle();
            fishBitmap = null;
        }

        // Each weed bitmap is recycled individually, and null slots are skipped.
        if (weedBitmap != null) {
            for (Bitmap thisBitmap : weedBitmap) {
                if (thisBitmap != null)
                    thisBitmap.recycle();
            }
            weedBitmap = null;
        }

        if (fishBackgroundBitmap != null) {
            fishBackgroundBitmap.recycle();
            fishBackgroundBitmap = null;
        }

        if (cacheScreenshot != null) {
            cacheScreenshot.recycle();
            cacheScreenshot = null;
        }
    }

    /**
     * Runs on the GL thread for every frame the surface renders. Work happens only when an update
     * was requested, and one mode branch is drawn.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Every mode indexes sonarData, so there is nothing to draw without at least one list.
        if (sonarData == null || sonarData.length == 0)
            return;

        // The request is consumed immediately, so a request made while this frame draws causes one
        // more frame.
        if (allowScreenUpdate) {

            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // Marks that a frame is being drawn. It is cleared again at the end of onDrawFrame.
            isUpdating = true;
            allowScreenUpdate = false;

            // The model matrix is rebuilt only on a view change or transform. Other frames reuse
            // mMVPMatrix as it is, except where a branch below overwrites it.
            updateMvpMatrix(isViewChanged || isViewTransformed);


            // Order of precedence: fish view, raw data, ice fishing, directional, bottom mapping,
            // bottom contour.
            if (isFishViewOn) {
                // The background uses the zoomed and panned MVP, so it moves with the pings.
                backgroundDraw.draw(mMVPMatrix);

                data_points_per_column = 1000;
                // currentTransducer picks which list to draw and must be a valid index into
                // sonarData.
                setupForFish(sonarData[findFishActivity.currentTransducer]);
            } else if (isRawDataOn) {
                data_points_per_column = 1000;

                setupForScan(sonarData[findFishActivity.currentTransducer]);
            } else if (isIceFishingOn) {
                // Orthographic box with the short axis at ±0.75 and the long axis at ±ratio. On
                // 1080 x 2340 portrait that is x ±0.75 and y ±1.625, whose ratio 0.75 / 1.625
                // equals 1080 / 2340, so shapes are not stretched.
                if (isLandscape) Matrix.orthoM(mProjectionMatrix, 0, -ratio, ratio, -MAPPING_RANGE, MAPPING_RANGE, 0.0f, 10.0f);
                else Matrix.orthoM(mProjectionMatrix, 0, -MAPPING_RANGE, MAPPING_RANGE, -ratio, ratio, 0.0f, 10.0f);

                // Projection times view with no model matrix, so pan, zoom and tilt do not affect
                // the flasher.
                Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

                // Created here too, in case the surface was created before ice fishing was
                // switched on.
                if (scanPanelV3FlasherLayoutDraw == null) {
                    scanPanelV3FlasherLayoutDraw = new ScanPanelV3FlasherLayoutDraw();
                }

                scanPanelV3FlasherLayoutDraw.draw(mMVPMatrix);

                // Demo mode rebuilds the ruler texture for index 1 on every frame. Otherwise the
                // texture is rebuilt only when the range index or the unit system has changed
                // since the last build.
                if (findFishActivity.isDemoMode) {
                    flasherRulerDraw.updateRulerTexture(1);
                } else if (currentRangeIndex != AppInstanceData.sonarRangeIndex || isMetric != AppInstanceData.isMetric) {
                    currentRangeIndex = AppInstanceData.sonarRangeIndex;
                    isMetric = AppInstanceData.isMetric;
                    flasherRulerDraw.updateRulerTexture(currentRangeIndex);
                }

                // flasherRulerDraw exists only if ice fishing was on when the surface was created.
                flasherRulerDraw.draw(mMVPMatrix);

                data_points_per_column = 1000;

                setupForFlasher();

            } else if (isDirectionalOn) {
                // Same aspect-correct orthographic box as the flasher, again without the model
                // matrix.
                if (isLandscape) Matrix.orthoM(mProjectionMatrix, 0, -ratio, ratio, -MAPPING_RANGE, MAPPING_RANGE, 0.0f, 10.0f);
                else Matrix.orthoM(mProjectionMatrix, 0, -MAPPING_RANGE, MAPPING_RANGE, -ratio, ratio, 0.0f, 10.0f);

                Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

                // Passing the field itself never changes anything, because the method acts only
                // when the index differs from currentDirection.
                changeDirectionForDirectionalView(currentDirection);

                setupForDirectionalView();
            } else if (isBottomMappingOn) {
                // A view change here forces a full geometry rebuild. Without one,
                // setupForBottomMapping only redraws what its helpers already hold.
                if (isViewChanged) {
                    shouldRedrawBottomMapping = true;
                    isViewChanged = false;
                }

                setupForBottomMapping();
            } else if (isBottomContourOn) { // New Bottom Mapping (3D Mapping)
                // Setup Background
                backgroundDraw.draw(mBackgroundStaticMatrix);
                // The background was drawn with the static matrix just before this, so it stays
                // flat while the contour surface is tilted in perspective.
                setupFor3dBottomContour();
            }

            // The read happens after every draw call of this frame, so the screenshot holds the
            // complete image.
            if (screenshot) {
                cacheScreenshot();
                screenshot = false;
            }
        }
        // Also reached on frames that drew nothing.
        isUpdating = false;
    }

    /**
     * Rebuilds the scale, translation and rotation matrices for the current global mode and then
     * the model and MVP matrices. It does nothing when isTransformed is false. The branches test
     * AppInstanceData flags rather than this renderer's copies.
     */
    private void updateMvpMatrix(boolean isTransformed) {
        //Set the model matrix to the identity matrix
        if (isTransformed) {
            // Start from identity so the transforms of earlier frames do not build up.
            Matrix.setIdentityM(mScaleMatrix, 0);
            Matrix.setIdentityM(mTranslateMatrix, 0);
            Matrix.setIdentityM(mRotationMatrix, 0);

            // The fish view uses no zoom or pan.
            if (AppInstanceData.isFishViewOn) { // fish view
                Matrix.scaleM(mScaleMatrix, 0, 1f, 1f, 1f);
                Matrix.translateM(mTranslateMatrix, 0, 0, 0, 0f);
            } else if (AppInstanceData.isBottomMappingOn) {

                // Handle adjustment for landscape portrait mode, including the zoom out scale.
                if (findFishActivity.isLandscape) {
                    // Landscape uses a base scale of 0.8 and portrait 0.6, and both subtract the
                    // zoom-out. With scaleY 1 and zoom-out 0.1, landscape scales by 0.7 and moves
                    // Y to 0.2 - 0.085 = 0.115.
                    Matrix.scaleM(mScaleMatrix, 0, scaleY * 0.8f - bottomMappingZoomOutScale, scaleY * 0.8f - bottomMappingZoomOutScale, scaleY * 0.8f - bottomMappingZoomOutScale);
                    Matrix.translateM(mTranslateMatrix, 0, translationX, translationY - bottomMappingZoomOutScale * 0.85f, positionZ);
                } else {
                    // Portrait also lowers the map by a further 0.15.
                    Matrix.scaleM(mScaleMatrix, 0, scaleY * 0.6f - bottomMappingZoomOutScale, scaleY * 0.6f - bottomMappingZoomOutScale, scaleY * 0.6f - bottomMappingZoomOutScale);
                    Matrix.translateM(mTranslateMatrix, 0, translationX, translationY - 0.15f - bottomMappingZoomOutScale * 0.85f, positionZ);
                }

                // Tilt about X first, then spin about Y, both in degrees.
                Matrix.rotateM(mRotationMatrix, 0, rotationAlongX, 1, 0, 0);
                Matrix.rotateM(mRotationMatrix, 0, rotationAlongY, 0, 1, 0);

                // Raises the light and moves it toward the viewer as the map zooms out. With
                // scaleY 1 and zoom-out 0.1 it sits at y = 0.5 + 2.4 * 0.1 = 0.74 and z = 0.24.
                // Only the view matrix takes it to eye space, so model transforms do not move it.
                Matrix.setIdentityM(mLightModelMatrix, 0);
                Matrix.translateM(mLightModelMatrix, 0, 0.0f, 0.5f + scaleY * 0.8f * 3f * bottomMappingZoomOutScale, 0.0f + scaleY * 0.8f * 3f * bottomMappingZoomOutScale);
                Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mLightPosInModelSpace, 0);
                Matrix.multiplyMV(mLightPosInEyeSpace, 0, mViewMatrix, 0, mLightPosInWorldSpace, 0);

                // 45° vertical field of view, near plane 1 and far plane 50.
                Matrix.perspectiveM(mProjectionMatrix, 0, 45.0f, ratio, 1, 50);

            } else if (AppInstanceData.isBottomContourOn) { // New Bottom Mapping (3D Mapping)
                // The contour view uses fixed scale, position and tilt per orientation.
                // rotationAlongX is overwritten here, so a tilt from setRotationFactor does not
                // last in this mode.
                if (findFishActivity.isLandscape) {
                    Matrix.scaleM(mScaleMatrix, 0, 1f, 1f, 5f);
                    Matrix.translateM(mTranslateMatrix, 0, 0, -0.5f, -1.1f);
                    rotationAlongX = 10.0f;
                } else {
                    Matrix.scaleM(mScaleMatrix, 0, 0.8f, 0.8f, 1f);
                    Matrix.translateM(mTranslateMatrix, 0, 0, -1f, -1f);
                    rotationAlongX = 50.0f;
                }

                Matrix.rotateM(mRotationMatrix, 0, rotationAlongX, 1, 0, 0);

                // Light fixed at y 0.5 in world space for the contour.
                Matrix.setIdentityM(mLightModelMatrix, 0);
                Matrix.translateM(mLightModelMatrix, 0, 0.0f, 0.5f, 0.0f);
                Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mLightPosInModelSpace, 0);
                Matrix.multiplyMV(mLightPosInEyeSpace, 0, mViewMatrix, 0, mLightPosInWorldSpace, 0);

                // The far plane is 10 here, against 50 for the bottom map.
                Matrix.perspectiveM(mProjectionMatrix, 0, 45.0f, ratio, 1, 10);
            } else {
                // Directional or bathymetric mode with the fish view uses identity. The other 2D
                // views zoom vertically by scaleY and pan by -positionY.
                if ((AppInstanceData.isDirectionalOn || AppInstanceData.isBathymetricMapOn) && isFishViewOn) {
                    Matrix.scaleM(mScaleMatrix, 0, 1f, 1f, 1f);
                    Matrix.translateM(mTranslateMatrix, 0, 0, 0, 0f);
                } else {
                    Matrix.scaleM(mScaleMatrix, 0, 1f, scaleY, 1f);
                    Matrix.translateM(mTranslateMatrix, 0, 0, -positionY, 0f);
                }
            }

            // multiplyMM(r, a, b) stores a * b, so b acts on a vertex first. The bottom map is S *
            // T * R: rotate, then translate, then scale, and the scale also shrinks the
            // translation.
            if (AppInstanceData.isBottomMappingOn) {
                // Operation order for Top-down View
                Matrix.multiplyMM(mTSMatrix, 0, mTranslateMatrix, 0, mRotationMatrix, 0);

                Matrix.multiplyMM(mModelMatrix, 0, mScaleMatrix, 0, mTSMatrix, 0);
            } else if (AppInstanceData.isBottomContourOn) { // New Bottom Mapping (3D Mapping)
                // Operation order for top-down view
                Matrix.multiplyMM(mTSMatrix, 0, mScaleMatrix, 0, mTranslateMatrix, 0);

                // Contour: R * S * T translates, then scales, then tilts.
                Matrix.multiplyMM(mModelMatrix, 0, mRotationMatrix, 0, mTSMatrix, 0);
            } else { // Operation order for default FishView Layout
                // 2D views: R * T * S scales, then pans. R is identity on these paths.
                Matrix.multiplyMM(mTSMatrix, 0, mTranslateMatrix, 0, mScaleMatrix, 0);
                Matrix.multiplyMM(mModelMatrix, 0, mRotationMatrix, 0, mTSMatrix, 0);
            }

            // Recomputes the view-model and MVP matrices from the new model matrix.
            calculateModelViewProjectionMatrix();

            // Both requests are served by this rebuild.
            isViewChanged = false;
            isViewTransformed = false;
        }
    }

    /**
     * Keeps view times model separately because the 3D helpers need it for lighting, then forms
     * projection times that product for drawing.
     */
    private void calculateModelViewProjectionMatrix() {
        Matrix.multiplyMM(mVTSMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        // Multiply Projection and Model view Matrix together and store result in ModelViewProjection
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mVTSMatrix, 0);
    }

    /**
     * Called by GLSurfaceView after creation and on every resize. It records the size, derives
     * ratio and isLandscape, and resets the camera and default projection.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        viewWidth = width;
        viewHeight = height;

        // ratio is always long side over short side. 2340 x 1080 landscape gives 2340 / 1080 *
        // 0.75 = 1.625 as the horizontal half-extent.
        if (viewWidth > viewHeight) {
            isLandscape = true;
            ratio = (float) width / height * MAPPING_RANGE;
        } else {
            isLandscape = false;
            ratio = (float) height / width * MAPPING_RANGE;
        }

        // Set up ViewMatrix with camera eye position and target.
        Matrix.setLookAtM(mViewMatrix, 0, 0, 0, 1, 0, 0, 0, 0f, 1f, 0f);

        // With the eye at z = 1, near 0 and far 50 keep everything from world z 1 down to -49
        // visible. That covers both the fish and weed quads at z 0.5 and the ping columns at z 0.
        Matrix.orthoM(mProjectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, 0.0f, 50.0f);//left,right,bottom,top,near,far

        // Must set Matrix for static Background
        Matrix.multiplyMM(mBackgroundStaticMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

        // Forces one frame at the new size.
        allowScreenUpdate = true;
    }

    /**
     * Sets GL state and decodes textures once per GL context. Draw helpers are built only for
     * modes whose global flag is on at this moment.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Clear to opaque black and reset depth to the far value 1.
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClearDepthf(1.0f);

        // LEQUAL lets a later draw at the same depth pass, so of the many quads drawn at the same
        // z the last one drawn is shown.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);

        //enable transparent
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending. The flasher depends on it to hide samples whose alpha is set to
        // 0.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glFrontFace(GLES20.GL_CCW); //Counter-clockwise is set as forward

        // Fish view and bathymetric mode use the underwater image. Every other mode uses the sonar
        // image.
        if (isFishViewOn || AppInstanceData.isBathymetricMapOn) {
            fishBackgroundBitmap = BitmapFactory.decodeResource(mResources, R.drawable.underwater_background, options);
        } else {
            fishBackgroundBitmap = BitmapFactory.decodeResource(mResources, R.drawable.sonar_background, options);
        }
        backgroundDraw = new ScanPanelV3BackgroundDraw(fishBackgroundBitmap);

        // The 2D ping and weed helpers are skipped in both 3D modes. setupForScan creates its
        // helper lazily in case.
        if (!(AppInstanceData.isBottomMappingOn || AppInstanceData.isBottomContourOn)) {
            singlePingDataDraw = new ScanPanelV3SinglePingDataDraw();
            fishViewPingDataDraw = new ScanPanelV3FishViewPingDataDraw();

            decodeAllWeedBitmaps();
            weedDraw = new ScanPanelV3WeedDraw();
        }

        // All modes!
        fishBitmap = BitmapFactory.decodeResource(mResources, R.drawable.fish_image_new, options);
        // The fish helper exists in every mode because the fish, contour and other views all draw
        // fish.
        fishDraw = new ScanPanelV3FishDraw(fishBitmap);

        //Ice Fishing
        if (AppInstanceData.isIceFishingOn) {
            // Flasher layout, data and ruler helpers for ice fishing.
            scanPanelV3FlasherLayoutDraw = new ScanPanelV3FlasherLayoutDraw();
            flasherDataDraw = new ScanPanelV3FlasherDataDraw();

            // Demo mode starts the ruler at index 0, and the first flasher frame switches it to
            // index 1.
            if (findFishActivity.isDemoMode) {
                flasherRulerDraw = new ScanPanelV3FlasherRulerDraw(0);
            } else {
                flasherRulerDraw = new ScanPanelV3FlasherRulerDraw(currentRangeIndex);
            }
        }

        // Directional Shotgun
        if (AppInstanceData.isDirectionalOn) {
            // Directional view: depth text, background and texture atlas.
            directionalViewFishDepthTextDraw = new ScanPanelV3DirectionalViewFishDepthTextDraw();

            directionalBackgroundBitmap = BitmapFactory.decodeResource(findFishActivity.getResources(), R.drawable.directional_background, options);
            directionalBackgroundDraw = new ScanPanelV3DirectionalViewBackgroundDraw(directionalBackgroundBitmap);

            directionalTextureAtlasBitmap = BitmapFactory.decodeResource(findFishActivity.getResources(), R.drawable.directional_texture_atlas, options);
            directionalViewDraw = new ScanPanelV3DirectionalViewDraw(directionalTextureAtlasBitmap);
        }

        // Bottom Mapping
        if (AppInstanceData.isBottomMappingOn) {
            // Colour index 2 selects a palette in the map helper and turns on the colour legend in
            // setupForBottomMapping.
            colorIndex = 2;

            mappingWeedBitmap = BitmapFactory.decodeResource(findFishActivity.getResources(), R.drawable.weed01, options);

            // Grid-sized helpers for the paged bottom map, sharing GRID_WIDTH by GRID_HEIGHT with
            // the vertex arrays.
            bottomMappingViewDraw = new ScanPanelV3DBottomContourMapDraw(GRID_WIDTH, GRID_HEIGHT);
            bottomMappingWeedDraw = new ScanPanelV3DBottomWeedDraw(GRID_WIDTH, GRID_HEIGHT, mappingWeedBitmap);
            bottomMappingBottomDraw = new ScanPanelV3DBottomContourMapBottomDraw(GRID_WIDTH, GRID_HEIGHT);
            bottomMappingRulerLayoutDraw = new ScanPanelV3DBottomContourMapRulerLayoutDraw();
            bottomMappingRulerTextDraw = new ScanPanelV3DBottomContourMapRulerTextDraw();
            bottomMappingFrontRulerDraw = new ScanPanelV3DBottomContourMapFrontRulerDraw();
            bottomMappingFrontRulerTextDraw = new ScanPanelV3DBottomContourMapFrontRulerTextDraw();
            bottomMappingHeightGridDraw = new ScanPanelV3DBottomContourMapHeightGridDraw();
            bottomMappingHeightGridTextDraw = new ScanPanelV3DBottomContourMapHeightGridTextDraw();
            bottomContourMapColorLegendDraw = new ScanPanelV3DBottomContourMapColorLegendDraw();
            bottomContourMapColorLegendTextDraw = new ScanPanelV3DBottomContourMapColorLegendTextDraw();
        }

        if (AppInstanceData.isBottomContourOn) {
            // Colour index 0 for the contour view.
            colorIndex = 0;

            // Empty snapshot slots. A capture fills them on the first contour frame with
            // shouldCaptureCurrentData set.
            historySonarPingDataArray = new SonarPingData[3][];

            // Preallocated fish buffers. Every live contour rebuild allocates them again.
            positionVertexCoordsForSingleFish = new float[20000][12];
            fishDepthArraysToDraw = new float[20000];

            // Surface and skirt helpers for the contour. The contour reuses the bottom-map weed
            // helper type.
            trollingViewDraw = new ScanPanelV3DBottomTrollingViewDraw(GRID_WIDTH, GRID_HEIGHT);
            trollingViewBottomDraw = new ScanPanelV3DBottomTrollingViewBottomDraw(GRID_WIDTH);

            mappingWeedBitmap = BitmapFactory.decodeResource(mResources, R.drawable.weed01, options);
            bottomMappingWeedDraw = new ScanPanelV3DBottomWeedDraw(GRID_WIDTH, GRID_HEIGHT, mappingWeedBitmap);
        }
    }

    /**
     * Restores the camera of onSurfaceChanged. mMVPMatrix is unchanged until the next rebuild.
     */
    public void resetViewMatrix() {
        Matrix.setLookAtM(mViewMatrix, 0, 0, 0, 1, 0, 0, 0, 0f, 1f, 0f);
    }

    /**
     * Stores new raw-data and fish-view flags and returns true only if the raw-data flag changed,
     * which also sets the field isViewChanged. A change of the fish-view flag alone does not
     * request a rebuild.
     */
    public boolean needUpdateFixView(boolean rawData, boolean fishView) {
        // This local shadows the field of the same name and only becomes the return value.
        boolean isViewChanged = false;

        if (isRawDataOn != rawData) {
            this.isViewChanged = true;
            isViewChanged = true;
        }

        isRawDataOn = rawData;
        isFishViewOn = fishView;

        return isViewChanged;
    }


    /**
     * Six weed textures. setupForFish uses a ping's weedType as the index, so types 0 to 5 draw
     * and others are skipped.
     */
    private void decodeAllWeedBitmaps() {

        weedBitmap = new Bitmap[6];

        weedBitmap[0] = BitmapFactory.decodeResource(mResources, R.drawable.grassimage_03, options);
        weedBitmap[1] = BitmapFactory.decodeResource(mResources, R.drawable.grassimage_06, options);
        weedBitmap[2] = BitmapFactory.decodeResource(mResources, R.drawable.grassimage_10, options);
        weedBitmap[3] = BitmapFactory.decodeResource(mResources, R.drawable.grassimage_11, options);
        weedBitmap[4] = BitmapFactory.decodeResource(mResources, R.drawable.grassimage_12, options);
        weedBitmap[5] = BitmapFactory.decodeResource(mResources, R.drawable.grassimage_15, options);

    }

    /**
     * Reads the current frame and stores it in cacheScreenshot as an RGB_565 bitmap, right way up
     * and with Android colour order.
     */
    private void cacheScreenshot() {
        try {
            // Four bytes per pixel for GL_RGBA with unsigned bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4);
            buffer.order(ByteOrder.nativeOrder());
            // GL returns rows from the bottom of the surface upward.
            GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            int pixelsBuffer[] = new int[viewWidth * viewHeight];
            // Packs each pixel's four bytes into one int in native byte order.
            buffer.asIntBuffer().get(pixelsBuffer);
            Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
            // Starting at the last row with a negative stride writes GL's bottom row as the
            // bitmap's top row, so the image is flipped upright.
            bitmap.setPixels(pixelsBuffer, (viewWidth * viewHeight) - viewWidth, -viewWidth, 0, 0, viewWidth, viewHeight);
            // Pulls the 16-bit RGB_565 pixels back out for a channel swap.
            short sBuffer[] = new short[viewWidth * viewHeight];
            ShortBuffer sb = ShortBuffer.wrap(sBuffer);
            bitmap.copyPixelsToBuffer(sb);
            //Making created bitmap (from OpenGL points) compatible with Android bitmap
            for (int i = 0; i < viewWidth * viewHeight; ++i) {
                short v = sBuffer[i];
                // Swaps the 5-bit fields at bits 0–4 and 11–15, exchanging red and blue while
                // green in bits 5–10 stays put. On little-endian devices the RGBA bytes read as
                // ints have red and blue in each other's ARGB positions, and this undoes that.
                sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
            }
            ((Buffer) sb).rewind();
            // The rewind resets the buffer position so the copy back starts at the first pixel.
            bitmap.copyPixelsFromBuffer(sb);
            cacheScreenshot = bitmap;
        } catch (OutOfMemoryError mem) {
            mem.printStackTrace();
        }
    }

    /**
     * Convert Color Int to color RGB for use in opengl es
     */
    private float[] convertColorIntToRGB(int[] pixels) {

        // A null argument leaves colorRGBArray unchanged and returns it, which is null if nothing
        // was ever converted.
        if (pixels != null) {
            colorRGBArray = new float[3 * pixels.length];

            for (int i = 0; i < pixels.length; i++) {

                colorRGBArray[COORDS_PER_COLOR_VERTEX * i] = Color.red(pixels[i]) / 255f;
                colorRGBArray[COORDS_PER_COLOR_VERTEX * i + 1] = Color.green(pixels[i]) / 255f;
                colorRGBArray[COORDS_PER_COLOR_VERTEX * i + 2] = Color.blue(pixels[i]) / 255f;
            }
        }

        return colorRGBArray;
    }

    /**
     * Returns the text of assets/OpenGL/fname as UTF-8 with CRLF line ends turned into LF, or null
     * when anything throws, for example a missing file or mResources not yet set.
     */
    public static String loadFromAssetsFile(String fname) {
        String result = null;
        try {
            InputStream is = mResources.getAssets().open("OpenGL/" + fname);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int ch;
            // Copies one byte at a time until read returns -1 at end of stream.
            while ((ch = is.read()) != -1) {
                baos.write(ch);
            }
            byte[] buff = baos.toByteArray();
            baos.close();
            is.close();
            result = new String(buff, StandardCharsets.UTF_8);
            // The pattern is a regex, so it matches the two-character CR LF sequence.
            result = result.replaceAll("\\r\\n", "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Creates and compiles a shader and returns its handle. It returns 0 if GL cannot create the
     * shader or the compile fails, and a failed shader is deleted first, so callers must treat 0
     * as failure. No compile log is read.
     */
    public static int loadShaderToOpenGL(int type, String shaderCode) {
		/*type - must be GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER
        shaderCode - read from file in asset folder
        		.vert file is vertex shader
        		.frag file is fragment shader
		*/
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode); //add the source code to the shader and compile it
            GLES20.glCompileShader(shader);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // Status 0 means compilation failed.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Links the two shaders into a new program and returns its handle, or 0 when the program
     * cannot be created or the link fails. A failed program is deleted. The shaders stay attached
     * and are not deleted here.
     */
    public static int createProgramAndLinked(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram(); // create empty OpenGL ES Program
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader); // add the vertex shader to program
            GLES20.glAttachShader(program, fragmentShader); // add the fragment shader to program
            GLES20.glLinkProgram(program); // creates OpenGL ES program executables

        } else {
            return 0;
        }

        final int[] linkStatus = new int[1];
        // A link status of 0 means the link failed.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        if (linkStatus[0] == 0) {
            GLES20.glDeleteProgram(program);
            return 0;
        }

        return program;
    }

    /**
     * Builds and draws the live 3D bottom contour from the three transducers' ping lists. It uses
     * the newest up to 41 pings, each spread over 5 rows and eased from ping to ping, with
     * depth-band colours, normals, weed quads and at most one fish per ping and band. When drawing
     * is stopped it draws a window from the history snapshot chosen by historyIndex, and it
     * rebuilds geometry only when isHistorySearching is set. Otherwise it redraws what the helpers
     * already hold.
     */
    private void setupFor3dBottomContour() {

        try {

            // Needs sonarData entries 0, 1 and 2: centre, left and right.
            SonarPingData[] sonarPingDatas0 = getSonarPingDataArray(sonarData[0]);
            SonarPingData[] sonarPingDatas1 = getSonarPingDataArray(sonarData[1]);
            SonarPingData[] sonarPingDatas2 = getSonarPingDataArray(sonarData[2]);

            // A null result means an empty list, and the whole frame is skipped with nothing
            // drawn.
            if (sonarPingDatas0 == null || sonarPingDatas1 == null || sonarPingDatas2 == null) {
                return;
            }

            int currentHistorySize0 = sonarPingDatas0.length;
            int currentHistorySize1 = sonarPingDatas1.length;
            int currentHistorySize2 = sonarPingDatas2.length;

            // The shortest list bounds every index used below.
            int currentHistorySize = Math.min(currentHistorySize1, Math.min(currentHistorySize0, currentHistorySize2));

            // Filled from the live arrays or replaced by the snapshot further down.
            SonarPingData[][] sonarPingDataArray = new SonarPingData[3][];

            // Capturing current array for future history data
            if (shouldCaptureCurrentData) {
                // Created here too, in case clearContourHistoryData dropped it.
                if (historySonarPingDataArray == null) {
                    historySonarPingDataArray = new SonarPingData[3][];
                }

                // Stores the arrays just copied. Later frames copy new arrays, so the snapshot
                // stays frozen.
                historySonarPingDataArray[0] = sonarPingDatas0;
                historySonarPingDataArray[1] = sonarPingDatas1;
                historySonarPingDataArray[2] = sonarPingDatas2;

                this.currentHistorySize = currentHistorySize;

                shouldCaptureCurrentData = false;
            }

            // At least two pings are needed for one row interval.
            if (currentHistorySize > 1) {

                int numOfElementToDraw;
                int startIndex;

                // Window of 41 pings, which gives 40 intervals. With 100 pings it starts at 59 and
                // covers 59..99.
                if (currentHistorySize > 41) {
                    numOfElementToDraw = 41;
                    startIndex = currentHistorySize - 40 - 1;
                } else {
                    numOfElementToDraw = currentHistorySize;
                    startIndex = 0;
                }

                // Add stopping and review function with history array
                if (isStopDrawing) {
                    // With no snapshot size yet, the live size is used.
                    if (this.currentHistorySize < 1) {
                        this.currentHistorySize = currentHistorySize;
                    }

                    // The window is 41 pings, or the whole snapshot if it is shorter.
                    numOfElementToDraw = 41;
                    if (this.currentHistorySize <= 41) {
                        numOfElementToDraw = this.currentHistorySize;
                    }

                    // historyIndex is kept within -(size - 41)..0 and moves the window back from
                    // the newest. With a size of 100, historyIndex -10 gives startIndex 100 - 41 -
                    // 10 = 49, and -70 is clamped to -59, which gives 0.
                    historyIndex = Math.max(-(this.currentHistorySize - 40 - 1), Math.min(historyIndex, 0f));
                    startIndex = Math.max(0, Math.min(this.currentHistorySize - 40 - 1 + (int) historyIndex, this.currentHistorySize - 40 - 1));
                }

                // One row interval fewer than pings, times 5 rows each. 41 pings give 40 * 5 = 200
                // rows, the full grid.
                int numOfRowToDraw = numOfElementToDraw - 1;

                // Each ping is spread over PING_WIDTH rows
                int dataArrayRowHeight = numOfRowToDraw * PING_WIDTH;

                // Full-grid buffers, always 60000 floats, whatever the number of rows used.
                float[] positionArray = new float[GRID_HEIGHT * GRID_WIDTH * 3];
                float[] normalArray = new float[GRID_HEIGHT * GRID_WIDTH * 3];
                float[] colorArray = new float[GRID_HEIGHT * GRID_WIDTH * 3];

                // Last row, followed by the same row projected onto the bottom plane
                float[] allTheOtherEndsPositionArray = new float[2 * GRID_WIDTH * 3];

                // While stopped, the frozen snapshot is drawn instead of the live copies.
                if (isStopDrawing) {
                    sonarPingDataArray = historySonarPingDataArray;
                } else {
                    sonarPingDataArray[0] = sonarPingDatas0;
                    sonarPingDataArray[1] = sonarPingDatas1;
                    sonarPingDataArray[2] = sonarPingDatas2;
                }

                // Depth that maps to y = 0: the deepest of the last 20 pings in any list, times
                // 0.9. A 20 m bottom gives 18, so 20 m lands at y = 1 - 20 / 18 = -0.11.
                float maxDepthForContour = get3DBottomMarkerValue(sonarPingDataArray) * (1f - fishViewDepthPositionPercentageV2);

                // GL units per metre of depth.
                float dataUnitRatio = 1f / maxDepthForContour;
                // Spacing between rows, so that 200 rows span z from -1 to 1.
                float rowHeightUnitRatio = 2.0f / (GRID_HEIGHT - 1);

                // Room for 20000 weed quads of 4 xyz corners.
                float[] weedPositionArray = new float[240000];
                boolean shouldPlaySound = false;

                // Live frames rebuild every time. A stopped frame rebuilds only on a history
                // request and otherwise falls through to drawing the stored geometry.
                if (!isStopDrawing || isHistorySearching) {

                    // Heights across the grid for the first ping, with left, centre and right in
                    // that argument order.
                    float[] coordinatesForTransitionArray = calculateOneRowCoords(
                            getDepthCoordinates(sonarPingDataArray[1][startIndex].sonarDepthInfo.depth, maxDepthForContour),
                            getDepthCoordinates(sonarPingDataArray[0][startIndex].sonarDepthInfo.depth, maxDepthForContour),
                            getDepthCoordinates(sonarPingDataArray[2][startIndex].sonarDepthInfo.depth, maxDepthForContour)
                    );

                    // When all three depths are zero, the normals for this ping are scaled by 1/10
                    // below, which dims its lighting.
                    boolean isAllDepthZero = (sonarPingDataArray[1][startIndex].sonarDepthInfo.depth == 0f) &&
                            (sonarPingDataArray[0][startIndex].sonarDepthInfo.depth == 0f) &&
                            (sonarPingDataArray[2][startIndex].sonarDepthInfo.depth == 0f);

                    // Fresh fish buffers each rebuild. Stopped frames keep drawing the last ones
                    // built.
                    positionVertexCoordsForSingleFish = new float[20000][12];
                    fishDepthArraysToDraw = new float[20000];

                    int positionArrayIndex = 0;
                    int colorArrayIndex = 0;
                    int normalArrayIndex = 0;
                    int weedArrayIndex = 0;
                    int allTheOtherEndsPositionArrayIndex = 0;

                    int fishArrayIndex = 0;

                    int edgeHorizontalIndex;

                    // Rows run from the oldest ping at i = 0 to the newest on the last row.
                    for (int i = 0; i < dataArrayRowHeight; i++) {

                        for (int j = 0; j < GRID_WIDTH; j++) {

                            // Columns run evenly from x = -1 to 1 in 99 steps.
                            float horizontalCoordinates = -1 + j * (2.0f / (GRID_WIDTH - 1));
                            int lastRow = dataArrayRowHeight - 1;
                            // The newest row sits at z = 1 and older rows go back from there. With
                            // only 10 pings, the 45 rows end at z = 1 - 44 * 2 / 199 ≈ 0.56, so a
                            // short history fills only the front of the grid.
                            float rowCoordinates = 1 - (lastRow - i) * rowHeightUnitRatio;

                            // Columns 0–33 take weeds and fish from the left list (1), 34–66 from
                            // the centre (0) and 67–99 from the right (2).
                            if (j <= 33) {
                                edgeHorizontalIndex = 1;
                            } else if (j <= 66) {
                                edgeHorizontalIndex = 0;
                            } else {
                                edgeHorizontalIndex = 2;
                            }

                            positionArray[positionArrayIndex++] = horizontalCoordinates;

                            float verticalCoordinates;
                            // On rows 1–4 of a ping, the height eases from the ping's first row
                            // toward the next ping. Subtracting 3 * k * GRID_WIDTH from the y slot
                            // reaches the same column k rows back, which is that first row. With
                            // 0.5 easing to 0.0, k = 1 gives 0.25 * cos 36° + 0.25 ≈ 0.45.
                            if ((i % PING_WIDTH) != 0) {
                                float previousVerticalCoordinate = positionArray[positionArrayIndex - (3 * (i % PING_WIDTH) * GRID_WIDTH)];
                                verticalCoordinates = calculateTransitionPoint(previousVerticalCoordinate, coordinatesForTransitionArray[j], PING_WIDTH, i % PING_WIDTH);
                            } else {
                                verticalCoordinates = coordinatesForTransitionArray[j];
                            }

                            positionArray[positionArrayIndex++] = verticalCoordinates;
                            positionArray[positionArrayIndex++] = rowCoordinates;

                            // Converts the height back to metres for colouring. A missing depth
                            // was placed at y 0, so it is coloured as maxDepthForContour metres.
                            float currentDepth = getDepthInMetersFromCoordinates(verticalCoordinates, maxDepthForContour);

                            // Fixed colour per 5 m depth band up to 40 m, with one colour beyond.
                            // With maxDepthForContour 18, y 0.5 is 9 m and falls in the 5–10 band.
                            if (currentDepth >= 0 && currentDepth <= 5) {
                                colorArray[colorArrayIndex++] = 1f;
                                colorArray[colorArrayIndex++] = 0f;
                                colorArray[colorArrayIndex++] = 0.372f;
                            } else if (currentDepth > 5 && currentDepth <= 10) {
                                colorArray[colorArrayIndex++] = 1f;
                                colorArray[colorArrayIndex++] = 0f;
                                colorArray[colorArrayIndex++] = 0f;
                            } else if (currentDepth > 10 && currentDepth <= 15) {
                                colorArray[colorArrayIndex++] = 0f;
                                colorArray[colorArrayIndex++] = 0.843f;
                                colorArray[colorArrayIndex++] = 0.372f;
                            } else if (currentDepth > 15 && currentDepth <= 20) {
                                colorArray[colorArrayIndex++] = 0.372f;
                                colorArray[colorArrayIndex++] = 0.529f;
                                colorArray[colorArrayIndex++] = 0f;
                            } else if (currentDepth > 20 && currentDepth <= 25) {
                                colorArray[colorArrayIndex++] = 0.529f;
                                colorArray[colorArrayIndex++] = 0.529f;
                                colorArray[colorArrayIndex++] = 0f;
                            } else if (currentDepth > 25 && currentDepth <= 30) {
                                colorArray[colorArrayIndex++] = 0.686f;
                                colorArray[colorArrayIndex++] = 0f;
                                colorArray[colorArrayIndex++] = 0.686f;
                            } else if (currentDepth > 30 && currentDepth <= 35) {
                                colorArray[colorArrayIndex++] = 0.372f;
                                colorArray[colorArrayIndex++] = 0f;
                                colorArray[colorArrayIndex++] = 0.686f;
                            } else if (currentDepth > 35 && currentDepth <= 40) {
                                colorArray[colorArrayIndex++] = 0f;
                                colorArray[colorArrayIndex++] = 0.529f;
                                colorArray[colorArrayIndex++] = 1f;
                            } else if (currentDepth > 40) {
                                colorArray[colorArrayIndex++] = 0f;
                                colorArray[colorArrayIndex++] = 0f;
                                colorArray[colorArrayIndex++] = 0.843f;
                            }

                            // Row 0 gets no normal. Neighbours off the grid are clamped to edge
                            // vertices by getPointCoordinates.
                            if (i > 0) {
                                Geometry.Point pointCurrent = getPointCoordinates(positionArray, i, j);
                                Geometry.Point pointPreviousLeft = getPointCoordinates(positionArray, i - 1, j - 1);
                                Geometry.Point pointPreviousRight = getPointCoordinates(positionArray, i - 1, j + 1);
                                Geometry.Point pointTwoRowsBack = getPointCoordinates(positionArray, i - 2, j);

                                // Across-track vector from the previous row's right neighbour to
                                // its left neighbour. Its cross product with the along-track
                                // vector gives the surface normal.
                                Geometry.Vector vector1 = Geometry.vectorBetween(pointPreviousRight, pointPreviousLeft);

                                Geometry.Vector normalVector3 = Geometry.normalize(Geometry.crossProduct(
                                        Geometry.vectorBetween(pointCurrent, pointTwoRowsBack),
                                        vector1
                                )); // normal vector

                                // All-zero pings get normals a tenth as long.
                                if (isAllDepthZero) {
                                    normalArray[normalArrayIndex++] = normalVector3.x / 10f;
                                    normalArray[normalArrayIndex++] = normalVector3.y / 10f;
                                    normalArray[normalArrayIndex++] = normalVector3.z / 10f;
                                } else {
                                    normalArray[normalArrayIndex++] = normalVector3.x;
                                    normalArray[normalArrayIndex++] = normalVector3.y;
                                    normalArray[normalArrayIndex++] = normalVector3.z;
                                }

                                // On the last row, the normal at this vertex's own slot is
                                // replaced with a cross product of its row neighbours and the rows
                                // before and after. That product is not normalised.
                                if (i == lastRow) {
                                    Geometry.Point pointNext = getPointCoordinates(positionArray, i + 1, j);
                                    Geometry.Point pointLeft = getPointCoordinates(positionArray, i, j - 1);
                                    Geometry.Point pointRight = getPointCoordinates(positionArray, i, j + 1);
                                    Geometry.Point pointPrevious = getPointCoordinates(positionArray, i - 1, j);

                                    Geometry.Vector vector3_2 = Geometry.vectorBetween(pointRight, pointLeft);
                                    Geometry.Vector vector4 = Geometry.crossProduct(
                                            Geometry.vectorBetween(pointNext, pointPrevious),
                                            vector3_2
                                    );

                                    if (isAllDepthZero) {

                                        normalArray[positionArrayIndex - 3] = vector4.x / 10f;
                                        normalArray[positionArrayIndex - 2] = vector4.y / 10f;
                                        normalArray[positionArrayIndex - 1] = vector4.z / 10f;

                                    } else {

                                        normalArray[positionArrayIndex - 3] = vector4.x;
                                        normalArray[positionArrayIndex - 2] = vector4.y;
                                        normalArray[positionArrayIndex - 1] = vector4.z;

                                    }

                                }
                            }

                            // The newest row is saved as the top edge of the front skirt.
                            if (i == lastRow) {
                                allTheOtherEndsPositionArray[allTheOtherEndsPositionArrayIndex++] = horizontalCoordinates;
                                allTheOtherEndsPositionArray[allTheOtherEndsPositionArrayIndex++] = verticalCoordinates;
                                allTheOtherEndsPositionArray[allTheOtherEndsPositionArrayIndex++] = rowCoordinates;
                            }

                            //Coordinates for Fish and Weed

                            if (sonarPingDataArray[edgeHorizontalIndex][startIndex].sonarDepthInfo.weedHeight > 0f &&
                                    (j % (6 + (i % 2) * 2) == 0)) {

                                // Weeds stand on the bottom where the band's transducer reports
                                // weed for the current ping. Even rows put one every 6th column
                                // and odd rows every 8th, which staggers them.
                                float weedHeight = sonarPingDataArray[edgeHorizontalIndex][startIndex].sonarDepthInfo.weedHeight;
                                // 45 pixels in GL units. On a 1080-wide surface that is 2 / 1079 *
                                // 45 ≈ 0.083.
                                float weedHalfWidth = 2f / (viewWidth - 1) * 45f;
                                float relativeCoordinatesForWeed = weedHeight * dataUnitRatio;

                                // The top is raised above the bottom by the weed height at the
                                // metres-to-GL scale. The sides are clamped to the grid's x range.
                                float weedTop = relativeCoordinatesForWeed + verticalCoordinates;
                                float weedRight = Math.max(-1f, Math.min(horizontalCoordinates + weedHalfWidth, 1f));
                                float weedLeft = Math.max(-1f, Math.min(horizontalCoordinates - weedHalfWidth, 1f));

                                // Odd columns list the same corners with left and right swapped.
                                if (j % 2 == 0) {
                                    weedPositionArray[weedArrayIndex++] = weedRight;
                                    weedPositionArray[weedArrayIndex++] = weedTop;
                                    weedPositionArray[weedArrayIndex++] = rowCoordinates;

                                    weedPositionArray[weedArrayIndex++] = weedRight;
                                    weedPositionArray[weedArrayIndex++] = verticalCoordinates;
                                    weedPositionArray[weedArrayIndex++] = rowCoordinates;

                                    weedPositionArray[weedArrayIndex++] = weedLeft;
                                    weedPositionArray[weedArrayIndex++] = verticalCoordinates;
                                    weedPositionArray[weedArrayIndex++] = rowCoordinates;

                                    weedPositionArray[weedArrayIndex++] = weedLeft;
                                    weedPositionArray[weedArrayIndex++] = weedTop;
                                    weedPositionArray[weedArrayIndex++] = rowCoordinates;

                                } else {
                                    weedPositionArray[weedArrayIndex++] = weedLeft;
                                    weedPositionArray[weedArrayIndex++] = weedTop;
                                    weedPositionArray[weedArrayIndex++] = rowCoordinates;

                                    weedPositionArray[weedArrayIndex++] = weedLeft;
                                    weedPositionArray[weedArrayIndex++] = verticalCoordinates;
                                    weedPositionArray[weedArrayIndex++] = rowCoordinates;

                                    weedPositionArray[weedArrayIndex++] = weedRight;
                                    weedPositionArray[weedArrayIndex++] = verticalCoordinates;
                                    weedPositionArray[weedArrayIndex++] = rowCoordinates;

                                    weedPositionArray[weedArrayIndex++] = weedRight;
                                    weedPositionArray[weedArrayIndex++] = weedTop;
                                    weedPositionArray[weedArrayIndex++] = rowCoordinates;
                                }

                                // The static counter is read after the loop for the upload and
                                // draw.
                                numOfWeeds++;

                            }

                            // Fish are placed only on a ping's first row, at columns 16, 48 and
                            // 80, one per band.
                            if (i % PING_WIDTH == 0 && (j == 16 || j == 16 + 16 * 2 || j == 16 + 16 * 2 * 2)) {
                                float depthInMeterForFishArrays = sonarPingDataArray[edgeHorizontalIndex][startIndex].sonarDepthInfo.depth;
                                int rangeIndex = sonarPingDataArray[edgeHorizontalIndex][startIndex].sonarDepthInfo.rangeIndex;

                                if (depthInMeterForFishArrays > 0) {

                                    // Echoes near the bottom are ignored.
                                    float depthInMeterForFishArrayToBottom = getBottomCutoffForFindFish(depthInMeterForFishArrays, rangeIndex);

                                    int past_threshold = AppInstanceData.fishThreshold;

                                    // Scans the 1000 fish slots and stops at the first qualifying
                                    // echo, so each ping and band gets at most one fish.
                                    for (int i1 = 0; i1 < 1000; i1++) {

                                        float depthValue = sonarPingDataArray[edgeHorizontalIndex][startIndex].fishPositionsArrayV2[i1];
                                        int intensity = sonarPingDataArray[edgeHorizontalIndex][startIndex].fishMaxIntensityArrayV2[i1];

                                        // An echo counts if it lies strictly between surface
                                        // reverb and the bottom cutoff and is stronger than the
                                        // global threshold.
                                        if (depthValue > AppInstanceData.sonarSurfaceReverb && depthValue < depthInMeterForFishArrayToBottom) {
                                            if (intensity > past_threshold) {

                                                fishDepthArraysToDraw[fishArrayIndex] = depthValue;
                                                float scaledSizeValue = sonarPingDataArray[edgeHorizontalIndex][startIndex].fishSizesArrayV2[i1];

                                                // Pixel-to-GL factors for the fish size. Size 1 on a
                                                // 1080-wide surface gives a half width of 180 * 2 /
                                                // 1079 ≈ 0.33.
                                                float widthRatio = 2f / (viewWidth - 1);
                                                float heightRatio = 2f / (viewHeight - 1);

                                                // A fish that would sit below the bottom surface at
                                                // this vertex is lifted to 0.1 above it.
                                                float depthValueCoordinates = 1f - dataUnitRatio * depthValue;
                                                if (depthValueCoordinates < verticalCoordinates) {
                                                    depthValueCoordinates = 0.1f + verticalCoordinates;
                                                }

                                                float fishHalfWidth = widthRatio * (60f * scaledSizeValue + 120f);
                                                float fishHeight = heightRatio * (scaledSizeValue * 45f + 90f);

                                                float fishLeft = horizontalCoordinates - fishHalfWidth;
                                                float fishTop = fishHeight + depthValueCoordinates;
                                                float fishRight = horizontalCoordinates + fishHalfWidth;

                                                positionVertexCoordsForSingleFish[fishArrayIndex][0] = fishLeft;
                                                positionVertexCoordsForSingleFish[fishArrayIndex][1] = fishTop;
                                                positionVertexCoordsForSingleFish[fishArrayIndex][2] = rowCoordinates;

                                                positionVertexCoordsForSingleFish[fishArrayIndex][3] = fishLeft;
                                                positionVertexCoordsForSingleFish[fishArrayIndex][4] = depthValueCoordinates;
                                                positionVertexCoordsForSingleFish[fishArrayIndex][5] = rowCoordinates;

                                                positionVertexCoordsForSingleFish[fishArrayIndex][6] = fishRight;
                                                positionVertexCoordsForSingleFish[fishArrayIndex][7] = depthValueCoordinates;
                                                positionVertexCoordsForSingleFish[fishArrayIndex][8] = rowCoordinates;

                                                positionVertexCoordsForSingleFish[fishArrayIndex][9] = fishRight;
                                                positionVertexCoordsForSingleFish[fishArrayIndex][10] = fishTop;
                                                positionVertexCoordsForSingleFish[fishArrayIndex][11] = rowCoordinates;

                                                // fishArrayIndex and the static counter both advance
                                                // once per quad.
                                                numOfFishes++;
                                                fishArrayIndex++;

                                                // Only fish in the newest ping trigger the sound
                                                if (i > dataArrayRowHeight - 5 - 1) {
                                                    // Only the newest ping counts for sound. With 200
                                                    // rows that means rows above 194, and of those only
                                                    // row 195 is a ping's first row.
                                                    shouldPlaySound = true;
                                                }
                                                // One fish per ping and band.
                                                break;
                                            }
                                        }
                                    }

                                }
                            }
                        }

                        // After a ping's first row, move to the next ping. Rows 1–4 therefore ease
                        // toward it, and the last such step lands startIndex on the newest ping of
                        // the window.
                        if (i % PING_WIDTH == 0) {
                            startIndex++;

                            // A null slot, left by an invalid ping that getSonarPingDataArray
                            // skipped, ends the frame. The counters are reset, and nothing is
                            // uploaded or drawn.
                            if (sonarPingDataArray[0][startIndex] == null || sonarPingDataArray[1][startIndex] == null || sonarPingDataArray[2][startIndex] == null) {
                                numOfWeeds = 0;
                                numOfFishes = 0;
                                return;
                            }

                            coordinatesForTransitionArray = calculateOneRowCoords(
                                    getDepthCoordinates(sonarPingDataArray[1][startIndex].sonarDepthInfo.depth, maxDepthForContour),
                                    getDepthCoordinates(sonarPingDataArray[0][startIndex].sonarDepthInfo.depth, maxDepthForContour),
                                    getDepthCoordinates(sonarPingDataArray[2][startIndex].sonarDepthInfo.depth, maxDepthForContour)
                            );

                            isAllDepthZero = (sonarPingDataArray[1][startIndex].sonarDepthInfo.depth == 0f) &&
                                    (sonarPingDataArray[0][startIndex].sonarDepthInfo.depth == 0f) &&
                                    (sonarPingDataArray[2][startIndex].sonarDepthInfo.depth == 0f);

                        }
                    }

                    // Set the bottom
                    if (dataArrayRowHeight > 0) {
                        // Second half of the skirt: each top-edge vertex copied straight down to y
                        // = -1.
                        for (int t = 0; t < GRID_WIDTH; t++) {

                            allTheOtherEndsPositionArray[allTheOtherEndsPositionArrayIndex++] = allTheOtherEndsPositionArray[3 * t];
                            allTheOtherEndsPositionArray[allTheOtherEndsPositionArrayIndex++] = -1.0f;
                            allTheOtherEndsPositionArray[allTheOtherEndsPositionArrayIndex++] = allTheOtherEndsPositionArray[3 * t + 2];

                        }
                    }

                    // After the loop these flags describe the newest ping in the window.
                    if (isAllDepthZero)
                        //This is for determining whether going to generate bottom marker for shallow water or not
                        AppInstanceData.sonar3dBottomMarkerValue = 0.0f;
                    else
                        AppInstanceData.sonar3dBottomMarkerValue = maxDepthForContour;

                    // Uploads positions, an index buffer sized for the rows used, normals and
                    // colours.
                    trollingViewDraw.updatePositionVertices(positionArray);
                    trollingViewDraw.updateIndexArray(dataArrayRowHeight);
                    trollingViewDraw.updateNormalArray(normalArray);
                    trollingViewDraw.updateColorArray(colorArray);

                    // Uploads the skirt, 200 vertices for the top edge and the base.
                    trollingViewBottomDraw.updateMapGrid(allTheOtherEndsPositionArray);

                    // Weed quads are uploaded with their count.
                    bottomMappingWeedDraw.updateMapGrid(weedPositionArray, numOfWeeds);

                    // Counts kept for stopped frames, because the static counters are reset below.
                    currentNumOfWeeds = numOfWeeds;
                    currentNumOfFishes = numOfFishes;

                    // Review shows the depths of the window's newest ping in the header, sent for
                    // channels 1, 0 and 2.
                    if (isHistorySearching) {
                        // Update history data fish view
                        SinglePingData singlePingData = new SinglePingData();
                        singlePingData.depthInMeters = sonarPingDataArray[1][startIndex].sonarDepthInfo.depth;
                        findFishActivity.updateHeaderInfoOnMainThread(singlePingData, 1);
                        singlePingData.depthInMeters = sonarPingDataArray[0][startIndex].sonarDepthInfo.depth;
                        findFishActivity.updateHeaderInfoOnMainThread(singlePingData, 0);
                        singlePingData.depthInMeters = sonarPingDataArray[2][startIndex].sonarDepthInfo.depth;
                        findFishActivity.updateHeaderInfoOnMainThread(singlePingData, 2);
                    }

                    // The history request is served once.
                    isHistorySearching = false;

                }

                // Drawn every frame, whether geometry was rebuilt this frame or not.
                trollingViewDraw.draw(mMVPMatrix, mVTSMatrix, mLightPosInEyeSpace, colorIndex);
                trollingViewBottomDraw.draw(mMVPMatrix);

                // While stopped, counts from the last rebuild are used.
                if (isStopDrawing) {
                    bottomMappingWeedDraw.draw(mMVPMatrix, currentNumOfWeeds);
                    for (int i = 0; i < currentNumOfFishes; i++) {
                        fishDraw.updateFishViewBitmap(fishDepthArraysToDraw[i]);
                        fishDraw.updatePositionVertexCoords(positionVertexCoordsForSingleFish[i]);
                        fishDraw.draw(mMVPMatrix);
                    }
                } else {
                    // numOfWeeds and numOfFishes still hold this frame's counts here.
                    bottomMappingWeedDraw.draw(mMVPMatrix, numOfWeeds);

                    for (int i = 0; i < numOfFishes; i++) {
                        fishDraw.updateFishViewBitmap(fishDepthArraysToDraw[i]);
                        fishDraw.updatePositionVertexCoords(positionVertexCoordsForSingleFish[i]);
                        fishDraw.draw(mMVPMatrix);
                    }

                    // Mode 1 silences fish sounds.
                    if (mode != 1) {
                        if (shouldPlaySound) {
                            playSoundForFish();
                        }
                    }
                }

            }

            // Reset so the next frame counts from zero.
            numOfWeeds = 0;
            numOfFishes = 0;

        } catch (OutOfMemoryError mem) {
            // Running out of memory skips the frame after logging.
            Timber.e(mem);
        }
    }

    /**
     * The next capture allocates a new snapshot.
     */
    public void clearContourHistoryData() {
        historySonarPingDataArray = null;
    }

    /**
     * Returns {shallowest, deepest} over all positive depths, skipping null entries and zero
     * depths. The first positive depth sets both values, so depths 0, 7, 3, 12 give {3, 12}. All
     * zeros give {0, 0}.
     */
    private float[] get3DBottomMarkerValue(SonarDepthInfo[][] sonarDepthInfos) {
        float[] minMax = {0f, 0f};

        for (int i = 0; i < sonarDepthInfos.length; i++) {
            for (int j = 0; j < sonarDepthInfos[i].length; j++) {
                if (sonarDepthInfos[i][j] != null && sonarDepthInfos[i][j].depth > 0f) {
                    if (minMax[0] == 0f && minMax[1] == 0f) {
                        minMax[0] = sonarDepthInfos[i][j].depth;
                        minMax[1] = sonarDepthInfos[i][j].depth;
                    } else if (sonarDepthInfos[i][j].depth < minMax[0]) {
                        minMax[0] = sonarDepthInfos[i][j].depth;
                    } else if (sonarDepthInfos[i][j].depth > minMax[1]) {
                        minMax[1] = sonarDepthInfos[i][j].depth;
                    }
                }
            }
        }

        return minMax;
    }

    /**
     * Returns the deepest depth among the last 20 entries of each list. For example, lists whose
     * newest depths peak at 8 and 11 give 11. When nothing is positive it returns 1, so callers
     * dividing by it never divide by zero.
     */
    private float get3DBottomMarkerValue(SonarPingData[][] sonarPingDatas) {
        float minMax = 0f;

        if (sonarPingDatas != null) {
            for (int i = 0; i < sonarPingDatas.length; i++) {
                if (sonarPingDatas[i] != null) {
                    // Only the newest 20 pings of each list count.
                    int start = Math.max(0, sonarPingDatas[i].length - 20);
                    for (int j = start; j < sonarPingDatas[i].length; j++) {
                        if (sonarPingDatas[i][j] != null && sonarPingDatas[i][j].sonarDepthInfo != null && sonarPingDatas[i][j].sonarDepthInfo.depth > minMax) {
                            minMax = sonarPingDatas[i][j].sonarDepthInfo.depth;
                        }
                    }
                }
            }
        }

        if (minMax == 0f) {
            minMax += 1f;
        }

        return minMax;
    }

    /**
     * Pages the bottom map by GRID_HEIGHT pings. Forward moves only while a full page step stays
     * inside the history, and backward clamps to 0. With 450 pings, forward goes 0, 200, 400 and
     * then shows "Reach Top". Backward from 400 goes to 200 and then to 0 with "Reach Bottom".
     */
    public void bottomMappingShift(boolean isNext) {
        if (isNext) {
            if (bottomMappingStartIndex + GRID_HEIGHT < bottomMappingArraySize) {
                bottomMappingStartIndex += GRID_HEIGHT;
                shouldRedrawBottomMapping = true;
            } else {
                NewCommonFunctions.showCenterToast(findFishActivity, "Reach Top", Toast.LENGTH_SHORT);
            }
        } else {
            // A step landing exactly on 0 is handled by the next branch, which also shows the
            // toast.
            if (bottomMappingStartIndex - GRID_HEIGHT > 0) {
                bottomMappingStartIndex -= GRID_HEIGHT;
                shouldRedrawBottomMapping = true;
            } else if (bottomMappingStartIndex != 0) {
                bottomMappingStartIndex = 0;
                shouldRedrawBottomMapping = true;
                NewCommonFunctions.showCenterToast(findFishActivity, "Reach Bottom", Toast.LENGTH_SHORT);
            } else {
                NewCommonFunctions.showCenterToast(findFishActivity, "Reach Bottom", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Draws the paged 3D bottom map from up to 200 stored depths per transducer. When a redraw is
     * requested it rebuilds the surface, skirt, weeds, height labels and edge depths, with rows
     * per ping chosen so the page fills the grid, and uploads them. Other frames only redraw the
     * stored geometry with fresh matrices.
     */
    private void setupForBottomMapping() {

        if (shouldRedrawBottomMapping) {

            // Needs at least three transducers, because indexes 0, 1 and 2 are read below.
            SonarDepthInfo[][] sonarDepthInfos = new SonarDepthInfo[numberOfTransducer][];

            for (int i = 0; i < numberOfTransducer; i++) {

                sonarDepthInfos[i] = getDepthInfoArrayWithSpecifiedSize(sonarData[i], bottomMappingStartIndex); // Get history data

                // Any transducer with fewer than two entries cancels the frame and closes the
                // progress dialog.
                if (sonarDepthInfos[i] == null || sonarDepthInfos[i].length < 2) {
                    findFishActivity.endRenderingProgressDialog();
                    return;
                }
            }

            // Number of intervals across the shortest page. Pages are at most 200 long, so this is
            // 1..199.
            int currentHistorySize = Math.min(sonarDepthInfos[1].length, Math.min(sonarDepthInfos[0].length, sonarDepthInfos[2].length)) - 1;
            Log.d(TAG, "data size: " + currentHistorySize);

            // Whole rows per ping. 40 intervals give 5, and 150 give 1.
            int pingWidthInPixel = GRID_HEIGHT / currentHistorySize;

            Log.d(TAG, "pingWidth: " + pingWidthInPixel);

            // Also keeps minMaxValue for the legend text.
            minMaxValue = get3DBottomMarkerValue(sonarDepthInfos); // Min and Max Depth Value
            // With min 5 m and max 20 m: maxDepthForContour is 18, minDepthCoord is 1 - 5 / 18 ≈
            // 0.72 and maxDepthCoord is 1 - 20 / 18 ≈ -0.11.
            float maxDepthForContour = minMaxValue[1] * (1f - fishViewDepthPositionPercentageV2);
            minDepthCoord = getDepthCoordinates(minMaxValue[0], maxDepthForContour);
            maxDepthCoord = getDepthCoordinates(minMaxValue[1], maxDepthForContour);

            minDepthCoordWithWeed = minDepthCoord;

            // The centre is midway between the shallowest and deepest y, about 0.31 in the example
            // above. The top is midway between the centre and the deepest, about 0.10.
            float centerOfmapDepth = minDepthCoord - (minDepthCoord - maxDepthCoord) / 2f;
            float topOfMapDepth = centerOfmapDepth - (centerOfmapDepth - maxDepthCoord) / 2f;

            // Rows actually drawn. For any page this is at least 101 (for example 101 intervals
            // times 1 row), so gapRow below is at least 10.
            int numOfRowToDraw = Math.min(GRID_HEIGHT, pingWidthInPixel * currentHistorySize);
            numOfRowToDrawForMapping = numOfRowToDraw;

            float maxDepthForContourRatio = 1f / maxDepthForContour;
            // Rows spread evenly over z from -1 to 1, whatever their number.
            float rowHeightUnitRatio = 2.0f / (numOfRowToDraw - 1);

            float[] positionArray = new float[GRID_HEIGHT * GRID_WIDTH * 3];
            float[] normalArray = new float[GRID_HEIGHT * GRID_WIDTH * 3];
            // The colour buffer is a field because the helper receives it here and it must outlive
            // this frame.
            bottomContourMapColorVertices = new float[GRID_HEIGHT * GRID_WIDTH * 3];

            // Vertex count of the closed outline of the grid edge: both long sides plus both short
            // sides plus the start vertex repeated. 200 rows give 2 * 300 - 3 = 597.
            int numOfPositionVerticesToDraw = (numOfRowToDraw + GRID_WIDTH) * 2 - 3;

            float[] backGroundPositionArray = new float[numOfPositionVerticesToDraw * 2 * 3];
            // The back half of the outline is written from the end of the first half toward the
            // front, z then y then x, so reading forward gives x, y, z in perimeter order.
            int indexHeightTracker = numOfPositionVerticesToDraw * 3 - 1;

            // The height grid uses ten bands of rows.
            int gapRow = numOfRowToDraw / 10;

            // Room for 20000 weed quads.
            float[] weedMapPositionArray = new float[240000];

            // Labels for the 5 odd bands times 3 columns.
            heightGridInMeterArray = new float[15];

            Timber.d("num Of rows to Draw: %s", numOfRowToDraw);

            // Heights across the first ping: left list 1, centre list 0, right list 2.
            float[] coordinatesForTransitionArray = calculateOneRowCoords(
                    getDepthCoordinates(sonarDepthInfos[1][0].depth, maxDepthForContour),
                    getDepthCoordinates(sonarDepthInfos[0][0].depth, maxDepthForContour),
                    getDepthCoordinates(sonarDepthInfos[2][0].depth, maxDepthForContour)
            );

            int positionArrayIndex = 0;
            int currentSonarDepthInfosIndex = 0;
            int colorArrayIndex = 0;
            int indexHeight = 0;
            int weedArrayIndex = 0;
            int indexHeightGridIndex = 0;
            int normalArrayIndex = 0;
            int weedMapPositionIndex = 0;
            // Reset here, because redraw-only frames reuse the count from the last rebuild.
            numOfWeeds = 0;

            // Highest y within the current height-grid band.
            float maxDepthCoordinates = 0f;

            for (int i = 0; i < numOfRowToDraw; i++) {

                for (int j = 0; j < GRID_WIDTH; j++) {

                    float horizontalCoordinates = -1 + j * (2.0f / (GRID_WIDTH - 1));
                    // Row 0, the first entry of the page, sits at z = -1, and the last row at z =
                    // 1.
                    float rowCoordinates = -1 + i * rowHeightUnitRatio;

                    positionArray[positionArrayIndex++] = horizontalCoordinates;

                    float verticalCoordinates;
                    // Rows between ping rows ease toward the next ping, as in the contour view,
                    // over pingWidthInPixel rows.
                    if ((i % pingWidthInPixel) != 0) {
                        float previousVerticalCoordinate = positionArray[positionArrayIndex - (3 * (i % pingWidthInPixel) * GRID_WIDTH)];
                        verticalCoordinates = calculateTransitionPoint(previousVerticalCoordinate, coordinatesForTransitionArray[j], pingWidthInPixel, i % pingWidthInPixel);
                    } else {
                        verticalCoordinates = coordinatesForTransitionArray[j];
                    }

                    positionArray[positionArrayIndex++] = verticalCoordinates;
                    positionArray[positionArrayIndex++] = rowCoordinates;

                    int depthPositionVertical; // left = 1, centre = 0, right = 2

                    // Left and right bands lower their edge depth to the lowest y seen, which
                    // places the side rulers.
                    if (j <= 33) {
                        if (verticalCoordinates < maxDepthCoordAtEdge[1])
                            maxDepthCoordAtEdge[1] = verticalCoordinates;
                        depthPositionVertical = 1;
                    } else if (j <= 66) {
                        depthPositionVertical = 0;
                    } else {
                        if (verticalCoordinates < maxDepthCoordAtEdge[2])
                            maxDepthCoordAtEdge[2] = verticalCoordinates;
                        depthPositionVertical = 2;
                    }

                    // Three colour channels from height. Blue is 1 at the shallowest y and 0 at
                    // the deepest, green is 1 at the centre and falls off toward the shallowest,
                    // and red uses one formula above the centre and another below it.
                    if (verticalCoordinates < centerOfmapDepth) {
                        bottomContourMapColorVertices[colorArrayIndex++] = 1f - (Math.abs(topOfMapDepth - verticalCoordinates) / (centerOfmapDepth - topOfMapDepth)) + 0.5647059f;
                    } else {
                        bottomContourMapColorVertices[colorArrayIndex++] = (((minDepthCoord - verticalCoordinates) / (minDepthCoord - centerOfmapDepth)) + 0.15686275f) / 2f;
                    }

                    bottomContourMapColorVertices[colorArrayIndex++] = 1f - Math.abs(centerOfmapDepth - verticalCoordinates) / (minDepthCoord - centerOfmapDepth);
                    bottomContourMapColorVertices[colorArrayIndex++] = 1f - (minDepthCoord - verticalCoordinates) / (minDepthCoord - maxDepthCoord);

                    // Collects the outline. Row 0 goes forward, the right edge goes forward, the
                    // left edge and the last row go backward, and row 0, column 0 appears again at
                    // the end to close the loop.
                    if (i == 0) {
                        backGroundPositionArray[indexHeight++] = horizontalCoordinates;
                        backGroundPositionArray[indexHeight++] = verticalCoordinates;
                        backGroundPositionArray[indexHeight++] = rowCoordinates;

                        if (j == 0) {
                            backGroundPositionArray[indexHeightTracker--] = rowCoordinates;
                            backGroundPositionArray[indexHeightTracker--] = verticalCoordinates;
                            backGroundPositionArray[indexHeightTracker--] = horizontalCoordinates;
                        }
                    } else if (i == numOfRowToDraw - 1) {
                        backGroundPositionArray[indexHeightTracker--] = rowCoordinates;
                        backGroundPositionArray[indexHeightTracker--] = verticalCoordinates;
                        backGroundPositionArray[indexHeightTracker--] = horizontalCoordinates;
                    } else {
                        if (j == 0) {
                            backGroundPositionArray[indexHeightTracker--] = rowCoordinates;
                            backGroundPositionArray[indexHeightTracker--] = verticalCoordinates;
                            backGroundPositionArray[indexHeightTracker--] = horizontalCoordinates;
                        } else if (j == GRID_WIDTH - 1) {
                            backGroundPositionArray[indexHeight++] = horizontalCoordinates;
                            backGroundPositionArray[indexHeight++] = verticalCoordinates;
                            backGroundPositionArray[indexHeight++] = rowCoordinates;
                        }
                    }

                    // On the first row of each odd band, depths are sampled under columns 16, 50
                    // and 83, one per band of columns. A zero depth is labelled 0, otherwise (1 -
                    // y) * maxDepthForContour metres.
                    if (i % gapRow == 0 && ((i / gapRow) % 2) != 0) {
                        if (j == 16) {

                            if (sonarDepthInfos[1][currentSonarDepthInfosIndex].depth == 0f) {
                                heightGridInMeterArray[indexHeightGridIndex++] = 0f;
                            } else {
                                heightGridInMeterArray[indexHeightGridIndex++] = (1f - verticalCoordinates) / maxDepthForContourRatio;
                            }

                        } else if (j == 16 + 33 + 1) {

                            if (sonarDepthInfos[0][currentSonarDepthInfosIndex].depth == 0f) {
                                heightGridInMeterArray[indexHeightGridIndex++] = 0f;
                            } else {
                                heightGridInMeterArray[indexHeightGridIndex++] = (1f - verticalCoordinates) / maxDepthForContourRatio;
                            }

                        } else if (j == 16 + 33 + 1 + 33) {

                            if (sonarDepthInfos[2][currentSonarDepthInfosIndex].depth == 0f) {
                                heightGridInMeterArray[indexHeightGridIndex++] = 0f;
                            } else {
                                heightGridInMeterArray[indexHeightGridIndex++] = (1f - verticalCoordinates) / maxDepthForContourRatio;
                            }

                        }
                    }

                    // Normals as in the contour view. They are dimmed to a tenth where the band's
                    // transducer reports no depth for the current ping.
                    if (i > 0) {
                        Geometry.Point pointCurrent = getPointCoordinates(positionArray, i, j);
                        Geometry.Point pointPreviousLeft = getPointCoordinates(positionArray, i - 1, j - 1);
                        Geometry.Point pointPreviousRight = getPointCoordinates(positionArray, i - 1, j + 1);
                        Geometry.Point pointTwoRowsBack = getPointCoordinates(positionArray, i - 2, j);

                        Geometry.Vector vector1 = Geometry.vectorBetween(pointPreviousRight, pointPreviousLeft);

                        Geometry.Vector normalVector3 = Geometry.normalize(Geometry.crossProduct(
                                Geometry.vectorBetween(pointCurrent, pointTwoRowsBack),
                                vector1
                        )); // normal vector

                        if (sonarDepthInfos[depthPositionVertical][currentSonarDepthInfosIndex].depth == 0f) {
                            normalArray[normalArrayIndex++] = normalVector3.x / 10f;
                            normalArray[normalArrayIndex++] = normalVector3.y / 10f;
                            normalArray[normalArrayIndex++] = normalVector3.z / 10f;
                        } else {
                            normalArray[normalArrayIndex++] = normalVector3.x;
                            normalArray[normalArrayIndex++] = normalVector3.y;
                            normalArray[normalArrayIndex++] = normalVector3.z;
                        }

                        // Row 199 is the last row only when all 200 rows are drawn.
                        if (i == 199) {

                            Geometry.Point pointNext = getPointCoordinates(positionArray, i + 1, j);
                            Geometry.Point pointLeft = getPointCoordinates(positionArray, i, j - 1);
                            Geometry.Point pointRight = getPointCoordinates(positionArray, i, j + 1);
                            Geometry.Point pointPrevious = getPointCoordinates(positionArray, i - 1, j);

                            Geometry.Vector vector3_2 = Geometry.vectorBetween(pointRight, pointLeft);
                            Geometry.Vector vector4 = Geometry.crossProduct(
                                    Geometry.vectorBetween(pointNext, pointPrevious),
                                    vector3_2
                            );

                            if (sonarDepthInfos[depthPositionVertical][currentSonarDepthInfosIndex].depth == 0f) {

                                normalArray[positionArrayIndex - 3] = vector4.x / 10f;
                                normalArray[positionArrayIndex - 2] = vector4.y / 10f;
                                normalArray[positionArrayIndex - 1] = vector4.z / 10f;

                            } else {

                                normalArray[positionArrayIndex - 3] = vector4.x;
                                normalArray[positionArrayIndex - 2] = vector4.y;
                                normalArray[positionArrayIndex - 1] = vector4.z;

                            }
                        }
                    }

                    // Weeds as in the contour view, every 6th column on even rows and every 8th on
                    // odd rows. Only the left side is clamped to the grid.
                    if (sonarDepthInfos[depthPositionVertical][currentSonarDepthInfosIndex].weedHeight > 0f &&
                            (j % (6 + (i % 2) * 2) == 0)) {

                        float weedHeight = sonarDepthInfos[depthPositionVertical][currentSonarDepthInfosIndex].weedHeight;
                        float weedHalfWidth = 2f / (viewWidth - 1) * 45f;

                        float weedRight = horizontalCoordinates + weedHalfWidth;
                        float weedTop = verticalCoordinates + weedHeight * maxDepthForContourRatio;
                        float weedLeft = horizontalCoordinates - weedHalfWidth;

                        weedMapPositionArray[weedMapPositionIndex++] = weedRight;
                        weedMapPositionArray[weedMapPositionIndex++] = weedTop;
                        weedMapPositionArray[weedMapPositionIndex++] = rowCoordinates;

                        weedMapPositionArray[weedMapPositionIndex++] = weedRight;
                        weedMapPositionArray[weedMapPositionIndex++] = verticalCoordinates;
                        weedMapPositionArray[weedMapPositionIndex++] = rowCoordinates;

                        weedMapPositionArray[weedMapPositionIndex++] = weedLeft < -1 ? -1 : weedLeft;
                        weedMapPositionArray[weedMapPositionIndex++] = verticalCoordinates;
                        weedMapPositionArray[weedMapPositionIndex++] = rowCoordinates;

                        weedMapPositionArray[weedMapPositionIndex++] = weedLeft < -1 ? -1 : weedLeft;
                        weedMapPositionArray[weedMapPositionIndex++] = weedTop;
                        weedMapPositionArray[weedMapPositionIndex++] = rowCoordinates;

                        numOfWeeds += 1;

                        // Weed tops raise the highest point, which enlarges the zoom-out and the
                        // height grid.
                        if (weedTop > minDepthCoordWithWeed) {
                            minDepthCoordWithWeed = weedTop;
                        }

                        if (weedTop > maxDepthCoordinates) {
                            maxDepthCoordinates = weedTop;
                        }
                    }

                    // The bottom itself also counts toward the band's highest point.
                    if ((verticalCoordinates) > maxDepthCoordinates) {
                        maxDepthCoordinates = (verticalCoordinates);
                    }

                    // Lowest y on the front row, where the front ruler sits.
                    if (i == numOfRowToDraw - 1) {
                        if (verticalCoordinates < maxDepthCoordAtEdge[0]) {
                            maxDepthCoordAtEdge[0] = verticalCoordinates; // 0 = center side, 1 = left side, 2 = right side
                        }
                    }
                }

                // Requires i % gapRow == 0 even for the last row, so 200 rows with gapRow 20
                // record rows 0, 40, 80, 120 and 160.
                if (i % gapRow == 0 && ((i / gapRow) % 2 == 0 || i == numOfRowToDraw - 1)) {
                    minDepthCoordWithWeedArray[weedArrayIndex++] = maxDepthCoordinates;
                    maxDepthCoordinates = 0f;
                }

                // Advance after each ping's first row. The bound keeps the index inside the
                // shortest page.
                if (i % pingWidthInPixel == 0) {
                    currentSonarDepthInfosIndex += 1;
                    if (currentSonarDepthInfosIndex <= currentHistorySize) {
                        coordinatesForTransitionArray = calculateOneRowCoords(
                                getDepthCoordinates(sonarDepthInfos[1][currentSonarDepthInfosIndex].depth, maxDepthForContour),
                                getDepthCoordinates(sonarDepthInfos[0][currentSonarDepthInfosIndex].depth, maxDepthForContour),
                                getDepthCoordinates(sonarDepthInfos[2][currentSonarDepthInfosIndex].depth, maxDepthForContour)
                        );
                    }
                }
            }

            // Copies the outline to y = -1, forming the side walls down to the base plane.
            for (int i = 0; i < numOfPositionVerticesToDraw; i++) {
                backGroundPositionArray[(i + numOfPositionVerticesToDraw) * 3] = backGroundPositionArray[i * 3];
                backGroundPositionArray[(i + numOfPositionVerticesToDraw) * 3 + 1] = -1;
                backGroundPositionArray[(i + numOfPositionVerticesToDraw) * 3 + 2] = backGroundPositionArray[i * 3 + 2];
            }

            // Zoom-out grows with the part of the highest point above y 0.4. It is 0.7 times that
            // with the depth grid shown and 0.35 otherwise: a highest y of 0.72 gives 0.22 or
            // 0.11. Below 0.4 the value turns negative, which enlarges the map instead.
            if (shouldShowDepthGrid && minDepthCoordWithWeed > 0.4f) {
                bottomMappingZoomOutScale = (minDepthCoordWithWeed - 0.4f) * 0.7f;
                // Forces a matrix rebuild so the new zoom-out is applied before drawing.
                updateMvpMatrix(true);
            } else {
                bottomMappingZoomOutScale = (minDepthCoordWithWeed - 0.4f) * 0.35f;
                updateMvpMatrix(true);
            }

            // Uploads the new surface geometry and draws it with lighting.
            bottomMappingViewDraw.updateMapGrid(positionArray);
            bottomMappingViewDraw.updateNormalArray(normalArray);
            bottomMappingViewDraw.updateColorArray(bottomContourMapColorVertices);

            bottomMappingViewDraw.draw(mMVPMatrix, mVTSMatrix, mLightPosInEyeSpace, numOfRowToDraw, colorIndex);

            // Later frames take the redraw-only branch until a shift or view change asks again.
            shouldRedrawBottomMapping = false;

            // The index buffer depends on the outline length, so it is sized before the positions
            // are uploaded.
            bottomMappingBottomDraw.updateIndexArray(numOfPositionVerticesToDraw);
            bottomMappingBottomDraw.updateMapGrid(backGroundPositionArray);
            bottomMappingBottomDraw.draw(mMVPMatrix);

            // Rulers are placed at the lowest edge depths and the distance from the activity.
            if (shouldShowDistanceGrid) {
                bottomMappingFrontRulerDraw.updatePositionVertexCoords(bottomMappingSideViewIndex, maxDepthCoordAtEdge[0]);
                bottomMappingFrontRulerTextDraw.updatePositionVertexCoords(bottomMappingSideViewIndex, maxDepthCoordAtEdge[0]);
                bottomMappingFrontRulerTextDraw.updateRulerTextBitmap(bottomMappingSideViewIndex, 9.0f);

                bottomMappingRulerLayoutDraw.updatePositionVertexCoords(bottomMappingSideViewIndex, maxDepthCoordAtEdge[1], maxDepthCoordAtEdge[2]);

                bottomMappingRulerTextDraw.updatePositionVertexCoords(bottomMappingSideViewIndex, maxDepthCoordAtEdge[1], maxDepthCoordAtEdge[2]);
                bottomMappingRulerTextDraw.updateRulerTextBitmap(findFishActivity.bottomMappingDistance, bottomMappingSideViewIndex);

                bottomMappingRulerLayoutDraw.draw(mMVPMatrix);
                bottomMappingRulerTextDraw.draw(mMVPMatrix);
                bottomMappingFrontRulerDraw.draw(mMVPMatrix);
                bottomMappingFrontRulerTextDraw.draw(mMVPMatrix);
            }

            // Height grid from the highest point down to the deepest y.
            if (shouldShowDepthGrid) {
                bottomMappingHeightGridDraw.updatePositionVertexCoords(minDepthCoordWithWeed, maxDepthCoord);
                bottomMappingHeightGridDraw.draw(mMVPMatrix);
            }
            bottomMappingWeedDraw.updateMapGrid(weedMapPositionArray, numOfWeeds);
            bottomMappingWeedDraw.draw(mMVPMatrix, numOfWeeds);

            if (shouldShowDepthGrid) {
                bottomMappingHeightGridTextDraw.updatePositionVertexCoords(bottomMappingSideViewIndex, minDepthCoordWithWeed);
                bottomMappingHeightGridTextDraw.updateRulerTextBitmap(heightGridInMeterArray, bottomMappingSideViewIndex);
                bottomMappingHeightGridTextDraw.draw(mMVPMatrix);
            }

            // The legend belongs to palette 2 only. It uses the static matrix so it stays put on
            // screen.
            if (colorIndex == 2) {
                bottomContourMapColorLegendTextDraw.updateRulerTextBitmap(minMaxValue[0], minMaxValue[1]);
                bottomContourMapColorLegendDraw.draw(mBackgroundStaticMatrix);
                bottomContourMapColorLegendTextDraw.draw(mBackgroundStaticMatrix);
            }
        } else {

            // Redraw-only frames still recompute the zoom-out and matrices, so gestures take
            // effect without rebuilding geometry.
            if (shouldShowDepthGrid && minDepthCoordWithWeed > 0.4f) {
                bottomMappingZoomOutScale = (minDepthCoordWithWeed - 0.4f) * 0.7f;
                updateMvpMatrix(true);
            } else {
                bottomMappingZoomOutScale = (minDepthCoordWithWeed - 0.4f) * 0.35f;
                updateMvpMatrix(true);
            }

            // The row count saved at the last rebuild tells the helper how much of its grid to
            // draw.
            bottomMappingViewDraw.draw(mMVPMatrix, mVTSMatrix, mLightPosInEyeSpace, numOfRowToDrawForMapping, colorIndex);
            bottomMappingBottomDraw.draw(mMVPMatrix);

            if (shouldShowDistanceGrid) {
                bottomMappingFrontRulerDraw.updatePositionVertexCoords(bottomMappingSideViewIndex, maxDepthCoordAtEdge[0]);
                bottomMappingFrontRulerTextDraw.updatePositionVertexCoords(bottomMappingSideViewIndex, maxDepthCoordAtEdge[0]);
                bottomMappingFrontRulerTextDraw.updateRulerTextBitmap(bottomMappingSideViewIndex, 9.0f);

                bottomMappingRulerLayoutDraw.updatePositionVertexCoords(bottomMappingSideViewIndex, maxDepthCoordAtEdge[1], maxDepthCoordAtEdge[2]);

                bottomMappingRulerTextDraw.updatePositionVertexCoords(bottomMappingSideViewIndex, maxDepthCoordAtEdge[1], maxDepthCoordAtEdge[2]);
                bottomMappingRulerTextDraw.updateRulerTextBitmap(findFishActivity.bottomMappingDistance, bottomMappingSideViewIndex);

                bottomMappingRulerLayoutDraw.draw(mMVPMatrix);
                bottomMappingRulerTextDraw.draw(mMVPMatrix);
                bottomMappingFrontRulerDraw.draw(mMVPMatrix);
                bottomMappingFrontRulerTextDraw.draw(mMVPMatrix);
            }

            if (shouldShowDepthGrid) {
                bottomMappingHeightGridDraw.updatePositionVertexCoords(minDepthCoordWithWeed, maxDepthCoord);
                bottomMappingHeightGridDraw.draw(mMVPMatrix);
            }
            // numOfWeeds still holds the count from the last rebuild here.
            bottomMappingWeedDraw.draw(mMVPMatrix, numOfWeeds);

            if (shouldShowDepthGrid) {
                bottomMappingHeightGridTextDraw.updatePositionVertexCoords(bottomMappingSideViewIndex, minDepthCoordWithWeed);
                bottomMappingHeightGridTextDraw.updateRulerTextBitmap(heightGridInMeterArray, bottomMappingSideViewIndex);
                bottomMappingHeightGridTextDraw.draw(mMVPMatrix);
            }

            if (colorIndex == 2) {
                bottomContourMapColorLegendTextDraw.updateRulerTextBitmap(minMaxValue[0], minMaxValue[1]);
                bottomContourMapColorLegendDraw.draw(mBackgroundStaticMatrix);
                bottomContourMapColorLegendTextDraw.draw(mBackgroundStaticMatrix);
            }
        }

        // Called after every bottom-map frame, rebuilt or not.
        findFishActivity.endRenderingProgressDialog();
    }

    /**
     * Reads vertex (row i, column j) from an xyz grid with GRID_WIDTH columns. i is clamped to
     * 0..BOTTOM_MAPPING_MAX_ROW - 1 and j to 0..GRID_WIDTH - 1, so neighbours off the edge return
     * the edge vertex. The row limit must match GRID_HEIGHT.
     */
    private Geometry.Point getPointCoordinates(float[] outerArray, int i, int j) {
        // i is height, j is width
        int appropriateI = (int) Geometry.clamp(i, 0f, (float) BOTTOM_MAPPING_MAX_ROW - 1f) * GRID_WIDTH * 3;
        // Example: i = -1 reads row 0 and j = 100 reads column 99 at float offset 297 within the
        // row.
        int appropriateJ = (int) Geometry.clamp(j, 0f, GRID_WIDTH - 1f) * 3;
        float x = outerArray[appropriateI + appropriateJ];
        float y = outerArray[appropriateI + appropriateJ + 1];
        float z = outerArray[appropriateI + appropriateJ + 2];
        return new Geometry.Point(x, y, z);
    }

    /**
     * Builds one row of 100 heights from the three transducers. Columns 0–16 are flat at the left
     * value, 17–49 ease to the centre, 50 is the centre, 51–79 ease to the right, and 80–99 are
     * flat at the right value.
     */
    private float[] calculateOneRowCoords(float leftSide, float center, float rightSide) {
        float[] coordinates = new float[GRID_WIDTH];
        int vertexPerRow = GRID_WIDTH;

        for (int i = 0; i < vertexPerRow; i++) {
            if (i <= 16) {
                coordinates[i] = leftSide;
            } else if (i < 50) {
                // Easing over 34 steps. Column 33 is step 17, halfway through, which gives the
                // average of left and centre: 0.5 and 0.2 give 0.35.
                coordinates[i] = calculateTransitionPoint(leftSide, center, 34, i - 16);
            } else if (i == 50) {
                coordinates[i] = center;
            } else if (i < 80) {
                // Easing over 30 steps from the centre to the right.
                coordinates[i] = calculateTransitionPoint(center, rightSide, 30, i - 50);
            } else {
                coordinates[i] = rightSide;
            }
        }

        return coordinates;
    }

    /**
     * Half-cosine ease from leftData at index 0 to the second value at index totalLength. Both
     * branches reduce to left + (right - left) * (1 - cos(π * index / totalLength)) / 2.
     */
    private float calculateTransitionPoint(float leftData, float rightDataOrCurrentData, int totalLength, int index) {

        float triangleTransitionShiftAngle = (float) (Math.PI / (float) totalLength);
        float extremeValueShift = (leftData + rightDataOrCurrentData) / 2f;

        if (leftData > rightDataOrCurrentData) {
            return (leftData - rightDataOrCurrentData) / 2f * (float) Math.cos(triangleTransitionShiftAngle * index) + extremeValueShift;
        } else {
            return (rightDataOrCurrentData - leftData) / 2f * (float) (-Math.cos(triangleTransitionShiftAngle * index)) + extremeValueShift;
        }
    }

    /**
     * Maps metres to GL height: 9 m with a scale of 18 gives 0.5, and 36 m gives -1. A zero depth
     * goes to y 0, not y 1.
     */
    private float getDepthCoordinates(float depth, float maxDepthForContour) {
        if (depth == 0f) return 0f;
        else return 1f - (depth * (1f / maxDepthForContour));
    }

    /**
     * Inverse of getDepthCoordinates for non-zero depths: y 0.5 with a scale of 18 gives 9 m.
     */
    private float getDepthInMetersFromCoordinates(float depth, float maxDepthForContour) {
        return (1f - depth) / (1f / maxDepthForContour);
    }

    /**
     * Copies a ping list under its lock and returns the depth infos of entries that have one, or
     * null when the list has fewer than two entries.
     */
    private SonarDepthInfo[] getDepthInfoArrayWithSpecifiedSize(SonarData data) {
        SonarDepthInfo[] arrayToReturn = null;

        // Remember need to sync the v2 sonar data
        synchronized (data.syncedV2SonarData) {

            // Clone existing
            List<SonarPingData> existingData = new ArrayList<>(data.syncedV2SonarData);  // Creating a shallow copy of this list

            // Declare the iterator
            Iterator<SonarPingData> iterator = existingData.iterator();

            // The array has one slot per list entry even when some entries are skipped.
            int listSize = existingData.size();

            if (listSize > 1) {
                arrayToReturn = new SonarDepthInfo[listSize];
                int depthInfoArrayIndex = 0;

                while (iterator.hasNext()) {
                    SonarPingData tempData = iterator.next();
                    // Add the depth Info to array if exists
                    arrayToReturn[depthInfoArrayIndex] = new SonarDepthInfo();

                    // Entries without depth info do not advance the index, so later infos move
                    // forward. The slot at the end may keep a new empty SonarDepthInfo, and any
                    // slots after it stay null.
                    if (tempData.sonarDepthInfo != null) {
                        arrayToReturn[depthInfoArrayIndex] = tempData.sonarDepthInfo;
                        depthInfoArrayIndex++;
                    }
                }
            }

        }

        return arrayToReturn;
    }

    // Returns at most 200 depth infos starting at startIndex
    private SonarDepthInfo[] getDepthInfoArrayWithSpecifiedSize(SonarData data, int startIndex) {
        // Returns up to 200 depth infos from startIndex on, or null when the list is empty.
        // startIndex must not exceed the list size, or subList throws.
        SonarDepthInfo[] arrayToReturn = null;

        // Remember need to sync the v2 sonar data
        synchronized (data.syncedV2SonarData) {
            // Side effect: records the full history size, which bottomMappingShift uses for
            // paging.
            bottomMappingArraySize = data.syncedV2SonarData.size();
            if (bottomMappingArraySize > 0) {

                // Have a listSize check here to avoid overflow
                int bottomMappingMaxSize = 200;
                // Example: 450 entries from 400 give entries 400..449, and from 0 they give
                // 0..199.
                int endIndex = Math.min(bottomMappingArraySize, startIndex + bottomMappingMaxSize);

                Log.d(TAG, "BottomMapping start: " + startIndex + " end: " + endIndex);

                // Clone existing
                List<SonarPingData> existingData = new ArrayList<>(data.syncedV2SonarData.subList(startIndex, endIndex));  // Creating a shallow copy of this list

                // Declare the iterator
                Iterator<SonarPingData> iterator = existingData.iterator();

                int listSize = existingData.size();

                // Null depth infos are compacted as in the overload above.
                if (listSize > 0) {
                    arrayToReturn = new SonarDepthInfo[listSize];
                    int depthInfoArrayIndex = 0;

                    while (iterator.hasNext()) {
                        SonarPingData tempData = iterator.next();
                        // Add the depth Info to array if exists
                        arrayToReturn[depthInfoArrayIndex] = new SonarDepthInfo();

                        if (tempData.sonarDepthInfo != null) {
                            arrayToReturn[depthInfoArrayIndex] = tempData.sonarDepthInfo;
                            depthInfoArrayIndex++;
                        }
                    }

                }
            }

        }

        return arrayToReturn;
    }

    /**
     * Copies the list into an array of valid pings, or returns null when the list is empty or data
     * is null.
     */
    private synchronized SonarPingData[] getSonarPingDataArray(SonarData data) {
        if (data == null) return null;

        SonarPingData[] arrayToReturn = null;

        // Clone existing
        List<SonarPingData> existingData = new ArrayList<>(data.syncedV2SonarData);  // Creating a shallow copy of this list

        // Declare the iterator
        Iterator<SonarPingData> iterator = existingData.iterator();

        // The array has one slot per entry, so skipped invalid pings leave null slots at the end.
        // Callers check for those nulls.
        int listSize = existingData.size();

        if (listSize > 0) {
            arrayToReturn = new SonarPingData[listSize];
            int sonarPingDataArrayIndex = 0;

            while (iterator.hasNext()) {
                SonarPingData tempData = iterator.next();
                // Add the ping data to array if valid
                if (tempData != null && tempData.isValid()) {
                    arrayToReturn[sonarPingDataArrayIndex] = tempData;
                    sonarPingDataArrayIndex++;
                }
            }

        }

        return arrayToReturn;
    }

    /**
     * Returns the whole-metre part of the deepest non-zero depth plus one. A deepest of 12.7 gives
     * 13, and an empty or depthless list gives 1, so the value is never 0.
     */
    private int getMarkerValue(SonarData data) {
        // Marker value need to range from 1 to end, cannot start from 0

        if (data == null) {
            return 1;
        }

        int markerValue = 0; // Starting marker value
        // Remember need to sync the v2 sonar data
        synchronized (data.syncedV2SonarData) {

            // Clone existing
            List<SonarPingData> existingData = new ArrayList<>(data.syncedV2SonarData);  // Creating a shallow copy of this list

            // Declare the iterator
            Iterator<SonarPingData> iterator = existingData.iterator();

            // The copy is taken under the list's lock, so the scan reads a stable snapshot.
            while (iterator.hasNext()) {
                SonarPingData tempData = iterator.next();
                if (tempData != null && tempData.sonarDepthInfo != null && tempData.sonarDepthInfo.depth != 0 && tempData.sonarDepthInfo.depth > markerValue) {
                    markerValue = (int) tempData.sonarDepthInfo.depth;
                }
            }

        }

        // Adding one keeps the value at least 1, so callers that divide by it never divide by
        // zero.
        return markerValue + 1; // to prevent 0 as marker value
    }

    /**
     * Selects a transducer for the directional view. It does nothing for the same index and shows
     * a toast for an index past the last list. With one transducer running it also switches the
     * channel, and it makes the 2D views draw the new list.
     */
    public void changeDirectionForDirectionalView(int currentDirection) {
        if (this.currentDirection != currentDirection) {

            // Indexes past the last list cannot be selected.
            if (currentDirection > sonarData.length - 1) {
                NewCommonFunctions.showCenterToast(findFishActivity, "THIS TRANSDUCER IS NOT ACTIVE", Toast.LENGTH_SHORT);
                return;
            }

            this.currentDirection = currentDirection;

            // A single transducer is switched between channels rather than selected.
            if (AppInstanceData.numOfTransducerRunning == 1) {
                findFishActivity.changeChannelOnT1(this.currentDirection);
            }

            // Makes the fish and scan loops stop early on their next pass.
            isDirectionChanged = true;
            findFishActivity.currentTransducer = this.currentDirection;
        }
    }

    /**
     * Draws the directional view. For each of five directions it finds the first qualifying fish
     * in the newest ping, holds that result for five seconds, and picks a texture-atlas case and a
     * depth label. A new fish found in the right view plays a sound.
     */
    private void setupForDirectionalView() {

        try {
            // The background is drawn first so the direction tiles and text blend over it.
            directionalBackgroundDraw.draw(mMVPMatrix);

            // Cleared here after the fish and scan loops have had a chance to see it.
            if (isDirectionChanged) {
                isDirectionChanged = false;
            }

            // Read once so all five directions use the same clock.
            double timestamp = CommonFunctions.getUnixTimestamp();
            for (int i = 0; i < 5; i++) {

                // With one transducer running, unselected directions show case 2 with no depth.
                if (AppInstanceData.numOfTransducerRunning == 1 && i != currentDirection) {
                    directionalViewCasesArray[i] = 2;
                    fishPositionDepthInMeters[i] = 0;
                } else {

                    // Allow a new fish every 5 seconds
                    if ((timestamp - lastSoundTimestamp[i]) >= 1000 * 5) {
                        // After 5000 units of getUnixTimestamp, meaning five seconds, the
                        // direction may search for a new fish.
                        lastSoundTimestamp[i] = timestamp;
                        shouldDrawNewFish[i] = true;
                    }

                    // A direction without data keeps the case and depth from earlier frames.
                    if (lastSonarPingData == null || lastSonarPingData[i] == null || lastSonarPingData[i].sonarDepthInfo == null) {
                        continue;
                    }

                    // The newest ping is searched only while a search is allowed. A found fish
                    // locks the result until the timer allows a search again.
                    if (shouldDrawNewFish[i]) {
                        float currentDepthInMeters = lastSonarPingData[i].sonarDepthInfo.depth;
                        int currentRangeIndex = lastSonarPingData[i].sonarDepthInfo.rangeIndex;

                        // Without a bottom there is no cutoff, so no fish search is done.
                        if (currentDepthInMeters > 0) {

                            float[] fishPositionsArray = lastSonarPingData[i].fishPositionsArrayV2;
                            int[] fishStrengthArray = lastSonarPingData[i].fishMaxIntensityArrayV2;

                            // Echoes close to the bottom are not counted.
                            float depthInMeterForFishArrayToBottom = getBottomCutoffForFindFish(currentDepthInMeters, currentRangeIndex);

                            int past_threshold = AppInstanceData.fishThreshold;

                            // Cleared before the search, so a search with no fish leaves 0.
                            fishPositionDepthInMeters[i] = 0;

                            // Case 0 is selected with no fish, case 2 is unselected with no fish.
                            if (i == currentDirection && AppInstanceData.numOfTransducerRunning == 1) {
                                directionalViewCasesArray[i] = 0;
                            } else {
                                directionalViewCasesArray[i] = 2;
                            }

                            // The first echo between surface reverb and the bottom cutoff that is
                            // stronger than the threshold wins.
                            for (int i1 = 0; i1 < fishPositionsArray.length; i1++) {
                                if (fishPositionsArray[i1] > AppInstanceData.sonarSurfaceReverb && fishPositionsArray[i1] < depthInMeterForFishArrayToBottom) {
                                    if (fishStrengthArray[i1] > past_threshold) {
                                        fishPositionDepthInMeters[i] = fishPositionsArray[i1];

                                        // Lock this direction until the five-second timer lets it
                                        // search again.
                                        shouldDrawNewFish[i] = false;

                                        if (i == currentDirection && AppInstanceData.numOfTransducerRunning == 1) {
                                            directionalViewCasesArray[i] = 1;
                                        } else {
                                            directionalViewCasesArray[i] = 3;
                                        }

                                        // Mode 1 is silent. Otherwise a sound plays only in quad
                                        // view or the non-fullscreen fish view.
                                        if (mode != 1) {
                                            // Condition to play sound only when in their specific view
                                            if (findFishActivity.isDirectionalQuadView || (!findFishActivity.isDirectionalFishingFullScreenMode && findFishActivity.isDirectionalFishView) ) {
                                                playSoundForFish();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            // No bottom: case 0 for the selected direction, 2 for others.
                            fishPositionDepthInMeters[i] = 0;
                            if (i == currentDirection && AppInstanceData.numOfTransducerRunning == 1) {
                                directionalViewCasesArray[i] = 0;
                            } else {
                                directionalViewCasesArray[i] = 2;
                            }
                        }

                    } else {
                        // While locked, the selected direction keeps showing the fish case.
                        if (i == currentDirection && AppInstanceData.numOfTransducerRunning == 1) {
                            directionalViewCasesArray[i] = 1;
                        }
                    }

                    // With more than one transducer running, a direction with no fish depth shows
                    // its bottom depth.
                    if (fishPositionDepthInMeters[i] == 0 && AppInstanceData.numOfTransducerRunning != 1) {
                        fishPositionDepthInMeters[i] = lastSonarPingData[i].sonarDepthInfo.depth;
                    }
                }
            }

            // Atlas cases and depth text are updated for the current front rotation before
            // drawing.
            directionalViewDraw.updateBitmapUvCoords(directionalViewCasesArray, AppInstanceData.frontRotationPosition);
            directionalViewFishDepthTextDraw.updateFishViewBitmap(fishPositionDepthInMeters, AppInstanceData.frontRotationPosition, mResources.getString(R.string.front));

            directionalViewDraw.draw(mMVPMatrix);
            directionalViewFishDepthTextDraw.draw(mMVPMatrix);

        } catch (OutOfMemoryError mem) {
            Timber.e(mem);
        }
    }

    /**
     * Draws the scrolling fish view for one transducer. Each ping is a column from the right edge
     * (newest) leftward, with fish quads for every qualifying echo, a coloured column below the
     * bottom, and a weed sprite. The ruler panel then receives the marker depth and range.
     */
    private void setupForFish(SonarData data) {

        if (data == null)
            return;

        // Set the internal depth marker position
        markerPosition = viewHeight - ((int) (viewHeight * fishViewDepthPositionPercentageV2));
        // get Max depth marker value
        float maxMarkerValue = getMarkerValue(data);

        // Depth shown at y = -1. A deepest depth of 12.7 gives marker 13 and 13 / 0.9 ≈ 14.44 m,
        // so the 13 m line sits at 1 - 13 * 2 / 14.44 = -0.8, with 10% of the height below it.
        float maxDepthForScan = maxMarkerValue / (1f - fishViewDepthPositionPercentageV2);//for detectable space

        // Setup array list
        List<SonarPingData> existingData = new ArrayList<>(data.syncedV2SonarData);  // Creating a shallow copy of this list

        // Declare the iterator
        Iterator<SonarPingData> iterator = existingData.iterator();

        // No lock is taken for this copy.
        int listSize = existingData.size();

        // Orientation here comes from the device's display metrics, not from the surface size.
        DisplayMetrics dm = new DisplayMetrics();
        findFishActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int deviceWidth = dm.widthPixels;
        int deviceHeight = dm.heightPixels;

        // 2, 4 or 8 pixels per ping column.
        int viewWidthInPx = getPingWidthForSpeed();

        // Check if portrait and truncate array if need
        if (deviceHeight > deviceWidth) {
            // In portrait only the newest pings that fit the shorter side are kept: 1080 pixels at
            // 4 per ping keeps 270.
            int availablePixel = viewWidth < viewHeight ? viewWidth : viewHeight;

            if (availablePixel / viewWidthInPx < listSize) {
                listSize = availablePixel / viewWidthInPx;
                existingData = existingData.subList(existingData.size() - listSize, existingData.size());
                iterator = existingData.iterator();
            }
        }

        if (listSize > 0) {
            // Buffers reused for every column. Only the first endNumberForPositionVertexCoords
            // vertices are drawn each time.
            float[] fishViewPositionVertex = new float[data_points_per_column * COORDS_PER_POSITION_VERTEX];
            float[] fishViewColorVertex = new float[data_points_per_column * COORDS_PER_COLOR_VERTEX];
            // Corners of one fish quad, reused for each fish.
            float[] positionVertexCoordsForSingleFish = new float[12]; //fish single vertex vertice
            int rangeIndex = 0;

            int columnNumber = 0;

            while (iterator.hasNext()) {

                // A direction change stops the frame partway, and the rest is drawn next frame.
                if (isDirectionChanged) break;

                SonarPingData tempData = iterator.next();

                // Entries without depth info are skipped, but they still count in listSize, so
                // later columns keep their x.
                if (tempData == null || tempData.sonarDepthInfo == null)
                    continue;

                float currentDepthInMeters = tempData.sonarDepthInfo.depth;
                int currentRangeIndex = tempData.sonarDepthInfo.rangeIndex;
                // Sample index at which the bottom was found, the start of the column below the
                // bottom.
                int dataPoints250ToUseStartPosition = tempData.sonarDepthInfo.depthPosition;

                // GL width of one column: 4 pixels on a 1080-wide surface is 2 / 1080 * 4 ≈
                // 0.0074.
                float widthRatio = (2f / viewWidth) * viewWidthInPx; //OpenGL Draw Width
                // GL units per metre, with 0 m at y = 1.
                float viewPortPixelToOpenGLDraw = 2f / maxDepthForScan; //OpenGL Draw Height
                float widthRatioForFish = (2f / viewWidth);
                float heightRatioForFish = (2f / viewHeight);

                // Fish this close to the bottom are ignored.
                float depthInMeterForFishArrayToBottom = getBottomCutoffForFindFish(currentDepthInMeters, currentRangeIndex);

                int past_threshold = AppInstanceData.fishThreshold;
                // Look for fish before we draw the data
                boolean shouldContinue = false;

                if (currentDepthInMeters > 0) {

                    // Every qualifying echo among the 1000 slots is drawn, not only the first.
                    for (int i = 0; i < 1000; i++) {

                        // Pings without fish data skip the fish pass but still draw their column.
                        if (tempData.fishPositionsArrayV2 == null) break;

                        float depthValue = tempData.fishPositionsArrayV2[i];
                        int intensity = tempData.fishMaxIntensityArrayV2[i];

                        // Here an echo exactly at surface reverb still counts.
                        if (depthValue >= AppInstanceData.sonarSurfaceReverb && depthValue < depthInMeterForFishArrayToBottom) {
                            if (intensity > past_threshold) {
                                fishDraw.updateFishViewBitmap(depthValue);
                                // Size is offset by 2.5, so size 0 still gives a 75-pixel-tall,
                                // 150-pixel-wide fish. The quad starts at the column and extends
                                // to the right.
                                float scaledSizeValue = tempData.fishSizesArrayV2[i] + 2.5f;
                                float fishHalfHeight = scaledSizeValue * 15f * heightRatioForFish;
                                // The newest column, number listSize - 1, sits at x = 1, and each
                                // older column moves one column width to the left.
                                float columnCoordinates = 1f - (listSize - 1 - columnNumber) * widthRatio;
                                float depthCoordinates = 1f - depthValue * viewPortPixelToOpenGLDraw;
                                float fishRight = columnCoordinates + scaledSizeValue * 30f * widthRatioForFish * 2f;

                                positionVertexCoordsForSingleFish[0] = columnCoordinates;
                                positionVertexCoordsForSingleFish[1] = depthCoordinates + fishHalfHeight;
                                // z 0.5 puts fish in front of the ping column at z 0.
                                positionVertexCoordsForSingleFish[2] = 0.5f;

                                positionVertexCoordsForSingleFish[3] = columnCoordinates;
                                positionVertexCoordsForSingleFish[4] = depthCoordinates - fishHalfHeight;
                                positionVertexCoordsForSingleFish[5] = 0.5f;

                                positionVertexCoordsForSingleFish[6] = fishRight;
                                positionVertexCoordsForSingleFish[7] = depthCoordinates - fishHalfHeight;
                                positionVertexCoordsForSingleFish[8] = 0.5f;

                                positionVertexCoordsForSingleFish[9] = fishRight;
                                positionVertexCoordsForSingleFish[10] = depthCoordinates + fishHalfHeight;
                                positionVertexCoordsForSingleFish[11] = 0.5f;
                                fishDraw.updatePositionVertexCoords(positionVertexCoordsForSingleFish);

                                fishDraw.draw(mMVPMatrix);

                                // Records that this column had a fish, for the sound check below.
                                shouldContinue = true;
                            }
                        }
                    }
                }

                // Columns are drawn only when the bottom display is on.
                if (currentDepthInMeters >= 0 && AppInstanceData.isBottomDisplayOn) {
                    int endNumberForPositionVertexCoords;

                    // No bottom found: a two-vertex stub 3 pixels high at the bottom edge.
                    if (currentDepthInMeters == 0) {
                        // No bottom found: draw a short bottom bar to avoid empty vertices
                        fishViewPositionVertex[0] = (1f - (listSize - 1 - columnNumber) * widthRatio);
                        fishViewPositionVertex[1] = heightRatioForFish * 3F + -1;
                        fishViewPositionVertex[2] = 0;
                        fishViewPositionVertex[3] = fishViewPositionVertex[0];
                        fishViewPositionVertex[4] = -1;
                        fishViewPositionVertex[5] = 0;
                        fishViewColorVertex[0] = 235F / 255F; //R
                        fishViewColorVertex[1] = 145F / 255F; //G
                        fishViewColorVertex[2] = 0 / 255F; //B
                        fishViewColorVertex[3] = 255 / 255F; //A
                        fishViewColorVertex[4] = 235F / 255F;
                        fishViewColorVertex[5] = 145F / 255F;
                        fishViewColorVertex[6] = 0 / 255F;
                        fishViewColorVertex[7] = 255 / 255F;

                        endNumberForPositionVertexCoords = 2;
                    } else {
                        // Vertices below the bottom, scaled from depthPosition by the space left
                        // under the bottom. Marker depth 14.44 m with a bottom at 13 m and
                        // depthPosition 900 gives 0.111 * 900 = 100, and 100 samples remain, so
                        // 100 are drawn. The result is kept between 2 and the samples left.
                        endNumberForPositionVertexCoords = (int) ((maxDepthForScan / currentDepthInMeters - 1) * dataPoints250ToUseStartPosition);
                        int remainingDepth = 1000 - dataPoints250ToUseStartPosition;
                        if (endNumberForPositionVertexCoords > remainingDepth) {
                            endNumberForPositionVertexCoords = remainingDepth;
                        } else if (endNumberForPositionVertexCoords < 2) {
                            endNumberForPositionVertexCoords = 2;
                        }

                        final float depthToPixel = viewPortPixelToOpenGLDraw * currentDepthInMeters;
                        // Spreads the vertices from the bottom line down to y = -1. A bottom at
                        // 1.8 GL units below the top with 100 vertices gives steps of 0.2 / 99.
                        final float finalYCoords = (2f - depthToPixel) / (endNumberForPositionVertexCoords - 1);//depth marker pixel to surface reverb section

                        for (int i = 0; i < endNumberForPositionVertexCoords; i++) {
                            // All vertices share the column's x, so the column is a vertical
                            // strip.
                            fishViewPositionVertex[i * 3] = 1f - ((listSize - 1 - columnNumber) * widthRatio);
                            fishViewPositionVertex[(i * 3) + 1] = (1f - depthToPixel) - (finalYCoords * i);
                            fishViewPositionVertex[(i * 3) + 2] = 0f;
                            float colorRed;

                            // The column is split into thirds. The top third is the sample
                            // intensity plus 150 capped at 253, the middle third is the raw
                            // intensity, and the bottom third is 0.
                            int sectionNumber = endNumberForPositionVertexCoords / 3;

                            if (i < sectionNumber) {
                                if (tempData.singleIntArray != null) {
                                    float valueOfThisIntensity = tempData.singleIntArray[dataPoints250ToUseStartPosition + i];
                                    // Reads intensities from the bottom sample onward.
                                    colorRed = Math.min(valueOfThisIntensity + 150f, 253f);
                                } else {
                                    colorRed = 253;
                                }
                            } else if (i >= sectionNumber && i < sectionNumber * 2) {
                                if (tempData.singleIntArray != null) {
                                    // Middle third: intensity as is, or half of 253 without
                                    // samples.
                                    colorRed = tempData.singleIntArray[dataPoints250ToUseStartPosition + i];
                                } else {
                                    colorRed = 253f / 2f;
                                }
                            } else {
                                colorRed = 0;
                            }

                            // Color with opacity of 1f as last value A
                            fishViewColorVertex[i * 4] = colorRed / 255f; // RED
                            // Green is derived from red as (red + 30) / 2, and blue is fixed.
                            fishViewColorVertex[i * 4 + 1] = (colorRed + 30f) / 2f / 255f; // GREEN
                            fishViewColorVertex[i * 4 + 2] = 34f / 255f; // BLUE
                            fishViewColorVertex[i * 4 + 3] = 1f; // A
                        }
                    }
                    // Uploads only the buffers; the draw call says how many vertices to use.
                    fishViewPingDataDraw.setPositionVertex(fishViewPositionVertex);
                    fishViewPingDataDraw.setColorVertex(fishViewColorVertex);

                    fishViewPingDataDraw.draw(mMVPMatrix, viewWidthInPx, endNumberForPositionVertexCoords);

                    // check for locate weed here
                    if (tempData.sonarDepthInfo.weedHeight > 0 && AppInstanceData.powerSettingPosition > 2) {
                        // Weed quad 6 pixels either side of the column, from the bottom up by the
                        // weed height. It is drawn only when weed is reported and the power
                        // setting is above 2.
                        float[] weedPositionVertexCoords = new float[12];
                        float weedHeightInMeters = tempData.sonarDepthInfo.weedHeight;
                        int weedType = tempData.sonarDepthInfo.weedType;

                        float weedHalfWidth = widthRatioForFish * 6f;
                        float columnCoordinates = 1f - widthRatio * (listSize - 1 - columnNumber);
                        float bottomCoordinates = 1f - viewPortPixelToOpenGLDraw * currentDepthInMeters;
                        float weedTop = weedHeightInMeters * viewPortPixelToOpenGLDraw + bottomCoordinates;

                        weedPositionVertexCoords[0] = columnCoordinates + weedHalfWidth;
                        weedPositionVertexCoords[1] = weedTop;
                        weedPositionVertexCoords[2] = 0.5f;

                        weedPositionVertexCoords[3] = columnCoordinates + weedHalfWidth;
                        weedPositionVertexCoords[4] = bottomCoordinates;
                        weedPositionVertexCoords[5] = 0.5f;

                        weedPositionVertexCoords[6] = columnCoordinates - weedHalfWidth;
                        weedPositionVertexCoords[7] = bottomCoordinates;
                        weedPositionVertexCoords[8] = 0.5f;

                        weedPositionVertexCoords[9] = columnCoordinates - weedHalfWidth;
                        weedPositionVertexCoords[10] = weedTop;
                        weedPositionVertexCoords[11] = 0.5f;

                        weedDraw.updatePositionVertexCoords(weedPositionVertexCoords);

                        // The weed type picks one of the six decoded images. Other types, or a
                        // missing array as in the 3D modes, draw nothing.
                        if (weedBitmap != null && weedBitmap.length > weedType && weedType >= 0) {
                            weedDraw.updateWeedViewBitmap(weedBitmap[weedType]);

                            weedDraw.draw(mMVPMatrix);
                        }
                    }
                }

                // Counted for every entry reached, including skipped ones.
                columnNumber++;

                // Sound is checked once per frame, after processing the second-newest entry, when
                // columnNumber has reached size - 1, and only if that column had a fish.
                // Directional mode allows it only in full screen, and mode 1 never.
                if (mode != 1) {
                    // Condition to play sound only when not in directional view or when in directional full screen
                    if (!AppInstanceData.isDirectionalOn || findFishActivity.isDirectionalFishingFullScreenMode) {
                        if (shouldContinue) {
                            if (columnNumber == existingData.size() - 1) {
                                playSoundForFish();
                            }
                        }
                    }
                }

                // Takes the range index from the same second-newest entry for the ruler.
                if (columnNumber == existingData.size() - 1) {
                    rangeIndex = tempData.sonarDepthInfo.rangeIndex;
                }
            }

            // Update ruler panel
            rulerPanel.fishViewCurrentdepth = maxMarkerValue;
            // The ruler panel redraws with the marker depth and range index.
            rulerPanel.fishViewCurrentRangeIndex = rangeIndex;
            rulerPanel.allowScreenUpdate = true;
        }
    }

    /**
     * Plays the PING asset when sound is on and allowed, at most once per 3000 units of
     * getUnixTimestamp across every mode.
     */
    private void playSoundForFish() {

        // Condition to allow play sound or not
        if (AppInstanceData.isSoundOn && NewCommonFunctions.checkIfSoundsAreAllowed(findFishActivity) && CommonFunctions.checkForNonEmptyAndNonNullString("PING")) {
            // Have this timeStamp to check if the current time is greater than last trigger time + delay
            double timeStamp = CommonFunctions.getUnixTimestamp();
            // Sounds within 3000 of the last one are dropped.
            if (timeStamp - lastFishTimestamp > 3000) {
                lastFishTimestamp = timeStamp;
                NewCommonFunctions.playSoundFromAssetsWithDelay(findFishActivity, "PING");
            }
        }


    }

    /**
     * Draws the raw colour scan. The newest pings that fit the width become vertical strips of
     * 1000 coloured vertices, with the newest at the right edge.
     */
    private void setupForScan(SonarData data) {

        if (data == null) {
            return;
        }

        // Created lazily because onSurfaceCreated skips it in 3D modes.
        if (singlePingDataDraw == null) {
            singlePingDataDraw = new ScanPanelV3SinglePingDataDraw();
        }

        // Two floats per position vertex (x, y) and three per colour (r, g, b).
        int positionArraySize = data_points_per_column * 2;
        int colorArraySize = data_points_per_column * 3;

        int widthDrawCount = 0; // for width drawing just to ensure not drawing too much width

        // 2, 4 or 8 pixels per ping column.
        int viewWidthInPx = getPingWidthForSpeed();

        // Setup array list
        List<SonarPingData> existingData = new ArrayList<>(data.syncedV2SonarData);  // Creating a shallow copy of this list

        // Declare the iterator
        Iterator<SonarPingData> iterator = existingData.iterator();

        // Columns that fit the width, rounded up: 1080 at 4 pixels gives 270.
        int maxWidthCount = (int) Math.ceil(((float) viewWidth / (float) viewWidthInPx));

        int listSize = existingData.size();

        // Number of columns actually drawn, at most getMaxSizeNeeded.
        int drawSize = listSize > data.getMaxSizeNeeded() ? data.getMaxSizeNeeded() : listSize;

        float[] scanViewPositionVertex = new float[positionArraySize];
        float[] scanViewColorVertex = new float[colorArraySize];

        // GL width per column, 2 / maxWidthCount.
        float widthRatioForScan = 2f / (float) maxWidthCount;
        // 1000 samples span y from 1 down to -1 in steps of 2 / 999.
        float heightRatioForScan = 2f / (data_points_per_column - 1f);

        int dataIndex = 0;

        while (iterator.hasNext()) {

            // A direction change stops the loop, as in the fish view.
            if (isDirectionChanged) break;

            SonarPingData tempData = iterator.next();
            // Only draw the newest entries that fit
            if (tempData != null && dataIndex >= listSize - data.getMaxSizeNeeded()) {

                // One vertex per sample, top to bottom.
                for (int i = 0; i < data_points_per_column; i++) {
                    int indexToAt = i * 2;

                    // The first qualifying column sits furthest left, and the last at x = 1.
                    scanViewPositionVertex[indexToAt] = 1f - (float) (drawSize - 1 - widthDrawCount) * widthRatioForScan;
                    scanViewPositionVertex[indexToAt + 1] = 1f - i * heightRatioForScan;

                    // When colorIntColumn is null the colours written for the previous column are
                    // reused.
                    if (tempData.colorIntColumn != null) {
                        int colorValueInt = tempData.colorIntColumn[i];
                        scanViewColorVertex[i * 3] = Color.red(colorValueInt) / 255f;//Red
                        scanViewColorVertex[i * 3 + 1] = Color.green(colorValueInt) / 255f; // Green
                        scanViewColorVertex[i * 3 + 2] = Color.blue(colorValueInt) / 255f; // Blue
                    }
                }
                // Uploads and draws this column before moving to the next.
                singlePingDataDraw.setPositionVertex(scanViewPositionVertex);
                singlePingDataDraw.setColorVertex(scanViewColorVertex);

                singlePingDataDraw.draw(mMVPMatrix, viewWidthInPx);

                // Only drawn columns advance the x position.
                widthDrawCount++;
            }

            // Counts every entry, so only the newest entries, at or past listSize -
            // getMaxSizeNeeded, pass the check above.
            dataIndex++;
        }

        // The ruler panel redraws with the scan.
        rulerPanel.allowScreenUpdate = true;
    }

    /**
     * Draws the ice-fishing flasher from the last ping of transducer 0. Each sample becomes two
     * vertices of one colour; samples below the bottom are solid, weak samples are transparent,
     * and a qualifying echo plays a sound.
     */
    private void setupForFlasher() {

        // Created lazily in case onSurfaceCreated ran before ice fishing was on.
        if (flasherDataDraw == null) {
            flasherDataDraw = new ScanPanelV3FlasherDataDraw();
        }

        try {
            if (lastSonarPingData[0] != null) {
                if (lastSonarPingData[0].sonarDepthInfo != null) {
                    SonarDepthInfo tempDepthInfo = lastSonarPingData[0].sonarDepthInfo;

                    int[] sonarIntDepths = lastSonarPingData[0].singleIntArray;

                    float currentDepthInMeters = tempDepthInfo.depth;
                    int currentRangeIndex = tempDepthInfo.rangeIndex;

                    // Sample index of the bottom. The formula treats range index k as a full scale
                    // of (k + 1) * 10 m, so 12 m at index 1 gives 12 / 20 * 1000 = 600.
                    int indexToStopIfCan = (int) (currentDepthInMeters / ((currentRangeIndex + 1) * 10) * data_points_per_column);

                    // Echoes this close to the bottom do not count as fish.
                    float depthInMeterForFishArrayToBottom = getBottomCutoffForFindFish(currentDepthInMeters, currentRangeIndex);

                    int past_threshold = AppInstanceData.fishThreshold;

                    // Eight floats per sample: two vertices, each with r, g, b and a.
                    float[] colorVertexForFlasher = new float[data_points_per_column * 4 * 2];
                    boolean shouldContinue = false;

                    // The loop covers every colour entry, so the fish and intensity arrays must be
                    // at least as long.
                    int[] colorArray = lastSonarPingData[0].colorIntColumn;

                    // Each sample fills both vertices of its pair in one pass.
                    for (int i = 0; i < colorArray.length; i++) {
                        float depthValue = lastSonarPingData[0].fishPositionsArrayV2[i];
                        int intensity = lastSonarPingData[0].fishMaxIntensityArrayV2[i];
                        if (currentDepthInMeters > 0) { // if there is surface bottom after draw
                            // Samples below the bottom are solid and opaque.
                            if (i > indexToStopIfCan) {
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2)] = 255f / 255f;
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 1] = 140f / 255f;
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 2] = 0f / 255f;
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 3] = 1f;

                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 4] = 255f / 255f;
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 5] = 140f / 255f;
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 6] = 0f / 255f;
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 7] = 1f;
                            } else {
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2)] = Color.red(colorArray[i]) / 255f;
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 1] = Color.green(colorArray[i]) / 255f;
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 2] = Color.blue(colorArray[i]) / 255f;
                                // Samples with raw intensity above 14 are opaque. The rest get
                                // alpha 0 and blending hides them.
                                if (sonarIntDepths[i] > 14) {
                                    colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 3] = 1f;
                                } else {
                                    colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 3] = 0f;
                                }
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 4] = Color.red(colorArray[i]) / 255f;
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 5] = Color.green(colorArray[i]) / 255f;
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 6] = Color.blue(colorArray[i]) / 255f;

                                if (sonarIntDepths[i] > 14) {
                                    colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 7] = 1f;
                                } else {
                                    colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 7] = 0f;
                                }
                            }

                            // The fish check only decides the sound; nothing is drawn for fish
                            // here.
                            if ((depthValue > AppInstanceData.sonarSurfaceReverb && depthValue < depthInMeterForFishArrayToBottom)) {
                                if (intensity > past_threshold) {
                                    shouldContinue = true;
                                }
                            }
                        } else {
                            // No bottom found: draw the whole column with its own colors
                            colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2)] = Color.red(colorArray[i]) / 255f;
                            colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 1] = Color.green(colorArray[i]) / 255f;
                            colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 2] = Color.blue(colorArray[i]) / 255f;
                            if (sonarIntDepths[i] > 14) {
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 3] = 1f;
                            } else {
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 3] = 0f;
                            }
                            colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 4] = Color.red(colorArray[i]) / 255f;
                            colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 5] = Color.green(colorArray[i]) / 255f;
                            colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 6] = Color.blue(colorArray[i]) / 255f;
                            if (sonarIntDepths[i] > 14) {
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 7] = 1f;
                            } else {
                                colorVertexForFlasher[i * (COORDS_PER_COLOR_VERTEX * 2) + 7] = 0f;
                            }

                            // Without a bottom, only the surface reverb limit applies.
                            if (depthValue > AppInstanceData.sonarSurfaceReverb) {
                                if (intensity > past_threshold) {
                                    shouldContinue = true;
                                }
                            }
                        }
                    }

                    // The flasher uses only the colours; its positions belong to the helper.
                    flasherDataDraw.setColorVertex(colorVertexForFlasher);

                    flasherDataDraw.draw(mMVPMatrix);

                    // Mode 1 is silent.
                    if (mode != 1) {
                        if (shouldContinue) {
                            playSoundForFish();
                        }
                    }
                }
            }
        } catch (OutOfMemoryError mem) {
            Timber.e(mem);
        }
    }

    /**
     * Pixels per ping column. A wired sonar gives 2 at speed 0 and 8 at speed 2, and every other
     * case, including any Wi-Fi sonar, gives 4.
     */
    private int getPingWidthForSpeed() {
        if (!AppInstanceData.isUsingWifiSonar) {
            switch (AppInstanceData.sonarScreenSpeed) {
                case 0:
                    return 2;
                case 2:
                    return 8;
            }
        }

        return 4;
    }

    /**
     * Sets the zoom and pan directly, without clamping.
     */
    public void setSpecificScaleAndTranslation(float newScaleY, float newTranslateY) {
        scaleY = newScaleY;
        positionY = newTranslateY;
    }

    /**
     * Zooms the 2D view while keeping the top margin: the amount by which the scaled top edge sits
     * above y = 1. Starting from scaleY 2 and positionY 1, the margin is 0; zooming to 3 gives
     * positionY 2, so the top still sits at 3 - 2 = 1. This holds when currentScaleY equals the
     * current scaleY.
     */
    public void setScaleFactor(float newScaleY, float currentScaleY) {
        // Current top edge is scaleY - positionY, so this is how far it sits above the viewport
        // top.
        float marginTranslation = currentScaleY - (positionY + 1f);
        scaleY *= (newScaleY / currentScaleY);
        positionY = scaleY - marginTranslation - 1f;

        // Passing zero shifts just clamps positionY to the new scale.
        if (!AppInstanceData.isBottomMappingOn) {
            setTranslateFactor(0f, 0f, scaleY);
        }
    }

    /**
     * Applies a pan given in pixels. The bottom map accumulates it in translationX and
     * translationY, clamped to a box that grows with scale; the 2D views move positionY within
     * their scale limits.
     */
    public void setTranslateFactor(float translateX, float translateY, float scaleY) {
        // Pixels to GL units. Y uses the full height of 2 units, X uses half, so 540 pixels across
        // a 1080-wide surface moves the map 0.5.
        float shiftY = (translateY / ((float) viewHeight)) * 2;
        float shiftX = (translateX / ((float) viewWidth));

        // Screen Y grows downward, so it is subtracted.
        if (AppInstanceData.isBottomMappingOn) {
            this.translationY += -shiftY;
            this.translationX += shiftX;

            // Up to scale 5 the map may move ±0.4 * scale across and ±0.2 * scale vertically.
            // Beyond that the limits halve.
            if (scaleY <= 5) {
                this.translationX = Math.max(-0.4f * scaleY, Math.min(this.translationX, 0.4f * scaleY));
                this.translationY = Math.max(-0.2f * scaleY, Math.min(this.translationY, 0.2f * scaleY));
            } else {
                this.translationX = Math.max(-0.2f * scaleY, Math.min(this.translationX, 0.2f * scaleY));
                this.translationY = Math.max(-0.1f * scaleY, Math.min(this.translationY, 0.1f * scaleY));
            }
        } else {

            // Keeps positionY within 1 - scaleY .. scaleY - 1, which is -1..1 at scale 2. At scale
            // 1 it stays at 0.
            if (positionY + shiftY < -scaleY + 1) {
                positionY = -scaleY + 1;
            } else if (positionY + shiftY > scaleY - 1) {
                positionY = scaleY - 1;
            } else if (scaleY > 1) {
                positionY = positionY + shiftY;
            }

        }

    }

    /**
     * Two degrees of tilt per unit of rotation, kept between 0 and 40.
     */
    public void setRotationFactor(float rotation) {

        rotationAlongX = Math.max(0, Math.min(rotationAlongX + rotation * 2, 40));

    }

    /**
     * Requests one frame with a screenshot and waits for the GL thread to fill cacheScreenshot. It
     * has to be called off the GL thread, because that frame cannot run while this thread sleeps
     * on it. It returns null on timeout or capture failure, and clears the field so the bitmap
     * passes to the caller.
     */
    public Bitmap getLastScreenshoot(GLSurfaceView gLView) {
        allowScreenUpdate = true;
        screenshot = true; //enabling screeshot
        gLView.requestRender();
        // Milliseconds slept so far.
        int i = 0;
        try {
            while (cacheScreenshot == null) {// waits for the screenshot to be obtained. Will wait a max two second for this task to execute
                Thread.sleep(50);
                i += 50;
                // Gives up after about 2050 ms, 41 sleeps of 50 ms.
                if (i > 2000) {
                    break;
                }

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A late capture arriving after this line stays in cacheScreenshot for the next call.
        Bitmap result = cacheScreenshot;
        cacheScreenshot = null;
        return result;
    }

    /**
     * Checks if we've had an error inside of OpenGL ES, and if so what that error is.
     *
     * @param op Label for the operation in question.
     */
    public static void checkGlError(String op) {
        // Logs and throws on the first pending error, so at most one error is reported per call.
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("OpenGL ES", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    // Depth above the bottom below which echoes are not counted as fish
    private float getBottomCutoffForFindFish(float currentDepthInMeters, int currentRangeIndex) {
        // The cutoff is 20 data points above the bottom, or 50 at range index 0.
        int dataPointOffset = 20;
        if (currentRangeIndex == 0) {
            dataPointOffset = 50;
        }

        // Subtracts from the bottom depth the metres that SonarFilterFunctions gives for that many
        // data points at this range.
        return currentDepthInMeters - SonarFilterFunctions.getDepthInMeterForPosition(dataPointOffset, currentRangeIndex);
    }
}
