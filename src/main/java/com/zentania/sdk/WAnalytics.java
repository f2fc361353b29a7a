package com.zentania.sdk;

import android.content.Context;

/**
 * External interface for Analytics functionality of Zentania SDK.
 */
public class WAnalytics extends AnalyticsTracker {
    /**
     * Shared instance. It is created once under the lock and never replaced afterwards.
     */
    private static WAnalytics instance;
    private static final Object lock = new Object();

    protected WAnalytics(Context context) {
        super(context, false);
    }

    /**
     * Returns the shared WAnalytics instance, creating one if required.
     *
     * @param anyCtx a context
     * @return shared analytics tracker instance.
     */
    public static WAnalytics getInstance(Context anyCtx) {
        // The check and the creation share one lock, so concurrent first calls build only one
        // tracker.
        synchronized (lock) {
            if (instance == null) {
                instance = new WAnalytics(anyCtx);
            }
        }
        return instance;
    }
}
