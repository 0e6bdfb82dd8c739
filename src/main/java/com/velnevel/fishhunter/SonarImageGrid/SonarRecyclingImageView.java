package com.velnevel.fishhunter.SonarImageGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that list rows and grids create in code and hand to SonarImageFetcher, which
 * recycles it between rows: a row reused for another image drops the earlier request.
 */
public class SonarRecyclingImageView extends ImageView {

    public SonarRecyclingImageView(Context context) {
        super(context);
    }

    public SonarRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
