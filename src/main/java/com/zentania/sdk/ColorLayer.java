package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;

/**
 * General purpose layer for drawing full-screen, solid colour transparency backdrops
 */
class ColorLayer extends FloatingWidget {

    ColorLayer(Context context, ClearablePoster poster) {
        super(context, poster);
    }

    @Override
    void drawContent(Canvas canvas) {
        // Draws black with alpha in the top byte, so alpha must stay in 0..255 or the shift
        // overflows into other bits.
        canvas.drawColor(alpha << 24);
    }

    @Override
    void log(String msg) {
        CommonUtils.logDebugTagged("<16>", msg);
    }

    /**
     * Fades the layer in.
     * @param duration duration of the fade, in milliseconds
     * @param listener tween listener to pass on callbacks
     */
    public void fadeIn(int duration, final ThrottledToggle listener) {
        // Animation targets 120 out of 255, so the backdrop never becomes fully opaque. Alpha is
        // then forced to 0 so the fade starts from transparent.
        animateAlphaFromTo(0.0F, 120.0F, duration, listener);
        setLayerAlpha(0);
    }

    /**
     * Fades the layer from its current opacity to transparent after a delay.
     * @param duration duration of the fade, in milliseconds
     * @param timeout how long to wait before fading to transparent
     * @param listener tween listener to pass on callbacks
     */
    public void fadeOutAfter(final int duration, int timeout, final ThrottledToggle listener) {
        // The timer tween waits for timeout. Only then does the fade start, from whatever alpha
        // the layer has at that moment.
        animators.get(PropertyIds.ALPHA).stop()
                .restart(timeout, new ThrottledToggle(handler) {
                    @Override
                    void onDone(boolean forwards) {
                        ColorLayer.this.animateAlphaFromTo(ColorLayer.this.alpha, 0.0F, duration, listener);
                    }
                });
    }
}
