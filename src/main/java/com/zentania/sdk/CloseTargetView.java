/*
 * Draws a close target: a shadowed white ring around a white close icon, optionally over a
 * backdrop bitmap that the caller fills, kept horizontally centred and slid up from the bottom of
 * the screen to show it and back down to hide it. The ring's radius follows the inherited SCALE_X
 * tween, which shrink and expand drive with a bouncing interpolator shared with the Y tween. The
 * frame is cached in a bitmap and rebuilt only while the scale changes or after the backdrop
 * changes. setBaseSize must run before drawing, since it creates the frame and icon bitmaps.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.animation.Interpolator;

class CloseTargetView extends FloatingWidget {

    /**
     * The expanded scale, which also sets the frame size; SHRINK_SCALE is the smaller scale that
     * shrink eases to.
     */
    private static final float DEFAULT_SCALE = 1.2f;
    /**
     * When shown, the target's centre sits at this fraction of the screen height.
     */
    public static final float CLOSE_OFFSET_FACTOR = 0.85f;
    private static final int STROKE_DP = 2;
    private static final int SHADOW_DP = 5;
    private static final float SHRINK_SCALE = 0.8f;

    private float scale = DEFAULT_SCALE;
    private float baseSize;

    private boolean expanded;


    private Paint backdropPaint, ringPaint, shadowPaint;

    private Tween closeAnimator;
    private Bitmap frameBitmap, closeIcon;
    private Canvas frameCanvas;
    /**
     * SCALE_X value last rendered into the frame; a difference forces a rebuild.
     */
    private float lastProgress = 0.0f;

    private boolean needsRender = true;

    private Interpolator bounceInterpolator;
    private Bitmap backdropBitmap;

    CloseTargetView(Context context, ClearablePoster clearablePoster) {
        super(context, clearablePoster);

        final int shadowRadius = (int) CommonUtils.convertDpToPx(SHADOW_DP, this.context);
        final int strokeWidth = (int) CommonUtils.convertDpToPx(STROKE_DP, this.context);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0xFF000000);
        shadowPaint.setStrokeWidth(strokeWidth);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setShadowLayer(shadowRadius, 0, 0, 0x22000000);
        shadowPaint.setAlpha(80);

        backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(0xFFFFFFFF);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStyle(Paint.Style.STROKE);

        closeAnimator = animators.get(PropertyIds.SCALE_X);
        bounceInterpolator = new InterpolatorBuilder().setFactor(1.3f).build(1.9f);
        animators.get(PropertyIds.Y).stop().setInterpolator(bounceInterpolator);
        closeAnimator.stop().setInterpolator(bounceInterpolator);
    }

    /**
     * The frame is three base sizes times the scale on each side: baseSize 60 at scale 1.2 gives
     * 216 px, leaving room for a ring of radius 72 plus its shadow. The close icon is regenerated
     * at baseSize square, and both bitmaps are recycled and replaced.
     */
    synchronized void setBaseSize(float size) {
        log("<11>" + size + "<12>");
        baseSize = size;
        this.width = this.height = (int) (baseSize * 3 * scale);
        this.x = (int) (screenWidth / 2.0f - this.width / 2);
        if (closeIcon != null) closeIcon.recycle();
        closeIcon = CommonUtils.convertPictureToBitmap(
                IconFactory.createCloseIcon((int) baseSize, (int) baseSize,
                        0xFFFFFFFF, CommonUtils.convertDpToPx(3f, context)));
        if (frameBitmap != null) frameBitmap.recycle();
        frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frameBitmap);
        markNeedsLayout(PropertyIds.NONE);
    }


    /**
     * Expresses a pixel size as a scale relative to baseSize: baseSize 60 and size 90 give 90 / 60
     * * 1.2 = 1.8, the target for the next expand. It expects setBaseSize to have run; with
     * baseSize 0 the float division gives an infinite or NaN scale.
     */
    synchronized void setScaleFromSize(int size) {
        scale = size / baseSize * DEFAULT_SCALE;
        this.x = (int) (screenWidth / 2.0f - this.width / 2);
        markNeedsLayout(PropertyIds.NONE);
    }

    synchronized float getSize() {
        return baseSize;
    }


    @Override
    void drawContent(Canvas canvas) {
        // Rebuilds while the scale tween runs, when the scale moved since the last render, and
        // after a backdrop change.
        if (closeAnimator.started || lastProgress != scaleX || needsRender) {
            frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            frameCanvas.save();
            drawCloseButton(frameCanvas);
            frameCanvas.restore();
            lastProgress = scaleX;
        }
        // The frame is drawn with its top-left at (x, y).
        canvas.translate(x, y);
        canvas.drawBitmap(frameBitmap, 0, 0, null);
    }

    /**
     * Draws the backdrop at the frame origin, then the black shadow disc and white ring with
     * radius scaleX times baseSize about the centre, then the icon centred on them.
     */
    synchronized void drawCloseButton(Canvas canvas) {
        if (backdropBitmap != null) {
            canvas.drawBitmap(backdropBitmap, 0, 0, backdropPaint);
        }
        canvas.translate(width / 2, height / 2);
        canvas.drawCircle(0, 0, scaleX * baseSize, shadowPaint);
        canvas.drawCircle(0, 0, scaleX * baseSize, ringPaint);
        canvas.translate(-baseSize / 2, -baseSize / 2);
        canvas.drawBitmap(closeIcon, 0, 0, null);
        needsRender = false;
    }

    /**
     * Eases the ring to 0.8 of baseSize over 500 ms, or sets it at once.
     */
    synchronized void shrink(boolean animate) {
        if (animate) {
            closeAnimator.stop().setTo(SHRINK_SCALE).startWithListener(500, null);
        } else {
            setScaleX(SHRINK_SCALE);
        }
    }

    synchronized void expand(boolean animate) {
        if (animate) {
            closeAnimator.stop().setTo(scale).startWithListener(400, null);
        } else {
            setScaleX(scale);
        }
    }

    /**
     * Slides the target down to screenHeight over 800 ms; only when that finishes is the backdrop
     * recycled and the caller's toggle enabled, so the backdrop stays visible during the slide.
     */
    synchronized void hideWithCallback(final ThrottledToggle doneToggle) {
        this.x = (int) (screenWidth / 2.0f - this.width / 2);
        animators.get(PropertyIds.Y).stop().pause().setFrom(y).setTo(screenHeight).startWithListener(800, new ThrottledToggle(handler) {
            @Override
            void onDone(boolean enabled) {
                releaseBackdrop();
                if (doneToggle != null) doneToggle.setEnabled(true);
            }
        });
        expanded = false;
    }

    /**
     * Pins alpha at 255 and ties the caller's toggle to that 350 ms run, then slides the target so
     * its centre sits at 85% of the screen height: with screenHeight 2000 and height 216 the top
     * lands at 1592.
     */
    synchronized void showWithCallback(ThrottledToggle doneToggle) {
        releaseBackdrop();
        animators.get(PropertyIds.ALPHA).stop().setCurrent(255.0f).setTo(255.0f).pause().restart(350, doneToggle);
        animators.get(PropertyIds.Y).stop().pause().setFrom(y).setTo(screenHeight * CLOSE_OFFSET_FACTOR - this.height / 2).startWithDelay(600, 150, null);
        expanded = true;
    }

    /**
     * Hands the caller a fresh frame-sized bitmap to draw into; drawCloseButton paints it under
     * the ring.
     */
    synchronized Bitmap createBackdrop() {
        if (backdropBitmap != null) {
            releaseBackdrop();
        }
        backdropBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        needsRender = true;
        return backdropBitmap;
    }

    /**
     * Recycling happens once; afterwards both the cached frame and the host are marked for redraw.
     */
    private synchronized void releaseBackdrop() {
        if (backdropBitmap != null && !backdropBitmap.isRecycled()) {
            backdropBitmap.recycle();
            backdropBitmap = null;
            needsRender = true;
            redrawNeeded = true;
        }
    }

    @Override
    synchronized void onResize(int newWidth, int newHeight) {
        super.onResize(newWidth, newHeight);
        this.x = (int) (screenWidth / 2.0f - this.width / 2);
        Tween animator = animators.get(PropertyIds.Y);
        // During a running slide only the target is updated, so a screen change does not jump the
        // position mid-animation; a hiding slide keeps heading off-screen.
        if (animator.started) {
            animator.setTo(expanded ? screenHeight * CLOSE_OFFSET_FACTOR - this.height / 2 : screenHeight);
        } else {
            if (expanded) setLayerY((int) (screenHeight * CLOSE_OFFSET_FACTOR - this.height / 2));
            else setLayerY(screenHeight);
        }
    }

    @Override
    void log(String string) {
        CommonUtils.logDebugTagged("<13>", string);
    }
}
