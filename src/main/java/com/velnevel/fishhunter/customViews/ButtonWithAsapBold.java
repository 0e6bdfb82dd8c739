/*
 * Button that uses the bundled Asap Bold typeface and falls back to white text when its XML gives
 * no android:textColor; the no-attribute constructor keeps the default color.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonWithAsapBold extends Button {
    public ButtonWithAsapBold(Context context) {
        super(context);

        init(null);
    }

    public ButtonWithAsapBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    public ButtonWithAsapBold(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";
            String textColorValue = attrs.getAttributeValue(ANDROID_SCHEMA, "textColor");

            // Only an absent or empty android:textColor triggers white, so any explicit color from
            // XML is kept.
            if (textColorValue == null || textColorValue.isEmpty()) {
                setTextColor(Color.WHITE);
            }
        }

        // Skipped in the layout editor, which cannot load fonts from the app's assets.
        if (!isInEditMode()) {
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    "asap/Asap-Bold.otf");

            setTypeface(myTypeface);
        }
    }
}
