/*
 * On any broadcast, logs the intent and opens the system settings screen for one notification
 * channel of this app, using the process name from SdkConstants as the channel id.
 */
package com.zentania.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system notification channel settings of this application when it receives a broadcast.
 */
public class ZentaniaNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        logIntent(intent.toString());
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity, and
        // starting an activity from it without a new task fails.
        final Intent notifyIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, SdkConstants.getProcessName(context))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(notifyIntent);
    }

    /*package*/ void logIntent(String extraInfo) {

        CommonUtils.logDebugTagged(ZentaniaNotificationBroadcastReceiver.class.getSimpleName(), extraInfo);

    }

}
