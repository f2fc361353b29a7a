package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Bitmap drawn at a specified location.
 */
class BitmapLayer extends FloatingWidget {

    /**
     * Null until setBitmap or replaceBitmap assigns one; draw skips the layer while it is null.
     */
    Bitmap bitmap;

    /**
     * Initializes a layer without a bitmap. One must be assigned using
     * {@link #setBitmap(android.graphics.Bitmap)} before this object will be useful.
     */
    BitmapLayer(Context context, ClearablePoster poster) {
        super(context, poster);
    }

    synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Flags the layer for a redraw so the new bitmap is picked up on the next frame.
        redrawNeeded = true;
    }

    /**
     *
     * Assigns a new bitmap to the layer, optionally
     * recycling the old one.
     * @param bitmap the new bitmap
     * @param releaseOld true to recycle the previous bitmap
     */
    synchronized void replaceBitmap(Bitmap bitmap, boolean releaseOld) {
        // Recycling happens before the new bitmap is stored, so passing the current bitmap with
        // releaseOld true leaves a recycled bitmap assigned.
        if (releaseOld) {
            releaseBitmap();
        }
        setBitmap(bitmap);
    }

    @Override
    void drawContent(Canvas canvas) {
        // Nothing is drawn until a bitmap is assigned, or after releaseBitmap has cleared it.
        if (bitmap == null) return;

        // The translation is wrapped in save and restore so later layers drawing on the same
        // canvas are not shifted.
        canvas.save();
        canvas.translate(
                animators.get(PropertyIds.X).currentValue,
                animators.get(PropertyIds.Y).currentValue
        );
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * Animates the bitmap from the layer's current x-position to the specified target.
     * @param offsetTo horizontal offset to animate to
     * @param duration duration of the animation, in milliseconds
     */
    synchronized void animate(int offsetTo, int duration) {
        // Starts from x rather than the tween's current value, so a running animation jumps
        // back to the anchor before moving.
        animateFrom(x, offsetTo, duration, null);
    }

    /**
     * Animates the bitmap from the layer's current x-position to the specified target.
     * @param offsetTo horizontal offset to animate to
     * @param duration duration of the animation, in milliseconds
     * @param listener tween listener to pass on callbacks
     */
    synchronized void animate(int offsetTo, int duration, ThrottledToggle listener) {
        animateFrom(x, offsetTo, duration, listener);
    }

    /**
     * Animates the bitmap from one x-position to another.
     * @param offsetFrom horizontal offset to start animation from
     * @param offsetTo horizontal offset to end animation at
     * @param duration duration of the animation, in milliseconds
     * @param listener tween listener to pass on callbacks
     */
    synchronized void animateFrom(int offsetFrom, int offsetTo, int duration, ThrottledToggle listener) {
        Tween horizontalTween = animators.get(PropertyIds.X).stop().setFrom(offsetFrom).setTo(offsetTo);
        // A target of zero creates the tween paused, so it is set up without moving.
        if (offsetTo == 0) horizontalTween.pause();
        horizontalTween.startWithListener(duration, listener);
    }

    /**
     * Recycles this layer's bitmap.
     */
    synchronized void releaseBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            // Cleared after recycling so draw and later releases never touch a recycled bitmap,
            // and a second call does nothing.
            bitmap = null;
        }
    }

    @Override
    synchronized void reset() {
        // The bitmap is recycled only after the superclass teardown has run.
        super.reset();
        releaseBitmap();
    }

    @Override
    void log(String text) {
        CommonUtils.logDebugTagged("<14>", text);
    }
}
