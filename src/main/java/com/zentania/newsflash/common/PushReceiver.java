/*
 * Receives push broadcasts whose "com.parse.Data" extra is JSON holding a "payload" string, which
 * is itself JSON. A payload with "type" equal to "upgrade" starts PushHandlerService with its
 * "data" object as "messageData". A payload without "type" is forwarded only when Api reports the
 * alarm as on and "version" is 1, passing its "latest" object as "alertData". Any other payload
 * does nothing.
 */
package com.zentania.newsflash.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationContext applicationContext = ApplicationContext.get(context);
        String pushDataString = intent.getStringExtra("com.parse.Data");
        if(pushDataString != null) {
            log("push " + pushDataString);
            // The exception is created only to record the raw push data in the debug log, and it
            // is never thrown.
            ExceptionHandler.debugLogException(new RuntimeException("Push received"), "Push", pushDataString);
            String payloadString = null;
            JSONObject pushDataJson = null;
            JSONObject payloadJson = null;
            try {
                pushDataJson = new JSONObject(pushDataString);
                payloadString = pushDataJson.getString("payload");
            } catch(Exception e) {
                log("Json Parse Err: " + e);
            }
            if(payloadString != null) {
                try {
                    payloadJson = new JSONObject(payloadString);
                    Intent i;
                    // Once "type" is present, only "upgrade" does anything. Other type values fall
                    // through and are ignored, and they never reach the article path.
                    if(payloadJson.has("type")) {
                        if(TextUtils.equals(payloadJson.getString("type"), "upgrade")) {
                            if(Build.VERSION.SDK_INT == 8)
                                return;
                            JSONObject upgradeData = payloadJson.getJSONObject("data");
                            i = new Intent(context, PushHandlerService.class);
                            i.putExtra("messageData", upgradeData.toString());
                            i.putExtra("type", "upgrade");
                            ContextCompat.startForegroundService(context, i);
                        }
                    } else if(!Api.getInstance(applicationContext).isAlarmOn()) {
                    } else {
                        // getInt throws if "version" is missing. That exception is caught below,
                        // so the push is dropped.
                        int pushVersion = payloadJson.getInt("version");
                        if(pushVersion == 1) {
                            // Only payload version 1 is understood, and any other version is
                            // silently ignored.
                            JSONObject pushData = payloadJson.getJSONObject("latest");
                            i = new Intent(context, PushHandlerService.class);
                            i.putExtra("alertData", pushData.toString());
                            ContextCompat.startForegroundService(context, i);
                        }
                    }
                } catch(JSONException e) {
                    log("Json Payload Parse Err: " + e);
                    return;
                }
            }
        }
    }

    private void log(String msg) {
        Utils.d(msg, PushReceiver.class.getSimpleName());
    }
}
