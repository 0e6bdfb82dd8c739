package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;

/**
 * A SonarRecyclingImageView clipped to the circle inscribed in its bounds, for the user and
 * commenter pictures of the catch lists.
 */
public class SonarRoundedRecyclingImageView extends SonarRecyclingImageView {

    private final Path clipPath = new Path();

    public SonarRoundedRecyclingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
