/*
 * Tracks whether the app's UI is in the background and pauses or resumes WebView timers to match.
 * onTrimMemory with TRIM_MEMORY_UI_HIDDEN marks the app as backgrounded and pauses the timers, and
 * the next activity resume clears the flag and resumes them. The flag is static, so all instances
 * share it, while the application context is captured at the first activity creation.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

public class ApplicationLifecycleHandler implements
        Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2 {

    private static boolean inBackground = false;
    ApplicationContext appContext;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (appContext == null) {
            appContext = ApplicationContext.get(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (ApplicationLifecycleHandler.inBackground) {
            logDebug("app went to foreground");
            ApplicationLifecycleHandler.inBackground = false;
            logDebug("Resuming webview timers");
            if (appContext != null) {
                // pauseTimers and resumeTimers act on every WebView in the process, so a throwaway
                // WebView built on the application context is enough to reach them.
                try {
                    (new WebView(appContext)).resumeTimers();
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN counts as going to the background; other trim levels leave
        // the flag and timers alone. Before any activity has been created, appContext is null and
        // the timers are not paused, though the flag is still set.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            logDebug("app went to background");
            ApplicationLifecycleHandler.inBackground = true;
            logDebug("Stopping webview timers");
            if (appContext != null) {
                try {
                    (new WebView(appContext)).pauseTimers();
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void logDebug(String message) {
        Utils.d(message, ApplicationLifecycleHandler.class.getSimpleName());
    }

}
