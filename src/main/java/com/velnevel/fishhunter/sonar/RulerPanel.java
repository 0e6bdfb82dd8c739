/*
 * Draws a vertical depth scale of tick marks and depth labels on a transparent SurfaceView
 * overlay, and mirrors every draw into an off-screen bitmap that callers can fetch with
 * getCopyOfCanvas. surfaceCreated allocates that bitmap, reads the display width and starts a
 * RulerThread. The thread polls every 20 ms and redraws only when the public allowScreenUpdate
 * flag is set, then clears the flag. Each redraw either runs a fixed depth layout
 * (setupForFishView), runs a scrolled and zoomed layout driven by setScaleParameters
 * (setupForScan), or clears the surface when hideRuler is set. pause and resume block or release
 * the thread through mPauseLock, and surfaceDestroyed stops and joins the thread before recycling
 * the bitmap.
 */
package com.velnevel.fishhunter.sonar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Locale;

import timber.log.Timber;

public class RulerPanel extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * One-shot redraw request: the drawing thread draws once when it sees this true and sets it
	 * back to false, so callers set it again after changing any parameter.
	 */
	public boolean allowScreenUpdate = true;
	private Context mContext;
	private RulerThread rulerThread;
	Paint paint;
	private float currentScaleFactor = 1;
	/**
	 * Selects the depth range used by setupForScan and is captured from
	 * AppInstanceData.sonarRangeIndex once, at construction.
	 */
	private int currentScaleIndex = AppInstanceData.sonarRangeIndex;
	/**
	 * Pixel distance scrolled into the zoomed image (view height times currentScaleFactor);
	 * setupForScan turns it into the depth shown at the top edge.
	 */
	private float currentYOffset = 0;
	/**
	 * Once true, the thread clears the surface instead of drawing; the thread sets it for a
	 * non-fixed panel while ice fishing, directional or bathymetric mode is on.
	 */
	public boolean hideRuler;

	// Pauses and resumes the drawing thread
	private boolean mPaused;
	/**
	 * Guards mPaused; the drawing thread waits on this monitor while paused, and resume and
	 * surfaceDestroyed notify it.
	 */
	private final Object mPauseLock;
	/**
	 * A fixed panel halves the fish-view x position once more, is never hidden by the mode flags,
	 * and picks its layout from isFixedFishView.
	 */
	private boolean isFixed;
	/**
	 * For a fixed panel outside ice fishing, chooses setupForFishView (true) over setupForScan
	 * (false).
	 */
	public boolean isFixedFishView = true;
	/**
	 * Used only when fishViewCurrentdepth is 0, to derive a full range of (index + 1) * 10.
	 */
	public int fishViewCurrentRangeIndex;
	public float fishViewCurrentdepth;
	public float fishViewDepthPositionPercentage, fishViewDepthPositionPercentageV2;
	/**
	 * Off-screen copy of the ruler; stays null when allocation fails twice, and every draw checks
	 * cacheCanvas before mirroring.
	 */
	private Bitmap cacheBitmap;
	private Canvas cacheCanvas;

	/**
	 * Display width in pixels from surfaceCreated, not the view width; only setupForFishView uses
	 * it.
	 */
	private int screenWidth;

	/**
	 * context must be an Activity, because surfaceCreated casts it to read the display metrics.
	 */
	public RulerPanel(Context context, boolean isFixed) {
		super(context);
		getHolder().addCallback(this);
		
		this.fishViewDepthPositionPercentageV2 = 0.1f;
		// Puts this surface above other media surfaces in the window, and the transparent format
		// lets cleared pixels show what lies beneath.
		this.setZOrderMediaOverlay(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		this.mContext = context;
		this.isFixed = isFixed;

		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.white));

		mPauseLock = new Object();

		Timber.d("NEW Ruler Panel");
		
		if(AppInstanceData.isBathymetricMapOn)
		{
			this.isFixedFishView = false;
		}

	}

	public RulerPanel(Context context) {
		this(context, false);
	}



	/**
	 * Clamps val to 0 through height * (scale - 1) and returns it without storing anything; for
	 * example, height 1000 and scale 1.5 give a maximum of 500, so 700 returns 500 and -3 returns
	 * 0.
	 */
	public float setCurrentTopOffset(int val) {

		// Clamp the scroll amount to the scrollable range
		int scrollAmount;
		if (val < 0) {

			scrollAmount = 0;
		} else if (val > (float) getHeight() * (currentScaleFactor - 1)) {

			scrollAmount = (int) ((float) getHeight() * (currentScaleFactor - 1));
		} else {
			scrollAmount = val;
		}

		return scrollAmount;

	}

	public void setCurrentScaleFactor(float currentScaleFactor) {
		this.currentScaleFactor = currentScaleFactor;
	}

	/**
	 * Stores the values without redrawing; set allowScreenUpdate afterwards to have the thread
	 * pick them up.
	 */
	public void setScaleParameters(float currentScaleFactor, int currentScaleIndex, float currentYOffset) {
		this.currentScaleFactor = currentScaleFactor;
		this.currentScaleIndex = currentScaleIndex;
		this.currentYOffset = currentYOffset;
	}

	/**
	 * Draws 10 labelled ticks, at steps 5, 10 and so on up to 50 of 50, spread over the top (1 -
	 * V2) of the view; V2 is 0.1, so the ruler spans 90% of the height.
	 */
	private void setupForFishView() {
		SurfaceHolder holder = getHolder();
		Canvas canvas = null;

		try {
			// Only draw when the surface is valid
			if (holder.getSurface() != null && holder.getSurface().isValid()) {

				canvas = holder.lockCanvas();

				if (canvas != null) {

					float rulerHeight = (float) getHeight();

					rulerHeight = rulerHeight - (fishViewDepthPositionPercentageV2 * rulerHeight);

					// Starts from half the display width, halved again for a fixed panel, and
					// every x below is doubled; at width 1080 on a non-fixed panel, 540 - 15 = 525
					// puts a right-side tick from x 1070 to 1050 and its label at x 990.
					int screenWidth = this.screenWidth / 2;

					if (isFixed) {
						screenWidth /= 2;
					}

					final float TOTAL_READING_COUNT = 50;
					int lineLength = 10;
					final int TEXT_WIDTH = 20;

					// Move the ruler in line with the edge of the scan
					screenWidth -= 15;

					float lineLocationVariation = (rulerHeight) / TOTAL_READING_COUNT;
					float depthIncrement = this.fishViewCurrentdepth / TOTAL_READING_COUNT;

					// With no depth set, the full range falls back to (rangeIndex + 1) * 10;
					// rangeIndex 2 gives 0.6 per step, labelling 3.0 at step 5 and 30.0 at step
					// 50.
					if (this.fishViewCurrentdepth == 0) {
						depthIncrement = ((this.fishViewCurrentRangeIndex + 1.0f) * 10.0f) / TOTAL_READING_COUNT;

					}

					final int OFFSET_BETWEEN_LINE_AND_TEXT = 10;
					// Both the surface and the cache are cleared first, because lockCanvas may
					// return stale pixels.
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					if (this.cacheCanvas != null) {
						this.cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					}

					for (int i = 0; i < TOTAL_READING_COUNT + 1; i++) {

						// Draw the line and the reading value
						if (i % 5 == 0 && i != 0) {

							if (AppInstanceData.isScaleOnRightSide) {

								canvas.drawLine((screenWidth + lineLength) * 2, i * lineLocationVariation,
										screenWidth * 2, i * lineLocationVariation, paint);

								if (this.cacheCanvas != null) {

									this.cacheCanvas.drawLine((screenWidth + lineLength) * 2, i * lineLocationVariation,
											screenWidth * 2, i * lineLocationVariation, paint);

								}

							} else {
								canvas.drawLine(10, i * lineLocationVariation, 10 + lineLength * 2,
										i * lineLocationVariation, paint);

								if (this.cacheCanvas != null) {

									this.cacheCanvas.drawLine(10, i * lineLocationVariation, 10 + lineLength * 2,
											i * lineLocationVariation, paint);
								}
							}

							// This local Paint shadows the field: tick lines use the field's
							// default paint and labels use text size 24.
							Paint paint = new Paint();
							paint.setTextSize(24);
							paint.setColor(getResources().getColor(R.color.white));

							String strDepth;

							float depthValue = depthIncrement * ((float) i);

							if (AppInstanceData.isMetric) {

								if (depthValue < 2) {
									strDepth = String.format(Locale.ENGLISH, "%.1f", depthValue);
								} else {
									strDepth = String.format(Locale.ENGLISH, "%.1f", depthValue);
								}

							} else {

								// Depths are in meters: metric shows one decimal, otherwise the
								// value is converted to whole feet.
								float feetVar = NewCommonFunctions.convertMetersToFeet(depthValue);
								if (feetVar < 2) {
									strDepth = String.format(Locale.ENGLISH, "%.0f", feetVar);
								} else {
									strDepth = String.format(Locale.ENGLISH, "%.0f", feetVar);
								}
							}

							if (AppInstanceData.isScaleOnRightSide) {

								// The + 8 on y moves the text baseline below the tick so the label
								// sits roughly centred on it.
								canvas.drawText(strDepth, (screenWidth - OFFSET_BETWEEN_LINE_AND_TEXT - TEXT_WIDTH)*2,
										(float) (i * lineLocationVariation + 8.0), paint);

								if (this.cacheCanvas != null) {

									this.cacheCanvas.drawText(strDepth,
											(screenWidth - OFFSET_BETWEEN_LINE_AND_TEXT - TEXT_WIDTH)*2, (float) (i * lineLocationVariation + 8.0),
											paint);
								}

							} else {
								canvas.drawText(strDepth, (float) ((lineLength + OFFSET_BETWEEN_LINE_AND_TEXT) * 2), (float) (i * lineLocationVariation + 8.0),
										paint);

								if (this.cacheCanvas != null) {
									this.cacheCanvas.drawText(strDepth,
											(float) ((lineLength + OFFSET_BETWEEN_LINE_AND_TEXT) * 2), (float) (i * lineLocationVariation + 8.0),
											paint);
								}
							}

						}
					}

				}

			}

		}
		catch (Exception e) {
			Timber.e(e);
		} finally {
			if (canvas != null) {

				try {
					holder.unlockCanvasAndPost(canvas);
				} catch (IllegalArgumentException e) {
					Timber.e(e);
				}
			}
		}
	}

	private void setupForScan() {

		SurfaceHolder holder = getHolder();
		Canvas canvas = null;

		
		try {
			// Only draw when the surface is valid
			if (holder.getSurface() != null && holder.getSurface().isValid()) {

				canvas = holder.lockCanvas();

				if (canvas != null) {

					// The view shows 1 / scale of the full range, and startDepth is the fraction
					// of the zoomed image scrolled past the top times that range.
					float fullImageHeight = (float) getHeight() * currentScaleFactor;
					float visibleHeightToImageHeightRatio = (currentYOffset) / fullImageHeight;
					float startDepth = 0;
					

					// Index 11 has a full range of 2 and index 14 a range of 5; every other index
					// k spans (k + 1) * 10.
					if (currentScaleIndex == 11) {

						startDepth = visibleHeightToImageHeightRatio * 2;
						
					} else if (currentScaleIndex == 14) {
						startDepth = (visibleHeightToImageHeightRatio * 5);
						
					} else {
						startDepth = (visibleHeightToImageHeightRatio * ((float) currentScaleIndex + 1) * 10);
						
					}

					int screenWidth = (getWidth() / 2);
					
					// The full range is always split into 100 steps, so a zoomed view shows 100 /
					// scale of them; scale 1 gives 101 ticks at height / 100 spacing, and scale 2
					// gives 51 ticks at height / 50.
					int totalTicks = (int) ((100.0f/currentScaleFactor) + 1.0f);
					
					int depthStepsPer10Ticks = 10;
					
					// Above 2x zoom, labels come every 5 steps instead of every 10 and the
					// in-between steps get short ticks.
					if(currentScaleFactor > 2.0f)
					{
						depthStepsPer10Ticks = 5;
					}
					
					float yInterval = getHeight()/((float)totalTicks-1.0f);
					
					screenWidth -= 15;

					int lineLength = 10;
					final int TEXT_WIDTH = 20;

					final int OFFSET_BETWEEN_LINE_AND_TEXT = 10;

					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					if (this.cacheCanvas != null) {

						this.cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					}

					

					for (int i = 0; i < totalTicks; i++) {

						if (i % 5 == 0) {

							// Skips the top edge, and step 100, which is the bottom edge at scale
							// 1.
							if (i != 0 && i != 100) {

								if (AppInstanceData.isScaleOnRightSide) {

									canvas.drawLine((screenWidth + lineLength) * 2, i * yInterval, screenWidth * 2,
											i * yInterval, paint);

									if (this.cacheCanvas != null) {

										this.cacheCanvas.drawLine((screenWidth + lineLength) * 2, i * yInterval,
												screenWidth * 2, i * yInterval, paint);

									}
								} else {
									canvas.drawLine(10, i * yInterval, 10 + lineLength * 2, i * yInterval, paint);

									if (this.cacheCanvas != null) {

										this.cacheCanvas.drawLine(10, i * yInterval, 10 + lineLength * 2,
												i * yInterval, paint);
									}
								}

							}
							

							if(i % depthStepsPer10Ticks == 0 && i != 0 && i != 100)
							{
							

							Paint paint = new Paint();
							paint.setTextSize(24);
							paint.setColor(getResources().getColor(R.color.white));

							String strDepth;
							
							float depthValue = startDepth;

									// The per-step depth is range / 100, matching startDepth, so
									// the two add up; for example, height 1000, scale 2, index 4
									// (range 50) and offset 500 give start 12.5 and a label 17.5
									// at step 10 (y 200) and 37.5 at step 50 (bottom).
									switch (currentScaleIndex) {

									case 1:

										depthValue = (i * 0.2f + startDepth);

										break;

									case 2:

										depthValue = (i * 0.3f + startDepth);

										break;

									case 3:

										depthValue = (i * 0.4f + startDepth);

										break;

									case 4:

										depthValue = (i * 0.5f + startDepth);

										break;

									case 5:

										depthValue = (i * 0.6f + startDepth);

										break;

									case 11:

										depthValue = (i * 0.02f + startDepth);

										break;

									case 14:

										depthValue = (i * 0.05f + startDepth);
										break;

									default:

										depthValue = (i * ((currentScaleIndex + 1) * 0.1f) + startDepth);

									}

							if (AppInstanceData.isMetric) {

								if (depthValue < 2) {
									strDepth = String.format(Locale.ENGLISH, "%.1f", depthValue);
								} else {
									strDepth = String.format(Locale.ENGLISH, "%.1f", depthValue);
								}

							} else {

								float feetVar = NewCommonFunctions.convertMetersToFeet(depthValue);
								if (feetVar < 2) {
									strDepth = String.format(Locale.ENGLISH, "%.0f", feetVar);
								} else {
									strDepth = String.format(Locale.ENGLISH, "%.0f", feetVar);
								}
							}

							if (AppInstanceData.isScaleOnRightSide) {

								canvas.drawText(strDepth,
										(screenWidth - OFFSET_BETWEEN_LINE_AND_TEXT - TEXT_WIDTH)*2,
										(float) (i * yInterval + 8.0), paint);

								if (this.cacheCanvas != null) {

									this.cacheCanvas.drawText(strDepth,
											(screenWidth - OFFSET_BETWEEN_LINE_AND_TEXT - TEXT_WIDTH)*2,
											(float) (i * yInterval + 8.0), paint);
								}

							} else {
								canvas.drawText(strDepth, (float) ((lineLength + OFFSET_BETWEEN_LINE_AND_TEXT)*2),
										(float) (i * yInterval + 8.0), paint);

								if (this.cacheCanvas != null) {
									this.cacheCanvas.drawText(strDepth,
											(float) ((lineLength + OFFSET_BETWEEN_LINE_AND_TEXT)*2),
											(float) (i * yInterval + 8.0), paint);
								}
							}
							
							}

						} else {

							// Short intermediate ticks when zoomed in
							if (depthStepsPer10Ticks == 5) {

								// Half-length ticks mark the steps between the major ticks every 5
								// steps.
								if (AppInstanceData.isScaleOnRightSide) {

									canvas.drawLine((screenWidth + lineLength/2) * 2, i * yInterval, screenWidth * 2, i * yInterval, paint);

									if (this.cacheCanvas != null) {

										this.cacheCanvas.drawLine((screenWidth + lineLength/2) * 2, i * yInterval,
												screenWidth * 2, i * yInterval, paint);

									}
								} else {
									canvas.drawLine(10 + lineLength, i * yInterval, 10 + lineLength * 2, i * yInterval, paint);

									if (this.cacheCanvas != null) {

										this.cacheCanvas.drawLine(10 + lineLength, i * yInterval,
												10 + lineLength * 2, i * yInterval, paint);
									}
								}
							}

						}

					}

				}

			}

		}
		catch (Exception e) {
			Timber.e(e);
		} finally {
			if (canvas != null) {

				try {
					holder.unlockCanvasAndPost(canvas);
				} catch (IllegalArgumentException e) {
					Timber.e(e);
				}
			}

		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

			Timber.d("surfaceCreated");

			// Clear these when created
			this.cacheBitmap = null;
			this.cacheCanvas = null;

			try {
				// On OutOfMemoryError it runs System.gc() and retries once; if that also fails,
				// the cache stays null and only the surface is drawn.
				this.cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();

				try {
					this.cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError ee) {
					ee.printStackTrace();
				}

			}

			if (cacheBitmap != null) {
				this.cacheCanvas = new Canvas(this.cacheBitmap);
			}

			Activity mContext = (Activity) this.mContext;

			DisplayMetrics displayMetrics = new DisplayMetrics();

			mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			screenWidth = displayMetrics.widthPixels;


			// Each surface creation starts a fresh thread, and setting allowScreenUpdate forces
			// the first draw.
			rulerThread = new RulerThread(getHolder());
			rulerThread.setRunning(true);
			rulerThread.start();
			allowScreenUpdate = true;
			setWillNotDraw(false);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		boolean retry = true;
		// The thread must be woken before join, or a paused thread would keep join blocked
		// forever.
		rulerThread.setRunning(false);

		// Wake the thread in case it is paused so it can finish
		synchronized (mPauseLock) {
			mPaused = false;
			mPauseLock.notifyAll();
		}
		while (retry) {
			try {
				rulerThread.join();
				retry = false;
				// The bitmap is recycled only after join returns, so the thread can no longer be
				// drawing into it.
				if (this.cacheBitmap != null) {
					this.cacheBitmap.recycle();
					this.cacheBitmap = null;
				}
			} catch (InterruptedException e) {
				Timber.e(e);
			}
		}

		Timber.d("RulerPanel surfaceDestroyed");

	}

	public void pause() {
		// A local copy of the field is null-checked; before the first surfaceCreated this is a
		// no-op.
		RulerThread rulerThread = this.rulerThread;
		if (rulerThread != null) {
			rulerThread.onPause();
		}
	}

	public void resume() {
		RulerThread rulerThread = this.rulerThread;
		if (rulerThread != null) {
			rulerThread.onResume();
		}
	}

	private class RulerThread extends Thread {
		SurfaceHolder surfaceHolder;
		private boolean running = false;

		RulerThread(SurfaceHolder surfaceHolder) {
			this.surfaceHolder = surfaceHolder;
		}

		public void setRunning(boolean run) {
			this.running = run;
		}

		/**
		 * Takes effect at the thread's next loop pass, after any draw already in progress.
		 */
		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}

		@Override
		public void run() {
			Timber.d("Starting RulerThread loop");
			while (running) {

				// The thread neither draws nor sleeps while the surface is invalid.
				if (surfaceHolder.getSurface().isValid()) {

					synchronized (mPauseLock) {
						// A loop rather than a single wait, so a spurious wakeup blocks again
						// until mPaused is cleared.
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {
								Timber.e(e);
							}
						}
					}

					if (allowScreenUpdate) {

						allowScreenUpdate = false;

						// Mode flags are re-read on every requested redraw, so a non-fixed panel
						// hides as soon as one of these modes is on at redraw time.
						if(AppInstanceData.isIceFishingOn || AppInstanceData.isDirectionalOn || AppInstanceData.isBathymetricMapOn)
						{
							if(!isFixed)
							{
								hideRuler = true;
							}
						}

						if (!hideRuler) {
							if (isFixed) {

								if(AppInstanceData.isIceFishingOn)
								{
									setupForScan();
								}
								else
								{
									
									if (isFixedFishView)
									{

										setupForFishView();

									} else {

										setupForScan();

									}
								}
								
							} else {
								
								if (AppInstanceData.isFishViewOn)
								{
									setupForFishView();
								}
								else
								{
									setupForScan();
								}
								
							}

						} else {

							try {

								
								SurfaceHolder holder = getHolder();
								// A hidden ruler is cleared to full transparency so the content
								// underneath shows through.
								Canvas canvas = holder.lockCanvas();
								
								if (canvas != null) {

									canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
									holder.unlockCanvasAndPost(canvas);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
							
							
						}

					}

					try {
						// Polling every 20 ms caps redraws at about 50 per second.
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

			} // End of while()

		}

	}
	
	/**
	 * Returns the cache bitmap itself, not a copy, so it can change during the next draw; it is
	 * null after a failed allocation or after surfaceDestroyed.
	 */
	public Bitmap getCopyOfCanvas() {
		return this.cacheBitmap;
	}
	
	/**
	 * Unlike setScaleParameters, this changes only the range index and leaves the zoom and scroll
	 * offset as they are.
	 */
	public void setNewRangeIndex(int index)
	{
		this.currentScaleIndex = index;
	}

}
