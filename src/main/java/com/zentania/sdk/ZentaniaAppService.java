/*
 * Attaches the shared MiniAppManager to the system WindowManager, then relays orientation changes,
 * configuration checks and low-memory events to that manager. onCreate initializes only while the
 * static started flag is false, and onDestroy clears the flag so a later creation initializes
 * again. onStartCommand promotes the service to the foreground on Android O and newer. Clients
 * that bind receive a LocalBinder that returns this service instance.
 */
package com.zentania.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;

/**
 * Service that attaches the mini app manager to the window manager and
 * forwards configuration and memory events to it.
 * @see ZentaniaContextService
 */
public final class ZentaniaAppService extends Service {

    /**
     * Notification id passed to startForegroundCompat when the service goes to the foreground.
     */
    static final int SERVICE_ID = 2873818;

    static private final Object STARTED_LOCK = new Object();
    static private boolean started;

    private WindowManager windowManager;
    private final IBinder binder = new LocalBinder();
    private int orientation;
    private MiniAppManager manager;

    @Override
    public IBinder onBind(Intent intent) {

        return binder;

    }

    @Override
    public void onCreate() {

        // The lock makes checking and setting started one step, so two racing creations cannot
        // both attach the window manager.
        synchronized (STARTED_LOCK) {
            if (!started) {
                super.onCreate();
                started = true;
                logService("<144>");
                initialize();
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        logService("<138>");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            CommonUtils.startForegroundCompat(this, SERVICE_ID);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;

    }

    @Override
    public boolean stopService(Intent name) {

        return super.stopService(name);

    }

    private void initialize() {

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        manager = MiniAppManager.getInstance(getApplicationContext());
        manager.attachWindowManager(windowManager);
        orientation = getResources().getConfiguration().orientation;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // The switch is postponed only when the orientation really changed; the stored value is
        // updated afterwards so the next change compares against the current one, while
        // checkConfig runs on every configuration change.
        if (newConfig.orientation != orientation)
            manager.postponeSwitch();
        orientation = newConfig.orientation;
        manager.checkConfig();
        logService("<273>");

    }

    @Override
    public void onDestroy() {

        logService("<143>");
        started = false;
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        manager.onLowMemory();

    }

    /**
     * Reports whether the service is declared for this app, as CommonUtils.isServiceDeclared
     * decides, not whether an instance is alive.
     */
    static boolean isRunning(Context context) {

        return CommonUtils.isServiceDeclared(context, ZentaniaAppService.class);

    }

    /**
     * Binder that gives clients access to this service.
     */
    class LocalBinder extends Binder {

        public ZentaniaAppService getService() {

            return ZentaniaAppService.this;

        }

    }

    /*package*/ void logService(String extraInfo) {

        CommonUtils.logDebugTagged("<274>", extraInfo);

    }

}
