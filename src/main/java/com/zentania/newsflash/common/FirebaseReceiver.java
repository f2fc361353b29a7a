/*
 * Reacts to two broadcasts: a custom action, handled only below Android O, which resets an alarm
 * time and starts FirebaseCheckService, and boot completion, which lets FirebaseUtils decide
 * whether to start the checks.
 */
package com.zentania.newsflash.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

public class FirebaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.zentania.celebs.prs1") && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            logDebug("Check topics");
            // Stores 0 as the next alarm time for this id before the check service starts.
            Api.getInstance(ApplicationContext.get(context)).setNextAlarmTime(17004, 0L);
            ContextCompat.startForegroundService(context,
                    new Intent(context, FirebaseCheckService.class));
        } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            // This branch does not test the Android version; FirebaseUtils applies its own
            // conditions.
            FirebaseUtils.startCheckFirebaseIfNeeded(context);

        }
    }

    private static void logDebug(String message) {
        Utils.d(message, FirebaseReceiver.class.getSimpleName());
    }
}
