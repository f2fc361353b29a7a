package com.zentania.newsflash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the broadcast sent when the app is upgraded
 */

public class UpgradeReceiver extends BroadcastReceiver {

    private Intent intent;
    private Context context;

    /**
     * Intent received
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored in fields, but receiver instances are not kept after onReceive returns, so these
        // do not carry over to later broadcasts.
        this.context = context;
        this.intent = intent;

        String action = intent.getAction();
        // Throws NullPointerException if the broadcast carries no action.
        if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            logMessage("Broadcast Received PACKAGE_REPLACED");
        }
    }

    /**
     * For logging
     *
     * @param message
     */
    private void logMessage(String message) {
        // Log tag is the app prefix followed by the class name, "mivzakon-celebs|
        // UpgradeReceiver".
        final String TAG = "mivzakon-celebs| " + UpgradeReceiver.class.getSimpleName();
        Log.d(TAG, message);
    }
}
