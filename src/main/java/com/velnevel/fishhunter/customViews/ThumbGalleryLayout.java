package com.velnevel.fishhunter.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnevel.fishhunter.R;

/**
 * Wraps a horizontal scroll view: gallery children sit side by side in galleryLinearLayout, each
 * with a dot in scrollBarLinearLayout, and the scroll snaps to one index at a time.
 */
public class ThumbGalleryLayout extends LinearLayout {
    static final int SWIPE_MAX_OFF_PATH = 0;
    static final int SWIPE_MIN_DISTANCE = 0;
    static final int SWIPE_THRESHOLD_VELOCITY = 0;

    private boolean hasLayoutInflated = false;

    private HorizontalScrollView hScrollView; // main bigthumb gallery view
    private LinearLayout galleryLinearLayout;
    private LinearLayout scrollBarLinearLayout;
    private int numOfVisibleChild;
    private UpdateDimensionRunnable updateDimensionRunnable;
    private ScrollEndListener mScrollEndListener;
    private ThumbGalleryImageIndexChangeListener imageIndexChangeListener;
    private boolean isFlingDetected = false;
    private int mCurrentIndex;
    private Context context;
    private int parentWidthPixel;

    // The index of the previous image in view port.
    private int prevIndex;

    private boolean isResetInProgress;

    /**
     * A thumb gallery layout can operate in two modes,
     *  1. Two Thumb Gallery Mode.
     *  2. Single Thumb Gallery Mode.
     *  For the mode to change from one mode to another, one must call the method,
     *      setOneThumbGalleryMode() or
     *      setTwoThumbGalleryMode()
     *  respectively.
     */
    private int SINGLE_THUMB_GALLERY_MODE = 11;
    private int TWO_THUMB_GALLERY_MODE = 12;

    /**
     * The current mode of the thumb gallery layout.
     */
    private int mode;

    /**
     * This view is used when the thumb gallery has two thumbs viewable in the viewport.
     * When an odd number of uploads is present, the last thumb of the upload will be
     * the only one on the second row of two thumbs. The defaultRightThumbImageView will
     * be used in the right thumb place to accompany the only thumb on the second row.
     */
    private ImageView defaultRightThumbImageView;

    public ThumbGalleryLayout(Context context) {
        super(context);
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        init();
        // Set only after init(), so the views inflated from bigthumb_gallery go straight into this
        // layout; every later addView, including children declared in XML, goes to
        // galleryLinearLayout instead. Setting it earlier would route the inflated views to
        // galleryLinearLayout while it is still null.
        hasLayoutInflated = true;
    }

