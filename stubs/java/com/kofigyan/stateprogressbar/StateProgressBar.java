/*
 * Stand-in for the step indicator view of com.kofigyan:stateprogressbar, which no registry here
 * serves: a plain View that draws the step descriptions it is given side by side.
 */
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StateProgressBar extends View {
    private String[] stateDescriptionData = new String[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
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
            canvas.drawText(stateDescriptionData[i], x, getHeight() / 2f, paint);
        }
    }
}
