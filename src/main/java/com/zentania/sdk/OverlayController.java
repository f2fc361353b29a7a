/*
 * Builds and coordinates the SDK's overlay windows: a draggable bubble, a sliding sidebar with its
 * item footer and drawer menu, a hint bubble with a window that catches taps on it, and invisible
 * helper windows for screen-on, screen size and system UI state. The constructor wires listeners
 * first, then the bubble and sidebar, the hint, the wake view and the outside-touch handler, and
 * adds the size probes last; probe size changes drive onScreenSizeChanged, which lays out every
 * other piece. Widget events flow from each layer through the controllers' inner listeners up to
 * widgetListener, and user intents leave through SidebarCallback, SidebarEvents, BackHandler and
 * the item listeners. Every window goes through SafeWindowManager, which re-adds tracked views
 * when the overlay window type changes. Each controller posts deferred work on its own
 * ClearablePoster, and destroy finishes that poster.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Owns the overlay windows of the SDK: the floating bubble, the sidebar panel, the hint shown next to
 * the bubble and a few invisible helper windows used to track the screen size and system UI state.
 */
class OverlayController {
    /**
     * Bubble radius in dp used at startup, until setBubbleSize replaces it; setupHint and
     * BubbleController convert it to pixels for the hint arrow offset, the bubble radius and the
     * close target's base size.
     */
    static final int BUBBLE_SIZE_DP = 25;
    /**
     * Share of the screen width given to the sidebar content; SidebarPanel.onScreenSize multiplies
     * the width by it, so a 1000 px wide screen gives 800 px of content.
     */
    static final float SIDEBAR_WIDTH_RATIO = 0.8F;
    /**
     * Milliseconds for the snapshot slide and the color layer fade in SidebarPanel.animateOpen and
     * animateClose.
     */
    static final int SLIDE_DURATION = 80;
    private static final int IDLE_APPEAR_DURATION = 600;
    private static final int HINT_FADE_DURATION = 800;
    private static final int BUBBLE_FADE_OUT_DURATION = 400;
    private static final int ALT_MENU_DELAY = 200;
    private static final int BUBBLE_APPEAR_DURATION = 800;
    /**
     * Used both as the hold time before the hint fades out in showHint and as the time showMessage
     * keeps the bubble out.
     */
    private static final int HINT_VISIBLE_DURATION = 5000;
    private static final int SHOW_DURATION = 800;
    private static final int HINT_HIDE_DURATION = 300;
    private FloatingWidget.OverlayListener widgetListener;
    private BubbleController.BubbleCallback bubbleCallback;
    private BackHandler backHandler;
    /**
     * Last orientation derived from the probe sizes; onScreenSizeChanged calls setPortrait only
     * when this flips or on the first layout.
     */
    private boolean portrait;
    /**
     * Last full-screen state sent to sidebarCallback; both full-screen paths compare against it so
     * onSystemUiChanged fires only on a change.
     */
    private boolean fullScreen;
    private ClearablePoster uiHandler;
    private SafeWindowManager windowManager;
    private AnalyticsTracker tracker;
    private BubbleController bubble;
    private TouchOverlay touchOverlay;
    /**
     * Width read from widthProbe; it stays 0 until the first layout, which onScreenSizeChanged
     * uses to detect that layout, and it is the right-edge x used when checking whether the bubble
     * is docked.
     */
    private int screenWidth;
    private SidebarPanel sidebar;
    private View widthProbe;
    private View heightProbe;
    private View wakeView;
    private View visibilityProbe;
    private OverlayManager overlayManager;
    private SpeechBubble hintView;
    /**
     * Kept apart from portrait: it is flipped by checkOrientation from CommonUtils.isLandscape,
     * not from the probe sizes.
     */
    private boolean landscape = false;
    private Context appContext;
    private SidebarCallback sidebarCallback;

    /**
     * Only the application context is stored; the given context is used just to fetch the system
     * WindowManager.
     */
    OverlayController(Context context, SidebarCallback callback) {
        appContext = context.getApplicationContext();
        sidebarCallback = callback;
        WindowManager systemWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Services come first because probe callbacks and updateWakeView post through uiHandler,
        // and the size probes are added during setupViews.
        setupServices();
        setupViews(systemWindowManager);
    }

    private void setupServices() {
        uiHandler = ClearablePoster.newMainThreadInstance();
        tracker = AnalyticsTracker.getZentaniaInstance(appContext);
    }

    private void setupViews(WindowManager manager) {
        windowManager = new SafeWindowManager(appContext, manager);
        // API 21 and later get AnimatedUIView, older versions ManagedContent; either acts as the
        // OverlayManager that hosts every FloatingWidget layer and reports interactive changes to
        // a ScreenStateListener.
        if (Build.VERSION.SDK_INT >= 21) {
            overlayManager = new AnimatedUIView(appContext, windowManager, new ScreenStateListener());
        } else {
            overlayManager = new ManagedContent(appContext, windowManager, new ScreenStateListener());
        }
        // Order matters: setupListeners must run before createBubbleAndSidebar and setupHint,
        // which pass widgetListener and bubbleCallback on to the widgets; run later, those widgets
        // would be given null.
        setupListeners();
        createBubbleAndSidebar();
        setupHint();
        setupWakeView();
        // setupOutsideTouch adds the size probes as its last step, so the probes only exist once
        // bubble, sidebar and hint are built, all of which onScreenSizeChanged dereferences.
        setupOutsideTouch();
    }

    void setBackHandler(BackHandler handler) {
        backHandler = handler;
    }

    /**
     * Resizes the bubble and keeps the hint arrow in step: the offset is the new size in pixels
     * times 1.15, so a size converting to 40 px gives 46 px; the start value in setupHint uses a
     * factor of 1.25.
     */
    void setBubbleSize(int size) {
        bubble.resize(size);
        if (hintView != null) {
            float sizePx = CommonUtils.convertDpToPx(size, appContext);
            hintView.setArrowOffset((int) (sizePx * 1.15F));
        }
    }

    void setBubbleAlpha(int alpha) {
        bubble.setBubbleAlpha(alpha);
    }

    int getBubbleSize() {
        return bubble.getBubbleSize();
    }

    int getBubbleAlpha() {
        return bubble.getBubbleAlpha();
    }