    public ThumbGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        init();
        hasLayoutInflated = true;
    }

    public ThumbGalleryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        init();
        hasLayoutInflated = true;
    }


    public void hideHorizontalScrollbar() {
        if (hScrollView!=null)
            hScrollView.setHorizontalScrollBarEnabled(false);
    }


    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate main bigthumb gallery view
        layoutInflater.inflate(R.layout.bigthumb_gallery, this, true);

        // the actual layout of two thumb horizontally
        galleryLinearLayout = (LinearLayout) findViewById(R.id.galleryLinearLayout);

        // the actual layout of scroll bar horizontally
        scrollBarLinearLayout = (LinearLayout) findViewById(R.id.scrollBarLinearLayout);

        // the horizontal scroller view
        hScrollView = (HorizontalScrollView) findViewById(R.id.galleryHScrollView);
        updateDimensionRunnable = new UpdateDimensionRunnable();

        prevIndex = 0;
        mCurrentIndex = 0;
        numOfVisibleChild = 0;

        // default mode is one thumb gallery mode.
        mode = SINGLE_THUMB_GALLERY_MODE;

        // A background given to this layout, for example from XML, is moved onto the scroll view,
        // so it scrolls with the gallery and is not drawn twice.
        Drawable backgroundDrawable = getBackground();
        if (backgroundDrawable!=null ) {
            setBackground(null);
            hScrollView.setBackground(backgroundDrawable);
        }

        // The touch listener is left out in the layout editor preview.
        if (!isInEditMode())
            initHorizontalScrollView();
    }

    private int getGalleryCount() {
        return galleryLinearLayout.getChildCount();
    }

    public View getGalleryChildAt(int index) {
        return galleryLinearLayout.getChildAt(index);
    }

    /**
     * Get number of children that are currently visible. A gallery may contain child views
     * but set the visibility of it to GONE or INVISIBLE. This method will return only the visible ones.
     */
    public int getVisibleChildCount() {
        return numOfVisibleChild;
    }


    /**
     * Smoothly scrolls one index to the right unless a smooth scroll is still in progress.
     */
    public void smoothScrolltoRight() {
        // Ignored while scrollX differs from the current index offset, so repeated taps during an
        // animation do not skip indexes.
        if (!isSmoothScrolling())
            setSmoothScrolltoIndex(getCurrentIndex() + 1);
    }
    /**
     * Smoothly scrolls one index to the left unless a smooth scroll is still in progress.
     */
    public void smoothScrolltoLeft() {
        if (!isSmoothScrolling())
            setSmoothScrolltoIndex(getCurrentIndex() - 1);
    }

    /**
     * Returns whether the gallery (horizontal scroll view) is smooth scrolling.
     *
     * @return true if horizontal scroller is smooth scrolling
     * currently and is not at the index after the scroll has completed.
     */
    public boolean isSmoothScrolling() {
        // Any gap between scrollX and the current index offset counts as scrolling, a finger drag
        // included. Example: index 2, width 300, scrollX 450: the target is 600, so this returns
        // true.
        int mGalleryScrolledX = hScrollView.getScrollX();
        int targetX = getCurrentIndex() * hScrollView.getMeasuredWidth();

        if (targetX != mGalleryScrolledX) {
            return true;
        } else
            return false;
    }

    public void setCustomScrollBarVisibility(int visibility) {
        scrollBarLinearLayout.setVisibility(visibility);
    }

    /**
     * This method redirects the child being added the actual gallery rather than this
     * thumb gallery layout.
     */
    private void redirectAddViewToActualLayout(View child) {
        galleryLinearLayout.addView(child);
        // Every added child counts as visible, whatever its own visibility; only
        // setGalleryVisibilityAt changes the count afterwards.
        numOfVisibleChild++;

        // create a new ImageView for the scroll bar
        ImageView imageView1 = new ImageView(context);
        imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        float scale = context.getResources().getDisplayMetrics().density;
        // At density 2.0 the dot is 30 px wide with 10 px of padding, and that padding goes on the
        // left side.
        int padded_width_in_dip = (int) (15 * scale);
        int padded_right_padding_in_dip = (int) (5 * scale);
        imageView1.setPadding(padded_right_padding_in_dip, 0, 0, 0);
        // The first child added is the one at index 0, so its dot starts filled.
        if (getGalleryCount() == 1) {
            imageView1.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.catch_detail_circle_filled_18x18));
        } else
            imageView1.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.catch_detail_circle_empty_18x18));

        // Specify that width is 15 dp, and the height is the same as parent view's
        // height.
        LinearLayout.LayoutParams imageViewlayoutParams = new LinearLayout.LayoutParams(
                padded_width_in_dip, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollBarLinearLayout.addView(imageView1, imageViewlayoutParams);

    }

    public int getGalleryChildCount() {
        return galleryLinearLayout.getChildCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Child widths are written before super.onMeasure so they take effect in this pass.
        // Example: 1080 px wide with no padding gives 1080 per child in single mode and 540 in two
        // thumb mode. The default right thumb is a gallery child too, so it gets the same width.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int x = 0; x < galleryLinearLayout.getChildCount(); x++) {
            View childView = galleryLinearLayout.getChildAt(x);
            // In the layout editor every child gets the full width, whatever the mode.
            if(isInEditMode()) {
                if(childView.getLayoutParams().width!=width) {
                    childView.getLayoutParams().width=width;
                }
            } else {
                int targetWidth = (mode == TWO_THUMB_GALLERY_MODE) ? width / 2 : width;
                if (childView.getLayoutParams().width != targetWidth) {
                    if (mode == SINGLE_THUMB_GALLERY_MODE) {
                        // Set width for one child view.
                        parentWidthPixel = width;
                        childView.getLayoutParams().width = parentWidthPixel;
                    } else if (mode == TWO_THUMB_GALLERY_MODE) {
                        // Set width for two child views.
                        parentWidthPixel = width / 2;
                        childView.getLayoutParams().width = parentWidthPixel;
                    }
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void addView(View child, int width, int height) {
        if (!hasLayoutInflated) {
            super.addView(child, width, height);
        } else {
            redirectAddViewToActualLayout(child);
        }
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        if (!hasLayoutInflated) {
            super.addView(child, index, params);
        } else {
            redirectAddViewToActualLayout(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (!hasLayoutInflated) {
            super.addView(child, index);
        } else {
            redirectAddViewToActualLayout(child);
        }
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        if (!hasLayoutInflated) {
            super.addView(child, params);
        } else {
            redirectAddViewToActualLayout(child);
        }
    }

    @Override
    public void addView(View child) {
        if (!hasLayoutInflated) {
            super.addView(child);
        } else {
            redirectAddViewToActualLayout(child);
        }
    }

    public void setOnScrollEndListener(ScrollEndListener mScrollEndListener) {
        this.mScrollEndListener = mScrollEndListener;
    }

    /**
     *
     * @param index the absolute index of the actual catch image. Note that it is
     *              not the child gallery index.
     */
    @SuppressLint("NewApi")
    private void setScrolltoIndex(int index) {
        int galleryItemCount = getGalleryCount(); // actual number of images
        final int index_checked = index;
        prevIndex = index_checked;


        // Handler() binds to this thread's looper; the scroll runs after the current message,
        // using the width measured by then.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Jumps with no animation. The dot at index must exist, or the cast below fails.
                hScrollView.scrollTo(index_checked * hScrollView.getMeasuredWidth(), 0);
                ((ImageView) scrollBarLinearLayout.getChildAt(index_checked))
                        .setImageDrawable(context.getResources().getDrawable(
                                R.drawable.catch_detail_circle_filled_18x18));
            }
        });
        // Runs at once, before the posted scrollTo, so listeners see the new index while scrollX
        // still holds the old offset, and isSmoothScrolling() reports true until the posted step
        // has run.
        setCurrentIndex(index_checked);
        hScrollView.requestLayout();
    }

    /**
     * Name suggests, used when two thumb gallery mode is in effect. The default thumb
     * view put in the right place is useful when the gallery contains odd number of images.
     * When this default thumb is shown, the only thumb in the last position on the
     * retangle bounds can be used as a button.
     */
    public void setDefaultRightThumbForTwoThumbGalleryMode(ImageView defaultRightThumb) {
        if(defaultRightThumbImageView!=null) {
            galleryLinearLayout.removeView(defaultRightThumbImageView);
        }

        // Added only when the visible count is odd, so the last page of two still has a right
        // partner: with 5 visible, this view becomes the sixth child. It goes in directly, without
        // the redirect, so it gets no dot and is not counted in numOfVisibleChild.
        if(getVisibleChildCount()%2==1) {
            defaultRightThumbImageView = defaultRightThumb;
            galleryLinearLayout.addView(defaultRightThumbImageView);
        }

        if(mode == TWO_THUMB_GALLERY_MODE) {
            defaultRightThumb.setVisibility(View.VISIBLE);
        }else {
            defaultRightThumb.setVisibility(View.GONE);
        }

    }

    public void setTwoThumbGalleryMode() {
        if(mode!=TWO_THUMB_GALLERY_MODE) {
            // The flag is cleared before the posted scroll from setSmoothScrolltoIndex runs, so it
            // only silences scroll-end callbacks made synchronously inside this method.
            isResetInProgress=true;
            // The posted runnable reads mode when it runs, which is after the assignment below, so
            // the dots are repainted by the branch for the new mode.
            if(getVisibleChildCount()>1)
                setSmoothScrolltoIndex(0);
            mode = TWO_THUMB_GALLERY_MODE;
            // Two thumb mode opens on page 0, which shows two children, so dots 0 and 1 are filled
            // and the rest emptied.
            if (getVisibleChildCount() > 1) {
                ((ImageView) scrollBarLinearLayout.getChildAt(0))
                        .setImageDrawable(context.getResources().getDrawable(
                                R.drawable.catch_detail_circle_filled_18x18));

                int i = 1;
                if(getVisibleChildCount()>=2) {
                    ((ImageView) scrollBarLinearLayout.getChildAt(1))
                            .setImageDrawable(context.getResources().getDrawable(
                                    R.drawable.catch_detail_circle_filled_18x18));
                    i=2;
                }
                for (; i < getVisibleChildCount(); i++) {
                    ((ImageView) scrollBarLinearLayout.getChildAt(i))
                            .setImageDrawable(context.getResources().getDrawable(
                                    R.drawable.catch_detail_circle_empty_18x18));
                }
            }

            if (mScrollEndListener != null) {
                // Sent on every mode change, whether or not a scroll to index 0 was posted.
                mScrollEndListener.onScrollResetToFirstIndex();
            }

            // Makes onMeasure give the children their widths for the new mode.
            requestLayout();

            if(defaultRightThumbImageView!=null) {
                defaultRightThumbImageView.setVisibility(View.VISIBLE);
            }
            isResetInProgress=false;
        }
    }

    public void setOneThumbGalleryMode() {
        if(mode!=SINGLE_THUMB_GALLERY_MODE){
            isResetInProgress=true;
            if(getVisibleChildCount()>1)
                setSmoothScrolltoIndex(0);
            mode = SINGLE_THUMB_GALLERY_MODE;
            // Single mode starts with every dot empty, including dot 0.
            if(getVisibleChildCount()>1) {
                ((ImageView) scrollBarLinearLayout.getChildAt(0))
                        .setImageDrawable(context.getResources().getDrawable(
                                R.drawable.catch_detail_circle_empty_18x18));
                for (int i = 1; i < getVisibleChildCount(); i++) {
                    ((ImageView) scrollBarLinearLayout.getChildAt(i))
                            .setImageDrawable(context.getResources().getDrawable(
                                    R.drawable.catch_detail_circle_empty_18x18));
                }
            }

            if (mScrollEndListener != null) {
                mScrollEndListener.onScrollResetToFirstIndex();
            }

            requestLayout();

            if(defaultRightThumbImageView!=null)
                defaultRightThumbImageView.setVisibility(View.GONE);

            isResetInProgress=false;
        }
    }

    /**
     * Name suggests, this method can only be used in the main UI thread.
     * Set the specified thumb gallery's index to be slided to smoothly.
     *
     * @param index the absolute index of the actual catch image
     */
    @SuppressLint("NewApi")
    private void setSmoothScrolltoIndex(int index) {
        // Only indexes from 0 up to the visible count minus one are accepted; anything else, such
        // as a fling past either end, is ignored without changing the current index.
        if(index >= getVisibleChildCount() || index < 0){
            return;
        }
        final int target_index = index;
        if(target_index >= getGalleryCount()){
            setCurrentIndex(getGalleryCount() - 1);
            return;
        }
        if(target_index <0){
            setCurrentIndex(0);
           return;
        }

        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if (mode == TWO_THUMB_GALLERY_MODE) {
                    if (getVisibleChildCount() > 1) {
                        int scrollViewChildCount = scrollBarLinearLayout.getChildCount();

                        // In two thumb mode an index is a page; page p owns dots 2p and 2p+1 (page
                        // 1 owns dots 2 and 3). The count checks cover a last page with only one
                        // dot when the count is odd.
                        if(scrollViewChildCount>prevIndex*2+1)
                        ((ImageView) scrollBarLinearLayout.getChildAt(prevIndex*2+1))
                                .setImageDrawable(context.getResources().getDrawable(
                                        R.drawable.catch_detail_circle_empty_18x18));

                        if(scrollViewChildCount>prevIndex*2)
                        ((ImageView) scrollBarLinearLayout.getChildAt(prevIndex*2))
                                .setImageDrawable(context.getResources().getDrawable(
                                        R.drawable.catch_detail_circle_empty_18x18));

                        if(scrollViewChildCount>target_index*2)
                        ((ImageView) scrollBarLinearLayout.getChildAt(target_index*2))
                                .setImageDrawable(context.getResources().getDrawable(
                                        R.drawable.catch_detail_circle_filled_18x18));

                        if(scrollViewChildCount>target_index*2+1)
                        ((ImageView) scrollBarLinearLayout.getChildAt(target_index*2+1))
                                .setImageDrawable(context.getResources().getDrawable(
                                        R.drawable.catch_detail_circle_filled_18x18));
                    }
                } else if(mode == SINGLE_THUMB_GALLERY_MODE) {
                    ((ImageView) scrollBarLinearLayout.getChildAt(prevIndex))
                            .setImageDrawable(context.getResources().getDrawable(
                                    R.drawable.catch_detail_circle_empty_18x18));

                    ((ImageView) scrollBarLinearLayout.getChildAt(target_index))
                            .setImageDrawable(context.getResources().getDrawable(
                                    R.drawable.catch_detail_circle_filled_18x18));
                }
                // Updated inside the posted step, so the next call clears exactly the dots painted
                // here.
                prevIndex = target_index;
                // One index moves by the full scroll view width, which holds one child in single
                // mode and two half width children in two thumb mode.
                hScrollView.smoothScrollTo(target_index * hScrollView.getMeasuredWidth(), 0);
                setCurrentIndex(target_index);

                hScrollView.requestLayout();
            }
        });
    }

    public void setImageIndexChangeListener(ThumbGalleryImageIndexChangeListener imageIndexChangeListener) {
        this.imageIndexChangeListener = imageIndexChangeListener;
    }

    /**
     * @return x position of image view start on screen
     */
    private int getCurrentIndexPositionX() {
        return getCurrentIndex() * hScrollView.getMeasuredWidth();
    }

    private void setCurrentIndex(int newCurrentIndex) {
        // With one visible child or none, no scroll-end callbacks are sent, though the index
        // listener below still fires.
        if(getVisibleChildCount()>1) {

            // mScrollEndListener can be null.
            if (mScrollEndListener!=null && !isResetInProgress) {
                // With exactly two visible children in two thumb mode there is only one page, and
                // no edge callbacks are sent.
                if (mode == TWO_THUMB_GALLERY_MODE && getVisibleChildCount() > 2) {
                    // two thumbs are shown per index in the two thumb gallery mode.
                    int arrivingRightIndex = (getVisibleChildCount() + 1) / 2;

                    if (newCurrentIndex == 0) {// reset status of left and right scroll
                        mScrollEndListener.onArrivingLeftScrollEnd();
                    } else if (newCurrentIndex + 1 == arrivingRightIndex) {
                        mScrollEndListener.onArrivingRightScrollEnd();
                    }
                    // Leaving callbacks fire only when moving inward from an end: left from the
                    // last page, or right from index 0.
                    if (mCurrentIndex + 1 == arrivingRightIndex) {
                        if (mCurrentIndex > newCurrentIndex) {
                            mScrollEndListener.onLeavingRightScrollEnd();
                        }
                    } else if (mCurrentIndex == 0) {
                        if (newCurrentIndex > mCurrentIndex) {
                            mScrollEndListener.onLeavingLeftScrollEnd();
                        }
                    }
                } else if (mode == SINGLE_THUMB_GALLERY_MODE) {

                    if (newCurrentIndex == 0) {// reset status of left and right scroll
                        mScrollEndListener.onArrivingLeftScrollEnd();
                    } else if (newCurrentIndex + 1 == getVisibleChildCount()) {
                        mScrollEndListener.onArrivingRightScrollEnd();
                    }
                    if (mCurrentIndex + 1 == getVisibleChildCount()) {
                        if (mCurrentIndex > newCurrentIndex) {
                            mScrollEndListener.onLeavingRightScrollEnd();
                        }
                    } else if (mCurrentIndex == 0) {
                        if (newCurrentIndex > mCurrentIndex) {
                            mScrollEndListener.onLeavingLeftScrollEnd();
                        }
                    }

                }
            }
        }
        // Called even when the index does not change; mCurrentIndex still holds the old value
        // during the call.
        if(imageIndexChangeListener!=null){
            imageIndexChangeListener.onImageIndexChange(mCurrentIndex, newCurrentIndex);
        }
        mCurrentIndex = newCurrentIndex;
    }

    /**
     * @return returns current index
     */
    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    private boolean noGestureDetectedEventHanlder(MotionEvent event) {
        // When the finger is lifted (or the touch is cancelled):
        // 1. snap to the next/previous image view if the current
        // image view is scrolled far enough (90% in one thumb mode,
        // 95% in two thumb mode).
        // 2. otherwise snap back to the current image view.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            int targetX = getCurrentIndexPositionX();
            int updateFactor = 0;
            if(mode == SINGLE_THUMB_GALLERY_MODE){
                updateFactor = hScrollView.getMeasuredWidth()*9/10;
            }else if(mode == TWO_THUMB_GALLERY_MODE) {
                updateFactor = hScrollView.getMeasuredWidth()*95/100;
            }
            // Worked example, single mode, width 1000, index 1: targetX is 1000 and updateFactor
            // is 900. A drag to scrollX 1100 gives 2000 <= 2000, so it advances to index 2; at
            // 1099 it snaps back. So a drag of 10% of the width advances in single mode, and 5% in
            // two thumb mode.
            if (targetX < hScrollView.getScrollX()) {
                setSmoothScrolltoIndex((hScrollView.getMeasuredWidth() + targetX) <= (hScrollView
                        .getScrollX() + updateFactor) ? getCurrentIndex() + 1
                        : getCurrentIndex());
            }
            else if (targetX > hScrollView.getScrollX()) {
                // The mirror rule: scrollX must sit at least 10% (5% in two thumb mode) of the
                // width left of targetX to step back one index.
                setSmoothScrolltoIndex((targetX - hScrollView.getMeasuredWidth()) >= (hScrollView
                        .getScrollX() - updateFactor) ? getCurrentIndex() - 1
                        : getCurrentIndex());
            }
        }

        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initHorizontalScrollView() {
        View.OnTouchListener hScrollViewTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isFlingDetected = false;
                if (isSmoothScrolling()) {
                    noGestureDetectedEventHanlder(event);
                } else {
                    noGestureDetectedEventHanlder(event);
                }
                // Returning false lets the HorizontalScrollView still handle the drag itself. The
                // snap is posted, so it runs after the scroll view has handled the same ACTION_UP.
                return false;
            }
        };

        hScrollView.setOnTouchListener(hScrollViewTouchListener);

    }


    public void setGalleryVisibilityAt(int index, boolean newVisibility) {
        int vis = (newVisibility)?VISIBLE:GONE;
        // The counter changes only when the visibility really changes, so repeated calls with the
        // same value do not make it drift. The matching dot is hidden or shown with its child.
        if(galleryLinearLayout.getChildAt(index).getVisibility()!=vis) {
            if(vis==VISIBLE)
                numOfVisibleChild++;
            else
                numOfVisibleChild--;
        }
        galleryLinearLayout.getChildAt(index).setVisibility(vis);
        scrollBarLinearLayout.getChildAt(index).setVisibility(vis);
        galleryLinearLayout.requestLayout();
        scrollBarLinearLayout.requestLayout();
    }

    /**
     *
     * @param index the child index as the actual catch index
     */
    public void setCurrentGallery(int index) {
        // initialize the index scrollbar
        for (int x = 0; x < scrollBarLinearLayout.getChildCount(); x++) {
            // Clears every other dot; the target dot is filled by the step posted in
            // setScrolltoIndex.
            if (x != index)
                ((ImageView) scrollBarLinearLayout.getChildAt(x))
                        .setImageDrawable(context.getResources().getDrawable(
                                R.drawable.catch_detail_circle_empty_18x18));
        }

        setScrolltoIndex(index);
    }


    /**
     * Listener that is used to calculate the previous index and the current index of the
     * image that is shown at the view port of th thumb gallery.
     */
    public interface ThumbGalleryImageIndexChangeListener {
        void onImageIndexChange(int previousIndex, int currentIndex);
    }

    /**
     * Used by external classes for getting notified when a gallery scrolling is ended.
     */
    public interface ScrollEndListener {
        void onLeavingLeftScrollEnd();

        void onLeavingRightScrollEnd();

        void onArrivingRightScrollEnd();

        void onArrivingLeftScrollEnd();

        void onScrollResetToFirstIndex();
    }

    /**
     * Applies only the dimensions that were set. The flags are never cleared, so a later run
     * applies the same values again; with no view set it does nothing.
     */
    protected class UpdateDimensionRunnable implements Runnable {
        private int newHeight;
        private boolean hasNewHeight;
        private int newWidth;
        private boolean hasNewWidth = false;
        private View view;

        UpdateDimensionRunnable() {
            hasNewWidth = false;
        }

        public void setView(View newView) {
            view = newView;
        }

        public void setHeight(int height) {
            newHeight = height;
            hasNewHeight = true;
        }

        public void setWidth(int width) {
            newWidth = width;
            hasNewWidth = true;
        }

        @Override
        public void run() {
            if (view != null && (hasNewWidth || hasNewHeight)) {
                if (hasNewHeight) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = newHeight;
                }
                if (hasNewWidth) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.width = newWidth;
                }
                view.requestLayout();
            }
        }
    }

    /**
     * Gesture detector of the horizontal scroller. A fling moves the gallery
     * one index to the left or right.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // The index may go out of range here; setSmoothScrolltoIndex then ignores it.
            isFlingDetected = true;
            int target_index = getCurrentIndex();
            // A negative velocityX means the finger moved left, so the gallery advances; zero
            // keeps the current index.
            if (velocityX<0) {
                // actual scroll to right

                target_index ++;
            } else if (velocityX>0) {
                // actual scroll to left

                target_index--;
            }

            setSmoothScrolltoIndex(target_index);

            return true;
        }
    }


}
