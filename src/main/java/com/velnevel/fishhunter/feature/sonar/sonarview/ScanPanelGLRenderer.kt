/*
 * Renders the sonar scan panel with OpenGL ES 2.0 in one of several drawing views: raw data, fish
 * view, flasher, 3D fishing, bottom mapping or directional. onSurfaceCreated sets GL state and
 * builds only the sub-renderers the fixed sonarView needs. onSurfaceChanged records the size, the
 * camera and a static background matrix. Each onDrawFrame, once drawing has started, rebuilds the
 * matrices if a flag asks for it. It then hands the shared sonar data, config and callback to the
 * renderers for the current drawing view. Outside setters only change fields and raise
 * isViewChanged or isViewTransformed, so their effect lands on the next frame.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.velnevel.fishhunter.core.service.OpenGlAssetsProvider
import com.velnevel.fishhunter.core.sonar.SonarData
import com.velnevel.fishhunter.core.utils.FeatureFlag
import com.velnevel.fishhunter.data.MapViewOrientation
import com.velnevel.fishhunter.data.SonarDrawingView
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.data.TiltLevel
import com.velnevel.fishhunter.feature.sonar.sonarview.viewdrawer.updateDataAndDraw
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BackgroundRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingColorLegendRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingColorLegendTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingDataRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingDepthGridRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingDepthGridTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingFrontRulerRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingFrontRulerTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingRulerLayoutRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingRulerTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.BottomMappingSideWallRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.DirectionalBackgroundRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.DirectionalFishDepthTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.DirectionalViewLayoutRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FishRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FishViewRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FishViewStaticColorRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.Fishing3DBottomRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.Fishing3DDataRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FlasherDataRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FlasherLayoutRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.FlasherRulerTextRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.RawDataRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.WeedFor3DRenderer
import com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer.WeedRenderer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.max
import kotlin.math.min
import timber.log.Timber

/**
 * Fraction of the height that RulerContent removes from the fish-view ruler, e.g. 2400 px × (1 −
 * 0.1) = 2160 px.
 */
const val fishViewDepthPositionPercentage = 0.1f

/**
 * The init arguments are only starting values; updateConfigData, updateUiState and
 * updateDrawingView replace them. sonarView is fixed, so the set of sub-renderers built in
 * onSurfaceCreated is fixed too. The current sonarDrawingView must be one whose renderers are in
 * that set, since reading an unassigned lateinit property throws
 * UninitializedPropertyAccessException.
 */
