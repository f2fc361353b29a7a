/*
 * Draws a two-state switch and toggles it on click. The padded area is a light grey track, and the
 * thumb fills its left half when off (grey) or its right half when on (blue), with an "OFF" or
 * "ON" label centred on it. The view registers itself as its own click listener, so every click
 * flips the state, redraws and then passes the click to the listener set through
 * setOnClickListener. setSwitch changes the state without any callback.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A simple ON/OFF switch.
 */
class BaseSwitchButton extends View implements View.OnClickListener {
    private static final String ON_LABEL = "ON";
    private static final String OFF_LABEL = "OFF";
    private OnClickListener clickListener;
    private RectF trackRect, thumbRect;
    private Rect textBounds;
    private Paint thumbPaint;
    private TextPaint textPaint;
    private boolean switchedOn = false;
    private float thickness = 2.0f;

    BaseSwitchButton(Context context) {
        super(context);
        initPaints(context);
    }

    BaseSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    BaseSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void initPaints(Context context) {
        trackRect = new RectF();
        thumbRect = new RectF();
        textBounds = new Rect();
        // Converts the 2 dp default to pixels. This runs once per instance because each
        // constructor calls this method once.
        thickness = CommonUtils.convertDpToPx(thickness, context);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        // The view handles its own clicks. The public setOnClickListener is overridden to only
        // store the caller's listener, so the toggle cannot be replaced.
        super.setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        trackRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.clipRect(trackRect);
        canvas.drawColor(0xffdadada);
        // Three gaps (left edge, between the halves, right edge) are removed and the rest is split
        // in two. For example, width 100 and thickness 4 give (100 - 12) / 2 = 44.
        float thumbWidth = (trackRect.width() - (thickness * 3)) / 2.0f;
        float thumbHeight = trackRect.height() - (2 * thickness);
        canvas.save();
        if (switchedOn) {
            // Shifts by one thumb width plus one gap. Because thumbRect.left adds another gap, the
            // thumb spans 52..96 in the example above, which leaves a 4 px gap on the right, the
            // same as on the left.
            canvas.translate(trackRect.left + thickness + thumbWidth, trackRect.top);
            // blue color.
            thumbPaint.setColor(0xff33b5e5);
        } else {
            canvas.translate(trackRect.left, trackRect.top);
            // grey color.
            thumbPaint.setColor(0xff828282);
        }
        thumbRect.left = thickness;
        thumbRect.top = thickness;
        thumbRect.right = thickness + thumbWidth;
        thumbRect.bottom = trackRect.height() - thickness;
        canvas.drawRect(thumbRect, thumbPaint);
        // Moves the origin to the thumb's top-left corner. With the CENTER text alignment, x =
        // thumbWidth / 2 then centres the label horizontally.
        canvas.translate(thickness, thickness);
        String label = switchedOn ? ON_LABEL : OFF_LABEL;
        textPaint.setTextSize(thumbRect.height() * 0.6f);
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        // Puts the baseline so the text bounds sit vertically centred in the thumb. For example,
        // thumbHeight 40, bounds height 18 and bounds bottom 0 give a baseline at 29.
        float labelY = ((thumbHeight + textBounds.height()) / 2.0f) - textBounds.bottom;
        thumbPaint.setColor(0xffffffff);
        canvas.drawText(label, thumbWidth / 2.0f, labelY, textPaint);
        canvas.restore();
    }

    @Override
    public void onClick(View view) {
        // The state flips before the external listener runs, so isSwitchedOn() inside that
        // listener already returns the new value.
        this.switchedOn = !this.switchedOn;
        invalidate();
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Does not call super, so the internal toggle in onClick keeps working. Passing null only
        // stops the forwarding.
        clickListener = l;
    }

    /**
     * @param on the new switch state
     */
    void setSwitch(boolean on) {
        // Unlike a click, this does not call the stored listener. Code that restores a saved state
        // therefore does not trigger the side effects of a click.
        switchedOn = on;
        invalidate();
    }

    boolean isSwitchedOn() {
        return switchedOn;
    }
}
