/*
 * An image button that enlarges its content while pressed. drawableStateChanged tracks whether the
 * pressed state is present and repaints when that changes. draw then scales the canvas by 1.2
 * around its center for the duration of super.draw.
 */
package com.zentania.newsflash.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SubHeaderIconBtn extends ImageView {

    /**
     * Pressed flag cached from the last drawable-state update; draw reads this instead of querying
     * the state again.
     */
    protected boolean pressed;


    public SubHeaderIconBtn(Context context) {
        super(context);
    }

    public SubHeaderIconBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubHeaderIconBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SubHeaderIconBtn(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] drawableState = getDrawableState();

        boolean newPressed = false;
        for (int state : drawableState) {
            if (state == android.R.attr.state_pressed) {
                this.invalidate();
                newPressed = true;
            }
        }

        // A repaint is needed on any transition, including pressed to released, so the next draw
        // drops the scale.
        boolean shouldInvalidate = (newPressed != pressed);
        pressed = newPressed;

        if (shouldInvalidate) {
            this.invalidate();
        }
    }


    @Override
    public void draw(Canvas canvas) {

        // save and restore bracket the scale so it applies only to super.draw and not to anything
        // drawn later on the same canvas.
        canvas.save();

        if (pressed)
            canvas.scale(1.2f, 1.2f, canvas.getWidth() / 2, canvas.getHeight() / 2);

        super.draw(canvas);

        canvas.restore();
    }
}
