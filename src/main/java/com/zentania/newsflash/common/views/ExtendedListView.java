/*
 * List view that moves a header's content between an inline container and a collapsing container,
 * resizes the collapsing one as the finger drags, and animates it fully open or shut after a fling
 * or once scrolling stops. dispatchTouchEvent records each drag in DragInfo, hands the event to
 * the stored touch listener and then to the list, and then resizes the header; the scroll listener
 * installed in init forwards callbacks to the client listener and starts the animations.
 * switchHeaderLayoutIfNeeded moves the content when the list reaches or leaves its top. All three
 * containers must be set before setCollapsingScrollEnabled(true). It also tracks cancelled long
 * presses, cancels taps on ad rows outside their button, and reports when the first visible child
 * changes.
 */
package com.zentania.newsflash.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.core.view.GestureDetectorCompat;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.animation.AnimateView;
import com.zentania.sdk.WUtils;

import de.timroes.android.listview.EnhancedListView;

/**
 * The {@link ExtendedListView} is a simple {@link EnhancedListView} with some added features:
 * <ul>
 * <li>Tracking of cancelled long presses</li>
 * <li>Special support for collapsing/expanding a header using simple "touch & move" gestures</li>
 * </ul>
 */
public class ExtendedListView extends EnhancedListView {

    /**
     * Kept from construction for the dp conversion, the gesture detector and the ViewConfiguration
     * lookup on each down.
     */
    private Context context;

    //region onScrollListener related
    public interface OnScrollListener extends AbsListView.OnScrollListener {
        /**
         * Called from draw whenever the object at child index 0 differs from the one seen at the
         * previous draw.
         */
        void onFirstVisibleViewChanged(AbsListView view);
    }

    /**
     * Client listener. The internal listener forwards scroll state changes to it after its own
     * handling, and scroll callbacks before its fling handling.
     */
    private OnScrollListener scrollListener;

    /**
     * Fed only while collapsing scroll is active; its only effect is storing the vertical fling
     * velocity in flingDirection.
     */
    private GestureDetectorCompat gestureDetector;

    /**
     * Only this overload keeps the internal listener from init in place; passing a plain
     * AbsListView.OnScrollListener binds to the inherited method, which replaces it.
     */
    public void setOnScrollListener(final OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }
    //endregion

    //region collapsing-header-related
    private ViewGroup collapsingHeader;
    /**
     * Receives the header content while the list is at its top; the collapsing header holds it
     * otherwise.
     */
    private ViewGroup inlineHeader;
    private ViewGroup headerContent;
    private boolean collapsingScrollEnabled;
    /**
     * Set when the content moves inline; dispatchTouchEvent then drops move events until the first
     * child sits exactly at the top padding.
     */
    private boolean suppressNextMove;
    /**
     * True from the move that passes the touch slop until up or cancel; only then do moves resize
     * the collapsing header.
     */
    private boolean moving;
    /**
     * Refilled on every down while collapsing scroll is active.
     */
    private DragInfo dragInfo;
    /**
     * 3 dp in pixels, used as left, right and top padding; the top padding also adds the
     * collapsing header's current height.
     */
    private int headerPadding;

    /**
     * Derived from a constant string, so every instance has the same key; setHeaderContent writes
     * it and useCollapsingHeader reads it.
     */
    public final int layoutParamsTagKey = ("initial-lp").hashCode();

    public void setCollapsingHeader(ViewGroup collapsingHeader) {
        this.collapsingHeader = collapsingHeader;
    }

    public void setInlineHeader(ViewGroup inlineHeader) {
        this.inlineHeader = inlineHeader;
    }

    public void setHeaderContent(ViewGroup headerContent) {
        this.headerContent = headerContent;
        // Stores the content's initial layout params, which useCollapsingHeader restores each time
        // the content moves back into the collapsing header, so this must be called while the
        // content still has them.
        this.headerContent.setTag(layoutParamsTagKey, this.headerContent.getLayoutParams());
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // After a scroll-wheel event scrolls the list, the header may need to switch between
        // inline and collapsing form.
        if (event.getAction() == MotionEvent.ACTION_SCROLL && canUseSyncedScrolling()) {
            // Posted so the check runs after super.onGenericMotionEvent has applied the scroll and
            // sees the new positions.
            post(new Runnable() {
                @Override
                public void run() {
                    switchHeaderLayoutIfNeeded();
                }
            });
        }
        log("jonas onGenericMotionEvent(" + event.getAction() + ")");
        return super.onGenericMotionEvent(event);
    }

