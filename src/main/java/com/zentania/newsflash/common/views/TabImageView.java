/*
 * A tab icon that draws its image dimmed unless it is selected or pressed, and enlarged while
 * pressed. It can also show a red circular badge with text in its top-left corner. init turns the
 * dp badge radius into pixels and sizes the paints from it. setBadgeText stores and measures the
 * text, and drawableStateChanged caches the selected and pressed flags. draw layers these: the
 * scaled and dimmed image comes first, then the badge on top, neither scaled nor dimmed.
 */
package com.zentania.newsflash.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zentania.newsflash.common.Utils;

public class TabImageView extends ImageView {

    /**
     * Starts as dp and is overwritten with pixels in init, so after construction it holds pixels.
     */
    private int badgeRadius = 6;    // Default badge radius (dp)

    private Paint circlePaint;
    private TextPaint textPaint;
    private Rect textBounds;
    private float borderWidth;

    private String badgeText = "";
    private boolean selected;
    private boolean pressed;


    public TabImageView(Context context) {
        super(context);
        init(context);
    }

    public TabImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public TabImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    private void init(Context context) {

        // Convert dpi to pixels
        badgeRadius = (int) Utils.convertDpToPx(badgeRadius, context);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.RED);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        // Text size is 72% of the badge diameter; e.g. a 12 px radius gives a 24 px diameter and a
        // text size of 17.28 px.
        textPaint.setTextSize(badgeRadius * 2 * 0.72f);

        textBounds = new Rect();

        borderWidth = Utils.convertDpToPx(1.0f, context);
    }


    public void setBadgeText(String badgeText) {
        // A null argument is stored as an empty string, so draw's length check never meets null;
        // text equal to the current value skips the repaint and remeasure.
        if (!TextUtils.equals(this.badgeText, badgeText)) {
            this.badgeText = badgeText == null ? "" : badgeText;
            this.invalidate();
            // Measuring once here lets draw center the text vertically without measuring on every
            // frame.
            textPaint.getTextBounds(this.badgeText, 0, this.badgeText.length(), textBounds);
        }
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] drawableState = getDrawableState();

        boolean newSelected = false;
        boolean newPressed = false;
        for (int state : drawableState) {
            if (state == android.R.attr.state_selected) {
                newSelected = true;
            } else if (state == android.R.attr.state_pressed) {
                this.invalidate();
                newPressed = true;
            }
        }

        // A repaint is needed when either flag flips, since both affect opacity or scale.
        boolean shouldInvalidate = (newSelected != selected) || (newPressed != pressed);
        selected = newSelected;
        pressed = newPressed;

        if (shouldInvalidate)
            this.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        if (pressed) {
            // If pressed, make the image bigger
            canvas.scale(1.2f, 1.2f, canvas.getWidth() / 2, canvas.getHeight() / 2);
        }

        // If not selected and not pressed, draw the image at 51% opacity
        if (!selected && !this.isPressed()) {
            // The layer blends everything drawn into it at alpha 130 of 255 (255 × 0.51 = 130.05,
            // truncated by the int cast).
            canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int) (255 * 0.51f), Canvas.ALL_SAVE_FLAG);
        }

        super.draw(canvas);

        if (!selected && !this.isPressed()) {
            canvas.restore();  // Restores opacity
        }

        // The badge is drawn after this restore, so it is neither scaled nor dimmed.
        canvas.restore();  // Restores scale

        if (badgeText.length() > 0) {
            // Centering the circle at (r, r) makes the badge touch the top and left edges of the
            // view.
            float x = badgeRadius;
            float y = badgeRadius;

            // Draw external 'border'
            canvas.drawCircle(x, y, badgeRadius, circlePaint);
            // Background color
            circlePaint.setColor(Utils.setColorAlpha(Color.RED, circlePaint.getAlpha()));


            // Draw text
            if (badgeText != null && badgeText.length() > 0) {
                // Moving the baseline down by half the measured text height roughly centers the
                // text on the circle; e.g. r = 12 and a text height of 12 put the baseline at y =
                // 18.
                y += textBounds.height() / 2;
                // x is shifted left by half of the 1 dp border width computed in init.
                canvas.drawText(badgeText, x - borderWidth / 2, y, textPaint);
            }
        }
    }
}
