/*
 * Draws the month grid on a background thread that checks every 20 ms whether a redraw was
 * requested and, if so, clears the surface and paints it again. Touches, surface creation and
 * change, and resume request redraws through allowScreenUpdate. The activity supplies the cells as
 * a row-major list of 49 DayData and is told the day a touch selects. pause and resume hold the
 * thread on mPauseLock, and surfaceDestroyed stops it and waits for it to end.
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

import com.velnevel.fishhunter.MoonCycleActivityV2;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.DayData;
import com.velnevel.fishhunter.utils.CommonFunctions;

import java.util.List;

/**
 * The 7x7 day grid of MoonCycleActivityV2, drawn on its own thread over a transparent surface
 * like CalendarSurfaceView. Besides today's day it marks the selected day: the cell in
 * pressedRowCol when one was touched (row 0 is the weekday header, so {0,0} means none), else the
 * cell showing seekBarDay.
 */
public class CalendarSurfaceViewV2 extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG = this.getClass().getSimpleName();
    private CalendarSurfaceViewThread calendarSurfaceViewThread;
    /**
     * Cell size in pixels, set by the drawing thread and read by processTouch; before the first
     * frame both are 0, so every touch maps to row 0 and is ignored.
     */
    private int rowHeight, columnWidth;
    private float screenHeight;
    private float screenWidth;
    public boolean allowScreenUpdate;
    /**
     * While true each frame is only cleared; the change shows once a redraw is requested.
     */
    public boolean hideCalendar;
    public String todayDay = "";
    public String seekBarDay = "";
    /**
     * Always replaced as a new array, never changed in place, so the drawing thread's single read
     * of it sees a matching row and column.
     */
    public int[] pressedRowCol = new int[]{0, 0};
    private MoonCycleActivityV2 moonCycleActivity;
    private Bitmap fishIconBitmap;
    private Paint linePaint, textPaint, selectedPaint;
    private boolean mPaused;
    private final Object mPauseLock = new Object();

    public CalendarSurfaceViewV2(final Context context) {
        super(context);
        getHolder().addCallback(this);
        setZOrderOnTop(true);
        // The surface sits above the window and is transparent, so the activity shows through
        // wherever the grid does not paint.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        // must be created with a MoonCycleActivityV2
        moonCycleActivity = (MoonCycleActivityV2) context;
        setFocusable(true);
        fishIconBitmap = BitmapFactory.decodeResource(moonCycleActivity.getResources(),
                R.drawable.fish_transparent_64x43);
        linePaint = new Paint();
        linePaint.setStrokeWidth(2);
        linePaint.setColor(getResources().getColor(R.color.white));

        textPaint = new Paint();
        textPaint.setTextSize(20);
        textPaint.setColor(getResources().getColor(R.color.white));

        selectedPaint = new Paint();
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(2);
        selectedPaint.setColor(getResources().getColor(R.color.white));

        allowScreenUpdate = true;

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    processTouch(event.getX(), event.getY());
                }
                // Consuming every event, ACTION_DOWN included, keeps the gesture coming so that
                // the ACTION_UP arrives.
                return true;
            }
        });
    }

    private void processTouch(float x, float y) {
        // With columnWidth 100 and rowHeight 80, a lift at (250, 170) gives column 2, row 2 and
        // list index 2 * 7 + 2 = 16.
        int row = getIndexCoordinate(y, rowHeight), column = getIndexCoordinate(x, columnWidth);
        // the header row and the blank cells select nothing
        String dayNumber = moonCycleActivity.getDayDataList().get(row * 7 + column).dayNumber;
        if (row == 0 || !CommonFunctions.checkForNonEmptyAndNonNullString(dayNumber)) {
            return;
        }
        moonCycleActivity.onChangeSelectedDay(dayNumber);
        // set after onChangeSelectedDay, whose seek bar update resets it
        pressedRowCol = new int[]{row, column};
        allowScreenUpdate = true;
    }

    /**
     * Returns the first of seven bands of this size that holds position; a boundary goes to the
     * lower band (100 with size 100 gives 0), and a position past the seventh band or below 0
     * falls back to 0.
     */
    private int getIndexCoordinate(float position, int size) {
        for (int i = 0; i < 7; i++) {
            if (size * i <= position && size * (i + 1) >= position)
                return i;
        }
        return 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        calendarSurfaceViewThread = new CalendarSurfaceViewThread();
        calendarSurfaceViewThread.setRunning(true);
        calendarSurfaceViewThread.start();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // the first frame is drawn for the new surface
        allowScreenUpdate = true;
        setWillNotDraw(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        allowScreenUpdate = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        calendarSurfaceViewThread.setRunning(false);
        // A paused thread waits on mPauseLock, so it is unpaused and woken here; otherwise the
        // join below would never return.
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
        // Joined again after any interrupt, so the thread has stopped drawing before this method
        // returns.
        while (retry) {
            try {
                calendarSurfaceViewThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // try again
            }
        }
        Log.d(TAG, "surfaceDestroyed");
    }

    private class CalendarSurfaceViewThread extends Thread {

        private volatile boolean running;
        private final SurfaceHolder surfaceHolder = getHolder();

        @Override
        public void run() {
            while (running) {
                synchronized (mPauseLock) {
                    while (mPaused) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // A request made while the surface is invalid stays set until it is valid;
                // clearing the flag before drawing means a request made during this frame brings
                // one more frame.
                if (allowScreenUpdate && surfaceHolder.getSurface().isValid()) {
                    allowScreenUpdate = false;
                    Canvas canvas = surfaceHolder.lockCanvas();
                    if (canvas != null) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        if (!hideCalendar) {
                            drawCalendar(canvas);
                        }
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

        private void drawCalendar(Canvas canvas) {
            // Cells are a seventh of the surface each way, floored: 1080 x 1000 gives 154 x 142,
            // leaving 2 px at the right and 6 px at the bottom unused.
            columnWidth = (int) (Math.floor(screenWidth / 7));
            rowHeight = (int) (Math.floor(screenHeight / 7));

            canvas.drawLine(10, 0, screenWidth - 10, 0, linePaint);

            Matrix matrix = new Matrix();
            // Largest scale that fits the icon in a cell at its own aspect ratio, times 0.8: a 100
            // x 50 bitmap in a 154 x 142 cell gives min(1.54, 2.84) * 0.8 = 1.232.
            float scale = Math.min(((float) columnWidth / (float) fishIconBitmap.getWidth()),
                    ((float) rowHeight / (float) fishIconBitmap.getHeight())) * 0.8f;

            // Fetched each frame and indexed up to 48, so the list must hold at least 49 cells.
            List<DayData> dayDataList = moonCycleActivity.getDayDataList();
            int[] pressedCell = pressedRowCol;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 7; j++) {
                    DayData dayData = dayDataList.get(i * 7 + j);
                    if (CommonFunctions.checkForNonEmptyAndNonNullString(dayData.dayNumber)) {
                        float dayNumWidth = textPaint.measureText(dayData.dayNumber);
                        // The header row is never selected; with a touched cell only that cell is,
                        // otherwise every cell whose text equals seekBarDay.
                        boolean isSelected = i > 0 && (pressedCell[0] > 0
                                ? (pressedCell[0] == i && pressedCell[1] == j)
                                : dayData.dayNumber.equals(seekBarDay));
                        if (isSelected) {
                            canvas.drawRect(columnWidth * j + 2, rowHeight * i + 2,
                                    columnWidth * (j + 1) - 2, rowHeight * (i + 1) - 2, selectedPaint);
                        }
                        // Today's number is drawn in red, with the paint set back to white for the
                        // rest of the grid.
                        if (i > 0 && todayDay.equals(dayData.dayNumber)) {
                            textPaint.setColor(getResources().getColor(R.color.red));
                            canvas.drawText(dayData.dayNumber, columnWidth * j + (columnWidth - dayNumWidth) / 2, rowHeight * i + 30, textPaint);
                            textPaint.setColor(getResources().getColor(R.color.white));
                        } else {
                            canvas.drawText(dayData.dayNumber, columnWidth * j + (columnWidth - dayNumWidth) / 2, rowHeight * i + 30, textPaint);
                        }
                        if (dayData.goodFishingDay) {
                            // Row-major 3x3 matrix: equal scale on both axes, moved 1 px right of
                            // the cell's left edge and 0.7% of a row height above its top.
                            matrix.setValues(new float[]{scale, 0, columnWidth * j + 1, 0, scale, rowHeight * i - rowHeight * 0.007f, 0, 0, 1});
                            canvas.drawBitmap(fishIconBitmap, matrix, null);
                        }
                    }
                }
            }
        }

        public void setRunning(boolean run) {
            running = run;
        }
    }

    /**
     * The thread stops at the start of its next pass; a frame under way finishes.
     */
    public void pause() {
        synchronized (mPauseLock) {
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
        allowScreenUpdate = true;
    }
}