    public void setCollapsingScrollEnabled(boolean collapsingScrollEnabled) {
        log("jonas setCollapsingScrollEnabled(" + collapsingScrollEnabled + ")");
        // The flag stays false unless all three containers are already set, so call the three
        // setters first.
        this.collapsingScrollEnabled = collapsingScrollEnabled && canUseSyncedScrolling();
    }
    //endregion

    //region ctor related
    public ExtendedListView(Context context) {
        super(context);
        init(context);
    }

    public ExtendedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExtendedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        headerPadding = (int) Utils.convertDpToPx(3f, this.context);
        dragInfo = new DragInfo();
        // Starts idle, so the ad-tap check in dispatchTouchEvent works before any scroll callback
        // arrives.
        scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

        gestureDetector = new GestureDetectorCompat(this.context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                log("jonas fling happened " + velocityY);
                // Positive velocityY means the finger moved down, which animateHeaderAfterScroll
                // reads as open. The value is reset to 0 on each down.
                flingDirection = velocityY;
                return true;
            }
        });

        //region super.setOnScrollListener
        super.setOnScrollListener(new AbsListView.OnScrollListener() {

            long flingStartTime = 0;
            // First child's top minus the top padding when the fling began; compared in onScroll
            // while the first visible item has not changed.
            long flingStartOffset = 0;
            // -1 means the first visible item of the current fling has not been recorded yet.
            int lastFirstVisibleItem = -1;
            // Limits the fling animation to once per fling; cleared when scrolling goes idle.
            boolean headerAnimated = false;
            // Down time of the touch whose fling already animated the header; the idle check skips
            // animating again for that same touch.
            long lastDownTime;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Stored first so the idle Runnable and the ad-tap check in dispatchTouchEvent
                // read the current state.
                ExtendedListView.this.scrollState = scrollState;

                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        longPressCancelled = false;
                        headerAnimated = false;
                        log("jonas scroll SCROLL_STATE_IDLE");
                        if (canUseSyncedScrolling()) {
                            // Posted so the conditions are checked again after the callback
                            // returns. With no fling since the last down, flingDirection is 0, so
                            // a partly open header snaps to the nearer end: with a 200 px header,
                            // 120 opens fully and 80 closes.
                            ExtendedListView.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (ExtendedListView.this.scrollState == SCROLL_STATE_IDLE && !isScrolledToTop() && lastDownTime != dragInfo.downTime && collapsingHeader != null && !AnimateView.isAnimating(collapsingHeader)) {
                                        log("jonas anim idle direction " + flingDirection);
                                        animateHeaderAfterScroll(flingDirection);
                                    }
                                }
                            });
                        }
                        break;

                    case SCROLL_STATE_TOUCH_SCROLL:
                        log("jonas scroll SCROLL_STATE_TOUCH_SCROLL");
                        longPressCancelled = true;
                        break;

                    case SCROLL_STATE_FLING:
                        log("jonas scroll SCROLL_STATE_FLING");
                        longPressCancelled = true;
                        flingStartTime = System.currentTimeMillis();
                        lastFirstVisibleItem = -1;
                        // For example, a first child at top 50 with padding 203 gives -153; an
                        // empty list gives 0.
                        flingStartOffset = getChildCount() > 0 ? getChildAt(0).getTop() - getPaddingTop() : 0;
                        break;
                }

                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                if (scrollState == SCROLL_STATE_FLING) {
                    if (!canUseSyncedScrolling()) {
                        return;
                    }

                    // The first onScroll of a fling only records the index, because a direction
                    // needs two readings.
                    if (lastFirstVisibleItem == -1) {
                        lastFirstVisibleItem = firstVisibleItem;
                        return;
                    }

                    if (headerAnimated) {
                        return;
                    }

                    // don't animate while we're on top
                    if (isScrolledToTop()) {
                        return;
                    }

                    // Moving from item 12 to item 10 gives 2, which opens the header; 10 to 12
                    // gives -2, which closes it. When the item is unchanged, pixels are used
                    // instead: an offset of -40 at fling start and -10 now gives 30, which opens
                    // it.
                    int direction = lastFirstVisibleItem - firstVisibleItem;
                    if (totalItemCount > 0 && lastFirstVisibleItem == firstVisibleItem) {
                        direction = (int) (getChildAt(0).getTop() - getPaddingTop() - flingStartOffset);
                    }

                    // fall back to the fling velocity when no direction could be derived from the scroll
                    if (direction == 0) {
                        log("jonas anim fling using alternative direction");
                        direction = (int) flingDirection;
                    }

                    log("jonas anim fling direction: " + direction);
                    animateHeaderAfterScroll(direction);
                    headerAnimated = true;
                    // Marks this touch so the idle handler does not animate again for it.
                    lastDownTime = dragInfo.downTime;
                }
            }
        });
        //endregion
    }

    private boolean canUseSyncedScrolling() {
        return collapsingHeader != null && inlineHeader != null && headerContent != null;
    }

    /**
     * Set to false on each down and on up or cancel, and to true when a drag passes the slop.
     */
    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }
    //endregion

    //region touch listener & long press

    private OnTouchListener touchListener;

    /**
     * The listener is only stored, never registered with the view. It is consulted only while
     * collapsing scroll is active, before the list itself; returning true keeps the event from
     * super.dispatchTouchEvent. In the other path it is never called.
     */
    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        touchListener = onTouchListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Set when the list touch-scrolls or flings, when a drag passes the slop, when the header
     * height changes, or through cancelLongPress; cleared on each down and when scrolling goes
     * idle.
     */
    private boolean longPressCancelled;

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        longPressCancelled = true;
    }

    public boolean isLongPressCancelled() {
        return longPressCancelled;
    }
    //endregion

    //region touch/gestures handling

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // cancel taps on an ad item that land outside of its button
        if (ev.getAction() == MotionEvent.ACTION_UP && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // Raw screen coordinates are compared with each child's global visible rect, so the ad
            // row's position inside the list does not matter.
            int touchX = Math.round(ev.getRawX());
            int touchY = Math.round(ev.getRawY());

            Rect r = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getGlobalVisibleRect(r);
                if (child.getId() == R.id.ad_article_item && r.contains(touchX, touchY)) {
                    View childButton = child.findViewById(com.facebook.R.id.button);
                    if (childButton != null) {
                        childButton.getGlobalVisibleRect(r);
                        if (!r.contains(touchX, touchY)) {
                            // Rewriting the action makes the list treat this release as a cancel,
                            // so the row gets no click; the collapsing branch below also sees
                            // ACTION_CANCEL.
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                        }
                    }
                }
            }
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (suppressNextMove) {
                    // when we update layout from "bottom", we must skip ACTION_MOVE
                    View child;
                    // Each dropped move returns false without reaching the list. The move that
                    // finds the child aligned clears the flag and is dropped as well.
                    if ((child = getChildAt(0)) == null || child.getTop() != getPaddingTop()) {
                        return false;
                    }
                    suppressNextMove = false;
                    return false;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                if (getChildCount() > 0) {
                    log("jonas ACTION_DOWN top? " + isScrolledToTop() + " pixels from top: paddingTop: " + getPaddingTop() + " child0Top: " + getChildAt(0).getTop());
                }
                // Cleared on every down before the enabled check, so even a disabled list starts
                // each gesture clean.
                longPressCancelled = false;
                suppressNextMove = false;
                flingDirection = 0;
                break;
        }

        // A disabled list gets nothing dispatched, but the resets above have already run.
        if (!isEnabled()) {
            return false;
        }

        if (collapsingScrollEnabled && canUseSyncedScrolling()) {

            boolean startedScrolling = false;
            float rawY = ev.getRawY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Identifies this gesture; the scroll listener compares it with lastDownTime.
                    dragInfo.downTime = ev.getDownTime();

                    dragInfo.listHeight = getHeight();
                    dragInfo.hasCollapsingChildren = this.collapsingHeader.getChildCount() > 0;

                    dragInfo.dragging = false;
                    dragInfo.scrollStarted = false;

                    ViewConfiguration vc = ViewConfiguration.get(context);
                    dragInfo.touchSlop = vc.getScaledTouchSlop();
                    // The value actually used is AbsListView's own mTouchSlop, read by reflection
                    // and replacing the ViewConfiguration value, so a drag starts at the same
                    // distance as the list's scrolling.
                    dragInfo.touchSlop = (Integer) Utils.getPrivateFieldUsingReflection(this, AbsListView.class, "mTouchSlop");

                    dragInfo.downY = rawY;
                    // newHeight is computed from this height, not from the height at the previous
                    // move.
                    dragInfo.initialHeight = this.collapsingHeader.getLayoutParams().height;

                    setMoving(false);

                    // Stops any running header animation so the finger takes over from the current
                    // height.
                    AnimateView.stop(collapsingHeader);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // For example, 1000 px at down and 940 px now gives a delta of 60, so the
                    // event's local y moves 60 px down before the list sees it.
                    if (getHeight() != dragInfo.listHeight) {
                        log("jonas top correction");
                        int deltaHeight = dragInfo.listHeight - getHeight();
                        ev.setLocation(ev.getX(), ev.getY() + deltaHeight);
                    }
                    log("jonas top y = " + ev.getY());

                    // The cast truncates toward zero; a negative value means the finger moved up.
                    float deltaY = (int) (rawY - dragInfo.downY);
                    // must make sure we're scrolling upwards
                    if (!dragInfo.dragging && Math.abs(deltaY) >= dragInfo.touchSlop - 1 && isScrolledToTop() && deltaY < 0) {
                        startedScrolling = true;
                    }

                    // With downY 500, slop 16 and rawY 470, deltaY is -30, so downY becomes 484
                    // and deltaY becomes -14.
                    if (!dragInfo.dragging && Math.abs(deltaY) >= dragInfo.touchSlop) {
                        // lead down position one touchSlop closer to limit so "deltaY" does not turn negative in next move iteration
                        dragInfo.downY += Math.signum(deltaY) * dragInfo.touchSlop;

                        // recalculate delta after moving the down position
                        deltaY = (int) (rawY - dragInfo.downY);

                        dragInfo.dragging = true;
                        // Scrollbar fading is turned off while dragging and turned back on at up
                        // or cancel, or when a move no longer changes the height.
                        setScrollbarFadingEnabled(false);

                        log("jonas passed slop!!!!!!!! " + deltaY);

                        cancelLongPress();
                        setMoving(true);
                    } else if (!dragInfo.dragging) {
                        log("jonas y = " + rawY + " deltaY = " + deltaY + " down = " + dragInfo.downY);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    setMoving(false);
                    if (!isScrollbarFadingEnabled()) {
                        setScrollbarFadingEnabled(true);
                    }
                    break;
            }

            boolean dispatchTouchEventResult;
            //move touch event first to self, then to super
            if (touchListener != null) {
                dispatchTouchEventResult = touchListener.onTouch(this, ev);
            } else {
                dispatchTouchEventResult = false;
            }
            if (!dispatchTouchEventResult) {
                dispatchTouchEventResult = super.dispatchTouchEvent(ev);
            }

            if (startedScrolling) {
                log("jonas scroll startedScrolling");
            }

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (isMoving()) {
                        // After the content moves inline, this move resizes nothing and reports
                        // false.
                        if (switchHeaderLayoutIfNeeded()) {
                            return false;
                        }

                        boolean moved = false;
                        rawY = ev.getRawY();
                        // Recomputed from the raw y and the possibly shifted downY, so the local y
                        // correction above does not affect it.
                        float deltaY = (int) (rawY - dragInfo.downY);
                        int height = this.collapsingHeader.getLayoutParams().height;
                        // With initialHeight 200 and deltaY -14, newHeight is 186.
                        int newHeight = (int) (dragInfo.initialHeight + deltaY);
                        log("jonas rawY = " + rawY + " y = " + ev.getY() + " mDownPos = " + dragInfo.downY + " delta = " + deltaY + " height = " + height + " newHeight = " + newHeight);

                        int headerHeight = this.headerContent.getLayoutParams().height;
                        // In range, the height follows the finger exactly. Otherwise it is clamped
                        // once to 0 or to the full height: with a 200 px header, newHeight -30 at
                        // height 20 gives 0, and 230 at height 190 gives 200.
                        if (newHeight >= 0 && newHeight <= headerHeight) {
                            if (height != newHeight) {
                                // Padding and header height change together, so the list's top
                                // padding always equals headerPadding plus the header height.
                                setPadding(headerPadding, headerPadding + newHeight, headerPadding, 0);
                                this.collapsingHeader.getLayoutParams().height = newHeight;
                                this.collapsingHeader.requestLayout();
                                cancelLongPress();
                            }
                            moved = true;
                        } else if (newHeight < 0 && height != 0) {
                            setPadding(headerPadding, headerPadding, headerPadding, 0);
                            this.collapsingHeader.getLayoutParams().height = 0;
                            this.collapsingHeader.requestLayout();
                            moved = true;
                        } else if (newHeight > 0 && height < headerHeight) {
                            setPadding(headerPadding, headerPadding + headerHeight, headerPadding, 0);
                            this.collapsingHeader.getLayoutParams().height = headerHeight;
                            this.collapsingHeader.requestLayout();
                            moved = true;
                        }
                        // No branch applied because the header already sits at a limit, so the
                        // scrollbar can fade again.
                        if (!moved) {
                            if (!isScrollbarFadingEnabled()) {
                                setScrollbarFadingEnabled(true);
                            }
                        }
                    }
                    break;
            }

            // feed the gesture detector so fling direction is tracked
            MotionEvent rawEvent = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getActionMasked(),
                    ev.getRawX(), ev.getRawY(), ev.getPressure(), ev.getSize(), ev.getMetaState(),
                    ev.getXPrecision(), ev.getYPrecision(), ev.getDeviceId(), ev.getEdgeFlags());
            gestureDetector.onTouchEvent(rawEvent);
            // The copy comes from MotionEvent's pool, so it is recycled after the detector is done
            // with it; ev itself belongs to the caller.
            rawEvent.recycle();

            return dispatchTouchEventResult;
        } else {
            // restore default
            return super.dispatchTouchEvent(ev);
        }

    }

    /**
     * Mirrors the last state from the internal scroll listener.
     */
    private int scrollState;
    /**
     * Last vertical fling velocity; 0 after each down until a fling.
     */
    private float flingDirection;

    /**
     * Moves the content inline when the list is at its top (or its adapter has no items) and the
     * collapsing header holds the content at full height or more; moves it into the collapsing
     * header when the list has left its top and that header is empty. In both cases the first
     * visible position is selected again. Returns true only for the inline switch.
     */
    private boolean switchHeaderLayoutIfNeeded() {
        log("jonas4 switchHeaderLayoutIfNeeded()");

        int top;
        if (getChildCount() == 0) {
            return false;
        }

        int firstVisiblePosition = super.getFirstVisiblePosition();
        top = getChildAt(0).getTop();

        boolean layoutChanged = false;
        boolean scrollTo = true;

        int headerHeight = this.headerContent.getLayoutParams().height;
        boolean scrolledToTop = isScrolledToTop();

        // An adapter with no items can still have children from header views, which is why it
        // counts as being at the top.
        if ((scrolledToTop || getAdapter().getCount() == 0) && collapsingHeader.getChildCount() > 0 && collapsingHeader.getHeight() >= headerHeight) {
            if (getChildAt(0) != null) {
                log("jonas top? true. pixels from top: paddingTop: " + getPaddingTop() + " child0Top: " + getChildAt(0).getTop());
                suppressNextMove = true;
            }
            useInlineHeader();
            layoutChanged = true;
        } else if (!isScrolledToTop() && collapsingHeader.getChildCount() == 0) {
            useCollapsingHeader();
            // After the switch the top padding includes the full header height, so the old top is
            // shifted by the new padding before the position is selected again.
            top += getPaddingTop();
        } else {
            scrollTo = false;
        }

        if (scrollTo) {
            // Calls the inherited method directly, so the override below does not start another
            // switch.
            super.setSelectionFromTop(firstVisiblePosition, top);
        }

        return layoutChanged;
    }

    /**
     * Also sets the collapsing header's layout-param height to the full header height, without
     * requesting a layout.
     */
    public void useInlineHeader() {
        log("jonas useInlineHeader()");
        WUtils.moveAllChildrenToNewParent(collapsingHeader, inlineHeader);
        int headerHeight = this.headerContent.getLayoutParams().height;
        setPadding(headerPadding, headerPadding, headerPadding, 0);
        this.collapsingHeader.getLayoutParams().height = headerHeight;
    }

    private void useCollapsingHeader() {
        log("jonas useCollapsingHeader()");
        int headerHeight = headerContent.getLayoutParams().height;

        if (getChildAt(0) != null) {
            log("jonas top? false. pixels from top: paddingTop: " + getPaddingTop() + " child0Top: " + getChildAt(0).getTop());
        }

        setStackFromBottom(true);
        WUtils.moveAllChildrenToNewParent(inlineHeader, collapsingHeader);
        // Restores the layout params stored by setHeaderContent, so that setter must have run
        // first.
        headerContent.setLayoutParams((ViewGroup.LayoutParams) headerContent.getTag(layoutParamsTagKey));
        // Reserves the full header height in the top padding, matching a fully open collapsing
        // header.
        setPadding(headerPadding, headerPadding + headerHeight, headerPadding, 0);
        setStackFromBottom(false);
    }

    @Override
    public void setSelectionFromTop(int position, int y) {
        // A programmatic jump can reach or leave the top, so header placement is checked again
        // afterwards.
        super.setSelectionFromTop(position, y);

        if (canUseSyncedScrolling()) {
            switchHeaderLayoutIfNeeded();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Compared by reference after drawing; the listener fires only when a different View
        // object is at index 0.
        if (firstVisibleView != getChildAt(0)) {
            firstVisibleView = getChildAt(0);
            if (scrollListener != null) {
                scrollListener.onFirstVisibleViewChanged(this);
            }
        }
    }

    private View firstVisibleView;

    //region CollapsingHeader: animation-during-fling-snap-to
    private void animateHeaderAfterScroll(final float direction) {
        // At the top nothing animates: any running animation stops and the content moves inline if
        // it is still in the collapsing header.
        if (isScrolledToTop()) {
            if (this.collapsingHeader.getChildCount() > 0) {
                AnimateView.stop(this.collapsingHeader);
                useInlineHeader();
            }
            log("jonas animateHeaderAfterScroll scrolled to top");
            return;
        }

        //headerContent height is the total size of the header
        int headerHeight = this.headerContent.getLayoutParams().height;
        //Calculate the current height of the header
        final int fromHeight = this.collapsingHeader.getLayoutParams().height;
        //if direction is greater than 0 we should show the header and if the direction is less then 0 we should hide the header
        //otherwise (equals 0) go with the closest possibility
        int toHeight;
        // With a 200 px header: direction 5 gives 200 and direction -5 gives 0. Direction 0 with a
        // current height of 120 gives 200, and with 80 gives 0; a current height of 0 or 200 stays
        // where it is.
        if (direction > 0) {
            toHeight = this.headerContent.getLayoutParams().height;
        } else if (direction < 0) {
            toHeight = 0;
        } else if (fromHeight > 0 && fromHeight < headerHeight) {
            if (fromHeight >= headerHeight / 2) {
                toHeight = headerHeight;
            } else {
                toHeight = 0;
            }
        } else {
            toHeight = fromHeight;
        }

        // start value for the animation timing: full header when collapsing, zero when expanding
        int top = headerHeight;

        if (toHeight != 0) {
            top = 0;
        }

        if (toHeight != fromHeight) {
            log("jonas createAndStart animation from " + top + " to: " + toHeight + " curr: " + fromHeight);
            final int finalToHeight = toHeight;
            // Any running animation on the header is stopped first; the duration comes from
            // AnimateView.getTimeFromValues with a 100 ms argument.
            AnimateView.createAndStart(AnimateView.stop(this.collapsingHeader), AnimateView.getTimeFromValues(top, toHeight, fromHeight, 100L), new AnimateView.StepCallback() {
                @Override
                public void onStep(float progress) {
                    // Linear interpolation: from 120 to 200 at progress 0.5 gives 160, and the top
                    // padding follows the new height.
                    collapsingHeader.getLayoutParams().height = (int) (fromHeight + progress * (finalToHeight - fromHeight));

                    collapsingHeader.requestLayout();
                    setPadding(headerPadding, headerPadding + collapsingHeader.getLayoutParams().height, headerPadding, 0);
                }
            });
        }
    }
    //endregion

    public boolean isScrolledToTop() {
        // True only when item 0 is the first visible one and its top is at or below the top
        // padding; false when there are no children.
        return getFirstVisiblePosition() == 0 && getChildAt(0) != null && getChildAt(0).getTop() >= getPaddingTop();
    }

    @Override
    public Object getItemAtPosition(int position) {
        // Callers pass positions that do not count header views: with two header views, position 0
        // reads the list's position 2.
        return super.getItemAtPosition(position + getHeaderViewsCount());
    }

    /**
     * Per-gesture drag state, filled on each down while collapsing scroll is active.
     */
    public static class DragInfo {
        /**
         * Raw y of the down, moved one slop toward the finger when dragging starts.
         */
        public float downY;
        public boolean dragging;
        public boolean scrollStarted;
        public long downTime;
        public int touchSlop = 0;
        public boolean hasCollapsingChildren = false;
        /**
         * List height at the down; a different height on a later move shifts that move's local y.
         */
        public int listHeight = 0;
        public int initialHeight;
    }

    //region logging-related
    private void log(String text) {
        Utils.d(text, "ExtendedListView");
    }
    //endregion
}
