/*
 * A SeekBar drawn and touched upright. Measurement and size callbacks swap width and height, and
 * drawing rotates the canvas. Touch handling maps the finger's vertical position to progress, with
 * the maximum at the top. The class keeps the change listener itself and fires the start, change
 * and stop callbacks from onTouchEvent and setProgress, using lastProgress to skip repeat change
 * callbacks.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.velnevel.fishhunter.R;

public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener onChangeListener;
	/**
	 * Value last recorded as reported; a change callback fires only when a new progress differs
	 * from it.
	 */
	private int lastProgress = 0;

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public VerticalSeekBar(Context context) {
		super(context);

		init(context);
	}
	
	private void init(Context context) {
		// Runs after the super constructor, so these drawables replace any thumb, background or
		// progress drawable set through XML attributes.
		setThumb(getResources().getDrawable(R.drawable.mooncycle_seekbar_thumb));
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		setProgressDrawable(getResources().getDrawable(R.drawable.mooncycle_seekbar_progress));
	}

	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Measures as a horizontal bar with the specs swapped, then swaps the result back, so the
		// bar's length follows the height constraint.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Rotating by -90 degrees and then shifting by the height draws the horizontal bar
		// bottom-to-top inside the view, which matches the top-is-maximum touch mapping.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);

		super.onDraw(canvas);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChangeListener) {

		this.onChangeListener = onChangeListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
			
				if (onChangeListener != null) {
					onChangeListener.onStartTrackingTouch(this);
				}
				setPressed(true);
				setSelected(true);
			
				break;

			case MotionEvent.ACTION_MOVE:
			
				super.onTouchEvent(event);

				// Ensure progress stays within boundaries
				int progress = this.getMax() - (int) (this.getMax() * event.getY() / this.getHeight());
				
				// Example with max 100 and height 400: y 100 gives 100 - 25 = 75, and y 399
				// truncates 99.75 to 99, giving 1. A finger dragged to y -40 or y 440 gives 110 or
				// -10, which are clamped here and below.
				if (progress < 0) {
					progress = 0;
				}
				
				if (progress > getMax()) {
					progress = getMax();
				}
				
				// Draw progress
				setProgress(progress);

				// Only fire event if the progress has changed
				if (progress != lastProgress) {
					// When a listener is set, setProgress above has already recorded and reported
					// this value, so this branch only runs when there is no listener, and then it
					// just records the value.
					lastProgress = progress;
					if (onChangeListener != null) {
						onChangeListener.onProgressChanged(this, progress, true);
					}
				}

				onSizeChanged(getWidth(), getHeight(), 0, 0);
				setPressed(true);
				setSelected(true);

				break;

			case MotionEvent.ACTION_UP:
			
				if (onChangeListener != null) {
					onChangeListener.onStopTrackingTouch(this);
				}
				setPressed(false);
				setSelected(false);
			
				break;

			case MotionEvent.ACTION_CANCEL:
			
				super.onTouchEvent(event);
				setPressed(false);
				setSelected(false);
			
				break;
		}

		return true;
	}

	public synchronized void setProgress(int progress) {

		super.setProgress(progress);
		// Re-runs the swapped size hook so the base class lays out its drawables again for the new
		// progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);

		// Fire progress changed event
		if (onChangeListener != null && progress != lastProgress) {

			lastProgress = progress;
			onChangeListener.onProgressChanged(this, progress, true);
		}
	}

	public synchronized void setMaximum(int maximum) {

		setMax(maximum);
	}
	
	public synchronized int getMaximum() {

		return getMax();
	}

	private int getDP(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
}
