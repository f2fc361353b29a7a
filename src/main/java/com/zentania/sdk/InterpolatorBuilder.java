package com.zentania.sdk;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Builds the snap and bounce interpolators of the floating widgets: a decelerating curve of the
 * given factor that overshoots its end by the given tension.
 */
class InterpolatorBuilder {
    private float factor = 1.0f;

    InterpolatorBuilder setFactor(float factor) {
        this.factor = factor;
        return this;
    }

    Interpolator build(float tension) {
        final Interpolator decelerate = new DecelerateInterpolator(factor);
        final Interpolator overshoot = new OvershootInterpolator(tension);
        return new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return overshoot.getInterpolation(decelerate.getInterpolation(input));
            }
        };
    }
}
