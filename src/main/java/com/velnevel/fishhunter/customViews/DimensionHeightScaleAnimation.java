/*
 * Animates a view's layout height from the height it had when the animation was built up to that
 * height times scaleFactor, or back down when reverseAnimation is set. Each frame writes a new
 * pixel height into the layout params and requests a layout pass. The start height is read in the
 * constructor, so the view must already be laid out, because getHeight() is 0 before that and
 * every frame would then write 0. When this object is also registered as its own listener, the end
 * callback hands the height back to WRAP_CONTENT.
 */
package com.velnevel.fishhunter.customViews;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class DimensionHeightScaleAnimation extends Animation implements Animation.AnimationListener {
    private int originalHeight;
    private View expandingView;
    boolean isExpanding;
    double scaleFactor;
    double percentage;
    boolean reverseAnimation;
    boolean isFirst;

    public DimensionHeightScaleAnimation(View view, double scaleFactor) {
        this.expandingView = view;
        this.scaleFactor = scaleFactor;
        // Extra fraction to add on top of the start height; a scaleFactor of 1.5 gives 0.5.
        percentage = scaleFactor - 1;
        reverseAnimation = false;
        isFirst = true;
        originalHeight = view.getHeight();

    }

    public boolean isReverseAnimation() {
        return reverseAnimation;
    }

    private void toggleReverseAnimation() {
        reverseAnimation = !reverseAnimation;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (!reverseAnimation) { //Normal animation
            // Example: start height 200 and scaleFactor 1.5 give 250 at time 0.5 and 300 at time
            // 1, with the int cast truncating any fraction.
            int newHeight = (int) (originalHeight + originalHeight * interpolatedTime * percentage);
            expandingView.getLayoutParams().height = newHeight;
        } else {//reverse animation
            // Runs the same path backwards, so with those numbers it goes from 300 at time 0 back
            // to 200 at time 1.
            int newHeight = (int) (originalHeight + originalHeight * (1 - interpolatedTime) * percentage);
            expandingView.getLayoutParams().height = newHeight;
        }

        // Changing LayoutParams.height alone does not remeasure the view; this call makes each
        // frame's height take effect.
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

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only runs when this object is set as the animation's listener. It replaces the fixed
        // pixel height with WRAP_CONTENT so the view follows its content afterwards.
        expandingView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
        expandingView.requestLayout();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
