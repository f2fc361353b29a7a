/*
 * Measures an image view so that, when bounds adjustment is on, one side comes from the measure
 * spec and the other follows the drawable's aspect ratio. onMeasure fixes the height only when
 * height is EXACTLY and width is not, and fixes the width otherwise. hasScrollingParent then
 * decides whether the derived side may exceed the spec size.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that accounts for partial and complete scrolling parents.
 */

class AspectImageView extends ImageView {
    /**
     * Copy of the flag given to setAdjustViewBounds, read by onMeasure; it starts false, so
     * default measuring runs until the setter is called.
     */
    boolean adjustBounds;

    public AspectImageView(Context context) {
        super(context);
    }

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustBounds) {
        this.adjustBounds = adjustBounds;
        super.setAdjustViewBounds(adjustBounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustBounds) {
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();

            // Get view dimensions
            int hSize = MeasureSpec.getSize(heightMeasureSpec);
            int wSize = MeasureSpec.getSize(widthMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            int wMode = MeasureSpec.getMode(widthMeasureSpec);

            // Use height as concrete dimension
            if (hMode == MeasureSpec.EXACTLY && wMode != MeasureSpec.EXACTLY) {
                // Example: height spec 300 EXACTLY, drawable 400x200, so nw = 300*400/200 = 600;
                // inside a scrolling parent the view measures 600x300, otherwise the width is cut
                // to the width spec size.
                int nw = hSize * dw / dh;
                if (hasScrollingParent()) {
                    setMeasuredDimension(nw, hSize);
                } else {
                    setMeasuredDimension(Math.min(nw, wSize), Math.min(hSize, hSize));
                }
                // Use width as concrete dimension
            } else {
                // Example: width spec 500, drawable 400x200, so nh = 500*200/400 = 250, clamped to
                // the height spec size only outside a scrolling parent.
                int nh = wSize * dh / dw;
                if (hasScrollingParent()) {
                    setMeasuredDimension(wSize, nh);
                } else {
                    setMeasuredDimension(Math.min(wSize, wSize), Math.min(nh, hSize));
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private boolean hasScrollingParent() {
        // Always do the simple check if API version not supported
        if (Build.VERSION.SDK_INT < 14) {
            // shouldDelayChildPressedState needs API 14, so below it every view counts as
            // scrolling and nothing is clamped.
            return true;
        }

        // Check if the view really has a scrolling parent
        ViewParent parent = getParent();
        // The first ViewGroup ancestor that delays its children's pressed state counts as
        // scrolling; the walk stops at the first parent that is not a ViewGroup.
        while (parent != null && parent instanceof ViewGroup) {
            // Found a scrolling parent!
            if (((ViewGroup) parent).shouldDelayChildPressedState()) {
                return true;
            }

            // Keep checking up the view hierarchy for a scrolling parent
            parent = parent.getParent();
        }

        return false;
    }

}
