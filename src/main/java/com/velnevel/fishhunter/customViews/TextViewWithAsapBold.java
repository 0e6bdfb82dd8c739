/*
 * Applies its font once, in the constructor used for XML inflation; a later setTypeface call on
 * the view can still replace it.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn with the bundled Asap Bold font.
 */
public class TextViewWithAsapBold extends TextView {

    public TextViewWithAsapBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the asset is not loaded, so the preview shows the default typeface.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "asap/Asap-Bold.otf"));
        }
    }
}
