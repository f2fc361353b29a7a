/*
 * Checks in the background whether the Firebase topic subscription needs renewing, and schedules
 * the next check. The check runs only below API 26; on later versions this start does nothing.
 */
package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

public class FirebaseCheckService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            new AsyncFirebaseCheck(this).execute(null, null, null);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Holds the service so it can stop it once the check is done.
     */
    static class AsyncFirebaseCheck extends AsyncTask<Void, Void, Void> {
        Service service;
        ApplicationContext appContext;

        AsyncFirebaseCheck(Service service) {
            this.service = service;
            this.appContext = ApplicationContext.get(this.service);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // stopSelf is called from the background thread as soon as the branch is known,
                // and the renewal then continues inside the task.
                if (FirebaseUtils.shouldRenewTopicSubscription(appContext)) {
                    if (service != null)
                        service.stopSelf();
                    logDebug("Renewing topics subscription");
                    FirebaseUtils.refreshFCMInstanceId(appContext);
                } else if (service != null)
                    service.stopSelf();

                // The next check is scheduled after success and after an exception alike, so a
                // failure does not end the cycle.
                FirebaseUtils.startCheckFirebaseIfNeeded(appContext);
            } catch (Exception ex) {
                ExceptionHandler.logException(ex);

                FirebaseUtils.startCheckFirebaseIfNeeded(appContext);
            }

            return null;
        }

        private void logDebug(String message)
        {
            Utils.logDebug(message, AsyncFirebaseCheck.class.getSimpleName());
        }
    }
}
