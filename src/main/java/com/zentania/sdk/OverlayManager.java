package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

abstract class OverlayManager {

    // Time until the layout window gets collapsed
    static final int HIDE_DELAY_MS = 1000;

    // Retained services
    final ArrayList<FloatingWidget> layers = new ArrayList<FloatingWidget>();
    FloatingWidget[] layerArray;

    // Window management
    private WindowManager windowManager;
    private View rootView;
    private WindowManager.LayoutParams layoutParams;

    // Context
    protected Context context;
    ClearablePoster taskQueue;

    ResultCallback callback;
    private int height;

    OverlayManager(Context context, WindowManager windowManager, ResultCallback resultHandler) {
        this.context = context;
        this.windowManager = windowManager;
        this.taskQueue = ClearablePoster.newMainThreadInstance();
        callback = resultHandler;
        // A snapshot array is used for iteration and rebuilt on every addLayer. Loops read the
        // snapshot under the layers lock.
        layerArray = layers.toArray(new FloatingWidget[layers.size()]);
    }

    /**
     * Attaches the given layout view to the Window Manager as a 1x1 window
     */
    void attach(View view) {
        rootView = view;
        rootView.setFocusableInTouchMode(false);
        rootView.setFocusable(false);

        // Hardware layer on API 11 and above
        if (Build.VERSION.SDK_INT >= 11) {
            rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Parameters for the layout window
        layoutParams = new WindowManager.LayoutParams(
                1, 1,
                CommonUtils.getOverlayWindowType(context),
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

        // Keep the input method from interacting with this window when required
        if (CommonUtils.supportsApi15() && !CommonUtils.isInteractive(context)) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }

        // Register the layer view
        rootView.setLayoutParams(layoutParams);
        windowManager.addView(rootView, layoutParams);
    }

    /**
     * Marks all the layers for redraw without refreshing the display. A rendering loop
     * must be running to carry out this operation.
     */
    void invalidateLayers() {
        if (layers != null) {
            synchronized (layers) {
                for (FloatingWidget layer : layerArray) {
                    layer.setRedrawNeeded(true);
                }
            }
        }
    }

    void addLayer(FloatingWidget layer) {
        synchronized (layers) {
            layers.add(layer);
            layerArray = layers.toArray(new FloatingWidget[layers.size()]);
        }
    }

    /**
     * Passes the layer a valid point of reference for relative positioning
     * @param width layer bounding width, in pixels
     * @param newHeight layer bounding height, in pixels
     */
    void resize(int width, int newHeight) {
        height = newHeight;
        notifyResize(width, height);
        // A collapsed window keeps its 1x1 size; the new height is stored and applied on the next
        // expand.
        if (isExpanded()) {
            layoutParams.height = height;
            updateLayoutParams();
        }
    }

    void notifyResize(int width, int height) {
        synchronized (layers) {
            for (FloatingWidget layer : layerArray) {
                layer.onResize(width, height);
            }
        }
    }

    /**
     * Checks whether the window needs to stay expanded
     * @return true if any layer reports a visibility of 0
     */
    boolean hasVisibleLayer() {
        boolean needsToRemainActive = false;
        synchronized (layers) {
            for (FloatingWidget layer : layerArray) {
                // A visibility of 0 (View.VISIBLE) counts as needing the window. One such layer is
                // enough to keep it expanded.
                needsToRemainActive |= layer.getVisibility() == View.VISIBLE;
            }
        }
        return needsToRemainActive;
    }

    /**
     * Ticks the layers, preparing for a smooth draw loop
     * @return true if there is still work to do
     */
    boolean updateLayers() {
        boolean needsToDraw = false;
        synchronized (layers) {
            for (FloatingWidget layer : layerArray) {
                // Every layer is updated, even after one already needs drawing, so none misses a
                // tick.
                needsToDraw |= layer.refresh(true);
            }
        }
        return needsToDraw;
    }

    void drawLayers(Canvas canvas) {
       synchronized (layers) {
           for (FloatingWidget layer : layerArray) {
               layer.draw(canvas);
           }
       }
    }

    /**
     * Destroys all the layers, finishes the queue, and removes the view from the window
     * manager. The object is unusable after this method completes.
     */
    void destroy() {
        if (taskQueue != null) {
            taskQueue.finish();
        }
        synchronized (layers) {
            for (FloatingWidget layer : layerArray) {
                layer.setDestroyed(true);
                layer.reset();
            }
            layers.clear();
        }
        // Removed only while attached; the view must have been attached, since rootView is read
        // without a null check.
        if (rootView.getParent() != null) {
            windowManager.removeViewImmediate(rootView);
        }
        windowManager = null;
        callback = null;
    }

    /**
     * Retrieves the view that the layers are drawn into
     * @return this object's backing view
     */
    View getView() {
        return rootView;
    }

    boolean isExpanded() {
        // Any dimension other than 1 counts as expanded; MATCH_PARENT width is -1.
        return layoutParams.width != 1 && layoutParams.height != 1;
    }

    /**
     * Removes any waiting task that was going to collapse the window. Does not shrink
     * the window at any point.
     */
    void cancelPendingHide() {
        // The tag matches the one used by scheduleCollapse, so only pending collapses are removed.
        taskQueue.removeAllPostsFromQueue("ssacv");
    }

    /**
     * Forces the view to full width and the known height, cancelling any pending operation to hide it.
     * Layout messages are spared if the window is already expanded.
     */
    void expand() {
        cancelPendingHide();
        if (!isExpanded()) {
            log("<407>");
            // Uses the height from the last resize; before any resize this is 0.
            layoutParams.height = height;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    /**
     * Shrinks the layout window to a single pixel.
     */
    private void collapse() {
        log("<408>");
        layoutParams.width = 1;
        layoutParams.height = 1;
        updateLayoutParams();
    }

    /**
     * Schedules the window to collapse, unless one of the layers is visible by then.
     */
    private void scheduleCollapse() {
        log("<409>");

        // Wait some minimal amount of time before attempting to hide
        taskQueue.postOnce(new Runnable() {
            @Override
            public void run() {

                // Conditionally shrink the layout window
                if (!hasVisibleLayer()) {
                    collapse();
                }

            }
        }, HIDE_DELAY_MS, "ssacv");
    }

    /**
     * Refreshes the state of this layout, expanding or collapsing if necessary
     */
    void refresh() {
        if (hasVisibleLayer()) {
            expand();
        } else {
            scheduleCollapse();
        }
    }

    /**
     * Posts a runnable to the queue that updates this view's layout params
     */
    private void updateLayoutParams() {
        // Keyed on layoutParams so only one pending update is queued. It reads the params as they
        // are when it runs.
        taskQueue.postOnce(new Runnable() {
            @Override
            public void run() {
                // Guards against running after destroy has cleared windowManager.
                if (windowManager != null && layoutParams != null) {
                    windowManager.updateViewLayout(getView(), layoutParams);
                }
            }
        }, layoutParams);
    }

    /**
     * Enables or disables the layout from receiving touch events
     * @param enable true to allow the view to be clickable
     */
    void setTouchable(boolean enable) {
        if (enable) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        updateLayoutParams();
    }

    void enableFocus() {
        if (layoutParams != null) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    void disableFocus() {
        if (layoutParams != null) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    void log(String text) {
        CommonUtils.logDebugTagged("<410>", text);
    }

    interface ResultCallback {
        void onResult(boolean visible);
    }

}