class ScanPanelGLRenderer(
    initDrawingView: SonarDrawingView,
    initConfigData: SonarConfigData,
    initUiState: SonarUiState,
    private val sonarView: SonarView,
    private val sonarDataArray: Array<SonarData>,
    private val rendererCallback: RendererCallback,
    private val openGlAssetsProvider: OpenGlAssetsProvider,
) : GLSurfaceView.Renderer {

    /**
     * Only assigned by initForBottomMapping, which hands it to the depth-grid text renderer.
     */
    private lateinit var depthUnitTextPair: Pair<String, String>
    /**
     * This and the renderers and bitmaps below are each assigned only by the init methods that
     * onSurfaceCreated picks for sonarView. Some, such as fishRenderer, backgroundRenderer and
     * weedFor3DRenderer, are built by more than one of them.
     */
    private lateinit var rawDataRenderer: RawDataRenderer
    private lateinit var backgroundRenderer: BackgroundRenderer
    private lateinit var weedRenderer: WeedRenderer
    private lateinit var fishRenderer: FishRenderer
    private lateinit var fishViewRenderer: FishViewRenderer
    private lateinit var fishViewStaticColorRenderer: FishViewStaticColorRenderer
    private lateinit var flasherDataRenderer: FlasherDataRenderer
    private lateinit var flasherLayoutRenderer: FlasherLayoutRenderer
    private lateinit var flasherRulerTextRenderer: FlasherRulerTextRenderer
    /**
     * The same provider fish image, whether set by initForFishView or by initFor3DFishing.
     */
    private lateinit var fishBitmap: Bitmap
    private lateinit var fishing3DDataRenderer: Fishing3DDataRenderer
    private lateinit var fishing3DBottomRenderer: Fishing3DBottomRenderer
    private lateinit var weedFor3DBitmap: Bitmap
    private lateinit var weedFor3DRenderer: WeedFor3DRenderer
    private lateinit var bottomMappingDataRenderer: BottomMappingDataRenderer
    private lateinit var bottomMappingSideWallRenderer: BottomMappingSideWallRenderer
    private lateinit var bottomMappingRulerLayoutRenderer: BottomMappingRulerLayoutRenderer
    private lateinit var bottomMappingRulerTextRenderer: BottomMappingRulerTextRenderer
    private lateinit var bottomMappingFrontRulerRenderer: BottomMappingFrontRulerRenderer
    private lateinit var bottomMappingFrontRulerTextRenderer: BottomMappingFrontRulerTextRenderer
    private lateinit var bottomMappingDepthGridRenderer: BottomMappingDepthGridRenderer
    private lateinit var bottomMappingColorLegendRenderer: BottomMappingColorLegendRenderer
    private lateinit var bottomMappingColorLegendTextRenderer: BottomMappingColorLegendTextRenderer

    private lateinit var bottomMappingDepthGridTextRenderer: BottomMappingDepthGridTextRenderer
    private lateinit var directionTextureAtlas: Bitmap
    private lateinit var directionBackground: Bitmap
    private lateinit var directionalViewLayoutRenderer: DirectionalViewLayoutRenderer
    private lateinit var directionalBackgroundRenderer: DirectionalBackgroundRenderer
    private lateinit var directionalFishDepthTextRenderer: DirectionalFishDepthTextRenderer
    /**
     * Pixel size of the surface, zero until onSurfaceChanged runs. setTranslateFactor divides drag
     * distances by these, and onDrawFrame passes them to the renderers.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Starts true so the first drawn frame builds every matrix; onSurfaceChanged and
     * updateDrawingView set it again.
     */
    private var isViewChanged = true
    /**
     * Raised by every transform setter. Together with isViewChanged it decides whether
     * updateMvpMatrix recomputes, and both are cleared after a rebuild.
     */
    private var isViewTransformed = false
    private var isDirectionChanged = false
    /**
     * Aspect ratio times 0.8. It sets the x extent of the flasher and directional ortho
     * projections and the aspect of the perspective projections.
     */
    private var ratio = 0F

    /**
     * Current state read by each frame; each is swapped whole by its update method.
     */
    private var sonarConfigData = initConfigData
    private var sonarUiState = initUiState
    private var sonarDrawingView = initDrawingView
    /**
     * Created on first use; holds the stop, capture, history-search and history-index fields that
     * the 3D data renderer reads every frame.
     */
    private val fishing3DState by lazy {
        Fishing3DState()
    }

    /**
     * Seeded from whatever sonarConfigData is current at first access, not necessarily
     * initConfigData. Afterwards updateBottomMappingState, changeTileLevel and
     * changeViewOrientation change it.
     */
    private val bottomMappingState by lazy {
        BottomMappingState(
            trollingDistance = sonarConfigData.bottomMappingDistanceInMeters,
            shouldShowDistanceGrid = sonarConfigData.bottomMappingShowDistanceGrid,
            shouldShowDepthGrid = sonarConfigData.bottomMappingShowDepthGrid,
            colorCode = sonarConfigData.bottomMappingColorCode,
            tiltLevel = sonarConfigData.bottomMappingTiltLevel,
        )
    }

    private val directionalViewState by lazy {
        DirectionalViewState()
    }

    /**
     * Swaps the config without flagging a matrix rebuild. Settings such as startDrawing,
     * activeTransducer and rangeInt take effect on the next frame.
     */
    fun updateConfigData(configData: SonarConfigData) {
        sonarConfigData = configData
    }

    /**
     * Pins the top edge while zoomed. With the raw-data model y' = scale × y − positionY, y = 1
     * maps to scale − (scale − 1) = 1. E.g. scaleFactor 2 gives scaleY 2 and positionY 1, the same
     * pair the shallow-water defaults use.
     */
    fun updateUiState(sonarUiState: SonarUiState) {
        this.sonarUiState = sonarUiState
        scaleY = sonarUiState.scaleFactor
        positionY = sonarUiState.scaleFactor - 1f
        isViewTransformed = true
    }

    /**
     * Setting isViewChanged makes the next frame build the matrices for the new view, since each
     * view uses different transforms and projection.
     */
    fun updateDrawingView(drawingView: SonarDrawingView) {
        sonarDrawingView = drawingView
        isViewChanged = true
    }

    /**
     * Copies four bottom-mapping settings into the live state. Tilt level is not copied;
     * changeTileLevel sets it together with the rotation and vertical pan.
     */
    fun updateBottomMappingState(updatedSonarConfigData: SonarConfigData) {
        bottomMappingState.shouldShowDistanceGrid = updatedSonarConfigData.bottomMappingShowDistanceGrid
        bottomMappingState.shouldShowDepthGrid = updatedSonarConfigData.bottomMappingShowDepthGrid
        bottomMappingState.colorCode = updatedSonarConfigData.bottomMappingColorCode
        bottomMappingState.trollingDistance = updatedSonarConfigData.bottomMappingDistanceInMeters
    }

    /**
     * A null argument keeps the current value. Only resuming drawing (newIsStopDrawing false) also
     * clears the depth display by sending null to the callback.
     */
    fun update3DFishingState(
        newIsStopDrawing: Boolean? = null,
        newIsHistorySearching: Boolean? = null,
        newShouldCaptureCurrentData: Boolean? = null,
        newHistoryIndex: Int? = null,
    ) {
        fishing3DState.apply {
            isStopDrawing = newIsStopDrawing ?: isStopDrawing
            isHistorySearching = newIsHistorySearching ?: isHistorySearching
            shouldCaptureCurrentData = newShouldCaptureCurrentData ?: shouldCaptureCurrentData
            historyIndex = newHistoryIndex ?: historyIndex
        }
        if (newIsStopDrawing == false) {
            rendererCallback.updateCurrentDepthDisplay(null)
        }
    }

    /**
     * The first call while live freezes drawing, asks for the current data to be captured and
     * starts the history index at 0, ignoring step. Later calls add step and mark history
     * searching. E.g. steps −1, −1, +1 leave the index at 0, −1, 0. No bound is applied here.
     */
    fun search3DFishingHistory(step: Int) {
        if (fishing3DState.isStopDrawing) {
            fishing3DState.historyIndex += step
            fishing3DState.isHistorySearching = true
        } else {
            fishing3DState.isStopDrawing = true
            fishing3DState.shouldCaptureCurrentData = true
            fishing3DState.historyIndex = 0
        }
    }

    /**
     * Sets GL state once per surface. LEQUAL depth testing lets a fragment at equal depth that is
     * drawn later still pass. It also enables standard alpha blending and counter-clockwise front
     * faces, then builds the renderers for sonarView.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)

        GLES20.glClearDepthf(1.0f)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthFunc(GLES20.GL_LEQUAL)
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES20.glFrontFace(GLES20.GL_CCW)

        // Fishing and BathymetricMap share the raw and fish-view renderers, and DirectionalCasting
        // adds its own on top of those. Any other sonarView builds none.
        when (sonarView) {
            SonarView.Fishing, SonarView.BathymetricMap -> {
                initForRawData()
                initForFishView()
            }

            SonarView.IceFishing -> {
                initForRawData()
                initForFlasherView()
            }

            SonarView.Fishing3D -> initFor3DFishing()

            SonarView.BottomMapping -> initForBottomMapping()

            SonarView.DirectionalCasting -> {
                initForRawData()
                initForFishView()
                initForDirectionalView()
            }

            else -> {}
        }
    }

    /**
     * Runs on each size change: stores the size and ratio, flags a rebuild, and places the camera
     * at z = 1 looking at the origin with y up.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)

        viewWidth = width
        viewHeight = height
        // E.g. 1080 × 1920 gives 0.5625 × 0.8 = 0.45.
        ratio = width.toFloat() / height.toFloat() * 0.8f
        isViewChanged = true

        // set eye position at original position
        // center is at the origin
        // up vector
        Matrix.setLookAtM(
            mViewMatrix, 0,
            0f, 0f, 1f,
            0f, 0f, 0f,
            0f, 1f, 0.0f
        )

        // mBackgroundStaticMatrix captures this ortho projection times the view. updateMvpMatrix
        // later overwrites mProjectionMatrix per view, but the static matrix keeps this product
        // until the next size change. The backgrounds drawn with it therefore ignore the model's
        // scale, pan and rotation.
        Matrix.orthoM(mProjectionMatrix, 0, -1f, 1f, -1f, 1f, 0f, 50f)
        Matrix.multiplyMM(mBackgroundStaticMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0)
    }

    /**
     * When startDrawing is false the frame is only cleared to black.
     */
    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        if (sonarConfigData.startDrawing) {
            // Matrices are rebuilt only when a setter or size change flagged them; otherwise the
            // last frame's matrices are reused.
            updateMvpMatrix(isViewChanged || isViewTransformed)

            when (sonarDrawingView) {
                SonarDrawingView.RAW_DATA -> {
                    // Only the active transducer's data is drawn; activeTransducer must be a valid
                    // index into sonarDataArray.
                    rawDataRenderer.updateDataAndDraw(
                        sonarDataArray[sonarConfigData.activeTransducer],
                        viewWidth,
                        sonarConfigData.pingWidth,
                        false,
                        mMVPMatrix,
                    )
                }

                SonarDrawingView.FISH_VIEW -> {
                    backgroundRenderer.draw(mMVPMatrix)
                    // This branch must match the one initForFishView took, since only one of the
                    // two renderers exists.
                    if (FeatureFlag.shouldMatchiOS) {
                        fishViewStaticColorRenderer.updateDataAndDraw(
                            fishRenderer, weedRenderer,
                            sonarDataArray[sonarConfigData.activeTransducer],
                            fishBitmap,
                            viewWidth, viewHeight,
                            sonarConfigData, sonarUiState.units, false, mMVPMatrix,
                            rendererCallback,
                        )
                    } else {
                        fishViewRenderer.updateDataAndDraw(
                            fishRenderer, weedRenderer,
                            sonarDataArray[sonarConfigData.activeTransducer],
                            fishBitmap,
                            viewWidth, viewHeight,
                            sonarConfigData, sonarUiState.units, false, mMVPMatrix,
                            rendererCallback,
                        )
                    }
                }

                SonarDrawingView.FLASHER_VIEW -> {
                    flasherLayoutRenderer.draw(mMVPMatrix)
                    // The ruler texture is refreshed each frame with the current units and range
                    // before it is drawn.
                    flasherRulerTextRenderer.updateRulerTexture(sonarUiState.units, sonarConfigData.rangeInt)
                    flasherRulerTextRenderer.draw(mMVPMatrix)
                    flasherDataRenderer.updateDataAndDraw(
                        sonarDataArray[sonarConfigData.activeTransducer].lastSonarPingData,
                        sonarConfigData,
                        mMVPMatrix,
                        resultCallback = rendererCallback,
                    )
                }

                SonarDrawingView.FISHING_3D -> {
                    // The background uses the static matrix, so the 3D model transform does not
                    // move it.
                    backgroundRenderer.draw(mBackgroundStaticMatrix)
                    // Receives every transducer's data, the view × model matrix and the eye-space
                    // light position produced by updateMvpMatrix's FISHING_3D branch.
                    fishing3DDataRenderer.updateDataAndDraw(
                        fishing3DBottomRenderer,
                        fishRenderer,
                        weedFor3DRenderer,
                        fishBitmap,
                        sonarUiState.units,
                        viewWidth, viewHeight,
                        sonarDataArray, fishing3DState, sonarConfigData, mMVPMatrix, mVTSMatrix, mLightPosInEyeSpace, 0.1f, rendererCallback,
                    )
                }

                // The last argument lets the data renderer force a matrix rebuild during the draw
                // by calling updateMvpMatrix(true).
                SonarDrawingView.BOTTOM_MAPPING -> bottomMappingDataRenderer.updateDataAndDraw(
                    weedFor3DRenderer,
                    bottomMappingSideWallRenderer,
                    bottomMappingRulerLayoutRenderer,
                    bottomMappingRulerTextRenderer,
                    bottomMappingFrontRulerRenderer,
                    bottomMappingFrontRulerTextRenderer,
                    bottomMappingDepthGridRenderer,
                    bottomMappingDepthGridTextRenderer,
                    bottomMappingColorLegendRenderer,
                    bottomMappingColorLegendTextRenderer,
                    mBackgroundStaticMatrix,
                    mMVPMatrix,
                    mVTSMatrix,
                    mLightPosInEyeSpace,
                    viewWidth,
                    sonarDataArray,
                    sonarUiState.units,
                    bottomMappingState,
                    0.1f,
                    rendererCallback,
                    { updateMvpMatrix(true) },
                )

                SonarDrawingView.DIRECTIONAL_VIEW -> {
                    directionalBackgroundRenderer.draw(mMVPMatrix)
                    // Passes the latest ping from every transducer, collected into a new array
                    // each frame.
                    directionalViewLayoutRenderer.updateDataAndDraw(
                        directionalFishDepthTextRenderer,
                        mMVPMatrix,
                        sonarDataArray.map { it.lastSonarPingData }.toTypedArray(),
                        directionalViewState,
                        sonarConfigData.modeInt == 1,
                        sonarConfigData,
                        sonarUiState.units,
                        rendererCallback,
                    )
                }

                else -> {}
            }
        }
    }

    /**
     * scaleY is the raw-data vertical zoom and positionY its downward shift. Shallow water starts
     * at 2 and 1, which pins the top edge as in updateUiState. Bottom mapping reuses scaleY as its
     * uniform zoom.
     */
    private var scaleY = if (initConfigData.isShallowWater) 2f else 1f
    private var positionY: Float = if (initConfigData.isShallowWater) 1f else 0f
    private var positionX = 0f
    private var positionZ = -1.6f
    /**
     * Bottom-mapping pan offsets; translationY starts at 0.15, the FULL tilt value.
     */
    private var translationX: Float = 0f
    private var translationY: Float = 0.15f
    /**
     * Sets an absolute zoom: when oldScaleY equals the current scaleY, scaleY becomes scale. E.g.
     * scaleY 1, positionY 0, scale 2: deltaYBefore = 1 − 1 = 0, scaleY = 2, positionY = 2 − 0 − 1
     * = 1, the top-pinned value.
     */
    fun setScaleFactor(scale: Float, oldScaleY: Float) {
        /*
         * Update the scale ratio and position to pivot on the height reference from raw data view
         * only. (i.e. this assume raw view is already fixed at the top)
         * Get the origin of all views by applying the old scale.
         * We want the origins of other views pivot at the same scan line at this origin.
         * We first figure out the delta y between the origins before and after the scaling.
         * This delta y is dependent on the old scale.
         * The inverse of delta y needs to be applied as translation to pivot the origins
         * at the same scan line.
         * Note that the origin is 1 before a translation is applied at setLookAtM().
         */
        val deltaYBefore = oldScaleY - (positionY + 1f)
        scaleY *= scale / oldScaleY
        val deltaYAfter = scaleY
        positionY = deltaYAfter - deltaYBefore - 1f

        // Outside bottom mapping, a zero translate only clamps positionY into the range allowed at
        // the new scale.
        if (!AppInstanceData.isBottomMappingOn) {
            setTranslateFactor(0f, 0f, scaleY)
        }

        isViewTransformed = true
    }

    /**
     * Turns a drag in pixels into view units. dy = translate / viewHeight × 2 because the view's
     * height spans 2 units, e.g. 480 px on 1920 px is 0.5. dx = xSlide / viewWidth. The limits
     * come from currentScale, not scaleY.
     */
    internal fun setTranslateFactor(xSlide: Float, translate: Float, currentScale: Float) {
        val dy = translate / viewHeight * 2f
        val dx = xSlide / viewWidth

        if (AppInstanceData.isBottomMappingOn) {
            // y is negated because screen y grows downward while GL y grows upward.
            translationY += -dy
            translationX += dx

            // Limits grow with zoom and tighten above 5×: e.g. scale 2 allows x ±0.8 and y ±0.4,
            // while scale 6 allows x ±1.2 and y ±0.6.
            if (currentScale > 5f) {
                translationX = max(-0.2f * currentScale, min(translationX, 0.2f * currentScale))
                translationY = max(-0.1f * currentScale, min(translationY, 0.1f * currentScale))
            } else {
                translationX = max(-0.4f * currentScale, min(translationX, 0.4f * currentScale))
                translationY = max(-0.2f * currentScale, min(translationY, 0.2f * currentScale))
            }
        } else {
            // Clamps positionY to [1 − scale, scale − 1], so the scaled content, spanning −scale −
            // positionY to scale − positionY, still covers −1..1. At scale 1 or less it does not
            // move. E.g. scale 2, positionY 1, dy 0.5: 1.5 exceeds 1, so positionY stays 1.
            positionY = if (positionY + dy < -currentScale + 1f) -currentScale + 1f else if (positionY + dy > currentScale - 1f) currentScale - 1f else if (currentScale <= 1f) positionY else positionY + dy
        }
        isViewTransformed = true
    }

    /**
     * Tilt about the x axis in degrees; FULL tilt uses 40 and MED uses 20.
     */
    private var rotationAlongX = 40f
    private var rotationAlongY = 0F // 0 for front, left is 90, right is -90
    /**
     * Each unit of rotationFactor turns 2°, clamped to 0–40; e.g. 40 with factor −5 gives 30. The
     * FISHING_3D rebuild resets the angle to 10, and the other flat views use no rotation, so only
     * bottom mapping keeps it.
     */
    fun setRotationFactor(rotationFactor: Float) {
        val rotationAlongXDouble = rotationAlongX + 2 * rotationFactor

        rotationAlongX = max(0f, min(rotationAlongXDouble, 40f))
        isViewTransformed = true
    }

    /**
     * Returns false and changes nothing when the level is unchanged. MED and FULL also set the
     * camera tilt and vertical pan, discarding any vertical pan the user made; any other level
     * only records the level.
     */
    fun changeTileLevel(tiltLevel: TiltLevel): Boolean {
        if (tiltLevel == bottomMappingState.tiltLevel) {
            return false
        }

        bottomMappingState.tiltLevel = tiltLevel

        if (tiltLevel == TiltLevel.MED) {
            rotationAlongX = 20f
            translationY = -0.1f
        } else if (tiltLevel == TiltLevel.FULL) {
            rotationAlongX = 40f
            translationY = 0.15f
        }

        isViewTransformed = true
        return true
    }

    /**
     * Returns false when unchanged. Otherwise it turns the model about y (front 0°, left 90°,
     * right −90°) and resets the horizontal pan and the zoom scaleY to 1. translationY and
     * rotationAlongX are kept.
     */
    fun changeViewOrientation(mapViewOrientation: MapViewOrientation): Boolean {
        if (mapViewOrientation == bottomMappingState.bottomMappingSideViewOrientation) {
            return false
        }

        bottomMappingState.bottomMappingSideViewOrientation = mapViewOrientation
        rotationAlongY = when (mapViewOrientation) {
            MapViewOrientation.FRONT -> 0f
            MapViewOrientation.LEFT -> 90f
            MapViewOrientation.RIGHT -> -90f
        }

        translationX = 0f
        scaleY = 1f

        isViewTransformed = true
        return true
    }

    private var bottomMappingZoomOutScale: Float = 0f
    /**
     * Does nothing unless viewChanged is true, so matrices persist between frames. It resets
     * scale, translate and rotation to identity and fills them for the current drawing view. It
     * then multiplies them into mModelMatrix in a view-specific order, forms mVTSMatrix and
     * mMVPMatrix, and clears both flags.
     */
    private fun updateMvpMatrix(viewChanged: Boolean) {
        if (viewChanged) {
            Matrix.setIdentityM(mScaleMatrix, 0)
            Matrix.setIdentityM(mTranslateMatrix, 0)
            Matrix.setIdentityM(mRotationMatrix, 0)
            when (sonarDrawingView) {
                SonarDrawingView.RAW_DATA -> {
                    // Only raw data applies the user zoom and scroll; the fish, flasher,
                    // directional and bathymetric views keep identity transforms.
                    Matrix.scaleM(mScaleMatrix, 0, 1F, scaleY, 1F)
                    Matrix.translateM(mTranslateMatrix, 0, 0f, -positionY, 0f)
                }

                SonarDrawingView.FISH_VIEW -> {
                    Matrix.scaleM(mScaleMatrix, 0, 1F, 1F, 1F)
                    Matrix.translateM(mTranslateMatrix, 0, 0f, 0f, 0f)
                }

                SonarDrawingView.FLASHER_VIEW, SonarDrawingView.DIRECTIONAL_VIEW, SonarDrawingView.BATHYMETRIC_MAP -> {
                    Matrix.scaleM(mScaleMatrix, 0, 1F, 1F, 1F)
                    Matrix.translateM(mTranslateMatrix, 0, 0f, 0f, 0f)
                }

                SonarDrawingView.FISHING_3D -> {
                    // 3D fishing uses a fixed pose: a 10° tilt, depth stretched 5×, and the model
                    // moved down 0.5 and back 1.1, overriding any rotation set earlier.
                    rotationAlongX = 10f
                    Matrix.scaleM(mScaleMatrix, 0, 1F, 1F, 5F)
                    Matrix.translateM(mTranslateMatrix, 0, 0f, -0.5f, -1.1F)
                    Matrix.rotateM(mRotationMatrix, 0, rotationAlongX, 1f, 0.0f, 0.0f)
                    Matrix.setIdentityM(mLightModelMatrix, 0)
                    Matrix.translateM(mLightModelMatrix, 0, 0f, 0.5f, 0.0f)
                    // The light starts at the model-space origin and moves to (0, 0.5, 0) in world
                    // space. The view matrix, with the eye at z = 1, then places it at (0, 0.5,
                    // −1) in eye space.
                    Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mLightPosInModelSpace, 0) // where the light source is in world space
                    Matrix.multiplyMV(mLightPosInEyeSpace, 0, mViewMatrix, 0, mLightPosInWorldSpace, 0)
                    // A 45° field of view from near 1 to far 10. This replaces the ortho
                    // projection until another view's branch sets one again.
                    Matrix.perspectiveM(mProjectionMatrix, 0, 45f, ratio, 1f, 10f)
                }

                SonarDrawingView.BOTTOM_MAPPING -> {
                    // Uniform zoom of scaleY × 0.8 less bottomMappingZoomOutScale, e.g. scaleY 2
                    // gives 1.6.
                    Matrix.scaleM(
                        mScaleMatrix,
                        0,
                        scaleY * 0.8f - bottomMappingZoomOutScale,
                        scaleY * 0.8f - bottomMappingZoomOutScale,
                        scaleY * 0.8f - bottomMappingZoomOutScale,
                    )
                    // Applies the user pan and pushes the model 1.6 units back; the zoom-out term
                    // lowers it further.
                    Matrix.translateM(mTranslateMatrix, 0, translationX, translationY - bottomMappingZoomOutScale * 0.85f, -1.6f)
                    // Tilts about x first, then turns to the side-view orientation about y.
                    Matrix.rotateM(mRotationMatrix, 0, rotationAlongX, 1f, 0.0f, 0.0f)
                    Matrix.rotateM(mRotationMatrix, 0, rotationAlongY, 0f, 1.0f, 0.0f)
                    Matrix.setIdentityM(mLightModelMatrix, 0)
                    // Raises the light and moves it forward in proportion to the zoom-out term; at
                    // 0 it sits at (0, 0.5, 0), as in 3D fishing.
                    Matrix.translateM(mLightModelMatrix, 0, 0f, 0.5f + scaleY * 0.8f * 3f * bottomMappingZoomOutScale, 0 + scaleY * 0.8f * 3f * bottomMappingZoomOutScale)
                    Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mLightPosInModelSpace, 0) // where the light source is in world space
                    Matrix.multiplyMV(mLightPosInEyeSpace, 0, mViewMatrix, 0, mLightPosInWorldSpace, 0)
                    // The same 45° perspective as 3D fishing, but with a far plane at 50.
                    Matrix.perspectiveM(mProjectionMatrix, 0, 45f, ratio, 1f, 50f)
                }

                // NONE only logs an error, and the matrices stay identity.
                SonarDrawingView.NONE -> Timber.e(IllegalStateException("FH: Not drawing for SonarDrawingView.NONE"))
            }

            when (sonarDrawingView) {
                SonarDrawingView.FLASHER_VIEW -> {
                    // Model = R·T·S, so a vertex is scaled, then translated, then rotated.
                    Matrix.multiplyMM(mTSMatrix, 0, mTranslateMatrix, 0, mScaleMatrix, 0)
                    Matrix.multiplyMM(mModelMatrix, 0, mRotationMatrix, 0, mTSMatrix, 0)
                    // Aspect-corrected ortho: x spans ±ratio and y ±0.8, e.g. ±0.45 by ±0.8 on
                    // 1080 × 1920, matching the screen's proportions.
                    Matrix.orthoM(mProjectionMatrix, 0, -ratio, ratio, -0.8f, 0.8f, 0f, 20f)
                    Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0)
                }

                SonarDrawingView.FISHING_3D -> {
                    // The order here is S·T, so a vertex is translated before scaling, and the 5×
                    // z stretch also stretches the −1.1 push; the model is R·S·T.
                    Matrix.multiplyMM(mTSMatrix, 0, mScaleMatrix, 0, mTranslateMatrix, 0)
                    Matrix.multiplyMM(mModelMatrix, 0, mRotationMatrix, 0, mTSMatrix, 0)
                }

                SonarDrawingView.BOTTOM_MAPPING -> {
                    // Model = S·T·R: a vertex is rotated, then panned, then scaled, so the zoom
                    // also scales the pan offsets.
                    Matrix.multiplyMM(mTSMatrix, 0, mTranslateMatrix, 0, mRotationMatrix, 0)
                    Matrix.multiplyMM(mModelMatrix, 0, mScaleMatrix, 0, mTSMatrix, 0)
                }

                SonarDrawingView.DIRECTIONAL_VIEW -> {
                    Matrix.multiplyMM(mTSMatrix, 0, mTranslateMatrix, 0, mScaleMatrix, 0)
                    Matrix.multiplyMM(mModelMatrix, 0, mRotationMatrix, 0, mTSMatrix, 0)
                    // orthoM for view pivoting on the origin. projectionM and viewM need to
                    // get bundled together. projectM * setLootAtM = orthoM
                    Matrix.orthoM(mProjectionMatrix, 0, -ratio, ratio, -0.8f, 0.8f, 0f, 10f)
                    Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0)
                }

                else -> {
                    // Raw data, fish view and bathymetric map use R·T·S with the square −1..1
                    // ortho. Resetting it here also replaces any perspective a 3D view left in the
                    // shared mProjectionMatrix.
                    Matrix.multiplyMM(mTSMatrix, 0, mTranslateMatrix, 0, mScaleMatrix, 0)
                    Matrix.multiplyMM(mModelMatrix, 0, mRotationMatrix, 0, mTSMatrix, 0)
                    Matrix.orthoM(mProjectionMatrix, 0, -1f, 1f, -1f, 1f, 0f, 50f)
                }
            }
            calculateModelViewProjectionMatrix()
            isViewChanged = false
            isViewTransformed = false
        }
    }

    /**
     * mVTSMatrix (view × model) is kept because onDrawFrame passes it to the 3D fishing and
     * bottom-mapping renderers along with mMVPMatrix.
     */
    private fun calculateModelViewProjectionMatrix() {
        Matrix.multiplyMM(mVTSMatrix, 0, mViewMatrix, 0, mModelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mVTSMatrix, 0)
    }

    /**
     * Loads two bitmaps from the provider, an atlas for the layout renderer and a background. All
     * three directional renderers use the textured shader pair.
     */
    private fun initForDirectionalView() {
        directionBackground = openGlAssetsProvider.directionalViewBackground
        directionTextureAtlas = openGlAssetsProvider.directionalViewTextureAtlas

        directionalViewLayoutRenderer = DirectionalViewLayoutRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
            directionTextureAtlas,
        )
        directionalBackgroundRenderer = DirectionalBackgroundRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
            directionBackground,
        )

        directionalFishDepthTextRenderer = DirectionalFishDepthTextRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
        )
    }

    /**
     * Builds the data, weed and side-wall renderers with the same 100 and 200 arguments, plus the
     * ruler, grid and legend renderers. It also loads the depth unit texts and weed image they
     * use.
     */
    private fun initForBottomMapping() {
        depthUnitTextPair = openGlAssetsProvider.depthUnitTexts
        weedFor3DBitmap = openGlAssetsProvider.weedFor3DImage

        bottomMappingDataRenderer = BottomMappingDataRenderer(
            openGlAssetsProvider.vertexForBottomMappingShaderCode,
            openGlAssetsProvider.fragmentForBottomMappingShaderCode,
            100,
            200,
        )

        weedFor3DRenderer = WeedFor3DRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
            100,
            200,
            weedFor3DBitmap,
        )

        bottomMappingSideWallRenderer = BottomMappingSideWallRenderer(
            openGlAssetsProvider.vertexForBottomMappingNoLightShaderCode,
            openGlAssetsProvider.fragmentForBottomMappingNoLightShaderCode,
            100,
            200,
        )

        bottomMappingRulerLayoutRenderer = BottomMappingRulerLayoutRenderer(
            openGlAssetsProvider.vertexWithUniformColorShaderCode,
            openGlAssetsProvider.fragmentWithUniformColorShaderCode,
        )

        bottomMappingRulerTextRenderer = BottomMappingRulerTextRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
        )

        bottomMappingFrontRulerRenderer = BottomMappingFrontRulerRenderer(
            openGlAssetsProvider.vertexWithUniformColorShaderCode,
            openGlAssetsProvider.fragmentWithUniformColorShaderCode,
        )

        bottomMappingFrontRulerTextRenderer = BottomMappingFrontRulerTextRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
        )

        bottomMappingDepthGridRenderer = BottomMappingDepthGridRenderer(
            openGlAssetsProvider.vertexWithUniformColorShaderCode,
            openGlAssetsProvider.fragmentWithUniformColorShaderCode,
        )

        bottomMappingDepthGridTextRenderer = BottomMappingDepthGridTextRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
            depthUnitTextPair,
        )

        bottomMappingColorLegendRenderer = BottomMappingColorLegendRenderer(
            openGlAssetsProvider.vertexWithColorShaderCode,
            openGlAssetsProvider.fragmentWithColorShaderCode,
        )

        bottomMappingColorLegendTextRenderer = BottomMappingColorLegendTextRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
        )
    }

    /**
     * Builds the background, data and bottom renderers for 3D fishing, plus fish and weed
     * renderers that the data renderer receives each frame. The 100 and 200 arguments are the same
     * as the bottom-mapping renderers'.
     */
    private fun initFor3DFishing() {
        backgroundRenderer = BackgroundRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
            openGlAssetsProvider.fishing3DViewBackground,
        )

        fishing3DDataRenderer = Fishing3DDataRenderer(
            openGlAssetsProvider.vertexFor3DFishingShaderCode,
            openGlAssetsProvider.fragmentFor3DFishingShaderCode,
            100,
            200,
        )
        fishing3DBottomRenderer = Fishing3DBottomRenderer(
            openGlAssetsProvider.vertexWithUniformColorShaderCode,
            openGlAssetsProvider.fragmentWithUniformColorShaderCode,
            100,
        )
        fishBitmap = openGlAssetsProvider.fishImage
        fishRenderer = FishRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
        )
        weedFor3DBitmap = openGlAssetsProvider.weedFor3DImage
        weedFor3DRenderer = WeedFor3DRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
            100,
            200,
            weedFor3DBitmap,
        )
    }

    /**
     * The ruler text renderer starts with the current range and units; onDrawFrame refreshes both
     * every frame.
     */
    private fun initForFlasherView() {
        flasherDataRenderer = FlasherDataRenderer(
            openGlAssetsProvider.vertexWithColorShaderCode,
            openGlAssetsProvider.fragmentWithColorShaderCode,
        )
        flasherLayoutRenderer = FlasherLayoutRenderer(
            openGlAssetsProvider.vertexWithUniformColorShaderCode,
            openGlAssetsProvider.fragmentWithUniformColorShaderCode,
        )
        flasherRulerTextRenderer = FlasherRulerTextRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
            sonarConfigData.rangeInt,
            sonarUiState.units,
        )
    }

    /**
     * FeatureFlag.shouldMatchiOS decides which one of the two fish-view renderers gets built; the
     * other stays unassigned.
     */
    private fun initForFishView() {
        fishBitmap = openGlAssetsProvider.fishImage

        backgroundRenderer = BackgroundRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
            openGlAssetsProvider.fishViewBackground,
        )
        weedRenderer = WeedRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
            openGlAssetsProvider.weedImages,
        )
        fishRenderer = FishRenderer(
            openGlAssetsProvider.vertexWithTextureShaderCode,
            openGlAssetsProvider.fragmentWithTextureShaderCode,
        )
        if (FeatureFlag.shouldMatchiOS) {
            fishViewStaticColorRenderer = FishViewStaticColorRenderer(
                openGlAssetsProvider.vertexWithUniformColorShaderCode,
                openGlAssetsProvider.fragmentWithUniformColorShaderCode,
            )
        } else {
            fishViewRenderer = FishViewRenderer(
                openGlAssetsProvider.vertexWithColorShaderCode,
                openGlAssetsProvider.fragmentWithColorShaderCode,
            )
        }
    }

    /**
     * Raw-data renderer on the per-vertex color shader, built for Fishing, BathymetricMap,
     * IceFishing and DirectionalCasting.
     */
    private fun initForRawData() {
        rawDataRenderer = RawDataRenderer(
            openGlAssetsProvider.vertexWithColorShaderCode,
            openGlAssetsProvider.fragmentWithColorShaderCode,
        )
    }

    companion object {
        /**
         * Number of floats in one 4×4 matrix as android.opengl.Matrix stores it.
         */
        private const val MATRIX_SIZE = 16
    }

    /**
     * Store the view matrix. This can be thought of as our camera. This matrix transforms world space to eye space;
     * it positions things relative to our eye.
     */
    private val mViewMatrix = FloatArray(MATRIX_SIZE)
    /**
     * Store the matrix to scale object in the space
     */
    private val mScaleMatrix = FloatArray(MATRIX_SIZE)
    /**
     * Store the matrix to translate object in the space
     */
    private val mTranslateMatrix = FloatArray(MATRIX_SIZE)
    /**
     * Store the matrix to rotate object in the space
     */
    private val mRotationMatrix = FloatArray(MATRIX_SIZE)
    /**
     * Store the model matrix. This matrix is used to move models from object space (where each model can be thought
     * of being located at the center of the universe) to world space.
     */
    private val mModelMatrix = FloatArray(MATRIX_SIZE)

    /**
     * Store the projection matrix. This is used to project the scene onto a 2D viewport.
     */
    private val mProjectionMatrix = FloatArray(MATRIX_SIZE)

    /**
     * To store the intermediate product of the translate, scale and rotation matrices
     */
    private val mTSMatrix = FloatArray(MATRIX_SIZE)

    /**
     * To store View * Model
     */
    private val mVTSMatrix = FloatArray(MATRIX_SIZE)

    /**
     * To store Projection * View * Model
     */
    private val mMVPMatrix = FloatArray(MATRIX_SIZE)

    /**
     * To store the background 3D model in space
     * We will calculate this once and apply to glDraw all the time.
     * This will happen whenever configuration changes including device rotation.
     */
    private val mBackgroundStaticMatrix = FloatArray(MATRIX_SIZE)

    /**
     * Store the model matrix of the light. This matrix is used to move lights from light space (where each light can be thought
     * of as being located at the center of the universe) to world space.
     */
    private val mLightModelMatrix = FloatArray(MATRIX_SIZE)
    /** Used to hold a light centered on the origin in 3D model space  */
    private val mLightPosInModelSpace = floatArrayOf(0f, 0f, 0f, 1f)
    /** Used to hold the current position of the light in world space (after transformation via mLightModelMatrix)  */
    private val mLightPosInWorldSpace = FloatArray(4)
    /** Used to hold the transformed position of the light in eye space (after transformation via mViewMatrix) */
    private val mLightPosInEyeSpace = FloatArray(4)
}
