/*
 * Reacts to boot and alarm broadcasts by rearming polling through Api and, for alarms, running one
 * fetch in the matching foreground service.
 */
package com.zentania.newsflash.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

public class CommonBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms are cleared when the device reboots, so both polling schedules are armed again at
        // boot.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            Api.getInstance(ApplicationContext.get(context)).startCustomProvidersPolling();
            Api.getInstance(ApplicationContext.get(context)).startOfferProviders();
        } else if (TextUtils.equals(intent.getAction(), "com.zentania.celebs.evt1")) {
            logDebug("Check custom providers");
            // Alarm 17003 is reset and armed again, and CustomProvidersService then runs one fetch
            // at once. On API 26 and later that service calls startForeground itself, which
            // startForegroundService requires.
            Api.getInstance(ApplicationContext.get(context)).setNextAlarmTime(17003, 0L);
            Api.getInstance(ApplicationContext.get(context)).startCustomProvidersPolling();

            Intent i = new Intent(context, CustomProvidersService.class);
            ContextCompat.startForegroundService(context, i);
        } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt6")) {
            logDebug("Offer providers");
            // Alarm 17001 is reset and armed again, and one offer check runs at once.
            Api.getInstance(ApplicationContext.get(context)).setNextAlarmTime(17001, 0L);
            Api.getInstance(ApplicationContext.get(context)).startOfferProviders();

            Intent i = new Intent(context, OfferProvidersService.class);
            ContextCompat.startForegroundService(context, i);
        }
    }

    private static void logDebug(String message)
    {
        Utils.logDebug(message, CommonBroadcastReceiver.class.getSimpleName());
    }
}
