/*
 * Draws the library's smooth progress animation, then paints a solid bar in the theme's primary
 * color over the left part of the view, sized by progress relative to getMax(). The progress value
 * is kept in this class's own field through the synchronized getter and setter, and onDraw reads
 * it back from there.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.zentania.celebs.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class ProgressBar extends SmoothProgressBar {
    private int fillColor;
    int progress = 0;

    public ProgressBar(Context context) {
        super(context);
        init(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        fillColor = context.getResources().getColor(R.color.gen_primaryColor);
    }

    @Override
    public synchronized void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public synchronized int getProgress() {
        return progress;
    }


    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The clip width is the view width times progress/max, and drawColor fills only the
        // clipped area, so with width 400, progress 25 and max 100 the fill covers 0 to 100 px.
        // super.onDraw runs first so that the fill lands on top of the animation.
        canvas.clipRect(0, 0, canvas.getWidth() * ((float) getProgress() / getMax()), canvas.getHeight());
        canvas.drawColor(fillColor);
    }
}
