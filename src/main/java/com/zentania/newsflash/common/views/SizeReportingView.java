/*
 * An invisible view that watches its own laid-out size and passes it on in two ways. It posts each
 * size change to an optional listener. It also copies the new width and height into the layout
 * params of an optional second view and asks that view to lay itself out again. Both targets are
 * read only inside onSizeChanged, so a target set after a layout pass sees only later changes. The
 * view draws nothing.
 */
package com.zentania.newsflash.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SizeReportingView extends View {

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

    private OnSizeChangedListener sizeChangedListener;
    private View autoResizeView;
    private int width;
    private int height;


    public SizeReportingView(Context context) {
        super(context);
    }

    public SizeReportingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeReportingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SizeReportingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public void setOnSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }


    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // Post reporting the size change on the listener instead of doing it immediately
        if (sizeChangedListener != null) {
            // Posting runs the listener after the current layout pass, so a listener that changes
            // views or requests layout does so outside the pass that reported the size.
            post(new Runnable() {
                @Override
                public void run() {
                    sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
                }
            });
        }

        // Resize autoResizeView, if set
        if (autoResizeView != null) {
            ViewGroup.LayoutParams lp = autoResizeView.getLayoutParams();
            // Params are compared first so a target that already matches is left alone; e.g. a
            // target at 300x200 gets no requestLayout when this view reports 300x200.
            if (lp.width != w || lp.height != h) {
                lp.height = h;
                lp.width = w;
                autoResizeView.requestLayout();
            }
        }
    }

    public void setViewToAutoResize(View autoResizeView) {
        this.autoResizeView = autoResizeView;
    }

    @Override
    public void draw(Canvas canvas) {
        // Avoid drawing anything as this view has no visual representation
        return;
    }


}
