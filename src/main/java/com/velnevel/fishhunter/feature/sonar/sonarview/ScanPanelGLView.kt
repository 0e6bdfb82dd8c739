/*
 * Hosts an OpenGL ES 2.0 surface that draws sonar data through ScanPanelGLRenderer and turns
 * touches, gestures and rotation-vector sensor events into renderer calls. The surface draws only
 * on request, so each path that changes renderer state ends with requestRender. How touches are
 * handled depends on the current SonarDrawingView: raw data gets pinch scaling and panning, 3D
 * fishing gets history scrolling and double tap, and directional view gets quad clicks. Config, UI
 * state and drawing view come in through the update methods, which skip unchanged values. Offsets,
 * scale and renderer callbacks go back out through UiStateUpdater and ResultHandler.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import com.velnevel.fishhunter.core.service.OpenGlAssetsProvider
import com.velnevel.fishhunter.core.sonar.SonarData
import com.velnevel.fishhunter.data.SonarDrawingView
import com.velnevel.fishhunter.data.SonarView

class ScanPanelGLView(
    context: Context,
    sonarDataArray: Array<SonarData>,
    initConfigData: SonarConfigData,
    sonarView: SonarView,
    private var sonarDrawingView: SonarDrawingView,
    private val uiStateUpdater: UiStateUpdater,
    private val resultHandler: ResultHandler,
) :
    GLSurfaceView(context), SensorEventListener {
    private val scaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
    private val panDetector = GestureDetector(context, PanListener())

    private var sonarConfigData: SonarConfigData = initConfigData
    /**
     * Shallow water starts at a 2.0 scale factor; otherwise the SonarUiState default is used.
     */
    private var sonarUiState: SonarUiState = if (initConfigData.isShallowWater) { SonarUiState(2.0f) } else { SonarUiState() }
    /**
     * Local working scale, changed during a pinch before the new value comes back through
     * updateGlViewState; PanListener pans only while it equals sonarUiState.scaleFactor.
     */
    private var scaleFactor = sonarUiState.scaleFactor

    /**
     * Created lazily, on first use in the FISHING_3D branch of onTouchEvent.
     */
    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(context, Fishing3DGestureListener())
    }

    /**
     * Forwards renderer events to the result handler and the UI state updater.
     */
    private val resultCallbackHandler =
        object : RendererCallback {
            override fun playFishSound() {
                resultHandler.playFishSound(context)
            }

            override fun updateMaxDepth(newMaxDepth: Float) {
                uiStateUpdater.updateMaxDepth(newMaxDepth)
            }

            override fun updateTopOffset(newTopOffset: Float) {
                uiStateUpdater.updateTopOffset(newTopOffset)
            }

            override fun updateCurrentDepthDisplay(depths: FloatArray?) {
                uiStateUpdater.updateCurrentDepthDisplay(depths)
            }
        }

    private val scanPanelGLRenderer =
        ScanPanelGLRenderer(
            sonarDrawingView,
            initConfigData,
            sonarUiState,
            sonarView,
            sonarDataArray,
            resultCallbackHandler,
            OpenGlAssetsProvider(context),
        )

    init {
        // Enable GL ES 2.0
        setEGLContextClientVersion(OPENGL_VERSION)

        setRenderer(scanPanelGLRenderer)
        // Frames are drawn only after requestRender, so every state change has to call it.
        renderMode = RENDERMODE_WHEN_DIRTY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setFocusable(View.FOCUSABLE)
        } else {
            @Suppress("DEPRECATION")
            this.isFocusable = true
        }
        // Because the listener returns false, View dispatch goes on to onTouchEvent, so the pan
        // detector and the mode-specific gestures both see each event.
        setOnTouchListener { _, event ->
            // Feed touches to the pan (scroll) detector without consuming them
            panDetector.onTouchEvent(event)
            false
        }
    }

    fun updateConfigData(configData: SonarConfigData) {
        // Nothing is forwarded when the new config equals the current one.
        if (sonarConfigData != configData) {
            sonarConfigData = configData
            scanPanelGLRenderer.updateConfigData(configData)

            // Bottom-mapping state, tilt and orientation are pushed and redrawn only in
            // BOTTOM_MAPPING view.
            if (sonarDrawingView == SonarDrawingView.BOTTOM_MAPPING) {
                scanPanelGLRenderer.updateBottomMappingState(configData)
                scanPanelGLRenderer.changeTileLevel(configData.bottomMappingTiltLevel)
                scanPanelGLRenderer.changeViewOrientation(configData.bottomMappingViewOrientation)
                requestRender()
            }
        }
    }

    fun updateGlViewState(sonarUiState: SonarUiState) {
        if (this.sonarUiState != sonarUiState) {
            // Resyncing the local scale with the accepted state lets panning resume after a pinch.
            scaleFactor = sonarUiState.scaleFactor
            this.sonarUiState = sonarUiState
            scanPanelGLRenderer.updateUiState(sonarUiState)
            requestRender()
        }
    }

    fun updateDrawingView(drawingView: SonarDrawingView) {
        if (sonarDrawingView != drawingView) {
            this.sonarDrawingView = drawingView
            scanPanelGLRenderer.updateDrawingView(drawingView)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            // Keeps only negative values of the first rotation component, as a magnitude: -0.3
            // gives 0.3, and any positive value gives 0.
            val rotationFactor = abs(min(0f, event.values[0]))
            scanPanelGLRenderer.setRotationFactor(rotationFactor)
            requestRender()
        }
    }

    override fun onAccuracyChanged(
        sensor: Sensor?,
        accuracy: Int)
    {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (sonarDrawingView) {
            SonarDrawingView.FISHING_3D -> {
                gestureDetector.onTouchEvent(event)
            }
            SonarDrawingView.RAW_DATA -> {
                scaleGestureDetector.onTouchEvent(event)
            }
            SonarDrawingView.DIRECTIONAL_VIEW -> {
                // Maps the touch point to -1..1 with y pointing up: in a 1000x800 view, (750, 200)
                // gives (0.5, 0.5).
                val normalizedX = (event.x / width * 2) - 1
                val normalizedY = -((event.y / height * 2) - 1)
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        uiStateUpdater.onDirectionalQuadClick(normalizedX, normalizedY)
                    }
                }
                requestRender()
            }
            else -> {}
        }

        // Claims every event, so later events of the same gesture keep arriving here.
        return true
    }

    private fun moveScale(swipeDistance: Float, currentScaleFactor: Float){
        val newOffset = sonarUiState.topOffset + swipeDistance
        // Clamps the offset to 0..height*(scale-1): with height 1000 and scale 1.5 it is at most
        // 500; at scale 1 or below, or when negative, it becomes 0.
        val newTopOffset =
            if(newOffset < 0.0f || currentScaleFactor <= 1.0f){
                0.0f
            }else{
                // Ensure the maximum offset is within the range
                min(newOffset, (height * (currentScaleFactor - 1)))
            }

        // The new offset only goes to uiStateUpdater; sonarUiState.topOffset here changes when
        // updateGlViewState is called.
        uiStateUpdater.updateTopOffset(newTopOffset)
    }

    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (sonarDrawingView != SonarDrawingView.RAW_DATA){
                return false
            }

            // The renderer receives both the old and the new scale.
            val prevScaleFactor = scaleFactor
            // The pinch factor multiplies the current scale, which is then clamped to 1..5: 4.0
            // times 1.5 gives 6.0, stored as 5.0.
            scaleFactor *= detector.scaleFactor

            // Ensure the scale factor is within a reasonable range
            scaleFactor = max(1.0f, min(scaleFactor, 5.0f))
            uiStateUpdater.updateScaleFactor(scaleFactor)

            scanPanelGLRenderer.setScaleFactor(scaleFactor, prevScaleFactor)

            requestRender()
            return true
        }
    }

    inner class PanListener : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            when(sonarDrawingView){
                SonarDrawingView.RAW_DATA -> {
                    // Panning is skipped while a pinched scale has not yet come back through
                    // updateGlViewState.
                    if (scaleFactor == sonarUiState.scaleFactor) {
                        moveScale(distanceY, sonarUiState.scaleFactor)
                        // Scroll distances are negated before they reach the renderer.
                        scanPanelGLRenderer.setTranslateFactor(-distanceX, -distanceY, sonarUiState.scaleFactor)
                        requestRender()
                    }
                }
                SonarDrawingView.FISHING_3D -> {
                    // Only the sign of the vertical scroll matters, so each scroll event moves
                    // history by one step; zero counts as 1.
                    val movementAmount = if(distanceY >= 0.0f) { 1 }else{ -1 }
                    scanPanelGLRenderer.search3DFishingHistory(movementAmount)
                    requestRender()
                }
                else -> {}
            }

            return true
        }
    }

    inner class Fishing3DGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // A double tap passes false to update3DFishingState.
            scanPanelGLRenderer.update3DFishingState(false)
            return true
        }
    }
}
