/*
 * Draws a full background ring and, over it, an arc whose sweep grows with the progress between a
 * fixed min of 0 and max of 100. setProgress stores the value and asks for a redraw.
 */
package com.norvavik.dalratix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from min to max.
 */
public class CircleProgressBar extends View {
    private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mProgress = 0;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 12 dp in pixels; on a display of density 2 it is 24 px.
        float stroke = 12 * getResources().getDisplayMetrics().density;
        mTrack.setStyle(Paint.Style.STROKE);
        mTrack.setStrokeWidth(stroke);
        mTrack.setColor(0xFF37424A);
        mArc.setStyle(Paint.Style.STROKE);
        mArc.setStrokeWidth(stroke);
        mArc.setColor(0xFFE0452B);
    }

    public float getMin() {
        return 0;
    }

    public float getMax() {
        return 100;
    }

    public void setProgress(float progress) {
        // The value is not clamped, so a value outside 0..100 makes the sweep go below zero or
        // past a full circle.
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mTrack.getStrokeWidth() / 2;
        // Insetting by half the stroke keeps the whole stroke inside the view's bounds.
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawOval(mRect, mTrack);
        // A progress of 25 gives 360 * 25 / 100 = 90 degrees.
        float sweep = 360 * (mProgress - getMin()) / (getMax() - getMin());
        // -90 degrees is the top of the oval, and a positive sweep runs clockwise, so 90 degrees
        // ends on the right.
        canvas.drawArc(mRect, -90, sweep, false, mArc);
    }
}
