/*
 * Draws sonar pings onto a SurfaceView from a background thread, in one of two modes chosen by
 * AppInstanceData.isFishViewOn. The scan view paints each ping's color column as a vertical
 * gradient line. The fish view draws a bottom gradient and scaled fish images placed relative to a
 * tracked bottom-marker depth. Pinch and drag gestures update scaleFactor and topOffset, and the
 * thread copies these into currentScaleFactor and currentTopOffset before it crops the color
 * columns. The thread draws only when allowScreenUpdate is set, and mirrors each draw into an
 * off-screen cache bitmap. surfaceCreated allocates that cache and starts the thread;
 * surfaceDestroyed stops and joins the thread before recycling the bitmaps.
 */
package com.velnevel.fishhunter.sonarV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.velnevel.fishhunter.FindFishActivity;
import com.velnevel.fishhunter.FindFishV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SonarDepthInfo;
import com.velnevel.fishhunter.data.SonarPingData;
import com.velnevel.fishhunter.sonar.ColorMap;
import com.velnevel.fishhunter.sonar.RulerPanel;
import com.velnevel.fishhunter.sonar.SonarData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Iterator;

/**
 * This class handle the panel that display the sonar readings
 */
public class ScanPanelV2  extends SurfaceView implements SurfaceHolder.Callback {


    /**
     * tag for logging
     */
    private final String TAG = this.getClass().getSimpleName();


    // =========================== PROPERTIES ===========================


    /**
     * the current scale value
     */
    private float scaleFactor = 1f;

    /**
     * the current top offset set by dragging
     */
    private int topOffset = 0;

    /**
     * the top offset to apply to the sonar data
     */
    private int currentTopOffset = 0;

    /**
     * the scale factor currently used
     */
    private float currentScaleFactor = 0;

    /**
     * used by the surface drawing thread to know if the screen must be
     * updated or not. If allowScreenUpdate is set to false, the surface drawing
     * thread will not draw anything
     */
    public boolean allowScreenUpdate;

    /**
     * The surface drawing thread
     */
    private ScanPanelThreadV2 scanPanelThread;

    /**
     * the list of colors used for the bottom display
     */
    private int[] bottomColorComponents;

    /**
     * the total number of bottom colors to be used
      */
    private int totalNumberOfBottomColors;

    /**
     * the current marker depth
     */
    private float currentMarkerDepth;

    /**
     * indicate if we are in floating bottom or not. If not, the
     * first bottom depth found is kept as the reference depth.
     */
    private boolean isFloatingBottom = true;

    /**
     * the initial static bottom depth
     */
    private float initialStaticBottomDepth = -1;

    /**
     * The bitmap containing the fish image for the fish view
     */
    private Bitmap fishImage;

    /**
     * the surface height used when in fish view
     */
    private int surfaceHeight;

    /**
     * the hit marker Y position in fish view
     */
    private int markerPosition;

    /**
     * A percentage (represented as a float between 0 and 1) that indicate at which place on the
     * y axis the surface must display the bottom marker. For example, a value of 0.1 indicate that the
     * marker will be displayed at 10% from the bottom of the surface
     */
    private float fishViewDepthPositionPercentage;

    /**
     * indicate if we must load the background or not
     */
    private boolean mustLoadBackground;

    /**
     * The current zoomed range scale
     */
    public int currentRangeScale;

    /**
     * The current surface offset for output data (when looking at it)
     */
    public int dataStartOffset;


    /** The secondary canvas used for cloning the current canvas */
    private Canvas cacheCanvas;
    /** The secondary bitmap used for caching the surface canvas content */
    private Bitmap cacheBitmap;

    /**
     * indicate when the view is updating
     */
    public boolean isUpdating;

    /**
     * marker value
     */
    public int markerValue;

    /**
     * used for pausing the thread
     */
    private boolean mPaused;

    /**
     * used for pausing the thread
     */
    private Object mPauseLock;

    /**
     * Stores the last time when a sound was played.
     */
    private double lastSoundTimestamp;

