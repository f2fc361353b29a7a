/*
 * Runs as a foreground service that keeps an alarm re-armed, forwards command intents to an
 * ActiveAppMonitor and pauses or resumes that monitor's polling as the screen turns off or on. The
 * first onStartCommand performs setup under a static lock; later calls only dispatch. A null
 * intent or an alarm tick clears the monitor state, broadcasts a reset and stops the service when
 * the monitor is idle. On destroy, teardown cancels posts and the alarm, unregisters receivers and
 * resets the static flags.
 */
package com.zentania.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

/**
 * Foreground service that watches the screen state, keeps a periodic alarm running
 * and passes received commands on to the active app monitor.
 * @see ZentaniaAppService
 */
public final class ZentaniaContextService extends Service {

    static private final Object STARTED_LOCK = new Object();
    static private boolean started;
    static private boolean stopped;

    /**
     * Boolean extra set only on the alarm's own intent; it is what separates alarm ticks from
     * command intents.
     */
    private static final String EXTRA_ALARM_TICK = "iap";

    private BroadcastReceiver screenReceiver;
    private boolean screenOn = true;
    private ActiveAppMonitor contextManager;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private Context appContext;
    private ClearablePoster handler;

    private static final int CONTEXT_SERVICE_ID = 7116613;
    /**
     * Token passed to clearAndPost and removeAllPostsFromQueue so this service's re-arm posts can
     * be found and removed.
     */
    private final Object queueToken = new Object();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // setup runs once until teardown clears started; the lock keeps two concurrent starts from
        // both registering receivers and alarms.
        synchronized (STARTED_LOCK) {
            if (!started) {
                started = true;
                logContext("<138>");
                setup();
            }
        }
        
        // The extra defaults to false, so any non-null intent without it is treated as a command;
        // the alarm's intent carries true and falls to the reset branch.
        if (intent != null && !intent.getBooleanExtra(EXTRA_ALARM_TICK, false)) {
            logContext("<142>");
            contextManager.handleCommand(intent.getExtras());
            return START_STICKY;
        } else {
            contextManager.clearState();
            MiniAppRouter.broadcastReset(appContext);
            if (intent == null) logContext("<139>");
            else if (intent.getBooleanExtra(EXTRA_ALARM_TICK, false)) logContext("<140>");
            else logContext("<141>");
            // An idle monitor leaves nothing to do, so the service stops and asks not to be
            // recreated; otherwise it stays sticky.
            if (contextManager.isIdle()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            return START_STICKY;
        }

    }

    private void setup() {

        appContext = getApplicationContext();

        // The handler is built only if absent, because teardown nulls it and a later setup must
        // create a fresh one on the main looper.
        if (handler == null)
            handler = new ClearablePoster(Looper.getMainLooper());

        contextManager = new ActiveAppMonitor(appContext);

        // setup screen state receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();
        // Screen broadcasts are registered on the application context, the same context teardown
        // unregisters them from.
        appContext.registerReceiver(screenReceiver, filter);

        // configure ourselves as a foreground service
        CommonUtils.startForegroundCompat(this, CONTEXT_SERVICE_ID);

        // setup periodic context alarms
        Intent intent = new Intent(this, ZentaniaContextService.class);
        // setPackage limits the alarm intent to this app, and the extra marks it as a tick.
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(EXTRA_ALARM_TICK, true);
        alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each later set
        // replaces the pending alarm instead of adding another.
        alarmIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        resetAlarm();

        stopped = false;

    }

