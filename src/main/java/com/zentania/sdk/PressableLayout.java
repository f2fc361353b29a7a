/*
 * A FrameLayout that swaps its background and foreground drawables as it is touched, enabled or
 * disabled, and fades itself while disabled. Touches go through dispatchTouch, which updates the
 * pressed flag, tells the OnPressListener and may forward the same event to a delegate layout.
 * Every touch and every setter ends in refreshState, which picks the disabled, pressed or default
 * drawables from the current flags. The wrap factory puts this layout in an existing view's place
 * and takes over its background and children. Below API 11, draw renders through an offscreen
 * bitmap so the stored alpha still shows.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A Pressable FrameLayout.
 */
class PressableLayout extends FrameLayout {

    // --------------------------------------------------------------------------------------------
    // Fields

    // The delegate
    private PressableLayout eventDelegate;

    // The Rect containing this view, in coordinates
    Rect hitRect = new Rect();

    // The Drawable to use by default
    Drawable defaultBackground = new ColorDrawable(TRANSPARENT_COLOR);

    // The Drawable to use when pressed
    Drawable pressedBackground = new ColorDrawable(PRESSED_BACKGROUND_COLOR);

    // Whether to stay pressed until released, even when the touch leaves the hit rect
    private boolean stayPressed = false;



    /**
     * Listener for when this view is pressed.
     */
    interface OnPressListener {
        /**
         * Called when the pressed flag turns on: on ACTION_DOWN, or when a move comes back into
         * the hit rect.
         */
        public void onPress(View v);
        /**
         * Called when the pressed flag turns off: on ACTION_UP or ACTION_CANCEL after a press, or
         * when a move leaves the hit rect.
         */
        public void onRelease(View v);
    }



    // --------------------------------------------------------------------------------------------
    // Properties

    // The pressed background color
    private static final int PRESSED_BACKGROUND_COLOR = 0xFFDDDDDD;
    private static final int TRANSPARENT_COLOR = 0;

    private static final int OPAQUE_ALPHA = 0xFF;
    /**
     * Alpha out of 0xFF used while disabled; 0x50 is 80/255, about 31% opacity.
     */
    static final int DEFAULT_DISABLED_ALPHA = 0x50;

    /**
     * Set true by both constructors and kept in step by setEnabled; refreshState and ACTION_DOWN
     * read this field.
     */
    private boolean enabled;
    /**
     * Pressed flag from touch handling, separate from View.isPressed(); refreshState treats the
     * view as pressed if either one is set.
     */
    private boolean pressed;

    private int disabledAlpha;
    /**
     * Alpha last applied by setViewAlpha; needsOffscreenBuffer and draw read it.
     */
    private int viewAlpha;

    // The listeners
    private OnPressListener onPressListener;

    Paint paint;
    /**
     * Allocated only below API 11 while the current alpha is not opaque; updateOffscreenBuffer
     * creates and drops the bitmap and canvas together.
     */
    Bitmap offscreenBitmap;
    Canvas offscreenCanvas;

    /**
     * A null pressedForeground keeps the current foreground while pressed, and a null
     * disabledForeground makes the disabled state use the default foreground plus disabledAlpha.
     */
    Drawable defaultForeground;
    Drawable pressedForeground;
    Drawable disabledForeground;


    // --------------------------------------------------------------------------------------------
    // Lifecycle

    public PressableLayout(final Context context) {
        super(context);
        enabled = true;
        disabledAlpha = DEFAULT_DISABLED_ALPHA;
        viewAlpha = OPAQUE_ALPHA;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setupForegroundGravity();
    }

    /**
     * Takes the given view's place in its parent; the view's background becomes the default
     * background, and a ViewGroup's children move into this layout.
     */
    public PressableLayout(final View view, final Context context) {
        super(context);

        // Set the enabled true, default disabled alpha, default view alpha
        enabled = true;
        disabledAlpha = DEFAULT_DISABLED_ALPHA;
        viewAlpha = OPAQUE_ALPHA;

        // Anti-aliased paint for drawing the offscreen buffer
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        defaultBackground = view.getBackground();

        // Replace the view
        CommonUtils.replaceViewWithView(view, this);

        // Move children
        if (view instanceof ViewGroup) {
            CommonUtils.moveAllChildrenToNewParent((ViewGroup) view, this);
        }
        setupForegroundGravity();
    }

    private void setupForegroundGravity() {
        setForegroundGravity(Gravity.CENTER);
    }

    static PressableLayout create(Context context) {
        return new PressableLayout(context);
    }
    static PressableLayout wrap(View view, Context context) {
        return new PressableLayout(view, context);
    }

