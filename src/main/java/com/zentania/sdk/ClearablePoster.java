package com.zentania.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Handler whose posts carry a token: clearAndPost replaces the pending posts with the same token,
 * postOnce posts only while none with its token is pending, and removeAllPostsFromQueue drops them.
 * A post without a token is keyed by its Runnable's class, so repeated posts from one call site
 * replace each other. After finish nothing more is posted.
 */
public class ClearablePoster extends Handler {
    private static final ArrayList<ClearablePoster> tracked = new ArrayList<>();
    private volatile boolean finished = false;

    public ClearablePoster() {
        super();
    }

    public ClearablePoster(Looper looper) {
        super(looper);
    }

    static ClearablePoster newMainThreadInstance() {
        return new ClearablePoster(Looper.getMainLooper());
    }

    /**
     * A main thread instance that finishAll finishes.
     */
    static ClearablePoster createTrackedInstance() {
        ClearablePoster poster = newMainThreadInstance();
        synchronized (tracked) {
            tracked.add(poster);
        }
        return poster;
    }

    public void clearAndPost(Runnable runnable) {
        clearAndPost(runnable, 0, runnable.getClass());
    }

    public void clearAndPost(Runnable runnable, long delayMillis) {
        clearAndPost(runnable, delayMillis, runnable.getClass());
    }

    public void clearAndPost(Runnable runnable, Object token) {
        clearAndPost(runnable, 0, token);
    }

    public void clearAndPost(Runnable runnable, long delayMillis, Object token) {
        removeCallbacksAndMessages(token);
        if (!finished) {
            postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMillis);
        }
    }

    public void postOnce(Runnable runnable) {
        postOnce(runnable, 0, runnable.getClass());
    }

    public void postOnce(Runnable runnable, Object token) {
        postOnce(runnable, 0, token);
    }

    public void postOnce(Runnable runnable, long delayMillis, Object token) {
        // Posted runnables are messages with what 0 and the token as obj.
        if (!finished && !hasMessages(0, token)) {
            postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMillis);
        }
    }

    public void removeAllPostsFromQueue() {
        removeCallbacksAndMessages(null);
    }

    public void removeAllPostsFromQueue(Object token) {
        removeCallbacksAndMessages(token);
    }

    public void finish() {
        finished = true;
        removeCallbacksAndMessages(null);
        synchronized (tracked) {
            tracked.remove(this);
        }
    }

    /**
     * Finishes every instance made by createTrackedInstance.
     */
    static void finishAll() {
        ArrayList<ClearablePoster> posters;
        synchronized (tracked) {
            posters = new ArrayList<>(tracked);
        }
        for (ClearablePoster poster : posters) {
            poster.finish();
        }
    }
}
