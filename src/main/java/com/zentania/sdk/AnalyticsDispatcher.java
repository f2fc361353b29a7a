/*
 * Keeps one process-wide dispatcher, made lazily under a lock from the application context. It
 * passes tracking calls to two EventSink objects that are injected through setters. trackEvent and
 * trackSession call those fields directly, so the matching setter must run first. The send methods
 * go ahead only when MiniAppRouter.hasFilters accepts an event. They then pass MiniAppRouter code
 * 601 with a Bundle of the whole event, code 602 with just its appId, or code 603 with no data.
 */
package com.zentania.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.Collection;

class AnalyticsDispatcher {

    private static AnalyticsDispatcher instance;
    private static final Object instanceLock = new Object();
    EventSink eventSink;
    EventSink sessionSink;
    Context appContext;

    private AnalyticsDispatcher(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    static AnalyticsDispatcher getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AnalyticsDispatcher(context);
            }
        }
        return instance;
    }

    void setEventSink(EventSink sink) {
        eventSink = sink;
    }

    void setSessionSink(EventSink sink) {
        sessionSink = sink;
    }

    void trackEvent(long id, String entity, String action) {
        eventSink.runWithArguments(id, entity, action);
    }

    void trackSession(long id) {
        sessionSink.runWithArgument(id);
    }

    void sendEvent(AnalyticsEvent event) {

        if (MiniAppRouter.hasFilters(event)) {
            Bundle bundle = AnalyticsEvent.toBundle(event);
            MiniAppRouter.startContextService(appContext, 601, bundle);
        }
    }

    void sendEventId(AnalyticsEvent event) {
        if (MiniAppRouter.hasFilters(event)) {
            Bundle bundle = new Bundle();
            bundle.putLong(SdkConstants.ExtraKeys.EXTRA_P1, event.appId);
            MiniAppRouter.startContextService(appContext, 602, bundle);
        }
    }

    /**
     * An empty collection, or one where no event matches, sends nothing. A single match is enough,
     * and the loop stops at the first one.
     */
    void sendIfAnyValid(Collection<AnalyticsEvent> values) {
        boolean match = false;
        for (AnalyticsEvent event : values) {
            if (MiniAppRouter.hasFilters(event)) {
                match = true;
                break;
            }
        }
        if (match) {
            MiniAppRouter.sendToService(appContext, 603);
        }
    }
}