    // ==========================  LISTENERS  ==========================

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Multiplies the accumulated zoom by the gesture's incremental factor and clamps it to [1,
         * 10]; for example 8 × 1.5 = 12 becomes 10. The drawing thread picks up the new value on
         * its next scan redraw.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(1.0f, Math.min(scaleFactor, 10.0f));
            // A redraw is requested here only while the sonar is off; while it is on, this
            // listener does not set the flag itself.
            if (!findFishActivity.isSonarOn()) {
                allowScreenUpdate = true;
            }

            // The ruler gets the new zoom, the current range scale and the current offset, so its
            // labels follow the zoomed window.
            rulerPanel.setScaleParameters(scaleFactor, currentRangeScale, topOffset);
            rulerPanel.allowScreenUpdate = true;
            return true;
        }
    }
    /**
     * Turns vertical drags into changes of topOffset, the first visible entry of each color column
     * while zoomed.
     */
    public class PanListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            rulerPanel.setScaleParameters(scaleFactor, currentRangeScale, topOffset);
            rulerPanel.allowScreenUpdate = true;
            // The offset moves only once the drawing thread has applied the current zoom, so that
            // moveScale divides by the zoom actually on screen.
            if (scaleFactor == currentScaleFactor) {
                moveScale(distanceY);
                if (!findFishActivity.isSonarOn()) {
                    allowScreenUpdate = true;
                }
            }
            return true;
        }
    }

    /**
     * Converts a drag distance in pixels into column entries by dividing by the applied zoom, then
     * clamps topOffset to [0, 1000 - 1000/zoom - 1]. Example: zoom 2, topOffset 400, distance 300
     * gives movement 150 and a new offset of 550. That is above 500, so topOffset becomes 499. At
     * zoom 1 the offset is always 0.
     */
    private void moveScale(float distance) {
        int movement = (int) (distance/currentScaleFactor);
        int newOffSet = topOffset + movement;
        if (newOffSet < 0) {
            topOffset = 0;
        } else if (currentScaleFactor>1) {
            // The upper bound keeps the window of 1000/zoom entries, which setupForScan copies,
            // inside the 1000-entry range this code assumes.
            if (newOffSet > (int) (1000 - 1000/currentScaleFactor)) {
                topOffset = (int) (1000 - 1000/currentScaleFactor) - 1;
            } else {
                topOffset = newOffSet;
            }
        } else {
            topOffset = 0;
        }
    }

    // ==========================  CONSTRUCTOR  ==========================

    public ScanPanelV2(Context mContext) {
        // Only the context is stored here. No surface callback is registered, so surfaceCreated
        // never runs and no drawing thread is started through this constructor.
        super(mContext);
        this.mContext = mContext;
    }

    /**
     * Constructor used with the original find fish activity.
     * @param activity the reference to the displaying activity
     * @param sonarData the reference to the object containing the sonar data
     * @param rulerPanel the reference to the ruler panel
     */
    public ScanPanelV2(FindFishActivity activity, SonarData sonarData, RulerPanel rulerPanel) {
        super(activity);

        // Registering the callback makes surfaceCreated and surfaceDestroyed start and stop the
        // drawing thread.
        getHolder().addCallback(this);

        // make the ScanPanel focusable so it can handle events
        setFocusable(true);

        // initiating properties
        fishViewDepthPositionPercentage = 0.15f;
        // The lock is shared with the drawing thread for pause and resume. It must exist before
        // surfaceCreated creates the thread.
        mPauseLock = new Object();

        // store reference to objects
        this.rulerPanel = rulerPanel;
        this.sonarData = sonarData;

        // initiate bottom color components
        createBottomColorComponents();

        // initiating
        isEven = false;
        // colorMap is created here and is not read elsewhere in this class.
        colorMap = new ColorMap();
        lastSoundTimestamp = 0;

        // loading the fish bitmap
        fishImage = BitmapFactory.decodeResource(getResources(), R.drawable.fish_90x44);

        // adding the gesture listener
        scaleGestureDetector = new ScaleGestureDetector(findFishActivity, new ScaleListener());

        // adding the pan listener
        panDectector = new GestureDetector(mContext, new PanListener());
        // Forwards every touch to the pan detector. It returns false so the event still reaches
        // onTouchEvent, where the scale detector inspects it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                panDectector.onTouchEvent(event);
                return false;
            }
        });

        // Red paint for the one-pixel progress line drawn along the bottom edge in fish view.
        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.red));
    }

    /**
     * Custom constructor that initialize the surface and stores a reference to the activity being displayed.
     * In addition, this method initiates the framework that listen to touch events
     * and to pinch gestures.
     * @param activity the reference to the displaying activity
     * @param sonarData the reference to the object containing the sonar data
     * @param rulerPanel the reference to the ruler panel
     */
    public ScanPanelV2(FindFishV2Activity activity, SonarData sonarData, RulerPanel rulerPanel) {
        // The application context is passed to the superclass, while the activity itself is kept
        // below for the gesture detector, the display metrics and the sound checks.
        super(activity.getApplicationContext());

        // Set first because the scale detector and the drawing thread below both take this
        // reference.
        this.findFishActivity = activity;

        getHolder().addCallback(this);

        // make the ScanPanel focusable so it can handle events
        setFocusable(true);

        // initiating properties
        fishViewDepthPositionPercentage = 0.15f;
        // The pause lock has to exist before surfaceCreated hands it to the drawing thread.
        mPauseLock = new Object();

        // store reference to objects
        this.rulerPanel = rulerPanel;
        // Both the scan and fish modes read pings from this object under its synchronized lists.
        this.sonarData = sonarData;

        // initiate bottom color components
        createBottomColorComponents();

        // initiating
        isEven = false;
        // Same setup as the other constructor: the color map, and a sound timestamp of 0 so the
        // first qualifying fish can play a sound immediately.
        colorMap = new ColorMap();
        lastSoundTimestamp = 0;

        // loading the fish bitmap
        fishImage = BitmapFactory.decodeResource(getResources(), R.drawable.fish_90x44);

        // adding the gesture listener
        scaleGestureDetector = new ScaleGestureDetector(findFishActivity, new ScaleListener());

        // adding the pan listener
        panDectector = new GestureDetector(mContext, new PanListener());
        // Returning false lets the event continue to onTouchEvent, so both pinch and pan detectors
        // receive every touch.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                panDectector.onTouchEvent(event);
                return false;
            }
        });

        // Paint for the bottom progress segment that setupForFish draws under each ping.
        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.red));


    }

    /**
     * Use to initiate the extra bottom line components
     */
    public void createBottomColorComponents() {
        // Ten gradient stops running from orange to black. setupForFish uses them to fill from
        // each ping's bottom line down to the bottom of the view. The positions array is null, so
        // the stops are spaced evenly along that span.
        totalNumberOfBottomColors = 10;
        bottomColorComponents = new int[totalNumberOfBottomColors];

        bottomColorComponents[0] = Color.rgb(239, 168, 20);
        bottomColorComponents[1] = Color.rgb(235, 151, 22);
        bottomColorComponents[2] = Color.rgb(231, 129, 23);
        bottomColorComponents[3] = Color.rgb(223, 97, 26);
        bottomColorComponents[4] = Color.rgb(217, 70, 28);
        bottomColorComponents[5] = Color.rgb(214, 58, 29);
        bottomColorComponents[6] = Color.rgb(210, 36, 31);
        bottomColorComponents[7] = Color.rgb(188, 10, 32);
        bottomColorComponents[8] = Color.rgb(134, 7, 21);
        bottomColorComponents[9] = Color.rgb(0, 0, 0);
    }


    /**
     * Nothing is resized here. surfaceHeight and the cache bitmap keep the size captured in
     * surfaceCreated unless updateSurfaceParameters or resetCacheCanvas are called.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Log.d(TAG, "surfaceCreated");

        // the fish bitmap is released when the surface is destroyed, so it is loaded again here
        if ((fishImage == null) || fishImage.isRecycled()) {
            fishImage = BitmapFactory.decodeResource(getResources(), R.drawable.fish_90x44);
        }

        // Allocates a cache bitmap the size of the view, retrying once after a garbage collection
        // if memory runs out. If both attempts fail, cacheCanvas stays null and every draw skips
        // the mirror copy.
        cacheBitmap = null;
        cacheCanvas = null;
        try {
            cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            try {
                cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
        }
        if (cacheBitmap != null) {
            cacheCanvas = new Canvas(cacheBitmap);
        }

        // The thread uses the outer class's mPauseLock, pause flag and update flags directly.
        this.scanPanelThread = new ScanPanelThreadV2(getHolder(), this, findFishActivity, mPauseLock);
        this.scanPanelThread.setRunning(true);
        this.scanPanelThread.start();
        this.setWillNotDraw(false);
        // Makes the first idle loop paint the current paint list even before any update is
        // requested.
        mustLoadBackground = true;
        // Captures the view height that setupForFish uses to place the bottom marker.
        updateSurfaceParameters();
    }

    /**
     * Reallocates the cache at the current view size and rebinds the existing cache canvas to it.
     * If cacheCanvas is null, the new bitmap is kept but nothing draws into it, so getCopyOfCanvas
     * returns a blank bitmap.
     */
    public void resetCacheCanvas(){
        cacheBitmap = null;
        try {
            cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            try {
                cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
        }
        if ((cacheBitmap != null) && (cacheCanvas != null)) {
            cacheCanvas.setBitmap(cacheBitmap);
        }
    }

    /**
     * A snapshot of the current height; it changes only when this method or surfaceCreated runs.
     */
    public void updateSurfaceParameters() {
        this.surfaceHeight = getHeight();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // shutdown the thread on surface destroy
        boolean retry = true;
        // The running flag is cleared first. The pause flag is then cleared and waiters are
        // notified, so a thread blocked in its pause wait wakes, finishes its pass and sees
        // running false.
        this.scanPanelThread.setRunning(false);
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
        // join is retried after interruptions so the bitmaps below are recycled only after the
        // thread has stopped drawing into them.
        while (retry) {
            try {
                this.scanPanelThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // keep trying
            }
        }
        Log.d(TAG, "surfaceDestroyed");

        // The fish image is recycled here and decoded again in surfaceCreated when the surface
        // returns.
        if (fishImage != null) {
            fishImage.recycle();
        }
        if (this.cacheBitmap != null) {
            this.cacheBitmap.recycle();
        }
    }



    /******************************************************************************************
     * The drawing thread of the scan panel */
    public class ScanPanelThreadV2 extends Thread {
        SurfaceHolder surfaceHolder;
        ScanPanelV2 scanPanel;
        Context context;
        /**
         * Checked at the top of each loop pass; surfaceDestroyed sets it to false to end run.
         */
        private boolean running = false;

        public ScanPanelThreadV2(SurfaceHolder surfaceHolder, ScanPanelV2 scanPanel, Context context, Object pauseLock) {
            this.surfaceHolder = surfaceHolder;
            this.scanPanel = scanPanel;
            this.context = context;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        /**
         * Sets the flag under the lock. The loop blocks at its next pass through the pause wait,
         * not in the middle of a draw.
         */
        public void onPause() {
            synchronized (mPauseLock) {
                mPaused = true;
            }
        }

        /**
         * Call this on resume.
         */
        public void onResume() {
            // Clears the flag and wakes a loop waiting on the lock.
            synchronized (mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
        }

        /**
         * Each pass runs only while the surface is valid: it waits while paused, then either
         * performs a requested redraw or paints the stored paint list once when a background load
         * is pending, then sleeps 20 ms.
         */
        @Override
        public void run() {
            Log.d(TAG, "Starting ScanPanelThread loop");
            Canvas canvas;
            while (running) {
                if (surfaceHolder.getSurface().isValid()) {

                    synchronized (mPauseLock) {
                        // The wait is in a loop, so the flag is checked again after every wake-up.
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    if (allowScreenUpdate) {
                        Log.d(TAG, "allowScreenUpdate");
                        isUpdating = true;
                        // The flag is cleared before drawing, so a request made while this draw
                        // runs is kept for the next pass.
                        allowScreenUpdate = false;
                        if (AppInstanceData.isFishViewOn) {
                            // The pause flag is checked again because pause may have been called
                            // after the wait loop was left.
                            if (!mPaused) {
                                setupForFish();
                            }
                        } else {
                            if (!mPaused) {
                                setupForScan();
                            }
                        }
                        isUpdating = false;

                    } else {
                        // if we must load the background, do it.
                        if (mustLoadBackground) {
                            // Cleared before drawing so the background is painted only once per
                            // surfaceCreated. drawGradientLines repaints whatever paints are
                            // currently stored.
                            mustLoadBackground = false;
                            canvas = this.surfaceHolder.lockCanvas();
                            Bitmap background = AppInstanceData.sonarBackgroundImage;
                            drawGradientLines(canvas);
                            this.surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Returns true when no marker is set yet, when the new depth is more than 30% shallower
         * than the marker, or when it is deeper by more than 80% of the depth the bottom 15% of
         * the surface covers. The threshold reduces to marker × 0.15 / 0.85, so surfaceHeight
         * cancels out. Example: marker 10 gives a threshold of about 1.76, and 80% of that is
         * about 1.41. The marker then changes for depths below 7 or above about 11.41.
         */
        private boolean checkIfMarkerMustChange(float currentDepth, float surfaceHeight) {
            if (currentMarkerDepth == 0) {
                return true;
            } else {
                float differenceInDepth = currentDepth - currentMarkerDepth;
                if (differenceInDepth / currentMarkerDepth < -0.30) {
                    Log.d(TAG, "differenceInDepth < -0.3");
                    return true;
                } else {
                    // the bottom 15% of the surface, expressed as a depth
                    float threshold = surfaceHeight * 0.15f / (0.85f * surfaceHeight / currentMarkerDepth);
                    if (differenceInDepth > threshold * 0.80) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void setupForFish() {
            // The marker row sits 15% above the bottom: a height of 1000 gives markerPosition 850.
            int surfaceHeight = ScanPanelV2.this.surfaceHeight;
            markerPosition = surfaceHeight - (int) (ScanPanelV2.this.surfaceHeight * fishViewDepthPositionPercentage);
            synchronized (sonarData.syncedV2SonarData) {
                Iterator iterator = sonarData.syncedV2SonarData.iterator();
                int totalElements = sonarData.syncedV2SonarData.size();

                /** in portrait, only the most recent pings that fit on the surface are drawn */
                DisplayMetrics displayMetrics = new DisplayMetrics();
                findFishActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int deviceWidth = displayMetrics.widthPixels;
                int deviceHeight = displayMetrics.heightPixels;
                int startingPosition = 0;
                int pingWidth = getPingWidthForSpeed();

                // In portrait, the number of visible pings is the view's shorter side divided by
                // the ping width. Example: 720 / 4 = 180. With 250 pings stored, startingPosition
                // becomes 70, and the first 70 entries get x positions past the right edge.
                if (deviceHeight > deviceWidth) {
                    int pingWidthForSurface = getWidth() < getHeight() ? getWidth() : getHeight();
                    int checkTotalElements = pingWidthForSurface / pingWidth;
                    if (totalElements > checkTotalElements) {
                        startingPosition = (totalElements - checkTotalElements);
                        totalElements = checkTotalElements;
                    }
                }

                // Marker update. In floating mode the marker follows the last ping's depth, or the
                // first ping's depth when the last is not positive. In static mode it is set once
                // from the first ping, with -1 marking that no value has been stored yet.
                int lastSonarPingSize = sonarData.syncedV2SonarData.size();
                float newDepth = 0;
                float _surfaceHeight = surfaceHeight;

                if (lastSonarPingSize > 0) {
                    SonarDepthInfo firstSonarDepthInfo = sonarData.syncedV2SonarData.get(0).sonarDepthInfo;
                    SonarDepthInfo lastSonarDepthInfo = sonarData.syncedV2SonarData.get(lastSonarPingSize - 1).sonarDepthInfo;
                    newDepth = lastSonarDepthInfo.depth;


                    if (checkIfMarkerMustChange(newDepth, _surfaceHeight)) {
                        if (isFloatingBottom) {
                            if (newDepth > 0) {
                                currentMarkerDepth = newDepth;
                            } else {
                                currentMarkerDepth = firstSonarDepthInfo.depth;
                            }
                        } else {
                            if (initialStaticBottomDepth == -1) {
                                currentMarkerDepth = firstSonarDepthInfo.depth;
                                initialStaticBottomDepth = currentMarkerDepth;
                            }
                        }
                    }

                    // The background image is anchored to the bottom edge of the view and drawn on
                    // both the screen and the cache.
                    Canvas canvas = this.surfaceHolder.lockCanvas();
                    if ((AppInstanceData.sonarBackgroundImage != null) && (canvas != null)) {
                        canvas.drawBitmap(
                                AppInstanceData.sonarBackgroundImage,
                                0,
                                getHeight() - AppInstanceData.sonarBackgroundImage.getHeight(),
                                null);
                        if (cacheCanvas != null) {
                            cacheCanvas.drawBitmap(AppInstanceData.sonarBackgroundImage,
                                    0,
                                    getHeight() - AppInstanceData.sonarBackgroundImage.getHeight(),
                                    null);
                        }
                    }
                    // widthIndex counts every list entry, including skipped ones, so x = width -
                    // (widthIndex - startingPosition) × pingWidth.
                    int widthIndex = 0;
                    boolean playSound = false;
                    while (iterator.hasNext()) {
                        int startPosition = markerPosition;
                        SonarPingData sonarPingData = (SonarPingData) iterator.next();
                        final SonarDepthInfo sonarDepthInfo = sonarPingData.sonarDepthInfo;
                        float lastDepth = sonarDepthInfo.depth;
                        int thisSonarDepthIndex = sonarDepthInfo.depthIndex;
                        // Maps depth to pixels at 0.85 × height / marker per unit depth, measured
                        // from the marker row. Example: height 1000 and marker 10 give 85 px per
                        // unit. A depth of 12 maps to 850 + 170 = 1020, below the surface, while
                        // depth 0 maps to row 0.
                        float startYPosition = startPosition + calculateStartPosition(lastDepth, _surfaceHeight);

                        Paint paint = new Paint();
                        // The bottom fill is drawn only when a depth exists, the bottom line is
                        // inside the surface and the bottom display is on. Otherwise the paint is
                        // made transparent, so only the progress segment shows.
                        if ((lastDepth != 0) && (startYPosition < _surfaceHeight) && (AppInstanceData.isBottomDisplayOn)) {
                            Shader mShader = new LinearGradient(0, startYPosition, 0, getHeight(), bottomColorComponents, (float[]) null, Shader.TileMode.MIRROR);
                            paint.setShader(mShader);


                        } else {
                            paint.setAlpha(0);
                        }
                        try {
                            // A vertical line from the bottom depth down to the last row at this
                            // ping's x. The red call that follows adds a one-ping-wide segment
                            // along the bottom row, from x to x + pingWidth.
                            canvas.drawLine(getWidth() - ((widthIndex - startingPosition) * pingWidth), startYPosition, getWidth() - ((widthIndex - startingPosition) * pingWidth), canvas.getHeight(), paint);
                            if (cacheCanvas != null) {
                                cacheCanvas.drawLine(getWidth() - ((widthIndex - startingPosition) * pingWidth), startYPosition, getWidth() - ((widthIndex - startingPosition) * pingWidth), canvas.getHeight(), paint);
                            }
                            canvas.drawLine(getWidth() - ((widthIndex - startingPosition) * pingWidth), canvas.getHeight() - 1, getWidth() - (((widthIndex - startingPosition) - 1) * pingWidth), canvas.getHeight() - 1, progressPaint);
                            if (cacheCanvas != null) {
                                cacheCanvas.drawLine(getWidth() - ((widthIndex - startingPosition) * pingWidth), cacheCanvas.getHeight() - 1, getWidth() - (((widthIndex - startingPosition) - 1) * pingWidth), cacheCanvas.getHeight() - 1, progressPaint);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // Fish positions are in thousandths of the range, paired by index with
                        // sizes; a zero position ends the list, which holds up to 1000 entries.
                        int[] positionArray = sonarPingData.fishPositionArray;
                        int[] fishSizeArray = sonarPingData.fishSizesArray;

                        for (int i = 0; i < 1000; i++) {
                            int thisValue = positionArray[i];
                            int thisFishSize = fishSizeArray[i];
                            if (thisValue == 0) break;

                            // the depth of the fish
                            float fishDepth = (float) (positionArray[i] * (sonarDepthInfo.rangeIndex + 1) * 10) / 1000;

                            // do we need to draw an image?
                            float rangeMax = (sonarDepthInfo.rangeIndex + 1) * 10;
                            float blankDepth = (float) sonarDepthInfo.blankIndex / 1000 * rangeMax;
                            float minimumDepthAllowed;
                            // This minimum applies to the bottom depth, not the fish: 10% of the
                            // range normally, and 0 with low-gain sonar.
                            if (AppInstanceData.isLowGainSonar) {
                                minimumDepthAllowed = 0.0f * rangeMax;
                            } else {
                                minimumDepthAllowed = 0.1f * rangeMax;
                            }
                            float minimumDepth = blankDepth + 0f;

                            // Fish within 8% of the bottom depth, capped at 1.0, are ignored. A
                            // depth of 5 gives 0.4; a depth of 20 gives 1.6, which is capped to
                            // 1.0.
                            float maxBottomDepthOffsetPercentage = 0.08f;
                            float maxBottomDepthOffsetMeter = 1.0f;
                            float bottomOverlap = maxBottomDepthOffsetPercentage * lastDepth;
                            if (bottomOverlap > maxBottomDepthOffsetMeter) {
                                bottomOverlap = maxBottomDepthOffsetMeter;
                            }

                            // Scales the fish depth by the same pixels per unit as the bottom
                            // line. Example: bottom at 12 drawn at 1020 puts a fish at 6 on row
                            // 510.
                            float fishDepthPixel = startYPosition / lastDepth * fishDepth;
                            // A fish is drawn only if all of these hold. It lies above the bottom
                            // index and below the blank zone and the bottom overlap. The bottom is
                            // deeper than the minimum. The blank index is nonzero, and at most 100
                            // on range index 0. Its size is above 2.
                            if ((positionArray[i] < thisSonarDepthIndex)
                                    && (lastDepth > minimumDepthAllowed)
                                    && (fishDepth > minimumDepth)
                                    && (fishDepth < (lastDepth - bottomOverlap))
                                    && (sonarDepthInfo.blankIndex != 0)
                                    && ((sonarDepthInfo.blankIndex <= 100) || (sonarDepthInfo.rangeIndex != 0))
                                    && (thisFishSize > 2)) {

                                // Length uses the same range scaling as depth. Example: rangeIndex
                                // 0 and size 8 give 0.08, so the image is drawn at scale 0.3.
                                double thisFishLength = thisFishSize * (sonarDepthInfo.rangeIndex + 1f) * 10f / 1000f;

                                if (thisFishLength < 0.1) {
                                    if (ScanPanelV2.this.fishImage != null) {
                                        Matrix matrix = new Matrix();
                                        // The matrix scales the image uniformly and moves its
                                        // top-left corner to the ping's x and the fish's pixel
                                        // depth.
                                        matrix.setValues(new float[]{0.3f, 0f, getWidth() - ((widthIndex - startingPosition) * pingWidth), 0f, 0.3f, fishDepthPixel, 0f, 0f, 1f});
                                        canvas.drawBitmap(ScanPanelV2.this.fishImage, matrix, null);
                                        if (cacheCanvas != null) {
                                            cacheCanvas.drawBitmap(ScanPanelV2.this.fishImage, matrix, null);
                                        }
                                    }
                                } else if ((thisFishLength > 0.1) && (thisFishLength < 0.3)) {
                                    if (ScanPanelV2.this.fishImage != null) {
                                        Matrix matrix = new Matrix();
                                        matrix.setValues(new float[]{0.55f, 0f, getWidth() - ((widthIndex - startingPosition) * pingWidth), 0f, 0.55f, fishDepthPixel, 0f, 0f, 1f});
                                        canvas.drawBitmap(ScanPanelV2.this.fishImage, matrix, null);
                                        if (cacheCanvas != null) {
                                            cacheCanvas.drawBitmap(ScanPanelV2.this.fishImage, matrix, null);
                                        }
                                    }
                                } else {
                                    if (ScanPanelV2.this.fishImage != null) {
                                        Matrix matrix = new Matrix();
                                        matrix.setValues(new float[]{0.8f, 0f, getWidth() - ((widthIndex - startingPosition) * pingWidth), 0f, 0.8f, fishDepthPixel, 0f, 0f, 1f});
                                        canvas.drawBitmap(ScanPanelV2.this.fishImage, matrix, null);
                                        if (cacheCanvas != null) {
                                            cacheCanvas.drawBitmap(ScanPanelV2.this.fishImage, matrix, null);
                                        }
                                    }
                                }

                                // Only fish in the last list entry can trigger the sound, and only
                                // while the sonar is on.
                                if ((findFishActivity.isSonarOn()) && (widthIndex == (totalElements + startingPosition)-1 )) {
                                    playSound = true;
                                }
                            }

                        }
                        widthIndex = widthIndex + 1;
                    }
                    // The sound is played on a new thread that prepares its own Looper. It plays
                    // only if sound is on and allowed and a file name is set. The gap since the
                    // last play must also exceed 3000 in the units returned by getUnixTimestamp.
                    if (playSound) {
                        new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Looper.prepare();
                                    if (AppInstanceData.isSoundOn && NewCommonFunctions.checkIfSoundsAreAllowed(findFishActivity) && CommonFunctions.checkForNonEmptyAndNonNullString(AppInstanceData.soundFileName)) {
                                        double timeStamp =  CommonFunctions.getUnixTimestamp();
                                        if ((timeStamp - lastSoundTimestamp) > 3000) {
                                            lastSoundTimestamp = timeStamp;
                                            NewCommonFunctions.playSoundFromAssetsWithDelay(findFishActivity, AppInstanceData.soundFileName);
                                        }
                                    }
                                }
                            }).start();
                    }
                    // After posting, the ruler receives the marker depth and the last ping's range
                    // index so its scale matches the fish view.
                    this.surfaceHolder.unlockCanvasAndPost(canvas);
                    rulerPanel.fishViewCurrentdepth = currentMarkerDepth;
                    rulerPanel.fishViewCurrentRangeIndex = lastSonarDepthInfo.rangeIndex;
                    rulerPanel.allowScreenUpdate = true;
                }
            }
        }

        /**
         * With a positive marker, returns the offset from the marker row at 0.85 × height / marker
         * pixels per unit. Otherwise it lets a full range of (currentRangeScale + 1) × 10 span 85%
         * of the height.
         */
        private float calculateStartPosition(float lastDepth, float surfaceHeight) {
            float returnValue;
            if (currentMarkerDepth > 0) {
                returnValue = ((float) (lastDepth - currentMarkerDepth) * (surfaceHeight * 0.85f / currentMarkerDepth));
            } else {
                returnValue = (lastDepth - currentMarkerDepth) * (surfaceHeight * 0.85f / ((float) (currentRangeScale + 1) * 10));
            }
            return returnValue;
        }

        private void setupForScan() {
            // Snapshots the gesture values so the whole rebuild uses one zoom and offset, and so
            // PanListener can tell that the zoom has been applied.
            if (currentScaleFactor != scaleFactor) {
                currentScaleFactor = scaleFactor;
            }
            if (topOffset != currentTopOffset) {
                currentTopOffset = topOffset;
            }
            // The paint list is rebuilt from scratch, one paint per ping, while the ping list is
            // locked. The lock is released before drawing.
            sonarData.resetPaintArray();
            Canvas canvas;
            int totalPings = 0;
            LinearGradient mShader;
            synchronized (sonarData.syncedV2SonarData) {
                Iterator iterator = sonarData.syncedV2SonarData.iterator();
                while (iterator.hasNext()) {
                    Paint paint = new Paint();
                    SonarPingData sonarPingData = (SonarPingData) iterator.next();
                    int[] thisArray = sonarPingData.colorIntColumn;
                    // When zoomed, only 1000/zoom entries starting at the offset become the
                    // gradient. Example: zoom 2.5 copies 400 entries; if offset + 400 exceeds
                    // 1000, the copy starts at 599. The column must hold at least startOffset +
                    // numberOfIntToCopy entries, or arraycopy throws.
                    if (currentScaleFactor > 1) {
                        int numberOfIntToCopy = 0;
                        int startOffset = currentTopOffset;
                        numberOfIntToCopy = (int) (1000.0 / currentScaleFactor);
                        if (currentTopOffset + numberOfIntToCopy > 1000) {
                            startOffset = 1000 - numberOfIntToCopy - 1;
                        }
                        int[] tempIntArray = new int[numberOfIntToCopy];
                        System.arraycopy(thisArray, startOffset, tempIntArray, 0, numberOfIntToCopy);
                        // The gradient spans the full view height with evenly spaced stops, so
                        // fewer entries at higher zoom stretch each entry taller.
                        mShader = new LinearGradient(0, 0, 0, getHeight(), tempIntArray, (float[]) null, Shader.TileMode.MIRROR);
                    } else {
                        mShader = new LinearGradient(0, 0, 0, getHeight(), thisArray, (float[]) null, Shader.TileMode.MIRROR);
                    }

                    paint.setShader(mShader);
                    sonarData.checkAndAddPaint(paint);

                    totalPings = totalPings + 1;

                }
            }

            // Nothing is drawn when there are no pings, so the previous frame stays on screen.
            if (totalPings > 0) {
                canvas = this.surfaceHolder.lockCanvas();
                if ((AppInstanceData.sonarBackgroundImage != null) && (canvas != null)) {
                    canvas.drawBitmap(
                            AppInstanceData.sonarBackgroundImage,
                            0,
                            getHeight() - AppInstanceData.sonarBackgroundImage.getHeight(),
                            null);
                    if (cacheCanvas != null) {
                        cacheCanvas.drawBitmap(AppInstanceData.sonarBackgroundImage,
                                0,
                                getHeight() - AppInstanceData.sonarBackgroundImage.getHeight(),
                                null);
                    }
                }
                drawGradientLines(canvas);
                this.surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

        /**
         * Draws one vertical line per stored paint, from right to left, each stroked to the ping
         * width. The first line is centered on the right edge, so half of its stroke falls outside
         * the view. An exception stops the remaining lines.
         */
        private void drawGradientLines(Canvas canvas) {
            int pingWidth;
            synchronized (sonarData.syncedPaintArray) {
                try {
                    Iterator iterator = sonarData.syncedPaintArray.iterator();
                    int widthIndex = 0;
                    pingWidth = getPingWidthForSpeed();
                    while (iterator.hasNext()) {
                        Paint myPaint = (Paint) iterator.next();
                        myPaint.setStrokeWidth(pingWidth);
                        canvas.drawLine(getWidth() - ((widthIndex + 0) * pingWidth), 0, getWidth() - ((widthIndex + 0) * pingWidth), canvas.getHeight(), myPaint);
                        if (cacheCanvas != null) {
                            cacheCanvas.drawLine(getWidth() - ((widthIndex + 0) * pingWidth), 0, getWidth() - ((widthIndex + 0) * pingWidth), canvas.getHeight(), myPaint);
                        }
                        widthIndex++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // =========================== PUBLIC METHODS ===========================

    /**
     * Clears the list of paints of the sonar data
     */
    public void resetScanPanel() {
        // The next redraw finds an empty paint list until setupForScan refills it from the pings.
        sonarData.resetPaintArray();
    }


    // =========================== UI OVERRIDES ===========================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // let the ScaleGestureDetector inspect all events.
        scaleGestureDetector.onTouchEvent(event);
        // Returning true keeps this view receiving the rest of the gesture's events.
        return true;
    }

    // =========================== UTILITIES ===========================

    private int getPingWidthForSpeed() {
        // Speed 0, 1 and 2 map to 2, 4 and 8 px per ping; any other value uses 4. The result is
        // both the column spacing and the stroke width.
        switch (AppInstanceData.sonarScreenSpeed) {
            case 0:
                return 2;
            case 1:
                return 4;
            case 2:
                return 8;
            default:
                return 4;
        }
    }

    /**
     * Used for initiating the screen on the first canvas view.
     */
    public void resetForOrientationChange() {
        // Clears the paint list, resets the data offset, and asks both this view and the ruler to
        // redraw on their next loop.
        this.resetScanPanel();
        this.allowScreenUpdate = true;
        this.dataStartOffset = 0;
        rulerPanel.allowScreenUpdate = true;
    }

    // =========================== LIFECYCLE METHODS ===========================


    public void pause() {
        // The thread exists only after surfaceCreated, so pause and resume do nothing before then.
        if (this.scanPanelThread != null) {
            this.scanPanelThread.onPause();
        }
    }

    public void resume() {
        if (this.scanPanelThread != null) {
            this.scanPanelThread.onResume();
        }
    }

    /**
     * Return the cached bitmap mirroring the content of the surface.
     * @return An object representing the current canvas of the scan panel.
     */
    public Bitmap getCopyOfCanvas() {
        // Returns the cache field itself, so later draws show up in it, and it is recycled when
        // the surface is destroyed.
        return this.cacheBitmap;
    }
                                    
    /**
     * Intentionally empty: all drawing goes through the holder from the drawing thread.
     */
    @Override
    public void onDraw(Canvas canvas) {
    }

    boolean isEven;

    /**
     * The color map used by the colorize column method
     */
    ColorMap colorMap;

    /**
     * Receives scale parameters, fish-view depth and range, and redraw requests from this view.
     */
    private RulerPanel rulerPanel;

    /**
     * a reference to the object containing all the sonar data
     */
    private SonarData sonarData;

    /**
     * scale gesture detector
     */
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Fed from the touch listener set in the constructors.
     */
    private GestureDetector panDectector;

    /**
     * the activity calling this view
     */
    private FindFishV2Activity findFishActivity;

    private Context mContext;

    /**
     * Red paint set up in the constructors and used for the fish-view progress line.
     */
    Paint progressPaint;


}
