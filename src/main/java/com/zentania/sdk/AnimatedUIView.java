/*
 * Keeps a translucent overlay view attached through the window manager and runs a per-frame loop
 * that animates and draws the manager's layers into it. When the view gets a width above 1 pixel,
 * it passes the size to the layers and starts a FrameTicker. Each tick asks the layers to update,
 * invalidates the view when anything changed, and posts itself again while the view has a size.
 * The needsDraw flag is shared by the tick, the invalidate overrides and draw, so a frame is
 * painted only after something has asked for it.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

class AnimatedUIView extends OverlayManager {

    /**
     * Set by invalidateLayers or by a tick whose update reported work, and cleared only after draw
     * has rendered the layers.
     */
    private boolean needsDraw;
    /**
     * Kept false while the window is at its collapsed 1-pixel width, which stops the ticker from
     * posting itself again.
     */
    private boolean hasSize;
    private FrameTicker frameTicker;
    private View canvasView;

    AnimatedUIView(Context context, WindowManager windowManager, ResultCallback resultHandler) {
        super(context, windowManager, resultHandler);
        frameTicker = new FrameTicker();
        canvasView = new View(context) {

            @Override
            public void invalidate(int l, int t, int r, int b) {
                // Every invalidate marks the layers for redraw and forces the next draw to render
                // them.
                invalidateLayers();
                super.invalidate(l, t, r, b);
            }

            @Override
            public void invalidate() {
                invalidateLayers();
                super.invalidate();
            }

            @Override
            public void invalidate(Rect dirty) {
                invalidateLayers();
                super.invalidate(dirty);
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                log("<411>" + w + "<31>" + h + "<12>");
                // A width of 1 means the collapsed window from attach: 1080 starts the loop, 1
                // stops it.
                if (w > 1) {
                    notifyResize(w, h);
                    hasSize = true;
                    scheduleFrame();
                } else {
                    hasSize = false;
                }
            }

            @Override
            public void draw(Canvas canvas) {
                // Skipping super.draw means the layers are the only content painted.
                if (needsDraw) {
                    drawLayers(canvas);
                    needsDraw = false;
                }
            }

        };
        attach(canvasView);
        // Without this, the view system can skip draw and the layers would never render.
        canvasView.setWillNotDraw(false);

        log("<412>");
    }

    @Override
    void invalidateLayers() {
        super.invalidateLayers();
        needsDraw = true;
    }

    void scheduleFrame() {
        // postOnAnimation needs API 16, and post is the fallback below that.
        if (Build.VERSION.SDK_INT >= 16) {
            canvasView.postOnAnimation(frameTicker);
        } else {
            canvasView.post(frameTicker);
        }
    }

    @Override
    void destroy() {
        // Remove the ticker
        if (canvasView != null) {
            if (frameTicker != null) {
                // This stops a queued tick from reaching canvasView once it is set to null.
                canvasView.removeCallbacks(frameTicker);
            }
            canvasView = null;
        }
        super.destroy();
    }

    @Override
    void log(String msg) {
        CommonUtils.logDebugTagged("<413>", msg);
    }

    static void logStatic(String msg) {
        CommonUtils.logMessage("<413>", msg);
    }

    @Override
    public String toString() {
        return "AnimatedUIView";
    }

    class FrameTicker implements Runnable {

        @Override
        public void run() {

            // Flag drawing if changes are applied
            needsDraw |= updateLayers();

            // Render if needed
            if (needsDraw) {
                // This goes through the invalidate override, which marks every layer for redraw.
                canvasView.invalidate();
            }

            // Keep going
            if (hasSize) {
                // Once size is lost the loop ends, and only onSizeChanged restarts it.
                scheduleFrame();
            }
        }
    }

}
