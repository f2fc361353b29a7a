/*
 * Discards the current Firebase instance ID, which revokes its tokens, and then requests a fresh
 * token. As an IntentService, it does this on a worker thread once for each queued intent.
 */
package com.zentania.newsflash.common;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class FirebaseRefreshTokenService extends IntentService {

    public static final String TAG = FirebaseRefreshTokenService.class.getSimpleName();

    public FirebaseRefreshTokenService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        logDebug("Token before deletion: " +
                FirebaseInstanceId.getInstance().getToken());

        try {
            // Resets Instance ID and revokes all tokens.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            // A failed deletion is only logged, and a new token is still requested afterwards.
            ExceptionHandler.logException(e);
        }

        logDebug("Getting new token");
        // The return value is ignored; the call is made only to obtain a token after the reset.
        FirebaseInstanceId.getInstance().getToken();
    }

    private void logDebug(String message) {
        Utils.d(message, TAG);
    }
}
