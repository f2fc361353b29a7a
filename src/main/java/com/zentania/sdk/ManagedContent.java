package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewParent;
import android.view.WindowManager;

import java.text.DecimalFormat;

/**
 * Hosts a transparent SurfaceView and a RenderThread,
 * which draws all registered FloatingWidget layers at up to ~60fps.
 */
class ManagedContent extends OverlayManager implements SurfaceHolder.Callback {

    /**
     * Target frame rate. The render thread's frame budget is 1000 / 60 = 16 ms by integer
     * division, so the sleep-based cap works out to about 62 fps.
     */
    private static final int  FRAME_RATE = 60;
    /**
     * Static, so every instance shares it. It goes up right after a canvas lock and down in the
     * finally after unlock, so it should be exactly 1 while a canvas is held.
     */
    private static int        canvasCount = 0;           // locked canvases, checked for diagnostics

    /** Background thread that drives the draw loop. */
    private RenderThread renderThread;

    /** The SurfaceView whose surface is the drawing target. */
    private SurfaceView    surfaceView;

    /**
     * Volatile because requestFrame and updateLayoutParams write it from other threads, while the
     * render loop reads it.
     */
    private volatile boolean redrawRequested;

    /**
     * The render loop holds this monitor for the whole throttle-and-draw step. A thread that
     * synchronizes on it therefore never runs in the middle of a loop frame.
     */
    final Object frameLock;     // monitor handed out by requestFrame

    private SurfaceHolder holder;

    /**
     * Written only inside stateLock by dispatchVisibility. It becomes true when a render thread
     * starts and false when collapse begins.
     */
    private boolean visible;
    private final Object stateLock;

    // ── Construction ──────────────────────────────────────────────────────

    ManagedContent(Context context, WindowManager wm, ResultCallback callback) {
        super(context, wm, callback);

        surfaceView = new SurfaceView(context) {

            /**
             * Attaches only when the view has a parent; otherwise just logs.
             */
            @Override
            protected void onAttachedToWindow() {
                ViewParent p = getParent();
                if (p != null) {
                    super.onAttachedToWindow();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // View.isAttachedToWindow exists only from API 19 (KITKAT), so older versions
                    // log without it.
                    log("<449>" + isAttachedToWindow());
                } else {
                    log("<450>");
                }
            }

            // All three invalidate overloads also call invalidateLayers, so any invalidation of this
            // view marks the layers for redraw.
            @Override
            public void invalidate() {
                super.invalidate();
                invalidateLayers();
            }

            @Override
            public void invalidate(Rect dirty) {
                super.invalidate(dirty);
                invalidateLayers();
            }

            @Override
            public void invalidate(int l, int t, int r, int b) {
                super.invalidate(l, t, r, b);
                invalidateLayers();
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Passes a null holder, which surfaceChanged never reads. A layout size change
                // alone can therefore start or stop rendering.
                ManagedContent.this.surfaceChanged(null, 0, w, h);
            }
        };

        // Hand the surface view to the overlay manager.
        super.attach(surfaceView);

        // Snapshot list as array for fast iteration on the render thread.
        layerArray = layers.toArray(new FloatingWidget[layers.size()]);

        frameLock  = new Object();
        stateLock  = new Object();
        holder     = surfaceView.getHolder();

        if (holder != null) {
            holder.addCallback(this);
            holder.setFormat(PixelFormat.TRANSPARENT); // transparent background under overlays
        }

        // The view itself draws nothing; frames are drawn onto the surface.
        surfaceView.setWillNotDraw(true);

        log("<412>");
    }

    // ── SurfaceView lifecycle (SurfaceHolder.Callback) ────────────────────

    /** Starts a new RenderThread, stopping any running one first. */
    private void startRenderThread() {
        // collapse joins any old thread first, so at most one render thread ever draws into the
        // surface.
        collapse();
        renderThread = new RenderThread(holder, context);
        renderThread.start();
    }

