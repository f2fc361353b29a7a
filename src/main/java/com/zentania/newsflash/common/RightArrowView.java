/*
 * Draws a gray chevron that points right, made of two rounded bars joined at a tip to the right of
 * the view's center.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RightArrowView extends View {
    public RightArrowView(Context context) {
        super(context);
        init();
    }

    public RightArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RightArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.save();
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // For a width of 80, arrowDepth is 10 and sideHeight is 40. The bar rectangle then spans
        // from (-5,-5) to (45,5): it is 40 long plus rounded ends and 10 thick, and it starts at
        // the origin.
        float arrowDepth = (float)viewWidth/8;
        int sideHeight = viewWidth/2;

        RectF arrow = new RectF();
        arrow.left = arrowDepth/-2;
        arrow.top = arrowDepth/-2;
        arrow.right = sideHeight + arrowDepth/2;
        arrow.bottom = arrowDepth/2;

        // This moves the origin to the center and then half a side length further right, which is
        // 20 px for a width of 80. That point becomes the chevron's tip.
        canvas.translate(viewWidth / 2, viewHeight / 2);
        canvas.translate(sideHeight / 2, 0);
        paint.setColor(0xFFBBBBBB);

        // Rotating by -125° points the first bar up and to the left of the tip. The following
        // +250° gives a net +125°, which mirrors the second bar down and to the left.
        canvas.rotate(-125);
        canvas.drawRoundRect(arrow, arrowDepth/2, arrowDepth, paint);
        canvas.rotate(250);
        canvas.drawRoundRect(arrow, arrowDepth/2, arrowDepth, paint);
        // Restoring the state matches the earlier save, so the translations and rotations do not
        // affect later drawing on this canvas.
        canvas.restore();
    }
}
