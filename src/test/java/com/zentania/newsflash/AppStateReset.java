package com.zentania.newsflash;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for every test but keeps the classes, so the app's
 * singletons would still hold the previous test's application. They are dropped before each
 * application is made, as a new process would start without them.
 */
public class AppStateReset implements TestEnvironmentLifecyclePlugin {

    private static final String[] SINGLETONS = {
            "com.zentania.newsflash.common.ApplicationContext", "com.zentania.newsflash.common.Api",
            "com.zentania.newsflash.common.Analytics", "com.zentania.newsflash.common.fb.FBUtils",
            "com.zentania.newsflash.common.twitter.TwitterUtils", "com.zentania.sdk.Zentania",
            "com.zentania.sdk.MiniAppManager", "com.zentania.sdk.AnalyticsDispatcher",
            "com.zentania.sdk.AnalyticsTracker"};

    @Override
    public void onSetupApplicationState() {
        for (String name : SINGLETONS) {
            Class<?> singleton;
            try {
                singleton = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                continue; // not built yet
            }
            try {
                Field field = singleton.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
