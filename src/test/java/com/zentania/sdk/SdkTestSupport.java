package com.zentania.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import java.lang.reflect.Field;

/**
 * Test helpers: the SDK keeps process-wide singletons, which a new test (like a new process) starts
 * without; and a mini app's activity must answer the show intent.
 */
final class SdkTestSupport {
    private SdkTestSupport() {
    }

    static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{Zentania.class, MiniAppManager.class, AnalyticsDispatcher.class,
                AnalyticsTracker.class, ReportManager.class, ExceptionStore.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Class<?> service : new Class<?>[]{ZentaniaAppService.class, ZentaniaContextService.class}) {
            Field field = service.getDeclaredField("started");
            field.setAccessible(true);
            field.set(null, false);
        }
    }

    static void declareMiniAppActivity(Context context, Class<? extends Activity> activity) {
        ComponentName component = new ComponentName(context, activity);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component,
                new IntentFilter(CommonUtils.getShowActionName(context)));
    }
}
