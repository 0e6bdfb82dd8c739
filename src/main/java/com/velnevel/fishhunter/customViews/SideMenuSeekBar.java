package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The power slider of the start-sonar side menu (fragment_start_sonar_options).
 */
public class SideMenuSeekBar extends SeekBar {

    public SideMenuSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
