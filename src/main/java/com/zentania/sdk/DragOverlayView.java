/*
 * Runs a window-level view that takes the touches for a separate ChatHeadView, the positioner. A
 * down makes the positioner's own layer visible, moves past the slop drag it, a fling hands it a
 * velocity, and a release either settles it and refits this window over it or reports a click.
 * Content, positioner, layout params and screen size come from setters and are used without null
 * checks, so they must be set before any touch or layout call. Visibility and window updates are
 * posted through a ClearablePoster. While shown is false, draw() paints the positioner's snapshot.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

class DragOverlayView extends View implements View.OnTouchListener {

    private static final boolean DEBUG = false;

    /**
     * placeAtEdge only tests for DIRECTION_BACKWARD, which gives x 0; any other value gives
     * screenWidth. getSnapDirection returns one of these two values.
     */
    static final int DIRECTION_BACKWARD = -1;
    static final int DIRECTION_FORWARD = 1;

    /**
     * Fired from onTouch, finishDrag and onAttachedToWindow. On a release onDragEnd comes before
     * onClick, and on a cancel onCancel comes before onDragFinished(true).
     */
    interface DragCallbacks {

        void onDragEnd();

        void onDragFinished(boolean cancelled);

        void onTouchStart();

        void onClick();

        void onCancel();

        void onDragStart();

        void onAttached();

    }

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int screenHeight;
    private OverlayManager content;
    /**
     * True while the positioner's own layer is set visible. hide() and redraw() set it and show()
     * clears it, and draw() paints the snapshot only while it is false.
     */
    private boolean shown;
    private ChatHeadView positioner;
    /**
     * Set only when content is a ManagedContent, so that the next draw() applies the layer
     * visibility and layout params. draw() clears it once updateLayoutParams succeeds.
     */
    private boolean pendingRedraw;
    private boolean invalidateOnDraw;
    private boolean touchActive = false;
    private boolean dragging = false;
    private int touchSlop;
    /**
     * Set by a fling so that ACTION_UP leaves placement to the fling instead of settling;
     * finishDrag clears it.
     */
    private boolean flung = false;
    private boolean dragEnabled = true;
    private AnalyticsTracker store;
    private boolean locked = false;
    private DragCallbacks listener;
    /**
     * Raw screen point of the accepted down, used for the touch-slop test in ACTION_MOVE.
     */
    private int downRawX = 0;
    private int downRawY = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Uptime in milliseconds when the last drag finished or was cancelled. MotionEvent down times
     * use the same uptime clock, so later events from a gesture that began before this moment are
     * refused.
     */
    private long lastTouchTime = 0;
    private GestureDetector gestureDetector;
    /**
     * Set by the owner. updateVisibility and syncClickable follow it, and draw() paints only while
     * it is true.
     */
    private boolean showRequested = false;
    private WindowManager windowManager;
    private ClearablePoster handler;
    private WindowManager.LayoutParams layoutParams;
    private boolean animated;
    private int screenWidth;

    DragOverlayView(final Context context, WindowManager windowManager, DragCallbacks listener) {
        super(context);
        this.windowManager = windowManager;
        // The gesture detector is fed only while the view is clickable, so flings are seen only
        // then.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        store = AnalyticsTracker.getZentaniaInstance(context);
        handler = ClearablePoster.createTrackedInstance();
        this.listener = listener;
        setOnTouchListener(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                log("<419>");
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the detector has no down event for the gesture; such a fling
                // is consumed and ignored.
                if (e1 != null) {
                    if (locked) {
                        return true;
                    }
                    long time = e1.getDownTime();
                    // Only a gesture that began after the last finished drag may fling. Setting
                    // flung then stops ACTION_UP from settling the positioner.
                    if (time > lastTouchTime) {
                        positioner.setTouching(false);
                        flung = true;
                        positioner.flingTo(velocityX, velocityY);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean isPressed() {
        return touchActive;
    }

    @Override
    public void setPressed(boolean pressed) {
        touchActive = pressed;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();

        boolean clickable = isClickable();
        if (clickable) {
            gestureDetector.onTouchEvent(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            // while not clickable, a release is handled as a cancel and
            // every other event is ignored

            action = MotionEvent.ACTION_CANCEL;
        } else {
            // -1 matches no case, so the event falls through to return false.
            action = -1;
        }

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            log("<420>" + dragEnabled);
            // The positioner's running tweens and pending positioning are stopped before the
            // finger takes over.
            if (event.getDownTime() >= lastTouchTime && dragEnabled) {
                positioner.cancelAll();

                positioner.setTouching(true);
                positioner.setDragEnabled(false);
                positioner.cancelPosition();

                // hide() posts a task that makes the positioner's layer visible and stops this
                // view painting its snapshot.
                hide();
                flung = false;
                int[] loc = new int[2];
                content.getView().getLocationOnScreen(loc);
                // At the down point, raw x plus offsetX equals half the layout width. For example,
                // width 100, event x 30 and the view at screen x 200 give offsetX = 50 - 30 - 200
                // = -180, so a later raw x of 260 sends dragTo an x of 80.
                offsetX = getLayoutWidth() / 2 - (int) event.getX() - loc[0];
                offsetY = getLayoutHeight() / 2 - (int) event.getY() - loc[1];
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                touchActive = true;
                listener.onTouchStart();
                return true;
            } else {
                return false;
            }
        case MotionEvent.ACTION_MOVE:
            if (event.getDownTime() >= lastTouchTime) {
                int currentX = (int) event.getRawX();
                int currentY = (int) event.getRawY();
                // A drag starts only once the pointer has moved more than touchSlop on either axis
                // from the down point. After that, every move is forwarded, and smaller moves
                // return false.
                if (dragging || Math.abs(downRawX - currentX) > touchSlop || Math.abs(downRawY - currentY) > touchSlop) {
                    if (!dragging) {
                        dragging = true;
                        startDrag();
                    }
                    positioner.dragTo(currentX + offsetX, currentY + offsetY);
                    return true;
                }
                return false;
            } else {
                return false;
            }
        case MotionEvent.ACTION_UP:
            if (event.getDownTime() >= lastTouchTime) {
                log("<421>" + dragging);
                boolean clicked = false;
                // The finger is off the head before the drag finishes, so that the window layout
                // and the visibility update it makes see the drag ended.
                positioner.setTouching(false);
                if (dragging) {
                    dragging = false;

                    // After a fling the fling places the head, and while locked nothing moves.
                    // Otherwise settle() runs, and when it returns false the window is refitted
                    // directly.
                    if (!flung && !locked) {
                        if (!positioner.settle()) {
                            updateLayout();
                        }
                    }
                    finishDrag(false);
                } else {
                    log("<422>");
                    // An up without a drag counts as a click, with the click sound. It does not
                    // call finishDrag, so lastTouchTime is left unchanged.
                    clicked = true;
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                positioner.setAutoHide(true);

                touchActive = false;
                listener.onDragEnd();
                if (clicked) {
                    listener.onClick();
                }
                return true;
            } else {
                return false;
            }
        case MotionEvent.ACTION_CANCEL:
            log("<423>");
            dragging = false;
            touchActive = false;
            positioner.setTouching(false);
            positioner.setAutoHide(true);
            listener.onCancel();
            // finishDrag runs even when no drag had started, so a cancel also moves lastTouchTime
            // forward.
            finishDrag(true);
            return true;
        }
        return false;
    }

    boolean isDragging() {
        return dragging;
    }

    void setLocked(boolean enabled) {
        locked = enabled;
    }

    /**
     * Runs once per drag, on the first move past the slop.
     */
    private void startDrag() {
        log("<424>");
        listener.onDragStart();
        positioner.fadeIn();
    }

    private void finishDrag(boolean cancelled) {
        log("<425>" + cancelled + "<12>");
        // Stamped before the callbacks run, so any later move or up of this gesture, whose down
        // time is earlier, is refused.
        lastTouchTime = SystemClock.uptimeMillis();
        flung = false;
        listener.onDragFinished(cancelled);
        positioner.restoreAlpha();
        updateVisibility();
    }

    /**
     * For example, fraction 0.25 on a 1920-pixel-high screen gives y 480.
     */
    void placeAtEdge(float direction, float fraction) {
        int x = direction == DIRECTION_BACKWARD ? 0 : screenWidth;
        int y = (int) (fraction * screenHeight);
        log("<426>" + x + "<31>" + y + "<12>");
        positioner.setPosition(x, y);
        updateLayout();
    }

    int getSnapDirection() {
        // A snapped x of 300 on a 1080-wide screen is below 540, so the result is
        // DIRECTION_BACKWARD.
        int x = positioner.snapToEdgeX(false);
        return x < screenWidth / 2 ? DIRECTION_BACKWARD : DIRECTION_FORWARD;
    }

    float getVerticalFraction() {
        // The inverse of placeAtEdge's y: a snapped y of 480 on a 1920-high screen gives 0.25.
        return (float) positioner.snapToEdgeY(false) / screenHeight;
    }

    void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // FLAG_NOT_TOUCHABLE makes the window stop receiving touches. The window is updated only
        // when the flags really change, and layoutParams must be set before this runs.
        int flags = layoutParams.flags;
        if (clickable) {
            layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        if (flags != layoutParams.flags) {
            windowManager.updateViewLayout(this, layoutParams);
        }
        log("<427>" + clickable + "<12>");
    }

    @Override
    public void draw(Canvas canvas) {

        // the positioner's snapshot is drawn only when a show was requested
        // and the overlay is not shown, or while a redraw is still pending

        boolean draw = !shown;

        // pendingRedraw is set only when invalidateOnDraw is true, so content is then a
        // ManagedContent and the cast holds.
        if (pendingRedraw) {

            ManagedContent content = (ManagedContent) this.content;

            log("<428>");
            if (shown) {
                synchronized (content.requestFrame(true)) {
                    positioner.setLayerVisibility(View.VISIBLE);
                    // When the update fails, another draw is tried after 100 ms, and this frame
                    // still paints the snapshot.
                    if (content.updateLayoutParams()) {
                        pendingRedraw = false;
                    } else {
                        pendingRedraw = true;
                        postInvalidateDelayed(100);
                        draw = true;
                    }
                }
            } else {

                synchronized (content.requestFrame(true)) {
                    // The order depends on API level 16: from 16 on, the layer is hidden before
                    // the params update, and below 16 after it.
                    if (Build.VERSION.SDK_INT >= 16) {
                        positioner.setLayerVisibility(View.INVISIBLE);
                        content.updateLayoutParams();
                    } else {
                        content.updateLayoutParams();
                        positioner.setLayerVisibility(View.INVISIBLE);
                    }
                }
                pendingRedraw = false;
            }

            log("<429>");
        }

        if (draw && showRequested && positioner != null) {
            canvas.save();
            // The snapshot is offset by the positioner's place relative to this window. For
            // example, a positioner at (300, 500) and a window at (280, 480) paint it at (20, 20).
            canvas.translate(positioner.getX() - layoutParams.x, positioner.getY() - layoutParams.y);
            positioner.drawSnapshot(canvas);
            canvas.restore();
        }

    }

    void redraw() {
        log("<430>");
        // Setting shown to true stops the snapshot from being painted. Managed content is
        // invalidated at once, and other content is redrawn through a posted invalidate.
        dragging = false;
        shown = true;
        if (invalidateOnDraw) {
            invalidate();
        } else {
            CommonUtils.postInvalidateCompat(this);
        }
    }

    void updateVisibility() {
        if (showRequested) {
            // A requested show waits while the positioner is pinned or a drag is running. Without
            // a request, the layer is hidden and redraw() leaves the snapshot unpainted.
            if (!positioner.isPinned() && !dragging) {
                show();
            }
        } else {
            positioner.setLayerVisibility(View.INVISIBLE);
            redraw();
        }
    }

    void syncClickable() {
        // Makes the window touchable exactly when a show is requested.
        if (showRequested != isClickable()) {
            setClickable(showRequested);
        }
    }

    void show() {
        animateVisibility(View.VISIBLE);
    }

    void hide() {
        animateVisibility(View.INVISIBLE);
    }

    void animateVisibility(int visibility) {
        final boolean target = visibility == View.VISIBLE;
        log("<431>" + visibility + "<12>");

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The task acts only while shown still equals the target, and then flips it.
                // show() with shown true ends with shown false and the layer invisible; a second
                // show() finds shown false and only logs.
                if (shown == target) {
                    pendingRedraw = invalidateOnDraw;
                    shown = !target;
                    if (invalidateOnDraw) {
                        invalidate();
                    } else {
                        positioner.setLayerVisibility(shown ? View.VISIBLE : View.INVISIBLE);
                        CommonUtils.postInvalidateCompat(DragOverlayView.this);
                    }
                    log("<432>" + (shown ? "<433>" : "<434>"));
                } else {
                    log("<435>" + (shown ? "<436>" : "<437>"));
                }
            }
        };

        // show() is posted after 500 ms. hide() first cancels the content's pending hide, expands
        // the content when not animated, and posts after 0 or 50 ms. Both pass the same anonymous
        // Runnable class to clearAndPost.
        if (target) {
            handler.clearAndPost(task, 500, task.getClass());
        } else {
            content.cancelPendingHide();
            if (!animated) {
                content.expand();
            }
            handler.clearAndPost(task, animated ? 0 : 50, task.getClass());
        }
    }

    // Stops the head's running tweens before a new show, hide or resize starts its own.
    void stopAnimation() {
        positioner.cancelAll();
    }

    void setMoving(boolean moving) {
        positioner.setDragEnabled(moving);
    }

    int getLayoutWidth() {
        return layoutParams.width;
    }

    int getLayoutHeight() {
        return layoutParams.height;
    }

    private int getCenteredY() {
        // Both centred coordinates place the window's top-left corner half the positioner's size
        // before its snapped point.
        return positioner.snapToEdgeY(true) - positioner.getHeight() / 2;
    }

    private int getCenteredX() {
        return positioner.snapToEdgeX(true) - positioner.getWidth() / 2;
    }

    void setAnimated(boolean animated) {
        this.animated = animated;
    }

    void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    @Override
    final public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Any params that are not WindowManager.LayoutParams throw ClassCastException here.
        layoutParams = (WindowManager.LayoutParams) params;
        super.setLayoutParams(params);
    }

    @Override
    final public ViewGroup.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    void setContent(OverlayManager content) {
        // Only ManagedContent has its visibility changes applied inside draw().
        this.content = content;
        invalidateOnDraw = content instanceof ManagedContent;
    }

    void setPositioner(ChatHeadView positioner) {
        this.positioner = positioner;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        log("<438>");
        if (touchActive) {
            // Sends a synthetic cancel when a touch is still active, so the owner gets onCancel
            // and onDragFinished(true).
            onTouch(this, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        }
        if (showRequested) {
            setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        log("<439>");
        listener.onAttached();
    }

    void updateLayout() {
        // Skipped during a drag, so that dragTo alone moves the positioner.
        if (dragging) {
            return;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        int y = getCenteredY();
        int x = getCenteredX();
        int w = positioner.getWidth();
        int h = positioner.getHeight();
        log("<440>" + x + "<31>" + y + "<441><442>" + w + "<31>" + h + "<20>");
        // The part that sticks out past a screen edge is cut off. For example, with width 1080, x
        // 1000 and w 200, w becomes 80; with x -50 and w 200, x becomes 0 and w becomes 150. A
        // window that lies fully off screen keeps its size.
        if (x > 0 && x < screenWidth && x + w > screenWidth) {
            w = screenWidth - x;
        } else {
            if (x < 0 && x + w > 0) {
                w = x + w;
                x = 0;
            }
        }
        if (y > 0 && y < screenHeight && y + h > screenHeight) {
            h = screenHeight - y;
        } else {
            if (y < 0 && y + h > 0) {
                h = y + h;
                y = 0;
            }
        }

        if (x != params.x || y != params.y || w != params.width || h != params.height) {
            params.y = y;
            params.x = x;
            params.width = w;
            params.height = h;

            log("<443>" + x + "<31>" + y + "<441><442>" + w + "<31>" + h + "<20>");
            // The runnable reads the params again when it runs, so it applies the latest values.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (windowManager != null && getLayoutParams() != null) {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                        windowManager.updateViewLayout(DragOverlayView.this, params);
                        log("<444>" + params.x + "<31>" + params.y + "<12>");
                    }
                }
            });

        }

    }

    void syncSize() {
        // When the positioner's size has changed, its size is copied into the params and they are
        // reapplied. The window is then refitted and visibility is re-checked.
        if (getLayoutParams().width != positioner.getWidth() || getLayoutParams().height != positioner.getHeight()) {
            getLayoutParams().width = positioner.getWidth();
            getLayoutParams().height = positioner.getHeight();
            setLayoutParams(getLayoutParams());
            updateLayout();
            updateVisibility();
        }
    }

    void setShowRequested(boolean showing) {
        showRequested = showing;

    }

    boolean isShowRequested() {
        return showRequested;
    }

    boolean isOverlayShown() {

        return shown;
    }

    void release() {
        // Ends the posted visibility and layout tasks on the handler.
        if (handler != null) {
            handler.finishAll();
        }
    }

    void log(String message) {
        CommonUtils.logDebugTagged("<445>", message);
    }

}
