/*
 * Sets up the app process at startup. attachBaseContext installs MultiDex before onCreate runs.
 * Apart from installing LeakCanary and loading AsyncTask early, onCreate works only in the process
 * named after the package. There it starts crash reporting, analytics, Facebook and Firebase
 * setup, and chains an uncaught-exception handler. It also has Api record version and device data
 * and start its polling, and finally creates the notification channel.
 */
package com.zentania.newsflash.common;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.squareup.leakcanary.LeakCanary;
import com.zentania.celebs.R;
import com.zentania.newsflash.AppUtils;
import com.zentania.newsflash.common.fb.FBUtils;

public class MainApplication extends Application {

    private ApplicationContext applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = ApplicationContext.get(this);

        LeakCanary.install(this);

        try {
            // Loads the AsyncTask class now, on the main thread during startup; any failure is
            // ignored so startup goes on.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable t) {
            // ignore
        }

        String processName = Utils.getOwnProcessName();
        // The UIService process and any other secondary process skip all setup below.
        if (TextUtils.equals(processName, getPackageName() + ":UIService")) {
            // nothing to initialise in the UI service process
        } else if (TextUtils.equals(processName, getPackageName())) {

            SharedAppUtils.get().initFabric(applicationContext);

            ExceptionHandler.initExceptionHandler(this);
            updateLocale();
            FBUtils.getInstance().initialize(applicationContext);
            Analytics.getInstance(applicationContext).initApp(this);

            AppDefaults.init(this);

            // The previous default handler is kept and handed to NewsflashExceptionHandler, which
            // passes some crashes on to it; the instanceof check stops a second wrap.
            Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (!(oldHandler instanceof NewsflashExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new NewsflashExceptionHandler(applicationContext, oldHandler));
            }
            // Activity lifecycle callbacks exist from API 14 on, so older devices skip registering
            // the handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // note: Build.VERSION_CODES.ICE_CREAM_SANDWICH = 14
                ApplicationLifecycleHandler handler = new ApplicationLifecycleHandler();
                registerActivityLifecycleCallbacks(handler);
                registerComponentCallbacks(handler);
            }

            FirebaseUtils.initialize(applicationContext);

            new AppUtils().initApplication(applicationContext);

            Api api = Api.getInstance(applicationContext);

            SharedAppUtils.get().setUserData(applicationContext);

            // A null id is skipped, leaving the crash-report key unset.
            String firebaseUserId = FirebaseUtils.getUserId();
            if (firebaseUserId != null) {
                ExceptionHandler.setCustomInfo("firebase_user_id", firebaseUserId);
                logMessage("Firebase user id: " + firebaseUserId);
            }

            api.updateVersionCode();
            api.updateShortVersionCode();
            api.updateOriginalVersion();
            api.updateDeviceDetails();
            api.migrateToFirebase();
            // A stored time of 0 means none was recorded yet, so it is set once here and later
            // launches keep the earlier value.
            if (api.getLastArticlesSeenTime() == 0) {
                api.setLastArticlesSeenTime();
            }

            FirebaseUtils.startCheckFirebaseIfNeeded(this);

            api.startCustomProvidersPolling();
            api.startOfferProviders();

            createNotificationChannel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLocale();
    }

    /**
     * MultiDex must be installed here, before onCreate, so classes from secondary dex files can
     * load during startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private void updateLocale(){
    }

    /**
     * Runs only on Android O and later, where channels exist; the app name serves as both channel
     * id and visible name. Creating a channel whose id already exists adds no second one, so this
     * can run on every start.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(name.toString(), name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    private void logMessage(String message) {
        Utils.d(message, MainApplication.class.getSimpleName());
    }
}
