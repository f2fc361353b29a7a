/*
 * Draws and moves a round floating head: a cached bitmap holds a shadowed white ring around either
 * a circular avatar or a solid fill, and a red badge with optional text is drawn on top on each
 * draw. Position changes run through the inherited X and Y tweens, which dragTo, flingToAndNotify,
 * settleWithCallback, dockAt, hideToEdge and revealFromEdge retarget with different interpolators
 * and durations. An extra tween stored under SELF_INDEX fades the icon's alpha between full and a
 * resting value. Flags such as autoHide, yLocked and the pendingDock/wasDocked pair carry state
 * between these calls, and ending a move with autoHide set starts a settle to the nearest edge.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

class ChatHeadView extends FloatingWidget {

    /**
     * Event key passed to the listener whenever dragTo enters or leaves the anchor dock, with
     * value 0 on entering and 1 on leaving.
     */
    public static final String STATE_KEY = "oiimz";
    private static final float DEFAULT_STROKE_DP = 1.8f;
    private static final float DEFAULT_RING_DP = 1.4f;
    private static final int BASE_RADIUS_DP = 10;
    private static final int DEFAULT_SHADOW_DP = 3;
    static final int BASE_SIZE_DP = 25;
    private static final int RETURN_ANIM_MS = 400;
    private static final int HIDE_ANIM_MS = 150;
    private static final int SNAP_ANIM_MS = 200;
    private static final int SETTLE_ANIM_MS = 400;
    /**
     * Scales the badge offset for the secondary dot, so it sits at 90% of the primary dot's
     * distance from the centre and overlaps it.
     */
    private static final float OFFSET_FACTOR = 0.9f;
    private static final int MAX_ALPHA = 255;
    /**
     * Key of the icon-alpha tween in the animators map; setValue routes this key to fillAlpha
     * instead of a position property.
     */
    private static final int SELF_INDEX = -1;
    /**
     * The size fields start in dp and are converted to pixels once in the constructor.
     */
    private float radius = BASE_SIZE_DP;
    private float dotRadius = BASE_RADIUS_DP;
    private float dotStrokeWidth = DEFAULT_RING_DP;
    private float strokeWidth = DEFAULT_STROKE_DP;
    private float shadowRadius = DEFAULT_SHADOW_DP;
    private Paint clearPaint;
    private Paint fillPaint;
    private Bitmap avatarBitmap;
    private Paint avatarPaint;
    /**
     * Anchor position recorded while docked; when the finger leaves, the return animation starts
     * from here.
     */
    private Point snapPoint;
    /**
     * Dock target set by setAnchor; dragTo snaps to it when the finger comes within 1.5 times
     * touchSlop.
     */
    protected Point anchorPoint;
    private float offsetX;
    private float offsetY;
    /**
     * Sign of the badge's horizontal offset: 1 after touching the left edge, -1 after the right;
     * it keeps its last value while the head is between the edges.
     */
    private int dragDirection;
    private boolean showLabel = false, showSecondary = false;
    private String labelText = "";
    private TextPaint labelPaint;
    private Rect textBounds;
    private Paint outlinePaint;
    private Paint dotPaint;
    private Paint bitmapPaint;
    private Bitmap frameBitmap;
    private Canvas frameCanvas;
    private Paint ringPaint;
    /**
     * fillAlpha is the icon alpha currently drawn into the frame, driven by selfAnimator;
     * restAlpha is the value that restoreAlpha and drawSnapshot return to.
     */
    private int fillAlpha = MAX_ALPHA;
    private int restAlpha = MAX_ALPHA;
    /**
     * One dp in pixels, used to inset the ring's circles.
     */
    private float dpUnit = 1f;
    private float centerX;
    private float centerY;
    private Interpolator snapInterpolator;
    private Interpolator overshootInterpolator;
    private Paint layerPaint;
    /**
     * Set when the cached frame bitmap must be rebuilt; the superclass's redrawNeeded is set
     * instead when only the badge or text changed, since those are drawn straight to the output
     * canvas.
     */
    private Boolean needsRedraw = true;
    /**
     * While true, dockAt has moved the head vertically and savedY holds the y to return to;
     * repeated docks keep the first saved y.
     */
    private boolean yLocked = false;
    private int savedY;
    /**
     * When true, the end of any movement pulls the head to the nearest edge; docking and hiding
     * turn it off, flinging and revealing turn it back on.
     */
    private boolean autoHide = true;
    private Tween selfAnimator;
    protected float touchSlop;
    private final float flingDivisor;
    private boolean dragEnabled;
    private final float density;
    /**
     * pendingDock is whether the current drag is held at the anchor; wasDocked is its value at the
     * previous transition, and a change between the two fires the dock event.
     */
    private Boolean pendingDock = false, wasDocked = false;
    private boolean touching;

    /**
     * Converts the size fields to pixels, builds the paints that compose the frame and badge, and
     * registers the alpha tween under SELF_INDEX next to the inherited position tweens.
     */
    ChatHeadView(Context context, ClearablePoster clearablePoster) {
        super(context, clearablePoster);
        dpUnit = CommonUtils.convertDpToPx(dpUnit, this.context);
        dotRadius = CommonUtils.convertDpToPx(dotRadius, this.context);
        radius = CommonUtils.convertDpToPx(radius, this.context);
        strokeWidth = CommonUtils.convertDpToPx(strokeWidth, this.context);
        shadowRadius = CommonUtils.convertDpToPx(shadowRadius, this.context);
        dotStrokeWidth = CommonUtils.convertDpToPx(dotStrokeWidth, this.context);

        offsetX = offsetY = 0;
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR mode erases pixels, so drawing with this paint cuts a transparent hole in the ring
        // layer.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(0xFFFFFFFF);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(0xFFFFFFFF);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The shadow sits on the outline disc, whose centre is later cleared, leaving a soft
        // shadow only around the ring.
        outlinePaint.setShadowLayer(shadowRadius, 0, 0, 0x88000000);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        avatarPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textBounds = new Rect();

        snapInterpolator = new InterpolatorBuilder().setFactor(1.0f).build(0.7f);
        overshootInterpolator = new OvershootInterpolator(1.0f);
        this.density = this.context.getResources().getDisplayMetrics().density;
        // Fling velocity is divided by this value to get a travel distance, so a larger divisor
        // gives shorter flings.
        this.flingDivisor = density * (Build.VERSION.SDK_INT < 14 ? 4.0f : 6.5f);
        animators.get(PropertyIds.X).setInterpolator(overshootInterpolator);
        animators.get(PropertyIds.Y).setInterpolator(overshootInterpolator);
        // The alpha tween starts at restAlpha and auto-reverses; fadeIn and restoreAlpha retarget
        // it.
        selfAnimator = new Tween(interpolator, SELF_INDEX, animationCallbacks).setCurrent(restAlpha).setAutoReverse(true);
        animators.put(SELF_INDEX, selfAnimator);
    }

    /**
     * Scales the badge dot with the head so dotRadius keeps its 10:25 ratio to radius: at density
     * 2 a radius of 75 px gives 75 / 50 = 1.5 and dotRadius 20 * 1.5 = 30 px. The frame bitmap is
     * then reallocated for the new size and marked for a rebuild.
     */
    synchronized void setRadius(float radius) {
        this.radius = radius;
        float relative = radius / CommonUtils.convertDpToPx(BASE_SIZE_DP, context);
        dotRadius = (int) (CommonUtils.convertDpToPx(BASE_RADIUS_DP, context) * relative);
        refreshLayout();
        markNeedsLayout(PropertyIds.NONE);
    }

    private void refreshLayout() {
        recreateFrame();
    }

    @Override
    protected synchronized void markNeedsLayout(int property) {
        super.markNeedsLayout(property);
        // X and Y discard any dock or snap target, so the next drag starts without a
        // remembered anchor.
        if (property == PropertyIds.X || property == PropertyIds.Y) {
            yLocked = false;
            snapPoint = null;
            wasDocked = pendingDock = false;
        }
        // Every call, whatever the property, forces the cached frame to rebuild on the next draw.
        needsRedraw = true;
    }

    /**
     * Sizes the frame square to hold the ring plus stroke and shadow on each side: at density 2,
     * radius 50, shadow 6 and stroke 3.6 give ceil(59.6 * 2) = 120 px. The old bitmap is recycled
     * first, so nothing may keep using it after this call.
     */
    private void recreateFrame() {
        if (frameBitmap != null) frameBitmap.recycle();
        int size = (int) Math.ceil((radius + shadowRadius + strokeWidth) * 2.0f);
        setSize(size, size);
        this.centerX = width / 2;
        this.centerY = height / 2;
        frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frameBitmap);
    }

    synchronized int getWidth() {
        return width;
    }

    synchronized int getHeight() {
        return height;
    }

    /**
     * Frame size a head of the given dp radius would need, using the current shadow and stroke;
     * computeSizeForDpValue below returns the same result.
     */
    int computeSizeForDp(int dp) {
        return (int) Math.ceil((CommonUtils.convertDpToPx(dp, context) + shadowRadius + strokeWidth) * 2.0f);
    }

    int computeSizeForDpValue(int dpValue) {
        return (int) Math.ceil((CommonUtils.convertDpToPx(dpValue, context) + shadowRadius + strokeWidth) * 2.0f);
    }

    /**
     * Only the badge text changes, and drawContent paints it outside the cached frame, so a host
     * redraw is enough.
     */
    synchronized void setLabel(String value) {
        labelText = value;
        redrawNeeded = true;
    }

    synchronized void setLabelNumber(int value) {
        setLabel("" + value);
    }

    synchronized void setLabelVisible(boolean visible) {
        setLabelAndSecondary(visible, showSecondary);
    }

    synchronized void setLabelAndSecondary(boolean visible, boolean secondary) {
        showLabel = visible;
        showSecondary = secondary;
        redrawNeeded = true;
    }

    /**
     * Builds the avatar: the decoded image is scaled to fit a square of twice the radius, then
     * copied onto a bitmap pre-filled with fillColor so transparent areas show that colour. Each
     * intermediate bitmap is recycled once copied. With null data the avatar becomes null and
     * drawContent paints a solid fillColor disc instead.
     */
    private synchronized void decodeAvatar(byte[] iconData, int fillColor) {
        fillPaint.setColor(fillColor);
        Bitmap tempBitmap = null;
        if (iconData != null) {
            tempBitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            Bitmap resized = CommonUtils.scaleBitmapToFit(tempBitmap, radius * 2.0f, radius * 2.0f);
            if (tempBitmap != resized) tempBitmap.recycle();
            tempBitmap = Bitmap.createBitmap(resized.getWidth(), resized.getHeight(), resized.getConfig());
            tempBitmap.eraseColor(fillColor);
            Canvas canvas = new Canvas(tempBitmap);
            canvas.drawBitmap(resized, 0, 0, null);
            if (resized != tempBitmap) resized.recycle();
        }
        setAvatarBitmap(tempBitmap);
    }

    /**
     * When skipColorMatch is true the previous avatar is recycled before decoding; otherwise it is
     * simply replaced.
     */
    synchronized void setAvatar(byte[] iconData, int fillColor, boolean skipColorMatch) {
        if (skipColorMatch && avatarBitmap != null) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
        decodeAvatar(iconData, fillColor);
    }

    /**
     * The avatar is drawn through a clamped shader on a circle, which crops it to the head's round
     * shape; marking layout forces the frame to rebuild.
     */
    private synchronized void setAvatarBitmap(Bitmap bitmap) {
        avatarBitmap = bitmap;
        BitmapShader shader = null;
        if (avatarBitmap != null) {
            shader = new BitmapShader(avatarBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        avatarPaint.setShader(shader);
        markNeedsLayout(PropertyIds.NONE);
    }

    @Override
    void log(String string) {
        CommonUtils.logDebugTagged("<10>", string);
    }

    public synchronized void setDragEnabled(boolean value) {
        this.dragEnabled = value;
    }

    synchronized void setAutoHide(boolean value) {
        autoHide = value;
    }

    /**
     * touchSlop sets the dock zone: dragTo snaps to this point within 1.5 times this value on both
     * axes.
     */
    synchronized void setAnchor(int x, int y, float touchSlop) {
        this.anchorPoint = new Point(x, y);
        this.touchSlop = touchSlop;
    }

    /**
     * Pins the alpha tween's start, end and current value to the new resting alpha, so a fade in
     * progress cannot carry the icon away from it.
     */
    synchronized void setRestAlpha(int value) {
        restAlpha = value;
        selfAnimator.stop().setTo(value).setFrom(value).setCurrent(value);
        fillAlpha = restAlpha;
        markNeedsLayout(PropertyIds.NONE);
    }

    @Override
    protected synchronized boolean updateAnimators() {
        boolean wasMoving = isMovingXY();
        boolean changed = super.updateAnimators();
        // When this update ends a move, a short settle pulls the head back inside the edges.
        if (visible && autoHide) {
            if (wasMoving && !isMovingXY()) {
                settleAfter(HIDE_ANIM_MS);
            }
        }
        return changed;
    }

    @Override
    protected synchronized void onRefresh() {
        super.onRefresh();

        if (x <= 0) dragDirection = 1;
        else if (x >= screenWidth) dragDirection = -1;

        int diagonalReach = (int) (radius * 0.707f);
        offsetX = dragDirection * diagonalReach;
        offsetY = -radius;

        // both edge checks use the offset as it was before either correction
        float labelX = x + offsetX;
        if (labelX < diagonalReach && x >= 0) offsetX = diagonalReach - x;
        if (labelX > screenWidth - diagonalReach && x <= screenWidth) {
            offsetX = screenWidth - diagonalReach - x;
        }

        offsetY = (y > radius ? -1 : 1) * (int) Math.sqrt(radius * radius - offsetX * offsetX);
    }

    @Override
    protected String axisName(int property) {
        if (property == SELF_INDEX) return "Icon Alpha";
        return super.axisName(property);
    }

    @Override
    protected boolean hasPendingChanges() {
        return isMovingXY() || selfAnimator.started;
    }

    @Override
    protected synchronized void setValue(int property, float value) {
        if (property != SELF_INDEX) {
            super.setValue(property, value);
        } else {
            fillAlpha = (int) value;
            needsRedraw = true;
        }
    }

    @Override
    void drawContent(Canvas canvas) {
        if (needsRedraw) {
            // The frame is wiped first because both layers below blend onto whatever the bitmap
            // already holds.
            frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // The ring layer is composited at alpha 200, so the white ring and its shadow come out
            // slightly translucent.
            layerPaint.setAlpha(200);
            frameCanvas.saveLayer(0, 0, width, height, layerPaint, Canvas.ALL_SAVE_FLAG);
            {
                frameCanvas.translate(centerX, centerY);
                // A white disc with a shadow, then a cleared disc one dp smaller than radius, then
                // a white stroke: only a ring and the outer shadow survive.
                frameCanvas.drawCircle(0, 0, radius + strokeWidth / 2.0f - dpUnit * 2, outlinePaint);
                frameCanvas.drawCircle(0, 0, radius - dpUnit, clearPaint);
                frameCanvas.drawCircle(0, 0, radius + strokeWidth / 2.0f - dpUnit, ringPaint);
            }
            frameCanvas.restore();
            frameCanvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
            {
                if (avatarBitmap != null) {
                    frameCanvas.save();
                    avatarPaint.setAlpha(fillAlpha);
                    // Translating to the bitmap's top-left makes the shader's coordinates match
                    // the circle's, so the avatar's centre lands on the frame centre.
                    frameCanvas.translate(centerX - avatarBitmap.getWidth() / 2,
                            centerY - avatarBitmap.getHeight() / 2);
                    frameCanvas.drawCircle(avatarBitmap.getWidth() / 2, avatarBitmap.getHeight() / 2,
                            radius - strokeWidth / 2.0f, avatarPaint);
                    frameCanvas.restore();
                } else {
                    fillPaint.setAlpha(fillAlpha);
                    frameCanvas.drawCircle(centerX, centerY,
                            radius - strokeWidth / 2.0f, fillPaint);
                }
            }
            frameCanvas.restore();
            needsRedraw = false;
        }

        bitmapPaint.setAlpha(alpha);
        // Offsetting by the frame centre makes (x, y) the head's centre rather than the bitmap's
        // corner.
        canvas.drawBitmap(frameBitmap, x - centerX, y - centerY, bitmapPaint);

        // The badge is a white disc with a red disc inset by dotStrokeWidth, giving a red dot with
        // a white border at the offset computed in onRefresh.
        if (showLabel) {
            dotPaint.setAlpha(alpha);
            labelPaint.setAlpha(alpha);
            float x = this.x + offsetX;
            float y = this.y + offsetY;

            dotPaint.setColor(CommonUtils.combineColorAlpha(0xFFFFFFFF, alpha));
            canvas.drawCircle(x, y, dotRadius, dotPaint);
            dotPaint.setColor(CommonUtils.combineColorAlpha(0xFFFF0000, alpha));
            canvas.drawCircle(x, y, dotRadius - dotStrokeWidth, dotPaint);
            // The secondary dot sits at 90% of the offset and is drawn after the first, so it
            // overlaps it, and the text below is placed on this second dot.
            if (showSecondary) {
                x = this.x + (int) (offsetX * OFFSET_FACTOR);
                y = this.y + (int) (offsetY * OFFSET_FACTOR);
                dotPaint.setColor(CommonUtils.combineColorAlpha(0xFFFFFFFF, alpha));
                canvas.drawCircle(x, y, dotRadius, dotPaint);
                dotPaint.setColor(CommonUtils.combineColorAlpha(0xFFFF0000, alpha));
                canvas.drawCircle(x, y, dotRadius - dotStrokeWidth, dotPaint);
            }

            if (labelText != null && labelText.length() > 0) {
                // Text height is 60% of the dot's diameter; shifting the baseline down by half the
                // measured text height centres the glyphs vertically on the dot, while the paint
                // already centres them horizontally.
                labelPaint.setTextSize(dotRadius * 2 * 0.6f);
                labelPaint.getTextBounds(labelText, 0, labelText.length(), textBounds);
                y = y + textBounds.height() / 2;
                dotPaint.setColor(CommonUtils.combineColorAlpha(0xFFFFFFFF, alpha));
                canvas.drawText(labelText, x, y, labelPaint);
            }
        }
    }

    /**
     * Draws the head into another canvas at full widget alpha and resting icon alpha, with the
     * head's centre at the canvas origin because of the -x, -y translation. The frame is rebuilt
     * for the snapshot and marked dirty again afterwards, so the next normal draw uses the
     * restored fillAlpha rather than the snapshot's.
     */
    synchronized void drawSnapshot(Canvas canvas) {
        final int oldAlpha = alpha;
        alpha = MAX_ALPHA;

        int oldFillAlpha = fillAlpha;
        fillAlpha = restAlpha;
        needsRedraw = true;

        onRefresh();

        canvas.save();
        canvas.translate(-x, -y);
        drawContent(canvas);
        canvas.restore();

        fillAlpha = oldFillAlpha;
        alpha = oldAlpha;
        needsRedraw = true;
    }

    @Override
    void dragTo(int x, int y) {
        synchronized (this) {
            if (dragEnabled && anchorPoint != null) {
                double deltaX = Math.abs(x - anchorPoint.x), deltaY = Math.abs(y - anchorPoint.y);
                if (deltaX < touchSlop * 1.5 && deltaY < touchSlop * 1.5) {
                    x = anchorPoint.x;
                    y = anchorPoint.y;
                    pendingDock = true;
                } else pendingDock = false;
            } else pendingDock = false;
            // Docking always requires dragging to be enabled, whatever the branches above decided.
            pendingDock = pendingDock && dragEnabled;
            if (wasDocked != pendingDock) {
                listener.onEvent(this, STATE_KEY, pendingDock ? 0 : 1);
                if (pendingDock) {
                    animators.get(PropertyIds.X).stop().setFrom(this.x).setTo(x).
                            setInterpolator(snapInterpolator).startWithListener(SNAP_ANIM_MS, null);
                    animators.get(PropertyIds.Y).stop().setFrom(this.y).setTo(y).
                            setInterpolator(snapInterpolator).startWithListener(SNAP_ANIM_MS, null);
                } else {
                    if (snapPoint != null) {
                        animators.get(PropertyIds.X).stop().setFrom(snapPoint.x).setTo(x).
                                setInterpolator(snapInterpolator).startWithListener(600, null);
                        animators.get(PropertyIds.Y).stop().setFrom(snapPoint.y).setTo(y).
                                setInterpolator(snapInterpolator).startWithListener(600, null);
                    } else {
                        // Without a stored anchor the tweens run from and to the finger position,
                        // so the head just stays under it.
                        animators.get(PropertyIds.X).stop().setFrom(x).setTo(x).
                                setInterpolator(snapInterpolator).startWithListener(600, null);
                        animators.get(PropertyIds.Y).stop().setFrom(y).setTo(y).
                                setInterpolator(snapInterpolator).startWithListener(600, null);
                    }
                }
                // The anchor is remembered only while docked, which gives the leaving animation
                // its start point.
                snapPoint = null;
                if (pendingDock) {
                    snapPoint = new Point(x, y);
                }
                wasDocked = pendingDock;
            }
            if (!pendingDock) {
                // Drags use the snap interpolator in place of the overshoot one set in the
                // constructor.
                animators.get(PropertyIds.X).setInterpolator(snapInterpolator);
                animators.get(PropertyIds.Y).setInterpolator(snapInterpolator);
                super.dragTo(x, y);
            }
            // Any drag ends a vertical dock lock, so a later hide or slide no longer returns to
            // savedY.
            yLocked = false;
        }
    }

    // bit 1 snaps positions outside the screen, bit 2 snaps positions inside it
    class SnapMode {
        public static final int SNAP_OUTSIDE = 1;
        public static final int SNAP_INSIDE = 2;
        public static final int SNAP_BOTH = SNAP_OUTSIDE | SNAP_INSIDE;
    }

    @Override
    synchronized int snapToEdgeX(boolean includeFinished) {
        log("<2>" + autoHide);
        return snapX(super.snapToEdgeX(includeFinished), autoHide ? SnapMode.SNAP_BOTH : SnapMode.SNAP_OUTSIDE);
    }

    @Override
    synchronized int snapToEdgeY(boolean includeFinished) {
        return snapY(super.snapToEdgeY(includeFinished), SnapMode.SNAP_OUTSIDE);
    }

    synchronized void slideY(int y) {
        animators.get(PropertyIds.Y).stop().setTo(y).setInterpolator(overshootInterpolator).
                startWithListener(SNAP_ANIM_MS, null);
    }

    synchronized void slideX(int x) {
        animators.get(PropertyIds.X).stop().setTo(x).setInterpolator(overshootInterpolator).
                startWithListener(SNAP_ANIM_MS, null);
    }

    synchronized void flingTo(float velocityX, float velocityY) {
        flingToAndNotify(velocityX, velocityY, null);
    }

    /**
     * Converts fling velocity to travel: at density 2 on API 14 or later the divisor is 13, so
     * 2600 px/s moves 200 px. A throw of more than one radius sideways uses SNAP_INSIDE, sending
     * an on-screen target to the nearer edge and leaving an off-screen one in place; a shorter
     * throw uses SNAP_BOTH, which also clamps off-screen targets. Y is never snapped here, and
     * autoHide is set so the end of the move settles the head.
     */
    synchronized void flingToAndNotify(float velocityX, float velocityY, ThrottledToggle onToggle) {
        autoHide = true;
        int targetX = x + (int) (velocityX / flingDivisor);
        int targetY = y + (int) (velocityY / flingDivisor);
        if (Math.abs(x - targetX) > radius) targetX = snapX(targetX, SnapMode.SNAP_INSIDE);
        else targetX = snapX(targetX, SnapMode.SNAP_BOTH);
        animators.get(PropertyIds.X).stop().setFrom(x).setTo(targetX).setInterpolator(overshootInterpolator).
                startWithListener(RETURN_ANIM_MS, onToggle);
        animators.get(PropertyIds.Y).stop().setFrom(y).setTo(targetY).setInterpolator(overshootInterpolator).
                startWithListener(RETURN_ANIM_MS, null);
        log("<3>");
    }

    /**
     * True when either axis would be snapped under the given mode.
     */
    private synchronized boolean shouldSnap(int x, int y, int mode) {
        return shouldSnapX(x, mode) || shouldSnapY(y, mode);
    }

    /**
     * Strict comparisons leave a coordinate exactly on 0 or on the screen size unsnapped under
     * both flags, since it already sits on an edge.
     */
    private synchronized boolean shouldSnapY(int y, int mode) {
        return ((mode & SnapMode.SNAP_INSIDE) > 0 && y > 0 && y < screenHeight) ||
                ((mode & SnapMode.SNAP_OUTSIDE) > 0 && (y < 0 || y > screenHeight));
    }

    private synchronized boolean shouldSnapX(int x, int mode) {
        return ((mode & SnapMode.SNAP_INSIDE) > 0 && x > 0 && (x < screenWidth)) ||
                ((mode & SnapMode.SNAP_OUTSIDE) > 0 && (x < 0 || x > screenWidth));
    }

    /**
     * Picks the edge by halves: with screenWidth 1080 and SNAP_BOTH, 600 goes to 1080 and 300 to
     * 0; with SNAP_OUTSIDE, -30 goes to 0 while 300 stays.
     */
    private synchronized int snapX(int x, int mode) {
        if (shouldSnapX(x, mode)) {
            if (x > screenWidth / 2) x = screenWidth;
            else x = 0;
        }
        return x;
    }

    private synchronized int snapY(int y, int mode) {
        if (shouldSnapY(y, mode)) {
            if (y > screenHeight / 2) y = screenHeight;
            else y = 0;
        }
        return y;
    }

    synchronized boolean settle() {
        return settleWithCallback(RETURN_ANIM_MS, null);
    }

    synchronized boolean settleAfter(int duration) {
        return settleWithCallback(duration, null);
    }

    /**
     * Snaps x with SNAP_BOTH and y only when off-screen, each starting from its current position.
     * The callback rides on the x tween, or on the y tween only when x did not move, so it is
     * attached once; y always uses RETURN_ANIM_MS. When nothing needs moving, the callback is
     * enabled at once so the caller is not left waiting.
     */
    synchronized boolean settleWithCallback(int duration, ThrottledToggle onToggle) {
        boolean didSettle = false;
        if (shouldSnapX(x, SnapMode.SNAP_BOTH)) {
            log("<4>");
            int targetX = snapX(x, SnapMode.SNAP_BOTH);
            animators.get(PropertyIds.X).stop().setFrom(x).setTo(targetX).setInterpolator(overshootInterpolator).
                    startWithListener(duration, onToggle);
            didSettle = true;
        }
        if (shouldSnapY(y, SnapMode.SNAP_OUTSIDE)) {
            log("<5>");
            int targetY = snapY(y, SnapMode.SNAP_OUTSIDE);
            animators.get(PropertyIds.Y).stop().setFrom(y).setTo(targetY).pause().
                    startWithListener(RETURN_ANIM_MS, didSettle ? null : onToggle);
            didSettle = true;
        }
        if (!didSettle && onToggle != null) onToggle.setEnabled(true);
        return didSettle;
    }

    /**
     * Fades the icon to full alpha over 300 ms unless it already rests there with no fade running.
     */
    synchronized void fadeIn() {
        if (selfAnimator.started || fillAlpha != MAX_ALPHA) {
            selfAnimator.stop().setTo(MAX_ALPHA).start(300);
        }
    }

    /**
     * Fades the icon back to restAlpha over 900 ms unless it already rests there with no fade
     * running.
     */
    synchronized void restoreAlpha() {
        if (selfAnimator.started || fillAlpha != restAlpha) {
            log("<6>" + selfAnimator.started + "<7>" + (fillAlpha != restAlpha));
            selfAnimator.stop().setTo(restAlpha).start(900);
        }
    }

    /**
     * Parks the head three quarters of a radius inside the nearer side edge and keeps it
     * vertically inside the screen by the same margin; with radius 50, width 1080 and x 900 the
     * target x is 1080 - 37 = 1043. A head more than a radius off-screen, or any head when
     * isDockReset is set, first jumps to two radii beyond its edge so it slides in from there. Y
     * animates only when it needs clamping, and the first y seen while unlocked is saved for
     * slideXWithCallback and hideToEdge to restore.
     */
    synchronized void dockAt(int duration, boolean isDockReset, ThrottledToggle onToggle) {
        autoHide = false;
        Tween xAnim = animators.get(PropertyIds.X).stop().pause().setInterpolator(snapInterpolator);
        Tween yAnim = animators.get(PropertyIds.Y).stop().pause().setInterpolator(snapInterpolator);
        int targetX = x, targetY = y;
        if (isDockReset || x < -this.radius || x > screenWidth + this.radius) {
            if (x > screenWidth / 2) {
                targetX = x = (int) (screenWidth + this.radius * 2);
            } else {
                targetX = x = (int) (-this.radius * 2);
            }
            markNeedsLayout(128);
        }
        yAnim.setFrom(y);
        xAnim.setFrom(targetX);
        if (!yLocked) {
            savedY = y;
        }
        targetX = x > screenWidth / 2 ? screenWidth - (int) (this.radius * 0.75f) : (int) (this.radius * 0.75f);
        targetX = snapX(targetX, SnapMode.SNAP_OUTSIDE);
        xAnim.setTo(targetX);
        yAnim.setTo(y);
        boolean fixedY = false;
        if (targetY < this.radius * 0.75f) {
            yAnim.setTo((int) (this.radius * 0.75f));
            fixedY = true;
        } else if (targetY > screenHeight - this.radius * 0.75f) {
            yAnim.setTo((int) (screenHeight - this.radius * 0.75f));
            fixedY = true;
        }
        xAnim.pause().startWithListener(duration, onToggle);
        if (fixedY) yAnim.pause().startWithListener(duration, null);
        // The head becomes fully opaque as it docks.
        animateAlpha(MAX_ALPHA, duration, null);
        yLocked = true;
    }

    /**
     * Reruns the x tween with a new duration; when it finishes, a vertically docked head first
     * heads back to savedY, pulled to an edge if that is off-screen, then settles, and the lock is
     * released.
     */
    synchronized void slideXWithCallback(int duration, ThrottledToggle onToggle) {
        animators.get(PropertyIds.X).pause().restart(duration, new ThrottledToggle(handler) {
            @Override
            void onDone(boolean enabled) {
                if (yLocked) {
                    int targetY = snapY(savedY, SnapMode.SNAP_OUTSIDE);
                    animators.get(PropertyIds.Y).stop().setFrom(y).setTo(targetY).setInterpolator(overshootInterpolator).startWithListener(RETURN_ANIM_MS, onToggle);
                }
                settleWithCallback(RETURN_ANIM_MS, onToggle);
                yLocked = false;
            }
        });
    }

    /**
     * Slides the head one and a half radii beyond the nearer side edge while fading the widget
     * out, restoring the saved y when a dock had moved it. autoHide is cleared so the end of this
     * move does not pull the head back onto the screen.
     */
    synchronized void hideToEdge(int duration, ThrottledToggle onToggle) {
        log("<8>");
        int targetX;
        autoHide = false;
        targetX = x > screenWidth / 2 ? screenWidth + (int) (radius * 1.5f) : -(int) (radius * 1.5f);
        animators.get(PropertyIds.X).stop().setFrom(x).setTo(targetX).setCurrent(x).
                pause().setInterpolator(overshootInterpolator).startWithListener(duration, onToggle);
        if (yLocked) {
            animators.get(PropertyIds.Y).stop().setFrom(y).setTo(snapY(savedY, SnapMode.SNAP_OUTSIDE)).
                    setInterpolator(overshootInterpolator).startWithListener(RETURN_ANIM_MS, onToggle);
        }
        fadeTo(0, duration);
    }

    /**
     * Slides the head in from two radii beyond the nearer side edge to that edge while fading from
     * transparent to opaque; autoHide is set again so later moves settle to the edges.
     */
    synchronized void revealFromEdge(int duration, ThrottledToggle onToggle) {
        log("<9>");
        autoHide = true;
        int startX;
        if (x > screenWidth / 2) {
            startX = (int) (screenWidth + radius * 2);
        } else {
            startX = (int) (-radius * 2);
        }
        int mappedX = snapX(startX, SnapMode.SNAP_OUTSIDE);
        // The tween starts off-screen and ends at the edge, because SNAP_OUTSIDE maps an
        // off-screen x to 0 or the screen width.
        animators.get(PropertyIds.X).stop().setFrom(startX).setTo(mappedX).setCurrent(x).
                pause().setInterpolator(snapInterpolator).startWithListener(duration, onToggle);
        animateAlphaFromTo(0.0f, MAX_ALPHA, duration);
    }

    synchronized boolean isLabelVisible() {
        return showLabel;
    }

    // A finger holds the head from touch-down until release or fling.
    synchronized void setTouching(boolean touching) {
        this.touching = touching;
    }

    /**
     * True while a finger holds the head, as set by setTouching.
     */
    synchronized boolean isPinned() {
        return touching;
    }

    // Highlighted, the icon shows at full alpha; otherwise it returns to its resting alpha.
    synchronized void setHighlighted(boolean highlighted) {
        if (highlighted) {
            fadeIn();
        } else {
            restoreAlpha();
        }
    }
}
