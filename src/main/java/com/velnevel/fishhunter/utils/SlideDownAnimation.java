/*
 * Slides a view by moving its bottom margin from 0 toward -toYDelta on each frame, or from
 * -toYDelta back to 0 when reversed.
 */
package com.velnevel.fishhunter.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SlideDownAnimation extends Animation {
	private View translatingView;
	private int toYDelta;
	private boolean reverseAnimation = false;
	
	public SlideDownAnimation(View translatingView, int toYDelta) {
		this.translatingView = translatingView;
		this.toYDelta = toYDelta;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float time = interpolatedTime;
		if (reverseAnimation) {
			time = 1 - time;
		}
		// The cast truncates toward zero: toYDelta 200 at time 0.5 gives 100, so the bottom margin
		// becomes -100.
		int newMargin = (int) (toYDelta * time);
		// The view's layout params must be MarginLayoutParams, or this cast throws.
		ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) translatingView.getLayoutParams();
		margin.bottomMargin = -newMargin;
		translatingView.setLayoutParams(margin);
		translatingView.requestLayout();
	}
	
	public void setReverseAnimation(boolean reverseAnimation) {
		this.reverseAnimation = reverseAnimation;
	}
	
	@Override
	public boolean willChangeBounds() {
		return true;
	}

}
