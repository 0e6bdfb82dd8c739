/*
 * EditText that draws a horizontal rule under each line of text and fills the whole view height
 * with rules even when the text is shorter.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velnevel.fishhunter.R;

public class LinedEditText extends EditText {
    private Rect mRect;
    private Paint mPaint;

    // we need this constructor for LayoutInflater
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(getResources().getColor(R.color.searchview_grey));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rule count is the larger of the lines that fit and the text's lines: height 400 with
        // line height 50 gives 8, but 10 text lines give 10.
        int nLines = getHeight()/getLineHeight();
        if(getLineCount() > nLines){
        	nLines = getLineCount();
        }

        Rect r = mRect;
        Paint paint = mPaint;
        // getLineBounds fills r with the first line's bounds and returns its baseline. r.left and
        // r.right set each rule's width.
        int baseline = getLineBounds(0, r) + 10; // Get first baseline

        for (int i = 0; i < nLines; i++) {
        	canvas.drawLine(r.left, baseline, r.right, baseline, paint);
        	baseline+= getLineHeight();
        }
        // The rules are drawn first so the text paints over them.
        super.onDraw(canvas);
    }

}
