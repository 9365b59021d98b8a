/*
 * Stand-in for the step indicator view of com.kofigyan:stateprogressbar, which no registry here
 * serves: a plain View that draws the step descriptions it is given side by side, the current step
 * (the layout's spb_currentStateNumber) in its own colour.
 */
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StateProgressBar extends View {
    private static final int CURRENT_STATE_COLOR = 0xFF1565C0;
    private String[] stateDescriptionData = new String[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int currentStateNumber;

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.StateProgressBar);
        currentStateNumber = attributes.getInt(R.styleable.StateProgressBar_spb_currentStateNumber, 0);
        attributes.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setStateDescriptionData(String[] stateDescriptionData) {
        this.stateDescriptionData = stateDescriptionData;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = stateDescriptionData.length;
        for (int i = 0; i < count; i++) {
            float x = getWidth() * (i + 0.5f) / count;
            paint.setColor(i + 1 == currentStateNumber ? CURRENT_STATE_COLOR : Color.DKGRAY);
            paint.setFakeBoldText(i + 1 == currentStateNumber);
            canvas.drawText(stateDescriptionData[i], x, getHeight() / 2f, paint);
        }
    }
}
