// Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshBase (an archived library project, served by no registry).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnevel.fishhunter.R;

/**
 * A vertical layout around a refreshable view: pulling down while that view is at its start shows
 * the header ("Pull to refresh..."), and letting go past the threshold starts a refresh, which
 * tells the pull-event listener (REFRESHING) and the refresh listener; onRefreshComplete resets it.
 * The header's two TextViews carry the ids the library gave them, R.id.pull_to_refresh_text and
 * R.id.pull_to_refresh_sub_text.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The library's State also has MANUAL_REFRESHING and OVERSCROLLING, which this stub does not
     * have.
     */
    public enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

    /**
     * The library's Mode also has DISABLED, PULL_FROM_END, BOTH and MANUAL_REFRESH_ONLY; this stub
     * reports PULL_FROM_START on every pull event.
     */
    public enum Mode { PULL_FROM_START }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullEventListener<V extends View> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    private static final String PULL_LABEL = "Pull to refresh...";
    private static final String RELEASE_LABEL = "Release to refresh...";
    private static final String REFRESHING_LABEL = "Loading...";

    protected final T mRefreshableView;
    /** The header with the two labels; the subclass places it. */
    protected final LinearLayout mHeaderLayout;
    private final TextView headerText;
    private final TextView headerSubText;

    private State state = State.RESET;
    private OnRefreshListener<T> onRefreshListener;
    private OnPullEventListener<T> onPullEventListener;

    private final int touchSlop;
    private final int refreshThreshold;
    private float downY;
    private boolean beingDragged;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        refreshThreshold = (int) (64 * density);

        mHeaderLayout = new LinearLayout(context);
        mHeaderLayout.setOrientation(VERTICAL);
        mHeaderLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (10 * density);
        mHeaderLayout.setPadding(padding, padding, padding, padding);
        headerText = new TextView(context);
        headerText.setId(R.id.pull_to_refresh_text);
        headerText.setText(PULL_LABEL);
        headerSubText = new TextView(context);
        headerSubText.setId(R.id.pull_to_refresh_sub_text);
        headerSubText.setVisibility(GONE);
        mHeaderLayout.addView(headerText);
        mHeaderLayout.addView(headerSubText);
        mHeaderLayout.setVisibility(GONE);

        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its very start, so a pull down may begin. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final void setOnPullEventListener(OnPullEventListener<T> listener) {
        onPullEventListener = listener;
    }

    private void setState(State newState) {
        state = newState;
        switch (newState) {
            case RESET:
                // The library scrolls the header into view as the finger moves, whereas this stub
                // only switches its visibility.
                mHeaderLayout.setVisibility(GONE);
                headerText.setText(PULL_LABEL);
                break;
            case PULL_TO_REFRESH:
                mHeaderLayout.setVisibility(VISIBLE);
                headerText.setText(PULL_LABEL);
                break;
            case RELEASE_TO_REFRESH:
                headerText.setText(RELEASE_LABEL);
                break;
            case REFRESHING:
                mHeaderLayout.setVisibility(VISIBLE);
                headerText.setText(REFRESHING_LABEL);
                break;
        }
        if (onPullEventListener != null) {
            onPullEventListener.onPullEvent(this, state, Mode.PULL_FROM_START);
        }
        if (newState == State.REFRESHING && onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled() || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && event.getY() - downY > touchSlop && isReadyForPull()) {
                    beingDragged = true;
                }
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (beingDragged) {
                    float pulled = event.getY() - downY;
                    State pullState = pulled > refreshThreshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
                    if (pullState != state) {
                        setState(pullState);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    setState(state == State.RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP
                            ? State.REFRESHING : State.RESET);
                    return true;
                }
                break;
        }
        return false;
    }
}
