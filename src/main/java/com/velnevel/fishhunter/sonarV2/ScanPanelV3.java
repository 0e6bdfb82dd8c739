/*
 * Hosts the sonar OpenGL view: it creates a ScanPanelV3GLRenderer, renders only on request, and
 * turns touch gestures, rotation-vector sensor readings and calls from the activity into renderer
 * fields followed by requestRender. Pinch zoom and vertical pan keep scaleFactor,
 * currentScaleFactor and topOffset here and copy them to the RulerPanel, so the depth ruler
 * follows the zoomed image. Switches in AppInstanceData decide what each gesture does: in bottom
 * contour mode, scrolling browses history and a double tap resumes; in directional mode, taps pick
 * a direction; bottom mapping turns off pinch zoom and the plain pan. Many setters raise
 * allowScreenUpdate on the renderer before they request a frame.
 */
package com.velnevel.fishhunter.sonarV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;

import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SonarPingData;
import com.velnevel.fishhunter.sonar.RulerPanel;
import com.velnevel.fishhunter.sonar.SonarData;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class ScanPanelV3 extends GLSurfaceView implements SensorEventListener {
    private final String TAG = this.getClass().getSimpleName();
    public static final float EPSILON = 0.1f;

    private static final float NS2S = 1.0f / 1000000000.0f;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private float timestamp;
    private final float[] deltaRotationVector = new float[4];

    private Context mContext;
    private ScanPanelV3GLRenderer scanPanelV3GLRenderer;

    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector myGestureDetector;
    private MyGestureListener myGestureListener;
    private GestureDetector panDectector;
    /**
     * Scale built up by the current pinch and clamped to 1..10; pan runs only while it equals
     * currentScaleFactor, so every reset sets both to the same value.
     */
    private float scaleFactor = 1.0f;
    /**
     * Vertical pan offset in pixels that is passed to the ruler; moveScale keeps it between 0 and
     * getHeight() * (currentScaleFactor - 1).
     */
    private float topOffset = 0.0f;
    private int currentTopOffset = 0;
    private RulerPanel rulerPanel;
    /**
     * Range index passed to the ruler; the constructor sets it only in demo mode (1 for ice
     * fishing, 0 otherwise), and it otherwise keeps the int default 0.
     */
    public int currentRangeScale;
    private float currentScaleFactor = 0.0f;
    private FindFishV2Activity findFishActivity;
    private SonarData[] sonarData;
    private SonarPingData[] lastSonarPingData;
    private boolean isFixedView;

    public int dataStartOffset;
    public int markerValue;
    public boolean isUpdating;
    private Bitmap fishImage;

    public ScanPanelV3(Context context) {
        super(context);
        mContext = context;
    }

    public ScanPanelV3(FindFishV2Activity fishHunterActivity,
                       SonarData[] sonarDataArray,
                       SonarPingData[] lastSonarPingDataArray,
                       RulerPanel rulerPanelView,
                       boolean isFixedView){
        // The application context backs both the view and mContext, while the activity is kept for
        // its mode flags and callbacks.
        super(fishHunterActivity.getApplicationContext());
        mContext = fishHunterActivity.getApplicationContext();
        findFishActivity = fishHunterActivity;
        this.isFixedView = isFixedView;

        // The renderer gets the same data arrays and ruler as this view. GLSurfaceView requires
        // setEGLContextClientVersion(2) to be called before setRenderer for an ES 2.0 context to
        // be created.
        scanPanelV3GLRenderer = new ScanPanelV3GLRenderer(findFishActivity, sonarDataArray, lastSonarPingDataArray, rulerPanelView, isFixedView);
        setEGLContextClientVersion(2);
        setRenderer(scanPanelV3GLRenderer);
        // Frames are drawn only after requestRender, which is why each state change below ends
        // with that call.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setFocusable(true);

        rulerPanel = rulerPanelView;
        sonarData = sonarDataArray;
        lastSonarPingData = lastSonarPingDataArray;

        // demo setting
        if (findFishActivity.isDemoMode) {
            if (findFishActivity.isIceFishingMode){
                currentRangeScale = 1;
            } else {
                currentRangeScale = 0;
            }
        }

        // Starts at scale 2 in shallow water and 1 otherwise; only the panel's own factors are set
        // here, not the renderer's.
        resetScale(AppInstanceData.isShallowWaterOn);
        isEven = false;

        scaleGestureDetector = new ScaleGestureDetector(findFishActivity, new ScaleListener());
        panDectector = new GestureDetector(mContext, new PanListener());
        // The listener feeds only the pan detector and returns false, so Android still calls
        // onTouchEvent, which feeds the pinch detector and handles the contour and directional
        // cases.
        setOnTouchListener((v, event) -> {
            panDectector.onTouchEvent(event);
            return false;
        });

        // The double-tap detector exists only if bottom contour was on at construction;
        // onTouchEvent returns early while it is null.
        if (AppInstanceData.isBottomContourOn) {
            myGestureListener = new MyGestureListener();
            myGestureDetector = new GestureDetector(findFishActivity, myGestureListener);
        }
    }

    /**
     * Only the first rotation-vector component is used: positive values become 0 and negative ones
     * become their magnitude, so -0.3 gives a rotation factor of 0.3 and 0.2 gives 0.
     */
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float X = event.values[0];
            float sqY = X*X;
            float l = (float)Math.sqrt(sqY);
            X = (X>0) ? 0f : Math.abs(X);
            scanPanelV3GLRenderer.setRotationFactor(X);
            scanPanelV3GLRenderer.isViewTransformed = true;
            requestRender();
        }
    }

    public void onAccuracyChanged(Sensor s, int a) {
        // do nothing for now.
    }

    private void resetScale(boolean isShallowWater) {
        if (isShallowWater) {
            currentScaleFactor = 2.0f;
            scaleFactor = 2.0f;
        } else {
            currentScaleFactor = 1.0f;
            scaleFactor = 1.0f;
        }
    }

    /**
     * Resets the zoom for the depth mode and scrolls back to the top. The renderer gets scale s
     * and translation s - 1, so shallow water gives scale 2 with translation 1, and normal water
     * gives scale 1 with translation 0. The ruler then gets the same scale and a zero offset.
     */
    public void updateScreenForShallowWater(boolean isShallowWater) {
        resetScale(isShallowWater);
        topOffset = 0.0f;
        scanPanelV3GLRenderer.allowScreenUpdate = true;
        scanPanelV3GLRenderer.setSpecificScaleAndTranslation(currentScaleFactor, currentScaleFactor-1f);
        scanPanelV3GLRenderer.isViewTransformed = true;
        requestRender();

        rulerPanel.setScaleParameters(currentScaleFactor, currentRangeScale, topOffset);
        rulerPanel.allowScreenUpdate = true;
    }

    /**
     * Index 0 faces front (Y rotation 0), 1 turns 90 degrees and 2 turns -90, each with a 40
     * degree X tilt. Any other index keeps the previous rotation but still resets translation and
     * scale. The panel's own factors also return to 1, so a later pinch starts unzoomed.
     */
    public void changeBottomMappingView(int index) { // 0, 1, 2
        scanPanelV3GLRenderer.allowScreenUpdate = true;
        scanPanelV3GLRenderer.bottomMappingSideViewIndex = index;
        switch (index) {
            case 0:
                scanPanelV3GLRenderer.rotationAlongY =  0f;
                scanPanelV3GLRenderer.rotationAlongX =  40;
                break;
            case 1:
                scanPanelV3GLRenderer.rotationAlongY =  90f;
                scanPanelV3GLRenderer.rotationAlongX =  40;
                break;
            case 2:
                scanPanelV3GLRenderer.rotationAlongY =  -90f;
                scanPanelV3GLRenderer.rotationAlongX =  40;
                break;
        }
        scanPanelV3GLRenderer.translationY = 0.15f;
        scanPanelV3GLRenderer.translationX = 0f;
        scanPanelV3GLRenderer.scaleY = 1f;
        scaleFactor = 1f;
        currentScaleFactor = 1f;

        scanPanelV3GLRenderer.isViewTransformed = true;

        requestRender();
    }
        
    /**
     * Index 0 is flat (X rotation 0, shifted down 0.3), 1 tilts 20 degrees (down 0.1) and 2 tilts
     * 40 degrees (up 0.15). Other indexes leave the view unchanged but still request a frame.
     */
    public void changeBottomMappingAndTiling(int index) {
        scanPanelV3GLRenderer.allowScreenUpdate = true;
        switch (index) {
            case 0:
                scanPanelV3GLRenderer.rotationAlongX =  0;
                scanPanelV3GLRenderer.translationY = -0.3f;
                scanPanelV3GLRenderer.tiltingIndex = 0;
                break;
            case 1:
                scanPanelV3GLRenderer.rotationAlongX =  20;
                scanPanelV3GLRenderer.translationY = -0.1f;
                scanPanelV3GLRenderer.tiltingIndex = 1;
                break;
            case 2:
                scanPanelV3GLRenderer.rotationAlongX =  40;
                scanPanelV3GLRenderer.translationY = 0.15f;
                scanPanelV3GLRenderer.tiltingIndex = 2;
                break;
        }

        scanPanelV3GLRenderer.isViewTransformed = true;
        requestRender();
    }

    public void changeBottomMappingColor(int index) { // 0, 1, 2
        scanPanelV3GLRenderer.allowScreenUpdate = true;
        scanPanelV3GLRenderer.colorIndex = index;
        requestRender();
    }

    /**
     * Each call flips the chosen grid instead of setting it, so two calls with the same code bring
     * back the earlier state.
     */
    public void bottomMappingShowGrid(boolean code) { // code = true means distance, code = false means depth
        scanPanelV3GLRenderer.allowScreenUpdate = true;
        if (code) {
            scanPanelV3GLRenderer.shouldShowDistanceGrid = !scanPanelV3GLRenderer.shouldShowDistanceGrid;
        } else {
            scanPanelV3GLRenderer.shouldShowDepthGrid = !scanPanelV3GLRenderer.shouldShowDepthGrid;
        }
        requestRender();
    }

    public boolean isShowingBottomMappingGrid(boolean code) { // code = true means need to check distance, code = false means depth
        if (code) {
            return scanPanelV3GLRenderer.shouldShowDistanceGrid;
        } else {
            return scanPanelV3GLRenderer.shouldShowDepthGrid;
        }
    }

    public void bottomMappingShiftRedraw(boolean isForward) {
        scanPanelV3GLRenderer.bottomMappingShift(isForward);
        scanPanelV3GLRenderer.allowScreenUpdate = true;
        requestRender();
    }

    /**
     * Adds the scroll distance to topOffset and clamps the result to [0, height * (scale - 1)]. At
     * height 1000 and scale 2.5 the limit is 1500. At scale 1 or below the offset stays 0, since
     * the whole image already fits.
     */
    private void moveScale(float distanceY) {
        float tempHeight = topOffset + distanceY;

        if (tempHeight < 0) {
            topOffset = 0;
        } else if (currentScaleFactor > 1) {
            if (tempHeight > (getHeight() * (currentScaleFactor - 1))) {
                topOffset = getHeight() * (currentScaleFactor - 1);
            } else {
                topOffset = tempHeight;
            }
        } else {
            topOffset = 0;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom is ignored in fish view, in directional fish view on a fixed panel and in
            // bottom mapping. Otherwise the factor is multiplied by the pinch ratio and clamped: 8
            // with a 1.5 pinch gives 10, and 1 with a 0.8 pinch gives 1.
            if (!AppInstanceData.isFishViewOn && !(AppInstanceData.isDirectionalOn && scanPanelV3GLRenderer.isFishViewOn && isFixedView) && !AppInstanceData.isBottomMappingOn) {
                float lastFactor = scaleFactor;
                scaleFactor *= detector.getScaleFactor();
                scaleFactor = Math.max(
                        1.0f, Math.min(scaleFactor, 10.0f)
                );
                scanPanelV3GLRenderer.allowScreenUpdate = true;
                scanPanelV3GLRenderer.setScaleFactor(scaleFactor, lastFactor);
                scanPanelV3GLRenderer.isViewTransformed = true;
                requestRender();

                // Setting currentScaleFactor to match lets panning run again, because pan requires
                // the two factors to be equal.
                currentScaleFactor = scaleFactor;
                rulerPanel.setScaleParameters(scaleFactor, currentRangeScale, topOffset);
                rulerPanel.allowScreenUpdate = true;
            }

            // Returning true marks the event as handled, so the detector reports later ratios
            // against this event and does not keep accumulating.
            return true;
        }
    }

    /**
     * Clears each SonarData's paint array and skips null slots.
     */
    public void resetScanPanel(){
        for (SonarData aSonarData : sonarData) {
            if (aSonarData != null) {
                aSonarData.resetPaintArray();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event before any mode check; onScale itself decides
        // whether zoom applies.
        scaleGestureDetector.onTouchEvent(event);
        if (AppInstanceData.isBottomContourOn) {
            // If bottom contour was turned on after construction, the double-tap detector was
            // never created, and the event is consumed here before the directional handling runs.
            if (myGestureDetector == null) {
                return true;
            }
            if (myGestureListener == null) {
                return true;
            }
            myGestureListener.setDimension(getWidth(), getHeight());
            myGestureDetector.onTouchEvent(event);
        }

        if (AppInstanceData.isDirectionalOn && !isFixedView) {
             if (event != null) {
                 // Converts the touch to coordinates from -1 to 1 with Y flipped, so up is
                 // positive; a tap at the view center maps to (0, 0).
                 float eventX = (event.getX()/getWidth()) * 2 - 1f;
                 float eventY = -((event.getY()/getHeight()) * 2- 1f);
                 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                     // Taps are ignored while autorange runs, but the depth-temperature view mode
                     // below is still reset on every press.
                     if (!findFishActivity.isAutorangeRunning) {
                         // Inside the horizontal band |y| < 0.35, a tap within the circle of
                         // radius 0.35 (0.1225 is its square) picks center 0; otherwise left picks
                         // 1 and right picks 2. For example, (0.1, 0.2) is center because
                         // sqrt(0.1225 - 0.04) is about 0.287, while (0.5, 0.1) picks 2.
                         if ((eventY < 0.35f) && (eventY > -0.35f)) {
                             if (AppInstanceData.numOfTransducerRunning == 5) {
                                 findFishActivity.didPressModeSwitch(false);
                             }
                             if ((eventX < (Math.sqrt(0.1225f-eventY*eventY))) && (eventX > -Math.sqrt(0.1225f-eventY*eventY))) {
                                 // center point tapped
                                 changeDirectionForDirectionalView(0);
                             } else {
                                 if (eventX < 0) {
                                     changeDirectionForDirectionalView(1);
                                 } else {
                                     changeDirectionForDirectionalView(2);
                                 }
                             }
                         } else if ((eventX < 0.35f) && (eventX > -0.35f)) {
                             if (AppInstanceData.numOfTransducerRunning == 5) {
                                 findFishActivity.didPressModeSwitch(false);
                             }
                             if (eventY > 0) {
                                 changeDirectionForDirectionalView(3);
                             } else {
                                 changeDirectionForDirectionalView(4);
                             }
                         }
                     }
                     findFishActivity.updateDepthTemperatureComboViewMode(0);
                 }
             }

            // In directional mode every touch event requests a frame, including moves and taps
            // that change nothing.
            scanPanelV3GLRenderer.allowScreenUpdate = true;
            requestRender();
        }
        return true;
    }

    // remaps the tapped direction according to the front rotation position
    public void changeDirectionForDirectionalView(int index) {
        // Rotation position 1 maps taps 1, 2, 3, 4 to 3, 2, 4, 1. Position 2 swaps 1 with 2 and 3
        // with 4. Position 3 maps them to 4, 1, 3, 2. Center index 0 and any other position pass
        // through unchanged.
        int adjustedIndex = index;
        if (AppInstanceData.frontRotationPosition == 1) {
            switch (index) {
                case 1:
                    adjustedIndex = 3;
                    break;
                case 2:
                    adjustedIndex = 2;
                    break;
                case 3:
                    adjustedIndex = 4;
                    break;
                case 4:
                    adjustedIndex = 1;
                    break;
            }
        } else if (AppInstanceData.frontRotationPosition == 2) {
            switch (index) {
                case 1:
                    adjustedIndex = 2;
                    break;
                case 2:
                    adjustedIndex = 1;
                    break;
                case 3:
                    adjustedIndex = 4;
                    break;
                case 4:
                    adjustedIndex = 3;
                    break;
            }
        } else if (AppInstanceData.frontRotationPosition == 3) {
            switch (index) {
                case 1:
                    adjustedIndex = 4;
                    break;
                case 2:
                    adjustedIndex = 1;
                    break;
                case 3:
                    adjustedIndex = 3;
                    break;
                case 4:
                    adjustedIndex = 2;
                    break;
            }
        }
        scanPanelV3GLRenderer.changeDirectionForDirectionalView(adjustedIndex);
    }

    public class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // In bottom contour mode the first scroll freezes drawing, asks the renderer to
            // capture the current data and sets the history index to 0. Later scrolls move
            // historyIndex by 0.8 per event, up for non-negative distanceY and down otherwise,
            // until a double tap resumes drawing.
            if (AppInstanceData.isBottomContourOn) {
                scanPanelV3GLRenderer.allowScreenUpdate = true;
                if (!scanPanelV3GLRenderer.isStopDrawing) {
                    scanPanelV3GLRenderer.isStopDrawing = true;
                    NewCommonFunctions.showCenterToast(mContext, "\"Double Tap\" To Continous", Toast.LENGTH_SHORT);
                    scanPanelV3GLRenderer.shouldCaptureCurrentData = true;
                    scanPanelV3GLRenderer.historyIndex = 0;
                } else {
                    if (distanceY>=0) {
                        scanPanelV3GLRenderer.historyIndex += 0.8f;
                    } else {
                        scanPanelV3GLRenderer.historyIndex -= 0.8f;
                    }
                    scanPanelV3GLRenderer.isHistorySearching = true;
                }
                requestRender();
            } else if (!AppInstanceData.isBottomMappingOn){
                // Pan runs only while no pinch has left the two scale factors apart and fish view
                // is off. topOffset is updated from the raw distance, and the renderer then
                // translates by the negated distances.
                if (scaleFactor == currentScaleFactor && !AppInstanceData.isFishViewOn) {
                    moveScale(distanceY);
                    scanPanelV3GLRenderer.allowScreenUpdate = true;
                    scanPanelV3GLRenderer.setTranslateFactor(-distanceX, -distanceY, currentScaleFactor);
                    scanPanelV3GLRenderer.isViewTransformed = true;
                    requestRender();

                    rulerPanel.setScaleParameters(currentScaleFactor, currentRangeScale, topOffset);
                    rulerPanel.allowScreenUpdate = true;
                }
            }
            return true;
        }
    }

    /**
     * Receives the view size on each touch; a double tap resumes live contour drawing and clears
     * the stored history.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        int screenWidth;
        int screenHeight;

        public void setDimension(int width, int height) {
            screenWidth = width;
            screenHeight = height;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            if (motionEvent != null) {
                scanPanelV3GLRenderer.allowScreenUpdate = true;
                scanPanelV3GLRenderer.isStopDrawing = false;
                scanPanelV3GLRenderer.clearContourHistoryData();
                requestRender();
                return true;
            }

            return false;
        }
    }

    public boolean isBottomContourStopDrawing() {
        return scanPanelV3GLRenderer.isStopDrawing;
    }

    public Bitmap getCopyOfCanvas() {
        return scanPanelV3GLRenderer.getLastScreenshoot(this);
    }


    public void setAllowScreenUpdate(boolean value) {
        scanPanelV3GLRenderer.allowScreenUpdate = value;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void destoryedSurfaceAndRelease() {
        scanPanelV3GLRenderer.releaseGlobalMemory();
    }

    /**
     * Only sets a flag on the renderer; the redraw happens on the next frame it draws.
     */
    public void redrawBottomMappingOnResume() {
        if (AppInstanceData.isBottomMappingOn) {
            scanPanelV3GLRenderer.shouldRedrawBottomMapping = true;
        }
    }

    public void redrawBottomContourOnResume() {
        if (AppInstanceData.isBottomContourOn) {
            scanPanelV3GLRenderer.isHistorySearching = true;
        }
    }

    public void setNewRangeIndex(int index) {
        scanPanelV3GLRenderer.currentRangeScale = index;
    }

    public void setMode(int index) {
        scanPanelV3GLRenderer.mode = index;
    }

    boolean isEven;

    /**
     * Copies the mode switches into the renderer, with isModeChanged becoming its isViewChanged
     * flag. Turning bottom contour on also sets isHistorySearching, as redrawBottomContourOnResume
     * does.
     */
    public void updateViewMode(boolean isFishViewOn,
                               boolean isRawDataOn,
                               boolean isIceFishingMode,
                               boolean isDirectionalOn,
                               boolean isBottomMappingOn,
                               boolean isBottomContourOn,
                               boolean isBathymetricMapOn,
                               boolean isModeChanged)
    {
        scanPanelV3GLRenderer.isFishViewOn = isFishViewOn;
        scanPanelV3GLRenderer.isRawDataOn = isRawDataOn;
        scanPanelV3GLRenderer.isIceFishingOn = isIceFishingMode;
        scanPanelV3GLRenderer.isDirectionalOn = isDirectionalOn;
        scanPanelV3GLRenderer.isBottomContourOn = isBottomContourOn;
        scanPanelV3GLRenderer.isBottomMappingOn = isBottomMappingOn;
        scanPanelV3GLRenderer.isBathymetricMapOn = isBathymetricMapOn;
        scanPanelV3GLRenderer.isViewChanged = isModeChanged;

        if (isBottomContourOn) {
            scanPanelV3GLRenderer.isHistorySearching = true;
        }
    }

    public boolean updateRenderFixView(boolean isFixViewOn, boolean forceUpdate) {
        return scanPanelV3GLRenderer.needUpdateFixView(isFixViewOn, forceUpdate);
    }
}
