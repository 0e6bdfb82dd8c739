package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A two-sided card: its first child is the front, its second the back. Only the front shows at
 * first; flipCard turns the card about its vertical axis and shows the other side.
 */
public class CardLayout extends FrameLayout {

    private static final int HALF_FLIP_DURATION = 200; // ms per quarter turn
    private boolean isShowingBack = false;

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showSide();
    }

    private void showSide() {
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(isShowingBack ? GONE : VISIBLE);
            getChildAt(1).setVisibility(isShowingBack ? VISIBLE : GONE);
        }
    }

    /**
     * Turns the card edge-on, swaps the side, and turns it back flat.
     */
    public void flipCard() {
        animate().rotationY(90f).setDuration(HALF_FLIP_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                isShowingBack = !isShowingBack;
                showSide();
                setRotationY(-90f);
                animate().rotationY(0f).setDuration(HALF_FLIP_DURATION);
            }
        });
    }
}