    private void teardown() {

        // Posts are removed before the handler is finished, so no queued re-arm runs after the
        // alarm is cancelled.
        cancelPendingPosts();

        stopForeground(true);
        stopSelf();

        // handler is nulled after finish, so scheduleAlarmRepeat, which checks it, stops
        // re-posting.
        if (handler != null) {
            handler.finish();
            handler = null;
        }
        if (screenReceiver != null) {
            appContext.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if(contextManager != null)
            contextManager.unregisterPackageReceiver();

        // Clearing started lets the next onStartCommand run setup again.
        started = false;
        stopped = true;

    }

    @Override
    public void onDestroy() {

        logContext("<143>");
        teardown();
        super.onDestroy();

    }

    @Override
    public void onCreate() {
        logContext("<144>");
        super.onCreate();
    }

    /**
     * Cancels any queued re-arm and the current alarm, then starts a new repeat cycle.
     */
    private void resetAlarm() {

        cancelPendingPosts();
        logContext("<145>");
        scheduleAlarmRepeat();

    }

    private void cancelPendingPosts() {

        logContext("<146>");
        if (handler != null)
            handler.removeAllPostsFromQueue(queueToken);

        // The alarm is cancelled on a new thread, so this method returns without waiting for the
        // cancel.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (alarmManager != null && alarmIntent != null)
                    alarmManager.cancel(alarmIntent);
            }

        }).start();

    }

    /**
     * Arms the alarm, then posts itself again after 4000 ms, so the 10-second alarm is pushed
     * forward while the handler lives; for example, armed at 0 s for 10 s, re-armed at 4 s for 14
     * s, at 8 s for 18 s.
     */
    private void scheduleAlarmRepeat() {

        armAlarm();

        // re-arm the alarm every 4 seconds while the handler is alive
        if (handler != null)
            handler.clearAndPost(new Runnable() {

                @Override
                public void run() {
                    scheduleAlarmRepeat();
                }

            }, 4000, queueToken);

    }

    private void armAlarm() {

        AlarmManager alarm = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        // 10 * SECOND_IN_MILLIS is 10000 ms; RTC uses wall-clock time and does not wake a sleeping
        // device.
        long delay = 10 * DateUtils.SECOND_IN_MILLIS;
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + delay, alarmIntent);

    }

    /**
     * When the service is declared, it counts as running only if its manifest entry exists and
     * runs in the process named by contextProcessName, such as com.example.app:ContextService for
     * package com.example.app; when it is not declared, the method returns true.
     */
    static boolean isServiceRunning(Context context) {

        if (isContextEnabled(context)){
            PackageManager packageManager = context.getPackageManager();
            ComponentName packageComponent = new ComponentName(context, ZentaniaContextService.class);
            ServiceInfo info = null;
            try {
                info = packageManager.getServiceInfo(packageComponent, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException ex) {
                return false;
            }
            return (info != null && TextUtils.equals(info.processName, contextProcessName(context)));
        }
        return true;

    }

    static String contextProcessName(Context context) {

        return context.getPackageName() + ":ContextService";

    }

    static boolean isContextEnabled(Context context) {

        return CommonUtils.isServiceDeclared(context, ZentaniaContextService.class);

    }

    class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A null screenReceiver means teardown has run, so a late broadcast is ignored.
            if (screenReceiver == null) {
                logContext("<148>");
                return;
            }
            String action = null;
            if (intent != null && intent.getAction() != null)
                action = intent.getAction();
            if (action != null) {
                logContext("<149>"+action);
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    logContext("<150>");
                    PowerManager power = (PowerManager)getSystemService(POWER_SERVICE);
                    // The broadcast is checked against PowerManager before acting; if the screen
                    // is already back on, polling keeps running.
                    if(!power.isScreenOn()) {
                        // just turned screen off
                        screenOn = false;
                        contextManager.pausePolling();
                    }
                    else
                        logContext("<151>");
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    logContext("<152>");
                    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                    // Likewise, polling restarts only if the screen is still on when the broadcast
                    // arrives.
                    if (power.isScreenOn()) {
                        // just turned screen on
                        screenOn = true;
                        contextManager.restartPollingIfActive();
                    } else
                        logContext("<153>");
                }
            }

        }

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind, so the service is driven only by start
        // intents.
        return null;

    }

    /*package*/ void logContext(String extraInfo) {

        CommonUtils.logDebugTagged("<147>", extraInfo);

    }

}
