/*
 * Switch whose background drawable follows its checked state, green when on and red when off,
 * drawn at 60% size. Every constructor runs init, and onDraw reapplies the background before each
 * draw, so a toggle shows the matching drawable on the next redraw.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.velnevel.fishhunter.R;

public class FishhunterSwitchButton extends android.widget.Switch {

    public FishhunterSwitchButton(Context context) {
        super(context);
        init();
    }

    public FishhunterSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FishhunterSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        toggleSwitchBg();
        setSwitchTextAppearance(getContext(), R.color.white);
        setPadding(5, 5, 5, 5);
        float count = (float) 0.6;
        setScale(count);
    }

    // Toggles the background drawable for when the button is ON and OFF
    private void toggleSwitchBg() {
        // The state is read at call time, so the drawable is only as current as the last call from
        // init or onDraw.
        if(isChecked()){
            this.setBackgroundResource(R.drawable.switch_green);
        } else {
            this.setBackgroundResource(R.drawable.switch_red);
        }
    }

    @Override
    protected void onDraw(Canvas canvas){
        toggleSwitchBg();
        super.onDraw(canvas);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Both axes scale by the same factor around the pivot, while the measured layout size stays
     * the same.
     */
    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }
}
