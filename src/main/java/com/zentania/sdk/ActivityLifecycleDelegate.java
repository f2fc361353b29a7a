package com.zentania.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The part of the Zentania activity base classes that is the same for every activity type. An
 * activity started from a mini app's bubble reports itself to the MiniAppManager: focused while
 * started, its resumed state, unfocused when stopped. Back moves its task to the back instead of
 * finishing it, and a start for a result goes through ZentaniaProxyActivity, which hands the result
 * back when the mini app is shown again.
 */
class ActivityLifecycleDelegate {
    private final Activity activity;
    private final ActivityHost host;
    private final ActivityResultListener resultListener;
    private final ArrayList<Dialog> dialogs = new ArrayList<>();
    private final long token;
    private MiniAppManager manager;
    private long appId = 0;
    private boolean miniApp = false;

    ActivityLifecycleDelegate(Activity activity, ActivityHost host, ActivityResultListener resultListener) {
        this.activity = activity;
        this.host = host;
        this.resultListener = resultListener;
        this.token = System.identityHashCode(activity);
    }

    void onCreate(Bundle savedInstanceState) {
        manager = MiniAppManager.getInstance(activity.getApplicationContext());
        Intent intent = activity.getIntent();
        if (!intent.hasExtra(SdkConstants.ExtraKeys.EXTRA_P36)) {
            // Recreated without the launch extras: the manager still has the intent it started.
            Intent started = manager.getActivityIntent(activity.getClass().getName());
            if (started != null) {
                intent = started;
            }
        }
        readIntent(intent);
    }

    void onNewIntent(Intent intent) {
        readIntent(intent);
        if (miniApp) {
            manager.focusApp(appId, token);
        }
    }

    private void readIntent(Intent intent) {
        miniApp = intent.getBooleanExtra(SdkConstants.ExtraKeys.EXTRA_P36, false);
        appId = intent.getLongExtra(SdkConstants.ExtraKeys.EXTRA_P1, 0);
        if (miniApp) {
            manager.setToken(appId, token);
        }
    }

    void onStart() {
        if (miniApp) {
            manager.focusApp(appId, token);
        }
    }

    void onResume() {
        if (miniApp) {
            manager.sendStateChange(appId, token, true);
        }
    }

    void onPause() {
        if (miniApp) {
            manager.sendStateChange(appId, token, false);
        }
    }

    void onStop() {
        if (miniApp) {
            manager.unfocusApp(appId, token);
        }
    }

    /**
     * Nothing to do: onStart follows and focuses the mini app again.
     */
    void onRestart() {
    }

    void onDestroy() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }

    /**
     * A mini app's task goes to the back, so the mini app keeps its state under the bubble.
     */
    void onBackPressed() {
        if (miniApp && activity.isTaskRoot()) {
            host.moveTaskToBack(true);
        } else {
            host.onBackPressed();
        }
    }

    boolean moveTaskToBack(boolean nonRoot) {
        return host.moveTaskToBack(nonRoot);
    }

    long getAppId() {
        return appId;
    }

    boolean isMiniApp() {
        return miniApp;
    }

    /**
     * Dismissed when the activity is destroyed, so no dialog window outlives it.
     */
    void trackDialog(Dialog dialog) {
        dialogs.add(dialog);
    }

    void startActivityProxied(Intent intent, int requestCode, Bundle options) {
        if (miniApp && requestCode >= 0 && ZentaniaProxyActivity.isProxyComponentEnabled(activity)) {
            Intent proxy = new Intent(activity, ZentaniaProxyActivity.class);
            proxy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            proxy.putExtra(SdkConstants.PushPrefKeys.PUSH_PREF_KEY_1, appId);
            proxy.putExtra(SdkConstants.PushPrefKeys.PUSH_PREF_KEY_2, 1);
            proxy.putExtra(SdkConstants.PushPrefKeys.PUSH_PREF_KEY_3, intent.toUri(Intent.URI_INTENT_SCHEME));
            proxy.putExtra(SdkConstants.PushPrefKeys.PUSH_PREF_KEY_4, options);
            proxy.putExtra(SdkConstants.PushPrefKeys.PUSH_PREF_KEY_5, requestCode);
            proxy.putExtra(SdkConstants.PushPrefKeys.PUSH_PREF_KEY_6, intent.getExtras() != null ? intent.getExtras() : new Bundle());
            manager.registerResultListener(appId, resultListener);
            // The two-argument super call comes back through the three-argument override (Activity
            // forwards one to the other), so both paths take the three-argument one.
            host.startActivityForResultWithOptions(proxy, -1, null);
        } else {
            host.startActivityForResultWithOptions(intent, requestCode, options);
        }
    }
}
