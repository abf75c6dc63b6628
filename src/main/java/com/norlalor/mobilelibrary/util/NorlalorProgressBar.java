/*
 * Draws a horizontal bar in one of three modes: an animated NorlalorProgressDrawable when
 * indeterminate, a band growing outward from the centre by the progress value in pixels, or, in
 * percentage mode, a band from the left edge covering myProg percent of the width. Both
 * constructors call init, and setColor and draw rely on the progressPaint it creates.
 * setIndeterminate starts or stops the drawable's animation to match.
 */
package com.norlalor.mobilelibrary.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.views.NorlalorProgressDrawable;

/**
 * <b>A Progress bar designed for Norlalor's UI.</b>
 */
public class NorlalorProgressBar extends ProgressBar {

    private Paint                     progressPaint;
    private int                       myProg;
    private boolean                   precentage;
    private int                       color;
    private int                       bgColor;

    public NorlalorProgressBar(Context context) {
        super(context);
        init(context);
    }

    public NorlalorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.norlalorOrange));
        // The line is drawn at y = 0, so only the lower half of this 100-pixel stroke falls inside
        // the view, giving a 50-pixel band.
        progressPaint.setStrokeWidth(100);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
        bgColor = getResources().getColor(R.color.dividerColor);
        setIndeterminateDrawable(new NorlalorProgressDrawable(context));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(bgColor);
        if(!isPrecentageBar()) {
            if (isIndeterminate()) {
                getIndeterminateDrawable().draw(canvas);
            } else {
                // Each line spans half the progress on either side of the centre: a width of 400
                // and progress of 100 give a band from 150 to 250.
                canvas.drawLine(getWidth() / 2, 0, getWidth() / 2 - getProgress() / 2, 0, progressPaint);
                canvas.drawLine(getWidth() / 2, 0, getWidth() / 2 + getProgress() / 2, 0, progressPaint);
            }
        } else {
            // Here myProg is a percentage: 25 on a width of 400 fills from 0 to 100.
            canvas.drawLine(0,0, (int)(myProg/100.0 * getWidth()),0, progressPaint);
        }
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        super.setIndeterminate(indeterminate);

        // Start and stop are forwarded only when the drawable is a NorlalorProgressDrawable.
        if (this.getIndeterminateDrawable() != null && this.getIndeterminateDrawable() instanceof NorlalorProgressDrawable) {
            if (indeterminate) {
                ((NorlalorProgressDrawable) this.getIndeterminateDrawable()).start();
            } else {
                ((NorlalorProgressDrawable) this.getIndeterminateDrawable()).stop();
            }
        }
    }
    public void setColor(String norlalorColor) {
        // parseColor takes a colour string such as "#RRGGBB" and throws IllegalArgumentException
        // for one it cannot read.
        color = Color.parseColor(norlalorColor);
        progressPaint.setColor(color);
        invalidate();
    }

    public boolean isPrecentageBar() {
        return precentage;
    }

    /**
     * If this is set to true, the NorlalorProgressBar will be pinned to one side of the bar.
     * @param still whether or not the bar is still or animated
     */
    public void setPrecentageBar(boolean still) {
        this.precentage = still;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Stored separately for the percentage branch of draw.
        myProg = progress;
    }
}