    // --------------------------------------------------------------------------------------------
    // Touch and Events


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches from the framework pass ignoreDelegate false, so they also reach the delegate if
        // one is set.
        return dispatchTouch(event, false);
    }

    /**
     * Handles a touch event and, unless ignoreDelegate is set, forwards it to the delegate.
     *
     * @param event MotionEvent
     * @param ignoreDelegate boolean
     * @return boolean
     */
    boolean dispatchTouch(MotionEvent event, boolean ignoreDelegate) {
        // Stays false when the view is disabled or not clickable, so the event is not consumed;
        // refreshState still runs at the end.
        boolean result = false;
        // Return false if not enabled
        if (!isEnabled() || !isClickable()) {
            result = false;
        } else {
            int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // While stayPressed is set a move never releases, and the pressed flag is left as
                // it is.
                if (stayPressed) {
                    result = true;
                } else {
                    if (hitRect == null) {
                        result = true;
                    } else {
                        // getHitRect gives parent coordinates, so the view-local point is shifted
                        // by left and top; example: left 100, top 50, touch at (10, 5) is tested
                        // as (110, 55).
                        int x = getLeft() + (int) event.getX();
                        int y = getTop() + (int) event.getY();
                        if (hitRect.contains(x, y)) {
                            result = true;
                        }
                    }
                    // The listener hears only changes of state, not every move.
                    if (result != pressed) {
                        pressed = result;

                        if (onPressListener != null) {
                            if (result) {
                                onPressListener.onPress(this);
                            } else {
                                onPressListener.onRelease(this);
                            }
                        }
                    }
                    // result served above as the inside-the-rect test; the move itself is always
                    // reported as handled.
                    result = true;
                }

                break;
            }
            case MotionEvent.ACTION_DOWN:
                // The hit rect is captured here at press time and then tested by later moves.
                if (enabled) {
                    getHitRect(hitRect);
                    CommonUtils.performClickFeedback(this);

                    pressed = true;
                    if (onPressListener != null) {
                        onPressListener.onPress(this);
                    }
                    result = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Only a completed touch counts as a click
                if (action == MotionEvent.ACTION_UP && pressed) {
                    performClick();
                }
                // Release is reported only when a press was active, so a move that already
                // released is not reported a second time.
                boolean needsRelease = pressed;
                pressed = false;
                if (onPressListener != null && needsRelease) {
                    onPressListener.onRelease(this);
                }
                result = true;
                break;
            }
            default:
                result = true;
                break;
            }
            // The delegate is called with ignoreDelegate true, so it does not forward further; two
            // layouts delegating to each other do not loop.
            if (!ignoreDelegate) {
                if (eventDelegate != null) {
                    eventDelegate.dispatchTouch(event, true);
                }
            }
        }

        // Runs even for unhandled events, so the drawables follow any change of state.
        refreshState();

        return result;
    }

    // --------------------------------------------------------------------------------------------
    // Refresh Fields with cascade

    private void refreshState() {
        // The states are tried in order disabled, pressed, default; once didSet is true, later
        // states cannot overwrite the earlier choice.
        boolean didSet = false;

        // Set the disabled state if not enabled
        if (!enabled) {
            didSet = true;
            if (getBackground() != defaultBackground) {
                setBackgroundDrawable(defaultBackground);
            }

            // A disabled foreground takes the place of the fade; only without one does the default
            // foreground get disabledAlpha.
            if (disabledForeground != null) {
                setForeground(disabledForeground);
            } else {
                if (getForeground() != defaultForeground) {
                    setForeground(defaultForeground);
                }

                // Apply the disabled alpha
                setViewAlpha(disabledAlpha);
            }
        }

        // Set the pressed if pressed and no modification
        if (!didSet) {

            // Update the viewAlpha, apply
            if (viewAlpha != OPAQUE_ALPHA) {
                // Any alpha left from the disabled state goes back to opaque once the view is
                // enabled.
                setViewAlpha(OPAQUE_ALPHA);
            }

            if (pressed || isPressed()) {
                didSet = true;
                if (getBackground() != pressedBackground) {
                    setBackgroundDrawable(pressedBackground);
                }
                // With no pressed foreground the current foreground stays while pressed.
                if (pressedForeground != null) {
                    if (getForeground() != pressedForeground) {
                        setForeground(pressedForeground);
                    }
                }
            }
        }

        // Reset the backgrounds if didNotSet
        if (!didSet) {
            if (getBackground() != defaultBackground) {
                setBackgroundDrawable(defaultBackground);
            }
            if (getForeground() != defaultForeground) {
                setForeground(defaultForeground);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Properties

    // ----------------------------------------------------------------
    // defaultBackgroundColor
    // pressedBackgroundColor

    public void setPressedBackgroundColor(int color) {
        // Each setter ends in refreshState, so the change shows at once if the view is already in
        // that state.
        pressedBackground = new ColorDrawable(color);
        refreshState();
    }

    void setDefaultBackgroundColor(int color) {
        defaultBackground = new ColorDrawable(color);
        refreshState();
    }

    // ----------------------------------------------------------------
    // defaultBackgroundDrawable
    // pressedBackgroundDrawable

    public void setPressedBackgroundDrawable(Drawable drawable) {
        if ((drawable != null) && (drawable instanceof PictureDrawable)) {
            refreshDrawables();
        }
        // A null value is stored as given; refreshState then sets a null background when this
        // state is shown.
        pressedBackground = drawable;
        refreshState();
    }

    public void setDefaultBackgroundDrawable(Drawable drawable) {
        if ((drawable != null) && (drawable instanceof PictureDrawable)) {
            refreshDrawables();
        }
        defaultBackground = drawable;
        refreshState();
    }

    // ----------------------------------------------------------------
    // defaultForeground
    // pressedForeground

    /**
     * @param picture Picture
     */
    public void setDefaultForeground(Picture picture) {
        // Runs refreshDrawables every time, since the stored value is always a PictureDrawable.
        refreshDrawables();
        defaultForeground = new PictureDrawable(picture);
        refreshState();
    }

    public void setDefaultForeground(Bitmap bitmap) {

        // Get the layoutParameters
        ViewGroup.LayoutParams params = getLayoutParams();

        // Return if null layoutParams
        if (params == null) {
            // Without layout params there is no target size, so the call does nothing and the old
            // foreground stays.
            return;
        }

        // Set the density
        // Marks the bitmap as 160 dpi, the baseline density, before it is scaled.
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        // Scale to the layout size minus the padding
        int width = params.width;
        // Example: params 300x200 with 10 px padding on every side gives a 280x180 target for
        // scaleBitmapToFit.
        int height = params.height;
        width -= getPaddingLeft();
        width -= getPaddingRight();
        height -= getPaddingTop();
        height -= getPaddingBottom();
        bitmap = CommonUtils.scaleBitmapToFit(bitmap, width, height);

        defaultForeground = new BitmapDrawable(bitmap);

        refreshState();
    }

    /**
     * Same sizing as setDefaultForeground(Bitmap), stored as the pressed foreground instead.
     */
    void setPressedForeground(Bitmap bitmap) {

        // Get the layoutParams
        ViewGroup.LayoutParams params = getLayoutParams();

        // Return if null layoutParams
        if (params == null) {
            return;
        }

        // Set the density
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        // Scale to the layout size minus the padding
        int width = params.width;
        int height = params.height;
        width -= getPaddingLeft();
        width -= getPaddingRight();
        height -= getPaddingTop();
        height -= getPaddingBottom();
        bitmap = CommonUtils.scaleBitmapToFit(bitmap, width, height);

        pressedForeground = new BitmapDrawable(bitmap);

        refreshState();
    }

    public void setDefaultForeground(Drawable drawable) {
        if ((drawable != null) && (drawable instanceof PictureDrawable)) {
            refreshDrawables();
        }
        defaultForeground = drawable;

        refreshState();
    }

    void setPressedForeground(Drawable drawable) {
        if ((drawable != null) && (drawable instanceof PictureDrawable)) {
            refreshDrawables();
        }
        pressedForeground = drawable;
        refreshState();
    }

    void setDisabledForeground(Drawable drawable) {
        if ((drawable != null) && (drawable instanceof PictureDrawable)) {
            refreshDrawables();
        }
        disabledForeground = drawable;
        refreshState();
    }

    void setDefaultForeground(String dataUrl) {
        // Sizes from the view's content width and height rather than from layout params, so unlike
        // setPressedForeground(String) it also runs when there are no layout params.
        Bitmap bitmap = CommonUtils.decodeBase64BitmapScaled(dataUrl, CommonUtils.getViewContentWidth(this), CommonUtils.getViewContentHeight(this));
        setDefaultForeground(new BitmapDrawable(bitmap));
        refreshState();
    }

    void setPressedForeground(String dataUrl) {
        ViewGroup.LayoutParams params = getLayoutParams();

        // Make a bitmap sized to the layout minus the padding
        if (params != null) {
            // Without layout params nothing is decoded and the pressed foreground stays as it was.
            int width = params.width;
            int height = params.height;
            width -= getPaddingLeft();
            width -= getPaddingRight();
            height -= getPaddingTop();
            height -= getPaddingBottom();
            Bitmap bitmap = CommonUtils.decodeBase64BitmapScaled(dataUrl, width, height);
            setPressedForeground(new BitmapDrawable(bitmap));
            refreshState();
        }
    }

    // ----------------------------------------------------------------
    // pressed
    // enabled

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        refreshState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Kept next to the framework state because refreshState and ACTION_DOWN read this field.
        this.enabled = enabled;
        refreshState();
    }

    // ----------------------------------------------------------------
    // setOnPressListener:

    void setOnPressListener(OnPressListener onPressListener) {
        this.onPressListener = onPressListener;
    }

    Drawable getDefaultForeground() {
        return defaultForeground;
    }

    // ----------------------------------------------------------------
    // Opacity

    void setDisabledAlpha(int disabledAlpha) {
        // Only stored; the next refreshState while disabled applies it.
        this.disabledAlpha = disabledAlpha;
    }

    /**
     * Stores the view alpha and applies it with View.setAlpha() on API 11+.
     *
     * @param alpha 0xFF is opaque
     */
    void setViewAlpha(int alpha) {
        viewAlpha = alpha;
        if (Build.VERSION.SDK_INT >= 11) {
            // Example: alpha 0x50 gives 80/255, about 0.31; below API 11 only the field changes
            // and draw applies it through the offscreen buffer.
            setAlpha((float) alpha / OPAQUE_ALPHA);
        }
    }

    int getViewAlpha() {
        return viewAlpha;
    }

    private void refreshDrawables() {
        CommonUtils.disableHardwareLayer(this);
    }

    // --------------------------------------------------------------------------------------------
    // Drawing

    @Override
    public void draw(Canvas canvas) {
        updateOffscreenBuffer();
        // The bitmap is null on API 11+, while the alpha is opaque, or before the view first has a
        // size; drawing then goes straight to the canvas.
        if (offscreenBitmap != null) {
            // The reused buffer is cleared first, so no pixels of an earlier frame are kept.
            offscreenCanvas.drawColor(TRANSPARENT_COLOR, PorterDuff.Mode.CLEAR);
            super.draw(offscreenCanvas);
            // Mask the offscreen content with the view alpha, as View.setAlpha would apply it
            offscreenCanvas.drawColor(viewAlpha << 24, PorterDuff.Mode.DST_IN);
            canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
        } else {
            super.draw(canvas);
        }
    }

    private void updateOffscreenBuffer() {
        if (needsOffscreenBuffer()) {
            int width = getWidth();
            int height = getHeight();

            // Bitmap.createBitmap rejects zero sizes, so nothing is allocated while the view has
            // no size.
            if (width == 0 || height == 0) {
                return;
            }

            // The buffer is kept across frames and rebuilt only when the view size changes.
            if (offscreenBitmap == null || offscreenBitmap.getWidth() != width || offscreenBitmap.getHeight() != height) {
                offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                offscreenCanvas = new Canvas(offscreenBitmap);
            }
        } else { // We don't need this stuff anymore, so recycle it
            if (offscreenBitmap != null) {
                // Freed as soon as it is no longer needed, since an ARGB_8888 buffer takes 4 bytes
                // per pixel of the view.
                offscreenBitmap.recycle();
                offscreenBitmap = null;
                offscreenCanvas = null;
            }
        }
    }

    private boolean needsOffscreenBuffer() {
        // From API 11 View.setAlpha does the fading; below it a buffer is needed only when the
        // alpha for the current state, viewAlpha if enabled or disabledAlpha if not, is not
        // opaque.
        return Build.VERSION.SDK_INT < 11 && ((enabled && viewAlpha != OPAQUE_ALPHA) || (!enabled && disabledAlpha != OPAQUE_ALPHA));
    }

    // --------------------------------------------------------------------------------------------
    // Pressed behavior and delegation

    void setShouldBePressedUntilReleased(boolean shouldBePressedUntilReleased) {
        // While set, a move outside the hit rect keeps the view pressed until UP or CANCEL.
        stayPressed = shouldBePressedUntilReleased;
    }

    /**
     * Forwards touch events handled by this view to another PressableLayout.
     *
     * @param eventDelegateOrNil PressableLayout
     */
    public void delegateEventsTo(PressableLayout eventDelegateOrNil) {
        // Passing null stops the forwarding.
        eventDelegate = eventDelegateOrNil;
    }

    // --------------------------------------------------------------------------------------------
    // Logging

    void logMessage(String message) {
        CommonUtils.logDebugTagged("<467>", message);
    }

}
