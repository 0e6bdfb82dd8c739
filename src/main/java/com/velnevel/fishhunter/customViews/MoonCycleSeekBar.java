/*
 * SeekBar with its own thumb, progress drawable and padding. Each constructor calls init, which
 * picks a larger thumb and wider side padding when the device counts as a tablet, then sets a
 * transparent background, the progress drawable and a range of 0 to 31.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class MoonCycleSeekBar extends SeekBar {

    public MoonCycleSeekBar(Context context) {
        super(context);
        init(context);
    }

    public MoonCycleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MoonCycleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (NewCommonFunctions.checkIfDeviceIsTablet(context)) {
            setThumb(getResources().getDrawable(R.drawable.mooncycle_seekbar_thumb_large));
            // The padding values are dp and are converted for the device through getDP.
            this.setPadding(getDP(40), getDP(30), getDP(40), getDP(10));
        } else {
            setThumb(getResources().getDrawable(R.drawable.mooncycle_seekbar_thumb));
            this.setPadding(getDP(30), getDP(30), getDP(30), getDP(10));
        }

        this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setProgressDrawable(getResources().getDrawable(R.drawable.mooncycle_seekbar_progress));
        // A range of 0 to 31 gives 32 thumb positions.
        setMax(31);
    }

    //Returns a value that is equivalent to the device-independent pixel
    private int getDP(int value) {
        Resources r = getResources();
        // applyDimension multiplies by the display density and the cast truncates. At density
        // 2.75, 30 dp becomes 82.5 and then 82 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, r.getDisplayMetrics());
    }
}
