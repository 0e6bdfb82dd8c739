package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The vertical scroll view holding the whole catch details page (map preview, photos, notes and
 * the full-height comment list) in activity_catch_details_v2.
 */
public class CatchDetailsScrollView extends ScrollView {

    public CatchDetailsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
