/*
 * ViewPager that ignores swipes beginning above a y threshold, so content there keeps its own
 * touches. Touches below it page as usual.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PartialSwipeableViewPager extends ViewPager{
	private float maxY;
    public PartialSwipeableViewPager(Context context) {
        super(context);
    }
    
    public PartialSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Declining to intercept leaves the gesture with the touched child.
        if (inNonSwipingArea(ev.getY())) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the down is checked. A gesture that starts below the threshold keeps paging even if
        // it moves above it, and a refused down keeps the pager out of that gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && inNonSwipingArea(ev.getY()))
            return false;
        return super.onTouchEvent(ev);
    }
    
    private boolean inNonSwipingArea(float y){
    	if (y < maxY)
    		return true;
    	else
    		return false;
    }
    
    // Touches above this y position do not swipe the pager
    public void setYmargin (float marginPercentage){
    	// The value is compared directly with event y in pixels. The default of 0 excludes nothing
    	// within the view.
    	maxY = marginPercentage;
    }
}
