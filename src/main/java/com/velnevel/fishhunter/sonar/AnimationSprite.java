/*
 * Draws one frame of a vertically stacked sprite sheet centred on a position, fading it in over
 * successive draws, with an optional depth label beside it. init supplies the sheet and timing and
 * must come before Update or draw. Update picks the current frame from a game time, and draw
 * scales that frame about the position, then paints the label bitmap and formatted depth once
 * setDepth has supplied them.
 */
package com.velnevel.fishhunter.sonar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.DecimalFormat;

@SuppressWarnings("unused")
public class AnimationSprite {

    /**
     * Starts fully transparent; draw raises it by one per call until it reaches 255.
     */
    private int alpha = 0;
    private float scaleF = 1.0f;
    boolean isDraw = false;
    Paint paint;

    private Bitmap mAnimation;
    private int mSpriteHeight;
    private int mSpriteWidth;
    private Rect mSRectangle;
    private Rect mPRectangle;
    private long mFrameTimer;
    private int mFPS;
    private int mNoOfFrames;
    private int mCurrentFrame;

    private int mXPos;
    private int mYPos;
    private Bitmap mDepthBitmap;
    private float mDepth;

    public AnimationSprite() {
        super();
        paint = new Paint();
        paint.setAlpha(alpha);

        mSRectangle = new Rect(0, 0, 0, 0);
        mPRectangle = new Rect(0, 0, 0, 0);
        mFrameTimer = 0;
        mCurrentFrame = 0;

        mXPos = 0;
        mYPos = 0;
    }

    /**
     * The bitmap must be non-null, and the label's source rectangle covers all of it.
     */
    public void setDepth(float depth, Bitmap bitmap) {
        mDepthBitmap = bitmap;
        mDepth = depth;

        mPRectangle.top = 0;
        mPRectangle.bottom = mDepthBitmap.getHeight();
        mPRectangle.left = 0;
        mPRectangle.right = mDepthBitmap.getWidth();
    }

    public void setPos(int x, int y) {
        mXPos = x;
        mYPos = y;
    }

    public void setTranslate(int dx, int dy) {
        mXPos += dx;
        mYPos += dy;
    }

    public void setScale(float scale) {
        this.scaleF = scale;
    }

    public void init(Bitmap bm, int height, int width, int framePeriod, int frameCount) {
        mAnimation = bm;
        mSpriteHeight = height;
        mSpriteWidth = width;
        mSRectangle.top = 0;
        mSRectangle.bottom = mSpriteHeight - 1;
        mSRectangle.left = 0;
        mSRectangle.right = mSpriteWidth - 1;

        // The frame period in milliseconds. A framePeriod of 100 gives 100, which
        // Update adds to the frame timer.
        mFPS = framePeriod;
        mNoOfFrames = frameCount;
    }

    /**
     * Advances at most one frame per call, only once gameTime passes the last switch time plus the
     * period, wrapping to frame 0 after the last frame.
     */
    public void Update(long gameTime) {
        if (gameTime > mFrameTimer + mFPS) {
            mFrameTimer = gameTime;
            mCurrentFrame++;
            if (mCurrentFrame >= mNoOfFrames) {
                mCurrentFrame = 0;
            }
        }
        // Frames sit one below another, so with a height of 32, frame 2 reads rows 64 to 95.
        mSRectangle.top = mCurrentFrame * mSpriteHeight;
        mSRectangle.bottom = mSRectangle.top + mSpriteHeight - 1;
    }

    public void draw(Canvas canvas) {
        if(alpha < 255){
            paint.setAlpha(alpha++);
        }

        // Extends half the scaled size on each side of the position, so a width of 40 at scale 1.5
        // spans x - 30 to x + 30.
        final Rect destRect = new Rect(
                getXPos() - (int) (0.5f * mSpriteWidth * scaleF),
                getYPos() - (int) (0.5f * mSpriteHeight * scaleF),
                getXPos() + (int) (0.5f * mSpriteWidth * scaleF),
                getYPos() + (int) (0.5f * mSpriteHeight * scaleF)
        );

        canvas.drawBitmap(mAnimation, mSRectangle, destRect, paint);

        if(mDepthBitmap != null) {

            int offset = 0;
            // Depths above 10 widen the label by 10 units to fit the extra digit, as in 12.5m
            // against 9.5m.
            if (mDepth > 10.0f) {
                offset = 10;
            }

            Rect destRect2 = new Rect((int)(getXPos() + 10 * scaleF), (int)(getYPos() - 30 * scaleF), (int)(getXPos() + (65 + offset) * scaleF), (int)(getYPos() - 10 * scaleF));

            paint.setColor(Color.WHITE);
            paint.setTextSize(16 * scaleF);

            DecimalFormat df = new DecimalFormat("##.#m");
            String depthString = df.format(mDepth);

            canvas.drawBitmap(mDepthBitmap, mPRectangle, destRect2, paint);
            canvas.drawText(depthString, getXPos() + 20 * scaleF, getYPos() - 15 * scaleF, paint);
        }
    }

    public int getYPos() {
        return mYPos;
    }

    public int getXPos() {
        return mXPos;
    }
}
