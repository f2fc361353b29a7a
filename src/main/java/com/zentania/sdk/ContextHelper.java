package com.zentania.sdk;

import android.content.Context;

/**
 * Checks that the app declares what the SDK needs, and that the mini apps it hands in can be
 * shown. A failed check throws a ZentaniaException that tells the developer what to fix.
 */
class ContextHelper {
    private final Context context;

    ContextHelper(Context context) {
        this.context = context;
    }

    /**
     * Checks the manifest: the two services, the receiver and the proxy activity.
     */
    void initialize() {
        if (!ZentaniaAppService.isRunning(context)) {
            throw new ZentaniaException("ZentaniaAppService is not declared in the manifest");
        }
        if (!ZentaniaContextService.isServiceRunning(context)) {
            throw new ZentaniaException("ZentaniaContextService must run in the process "
                    + ZentaniaContextService.contextProcessName(context));
        }
        if (!CommonUtils.hasZentaniaReceiver(context, context.getPackageName())) {
            throw new ZentaniaException("ZentaniaReceiver is not declared with the action " + SdkConstants.ACTION_NAME);
        }
        if (!ZentaniaProxyActivity.isActivityComponentEnabled(context)) {
            throw new ZentaniaException("ZentaniaProxyActivity is not declared in the manifest");
        }
    }

    /**
     * A new mini app's activity must answer the show intent, which is how the SDK starts it.
     */
    void checkNewMiniApp(ZentaniaMiniApp miniApp) {
        if (!CommonUtils.hasActivityNamed(context, miniApp.packageName, miniApp.className)) {
            throw new ZentaniaException("The mini app activity " + miniApp.className
                    + " needs an intent filter with the action " + CommonUtils.getShowActionName(context));
        }
    }

    void checkMiniApp(ZentaniaMiniApp miniApp) {
        if (miniApp.contentIntent == null) {
            throw new ZentaniaException("The mini app has no content intent");
        }
    }
}
