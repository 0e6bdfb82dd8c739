/*
 * Animates a view's layout height between 0 and targetHeight. With down set it grows from 0 to the
 * target, otherwise it collapses from the target to 0.
 */
package com.velnevel.fishhunter.customViews;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DropDownAnim extends Animation {
    int targetHeight;
    View view;
    boolean down;

    public DropDownAnim(View view, int targetHeight, boolean down) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.down = down;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newHeight;
        if (down) {
            // Example: a targetHeight of 300 gives 75 at time 0.25 going down and 225 at the same
            // time going up. A collapse ends with the layout height fixed at 0.
            newHeight = (int) (targetHeight * interpolatedTime);
        } else {
            newHeight = (int) (targetHeight * (1 - interpolatedTime));
        }
        view.getLayoutParams().height = newHeight;
        // Without a layout request the new height would not be measured or drawn.
        view.requestLayout();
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
