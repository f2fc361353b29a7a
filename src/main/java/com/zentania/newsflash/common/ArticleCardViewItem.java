/*
 * Card view that can draw an unread marker in its top-right corner and forwards its pressed state
 * to whichever clickable child was under the finger. After inflation, its clickable descendants
 * lose their own click handling, so touches go to the card. On each ACTION_DOWN the card records
 * the child whose hit rect contains the point, and dispatchSetPressed then highlights only that
 * child. Click handlers can call getPressedChild to learn which part of the card was tapped.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.zentania.celebs.R;

import java.util.ArrayList;

public class ArticleCardViewItem extends CardView {

    private int markerSize, markerTopOffset, markerBorderWidth, markerColor;
    ArrayList<View> clickableChildren;
    View pressedChild;
    private boolean markerShown;
    private Paint paint;
    private int viewWidth, viewHeight;

    public ArticleCardViewItem(Context context) {
        super(context);
        init(context);
    }

    public ArticleCardViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArticleCardViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerSize = (int) Utils.convertDpToPx(36, context);
        markerBorderWidth = (int) Utils.convertDpToPx(3, context);
        markerTopOffset = (int) Utils.convertDpToPx(1, context);
        markerColor = context.getResources().getColor(R.color.card_unreadMarker);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            setPreventCornerOverlap(true);
            setUseCompatPadding(true);
            setClipToOutline(false);
            setClipToPadding(false);
        }
        setCardElevation(getCardElevation());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initClickableChildren();
    }

    /**
     * Children are made non-clickable so the card handles every tap itself; this list is filled
     * only here, so the touch and press methods rely on the card having been inflated from a
     * layout.
     */
    private void initClickableChildren(){
        clickableChildren = Utils.getAllClickableChildren(this);
        if (!clickableChildren.isEmpty()) {
            for (View view : clickableChildren) {
                view.setClickable(false);
                view.setLongClickable(false);
            }
        }
    }

    public void showMarker(boolean show) {
        markerShown = show;
        invalidate();
    }

    public boolean isMarkerShown() {
        return markerShown;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is cached for draw, which places the marker at the right edge.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The square marker is rotated 45° about its own center, which is placed at (viewWidth,
        // markerTopOffset), and the clip keeps only the triangle inside the card. A light gray
        // square is drawn first and the colored square, smaller by markerBorderWidth, is drawn on
        // top, so a gray strip shows as its border.
        if (markerShown) {
            canvas.clipRect(0, markerTopOffset, viewWidth, viewHeight);
            canvas.translate(viewWidth - markerSize / 2, -markerSize / 2 + markerTopOffset);
            canvas.rotate(45f, markerSize / 2, markerSize / 2);
            paint.setColor(0xffeeeeee);
            canvas.drawRect(new Rect(0, 0, markerSize, markerSize), paint);
            paint.setColor(markerColor);
            canvas.drawRect(new Rect(0, 0, markerSize - markerBorderWidth, markerSize - markerBorderWidth), paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean res = super.dispatchTouchEvent(ev);

        Rect hitRect = new Rect();

        // Only a new press picks the child. If hit rects overlap, the last matching child in the
        // list wins, and a press outside all of them leaves pressedChild null.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pressedChild = null;
            for (View child : clickableChildren) {
                child.getHitRect(hitRect);
                if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                    pressedChild = child;
                }
            }
        }

        return res;
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // With no clickable children, the card shows the normal pressed state itself; otherwise
        // only the recorded child is pressed and the card's children get nothing.
        if (clickableChildren.isEmpty()) {
            super.dispatchSetPressed(pressed);
        } else {
            if (pressedChild != null) {
                pressedChild.setPressed(pressed);
            }
        }
    }

    public View getPressedChild() {
        return pressedChild;
    }

}
