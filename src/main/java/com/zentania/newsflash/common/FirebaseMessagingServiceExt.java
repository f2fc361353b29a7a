/*
 * Handles incoming Firebase push messages and token refreshes. A push is acted on when its data
 * map holds a non-empty JSON "payload". A payload with a "type" field of "upgrade" is routed as an
 * upgrade notice. A payload without "type" is routed as an article alert. Both go to
 * PushHandlerService: below Android O through a foreground-service intent, and from O onward
 * through its static methods on the current thread. A new token makes FirebaseUtils re-sync topics
 * and the database.
 */
package com.zentania.newsflash.common;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingServiceExt extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        ApplicationContext context = ApplicationContext.get(this);

        // Messages lacking the "payload" key are dropped silently.
        if (message != null && message.getData() != null
                && message.getData().containsKey("payload")) {
            
            String payload = message.getData().get("payload");
            
            // The exception is created only to carry the payload into the debug exception log, and
            // is never thrown.
            ExceptionHandler.debugLogException(new RuntimeException("Push received"), "Push", payload);
            logDebug(payload);

            if (!TextUtils.isEmpty(payload)) {
                try {

                    JSONObject payloadJson = new JSONObject(payload);

                    // When "type" is present but holds any value other than "upgrade", nothing
                    // happens.
                    if(payloadJson.has("type")) {
                        if (TextUtils.equals(payloadJson.getString("type"), "upgrade")) {

                            // Upgrade messages are ignored on API level 8.
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
                                return;
                            }

                            // This throws JSONException if "data" is missing or is not an object,
                            // and the catch below ends handling.
                            JSONObject upgradePayloadJson = payloadJson.getJSONObject("data");

                            // Below Android O the work is moved into a foreground service through
                            // intent extras; newer versions call the handler directly.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                Intent intent = new Intent(this, PushHandlerService.class);
                                intent.putExtra(
                                        "messageData",
                                        upgradePayloadJson.toString());
                                intent.putExtra("type", "upgrade");
                                ContextCompat.startForegroundService(this, intent);
                            }
                            else {
                                PushHandlerService.setUpgradeNotification(upgradePayloadJson.toString(),this);
                            }
                        }
                    }
                    else {

                        // Alerts are processed only when the alarm setting is on and "version"
                        // equals 1, so {"version":2,...} is ignored, while a missing "version" or
                        // "latest" throws and is caught below.
                        if (Api.getInstance(context).isAlarmOn() && payloadJson.getInt("version") == 1) {
                            JSONObject articleJson = payloadJson.getJSONObject("latest");

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                Intent intent = new Intent(this, PushHandlerService.class);
                                intent.putExtra("alertData", articleJson.toString());
                                ContextCompat.startForegroundService(this, intent);
                            } else {
                                PushHandlerService.handleArticle(articleJson.toString(), this);

                            }
                        }
                    }
                }
                catch (JSONException e) {
                    // Malformed JSON is logged and the message is discarded.
                    logDebug("Json Payload Firebase Err: " + e);
                }
            }
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        ApplicationContext context = ApplicationContext.get(this);

        // Runs on every token change so that subscriptions and stored data follow the new token.
        FirebaseUtils.updateFirebaseTopics(context);
        FirebaseUtils.updateFirebaseDatabase(context);

        logDebug("Refreshed token: " + token);
    }

    private void logDebug(String message) {
        Utils.d(message, "FirebaseMessagingServiceExt");
    }

}
