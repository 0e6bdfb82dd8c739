/*
 * Animates a view's layout height linearly between two pixel heights supplied by the caller, so
 * the result does not depend on the view's current size. The direction is decided once in the
 * constructor, and each frame writes the interpolated height into the layout params and requests
 * layout.
 */
package com.velnevel.fishhunter.customViews;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DimensionHeightScaleAnimation2 extends Animation {
    private int originalHeight;
    private int newHeight;
    private View expandingView;
    boolean isExpanding;
    boolean reverseAnimation;
    boolean isFirst;

    public DimensionHeightScaleAnimation2(View view, int originalHeight, int newHeight) {
        this.expandingView = view;
        reverseAnimation = false;
        isFirst = true;
        this.originalHeight = originalHeight;
        this.newHeight = newHeight;
        // Decided once here. Equal heights count as expanding, and the step size is then zero, so
        // the height stays fixed.
        isExpanding = (originalHeight <= newHeight);
    }

    public boolean isReverseAnimation() {
        return reverseAnimation;
    }

    private void toggleReverseAnimation() {
        reverseAnimation = !reverseAnimation;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int height = Math.abs(originalHeight - newHeight);
        // Example: going from 100 to 40 gives a step of 60 and shrinking, so the height is 70 at
        // time 0.5 and 40 at time 1. The int cast truncates.
        int resultHeigth = isExpanding ? (int)(originalHeight + (height * interpolatedTime)): (int)(originalHeight - (height * interpolatedTime));
        expandingView.getLayoutParams().height = resultHeigth;

        expandingView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
