// Stand-in for android-wheel's kankan.wheel.widget.WheelView (an old library project, served by no registry).
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical wheel of items: it keeps the adapter and the current index, draws the current item
 * in the middle with its neighbours, turns a drag into a scroll (scrolling listeners are told of
 * its start and end) and a tap above or below the middle into a click on that item.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint();
    private final int itemHeight;
    private final int touchSlop;

    private float downY;
    private int itemAtDown;
    private boolean scrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        centerPaint.setColor(0x30000000);
        itemHeight = (int) (textSize * 1.8f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** An index outside the adapter's items is ignored; an animated change is reported as a scroll. */
    public void setCurrentItem(int index, boolean animated) {
        // An out-of-range index is always dropped here, while android-wheel's WheelView wraps it
        // on a cyclic wheel; this stub has no cyclic mode.
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
            return;
        }
        // android-wheel scrolls to the new item with an animation over time; here the index
        // changes at once, between the scrolling-started and scrolling-finished calls.
        if (animated) {
            notifyScrollingStarted();
            currentItem = index;
            invalidate();
            notifyScrollingFinished();
        } else {
            // android-wheel tells its changing listeners of each new item, but this stub keeps no
            // changing listeners.
            currentItem = index;
            invalidate();
        }
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void notifyScrollingStarted() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerY = getHeight() / 2;
        canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, centerPaint);
        if (viewAdapter == null) {
            return;
        }
        float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2;
        for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2; offset++) {
            CharSequence text = viewAdapter.getItemText(currentItem + offset);
            if (text != null) {
                textPaint.setAlpha(offset == 0 ? 255 : 110);
                canvas.drawText(text.toString(), getWidth() / 2f, baseline + offset * itemHeight, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                itemAtDown = currentItem;
                scrolling = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float distance = event.getY() - downY;
                if (!scrolling && Math.abs(distance) > touchSlop) {
                    scrolling = true;
                    notifyScrollingStarted();
                }
                if (scrolling) {
                    // Dragging down brings the earlier items into the middle.
                    int item = itemAtDown - Math.round(distance / itemHeight);
                    item = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, item));
                    if (item != currentItem) {
                        currentItem = item;
                        invalidate();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (scrolling) {
                    scrolling = false;
                    notifyScrollingFinished();
                } else {
                    int distance = (int) event.getY() - getHeight() / 2;
                    int items = (distance > 0 ? distance + itemHeight / 2 : distance - itemHeight / 2) / itemHeight;
                    int index = currentItem + items;
                    if (items != 0 && index >= 0 && index < viewAdapter.getItemsCount()) {
                        for (OnWheelClickedListener listener : new ArrayList<>(clickingListeners)) {
                            listener.onItemClicked(this, index);
                        }
                    }
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    notifyScrollingFinished();
                }
                break;
        }
        return true;
    }
}
