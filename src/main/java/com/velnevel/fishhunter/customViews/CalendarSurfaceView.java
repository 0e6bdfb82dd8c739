/*
 * Draws a seven-by-seven calendar grid on a transparent surface layered above other views, reading
 * the days from the hosting MoonCycleActivity. Today's number is shown in red, and good fishing
 * days get a fish icon. A background thread started in surfaceCreated checks every 20 ms and
 * redraws only while allowScreenUpdate is set. hideCalendar makes the next pass just clear the
 * surface. Touches map to a cell and pass that cell's day number to the activity. pause and resume
 * block and release the thread through mPauseLock, and surfaceDestroyed stops the thread and joins
 * it before the surface goes away.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.velnevel.fishhunter.MoonCycleActivity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.DayData;
import com.velnevel.fishhunter.utils.CommonFunctions;

import java.util.List;

public class CalendarSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

    private final String TAG = this.getClass().getSimpleName();
    private CalendarSurviewViewThread calendarSurviewViewThread;
    /**
     * Computed in drawCalendar, so both are zero before the first draw and any touch then maps to
     * cell 0.
     */
    private int rowHeight, columnWidth;
    private float screenHeight;
    private float screenWidth;
    /**
     * Redraw request: the render thread clears it when it starts a pass, and touches or outside
     * callers set it again.
     */
    public boolean allowScreenUpdate;
    public boolean isUpdating;
    public String todayDay = "";
    private MoonCycleActivity moonCycleActivity;
    private Bitmap fishIconBitmap;
    private Paint linePaint, textPaint;
    private boolean mPaused;
    /**
     * Guards mPaused; the render thread waits on this object while paused.
     */
    private Object mPauseLock;
    public boolean hideCalendar;

    public CalendarSurfaceView(final Context context) {
        super(context);
        getHolder().addCallback(this);
        // On-top Z order plus a transparent format let the views underneath show through the
        // cleared areas.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        // The context must be a MoonCycleActivity, since the grid data and day selection come from
        // it.
        moonCycleActivity = (MoonCycleActivity) context;
        setFocusable(true);
        fishIconBitmap = BitmapFactory.decodeResource(moonCycleActivity.getResources(),
                R.drawable.fish_transparent_64x43);
        linePaint = new Paint();
        linePaint.setStrokeWidth(2);
        linePaint.setColor(getResources().getColor(R.color.white));

        textPaint = new Paint();
        textPaint.setTextSize(20);
        textPaint.setColor(getResources().getColor(R.color.white));
        mPauseLock = new Object();

        allowScreenUpdate = true;

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                processTouch(event.getX(), event.getY());
                // Returning false leaves the event unconsumed for other handlers.
                return false;
            }
        });
    }

    /**
     * With 154 by 100 cells, a touch at (400, 250) gives column 2 and row 2, so day index 2*7+2 =
     * 16; dayDataList must hold at least 49 entries.
     */
    private void processTouch(float x, float y) {

        int rowIndexCoor = getRowIndexCoorindate(y), columnIndexCoor = getColumnIndexCoordinate(x);
        moonCycleActivity.onChangeSelectedDay(moonCycleActivity.getDayDataList().get(rowIndexCoor * 7 + columnIndexCoor).dayNumber);
        allowScreenUpdate = true;
    }

    /**
     * Returns the first column whose span contains x, so a shared edge such as x = 308 with width
     * 154 goes to column 1; out-of-range x gives 0.
     */
    private int getColumnIndexCoordinate(float x) {
        for (int i = 0; i < 7; i++) {
            if (columnWidth * i <= x && columnWidth * (i + 1) >= x)
                return i;
        }
        return 0;
    }

    private int getRowIndexCoorindate(float y) {
        for (int i = 0; i < 7; i++) {
            if (rowHeight * i <= y && rowHeight * (i + 1) >= y)
                return i;
        }
        return 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // A new thread is built on every surface creation because a finished Thread cannot be
        // restarted.
        calendarSurviewViewThread = new CalendarSurviewViewThread();
        calendarSurviewViewThread.setRunning(true);
        calendarSurviewViewThread.start();
        // The grid is laid out from these dimensions, read once when the surface is created.
        screenWidth = getWidth();
        screenHeight = getHeight();
        setWillNotDraw(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return
        boolean retry = true;
        // running is cleared before the paused thread is woken, so it leaves its loop instead of
        // blocking the join forever.
        calendarSurviewViewThread.setRunning(false);
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
        // An interrupt only restarts the join, so this method returns only after the thread has
        // ended.
        while (retry) {
            try {
                calendarSurviewViewThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
        Log.d(TAG, "surfaceDestroyed");
    }

    private class CalendarSurviewViewThread extends Thread {

        private boolean running;

        SurfaceHolder surfaceHolder;

        public CalendarSurviewViewThread() {
            surfaceHolder = getHolder();
        }

        @Override
        public void run() {
            super.run();
            Log.d(TAG, "Starting CalendarSurviewViewThread loop");

            while (running) {
                // While the surface is invalid the loop spins without sleeping.
                if (!surfaceHolder.getSurface().isValid()) {
                    continue;
                }
                synchronized (mPauseLock) {

                    // Waiting in a loop re-checks mPaused after each wakeup, including spurious
                    // ones.
                    while (mPaused) {

                        try {

                            mPauseLock.wait();

                        } catch (InterruptedException e) {
                        }
                    }
                }

                // The flag is cleared before drawing, so a request arriving during the draw
                // triggers one more pass.
                if (allowScreenUpdate) {
                    isUpdating = true;
                    allowScreenUpdate = false;
                    if (!hideCalendar) {
                        drawCalendar();
                    } else {
                        // When hidden, the surface is cleared to fully transparent and no grid is
                        // drawn.
                        Canvas canvas = surfaceHolder.lockCanvas();
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        private void drawCalendar() {

            // A 1080-pixel width gives floor(1080/7) = 154-pixel columns.
            columnWidth = (int) (Math.floor(screenWidth / 7));
            rowHeight = (int) (Math.floor(screenHeight / 7));

            Canvas canvas = surfaceHolder.lockCanvas();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Separator along the top edge with 10-pixel margins on each side.
            canvas.drawLine(10, 0, screenWidth - 10, 0, linePaint);

            Matrix matrix = new Matrix();
            // Uses the smaller of the width and height ratios, then shrinks to 80%. A 64x43 bitmap
            // in a 154x100 cell gives min(2.41, 2.33)*0.8 ≈ 1.86.
            float scale = Math.min(((float) columnWidth / (float) fishIconBitmap.getWidth()),
                    ((float) rowHeight / (float) fishIconBitmap.getHeight())) * 0.8f;

            List<DayData> dayDataList = moonCycleActivity.getDayDataList();
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 7; j++) {
                    // Cells with an empty or null day number stay blank, which also leaves out
                    // their fish icon.
                    DayData dayData = dayDataList.get(i * 7 + j);
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(dayData.dayNumber)) {
                        float dayNumWidth = textPaint.measureText(dayData.dayNumber);
                        // The shared paint is switched to red for today's number and back to
                        // white, so later cells stay white.
                        if (todayDay.equals(dayData.dayNumber)) {
                            textPaint.setColor(getResources().getColor(R.color.red));
                            // Centers the number in its column: a 30-pixel-wide number in a
                            // 154-pixel column starts 62 pixels in, with the baseline 30 pixels
                            // below the row top.
                            canvas.drawText(dayData.dayNumber, columnWidth * j + (columnWidth - dayNumWidth) / 2, rowHeight * i + 30, textPaint);
                            textPaint.setColor(getResources().getColor(R.color.white));
                        } else
                            canvas.drawText(dayData.dayNumber, columnWidth * j + (columnWidth - dayNumWidth) / 2, rowHeight * i + 30, textPaint);
                        if (dayData.goodFishingDay) {
                            // Scale plus translation matrix: for row 2, column 3 with 154 by 100
                            // cells, the icon's corner goes to (463, 199.3).
                            matrix.setValues(new float[]{scale, 0, columnWidth * j + 1, 0, scale, rowHeight * i - rowHeight * 0.007f, 0, 0, 1});
                            canvas.drawBitmap(fishIconBitmap, matrix, new Paint());
                        }
                    }
                }
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }

        public void setRunning(boolean run) {
            running = run;
        }

        /**
         * Only sets the flag; the thread blocks when it next reaches the pause check.
         */
        public void onPause() {
            synchronized (mPauseLock) {
                mPaused = true;
            }
        }

        public void onResume() {
            synchronized (mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
        }
    }

    /**
     * Does nothing until surfaceCreated has made the thread.
     */
    public void pause() {
        if (calendarSurviewViewThread != null) {
            calendarSurviewViewThread.onPause();
        }
    }

    public void resume() {
        if (calendarSurviewViewThread != null) {
            calendarSurviewViewThread.onResume();
        }
    }
}
