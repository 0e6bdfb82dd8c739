/*
 * Touch listener that darkens an image while it is pressed and calls onSuccessfulClick when the
 * finger lifts within the view's bounds grown by 150 pixels on each side. If a ScrollView is
 * given, it is kept from stealing the gesture. Subclasses may also react to onTint and
 * onClearTint.
 */
package com.velnevel.fishhunter.interfaces;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

public abstract class TintImageViewOnTouchListener implements View.OnTouchListener
{
    private ScrollView mScrollView;
    private boolean hasScrollView;
    private Rect rect;
    private final int xRangeSensitivity = 150;
    private final int yRangeSensitivity = 150;
    private ImageView mImageView;
    /**
     * When no ImageView is given, onTouch casts the touched view itself, so that view must then be
     * an ImageView.
     */
    private boolean hasmImageView = false;


    /**
     * Default constructor. No need to pass anything
     */
    public TintImageViewOnTouchListener()
    {

    }

    public TintImageViewOnTouchListener(ImageView iv)
    {
        mImageView = iv;
        hasmImageView = true;
    }

    public TintImageViewOnTouchListener(ScrollView sv)
    {
        mScrollView = sv;
        hasScrollView = true;
    }

    public TintImageViewOnTouchListener(ImageView iv, ScrollView sv)
    {
        mImageView = iv;
        hasmImageView = true;
        mScrollView = sv;
        hasScrollView = true;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event)
    {

        if(hasScrollView)
        {
            mScrollView.requestDisallowInterceptTouchEvent(true);
        }

        if(!hasmImageView)
        {
            mImageView = (ImageView) view;
        }

        // The view's bounds in parent coordinates, widened by 150 on every side and rebuilt on
        // each event. For left 100, top 200, right 300, bottom 400 this gives (-50, 50, 450, 550).
        // A local touch x of -40 maps to 60 and still counts as inside.
        rect = new Rect(view.getLeft() - xRangeSensitivity, view.getTop() - yRangeSensitivity, view.getRight() + xRangeSensitivity, view.getBottom() + yRangeSensitivity);
        int action = event.getAction();

        if (action == MotionEvent.ACTION_CANCEL)
        {
            mImageView.clearColorFilter();
            onClearTint(mImageView);
            mImageView.invalidate();
            return true;
        }
        else if (action == MotionEvent.ACTION_DOWN) // Tint on press
        {
            mImageView.setColorFilter(0x80000000);
            onTint(mImageView);
            mImageView.invalidate();
            return true;
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            // Dragging out clears the tint, and dragging back in darkens the image again.
            if (rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
            {
                mImageView.setColorFilter(0x80000000);
                onTint(mImageView);
            }
            else
            {
                mImageView.clearColorFilter();
                onClearTint(mImageView);
            }
            mImageView.invalidate();
            return true;
        }
        else if (action == MotionEvent.ACTION_UP && rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) // Clicked!
        {
            mImageView.clearColorFilter();
            onClearTint(mImageView);
            mImageView.invalidate();
            // The subclass's result becomes onTouch's return value.
            return onSuccessfulClick();
        }


        // Only an UP outside the rect or an unlisted action reaches this point, so only those let
        // the ScrollView scroll again.
        if(hasScrollView)
        {
            mScrollView.requestDisallowInterceptTouchEvent(false);// enable scrolling of scrollview
        }
        return true;
    }

    /**
     * Implement this method to perform some actions when a successful click
     */
    public abstract boolean onSuccessfulClick();

    /**
     * A listening event when tint is cleared.This is optional to perform.
     */
    public void onClearTint(ImageView view)
    {

    }

    /**
     * A listening event when tint is created.This is optional to perform.
     */
    public void onTint(ImageView view)
    {

    }
}
