/*
 * Performs an alpha fade whose start value can be changed after construction, and records the last
 * alpha it applied. Callers can read that value to learn where a fade stopped.
 */
package com.zentania.sdk;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

// Helper class to expose directly the animation alpha state.
/* package */ class FadeAnimation extends AlphaAnimation {
    private float startAlpha;
    private float currentAlpha;
    private float endAlpha;

    FadeAnimation(float start, float end) {
        super(start, end);
        startAlpha = start;
        endAlpha = end;
    }

    /* package */ void setStartAlpha(float start) {
        // Only affects later frames, because applyTransformation reads this field rather than the
        // value passed to the superclass constructor.
        startAlpha = start;
    }

    /* package */ float getStartAlpha() {
        return startAlpha;
    }

    /* package */ float getCurrentAlpha() {
        return currentAlpha;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation. For example, start 0.2, end 1.0 and time 0.5 give 0.6.
        t.setAlpha(startAlpha + ((endAlpha - startAlpha) * interpolatedTime));
        currentAlpha = t.getAlpha();
    }
}
