/*
 * Image view that fits a bitmap to the view width through the image matrix, then lets the user
 * drag with one finger and pinch-zoom with two. Translation is clamped so the image edges stay
 * within the view, and scale stays between the fit-to-width scale and maxScale. Each gesture
 * snapshots matrix into savedMatrix at its down. Every move rebuilds matrix from that snapshot
 * plus the offset since the down, so offsets never accumulate. After each event the matrix is
 * applied, then the event goes to the listener stored by setOnTouchListener.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PinchImageView extends ImageView {

    /**
     * Kept here rather than installed on the view, so the view's own handling always runs first.
     */
    private View.OnTouchListener onTouchListener;

    // These matrices will be used to scale points of the image
    Matrix matrix = new Matrix();
    /**
     * A snapshot taken at each down, at each zoom start and at each reset. Moves compute from it,
     * and hasPictureBeenModifiedInBetweenMotionDownAndNow compares against it.
     */
    Matrix savedMatrix = new Matrix();

    /**
     * These stay 0 for a null bitmap, and resetImageViewMatrix does nothing while they are 0.
     */
    private int originalImageWidth;
    private int originalImageHeight;

    // The 3 states (events) which the user is trying to perform
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * DRAG is set on a down and ZOOM on a second pointer at least 5 px away. Any pointer lifting
     * returns to NONE, so moves are ignored until the next down.
     */
    int mode = NONE;

    // These PointF objects are used to record the point(s) the user is touching
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger spacing at the zoom start. The zoom factor is the current spacing divided by this.
     */
    float oldDist = 1f;

    /**
     * Overwritten with the fit-to-width scale on each reset, so 1.5 holds only until the first
     * reset with a measured bitmap.
     */
    private float minScale = 1.5f;
    private float maxScale = 10f;

    public PinchImageView(Context context) {
        super(context);
        // Goes through super because this class's setScaleType override ignores its argument.
        super.setScaleType(ScaleType.MATRIX);
    }

    public PinchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setScaleType(ScaleType scaleType){
        // only MATRIX is allowed
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        originalImageWidth = bm == null ? 0 : bm.getWidth();
        originalImageHeight = bm == null ? 0 : bm.getHeight();
        // The size fields are set before the reset, which uses them to compute the fit.
        resetImageViewMatrix();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure pass refits the image and replaces both matrices, discarding any zoom or
        // pan.
        resetImageViewMatrix();
    }

    private void resetImageViewMatrix(){
        if(originalImageWidth > 0 && getMeasuredWidth() > 0){
            Matrix matrix = new Matrix();
            minScale = getScale();
            // With view width 1080 and bitmap width 540, the scale is 2.0, and correctBoundary
            // centres the image vertically if it is shorter than the view.
            matrix.postScale(minScale, minScale);
            matrix.setValues(correctBoundary(matrix));

            // apply image transformation
            setImageMatrix(matrix);
            // The local matrix shadows the field, and its values are copied into both the field
            // and the snapshot.
            this.matrix.set(matrix);
            savedMatrix.set(matrix);
        }
    }

    private float getScale(){
        // This is float division: 1080 / 720 gives 1.5.
        return Float.valueOf(getMeasuredWidth())/Float.valueOf(originalImageWidth);
    }

    // this function is like "setImageMatrix(Matrix)"
    public void setMatrix(Matrix matrix){
        // The caller's Matrix is changed in place. Its translation is clamped, then its left edge
        // is pinned at x = 1 whatever x it had. savedMatrix is left as it was.
        float[] values = new float[9];
        matrix.getValues(values);
        //don't leave any margins to left and top
        matrix.setValues(correctBoundary(values));
        matrix.getValues(values);
        values[Matrix.MTRANS_X] = 1;
        matrix.setValues(values);

        this.setImageMatrix(matrix);
        this.matrix.set(matrix);
    }

    public void setMaxZoomScale(float scale){
        // The value is stored as given and is compared only with the x scale during zooms.
        maxScale = scale;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        // The result of super is ignored, and the method always returns true, so this view
        // consumes every gesture it receives.
        super.onTouchEvent(rawEvent);

        // Build a description of the touch event
        dumpEvent(rawEvent);

        // Masking drops the pointer index bits, so the second finger's down matches
        // ACTION_POINTER_DOWN.
        int action = rawEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            // The finger presses down
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(rawEvent.getX(), rawEvent.getY());
                mode = DRAG;
                break;

            // Pointer 2 (possibly second finger) presses down
            case MotionEvent.ACTION_POINTER_DOWN:
                // Under 5 px apart, the mode stays DRAG and dragging follows the first pointer.
                oldDist = spacing(rawEvent);
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, rawEvent);
                    mode = ZOOM;
                }
                break;

            // The finger lifts up
            case MotionEvent.ACTION_UP:
            // Lifting either finger ends the gesture, and the remaining finger does not drag until
            // a new down.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // The offsets are measured from the down point, not from the last move.
                    float deltaX = rawEvent.getX() - start.x;
                    float deltaY = rawEvent.getY() - start.y;

                    // handle the event to map on the original bitmap.
                    matrix.set(savedMatrix);
                    //apply the movement on a copy of savedMatrix
                    Matrix savedMatrixPlusMovement = new Matrix();
                    savedMatrixPlusMovement.set(savedMatrix);
                    savedMatrixPlusMovement.postTranslate(deltaX, deltaY);

                    boolean isImageStuckToSideEdge = false;
                    boolean isImageStuckToTopOrBottomEdge = false;

                    float[] imageViewMatrixValues = new float[9];
                    savedMatrixPlusMovement.getValues(imageViewMatrixValues);

                    // Scaled sizes use only the scale entries, since this matrix is only scaled
                    // and translated.
                    float originalImageWidthScaled = originalImageWidth * imageViewMatrixValues[Matrix.MSCALE_X];
                    float originalImageHeightScaled = originalImageHeight * imageViewMatrixValues[Matrix.MSCALE_Y];


                    // Moving right pins the left edge at x = 1. Moving left pins the right edge to
                    // the view's right side: with width 1080 and scaled width 2160, a translation
                    // of -1200 leaves the right edge at 960, so it becomes -1080.
                    if (deltaX > 0 && (imageViewMatrixValues[Matrix.MTRANS_X] > 1)) {
                        isImageStuckToSideEdge = true;
                        imageViewMatrixValues[Matrix.MTRANS_X] = 1;
                        // The values come from the moved copy, so the vertical offset still
                        // applies when only the horizontal one is clamped.
                        this.matrix.setValues(imageViewMatrixValues);
                    } else if (deltaX < 0 && (imageViewMatrixValues[Matrix.MTRANS_X] - getMeasuredWidth() < -originalImageWidthScaled)) {
                        isImageStuckToSideEdge = true;
                        imageViewMatrixValues[Matrix.MTRANS_X] = -(originalImageWidthScaled - getMeasuredWidth());
                        this.matrix.setValues(imageViewMatrixValues);
                    }

                    if (deltaY != 0) {
                        float imageViewHeight = getMeasuredHeight();
                        // An image shorter than the view is centred on every vertical move. With
                        // view height 1920 and image height 1000, the translation is 460.
                        if (originalImageHeightScaled < imageViewHeight) {
                            isImageStuckToTopOrBottomEdge = true;
                            imageViewMatrixValues[Matrix.MTRANS_Y] = (imageViewHeight - originalImageHeightScaled) / 2;
                            this.matrix.setValues(imageViewMatrixValues);
                        } else if (deltaY > 0 && imageViewMatrixValues[Matrix.MTRANS_Y] > 1) {
                            isImageStuckToTopOrBottomEdge = true;
                            imageViewMatrixValues[Matrix.MTRANS_Y] = 1;
                            this.matrix.setValues(imageViewMatrixValues);
                        } else if (deltaY < 0 && imageViewMatrixValues[Matrix.MTRANS_Y] - getMeasuredHeight() < -originalImageHeightScaled) {
                            isImageStuckToTopOrBottomEdge = true;
                            imageViewMatrixValues[Matrix.MTRANS_Y] = -(originalImageHeightScaled - getMeasuredHeight());
                            this.matrix.setValues(imageViewMatrixValues);
                        }
                    }

                    // A plain translate is used only when neither axis was clamped.
                    if (!(isImageStuckToTopOrBottomEdge || isImageStuckToSideEdge)) {
                        //Move image to where our fingers are rather than being glued because its stuck to the edges
                        this.matrix.postTranslate(deltaX, deltaY);
                    }

                }

                else if (mode == ZOOM) {
                    //Do zooming
                    float newDist = spacing(rawEvent);

                    // Readings under 5 px are skipped.
                    if (newDist > 5f) {

                        matrix.set(savedMatrix);

                        // Fingers that started 200 px apart and are now 300 apart give 1.5,
                        // applied about the midpoint fixed at the zoom start.
                        float scale = newDist / oldDist;

                        // apply the scale on a copy of savedMatrix
                        Matrix newMatrix = new Matrix();
                        newMatrix.set(savedMatrix);
                        newMatrix.postScale(scale, scale, mid.x, mid.y);
                        float[] newMatrixValues = new float[9];
                        newMatrix.getValues(newMatrixValues);

                        //keep the scale between a minimum and a maximum
                        if(newMatrixValues[Matrix.MSCALE_X] > maxScale){
                            newMatrixValues[Matrix.MSCALE_X] = maxScale;
                            newMatrixValues[Matrix.MSCALE_Y] = maxScale;

                            float[] oldMatrixValues = new float[9];
                            savedMatrix.getValues(oldMatrixValues);
                            // The extra factor that lands exactly on maxScale: a snapshot scale of
                            // 4 with a maximum of 10 gives 2.5.
                            float remainingScale = maxScale / oldMatrixValues[Matrix.MSCALE_X];
                            matrix.postScale(remainingScale, remainingScale, mid.x, mid.y);
                            matrix.setValues(correctBoundary(matrix));

                        } else if(newMatrixValues[Matrix.MSCALE_X] < minScale) {
                            // The scale is raised to minScale, keeping the translation computed
                            // for the smaller scale, and correctBoundary then clamps it.
                            newMatrixValues[Matrix.MSCALE_X] = minScale;
                            newMatrixValues[Matrix.MSCALE_Y] = minScale;
                            matrix.setValues(correctBoundary(newMatrixValues));
                        } else {
                            matrix.postScale(scale, scale, mid.x, mid.y);
                            // All nine values are replaced by the clamped newMatrixValues.
                            matrix.setValues(correctBoundary(newMatrixValues));
                        }
                    }
                }
        }

        // The matrix is applied on every event, including downs and ups.
        setImageMatrix(matrix);
        //Forward the event to the registered listener
        if (onTouchListener != null) {
            // The listener runs after the matrix update, so on an up it can query
            // hasPictureBeenModifiedInBetweenMotionDownAndNow, and its result does not change the
            // return value.
            onTouchListener.onTouch(this, rawEvent);
        }
        return true;
    }

    /**
     * True when both translations differ by at most 7 px and every other entry is exactly equal.
     * For example, a translation x of 10 against 16 passes, but against 18 it fails.
     */
    private boolean hasMatrixMovedWithinTolerableRange(float[] a, float[] b) {
        boolean hasntMovedMuch = true;
        for (int i = 0; i < 9; i++) {
            if (i == Matrix.MTRANS_X || i == Matrix.MTRANS_Y)
                if (a[i] + 7 >= b[i] && a[i] - 7 <= b[i]) // Small tolerance
                    continue;
                else
                    return false;

            if (a[i] == b[i])
                continue;
            else
                return false;
        }

        return hasntMovedMuch;
    }

    /**
     * Reads the matrix into a fresh array and clamps that array.
     */
    private float[] correctBoundary(Matrix m){
        float[] values = new float[9];
        m.getValues(values);
        return correctBoundary(values);
    }

    /**
     * Mutates and returns the same array. The left edge is capped at x = 1, and otherwise the
     * right edge may not come inside the view.
     */
    private float[] correctBoundary(float[] values){
        float originalImageWidthScaled = originalImageWidth * values[Matrix.MSCALE_X];
        float originalImageHeightScaled = originalImageHeight * values[Matrix.MSCALE_Y];
        // just in case it starts from left
        if (values[Matrix.MTRANS_X] >= 1) {
            values[Matrix.MTRANS_X] = 1;
        } else if (values[Matrix.MTRANS_X] - getMeasuredWidth() < -originalImageWidthScaled) {
            values[Matrix.MTRANS_X] = -(originalImageWidthScaled - getMeasuredWidth());
        }

        // just in case it starts from top
        float imageViewHeight = getMeasuredHeight();
        // A scaled image shorter than the view is centred vertically. A taller one is clamped at
        // both edges the same way as x.
        if (originalImageHeightScaled < imageViewHeight) {
            values[Matrix.MTRANS_Y] = (imageViewHeight - originalImageHeightScaled) / 2;
        } else {
            if (values[Matrix.MTRANS_Y] > 1) {
                values[Matrix.MTRANS_Y] = 1;
            } else if (values[Matrix.MTRANS_Y] - imageViewHeight < -originalImageHeightScaled) {
                values[Matrix.MTRANS_Y] = -(originalImageHeightScaled - imageViewHeight);
            }
        }
        return values;
    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Needs two pointers. It is called only at a second pointer's down or in ZOOM mode, which
        // any pointer lifting ends.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Build a text description of an event, for debugging
     */
    private void dumpEvent(MotionEvent event) {
        String[] names = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
                "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_" + names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#" + i);
            sb.append("(pid " + event.getPointerId(i));
            sb.append(")=" + (int) event.getX(i));
            sb.append("," + (int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";");
        }
        sb.append("]");
    }

    /**
     * Compares the current matrix with the snapshot from the last down, zoom start or reset. It
     * returns true once the translation has moved more than 7 px or the scale has changed.
     */
    public boolean hasPictureBeenModifiedInBetweenMotionDownAndNow(){
        float[] lastSave = new float[9];
        float[] currentMoved = new float[9];
        matrix.getValues(currentMoved);
        savedMatrix.getValues(lastSave);

        return !hasMatrixMovedWithinTolerableRange(lastSave, currentMoved);
    }
}
