/*
 * Image view that reports each size change to one listener on a later pass of the message queue,
 * and can paint a darkening gradient over its top edge, its bottom edge or both. The gradient
 * paint is built lazily by either enable call and shared by both edges. The bottom shadow reuses
 * the top one by rotating the canvas half a turn around its centre, so the same gradient fades
 * upward from the bottom edge. Shadows are drawn after the image, so they lie on top of it.
 */
package com.zentania.newsflash.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zentania.sdk.WUtils;

/**
 * The {@link ExtendedImageView} is a normal {@link ImageView} with added width and height change listener.
 */
public class ExtendedImageView extends ImageView {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public ExtendedImageView(Context context) {
        super(context);
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExtendedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only one listener is held; setting another replaces it, and null stops the callbacks.
     */
    private OnSizeChangedListener sizeChangedListener;

    public void setOnSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener runs from a posted Runnable, so it is called after the current layout pass
        // finishes, with the four sizes captured at the time of the change.
        if (sizeChangedListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The listener may have been cleared since the size change was posted.
                    if (sizeChangedListener != null)
                        sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
                }
            });
        }
    }

    private Paint shadowPaint;
    private int shadowHeight;

    /**
     * Called by both enable methods, even when disabling, so the paint exists whenever a shadow
     * flag is true; draw relies on that.
     */
    private void createShadowPaintIfNeeded() {
        if (shadowPaint == null) {
            // Fixed at 30 dp converted to pixels on first use; later calls keep the same height.
            shadowHeight = (int) WUtils.convertDpToPx(30f, getContext());
            // Vertical gradient from translucent black at y = 0 to transparent at shadowHeight;
            // CLAMP keeps the end colours beyond that range, though only that band is ever filled.
            LinearGradient shadowGradient = new LinearGradient(0, 0, 0, shadowHeight, 0x77000000, 0x00000000, Shader.TileMode.CLAMP);
            shadowPaint = new Paint();
            shadowPaint.setShader(shadowGradient);
        }
    }

    private boolean topShadowEnabled;

    public void enableTopShadow(boolean enabled) {
        topShadowEnabled = enabled;
        createShadowPaintIfNeeded();
    }

    private boolean bottomShadowEnabled;

    public void enableBottomShadow(boolean enabled) {
        bottomShadowEnabled = enabled;
        createShadowPaintIfNeeded();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (topShadowEnabled) {
            canvas.drawRect(0, 0, canvas.getWidth(), shadowHeight, shadowPaint);
        }

        if (bottomShadowEnabled) {
            canvas.save();
            // Rotating 180 degrees around the centre maps the band at the top to the bottom edge,
            // mirrored, so the dark side touches the bottom. The save and restore keep the
            // rotation from leaking into later drawing.
            canvas.rotate(180, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.drawRect(0, 0, canvas.getWidth(), shadowHeight, shadowPaint);
            canvas.restore();
        }
    }
}
