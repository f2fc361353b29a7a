package com.zentania.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Runs in the ":ContextService" process. Keeps the filtered mini apps that ZentaniaContextService
 * hands it (601 add or update, 602 remove, 603 remove all), checks the foreground app every
 * POLL_INTERVAL_MS and tells the app's ZentaniaReceiver when a mini app's filter starts to match
 * it (tcc1: show) or stops (tcc2: hide).
 */
class ActiveAppMonitor {
    private static final long POLL_INTERVAL_MS = 1000;

    private final Context context;
    private final Hashtable<Long, AnalyticsEvent> apps = new Hashtable<>();
    /**
     * The visibility last reported for each mini app; a new or updated one is reported again.
     */
    private final Hashtable<Long, Boolean> reported = new Hashtable<>();
    private final ClearablePoster handler = ClearablePoster.newMainThreadInstance();
    private final Object pollToken = new Object();
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };
    private BroadcastReceiver packageReceiver;
    private boolean paused = false;

    ActiveAppMonitor(Context context) {
        this.context = context;
    }

    void handleCommand(Bundle data) {
        switch (data.getInt(SdkConstants.ExtraKeys.EXTRA_P42)) {
            case 601:
                AnalyticsEvent event = AnalyticsEvent.fromBundle(data);
                apps.put(event.appId, event);
                reported.remove(event.appId);
                registerPackageReceiver();
                break;
            case 602:
                long appId = data.getLong(SdkConstants.ExtraKeys.EXTRA_P1);
                apps.remove(appId);
                reported.remove(appId);
                break;
            case 603:
                clearState();
                break;
        }
        if (!paused) {
            restartPollingIfActive();
        }
    }

    void clearState() {
        apps.clear();
        reported.clear();
        handler.removeAllPostsFromQueue(pollToken);
    }

    boolean isIdle() {
        return apps.isEmpty();
    }

    /**
     * While the screen is off nothing is polled.
     */
    void pausePolling() {
        paused = true;
        handler.removeAllPostsFromQueue(pollToken);
    }

    void restartPollingIfActive() {
        paused = false;
        if (!apps.isEmpty()) {
            handler.clearAndPost(pollTask, 0, pollToken);
        }
    }

    /**
     * Called when the service is torn down, so polling stops too.
     */
    void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        handler.removeAllPostsFromQueue(pollToken);
    }

    /**
     * An installed or removed package can change the browsers and home screens a filter resolves
     * to, so the filter entries are resolved again on the next poll.
     */
    private void registerPackageReceiver() {
        if (packageReceiver == null) {
            packageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (AnalyticsEvent event : new ArrayList<>(apps.values())) {
                        event.filterEntries = null;
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            context.registerReceiver(packageReceiver, filter);
        }
    }

    private void poll() {
        ComponentName top = CommonUtils.getTopActivity(context);
        if (top != null) {
            String packageName = top.getPackageName();
            for (AnalyticsEvent event : new ArrayList<>(apps.values())) {
                boolean visible = MiniAppRouter.matchesVisibility(context, event, packageName, null);
                if (!Boolean.valueOf(visible).equals(reported.get(event.appId))) {
                    reported.put(event.appId, visible);
                    if (visible) {
                        MiniAppRouter.broadcastContext(context, event.appId, packageName, null);
                    } else {
                        MiniAppRouter.broadcastAppId(context, event.appId);
                    }
                }
            }
        }
        if (!apps.isEmpty()) {
            handler.clearAndPost(pollTask, POLL_INTERVAL_MS, pollToken);
        }
    }
}
