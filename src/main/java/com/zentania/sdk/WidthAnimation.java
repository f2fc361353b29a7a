package com.zentania.sdk;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Animation that changes the width of the given view.
 *
 */

class WidthAnimation extends Animation {
    private boolean expanding;
    private final View targetView;
    private int targetWidth;

    WidthAnimation(View targetView, int targetWidth) {
        this.targetView = targetView;
        this.targetWidth = targetWidth;
        this.setInterpolator(new DecelerateInterpolator(1.0f));
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newWidth;
        if (expanding) {
            // expanding=true grows the width from 0 to targetWidth; expand() sets it.
            newWidth = (int) (targetWidth * interpolatedTime);
        } else {
            // expanding=false shrinks from targetWidth to 0.
            newWidth = (int) (targetWidth * (1 - interpolatedTime));
        }
        // Sets the width on the live layout params and lays out again each frame; the view must
        // already have layout params.
        targetView.getLayoutParams().width = newWidth;
        targetView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public void setStartTime(long startTimeMillis) {
        super.setStartTime(startTimeMillis);

        // A negative start offset skips ahead, so an animation started partway resumes from the
        // current width instead of jumping.
        long offset = getStartOffset();
        if (expanding && targetView.getLayoutParams().width != 0) {
            int stillCollapsed = targetWidth - targetView.getLayoutParams().width;
            float fractionExpanded = 1 - stillCollapsed / (float) targetWidth;
            // Example: targetWidth 200, current 50: stillCollapsed 150, fraction 0.25, so a 400
            // ms run starts 100 ms in, matching 200*0.25 = 50.
            offset = -(int) (fractionExpanded * (int) getDuration()); 
        } else if (!expanding && targetView.getLayoutParams().width != targetWidth) {
            int alreadyCollapsed = targetWidth - targetView.getLayoutParams().width;
            float fractionCollapsed = alreadyCollapsed / (float) targetWidth;
            // Example: targetWidth 200, current 150: fraction 0.25, so shrinking starts a quarter
            // through, at 200*0.75 = 150.
            offset = -(long) (fractionCollapsed * getDuration());
        }

        setStartOffset(offset);
    }

    /**
     * Sets the flag to expand the view to the target width.
     */
    void expand() {
        expanding = true;
    }

    /**
     * Sets the flag to collapse the view to nothing.
     */
    void collapse() {
        expanding = false;
    }

    /**
     * Returns the fully expanded width of the target view.
     *
     * @return int
     */
    int getTargetWidth() {
        return targetWidth;
    }

    @Override
    public boolean willChangeBounds() {
        // True because the view's size changes during the animation.
        return true;
    }

}