    /** Records the visibility and reports it to the callback on the main thread. */
    private void dispatchVisibility(final boolean newVisible) {
        synchronized (stateLock) {
            visible = newVisible;
            if (callback == null) return;
            // On the main thread the callback runs at once, still inside stateLock. From any other
            // thread, such as the render thread in run, it is posted and runs later, outside the
            // lock.
            if (CommonUtils.isMainThread()) {
                callback.onResult(newVisible);
            } else {
                taskQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the captured parameter, not the field, so a later visibility change
                        // cannot alter the value this post reports.
                        callback.onResult(newVisible);
                    }
                });
            }
        }
    }

    /**
     * Stops and joins the RenderThread (interrupting if necessary).
     * After this call returns, the render thread will not hold the surface.
     */
    void collapse() {
        // No-op without a thread, so false is reported once per started render thread.
        if (renderThread == null) return;

        // Stopped before false is reported, so a thread that has not yet reported true never does.
        renderThread.setRunning(false);
        dispatchVisibility(false);

        boolean retry = true;
        while (retry) {
            try {
                // The interrupt cuts short a sleep in throttleFrame or the wait on frameLock. Both
                // catch the exception, so the loop ends through the running flag set above.
                renderThread.interrupt();
                renderThread.join();
                retry = false; // joined successfully
            } catch (InterruptedException ie) {
                // An interrupt of the calling thread only causes another join. collapse does not
                // return while the render thread is alive.
                retry = true;  // keep looping until joined
            }
        }

        // Cleared only after the join, so surfaceChanged starts a new thread only once the old one
        // has ended.
        renderThread = null;
        log("<451>");
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        log("<452>");
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        log("<453>" + width + "<31>" + height + "<12>");

        // Only widths above 1 px trigger a resize and rendering. A width of 0 or 1 takes the
        // collapse path.
        if (width > 1) {
            notifyResize(width, height);
            // Repeated size changes keep the thread that is already running.
            if (renderThread == null) startRenderThread();
        } else {
            // A width of 1 or less stops rendering.
            collapse();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        log("<454>");
        // collapse joins the thread before this returns. SurfaceHolder requires that the surface
        // is not drawn after surfaceDestroyed returns.
        collapse();
    }

    // ── OverlayManager contract ───────────────────────────────────────────

    /**
     * Asks the parent for a transparent region over the surface view,
     * then hides the layers.
     */
    void scheduleCollapse() {
        ViewParent parent = surfaceView.getParent();
        if (parent != null) {
            parent.requestTransparentRegion(surfaceView);
        }
        invalidateLayers();
    }

    /**
     * Sets whether the render thread should notify and briefly wait on the
     * returned lock before its next frame.
     */
    Object requestFrame(boolean continueDrawing) {
        // If set, the render loop's next pass calls notifyAll on the returned lock before drawing.
        // It then waits up to 16 ms, which lets the woken threads take the lock.
        redrawRequested = continueDrawing;
        return frameLock;
    }

    /**
     * Draws one frame immediately if the render thread is running and visible.
     */
    boolean updateLayoutParams() {
        // Under stateLock, so a collapse cannot report false and return while this frame is drawn,
        // and once it has, visible is false here.
        synchronized (stateLock) {
            RenderThread thread = renderThread;
            if (thread == null || !visible) return false;

            // drawFrame runs here on the calling thread. Unlike the loop in run, it does not hold
            // frameLock.
            thread.drawFrame();
        }
        // Clears the request, so the loop skips its notify and wait on the next pass.
        redrawRequested = false;
        return true;
    }

    @Override
    public void destroy() {
        // The render thread is stopped and joined before the manager is torn down.
        collapse();
        super.destroy();
    }

    @Override
    void log(String msg) {
        CommonUtils.logDebugTagged("<465>", msg);
    }

    static void logMessage(String msg) {
        CommonUtils.logMessage("<465>", msg);
    }

    // ── Inner class: RenderThread ─────────────────────────────────────────

    /**
     * Draws all registered FloatingWidget layers onto the SurfaceView's canvas
     * in a loop, targeting {@link #FRAME_RATE} fps.
     */
    class RenderThread extends Thread {

        /**
         * One second in milliseconds — duration of an FPS averaging window.
         */
        private static final int ONE_SECOND_MS = 1000;

        /**
         * Number of second-long windows averaged together for displayed FPS.
         */
        private static final int FPS_SAMPLES = 10;

        /**
         * Max supported frame rate
         */
        private final static int MAX_FPS = FRAME_RATE;
        /**
         * Frame duration to maximum achievable fps (ms)
         */
        private final static int FRAME_MS = 1000 / MAX_FPS;

        /** Controls the main loop. Set to false by collapse() to signal exit. */
        private volatile boolean running = true;

        /**
         * Whether any layer changed in the last drawn frame.
         * Forces one more frame after the layers stop changing.
         */
        private boolean hasPendingDraw = false;

        /** Formats the FPS sample for the log message (e.g. "59.8"). */
        private DecimalFormat fpsFormat = new DecimalFormat("0.##");

        /**
         * Same holder as the outer field, passed in by startRenderThread.
         */
        private SurfaceHolder holder;

        /** FPS accounting — per-second samples and a rolling 10-second average. */
        private long lastFpsReportTime = 0;   // when the last sample was logged
        private long fpsWindowStart    = 0;   // start of current 1-second window
        private long totalDrawCalls    = 0;   // accumulated draw calls
        private long drawCallsInWindow = 0;   // draw calls in current 1-second window
        private int framesInWindow = 0;
        private long frameCount = 0;
        private long sampleIndex = 0;
        /**
         * Volatile because drawFrame can also run from updateLayoutParams on another thread.
         * throttleFrame then measures from whichever frame started last.
         */
        volatile long lastFrameStart;
        int remainingFrameMs;
        long frameDurationMs;
        /** Rolling buffer of per-second FPS samples for the 10-second average. */
        private double[] fpsHistory;
        private double averageFps = 0;

        RenderThread(SurfaceHolder h, Context ctx) {
            log("<455>");
            holder     = h;
            context    = ctx;
            // Set at construction, so the first throttleFrame measures from thread creation.
            lastFrameStart = System.currentTimeMillis();
        }

        void setRunning(boolean running) {
            this.running = running;
        }

        /** Renders one frame: refreshes all layers, then draws them onto the canvas if anything changed. */
        void drawFrame() {
            lastFrameStart = System.currentTimeMillis();
            // --- Update Phase ---
            // Let every layer refresh; any change requires a redraw.
            boolean needsDraw = false;

            // Iterates the layerArray snapshot while holding the layers monitor.
            synchronized (layers) {
                for (FloatingWidget widget : layerArray) {
                    // Uses |= rather than ||, so every widget refreshes even after an earlier one
                    // reported a change.
                    needsDraw |= widget.refresh(true);
                }
            }

            // --- Draw Phase ---
            // Skip the canvas lock entirely if nothing has changed since the last frame.
            if (needsDraw || hasPendingDraw) {
                Canvas canvas = null;

                try {
                    // lockCanvas returns null when the surface is not ready. Nothing is drawn
                    // then, and the finally block handles the null case.
                    canvas = holder.lockCanvas();

                    if (canvas != null) {
                        canvasCount++;

                        // Clear previous frame before drawing the new one.
                        // CLEAR mode erases the canvas entirely (transparent) without a color fill.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        synchronized (layers) {
                            for (FloatingWidget widget : layerArray) {
                                widget.draw(canvas);
                            }
                        }

                        // Set only after a successful lock. A true value forces exactly one more
                        // frame once the layers stop changing.
                        hasPendingDraw = needsDraw;
                    }
                } finally {
                    if (canvas != null) {
                        // Any count other than 1 is logged, but the canvas is still posted.
                        if (canvasCount > 1) {
                            logMessage("<456>");
                        } else if (canvasCount < 1) {
                            logMessage("<457>");
                        }

                        try {
                            holder.unlockCanvasAndPost(canvas);
                        } catch (IllegalArgumentException e) {
                            // Unlock failed: report it and kill the process.
                            logMessage("<458>");
                            CrashReporter.reportNonFatal(context, e);
                            Process.killProcess(Process.myPid());
                            logMessage("<459>" + canvasCount + "<460>");
                        } finally {
                            // In a finally block, so the count drops even when unlock throws.
                            canvasCount--;
                        }
                    } else if (running) {
                        // No canvas while still running: clear the layers' redraw flags.
                        logMessage("<461>");
                        // Clears each widget's redraw flag and hasPendingDraw. The next frame then
                        // locks a canvas only if a layer reports a new change.
                        resetDrawState();
                    }
                }
            }
        }

        private void resetDrawState() {
            synchronized (layers) {
                for (FloatingWidget widget : layerArray) {
                    widget.setRedrawNeeded(false);
                    // With an empty layerArray the loop body never runs, so hasPendingDraw keeps
                    // its value.
                    hasPendingDraw = false;
                }
            }
        }

        /**
         * Main render loop.  Loops until {@link #running} is false or the thread is interrupted.
         */
        @Override
        public void run() {
            initFpsHistory();
            // Runs on the render thread, so the callback is posted to taskQueue. A collapse that
            // came first has already reported false, and true is then not reported.
            synchronized (stateLock) {
                if (running) dispatchVisibility(true);
            }

            while (running && !isInterrupted()) {

                // Sleeps outside frameLock, so waiting for the frame budget does not block threads
                // that synchronize on the lock.
                throttleFrame();

                synchronized (frameLock) {

                    if (redrawRequested) try {
                        // Wake up any thread waiting on the lock, then wait briefly.
                        frameLock.notifyAll();
                        frameLock.wait(FRAME_MS);
                        // Reached only when wait returns normally. After an interrupt the request
                        // stays set, and the next pass notifies and waits again.
                        redrawRequested = false;
                    } catch (InterruptedException e) {
                        // Swallow — we'll redraw immediately below regardless.
                    }

                    // After a wait, elapsed time has usually passed the 16 ms budget. This sleeps
                    // only when the wait ended early.
                    throttleFrame();

                    // Runs every pass. drawFrame itself skips the canvas lock when no layer
                    // changed.
                    drawFrame();
                }
            }

            log("<462>");
        }

        private void throttleFrame() {
            frameDurationMs = System.currentTimeMillis() - lastFrameStart;
            // Example: a frame that started 10 ms ago gives 16 - 10 = 6 ms of sleep. One that
            // started 20 ms ago gives -4, so there is no sleep.
            remainingFrameMs = (int) (FRAME_MS - frameDurationMs);
            // --- Frame-Rate Limit ---
            // force sleep until frame duration
            if (remainingFrameMs > 0) try {
                Thread.sleep(remainingFrameMs);
            } catch (InterruptedException ignored) {
            }
        }

        private void updateFpsStats() {
            long now;
            framesInWindow++;
            frameCount++;
            // Net effect: fpsWindowStart becomes now.
            fpsWindowStart += (now = System.currentTimeMillis()) - fpsWindowStart;
            // When a 1-second window elapses, convert the frame count to an FPS sample
            if (fpsWindowStart >= lastFpsReportTime + ONE_SECOND_MS) {

                // ONE_SECOND_MS / 1000 is 1, so the sample equals the frame count of the window.
                double fps = framesInWindow / (ONE_SECOND_MS / 1000);
                fpsHistory[(int) sampleIndex % FPS_SAMPLES] = fps;
                sampleIndex++;

                // Compute rolling average
                double sum = 0;
                for (int i = 0; i < FPS_SAMPLES; i++) sum += fpsHistory[i];
                // Slots not yet filled hold 0, so the sum covers only real samples. Example: after
                // samples 60, 58 and 62, 180 / 3 = 60.
                averageFps = sampleIndex < FPS_SAMPLES
                        ? sum / sampleIndex
                        : sum / FPS_SAMPLES;
                totalDrawCalls += drawCallsInWindow;
                drawCallsInWindow = 0;
                fpsWindowStart = 0;
                framesInWindow = 0;

                // Reset 1-second window
                fpsWindowStart = System.currentTimeMillis();
                lastFpsReportTime = fpsWindowStart;

                log("<464>" + fpsFormat.format(fps));
            }
        }

        /**
         * Initialises the FPS history buffer.
         */
        private void initFpsHistory() {
            fpsHistory = new double[FPS_SAMPLES];
            for (int i = 0; i < FPS_SAMPLES; i++) fpsHistory[i] = 0;
        }

    }
}