    /**
     * The hint starts at the origin, transparent and invisible, is registered as a layer, and then
     * gets a TouchOverlay window over it. Any ACTION_DOWN on that window counts as a tap on the
     * hint, and every touch on it is consumed.
     */
    private void setupHint() {
        float bubbleSizePx = CommonUtils.convertDpToPx(BUBBLE_SIZE_DP, appContext);
        hintView = new SpeechBubble(appContext, ClearablePoster.createTrackedInstance());
        hintView.setLayerX(0);
        hintView.setLayerY(0);
        hintView.setLayerAlpha(0);
        // With 25 dp converting to 50 px, the arrow offset is 50 * 1.25 = 62.5, truncated to 62
        // px.
        hintView.setArrowOffset((int) (bubbleSizePx * 1.25F));
        hintView.setLayerVisibility(View.INVISIBLE);
        registerOverlayView(hintView);
        touchOverlay = new TouchOverlay(appContext, hintView, windowManager) {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onHintTapped();
                }
                return true;
            }
        };
    }

    /**
     * Both controllers share this SafeWindowManager and overlayManager; the listeners passed here
     * are the outer ones that the controllers' inner listeners forward to.
     */
    private void createBubbleAndSidebar() {
        log("<39>");
        bubble = new BubbleController(appContext, windowManager, overlayManager);
        bubble.setWidgetListener(widgetListener);
        bubble.setBubbleCallback(bubbleCallback);
        sidebar = new SidebarPanel(appContext, windowManager, overlayManager);
        if (sidebar != null) {
            sidebar.setWidgetListener(widgetListener);
            sidebar.setSidebarCallback(sidebarCallback);
        }
    }

    /**
     * Tears down in order: sidebar and bubble windows, hint tap window, overlay manager, then the
     * helper windows. The removals run only while windowManager is set, and it is nulled at the
     * end, so a second call skips them.
     */
    void destroy() {
        if (windowManager != null) {
            if (sidebar != null) {
                sidebar.destroy();
            }
            if (bubble != null) {
                bubble.destroy();
            }
            if (touchOverlay != null) {
                touchOverlay.detach();
            }
            if (overlayManager != null) {
                overlayManager.destroy();
            }
            if (widthProbe != null) {
                windowManager.removeViewImmediate(widthProbe);
            }
            if (heightProbe != null) {
                windowManager.removeViewImmediate(heightProbe);
            }
            // The wake view is attached only while updateWakeView wants it, so it is removed only
            // when it has a parent.
            if (wakeView != null && wakeView.getParent() != null) {
                windowManager.removeViewImmediate(wakeView);
            }
            if (visibilityProbe != null) {
                windowManager.removeViewImmediate(visibilityProbe);
            }
        }
        if (uiHandler != null) {
            // Finishing the handler, then nulling it; probe size callbacks check uiHandler for
            // null, so a late size change after teardown posts nothing.
            uiHandler.finish();
            uiHandler = null;
        }
        windowManager = null;
    }

    /**
     * Creates the invisible 1x1 window that keeps the screen on while it is attached.
     */
    private void setupWakeView() {
        // draw is empty, so the window paints nothing; only its presence and its window flags
        // matter.
        wakeView = new View(appContext) {
            @Override
            public void draw(Canvas canvas) {
            }
        };
        // A 1x1 window in the top-left corner with the overlay type; the flags value is passed as
        // given. The view is only configured here, and updateWakeView adds and removes it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                CommonUtils.getOverlayWindowType(appContext), 524952, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        wakeView.setLayoutParams(params);
    }

    void setBubbleIcon(byte[] icon, int backgroundColor) {
        if (bubble != null) {
            bubble.setIcon(icon, backgroundColor);
        }
    }

    /**
     * Adds two thin probe windows (full width and full height) whose sizes give the usable screen size,
     * and on Android O and later a view that listens for system UI visibility changes.
     */
    private void setupProbes() {
        log("<40>");
        // A full-width, one-pixel-high window whose width becomes the usable screen width; the
        // column params below copy these and switch to one pixel wide and full height.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 1, 0, 0,
                CommonUtils.getOverlayTypeNonKeyguard(), 65560, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // While the device is not interactive the probes start with FLAG_ALT_FOCUSABLE_IM;
        // onWindowResume later sets or clears it as interactivity changes.
        if (CommonUtils.supportsApi15() && !CommonUtils.isInteractive(appContext)) {
            params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }
        // One runnable shared by both probes and also passed as the post token, so a width change
        // and a height change both schedule the same onScreenSizeChanged call.
        final Runnable sizeChanged = new Runnable() {
            @Override
            public void run() {
                onScreenSizeChanged();
            }
        };
        widthProbe = new View(appContext) {
            @Override
            protected void onSizeChanged(int w, int h, int oldW, int oldH) {
                if (uiHandler != null) {
                    uiHandler.postOnce(sizeChanged, sizeChanged);
                }
            }
        };
        windowManager.addViewInternal(widthProbe, params, false);
        WindowManager.LayoutParams columnParams = new WindowManager.LayoutParams();
        columnParams.copyFrom(params);
        columnParams.width = 1;
        columnParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        heightProbe = new View(appContext) {
            @Override
            protected void onSizeChanged(int w, int h, int oldW, int oldH) {
                if (uiHandler != null) {
                    uiHandler.postOnce(sizeChanged, sizeChanged);
                }
            }
        };
        windowManager.addViewInternal(heightProbe, columnParams, false);
        // From API 26 the full-screen state comes from system UI visibility flags; older versions
        // infer it from the probe sizes in onScreenSizeChanged.
        if (Build.VERSION.SDK_INT >= 26) {
            visibilityProbe = new View(appContext);
            visibilityProbe.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Full screen means the SYSTEM_UI_FLAG_FULLSCREEN bit is set in the reported
                    // visibility; the callback fires only when that differs from the stored state.
                    boolean isFullScreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                    log("<41>" + isFullScreen);
                    if (isFullScreen != fullScreen) {
                        fullScreen = isFullScreen;
                        if (sidebarCallback != null) {
                            sidebarCallback.onSystemUiChanged(isFullScreen);
                        }
                    }
                }
            });
            // Added untracked with the column params like the other probes, so updateWindowTypes
            // never re-adds it.
            windowManager.addViewInternal(visibilityProbe, columnParams, false);
        }
    }

    private void setupListeners() {
        widgetListener = new FloatingWidget.OverlayListener() {
            @Override
            public void onVisibilityChanged(FloatingWidget widget, boolean visible) {
                log("<42>" + widget.getClass().getSimpleName() + "<31>" + visible + "<43>"
                        + overlayManager.isExpanded() + "<44>" + overlayManager.hasVisibleLayer());
                // Every layer visibility change refreshes the overlay manager; for the hint it
                // also shows or hides the tap window, so that window matches the hint's
                // visibility.
                overlayManager.refresh();
                if (widget == hintView) {
                    touchOverlay.setShown(visible);
                }
            }

            @Override
            public void onPositionChanged(FloatingWidget widget, int x, int y) {
                if (widget == hintView) {
                    // Keeps the tap window following the hint; only its position changes here,
                    // while updateBounds also copies the size.
                    touchOverlay.updatePosition();
                }
            }

            @Override
            public void onMoved(FloatingWidget widget) {
                log("<45>" + widget.getClass().getSimpleName() + "<46>" + widget.getTargetX() + "<31>"
                        + widget.getTargetY() + "<12>");
                // Only moves of the bubble re-anchor the hint, since the hint is placed at the
                // bubble's edge-snapped position.
                if (widget instanceof ChatHeadView) {
                    updateHintPosition();
                }
            }

            @Override
            public void onStopped(FloatingWidget widget) {
                log("<47>" + widget);
                if (widget.isAnimating()) {
                    log("<48>" + widget);
                }
            }

            @Override
            public void onFinished(FloatingWidget widget) {
                log("<49>" + widget);
                if (!widget.isMovingXY()) {
                    log("<50>" + widget);
                    // A finished, non-moving bubble lying exactly at x 0 or at screenWidth counts
                    // as docked, for example x 1080 on a 1080 px wide screen.
                    if (widget instanceof ChatHeadView && (widget.getX() == 0 || widget.getX() == screenWidth)) {
                        sidebarCallback.onBubbleDocked();
                    }
                } else {
                    log("<51>" + widget);
                }
            }

            @Override
            public void onBoundsChanged(FloatingWidget widget, int x, int y) {
                if (widget == hintView) {
                    touchOverlay.updateBounds();
                }
            }

            @Override
            public void onPropertyUpdated(FloatingWidget widget, float fromValue, float toValue, int property) {
            }

            @Override
            public void onEvent(FloatingWidget widget, String type, int id) {
            }

            @Override
            public void onPropertyFinished(FloatingWidget widget, float fromValue, float toValue, int property) {
            }
        };
        // Bridges bubble gestures to the back handler and the sidebar. confirmDismiss and
        // onDismissed call backHandler without a null check, so setBackHandler must be called
        // before any drag or cancel reaches these callbacks.
        bubbleCallback = new BubbleController.BubbleCallback() {
            @Override
            public boolean confirmDismiss() {
                log("<52>");
                return backHandler.handleBack();
            }

            @Override
            public void onDismissed() {
                log("<53>");
                backHandler.onBackDismissed();
            }

            @Override
            public void onTouchReleased() {
                log("<54>");
                // After a release the wake view is re-evaluated; with the bubble no longer pressed
                // and the sidebar closed it gets detached.
                updateWakeView();
            }

            @Override
            public void onTouchStarted() {
                log("<55>");
                // The bubble is now pressed, so updateWakeView keeps the screen-on window
                // attached, and any visible hint fades out.
                updateWakeView();
                hideHint();
            }

            @Override
            public void onClicked() {
                if (sidebar != null) {
                    sidebar.onBubbleClicked();
                }
            }
        };
    }

    private void setupOutsideTouch() {
        overlayManager.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean handled;
                // Only a down event while the sidebar is open and lands outside its content
                // counts; it is reported as CLICK_OUTSIDE and consumed, and every other event
                // passes through.
                if (event.getAction() != MotionEvent.ACTION_DOWN || sidebar == null || !sidebar.isSidebarOpen()
                        || !sidebar.isOutsideTouch(event)) {
                    handled = false;
                } else {
                    log("<56>");
                    sidebar.dispatchClick(ClickSource.CLICK_OUTSIDE);
                    handled = true;
                }
                return handled;
            }
        });
        // The probes come last, after every view they lay out exists.
        setupProbes();
    }

    /**
     * Attaches the screen-on window only while the device is interactive and either the bubble is
     * pressed or the sidebar is open; in every other case it is detached.
     */
    private void updateWakeView() {
        boolean interactive = CommonUtils.isInteractive(appContext);
        boolean show = false;
        if (interactive) {
            if (!bubble.isPressed()) {
                if (sidebar == null || !sidebar.isSidebarOpen()) {
                    wakeView.getParent();
                } else {
                    show = true;
                }
            } else {
                show = true;
            }
        } else {
            wakeView.getParent();
        }
        final boolean shouldShow = show;
        // The attach or detach runs later on the main-thread handler from setupServices and checks
        // the view's current parent, so repeated calls never add it twice.
        uiHandler.clearAndPost(new Runnable() {
            @Override
            public void run() {
                if (shouldShow) {
                    if (wakeView.getParent() == null) {
                        // Goes through SafeWindowManager.addView, so the wake view is tracked and
                        // re-added if the overlay window type changes.
                        windowManager.addView(wakeView, wakeView.getLayoutParams());
                        log("<57>");
                    }
                } else if (wakeView.getParent() != null) {
                    windowManager.removeViewImmediate(wakeView);
                    log("<58>");
                }
            }
        });
    }

    void setBubbleBadge(int count, boolean animate) {
        bubble.setBadgeNumber(count, animate);
    }

    /**
     * Uses a text label instead of a number; both badge setters make the label visible through
     * setLabelAndSecondary and redraw the drag overlay.
     */
    void setBubbleTitle(String title, boolean animate) {
        bubble.setBadgeText(title, animate);
    }

    void clearBubbleBadge() {
        bubble.clearBadge();
    }

    /**
     * While the sidebar is open the bubble takes no touches and positionLocked stops
     * onDragFinished from saving a dock position; the wake view is then attached because the
     * sidebar is open.
     */
    void onSidebarOpened() {
        log("<59>");
        bubble.setTouchable(false);
        bubble.setPositionLocked(true);
        if (sidebar != null) {
            sidebar.open();
        }
        updateWakeView();
    }

    /**
     * Restores bubble touch and dock saving; animated goes to the sidebar, which with false snaps
     * shut and calls onMenuClosed at once.
     */
    void onSidebarClosed(boolean animated) {
        log("<60>");
        bubble.setTouchable(true);
        bubble.setPositionLocked(false);
        if (sidebar != null) {
            sidebar.close(animated);
        }
        updateWakeView();
    }

    /**
     * Shows text only when the bubble is not held. The hint becomes visible, is placed at the
     * bubble anchor and fades to full alpha over HINT_FADE_DURATION; that completion schedules a
     * fade back to 0 using HINT_FADE_DURATION and HINT_VISIBLE_DURATION, and the last completion
     * makes it invisible again.
     */
    private void showHint(String text) {
        if (!bubble.isPressed()) {
            hintView.setText(text);
            hintView.setLayerVisibility(View.VISIBLE);
            updateHintPosition();
            hintView.animateAlpha(255.0F, HINT_FADE_DURATION, new ThrottledToggle(uiHandler) {
                @Override
                void onDone(boolean postponed) {
                    hintView.animateAlphaAfter(hintView.getAlpha(), 0, HINT_FADE_DURATION, HINT_VISIBLE_DURATION,
                            new ThrottledToggle(OverlayController.this.uiHandler) {
                                @Override
                                void onDone(boolean postponed) {
                                    hintView.setLayerVisibility(View.INVISIBLE);
                                }
                            });
                }
            });
        }
    }

    /**
     * Does nothing unless the hint is visible; otherwise it fades out over HINT_HIDE_DURATION,
     * then hides and re-anchors to the bubble for the next showing.
     */
    private void hideHint() {
        if (hintView.getVisibility() == View.VISIBLE) {
            hintView.animateAlpha(0.0F, HINT_HIDE_DURATION, new ThrottledToggle(uiHandler) {
                @Override
                void onDone(boolean postponed) {
                    hintView.setLayerVisibility(View.INVISIBLE);
                    updateHintPosition();
                }
            });
        }
    }

    /**
     * Hiding the bubble re-anchors the hint so its position matches the bubble's new edge
     * position.
     */
    void setBubbleVisible(boolean visible) {
        bubble.show(visible);
        if (!visible) {
            updateHintPosition();
        }
    }

    private void showBubbleIdle() {
        bubble.showIdle();
    }

    /**
     * Keeps the bubble out for HINT_VISIBLE_DURATION and resizes the tap window to the hint's
     * current bounds before the text is shown.
     */
    void showMessage(String message) {
        log("<61>");
        bubble.showFor(HINT_VISIBLE_DURATION);
        touchOverlay.updateBounds();
        showHint(message);
    }

    /**
     * Like showMessage but for the shorter SHOW_DURATION and without a hint.
     */
    void showBubble() {
        bubble.showFor(SHOW_DURATION);
    }

    /**
     * Hides the bubble, animated or at once, and fades any visible hint with it.
     */
    void hideBubble(boolean animated) {
        log("<62>" + animated + "<12>");
        bubble.hide(animated);
        hideHint();
    }

    /**
     * A tap on the hint hides it, lets the bubble slide back soon unless the user is holding it,
     * and reports the tap to the sidebar callback.
     */
    private void onHintTapped() {
        hideHint();
        if (!bubble.isPressed()) {
            bubble.hideSoon();
        }
        sidebarCallback.onBubbleTapped();
    }

    /**
     * Layers at this level listen through widgetListener directly, while the controllers' own
     * layers go through their inner listeners first.
     */
    private void registerOverlayView(FloatingWidget widget) {
        widget.setOverlayListener(widgetListener);
        overlayManager.addLayer(widget);
    }

    /**
     * Runs after a probe changes size. It reads width and height from the probes and pushes them
     * to the sidebar, the orientation state, the overlay manager, the bubble and the hint in that
     * order. The first call is detected by screenWidth still being 0; it also forces setPortrait
     * and runs the orientation check and layer refresh.
     */
    private void onScreenSizeChanged() {
        log("<63>" + windowManager.getDefaultDisplay().getWidth() + "<64>"
                + windowManager.getDefaultDisplay().getHeight());
        boolean isFullScreen = true;
        boolean firstLayout = screenWidth == 0;
        screenWidth = widthProbe.getWidth();
        int height = heightProbe.getHeight();
        if (sidebar != null) {
            sidebar.onScreenSize(screenWidth, height);
        }
        // Portrait when height exceeds width, as with 1080 x 1920; a square screen counts as
        // landscape. setPortrait runs only on a flip or on the first layout.
        if (height > screenWidth) {
            if (!portrait || firstLayout) {
                setPortrait(true);
            }
        } else if (portrait || firstLayout) {
            setPortrait(false);
        }
        if (overlayManager != null) {
            overlayManager.resize(screenWidth, height);
        }
        if (bubble != null) {
            bubble.onScreenSize(screenWidth, height);
        }
        if (overlayManager != null) {
            if (bubble != null && !bubble.isPressed()) {
                updateHintPosition();
            }
        }
        if (Build.VERSION.SDK_INT < 26) {
            // Below API 26 the state starts as full screen and turns false when either probe is
            // smaller than the display, for example a 1824 px column on a 1920 px high display.
            if (heightProbe.getHeight() < windowManager.getDefaultDisplay().getHeight()
                    || widthProbe.getWidth() < windowManager.getDefaultDisplay().getWidth()) {
                isFullScreen = false;
            }
            log("<41>" + isFullScreen);
            if (isFullScreen != fullScreen) {
                fullScreen = isFullScreen;
                if (sidebarCallback != null) {
                    sidebarCallback.onSystemUiChanged(isFullScreen);
                }
            }
        }
        // Only on the first layout: re-check landscape, invalidate layers and post
        // onLayoutRefreshed with the full-screen state.
        if (firstLayout) {
            refreshOrientation();
            refreshLayers();
        }
        log("<65>" + windowManager.getDefaultDisplay().getWidth() + "<64>"
                + windowManager.getDefaultDisplay().getHeight());
    }

    SidebarPanel getSidebar() {
        return sidebar;
    }

    /**
     * Ignored unless info is non-null and ready. A missing miniApp clears the icon with null bytes
     * and color 0; the sidebar header follows through selectItem and any visible hint fades out.
     */
    void applyBubbleInfo(AnalyticsEvent info) {
        if (info != null && info.ready) {
            if (bubble != null) {
                if (info.miniApp != null) {
                    bubble.setIcon(info.miniApp.icon, info.miniApp.bubbleBackgroundColor);
                } else {
                    bubble.setIcon(null, 0);
                }
            }
            if (sidebar != null) {
                sidebar.selectItem(info);
            }
            hideHint();
        }
    }

    /**
     * The hint points at the bubble's edge-snapped coordinates rather than at its current drag
     * position.
     */
    private void updateHintPosition() {
        hintView.setPosition(bubble.getAnchorX(), bubble.getAnchorY());
    }

    /**
     * The callback hears the change before portrait is stored. The sidebar's fullScreen flag
     * follows portrait directly, and that flag decides between footer and header menu button.
     */
    private void setPortrait(boolean isPortrait) {
        sidebarCallback.onPortraitChanged(isPortrait);
        portrait = isPortrait;
        if (sidebar != null) {
            sidebar.setFullScreen(isPortrait);
            sidebar.updateFooterVisibility();
        }
    }

    /**
     * Layers are invalidated now, but onLayoutRefreshed is sent on a later handler turn with
     * fullScreen as it is when the post runs.
     */
    private void refreshLayers() {
        if (overlayManager != null) {
            overlayManager.invalidateLayers();
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                sidebarCallback.onLayoutRefreshed(fullScreen);
            }
        });
    }

    void reloadSearch() {
        if (sidebar != null) {
            sidebar.reloadSearch();
        }
    }

    void setDockingEnabled(boolean enabled) {
        bubble.setDockingEnabled(enabled);
    }

    /**
     * True when the stored landscape flag disagrees with the current configuration.
     */
    private boolean hasOrientationChanged() {
        return landscape != CommonUtils.isLandscape(appContext);
    }

    /**
     * Passing !landscape equals passing the current value, since this branch runs only when the
     * two differ.
     */
    void checkOrientation() {
        if (hasOrientationChanged()) {
            updateOrientation(!landscape);
        }
    }

    private void refreshOrientation() {
        checkOrientation();
    }

    private void updateOrientation(boolean isLandscape) {
        log("<66>" + isLandscape);
        logStatic("<67>");
        landscape = isLandscape;
        log("<68>" + isLandscape + "<12>");
    }

    /**
     * Restores the bubble's screen state, lets the sidebar correct stray focus and refreshes
     * layers. The bubble comes back idle only if it was requested, shows its label, no hint is
     * visible and the device is interactive.
     */
    void onScreenOn() {
        bubble.setScreenOn(true);
        if (sidebar != null) {
            sidebar.onScreenOn();
        }
        overlayManager.refresh();
        if (bubble.isActive() && bubble.isIconShown() && hintView.getVisibility() != View.VISIBLE
                && CommonUtils.isInteractive(appContext)) {
            showBubbleIdle();
        }
    }

    /**
     * Only the bubble tracks screen off; while off, a bubble tap skips show(true).
     */
    void onScreenOff() {
        bubble.setScreenOn(false);
    }

    /**
     * Re-syncs on resume: overlay refresh, wake view, window types of tracked views, and on API 15
     * and later the input method flags matching interactivity.
     */
    void onWindowResume() {
        log("<69>" + CommonUtils.isInteractive(appContext));
        overlayManager.refresh();
        updateWakeView();
        // May be deferred: SafeWindowManager re-posts the update while a tracked addView is still
        // settling.
        windowManager.updateWindowTypes();
        if (CommonUtils.supportsApi15()) {
            if (CommonUtils.isInteractive(appContext)) {
                allowInputFocus();
            } else {
                blockInputFocus();
            }
        }
    }

    /**
     * Sets FLAG_ALT_FOCUSABLE_IM on both probes and pushes the new params, then asks the overlay
     * manager to disable focus; the probe part is skipped if either probe is null.
     */
    private void blockInputFocus() {
        if (widthProbe != null && heightProbe != null) {
            ((WindowManager.LayoutParams) widthProbe.getLayoutParams()).flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            ((WindowManager.LayoutParams) heightProbe.getLayoutParams()).flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            windowManager.updateViewLayout(widthProbe, widthProbe.getLayoutParams());
            windowManager.updateViewLayout(heightProbe, heightProbe.getLayoutParams());
        }
        overlayManager.disableFocus();
    }

    /**
     * Inverse of blockInputFocus: clears the flag on both probes and re-enables overlay focus.
     */
    private void allowInputFocus() {
        if (widthProbe != null && heightProbe != null) {
            ((WindowManager.LayoutParams) widthProbe.getLayoutParams()).flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            ((WindowManager.LayoutParams) heightProbe.getLayoutParams()).flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            windowManager.updateViewLayout(widthProbe, widthProbe.getLayoutParams());
            windowManager.updateViewLayout(heightProbe, heightProbe.getLayoutParams());
        }
        overlayManager.enableFocus();
    }

    /**
     * Each setter forwards to the sidebar. SidebarPanel calls most of these listeners without null
     * checks, so they must be set before its buttons and menus can be used.
     */
    void setItemSelectListener(ItemSelectListener listener) {
        if (sidebar != null) {
            sidebar.setItemSelectListener(listener);
        }
    }

    void setItemActivateListener(ItemActivateListener listener) {
        if (sidebar != null) {
            sidebar.setItemActivateListener(listener);
        }
    }

    void setSearchListener(BaseSearchView.LinkCallback listener) {
        if (sidebar != null) {
            sidebar.setSearchListener(listener);
        }
    }

    void setSidebarEvents(SidebarEvents listener) {
        if (sidebar != null) {
            sidebar.setSidebarEvents(listener);
        }
    }

    void log(String message) {
        CommonUtils.logDebugTagged("<121>", message);
    }

    static void logStatic(String message) {
        CommonUtils.logMessage("<121>", message);
    }

    /**
     * Receives interactive changes from the overlay manager and hands them to the bubble, which
     * passes them on to its drag overlay's animated flag.
     */
    class ScreenStateListener implements OverlayManager.ResultCallback {
        private ScreenStateListener() {
        }

        @Override
        public void onResult(boolean interactive) {
            log("<120>" + interactive + "<12>");
            bubble.setInteractive(interactive);
        }
    }

    /**
     * Wraps the system WindowManager, keeps track of the views it added itself and re-adds them when
     * the overlay window type changes.
     */
    static class SafeWindowManager implements WindowManager {
        /**
         * True from a tracked add until the posted reset runs; during that time updateWindowTypes
         * re-posts itself instead of re-adding views.
         */
        private boolean suppressTypeUpdates;
        private final Context context;
        private final ClearablePoster handler;
        /**
         * Holds only views added through addView or a tracked addViewInternal; these are the views
         * applyWindowTypes can re-type and re-add.
         */
        private final ArrayList<View> attachedViews;
        private final WindowManager delegate;

        SafeWindowManager(Context context, WindowManager delegate) {
            this.context = context;
            handler = ClearablePoster.newMainThreadInstance();
            attachedViews = new ArrayList<>();
            this.delegate = delegate;
        }

        /**
         * Read-only calls go straight to the wrapped system manager.
         */
        @Override
        public Display getDefaultDisplay() {
            return delegate.getDefaultDisplay();
        }

        @Override
        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            delegate.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public Region getCurrentImeTouchRegion() {
            return delegate.getCurrentImeTouchRegion();
        }

        /**
         * Skips the system call for a view without a parent, where WindowManager would throw for a
         * view it does not hold, and always drops the view from the tracked list.
         */
        @Override
        public void removeViewImmediate(View view) {
            if (view.getParent() != null) {
                delegate.removeViewImmediate(view);
            }
            attachedViews.remove(view);
        }

        @Override
        public void removeView(View view) {
            if (view.getParent() != null) {
                delegate.removeView(view);
            }
            attachedViews.remove(view);
        }

        /**
         * A tracked add forces the current overlay type into params, records the view and raises
         * suppressTypeUpdates until the posted reset runs. The attached checks below only log;
         * delegate.addView runs in every case.
         */
        void addViewInternal(View view, WindowManager.LayoutParams params, boolean tracked) {
            if (tracked) {
                params.type = CommonUtils.getOverlayWindowType(context);
                suppressTypeUpdates = true;
                attachedViews.add(view);
                handler.clearAndPost(new Runnable() {
                    @Override
                    public void run() {
                        suppressTypeUpdates = false;
                    }
                });
            }
            if (Build.VERSION.SDK_INT >= 19 && view.isAttachedToWindow()) {
                log("<110>" + view);
            }
            if (view.getParent() != null) {
                log("<111>" + view);
            }
            delegate.addView(view, params);
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Every public addView is tracked; untracked adds happen only through addViewInternal
            // with false.
            addViewInternal(view, (WindowManager.LayoutParams) params, true);
        }

        /**
         * Updates only attached views and otherwise just logs; a type change on an attached view
         * is logged but still passed on.
         */
        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            log("<112>");
            if (view.getParent() != null) {
                if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                        != ((WindowManager.LayoutParams) params).type && Build.VERSION.SDK_INT >= 19
                        && view.isAttachedToWindow()) {
                    log("<113>" + view);
                }
                delegate.updateViewLayout(view, params);
            } else {
                log("<114>" + view);
            }
        }

        /**
         * Compares each tracked view's type with the current overlay type and rewrites mismatches
         * in place. Changed views are gathered first and re-added after the loop, because
         * removeViewImmediate and addViewInternal both edit attachedViews and would break the
         * iteration.
         */
        private void applyWindowTypes() {
            int type = CommonUtils.getOverlayWindowType(context);
            ArrayList<View> changed = null;
            for (View view : attachedViews) {
                log("<115>" + view + "<116>" + ((WindowManager.LayoutParams) view.getLayoutParams()).type + "<117>" + type);
                if (((WindowManager.LayoutParams) view.getLayoutParams()).type != type) {
                    ((WindowManager.LayoutParams) view.getLayoutParams()).type = type;
                    if (changed == null) {
                        changed = new ArrayList<>();
                    }
                    changed.add(view);
                }
            }
            if (changed != null) {
                for (View view : changed) {
                    removeViewImmediate(view);
                    // Re-adding through the tracked path puts the view back in attachedViews and
                    // raises suppressTypeUpdates again.
                    addViewInternal(view, (WindowManager.LayoutParams) view.getLayoutParams(), true);
                }
            }
        }

        /**
         * While suppressed it posts itself to try again later; otherwise it applies the types at
         * once.
         */
        void updateWindowTypes() {
            log("<118>");
            if (suppressTypeUpdates) {
                handler.clearAndPost(new Runnable() {
                    @Override
                    public void run() {
                        updateWindowTypes();
                    }
                });
            } else {
                applyWindowTypes();
            }
        }

        void log(String message) {
            CommonUtils.logDebugTagged("<119>", message);
        }
    }

    /**
     * Builds the sidebar window from layout resources and manages its item footer, drawer menu,
     * alternate menu, loading view, search view and footer view. Opening and closing slide a
     * bitmap snapshot on a backdrop layer while the real window is hidden or moved off-screen.
     * Open, close and menu decisions are requested through SidebarEvents, not taken here.
     */
    static class SidebarPanel {
        private PressableLayout btnBack;
        private LinearLayout navMenuLayout;
        private LinearLayout altMenuLayout;
        private FrameLayout appsArea;
        private WindowManager.LayoutParams sidebarParams;
        private WindowManager.LayoutParams menuParams;
        private WidthAnimation menuAnimation;
        private boolean menuOpen;
        private boolean altMenuShown;
        private DrawerView menuView;
        private PressableLayout btnMenu;
        private PressableLayout btnHeaderMenu;
        private PressableLayout btnClose;
        private PressableLayout btnFullScreen;
        /**
         * Item the drawer marks as current; postMenuUpdate applies it except when full screen and
         * several items both hold.
         */
        private AnalyticsEvent currentItemInfo;
        /**
         * True while the nav menu holds more than one item; decides with fullScreen whether the
         * footer or the header menu button is shown.
         */
        private boolean hasMultipleItems;
        /**
         * Item marked for closing while the drawer is open, 0 meaning none; closeMenu sends its
         * close request and resets it.
         */
        private long pendingCloseId;
        /**
         * Id of the selected item, used by the close button, the favicon click and
         * handleMenuItemClose; 0 before any selectItem.
         */
        private long selectedId;
        private ItemSelectListener itemSelectListener;
        private DrawerView.DrawerCallback drawerCallback;
        private SidebarEvents sidebarEvents;
        private SidebarCallback sidebarCallback;
        private FooterView footerView;
        private ItemActivateListener itemActivateListener;
        private DrawerListener drawerListener;
        private BaseSearchView searchView;
        private BaseSearchView.LinkCallback searchListener;
        private FloatingWidget.OverlayListener widgetListener;
        private FloatingWidget.OverlayListener innerListener;
        /**
         * Full screen width; the hidden sidebar x and backdrop offset are its negative, and the
         * content width is 0.8 of it.
         */
        private int sidebarBaseWidth;
        private boolean fullScreen;
        private SidebarRoot sidebarRoot;
        /**
         * Size of the last snapshot, 0 after a failed capture; onRootSizeChanged compares it with
         * the panel size to decide on a new capture.
         */
        private int bitmapWidth;
        private int bitmapHeight;
        private ResourceLoader resourceLoader;
        private View loadingView;
        private LinearLayout contentLayout;
        private ColorLayer appPanel;
        private BitmapLayer backdropView;
        private LinearLayout headerLayout;
        private FrameLayout hideSidebarButton;
        private LinearLayout footerLayout;
        private TextView titleView;
        private PressableLayout faviconButton;
        /**
         * Logical open state, set before the animations start so listeners and touch handlers see
         * the new state at once.
         */
        private boolean sidebarOpenState = false;
        private int sidebarHeight = 0;
        private int sidebarWidth = 0;
        /**
         * Guards reads and inserts of navMenuLayout children in the item methods; Java monitors
         * are reentrant, so removeItem can call indexOfItem while holding it.
         */
        private final Object childLock = new Object();
        /**
         * Read from manifest meta-data in initViews; false hides the footer and zeroes the footer
         * offset and height.
         */
        private boolean footerSupported = true;
        private Context context;
        private SafeWindowManager windowManager;
        private OverlayManager overlayManager;
        private AnalyticsTracker tracker;
        private ClearablePoster uiHandler;

        /**
         * Listeners are created before initViews because registerOverlay there hands innerListener
         * to the backdrop and color layers; the touch handlers come last since they use
         * sidebarRoot built in initViews.
         */
        SidebarPanel(Context context, SafeWindowManager windowManager, OverlayManager overlayManager) {
            this.context = context;
            this.windowManager = windowManager;
            this.overlayManager = overlayManager;
            tracker = AnalyticsTracker.getZentaniaInstance(this.context);
            uiHandler = ClearablePoster.createTrackedInstance();
            createListeners();
            initViews();
            setupCloseButton();
            initTouchHandlers();
        }

        private void initViews() {
            // Reads the boolean meta-data key from the application info; any failure leaves the
            // footer supported.
            try {
                ApplicationInfo applicationInfo;
                if (context.getPackageManager() != null) {
                    applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                } else {
                    applicationInfo = null;
                }
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    footerSupported = applicationInfo.metaData.getBoolean("com.zentania.sdk.footerViewSupported", true);
                }
            } catch (Exception e) {
                footerSupported = true;
            }
            resourceLoader = new ResourceLoader(context, null);
            // Views are looked up by resource name; each cast expects the name to resolve to the
            // stated widget type.
            navMenuLayout = (LinearLayout) resourceLoader.findViewByName("zentania_navMenu");
            altMenuLayout = (LinearLayout) resourceLoader.findViewByName("zentania_altMenu");
            FrameLayout sidebarLayout = (FrameLayout) resourceLoader.findViewByName("zentania_sidebar");
            contentLayout = (LinearLayout) resourceLoader.findViewByName("zentania_content");
            headerLayout = (LinearLayout) resourceLoader.findViewByName("zentania_header");
            footerLayout = (LinearLayout) resourceLoader.findViewByName("zentania_footer");
            titleView = (TextView) resourceLoader.findViewByName("zentania_title");
            titleView.setTextColor(Color.WHITE);
            appsArea = (FrameLayout) resourceLoader.findViewByName("zentania_apps_area");
            faviconButton = createFaviconButton(resourceLoader.findViewByName("btnFavicon"));
            btnBack = createBackButton(resourceLoader.findViewByName("btnBack"));
            // The back and favicon buttons each delegate events to the other; the back button
            // starts hidden and the favicon disabled until updateHeader shows an item with an
            // icon.
            btnBack.delegateEventsTo(faviconButton);
            btnBack.setClickable(true);
            faviconButton.delegateEventsTo(btnBack);
            hideBackButton();
            faviconButton.setEnabled(false);
            btnMenu = createMenuButton(resourceLoader.findViewByName("zentania_btnMenu"));
            btnHeaderMenu = createHeaderMenuButton(resourceLoader.findViewByName("zentania_btnHeaderMenu"));
            // Hidden until updateFooterVisibility chooses between the footer and this button.
            btnHeaderMenu.setVisibility(View.GONE);
            hideSidebarButton = (FrameLayout) resourceLoader.findViewByName("zentania_btnHideSidebar");
            styleHideButton(hideSidebarButton);
            btnFullScreen = PressableLayout.wrap(resourceLoader.findViewByName("zentania_btnFullScreen"), context);
            btnFullScreen.setPressedBackgroundColor(0x66FFFFFF);
            btnFullScreen.setDefaultForeground("iVBORw0KGgoAAAANSUhEUgAAAB8AAAAfCAYAAAAfrhY5AAAAJ0lEQVR42u3NAQkAAAgDsPcvrSmOIFuBJXBtCuRyuVwul8vlj3NoWYno3Xcn7DlYAAAAAElFTkSuQmCC");
            btnFullScreen.setVisibility(View.GONE);
            btnClose = PressableLayout.wrap(resourceLoader.findViewByName("zentania_btnCloseMiniApp"), context);
            // The close icon is square, sized from the button's content width on both axes and
            // drawn in the title's text color.
            btnClose.setDefaultForeground(new PictureDrawable(IconFactory.createCloseIcon(
                    CommonUtils.getViewContentWidth(btnClose), CommonUtils.getViewContentWidth(btnClose),
                    titleView.getCurrentTextColor(), CommonUtils.convertDpToPx(3.5F, context))));
            btnClose.setPressedBackgroundColor(0x66FFFFFF);
            loadingView = resourceLoader.findViewByName("zentania_loading");
            // The loading view starts detached; addLoadingView and captureSnapshot re-attach it,
            // always at index 0 of the apps area.
            appsArea.removeView(loadingView);
            loadingView.setVisibility(View.VISIBLE);
            sidebarLayout.setBackgroundColor(Color.TRANSPARENT);
            // Sidebar window: wrap-content width, full height, overlay type, translucent; the
            // flags value is passed as given.
            sidebarParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, CommonUtils.getOverlayWindowType(context), 524824,
                    PixelFormat.TRANSLUCENT);
            // Sets private flag 0x40 through reflection where the platform allows it.
            try {
                Field privateFlagsField = WindowManager.LayoutParams.class.getDeclaredField("privateFlags");
                int privateFlags = privateFlagsField.getInt(sidebarParams);
                privateFlagsField.set(sidebarParams, privateFlags | 0x40);
            } catch (NoSuchFieldException | IllegalAccessException e) {
            }
            sidebarParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Starts one display width to the left, fully off-screen, until setSidebarX moves it
            // to 0.
            sidebarParams.x = -windowManager.getDefaultDisplay().getWidth();
            sidebarParams.y = 0;
            sidebarParams.layoutAnimationParameters = null;
            // appPanel is a color layer faded to alpha 120 on open and backdropView shows the
            // snapshot while sliding; both start invisible and report through innerListener.
            appPanel = new ColorLayer(context, ClearablePoster.createTrackedInstance());
            appPanel.setLayerAlpha(0);
            appPanel.setLayerVisibility(View.INVISIBLE);
            registerOverlay(appPanel);
            backdropView = new BitmapLayer(context, ClearablePoster.createTrackedInstance());
            backdropView.setLayerVisibility(View.INVISIBLE);
            registerOverlay(backdropView);
            sidebarRoot = new SidebarRoot(context);
            sidebarLayout.setLayoutParams(sidebarParams);
            // The layout's children move into SidebarRoot, which supplies the key and size
            // listeners; the emptied layout is dropped from the loader and the root is added as a
            // tracked window that starts invisible.
            CommonUtils.moveAllChildrenToNewParent(sidebarLayout, sidebarRoot);
            sidebarRoot.setKeyListener(new KeyListenerImpl());
            sidebarRoot.setSizeListener(new LayoutListenerImpl());
            sidebarRoot.readBorderFromSidebar();
            sidebarRoot.setVisibility(View.INVISIBLE);
            resourceLoader.removeView(sidebarLayout);
            windowManager.addView(sidebarRoot, sidebarParams);
        }

        /**
         * Creates the listener that forwards widget events to the outer listener and reacts to the
         * backdrop layer having moved.
         */
        void createListeners() {
            innerListener = new FloatingWidget.OverlayListener() {
                @Override
                public void onVisibilityChanged(FloatingWidget widget, boolean visible) {
                    widgetListener.onVisibilityChanged(widget, visible);
                }

                @Override
                public void onPositionChanged(FloatingWidget widget, int x, int y) {
                    widgetListener.onPositionChanged(widget, x, y);
                    // On each backdrop position report, an open sidebar shows the real window and
                    // moves it to x 0, while a closed one hides the backdrop and the color layer.
                    if (widget == backdropView) {
                        log("<87>" + sidebarParams.x);
                        if (sidebarOpenState) {
                            sidebarRoot.setVisibility(View.VISIBLE);
                            setSidebarX(true);
                        } else {
                            backdropView.setLayerVisibility(View.INVISIBLE);
                            appPanel.setLayerVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onMoved(FloatingWidget widget) {
                    widgetListener.onMoved(widget);
                }

                @Override
                public void onStopped(FloatingWidget widget) {
                    widgetListener.onStopped(widget);
                }

                @Override
                public void onPropertyUpdated(FloatingWidget widget, float fromValue, float toValue, int property) {
                    widgetListener.onPropertyUpdated(widget, fromValue, toValue, property);
                }

                @Override
                public void onPropertyFinished(FloatingWidget widget, float fromValue, float toValue, int property) {
                    widgetListener.onPropertyFinished(widget, fromValue, toValue, property);
                }

                @Override
                public void onFinished(FloatingWidget widget) {
                    widgetListener.onFinished(widget);
                }

                @Override
                public void onBoundsChanged(FloatingWidget widget, int x, int y) {
                    widgetListener.onBoundsChanged(widget, x, y);
                }

                @Override
                public void onEvent(FloatingWidget widget, String type, int id) {
                    widgetListener.onEvent(widget, type, id);
                }
            };
        }

        private void initTouchHandlers() {
            // Drawer actions: dismiss asks to close the sidebar, an item tap selects it with
            // source "Menu", and a close tap goes through handleMenuItemClose while the menu is
            // open.
            drawerCallback = new DrawerView.DrawerCallback() {
                @Override
                public void onDismiss() {
                    sidebarEvents.onCloseRequested();
                }

                @Override
                public void onItemClicked(long id) {
                    itemSelectListener.onItemSelected(id, "Menu");
                }

                @Override
                public void onItemCloseClicked(long id) {
                    if (menuOpen) {
                        handleMenuItemClose(id);
                    } else {
                        itemSelectListener.onItemCloseRequested(id);
                    }
                }
            };
            sidebarRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!sidebarOpenState) {
                            return false;
                        }
                        // Outside means beyond the content's right edge or coordinates summing to
                        // exactly 0; such a down is reported and consumed, and a closed sidebar
                        // passes every touch on.
                        if (event.getX() > contentLayout.getWidth() || event.getX() + event.getY() == 0.0F) {
                            sidebarEvents.onClickSource(ClickSource.CLICK_OUTSIDE);
                            return true;
                        }
                    }
                    return false;
                }
            });
            sidebarRoot.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    log("<88>" + hasFocus + "<12>");
                }
            });
            // An empty child whose only role is to observe window focus: each change hides the
            // soft keyboard and re-syncs the menu buttons' pressed state.
            FrameLayout focusTracker = new FrameLayout(context) {
                @Override
                public void onWindowFocusChanged(boolean hasWindowFocus) {
                    super.onWindowFocusChanged(hasWindowFocus);
                    log("<89>" + hasWindowFocus + "<12>");
                    CommonUtils.hideSoftKeyboard(SidebarPanel.this.context, sidebarRoot);
                    updateButtonStates();
                }
            };
            sidebarRoot.addView(focusTracker);
            // The root is focusable even in touch mode; the window's own focusability is switched
            // separately through FLAG_NOT_FOCUSABLE.
            sidebarRoot.setFocusable(true);
            sidebarRoot.setFocusableInTouchMode(true);
        }

        void setWidgetListener(FloatingWidget.OverlayListener listener) {
            widgetListener = listener;
        }

        void setSidebarCallback(SidebarCallback callback) {
            sidebarCallback = callback;
        }

        private void registerOverlay(FloatingWidget widget) {
            widget.setOverlayListener(innerListener);
            overlayManager.addLayer(widget);
        }

        /**
         * Dark gray stripes icon, fully opaque even when disabled; a click asks to close only when
         * CommonUtils.canGoBack accepts the selected item.
         */
        private PressableLayout createFaviconButton(View view) {
            PressableLayout button = PressableLayout.wrap(view, context);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            assert layoutParams != null;
            Picture picture = IconFactory.createStripesIcon(CommonUtils.getViewContentWidth(button),
                    CommonUtils.getViewContentHeight(button), 0xFF515151, context);
            button.setPressedBackgroundColor(0xFF555555);
            button.setDisabledAlpha(255);
            button.setDefaultForeground(new PictureDrawable(picture));
            button.setShouldBePressedUntilReleased(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CommonUtils.canGoBack(selectedId)) {
                        sidebarEvents.onCloseRequested();
                    }
                }
            });
            return button;
        }

        /**
         * Back icon in the title color; the button has no click listener of its own, and its
         * events are delegated to the favicon button.
         */
        private PressableLayout createBackButton(View view) {
            PressableLayout button = PressableLayout.wrap(view, context);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            assert layoutParams != null;
            Picture picture = IconFactory.createBackIcon(CommonUtils.getViewContentWidth(button),
                    CommonUtils.getViewContentHeight(button), titleView.getCurrentTextColor(), context);
            button.setPressedBackgroundColor(0xFF555555);
            button.setDefaultForeground(new PictureDrawable(picture));
            button.setShouldBePressedUntilReleased(true);
            return button;
        }

        /**
         * Edge bar background at the button's declared size; a down event toggles the menu and is
         * consumed, any other event is not.
         */
        private PressableLayout createMenuButton(View view) {
            PressableLayout button = PressableLayout.wrap(view, context);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            assert layoutParams != null;
            Picture foreground = IconFactory.createStripesIcon(CommonUtils.getViewContentWidth(button),
                    CommonUtils.getViewContentHeight(button), 0xFF515151, context);
            Picture background = IconFactory.createEdgeBarIcon(layoutParams.width, layoutParams.height, 0xFFDEDEDE, context);
            button.setDefaultBackgroundDrawable(new PictureDrawable(background));
            button.setPressedBackgroundColor(0xFFDDDDDD);
            button.setDefaultForeground(new PictureDrawable(foreground));
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    boolean handled;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        toggleMenu("Footer Menu");
                        handled = true;
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            });
            return button;
        }

        /**
         * Mirror of the menu button with swapped colors; its pressed foreground reuses btnMenu's
         * foreground, so btnMenu must be created first. The down toggles the menu but returns
         * false, leaving the event to the button.
         */
        private PressableLayout createHeaderMenuButton(View view) {
            PressableLayout button = PressableLayout.wrap(view, context);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            assert layoutParams != null;
            Picture foreground = IconFactory.createStripesIcon(CommonUtils.getViewContentWidth(button),
                    CommonUtils.getViewContentHeight(button), 0xFFDEDEDE, context);
            Picture background = IconFactory.createShortEdgeBarIcon(layoutParams.width, layoutParams.height,
                    0xFF515151, context);
            button.setDefaultBackgroundDrawable(new PictureDrawable(background));
            button.setPressedBackgroundColor(0xFFDDDDDD);
            button.setDefaultForeground(new PictureDrawable(foreground));
            button.setPressedForeground(btnMenu.getDefaultForeground());
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        toggleMenu("Header Menu");
                    }
                    return false;
                }
            });
            return button;
        }

        /**
         * The favicon button is enabled exactly while the back button is visible.
         */
        private void showBackButton() {
            btnBack.setVisibility(View.VISIBLE);
            faviconButton.setEnabled(true);
        }

        private void hideBackButton() {
            btnBack.setVisibility(View.GONE);
            faviconButton.setEnabled(false);
        }

        /**
         * Does not change menuOpen: it asks sidebarEvents to dismiss or open and returns which it
         * asked for; menuOpen changes only in openMenu and closeMenu.
         */
        private boolean toggleMenu(String source) {
            boolean opened;
            if (menuOpen) {
                sidebarEvents.onDismissRequested(source);
                opened = false;
            } else {
                sidebarEvents.onMenuRequested(source);
                opened = true;
            }
            return opened;
        }

        /**
         * Built on the first openMenu. A down inside the menu's own bounds asks to dismiss;
         * elsewhere touches are moved into sidebar coordinates by the offset between the windows,
         * so menu y 150 and sidebar y 0 shift a touch at y 10 to 160.
         */
        private void initMenuView() {
            menuView = new DrawerView(drawerCallback, context);
            menuView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (new RectF(0.0F, 0.0F, menuParams.width, menuParams.height).contains(event.getX(), event.getY())) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            sidebarEvents.onDismissRequested(null);
                            return true;
                        }
                    } else {
                        // Touches outside the menu go to the sidebar, in sidebar coordinates.
                        event.setLocation(event.getX() + (menuParams.x - sidebarParams.x),
                                event.getY() + (menuParams.y - sidebarParams.y));
                        sidebarRoot.dispatchTouchEvent(event);
                    }
                    return false;
                }
            });
            // Start values only: size 0 x 0, x 0, y equal to the footer offset and not focusable;
            // openMenu sets the real size before every add.
            menuParams = new WindowManager.LayoutParams(0, 0, 0, getFooterOffset(),
                    CommonUtils.getOverlayWindowType(context), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        /**
         * Opens the drawer as its own window between header and footer. Its height is the panel
         * height minus header and footer offset, e.g. 1920 - 150 - 0 = 1770. An attached window is
         * re-added so new params apply, and in full screen with several items the alternate menu
         * slides in.
         */
        void openMenu() {
            if (menuView == null) {
                initMenuView();
            }
            if (altMenuLayout.getChildCount() == 0) {
                createAltMenu();
            }
            // Disabled until closeMenu re-enables them.
            btnClose.setEnabled(false);
            btnFullScreen.setEnabled(false);
            float alpha = fullScreen ? 0.7F : 1.0F;
            menuParams.width = sidebarRoot.getPanelWidth();
            // The window gravity stays top-left; the bottom-left value only goes to menuView.show
            // when a footer offset exists.
            int gravity = Gravity.TOP | Gravity.LEFT;
            menuParams.gravity = Gravity.TOP | Gravity.LEFT;
            menuParams.y = getHeaderHeight();
            menuParams.height = sidebarRoot.getPanelHeight() - getHeaderHeight() - getFooterOffset();
            if (getFooterOffset() > 0) {
                gravity = Gravity.BOTTOM | Gravity.LEFT;
            }
            if (menuView.getParent() != null) {
                windowManager.removeViewImmediate(menuView);
            }
            windowManager.addView(menuView, menuParams);
            menuOpen = true;
            updateButtonStates();
            postMenuUpdate();
            menuView.highlightItem(0L);
            menuView.animateIn();
            menuView.show(alpha, gravity);
            if (fullScreen && hasMultipleItems) {
                showAltMenu();
            }
        }

        /**
         * No-op when closed. Animated, the window is removed after animateOut finishes if still
         * attached; then any pending item close is sent and the header brightened again.
         */
        void closeMenu(boolean animated) {
            if (menuOpen) {
                menuOpen = false;
                btnClose.setEnabled(true);
                btnFullScreen.setEnabled(true);
                updateButtonStates();
                if (animated) {
                    menuView.animateOut(new Runnable() {
                        @Override
                        public void run() {
                            if (menuView != null && menuView.getParent() != null) {
                                windowManager.removeView(menuView);
                            }
                        }
                    });
                } else if (menuView.getParent() != null) {
                    windowManager.removeView(menuView);
                }
                animateAltMenuOut(animated);
                long closeId = pendingCloseId;
                if (closeId != 0L) {
                    itemSelectListener.onItemCloseRequested(closeId);
                    undimHeader();
                    pendingCloseId = 0L;
                }
            }
        }

        /**
         * Marks the header while its item waits to be closed: title text at alpha 80 of 255 and
         * favicon at 128.
         */
        private void dimHeader() {
            if (titleView.getTextColors() != null) {
                titleView.setTextColor(titleView.getTextColors().withAlpha(80));
            }
            faviconButton.setViewAlpha(128);
        }

        private void undimHeader() {
            if (titleView.getTextColors() != null) {
                titleView.setTextColor(titleView.getTextColors().withAlpha(255));
            }
            faviconButton.setViewAlpha(255);
        }

        /**
         * Built once, while altMenuLayout is empty: a single 45 dp button with 5 dp margins and
         * padding that activates the settings folder. The width animation targets the panel width
         * at creation time.
         */
        private void createAltMenu() {
            PressableLayout button = PressableLayout.create(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) CommonUtils.convertDpToPx(45.0F, context),
                    (int) CommonUtils.convertDpToPx(45.0F, context));
            params.leftMargin = params.rightMargin = (int) CommonUtils.convertDpToPx(5.0F, context);
            button.setPadding((int) CommonUtils.convertDpToPx(5.0F, context), (int) CommonUtils.convertDpToPx(5.0F, context),
                    (int) CommonUtils.convertDpToPx(5.0F, context), (int) CommonUtils.convertDpToPx(5.0F, context));
            button.setLayoutParams(params);
            button.setDefaultForeground("iVBORw0KGgoAAAANSUhEUgAAADoAAAA6CAYAAADhu0ooAAAAn0lEQVR42u3awRHDIBADQLdI/8UkLcSxgTu0mnEB+8MnXZeISELGGJ9fvqNxLdFPcS3Qs5BlsLOBJcCrkVuwu5BLsbuRS7BVkFOx1ZBTsFWRr2MjoNWRr2C7IB9jQU+CdkP+jQU9CdoVeRsLCgoKCgoKCuoJCOqf1IUB1CXQbdelPqt/URsqglX7wWONqPlN1KAqbiIXNXqMnLGKiNzNF7V1thw2/Op2AAAAAElFTkSuQmCC");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemActivateListener.onItemActivated(SdkConstants.SettingsFolder.SETTINGS_FOLDER_ID);
                }
            });
            altMenuLayout.addView(button);
            menuAnimation = new WidthAnimation(altMenuLayout, sidebarRoot.getPanelWidth());
        }

        private void showAltMenu() {
            animateAltMenu(true);
        }

        /**
         * Animated: expands over 200 ms after an ALT_MENU_DELAY start offset. Not animated:
         * cancels any running animation and sets the target width directly. Either way
         * altMenuShown records the end state.
         */
        private void animateAltMenu(boolean animated) {
            if (animated) {
                menuAnimation.expand();
                menuAnimation.setDuration(200L);
                menuAnimation.setStartOffset(ALT_MENU_DELAY);
                altMenuLayout.startAnimation(menuAnimation);
            } else {
                altMenuLayout.clearAnimation();
                if (altMenuLayout.getLayoutParams() != null) {
                    altMenuLayout.getLayoutParams().width = menuAnimation.getTargetWidth();
                    altMenuLayout.requestLayout();
                }
            }
            altMenuShown = true;
        }

        /**
         * Inverse of animateAltMenu, collapsing the layout to width 0.
         */
        private void animateAltMenuOut(boolean animated) {
            if (animated) {
                menuAnimation.collapse();
                menuAnimation.setStartOffset(ALT_MENU_DELAY);
                altMenuLayout.startAnimation(menuAnimation);
            } else {
                altMenuLayout.clearAnimation();
                if (altMenuLayout.getLayoutParams() != null) {
                    altMenuLayout.getLayoutParams().width = 0;
                    altMenuLayout.requestLayout();
                }
            }
            altMenuShown = false;
        }

        private void updateButtonStates() {
            if (btnMenu != null) {
                btnMenu.setPressed(menuOpen);
            }
            if (btnHeaderMenu != null) {
                btnHeaderMenu.setPressed(menuOpen);
            }
        }

        /**
         * Runs on a later handler turn and rechecks menuOpen then, so a menu closed in between is
         * left alone; the current item is marked only outside the full-screen, several-items case.
         */
        private void postMenuUpdate() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (menuView != null && menuOpen) {
                        ArrayList<AnalyticsEvent> items = getItems();
                        menuView.setItems(items);
                        if (!fullScreen || !hasMultipleItems) {
                            menuView.setCurrentItem(currentItemInfo);
                        }
                    }
                }
            });
        }

        /**
         * Re-adds an open menu window with the current overlay type; the add is untracked, so
         * applyWindowTypes leaves it alone.
         */
        private void refreshMenuOverlay() {
            if (menuView != null && menuOpen) {
                if (menuView.getParent() != null) {
                    windowManager.removeViewImmediate(menuView);
                }
                menuParams.type = CommonUtils.getOverlayWindowType(context);
                windowManager.addViewInternal(menuView, menuParams, false);
                menuView.requestLayout();
            }
        }

        /**
         * Refreshes the menu window, then removes the loading view now or after 2000 ms; the
         * delayed post carries loadingView as its token, the same token addLoadingView and
         * removeLoadingView pass to removeAllPostsFromQueue.
         */
        void hideLoading(boolean delayed) {
            log("<90>");
            refreshMenuOverlay();
            if (delayed) {
                uiHandler.postOnce(new Runnable() {
                    @Override
                    public void run() {
                        removeLoadingView();
                    }
                }, 2000, loadingView);
            } else {
                removeLoadingView();
            }
        }

        void showLoading() {
            log("<91>");
            addLoadingView();
        }

        /**
         * Scans every child and keeps the last match, so with duplicate ids the highest index
         * wins; -1 when nothing matches.
         */
        private int indexOfItem(long id) {
            int index;
            synchronized (childLock) {
                index = -1;
                for (int i = 0; i < navMenuLayout.getChildCount(); i++) {
                    View child = navMenuLayout.getChildAt(i);
                    AnalyticsEvent tag;
                    if (child != null) {
                        tag = (AnalyticsEvent) child.getTag();
                    } else {
                        tag = null;
                    }
                    if (tag != null && tag.appId == id) {
                        index = i;
                    }
                }
            }
            return index;
        }

        boolean containsItem(long id) {
            return indexOfItem(id) != -1;
        }

        /**
         * Rebinds every child tagged with the event's appId, refreshes an open menu and
         * re-captures the snapshot only if something matched. The cast expects each nav child to
         * be an ItemView, as createItemView makes.
         */
        void updateItem(AnalyticsEvent event, boolean updateBadge, boolean updateIcon) {
            boolean found = false;
            for (int i = 0; i < navMenuLayout.getChildCount(); i++) {
                ItemView child = (ItemView) navMenuLayout.getChildAt(i);
                AnalyticsEvent tag;
                if (child != null) {
                    tag = (AnalyticsEvent) child.getTag();
                } else {
                    tag = null;
                }
                if (tag != null && tag.appId == event.appId) {
                    bindItem(child, event, updateBadge, updateIcon);
                    found = true;
                }
            }
            if (menuOpen) {
                menuView.refreshItems();
            }
            if (found) {
                scheduleSnapshot();
            }
        }

        private boolean isSidebarOpen() {
            return sidebarOpenState;
        }

        private void dispatchClick(ClickSource source) {
            sidebarEvents.onClickSource(source);
        }

        /**
         * Same outside rule as the root's touch listener; the overlay-wide listener in
         * setupOutsideTouch relies on it.
         */
        private boolean isOutsideTouch(MotionEvent event) {
            return event.getX() > contentLayout.getWidth() || event.getX() + event.getY() == 0.0F;
        }

        /**
         * Adds the loading view at index 0 if detached and calls removeAllPostsFromQueue with it
         * as token, the token of a delayed hideLoading removal.
         */
        private void addLoadingView() {
            if (loadingView.getParent() == null) {
                appsArea.addView(loadingView, 0);
            }
            uiHandler.removeAllPostsFromQueue(loadingView);
        }

        private void removeLoadingView() {
            if (loadingView.getParent() != null) {
                appsArea.removeView(loadingView);
            }
            uiHandler.removeAllPostsFromQueue(loadingView);
        }

        /**
         * Plus icon on a ring. Every touch is consumed, but only the down plays the click sound
         * and keyboard-tap haptic and reports CLICK_HIDE_BUTTON.
         */
        private void styleHideButton(FrameLayout layout) {
            PressableLayout button = PressableLayout.wrap(layout, context);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();
            assert layoutParams != null;
            Picture foreground = IconFactory.createPlusIcon(CommonUtils.getViewContentWidth(button),
                    CommonUtils.getViewContentHeight(button), context);
            button.setDefaultForeground(new PictureDrawable(foreground));
            Picture background = IconFactory.createRingIcon(layoutParams.width, layoutParams.height, context);
            button.setDefaultBackgroundDrawable(new PictureDrawable(background));
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        sidebarEvents.onClickSource(ClickSource.CLICK_HIDE_BUTTON);
                    }
                    return true;
                }
            });
        }

        /**
         * Defers captureSnapshot to the handler; nothing is posted before the backdrop exists.
         */
        private void scheduleSnapshot() {
            if (backdropView != null) {
                uiHandler.postOnce(new Runnable() {
                    @Override
                    public void run() {
                        captureSnapshot();
                    }
                });
            }
        }

        /**
         * Draws the sidebar into a bitmap that the backdrop layer shows while the sidebar slides.
         */
        void captureSnapshot() {
            long started = System.currentTimeMillis();
            if (backdropView != null) {
                // The alternate menu is collapsed and the loading view attached during capture, so
                // the bitmap shows the sidebar in that state; both are restored afterwards.
                boolean wasShown = altMenuShown;
                animateAltMenuOut(false);
                boolean loadingShown = loadingView.getParent() != null;
                if (!loadingShown) {
                    appsArea.addView(loadingView, 0);
                }
                backdropView.releaseBitmap();
                // Captured at the stored root size; a null bitmap resets the stored size to 0, so
                // the next size change at the stored size captures again.
                Bitmap bitmap = CommonUtils.captureViewBitmap(sidebarRoot, sidebarWidth, sidebarHeight);
                if (bitmap != null) {
                    bitmapWidth = bitmap.getWidth();
                    bitmapHeight = bitmap.getHeight();
                    backdropView.replaceBitmap(bitmap, true);
                    log("<92>" + bitmapWidth + "<93>" + bitmapHeight);
                } else {
                    bitmapWidth = 0;
                    bitmapHeight = 0;
                }
                updateButtonStates();
                if (wasShown) {
                    animateAltMenu(false);
                }
                if (!loadingShown) {
                    appsArea.removeView(loadingView);
                }
                log("<94>" + (System.currentTimeMillis() - started));
            }
        }

        /**
         * Clears FLAG_NOT_TOUCHABLE and makes the overlay manager touchable; the window update is
         * posted through updateSidebarLayout.
         */
        private void enableTouch() {
            sidebarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            overlayManager.setTouchable(true);
            updateSidebarLayout();
        }

        private void disableTouch() {
            sidebarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            overlayManager.setTouchable(false);
            updateSidebarLayout();
        }

        /**
         * Focusable means FLAG_NOT_FOCUSABLE is clear.
         */
        private boolean isFocusable() {
            return (sidebarParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
        }

        /**
         * Changes the flag only when needed, so repeated calls post no extra layout updates.
         */
        void makeFocusable() {
            if (!isFocusable()) {
                log("<95>");
                sidebarParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                updateSidebarLayout();
            } else {
                log("<96>");
            }
        }

        void makeNotFocusable() {
            if (isFocusable()) {
                log("<97>");
                sidebarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                updateSidebarLayout();
            } else {
                log("<98>");
            }
        }

        /**
         * Unlike makeNotFocusable it sets the flag unconditionally and updates the window at once
         * instead of posting; destroy calls it right before removing the window.
         */
        private void forceNotFocusable() {
            log("<99>");
            sidebarParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            if (windowManager != null) {
                if (sidebarRoot != null) {
                    windowManager.updateViewLayout(sidebarRoot, sidebarParams);
                }
            }
        }

        private boolean isMenuFocusable() {
            return (menuParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
        }

        /**
         * Needs menuParams, which exists only after openMenu has run initMenuView.
         */
        void makeMenuFocusable() {
            if (!isMenuFocusable()) {
                menuParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                updateMenuLayout();
            }
        }

        /**
         * Collects the tags of all children under childLock; null children are skipped, but tags
         * are added as they are, null included.
         */
        ArrayList<AnalyticsEvent> getItems() {
            ArrayList<AnalyticsEvent> list = new ArrayList<>();
            if (navMenuLayout != null) {
                synchronized (childLock) {
                    int count = countItems();
                    for (int i = 0; i < count; i++) {
                        View child = navMenuLayout.getChildAt(i);
                        if (child != null) {
                            list.add((AnalyticsEvent) child.getTag());
                        }
                    }
                }
            }
            return list;
        }

        /**
         * Closing the current item while others exist first marks it as pending; it is closed when the
         * menu closes.
         */
        private void handleMenuItemClose(long id) {
            // With a close already pending and exactly two items, the tapped item closes at once
            // and the menu is dismissed. With three items and the selected one tapped, the second
            // branch only marks it.
            if (pendingCloseId != 0L && countItems() == 2) {
                itemSelectListener.onItemCloseRequested(id);
                sidebarEvents.onDismissRequested(null);
            } else if (id == selectedId && countItems() > 1) {
                pendingCloseId = id;
                dimHeader();
                menuView.highlightItem(id);
                postMenuUpdate();
            } else {
                itemSelectListener.onItemCloseRequested(id);
            }
        }

        /**
         * Root width is 0.8 of the screen plus half the hide button width, rounded: 1000 px and a
         * 60 px button give 800 + 30 = 830, with 800 for the content. Window x and backdrop offset
         * are then re-applied for the current open state.
         */
        private void onScreenSize(int width, int height) {
            log("<100>" + sidebarRoot.getPanelWidth() + "<101>" + sidebarRoot.getPanelHeight());
            sidebarBaseWidth = width;
            setRootWidth((int) (sidebarBaseWidth * SIDEBAR_WIDTH_RATIO + (int) ((hideSidebarButton.getLayoutParams() != null
                    ? hideSidebarButton.getLayoutParams().width : 0) / 2.0F + 0.5F)));
            setContentWidth((int) (sidebarBaseWidth * SIDEBAR_WIDTH_RATIO));
            setRootHeight(height);
            setContentHeight(height);
            setSidebarX(sidebarOpenState);
            setBackdropOffset(sidebarOpenState);
            log("<102>" + sidebarRoot.getPanelWidth() + "<101>" + sidebarRoot.getPanelHeight());
        }

        private int countItems() {
            if (navMenuLayout != null) {
                return navMenuLayout.getChildCount();
            }
            return 0;
        }

        int getHeaderHeight() {
            return headerLayout.getHeight();
        }

        /**
         * Footer height only when supported, several items, full screen, the footer shown and
         * params present, otherwise 0; getFooterHeight ignores full screen and whether the footer
         * is shown.
         */
        private int getFooterOffset() {
            return footerSupported && hasMultipleItems && fullScreen && footerLayout.isShown()
                    && footerLayout.getLayoutParams() != null ? footerLayout.getLayoutParams().height : 0;
        }

        int getFooterHeight() {
            if (footerSupported && hasMultipleItems && footerLayout.getLayoutParams() != null) {
                return footerLayout.getLayoutParams().height;
            }
            return 0;
        }

        /**
         * One item or none hides the footer; two or more enable it.
         */
        private void updateFooterState() {
            if (navMenuLayout.getChildCount() <= 1) {
                disableFooter();
            } else {
                enableFooter();
            }
        }

        /**
         * The new item view is placed by date, then footer state and drawer items are brought up
         * to date.
         */
        void addItem(AnalyticsEvent event) {
            insertItemSorted(createItemView(event), event);
            updateFooterState();
            postMenuUpdate();
        }

        /**
         * Removes by id under the lock; an unknown id changes nothing. keepSnapshot skips both the
         * new snapshot and the menu refresh.
         */
        void removeItem(long id, boolean keepSnapshot) {
            synchronized (childLock) {
                log("<103>" + id + "<12>");
                int index = indexOfItem(id);
                if (index >= 0) {
                    navMenuLayout.removeViewAt(index);
                    updateFooterState();
                }
                if (!keepSnapshot) {
                    scheduleSnapshot();
                    postMenuUpdate();
                }
            }
        }

        void setCurrentItemInfo(AnalyticsEvent event) {
            currentItemInfo = event;
        }

        /**
         * Keeps the items ordered by date: appends when the item is newer than the last one, otherwise
         * inserts it before the first newer item.
         */
        private void insertItemSorted(PressableLayout button, AnalyticsEvent event) {
            LinearLayout layout = navMenuLayout;
            View last = layout.getChildAt(layout.getChildCount() - 1);
            log("<104>" + navMenuLayout.getChildCount());
            // Example: with existing times 10 and 30, a new 20 is not after 30, so the loop
            // inserts it before 30 at index 1, while a new 40 takes the append branch. Missing
            // dates send it through the loop, which skips children lacking a date and appends if
            // nothing matches.
            if (navMenuLayout.getChildCount() != 0 && (last == null || event.createdAt == null || last.getTag() == null
                    || ((AnalyticsEvent) last.getTag()).createdAt == null
                    || !event.createdAt.after(((AnalyticsEvent) last.getTag()).createdAt))) {
                synchronized (childLock) {
                    boolean added = false;
                    for (int i = 0; i < navMenuLayout.getChildCount() && !added; i++) {
                        View child = navMenuLayout.getChildAt(i);
                        if (child != null && event.createdAt != null && child.getTag() != null
                                && ((AnalyticsEvent) child.getTag()).createdAt != null
                                && event.createdAt.before(((AnalyticsEvent) child.getTag()).createdAt)) {
                            navMenuLayout.addView(button, i);
                            added = true;
                        }
                    }
                    if (!added) {
                        navMenuLayout.addView(button);
                    }
                }
            } else {
                synchronized (childLock) {
                    log("<105>");
                    navMenuLayout.addView(button);
                }
            }
        }

        /**
         * A 45 dp square with 5 dp margins and padding; a click selects the tagged item with
         * source "Footer".
         */
        private PressableLayout createItemView(AnalyticsEvent event) {
            ItemView itemView = new ItemView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) CommonUtils.convertDpToPx(45.0F, context),
                    (int) CommonUtils.convertDpToPx(45.0F, context));
            params.leftMargin = params.rightMargin = (int) CommonUtils.convertDpToPx(5.0F, context);
            itemView.setLayoutParams(params);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsEvent tag = (AnalyticsEvent) view.getTag();
                    if (tag != null && itemSelectListener != null) {
                        long id = tag.appId;
                        itemSelectListener.onItemSelected(id, "Footer");
                    }
                }
            });
            itemView.setPadding((int) CommonUtils.convertDpToPx(5.0F, context), (int) CommonUtils.convertDpToPx(5.0F, context),
                    (int) CommonUtils.convertDpToPx(5.0F, context), (int) CommonUtils.convertDpToPx(5.0F, context));
            bindItem(itemView, event, true, true);
            return itemView;
        }

        /**
         * event.miniApp is read without a null check, so callers must pass items that have one.
         * Undecodable icons are skipped, a decoded bitmap is also stored on event.iconBitmap, and
         * the badge shows whenever the count is above 0.
         */
        private void bindItem(ItemView itemView, AnalyticsEvent event, boolean updateBadge, boolean updateIcon) {
            boolean badgeVisible = false;
            if (updateIcon && event.miniApp.icon != null) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(event.miniApp.icon, 0, event.miniApp.icon.length);
                    itemView.setDefaultForeground(bitmap);
                    event.iconBitmap = bitmap;
                } catch (Exception e) {
                }
            }
            if (updateBadge) {
                itemView.setBadgeVisible(event.miniApp.notificationBadgeNumber > 0 ? true : badgeVisible);
                itemView.setCount(event.miniApp.notificationBadgeNumber);
            }
            itemView.setTag(event);
        }

        /**
         * Null events are ignored; otherwise the id is remembered for the close button and favicon
         * click and the header is refreshed.
         */
        void selectItem(AnalyticsEvent event) {
            if (event != null) {
                selectedId = event.appId;
                updateHeader(event);
            }
        }

        /**
         * Title and icon come from the event's miniApp; an icon restores full header brightness
         * and shows the back button when CommonUtils.canGoBack allows it, while no icon hides
         * favicon and back button. A snapshot is scheduled even for a null event.
         */
        void updateHeader(AnalyticsEvent event) {
            if (event != null && event.miniApp != null) {
                if (event.miniApp.contentTitle != null) {
                    titleView.setText(event.miniApp.contentTitle);
                }
                if (event.miniApp.icon != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(event.miniApp.icon, 0, event.miniApp.icon.length);
                    faviconButton.setDefaultForeground(bitmap);
                    faviconButton.setVisibility(View.VISIBLE);
                    undimHeader();
                    if (CommonUtils.canGoBack(event.appId)) {
                        showBackButton();
                    } else {
                        hideBackButton();
                    }
                } else {
                    faviconButton.setVisibility(View.GONE);
                    hideBackButton();
                }
                if (event.miniApp.userDismissible) {
                    btnClose.setVisibility(View.VISIBLE);
                } else {
                    btnClose.setVisibility(View.GONE);
                }
            }
            scheduleSnapshot();
        }

        private void createFooterView() {
            footerView = new FooterView(context, tracker);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            footerView.setLayoutParams(params);
        }

        /**
         * Created on first use; the drawer listener is attached each time it is added.
         */
        void showFooterView() {
            if (footerView == null) {
                createFooterView();
            }
            if (footerView.getParent() == null) {
                appsArea.addView(footerView);
                footerView.setListener(drawerListener);
            }
        }

        void onScreenOn() {
            checkFocusState();
        }

        void setDrawerListener(DrawerListener listener) {
            drawerListener = listener;
            if (footerView != null) {
                footerView.setListener(listener);
            }
        }

        void setSidebarEvents(SidebarEvents events) {
            sidebarEvents = events;
        }

        void setItemActivateListener(ItemActivateListener listener) {
            itemActivateListener = listener;
        }

        void hideFooterView() {
            if (isFooterViewShown()) {
                appsArea.removeView(footerView);
            }
        }

        boolean isFooterViewShown() {
            return footerView != null && footerView.getParent() != null;
        }

        private void createSearchView() {
            searchView = new BaseSearchView(context, tracker);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            searchView.setLayoutParams(params);
            searchView.setNavigationListener(searchListener);
        }

        /**
         * The screen view is tracked only when the view gets attached; onResume runs on every
         * call.
         */
        void showSearchView() {
            if (searchView == null) {
                createSearchView();
            }
            if (searchView.getParent() == null) {
                tracker.sendScreenView("Search Screen");
                appsArea.addView(searchView);
            }
            searchView.onResume();
        }

        /**
         * A focusable sidebar while it is closed is unexpected: make it not focusable and report it.
         */
        private void checkFocusState() {
            if (isFocusable() && !isSidebarOpen()) {
                makeNotFocusable();
                CrashReporter.reportException(context, new RuntimeException("sbsfomg"));
            }
        }

        void setItemSelectListener(ItemSelectListener listener) {
            itemSelectListener = listener;
        }

        /**
         * onPause runs whenever a search view exists, attached or not.
         */
        void hideSearchView() {
            if (isSearchViewShown()) {
                appsArea.removeView(searchView);
            }
            if (searchView != null) {
                searchView.onPause();
            }
        }

        void reloadSearch() {
            if (searchView != null) {
                searchView.reload();
            }
        }

        private void setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
        }

        /**
         * Footer and header menu button exclude each other: the footer shows when supported, full
         * screen and several items, the header button otherwise. A snapshot is taken only if a
         * visibility changed.
         */
        private void updateFooterVisibility() {
            boolean showFooter = footerSupported && fullScreen && hasMultipleItems;
            boolean showHeaderMenu = !showFooter;
            boolean changed = false;
            if ((footerLayout.getVisibility() == View.VISIBLE) != showFooter) {
                footerLayout.setVisibility(showFooter ? View.VISIBLE : View.GONE);
                changed = true;
            }
            if ((btnHeaderMenu.getVisibility() == View.VISIBLE) != showHeaderMenu) {
                btnHeaderMenu.setVisibility(showHeaderMenu ? View.VISIBLE : View.GONE);
                changed = true;
            }
            if (changed) {
                scheduleSnapshot();
            }
        }

        /**
         * Visibility is recomputed only on a real transition of hasMultipleItems.
         */
        private void enableFooter() {
            if (!hasMultipleItems) {
                hasMultipleItems = true;
                updateFooterVisibility();
            }
        }

        private void disableFooter() {
            if (hasMultipleItems) {
                hasMultipleItems = false;
                updateFooterVisibility();
            }
        }

        boolean isSearchViewShown() {
            return searchView != null && searchView.getParent() != null;
        }

        /**
         * Each size setter stores the size, writes it into the layout params when present and
         * posts a window update.
         */
        private void setRootWidth(int width) {
            sidebarWidth = width;
            ViewGroup.LayoutParams layoutParams = sidebarRoot.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = sidebarWidth;
            }
            updateSidebarLayout();
        }

        private void setContentWidth(int width) {
            sidebarRoot.setPanelWidth(width);
            ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
            }
            updateSidebarLayout();
        }

        private void setContentHeight(int height) {
            sidebarRoot.setPanelHeight(height);
            ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = height;
            }
            updateSidebarLayout();
        }

        private void setRootHeight(int height) {
            sidebarHeight = height;
            ViewGroup.LayoutParams layoutParams = sidebarRoot.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = sidebarHeight;
            }
            sidebarRoot.setHeight(height);
            updateSidebarLayout();
        }

        /**
         * Re-captures when the root has reached the stored size but the snapshot size differs from
         * the panel, e.g. a 0 x 0 bitmap after a failed capture and an 800 x 1920 panel.
         */
        private void onRootSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            log("<106>" + width + "<31>" + height + "<31>" + oldWidth + "<31>" + oldHeight + "<12>");
            if (sidebarWidth == width && sidebarHeight == height
                    && (sidebarRoot.getPanelHeight() != bitmapHeight || sidebarRoot.getPanelWidth() != bitmapWidth)) {
                captureSnapshot();
            }
        }

        void setSearchListener(BaseSearchView.LinkCallback listener) {
            searchListener = listener;
        }

        /**
         * Asks to close the selected item; selectedId is 0 before any selectItem.
         */
        private void setupCloseButton() {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemSelectListener.onItemCloseRequested(selectedId);
                }
            });
        }

        /**
         * A bubble tap on an open sidebar is reported as CLICK_BUBBLE; on a closed one it asks to
         * open.
         */
        void onBubbleClicked() {
            if (isSidebarOpen()) {
                sidebarEvents.onClickSource(ClickSource.CLICK_BUBBLE);
            } else {
                sidebarEvents.onOpenRequested();
            }
        }

        /**
         * Sets the open state first, then slides in, makes the window touchable and focusable,
         * shows the loading view and hides any keyboard.
         */
        void open() {
            sidebarOpenState = true;
            animateOpen(true);
            enableTouch();
            makeFocusable();
            addLoadingView();
            CommonUtils.hideSoftKeyboard(context, sidebarRoot);
        }

        /**
         * Mirror of open: state first, slide out, drop focus before touch, remove the loading view
         * and hide the keyboard.
         */
        void close(boolean animated) {
            sidebarOpenState = false;
            animateClose(animated);
            makeNotFocusable();
            disableTouch();
            removeLoadingView();
            CommonUtils.hideSoftKeyboard(context, sidebarRoot);
        }

        /**
         * Posts the window update; the null checks turn a post that runs after destroy into a
         * no-op.
         */
        private void updateSidebarLayout() {
            uiHandler.postOnce(new Runnable() {
                @Override
                public void run() {
                    if (windowManager != null && sidebarRoot != null && sidebarParams != null) {
                        log("<107>");
                        windowManager.updateViewLayout(sidebarRoot, sidebarParams);
                    }
                }
            });
        }

        private void updateMenuLayout() {
            uiHandler.postOnce(new Runnable() {
                @Override
                public void run() {
                    if (windowManager != null && menuView != null && menuParams != null && menuView.getParent() != null) {
                        windowManager.updateViewLayout(menuView, menuParams);
                    }
                }
            });
        }

        /**
         * The real window hides at once. Animated, the snapshot slides to -sidebarBaseWidth while
         * the color layer fades out and onMenuClosed fires when the slide ends; otherwise both
         * layers reset and the callback fires immediately.
         */
        private void animateClose(boolean animated) {
            sidebarRoot.setVisibility(View.INVISIBLE);
            if (animated) {
                backdropView.setLayerVisibility(View.VISIBLE);
                appPanel.fadeTo(0, SLIDE_DURATION);
                backdropView.animate(-sidebarBaseWidth, SLIDE_DURATION, new ThrottledToggle(uiHandler) {
                    @Override
                    void onDone(boolean postponed) {
                        sidebarCallback.onMenuClosed();
                    }
                });
                log("<108>");
            } else {
                backdropView.setLayerVisibility(View.INVISIBLE);
                setBackdropOffset(false);
                appPanel.setLayerAlpha(0);
                appPanel.setLayerVisibility(View.INVISIBLE);
                sidebarCallback.onMenuClosed();
            }
        }

        /**
         * Animated, the backdrop slides to 0 and the color layer fades to 120, and the backdrop
         * listener shows the real window; not animated, the window moves to 0 and shows directly.
         */
        private void animateOpen(boolean animated) {
            appPanel.setLayerVisibility(View.VISIBLE);
            if (animated) {
                overlayManager.getView().setVisibility(View.VISIBLE);
                backdropView.setLayerVisibility(View.VISIBLE);
                backdropView.animate(0, SLIDE_DURATION);
                appPanel.fadeTo(120, SLIDE_DURATION);
            } else {
                setSidebarX(true);
                sidebarRoot.setVisibility(View.VISIBLE);
                if (overlayManager.getView().getVisibility() != View.VISIBLE) {
                    overlayManager.getView().setVisibility(View.VISIBLE);
                }
                setBackdropOffset(true);
                appPanel.setLayerAlpha(120);
            }
        }

        /**
         * Visible x is 0 and hidden x is -sidebarBaseWidth; an update is posted only when x
         * actually changes.
         */
        private void setSidebarX(boolean visible) {
            int x;
            if (visible) {
                x = 0;
            } else {
                x = -sidebarBaseWidth;
            }
            if (x != sidebarParams.x) {
                sidebarParams.x = x;
                updateSidebarLayout();
            }
        }

        private void setBackdropOffset(boolean visible) {
            if (visible) {
                backdropView.setLayerX(0);
            } else {
                backdropView.setLayerX(-sidebarBaseWidth);
            }
        }

        /**
         * Drops focus at once, removes the sidebar and any attached drawer window, finishes the
         * handler and nulls windowManager so pending layout posts do nothing.
         */
        void destroy() {
            if (windowManager != null) {
                forceNotFocusable();
                if (sidebarRoot != null) {
                    windowManager.removeView(sidebarRoot);
                }
                if (menuView != null && menuView.getParent() != null) {
                    windowManager.removeView(menuView);
                }
            }
            if (uiHandler != null) {
                uiHandler.finish();
                uiHandler = null;
            }
            windowManager = null;
        }

        void log(String message) {
            CommonUtils.logDebugTagged("<109>", message);
        }

        class KeyListenerImpl implements SidebarRoot.KeyListener {
            private KeyListenerImpl() {
            }

            /**
             * Back is offered to the containers in the apps area first; if none handles it the sidebar closes.
             */
            @Override
            public boolean handleKey(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    boolean handled = false;
                    // Containers are asked in child order until one returns false, and handled
                    // ends as the last answer: first true then second false gives false, so the
                    // sidebar is asked to close.
                    for (int i = 0; i < appsArea.getChildCount(); i++) {
                        if (appsArea.getChildAt(i) instanceof ZentaniaContainer) {
                            handled = ((ZentaniaContainer) appsArea.getChildAt(i)).onBackPressed();
                            if (!handled) {
                                break;
                            }
                        }
                    }
                    if (!handled) {
                        sidebarEvents.onCloseRequested();
                    }
                    return handled;
                }
                return false;
            }
        }

        /**
         * Passes root size changes to onRootSizeChanged, which may re-capture the snapshot.
         */
        class LayoutListenerImpl implements SidebarRoot.LayoutListener {
            private LayoutListenerImpl() {
            }

            @Override
            public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                onRootSizeChanged(width, height, oldWidth, oldHeight);
            }
        }
    }

    /**
     * Owns the bubble layer, the close target layer and the DragOverlayView window that receives
     * the bubble's touches. The dock side and vertical ratio are stored in PrefStore and restored
     * on creation. show, showIdle and showFor all start with prepareShow and set the drag
     * overlay's show-requested flag, which hide clears.
     */
    static class BubbleController {
        private BubbleCallback callback;
        private FloatingWidget.OverlayListener widgetListener;
        private FloatingWidget.OverlayListener innerListener;
        /**
         * Set by the drag event with id 0 and cleared by any other id, by prepareShow and by
         * onAttached; onDragFinished uses it to decide on a dismissal.
         */
        private boolean dragging;
        /**
         * Last dock values written by onDragFinished; both start at 0, so the first unlocked drag
         * end saves unless the overlay reports those same values.
         */
        private int savedSide;
        private float savedRatio;
        private byte[] iconBytes;
        private int iconColor;
        private int screenWidth;
        private boolean positionLocked;
        private boolean screenOn = true;
        private boolean dockingEnabled = false;
        /**
         * Dock defaults of the middle of the edge and side 1, replaced by stored values in the
         * constructor.
         */
        private float dockRatio = 0.5F;
        private int dockSide = 1;
        private int bubbleSize = BUBBLE_SIZE_DP;
        private int bubbleAlpha = 255;
        Context context;
        WindowManager windowManager;
        private OverlayManager overlayManager;
        private ClearablePoster uiHandler;
        private PrefStore prefStore;
        private ChatHeadView bubble;
        private CloseTargetView closeTarget;
        private DragOverlayView dragOverlay;

        BubbleController(Context context, WindowManager windowManager, OverlayManager overlayManager) {
            this.context = context;
            this.windowManager = windowManager;
            this.overlayManager = overlayManager;
            uiHandler = ClearablePoster.createTrackedInstance();
            // The stored ratio and side replace the defaults before the bubble is placed.
            prefStore = new PrefStore("uprf", this.context);
            initListeners();
            dockRatio = prefStore.getFloat("uiprf3", dockRatio);
            dockSide = prefStore.getInt("uiprf4", dockSide);
            float sizePx = CommonUtils.convertDpToPx(BUBBLE_SIZE_DP, this.context);
            // The bubble starts invisible at alpha 0 with the default radius, so nothing shows
            // until show, showIdle or showFor.
            bubble = new ChatHeadView(context, ClearablePoster.createTrackedInstance());
            bubble.setRadius(sizePx);
            bubble.setLayerVisibility(View.INVISIBLE);
            bubble.setLayerAlpha(0);
            registerWidget(bubble);
            closeTarget = new CloseTargetView(this.context, ClearablePoster.createTrackedInstance());
            closeTarget.setLayerVisibility(View.INVISIBLE);
            closeTarget.setBaseSize(sizePx);
            registerWidget(closeTarget);
            dragOverlay = new DragOverlayView(context, windowManager, createTouchCallback());
            // The touch window matches the bubble's size and uses the overlay type; it is added
            // through the tracked addView and gets the overlay manager as content and the bubble
            // as positioner.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(bubble.getWidth(),
                    bubble.getHeight(), CommonUtils.getOverlayWindowType(context), 524824, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            dragOverlay.setLayoutParams(params);
            dragOverlay.setContent(overlayManager);
            dragOverlay.setPositioner(bubble);
            windowManager.addView(dragOverlay, dragOverlay.getLayoutParams());
            dragOverlay.redraw();
            // Initial screen state comes from PowerManager.isScreenOn; later changes arrive
            // through setScreenOn.
            screenOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        }

        /**
         * Maps drag overlay gestures: touch start and drag end go to the callback, cancel reports
         * a dismissal and attach re-docks the bubble.
         */
        DragOverlayView.DragCallbacks createTouchCallback() {
            return new DragOverlayView.DragCallbacks() {
                @Override
                public void onTouchStart() {
                    callback.onTouchStarted();
                }

                @Override
                public void onDragEnd() {
                    callback.onTouchReleased();
                    dragOverlay.setLocked(false);
                }

                @Override
                public void onCancel() {
                    callback.onDismissed();
                }

                @Override
                public void onAttached() {
                    dragging = false;
                    applyDock();
                }

                @Override
                public void onDragStart() {
                    // The close target appears only when docking is enabled; once it is shown the
                    // bubble's drag mode is set and an idle bubble is re-placed at its current
                    // position.
                    if (dockingEnabled) {
                        closeTarget.shrink(false);
                        closeTarget.setLayerVisibility(View.VISIBLE);
                        closeTarget.showWithCallback(new ThrottledToggle(uiHandler) {
                            @Override
                            void onDone(boolean postponed) {
                                bubble.setDragEnabled(dockingEnabled);
                                if (!bubble.isAnimating()) {
                                    bubble.moveTo(bubble.getX(), bubble.getY());
                                }
                            }
                        });
                    }
                }

                @Override
                public void onDragFinished(boolean cancelled) {
                    // A finished drag over the close target renders the bubble into the target's
                    // bitmap at its center, then asks the callback. Accepting hides the bubble;
                    // refusing moves it back to the touch window center, e.g. x 100 and width 60
                    // give 130.
                    if (!cancelled && dragging) {
                        // Draws the bubble onto the close target bitmap.
                        Bitmap bitmap = closeTarget.createBackdrop();
                        Canvas canvas = new Canvas(bitmap);
                        canvas.save();
                        canvas.translate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                        bubble.drawSnapshot(canvas);
                        canvas.restore();
                        if (callback.confirmDismiss()) {
                            bubble.setLayerVisibility(View.GONE);
                        } else {
                            bubble.setDragEnabled(false);
                            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragOverlay.getLayoutParams();
                            bubble.moveTo(layoutParams.x + layoutParams.width / 2, layoutParams.y + layoutParams.height / 2);
                        }
                    }
                    // Outside a dismissal, the dock is saved only when the position is not locked
                    // and side or ratio changed.
                    if (!dragging && dragOverlay.getLayoutParams() != null && !positionLocked
                            && (savedRatio != dragOverlay.getVerticalFraction() || savedSide != dragOverlay.getSnapDirection())) {
                        saveDock();
                        savedSide = dragOverlay.getSnapDirection();
                        savedRatio = dragOverlay.getVerticalFraction();
                    }
                    closeTarget.hideWithCallback(new ThrottledToggle(uiHandler) {
                        @Override
                        void onDone(boolean postponed) {
                            closeTarget.setLayerVisibility(View.INVISIBLE);
                        }
                    });
                }

                @Override
                public void onClick() {
                    // A tap re-shows the bubble when it was requested but its overlay is not shown
                    // and the screen is on; the window is made visible again on the next handler
                    // turn.
                    if (dragOverlay.isShowRequested() && !dragOverlay.isOverlayShown() && screenOn) {
                        log("<70>");
                        show(true);
                    }
                    callback.onClicked();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dragOverlay.isShowRequested()) {
                                dragOverlay.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            };
        }

        /**
         * Forwards bubble and close target events outward; position, moved and finished events are
         * forwarded only for the bubble.
         */
        void initListeners() {
            innerListener = new FloatingWidget.OverlayListener() {
                @Override
                public void onVisibilityChanged(FloatingWidget widget, boolean visible) {
                    widgetListener.onVisibilityChanged(widget, visible);
                }

                @Override
                public void onPositionChanged(FloatingWidget widget, int x, int y) {
                    if (widget == bubble) {
                        log("<71>" + dragOverlay.isShowRequested() + "<46>" + x + "<31>" + y + "<12>");
                        // Keeps the touch window sized and placed with the bubble before the outer
                        // listener moves the hint.
                        dragOverlay.syncSize();
                        widgetListener.onPositionChanged(widget, x, y);
                    }
                }

                @Override
                public void onMoved(FloatingWidget widget) {
                    log("<45>" + widget.getClass().getSimpleName() + "<46>" + widget.getTargetX() + "<31>"
                            + widget.getTargetY() + "<12>");
                    if (widget == bubble) {
                        log("<72>");
                        dragOverlay.syncSize();
                        widgetListener.onMoved(widget);
                        bubble.restoreAlpha();
                    }
                }

                @Override
                public void onStopped(FloatingWidget widget) {
                    widgetListener.onStopped(widget);
                    if (!widget.isAnimating() && widget == bubble && !dragOverlay.isDragging()
                            && (widget.getX() == 0 || widget.getX() == screenWidth)) {
                        bubble.restoreAlpha();
                    }
                }

                @Override
                public void onFinished(FloatingWidget widget) {
                    if (!widget.isMovingXY() && widget == bubble) {
                        dragOverlay.updateVisibility();
                        widgetListener.onFinished(widget);
                    }
                }

                @Override
                public void onBoundsChanged(FloatingWidget widget, int x, int y) {
                    widgetListener.onBoundsChanged(widget, x, y);
                }

                @Override
                public void onEvent(FloatingWidget widget, String type, int id) {
                    widgetListener.onEvent(widget, type, id);
                    // For this event type, id 0 sets dragging, locks the overlay, drops the bubble
                    // highlight, plays a long-press haptic and expands the close target; any other
                    // id unlocks, clears dragging and shrinks the target.
                    if (type.equals("oiimz")) {
                        if (id == 0) {
                            dragOverlay.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            dragging = true;
                            dragOverlay.setLocked(true);
                            bubble.setHighlighted(false);
                            log("<73>");
                            closeTarget.expand(true);
                        } else {
                            dragOverlay.setLocked(false);
                            dragging = false;
                            log("<74>");
                            closeTarget.shrink(true);
                        }
                    }
                }

                @Override
                public void onPropertyUpdated(FloatingWidget widget, float fromValue, float toValue, int property) {
                }

                @Override
                public void onPropertyFinished(FloatingWidget widget, float fromValue, float toValue, int property) {
                }
            };
        }

        /**
         * Bytes and color are kept so applyBubbleSize can apply them again after a resize.
         */
        void setIcon(byte[] iconBytes, int iconColor) {
            this.iconBytes = iconBytes;
            this.iconColor = iconColor;
            if (bubble != null) {
                bubble.setAvatar(iconBytes, iconColor, true);
            }
        }

        void setScreenOn(boolean on) {
            screenOn = on;
        }

        int getBubbleSize() {
            return bubbleSize;
        }

        int getBubbleAlpha() {
            return bubbleAlpha;
        }

        /**
         * Both anchors use the bubble's edge-snapped position, which the hint points at.
         */
        int getAnchorX() {
            return bubble.snapToEdgeX(true);
        }

        int getAnchorY() {
            return bubble.snapToEdgeY(true);
        }

        void setWidgetListener(FloatingWidget.OverlayListener listener) {
            widgetListener = listener;
        }

        void setBubbleCallback(BubbleCallback bubbleCallback) {
            callback = bubbleCallback;
        }

        void setPositionLocked(boolean locked) {
            positionLocked = locked;
        }

        void setBadgeNumber(int count, boolean animate) {
            if (bubble != null) {
                bubble.setLabelNumber(count);
                bubble.setLabelAndSecondary(true, animate);
                dragOverlay.invalidate();
            }
        }

        void setBadgeText(String text, boolean animate) {
            if (bubble != null) {
                bubble.setLabel(text);
                bubble.setLabelAndSecondary(true, animate);
                dragOverlay.invalidate();
            }
        }

        void clearBadge() {
            if (bubble != null) {
                bubble.setLabelVisible(false);
            }
            if (dragOverlay != null) {
                dragOverlay.invalidate();
            }
        }

        /**
         * Ignored while the touch window is pressed. Animated reveals from the edge over
         * BUBBLE_APPEAR_DURATION; otherwise the bubble goes to full alpha and docks at once.
         */
        void show(boolean animated) {
            log("<75>" + animated + "<12>");
            if (dragOverlay.isPressed()) {
                log("<76>");
                return;
            }
            prepareShow();
            if (animated) {
                bubble.revealFromEdge(BUBBLE_APPEAR_DURATION, null);
            } else {
                bubble.setLayerAlpha(255);
                applyDock();
            }
        }

        private void applyDock() {
            dragOverlay.placeAtEdge(dockSide, dockRatio);
        }

        /**
         * Returns early only when nothing was requested and the window is pressed; it docks over
         * IDLE_APPEAR_DURATION, then slides with duration 0 unless pressed by then.
         */
        void showIdle() {
            log("<77>");
            if (!dragOverlay.isShowRequested() && dragOverlay.isPressed()) {
                log("<78>");
                return;
            }
            prepareShow();
            bubble.dockAt(IDLE_APPEAR_DURATION, false, new ThrottledToggle(uiHandler) {
                @Override
                public void onDone(boolean postponed) {
                    if (!dragOverlay.isPressed()) {
                        bubble.slideXWithCallback(0, null);
                    }
                }
            });
        }

        /**
         * Common start of every show: marks the show requested, clears dragging, stops the overlay
         * animation, shows the bubble layer if the overlay is shown and makes the window visible
         * with clickability synced.
         */
        private void prepareShow() {
            dragOverlay.setShowRequested(true);
            dragging = false;
            dragOverlay.stopAnimation();
            if (dragOverlay.isOverlayShown()) {
                bubble.setLayerVisibility(View.VISIBLE);
            }
            dragOverlay.setVisibility(View.VISIBLE);
            dragOverlay.syncClickable();
        }

        /**
         * The close target anchor sits at the horizontal center and 85 % of the height, 540 x 1632
         * on a 1080 x 1920 screen; the bubble is re-docked unless held.
         */
        void onScreenSize(int width, int height) {
            screenWidth = width;
            bubble.setAnchor(width / 2, (int) (height * 0.85F), closeTarget.getSize());
            if (dragOverlay != null) {
                dragOverlay.setScreenSize(width, height);
            }
            if (overlayManager != null && !isPressed()) {
                applyDock();
            }
        }

        /**
         * dockAt gets true when the bubble was not already requested; after docking the slide uses
         * the given duration, 5000 ms from showMessage or 800 ms from showBubble.
         */
        void showFor(final int duration) {
            log("<79>");
            if (dragOverlay.isPressed()) {
                log("<80>");
                return;
            }
            boolean wasActive = dragOverlay.isShowRequested();
            prepareShow();
            bubble.dockAt(BUBBLE_APPEAR_DURATION, !wasActive, new ThrottledToggle(uiHandler) {
                @Override
                public void onDone(boolean postponed) {
                    if (!dragOverlay.isPressed()) {
                        bubble.slideXWithCallback(duration, null);
                    }
                }
            });
        }

        /**
         * Slides with a duration of 100, the shortest value passed here apart from showIdle's 0.
         */
        void hideSoon() {
            bubble.slideXWithCallback(100, null);
        }

        /**
         * Writes the ratio and side to the preference store and commits them.
         */
        private void saveDock() {
            dockRatio = dragOverlay.getVerticalFraction();
            dockSide = dragOverlay.getSnapDirection();
            log("<81>" + dockRatio);
            prefStore.putFloat("uiprf3", dockRatio);
            prefStore.putInt("uiprf4", dragOverlay.getSnapDirection());
            prefStore.commit();
        }

        /**
         * Clears the show request first; the hidden callback acts only if no show came in since,
         * re-docking the bubble and hiding the window. Without animation, or while over the close
         * target, alpha drops to 0 and the callback runs at once.
         */
        void hide(boolean animated) {
            dragOverlay.setShowRequested(false);
            dragOverlay.syncClickable();
            final ThrottledToggle onHidden = new ThrottledToggle(uiHandler) {
                @Override
                public void onDone(boolean postponed) {
                    if (!dragOverlay.isShowRequested()) {
                        log("<82>");
                        applyDock();
                        dragOverlay.setVisibility(View.GONE);
                    }
                }
            };
            if (animated && !dragging) {
                dragOverlay.stopAnimation();
                bubble.hideToEdge(BUBBLE_FADE_OUT_DURATION, onHidden);
            } else {
                bubble.setLayerAlpha(0);
                onHidden.onDone(true);
            }
        }

        boolean isIconShown() {
            return bubble != null && bubble.isLabelVisible();
        }

        boolean isActive() {
            return dragOverlay.isShowRequested();
        }

        /**
         * Stores the rest alpha; while dragging it is applied right away.
         */
        void setBubbleAlpha(int alpha) {
            log("<83>" + alpha + "<12>");
            bubbleAlpha = alpha;
            bubble.setRestAlpha(alpha);
            if (dragOverlay != null) {
                dragOverlay.invalidate();
                if (dragOverlay.isDragging()) {
                    bubble.restoreAlpha();
                }
            }
        }

        void setDockingEnabled(boolean enabled) {
            dockingEnabled = enabled;
            dragOverlay.setMoving(enabled);
        }

        /**
         * When the window has to grow, the new size is applied after a short delay.
         */
        void resize(final int size) {
            log("<84>" + size + "<12>");
            int width = bubble.computeSizeForDp(size);
            int height = bubble.computeSizeForDpValue(size);
            if (dragOverlay != null && !dragOverlay.isOverlayShown()
                    && (dragOverlay.getLayoutParams().width != width || dragOverlay.getLayoutParams().height != height)) {
                dragOverlay.stopAnimation();
                // Shrinking applies the new radius now and delays only the window layout by 200
                // ms; growing delays both. A 100 x 100 window and an 80 x 80 target take the first
                // path, and a shown overlay or unchanged size applies at once.
                if (dragOverlay.getLayoutParams().width >= width && dragOverlay.getLayoutParams().height >= height) {
                    applyBubbleSize(size);
                    uiHandler.clearAndPost(new Runnable() {
                        @Override
                        public void run() {
                            dragOverlay.updateLayout();
                        }
                    }, 200);
                } else {
                    uiHandler.clearAndPost(new Runnable() {
                        @Override
                        public void run() {
                            applyBubbleSize(size);
                            dragOverlay.updateLayout();
                        }
                    }, 200);
                }
            } else {
                applyBubbleSize(size);
                dragOverlay.updateLayout();
            }
        }

        /**
         * Converts the dp size to the bubble radius and the close target scale, then re-applies
         * the stored icon and color.
         */
        private void applyBubbleSize(int size) {
            bubbleSize = size;
            float sizePx = CommonUtils.convertDpToPx(size, context);
            bubble.setRadius(sizePx);
            closeTarget.setScaleFromSize((int) sizePx);
            setIcon(iconBytes, iconColor);
        }

        private void registerWidget(FloatingWidget widget) {
            widget.setOverlayListener(innerListener);
            overlayManager.addLayer(widget);
        }

        void setInteractive(boolean interactive) {
            dragOverlay.setAnimated(interactive);
        }

        void setTouchable(boolean touchable) {
            dragOverlay.setClickable(touchable);
        }

        boolean isPressed() {
            return dragOverlay != null && dragOverlay.isPressed();
        }

        /**
         * Only an attached touch window is removed and released; the handler is finished and
         * windowManager nulled either way.
         */
        void destroy() {
            if (dragOverlay != null && dragOverlay.getParent() != null) {
                dragOverlay.setOnTouchListener(null);
                windowManager.removeViewImmediate(dragOverlay);
                dragOverlay.release();
            }
            if (uiHandler != null) {
                uiHandler.finish();
                uiHandler = null;
            }
            windowManager = null;
            log("<85>");
        }

        void log(String message) {
            CommonUtils.logDebugTagged("<86>", message);
        }

        static void logStatic(String message) {
            CommonUtils.logMessage("<86>", message);
        }

        interface BubbleCallback {
            boolean confirmDismiss();

            void onDismissed();

            void onTouchReleased();

            void onTouchStarted();

            void onClicked();
        }
    }

    /**
     * Invisible window placed over the hint so that taps on it can be caught.
     */
    abstract static class TouchOverlay extends View implements View.OnTouchListener {
        WindowManager windowManager;
        WindowManager.LayoutParams params;
        SpeechBubble hintView;

        /**
         * Added at once as a 1x1 window and resized later by updateBounds; the flags value is
         * passed as given.
         */
        TouchOverlay(Context context, SpeechBubble hint, WindowManager manager) {
            super(context);
            windowManager = manager;
            params = new WindowManager.LayoutParams(1, 1, CommonUtils.getOverlayWindowType(context), 520,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            windowManager.addView(this, params);
            setOnTouchListener(this);
            hintView = hint;
            hintView.setLayerVisibility(View.INVISIBLE);
        }

        /**
         * Covers the hint: origin from getBubbleX and getBubbleY, size from the hint view.
         */
        void updateBounds() {
            params.x = hintView.getBubbleX();
            params.y = hintView.getBubbleY();
            params.width = hintView.getWidth();
            params.height = hintView.getHeight();
            windowManager.updateViewLayout(this, params);
        }

        void updatePosition() {
            params.x = hintView.getBubbleX();
            params.y = hintView.getBubbleY();
            windowManager.updateViewLayout(this, params);
        }

        /**
         * Only an attached window is removed, with its touch listener cleared first.
         */
        public void detach() {
            if (getParent() != null) {
                setOnTouchListener(null);
                windowManager.removeViewImmediate(this);
            }
        }

        /**
         * Uses GONE, not INVISIBLE, when hidden.
         */
        public void setShown(boolean shown) {
            setVisibility(shown ? View.VISIBLE : View.GONE);
        }

        @Override
        public void draw(Canvas canvas) {
        }
    }

    /**
     * handleBack answers whether a drag onto the close target should hide the bubble;
     * onBackDismissed follows a cancelled drag.
     */
    interface BackHandler {
        boolean handleBack();

        void onBackDismissed();
    }

    /**
     * Reports state changes up from the overlays; onPortraitChanged is called before the new
     * portrait value is stored.
     */
    interface SidebarCallback {
        void onMenuClosed();

        void onSystemUiChanged(boolean fullScreen);

        void onBubbleDocked();

        void onLayoutRefreshed(boolean fullScreen);

        void onBubbleTapped();

        void onPortraitChanged(boolean portrait);
    }

    /**
     * Requests the sidebar sends instead of acting itself; source strings name the button, such as
     * "Footer Menu", or are null.
     */
    interface SidebarEvents {
        void onOpenRequested();

        void onClickSource(ClickSource source);

        void onMenuRequested(String source);

        void onCloseRequested();

        void onDismissRequested(String source);
    }

    interface ItemActivateListener {
        void onItemActivated(long id);
    }

    interface DrawerListener extends FooterView.FooterListener {
    }

    /**
     * source is "Menu" for drawer taps and "Footer" for footer item taps.
     */
    interface ItemSelectListener {
        void onItemCloseRequested(long id);

        void onItemSelected(long id, String source);
    }

    /**
     * Origin of a click sent through onClickSource; this class reports CLICK_OUTSIDE, CLICK_BUBBLE
     * and CLICK_HIDE_BUTTON.
     */
    enum ClickSource {
        CLICK_HIDE_BUTTON,
        CLICK_BACK,
        CLICK_BUBBLE,
        CLICK_SEARCH_URL_NAVIGATION,
        CLICK_OUTSIDE
    }
}
