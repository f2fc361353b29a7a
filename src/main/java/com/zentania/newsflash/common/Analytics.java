/*
 * Singleton that sends screen views and events to a Google Analytics tracker and, when
 * loggingEnabled is true, mirrors them as Facebook app events. Activities call
 * activityStart/activityResume and activityPause/activityStop around their lifecycle. Resume
 * creates the Facebook logger and pause discards it, so Facebook events go out only while a screen
 * is in front. Each Facebook event is built in the reusable screenParams bundle from its own
 * fields plus the shared eventParams, which carry the A/B test value, referrer attributes and
 * current screen name.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentania.celebs.R;

public class Analytics {

    private static final Object LOCK = new Object();
    Tracker tracker;
    private ApplicationContext context;

    Bundle eventParams;
    Bundle screenParams;
    AppEventsLogger facebookLogger;
    boolean loggingEnabled = false;
    private String appId = "";

    private static Analytics instance = null;

    private Analytics(ApplicationContext context) {
        this.context = context;
        init();
    }

    /**
     * The lock makes concurrent first calls build only one instance; the context passed by that
     * first caller is the one kept.
     */
    public static Analytics getInstance(ApplicationContext context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new Analytics(context);
            }
            return instance;
        }
    }

    private void init(){
        String trackingId = context.getResources().getString(R.string.ga_trackingId);
        tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
        tracker.enableAdvertisingIdCollection(true);

        // init ab testing
        String abTestingValue = Common.getABTestingValue(context);
        if (abTestingValue != null) {
            // Custom dimension 1 carries the A/B test as "type: value" on every later hit from
            // this tracker; nothing is set when there is no test value.
            tracker.set("&cd1", Api.getInstance(context).getABTestingType() + ": " + abTestingValue);
            if (loggingEnabled) {
                eventParams.putString(Api.getInstance(context).getABTestingType(), Api.getInstance(context).getABTestingType() + ": " + abTestingValue);
                populateReferrerAttributes(eventParams);
            }
        }
    }

    public void initApp(Application application) {
        GoogleAnalytics.getInstance(context).enableAutoActivityReports(application);
        if (loggingEnabled) {
            AppEventsLogger.activateApp(application);
        }
    }

    public void activityResume(Activity activity) {
        // The screen name stays on the tracker until activityPause clears it, so events sent in
        // between are tied to this screen.
        tracker.setScreenName(activity.getClass().getName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (loggingEnabled) {
            if (facebookLogger == null) {
                // The logger is created on resume only if none exists, and activityPause sets it
                // back to null.
                facebookLogger = AppEventsLogger.newLogger(activity, appId);
            }
            // Screen Name is also kept in eventParams so every event sent while this activity is
            // resumed carries it; activityPause removes it again.
            eventParams.putString("Screen Name", activity.getClass().getName());
            screenParams.clear();
            screenParams.putString("Screen Name", activity.getClass().getName());
            // putAll runs last, so shared eventParams values override any same-named keys set just
            // before.
            screenParams.putAll(eventParams);
            try {
                facebookLogger.logEvent("Activity Resume", screenParams);
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
        }
    }

    public void activityPause(Activity activity) {
        tracker.setScreenName(null);

        if ((loggingEnabled) && (facebookLogger != null)) {
            eventParams.remove("Screen Name");
            screenParams.clear();
            screenParams.putString("Screen Name", activity.getClass().getName());
            screenParams.putAll(eventParams);
            try {
                facebookLogger.logEvent("Activity Pause", screenParams);
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
            facebookLogger = null;
        }
    }

    public void activityStart(Activity activity) {
        GoogleAnalytics.getInstance(context).reportActivityStart(activity);
    }

    public void activityStop(Activity activity) {
        GoogleAnalytics.getInstance(context).reportActivityStop(activity);
    }

    public void sendEvent(String category, String action) {
        sendEvent(category, action, null, null);
    }

    public void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, null);
    }

    /**
     * The Facebook copy uses the action as its event name and is skipped when no resumed activity
     * has created a logger.
     */
    public void sendEvent(String category, String action, String label, Long value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());

        if ((loggingEnabled) && (facebookLogger != null)) {
            screenParams.clear();
            if (label != null) {
                screenParams.putString("Label", label);
            }
            screenParams.putAll(eventParams);
            facebookLogger.logEvent(action, screenParams);
        }
    }

    /**
     * Works like sendEvent, but also sends info as custom dimension 2 and, for Facebook, adds an
     * Info entry when info is non-null.
     */
    public void sendEventInfo(String category, String action, String label, String info) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(2, info)
                .build());

        if ((loggingEnabled) && (facebookLogger != null)) {
            screenParams.clear();
            if (label != null) {
                screenParams.putString("Label", label);
            }
            if (info != null) {
                screenParams.putString("Info", info);
            }
            screenParams.putAll(eventParams);
            facebookLogger.logEvent(action, screenParams);
        }
    }

    /**
     * Adds the ad reason as custom dimension 3 and the caller flag, as "true" or "false", as
     * dimension 4. Facebook always gets the flag, and gets the other fields only when they are
     * non-null.
     */
    public void sendEventOpenMivzak(String category, String action, String label, String info, boolean isCalledFromZentania, String adReason) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(2, info)
                .setCustomDimension(3, adReason)
                .setCustomDimension(4, String.valueOf(isCalledFromZentania))
                .build());

        if ((loggingEnabled) && (facebookLogger != null)) {
            screenParams.clear();
            if (label != null) {
                screenParams.putString("Label", label);
            }
            if (info != null) {
                screenParams.putString("Info", info);
            }
            screenParams.putString("Is Called From Zentania", String.valueOf(isCalledFromZentania));
            if (adReason != null) {
                screenParams.putString("Ad Reason", adReason);
            }
            screenParams.putAll(eventParams);
            facebookLogger.logEvent(action, screenParams);
        }
    }

    /**
     * Adds the install referrer and its query parameters to params. A referrer such as "a=1&b=2"
     * is parsed as the query "?a=1&b=2" and yields referrer__a = 1 and referrer__b = 2, plus
     * referrer and Contains Referrer = true. Nothing is added for a null bundle or an empty
     * referrer, and failures are logged rather than thrown.
     */
    private void populateReferrerAttributes(Bundle params) {
        try {
            String referrer = Api.getInstance(context).getInstallReferrer();
            if ((params != null) && (!TextUtils.isEmpty(referrer))) {
                if (!TextUtils.isEmpty(referrer)) {
                    params.putString("referrer", referrer);
                    params.putString("Contains Referrer", String.valueOf(true));
                    Uri referrerUri = Uri.parse("?" + referrer);
                    for (String paramName : Utils.getQueryParameterNames(referrerUri)) {
                        params.putString("referrer__" + paramName, referrerUri.getQueryParameter(paramName));
                    }
                } else {
                    params.putString("Contains referrer", String.valueOf(false));
                }
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

}
