package com.zentania.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

/**
 * Bound service in the ":UIService" process that draws the mini apps' bubbles for every app with
 * the SDK. The apps bind to the one in the newest SDK package (getServiceOwner) and send it their
 * mini apps over a Messenger.
 */
public class ZentaniaUIService extends Service {
    private static final String PREFS_NAME = "zuis";
    private static final String PREF_ENABLED = "enabled";

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Whether this package's UI service is the one to bind to. It is turned off while a newer SDK
     * package hosts the bubbles, and on again by the trb1 toggle broadcast.
     */
    static void setEnabled(Context context, boolean enabled) {
        new PrefStore(PREFS_NAME, context).put(PREF_ENABLED, enabled).commit();
    }

    static boolean isEnabled(Context context) {
        return new PrefStore(PREFS_NAME, context).getBoolean(PREF_ENABLED, true);
    }

    /**
     * The package whose UI service to bind to, or null while this package's one is turned off.
     */
    static String getServiceOwner(Context context) {
        return isEnabled(context) ? CommonUtils.findNewestZentaniaPackage(context) : null;
    }

    static String getBindAction(Context context) {
        return "com.zentania.sdk." + SdkConstants.IntentActions.ACTION_BIND_UI_SERVICE;
    }
}
