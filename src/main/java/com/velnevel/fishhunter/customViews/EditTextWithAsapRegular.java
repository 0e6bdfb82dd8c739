/*
 * An EditText that loads the regular-weight font file from the app's assets and applies it as its
 * typeface. All three constructors go through init, so the font is applied however the view is
 * created.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextWithAsapRegular  extends EditText {

    public EditTextWithAsapRegular(Context context) {
        super(context);
        init(null);
    }

    public EditTextWithAsapRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public EditTextWithAsapRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        // In the layout editor preview isInEditMode is true, so asset loading is skipped and the
        // default typeface is shown. At run time each new instance calls createFromAsset again.
        if (!isInEditMode()) {
            Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "asap/Asap-Regular.otf");
            setTypeface(customFont);
        }
    }
}
