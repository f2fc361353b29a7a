/*
 * Keeps a registry of mini apps keyed by random id, saves each record in MiniAppDatabase, and
 * forwards their lifecycle as Messenger messages to a bound UI service, which may run in another
 * package. Messages sent while the service is not connected are stored as PendingTask entries,
 * sorted by date and replayed when onServiceConnected runs. The service answers through
 * replyMessenger into ReplyHandler on the main looper, which can launch a mini app's activity,
 * remove an app or close it. The miniApps table, the focus, foreground and session ids, and the
 * bind flags are shared by every path. Bind retries and a restart failsafe limit how often the
 * code reconnects.
 */
package com.zentania.sdk;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

/**
 * Single instance made by getInstance; it holds the application context, so it is not tied to any
 * one activity's lifetime.
 */
class MiniAppManager {
    /**
     * Delay before scheduleBindRetry checks whether a successful bindService call has produced a
     * messenger yet.
     */
    private static final int BIND_RETRY_DELAY_MS = 2000;
    /**
     * Compared for equality with crashCount, which only the third action of the state receiver
     * increments.
     */
    private static final int CRASH_LIMIT = 3;
    static final boolean DEBUG = false;
    /**
     * Both retry paths stop rebinding once bindRetries reaches this value; onServiceConnected sets
     * the counter back to 0.
     */
    private static final int MAX_BIND_RETRIES = 2;
    /**
     * Delay of the single rebind that is posted after bindService fails and no newer package owns
     * the service.
     */
    private static final int RESTART_DELAY_MS = 10000;
    /**
     * Reaching this many disconnects, each less than RESTART_WINDOW_MS after the one before, only
     * sends a report and resets the count.
     */
    private static final int RESTART_LIMIT = 20;
    private static final long RESTART_WINDOW_MS = 15000;
    /**
     * Written once under instanceLock by getInstance.
     */
    private static MiniAppManager instance = null;
    private static final Object instanceLock = new Object();
    private AnalyticsTracker analytics;
    private MiniAppDatabase store;
    private BroadcastReceiver stateReceiver;
    /**
     * Main-looper poster that can also drop every post tagged with a token; unfocusApp and
     * focusApp use this with deferToken.
     */
    private ClearablePoster uiHandler;
    /**
     * Activity intent kept back until attachWindowManager supplies a WindowManager; it is cleared
     * once launched or when the service stops.
     */
    private Intent pendingActivityIntent = null;
    /**
     * Most recent launch intent, returned by getActivityIntent when the component class name
     * matches.
     */
    private Intent lastActivityIntent = null;
    private WindowManager windowManager = null;
    private Intent serviceIntent = null;
    private Context context = null;
    /**
     * Non-null only while connected; it is written under connectionLock so the retry runnables,
     * which read it under the same lock, see a consistent value.
     */
    private Messenger serviceMessenger = null;
    /**
     * Set when a bind succeeded but no messenger had arrived; while true, stopServiceIfIdle and
     * removeMiniApp do not stop the service.
     */
    private boolean bindFailed = false;
    private final Object connectionLock = new Object();
    private final Object handlerLock = new Object();
    /**
     * Result of the last bindService call; onServiceDisconnected rebinds only when this is true.
     */
    private boolean bound = false;
    int bindRetries = 0;
    /**
     * Records keyed by appId; loops over it hold its monitor, while single lookups often do not.
     */
    private final Hashtable<Long, AnalyticsEvent> miniApps = new Hashtable<>();
    /**
     * Deferred sends and starts; flushPendingTasks runs them oldest date first and then empties
     * the list.
     */
    private final ArrayList<PendingTask> pendingTasks = new ArrayList<>();
    private final PendingTaskComparator taskComparator = new PendingTaskComparator();
    private boolean lastConfig = false;
    /**
     * Session id taken from the service's launch reply; it is echoed in the focus, unfocus and
     * state-change messages.
     */
    private long sessionId = 0;
    /**
     * App whose activity was last launched, or 0 for none; generateId never returns 0, so 0 cannot
     * match a real app.
     */
    private long focusedAppId = 0;
    /**
     * Set by focusApp once the focused app confirms; sendStateChange and unfocusApp act only for
     * this id.
     */
    private long foregroundAppId = 0;
    /**
     * Tag on the deferred unfocus post, so later calls can cancel it without touching other posts.
     */
    private Object deferToken = new Object();
    /**
     * Uptime in milliseconds until which unfocusApp waits; 0 means no wait.
     */
    private long postponeUntil = 0;
    /**
     * Weak references, so a registered listener does not stay alive because of this table.
     */
    private final Hashtable<Long, WeakReference<ActivityResultListener>> resultListeners = new Hashtable<>();
    private int restartCount = 0;
    private int crashCount = 0;
    private long lastRestartTime = 0;
    private boolean lowMemory = false;
    private boolean sendingDisabled = false;
    /**
     * Sent as replyTo with each message so the service's replies reach ReplyHandler on the main
     * thread.
     */
    private final Messenger replyMessenger = new Messenger(new ReplyHandler(Looper.getMainLooper()));
    /**
     * Last record removed, or focused during shutdown; isTokenValid still accepts its token after
     * the record leaves miniApps.
     */
    private AnalyticsEvent removedRecord = null;
    private AnalyticsDispatcher notifier = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect it stores the messenger, then either replays queued work or hands over to
        // another package, then stops the service if no apps remain.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (MiniAppManager.this.connectionLock) {
                MiniAppManager.this.serviceMessenger = new Messenger(service);
                MiniAppManager.this.bindRetries = 0;
            }
            MiniAppManager.this.bindFailed = false;
            MiniAppManager.this.log("<210>" + className);
            // When the service belongs to another package, the result of an SDK version comparison
            // decides which side keeps the UI.
            if (!className.getPackageName().equals(MiniAppManager.this.context.getPackageName())) {
                int version = CommonUtils.comparePackageSdkVersion(MiniAppManager.this.context, className.getPackageName());
                // A positive result turns the local UI service on and asks for a sync with code
                // 501 instead of replaying the queue.
                if (version > 0) {
                    MiniAppManager.this.log("<211>" + className.getPackageName());
                    ZentaniaUIService.setEnabled(MiniAppManager.this.context, true);
                    MiniAppManager.this.requestSync();
                } else {
                    // Start tasks are rebuilt for every shown app and then the whole queue runs in
                    // date order, so restarts and queued messages arrive in the order they
                    // happened.
                    MiniAppManager.this.collectPendingTasks();
                    MiniAppManager.this.flushPendingTasks();
                    ZentaniaUIService.setEnabled(MiniAppManager.this.context, false);
                }
            } else {
                MiniAppManager.this.collectPendingTasks();
                MiniAppManager.this.flushPendingTasks();
            }
            // With nothing registered there is no reason to keep the service or the binding.
            if (MiniAppManager.this.miniApps.isEmpty()) {
                MiniAppManager.this.stopServiceIfIdle();
            }
            CommonUtils.recordEvent(MiniAppManager.this.context, "UI Service Connected");
        }

        // A dropped connection is retried unless the binding was not active or
        // checkRestartFailsafe reports too many crashes; either way each app then gets a close
        // message.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            MiniAppManager.this.log("<212>");
            synchronized (MiniAppManager.this.connectionLock) {
                MiniAppManager.this.serviceMessenger = null;
            }
            // checkRestartFailsafe runs only when bound is true, so restart counting covers only
            // unexpected disconnects.
            if (MiniAppManager.this.bound && !MiniAppManager.this.checkRestartFailsafe()) {
                MiniAppManager.this.bindToUiService();
            } else {
                MiniAppManager.this.log("<213>");
                MiniAppManager.this.unbindUiService();
            }
            // Each app with a handler registered for code 4 is told it closed, because the service
            // that displayed it is gone.
            MiniAppManager.this.closeAll();
            CommonUtils.recordEvent(MiniAppManager.this.context, "UI Service Disconnected");
        }
    };

    private MiniAppManager(Context context, boolean noRestore, boolean deleteAll) {
        // Only the application context is kept, so an activity passed in is not held by the
        // singleton.
        this.context = context.getApplicationContext();
        log("<205>");
        init(noRestore, deleteAll);
    }

    /**
     * Sets up crash reporting, analytics, the service intent and the main-looper poster, then
     * loads records from the database.
     */
    private void init(boolean noRestore, boolean deleteAll) {
        CrashReporter.install(this.context, true);
        this.analytics = AnalyticsTracker.getZentaniaInstance(this.context);
        this.serviceIntent = new Intent(this.context, ZentaniaAppService.class);
        this.uiHandler = new ClearablePoster(Looper.getMainLooper());
        this.sendingDisabled = AppInfo.checkValid(this.context) || AppInfo.hasMatchingSignature(this.context);
        registerStateReceiver();
        // Any running service is stopped first; restoreMiniApps starts it again only if records
        // were restored.
        this.context.stopService(this.serviceIntent);
        registerCallbacks(this.context);
        this.store = new MiniAppDatabase(this.context);
        restoreMiniApps(noRestore);
        if (deleteAll && !this.miniApps.isEmpty()) {
            log("<206>" + this.miniApps.size() + "<207>");
        }
    }

    /**
     * Connects the dispatcher's two callbacks to this manager; both ignore ids that are not in
     * miniApps.
     */
    private void registerCallbacks(Context context) {
        this.notifier = AnalyticsDispatcher.getInstance(context);
        this.notifier.setEventSink(new EventSink() {
            @Override
            public void run() {
                // The event sink's arguments hold the app id first and the context package second.
                long appId = ((Long) this.arguments[0]).longValue();
                String contextApp = (String) this.arguments[1];
                if (MiniAppManager.this.miniApps.containsKey(Long.valueOf(appId))) {
                    AnalyticsEvent event = MiniAppManager.this.miniApps.get(Long.valueOf(appId));
                    // The stored intent and the database row are rewritten only when the context
                    // package really changed, which avoids a database write on every event.
                    if (!TextUtils.equals(contextApp, event.miniApp.contentIntent.getStringExtra("com.zentania.sdk.contextPackage"))) {
                        event.miniApp.contentIntent.removeExtra("com.zentania.sdk.contextPackage");
                        event.miniApp.contentIntent.putExtra("com.zentania.sdk.contextPackage", contextApp);
                        MiniAppManager.this.store.updateMiniApp(event);
                    }
                    // An app that is not shown yet is started by this event.
                    if (!event.shown) {
                        MiniAppManager.this.log("<208>" + appId);
                        MiniAppManager.this.startMiniApp(appId);
                    }
                }
            }
        });
        // The session sink's single argument is an app id; only apps that are shown are passed to
        // resumeMiniApp.
        this.notifier.setSessionSink(new EventSink() {
            @Override
            public void run() {
                long appId = ((Long) this.argument).longValue();
                if (MiniAppManager.this.miniApps.containsKey(Long.valueOf(appId)) && MiniAppManager.this.miniApps.get(Long.valueOf(appId)).shown) {
                    MiniAppManager.this.log("<209>" + appId);
                    MiniAppManager.this.resumeMiniApp(((Long) this.argument).longValue());
                }
            }
        });
    }

    AnalyticsDispatcher getNotifier() {
        return this.notifier;
    }

    /**
     * Resends every record while holding the table's monitor, so no add or remove can change the
     * set mid-loop.
     */
    void syncAllMiniApps() {
        synchronized (this.miniApps) {
            for (AnalyticsEvent e : this.miniApps.values()) {
                this.notifier.sendEvent(e);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        unbindUiService();
        try {
            if (this.stateReceiver != null) {
                this.context.unregisterReceiver(this.stateReceiver);
            }
            if (this.serviceIntent != null) {
                this.context.stopService(this.serviceIntent);
            }
        } catch (IllegalArgumentException e) {
        }
        log("<127>");
        super.finalize();
    }

    /**
     * Only the first call's flags matter; later calls return the existing instance whatever
     * arguments they pass.
     */
    static MiniAppManager getInstance(Context context, boolean noRestore, boolean deleteAll) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new MiniAppManager(context, noRestore, deleteAll);
            }
        }
        return instance;
    }

    static MiniAppManager getInstance(Context context, boolean noRestore) {
        return getInstance(context, noRestore, false);
    }

    static MiniAppManager getInstance(Context context) {
        return getInstance(context, false);
    }

    static MiniAppManager getInstance(boolean restoreBooted, Context context) {
        return getInstance(context, false);
    }

    // Counts UI service restarts inside a 15 second window; returns true once the crash limit is reached.
    private boolean checkRestartFailsafe() {
        boolean stopService = false;
        long currentTime = System.currentTimeMillis();
        // Example: disconnects at 0 s, 5 s and 12 s count 1, 2, 3; one at 30 s is more than 15 s
        // after the last, so the count goes back to 1 and crashCount and lowMemory are cleared.
        if (currentTime - this.lastRestartTime < RESTART_WINDOW_MS) {
            this.restartCount++;
        } else {
            this.restartCount = 1;
            this.crashCount = 0;
            this.lowMemory = false;
        }
        // Equality, not greater-or-equal, so the report fires once per 20 quick restarts, and
        // resetting to 0 starts the next run of 20.
        if (this.restartCount == RESTART_LIMIT) {
            log("<214>");
            this.analytics.sendEventWithLabel("Fail", "UI Agent Keeps Restarting", "Is low on memory = " + this.lowMemory);
            this.restartCount = 0;
        }
        // Three crash broadcasts since the window last reset make this return true, and the caller
        // then unbinds instead of rebinding.
        if (this.crashCount == CRASH_LIMIT) {
            this.analytics.sendEventWithLabel("Fail", "UI Agent Crash Restart Failsafe", "Is low on memory = " + this.lowMemory);
            this.crashCount = 0;
            stopService = true;
        }
        // Each call measures its gap from the previous call, not from the first one in the window.
        this.lastRestartTime = currentTime;
        return stopService;
    }

    /**
     * The flag is only included in failsafe reports and is cleared when the restart window resets.
     */
    void onLowMemory() {
        log("<215>");
        this.lowMemory = true;
    }

    /**
     * Binds explicitly to the package that currently owns the UI service; if that fails it either
     * hands over to a newer package or posts one delayed retry, and after a successful bind it
     * schedules a check for the messenger.
     */
    private void bindToUiService() {
        String packageName = ZentaniaUIService.getServiceOwner(this.context);
        if (packageName != null) {
            log("<216>" + packageName);
            // The extras carry this SDK's version and the caller's package name, and the explicit
            // component makes the bind go to the owner package's service class.
            Intent intent = new Intent(ZentaniaUIService.getBindAction(this.context));
            intent.putExtra("com.zentania.sdk.p27", ZentaniaSDKInfo.ZENTANIA_SDK_VERSION);
            intent.putExtra("com.zentania.sdk.p4", this.context.getPackageName());
            intent.setComponent(new ComponentName(packageName, ZentaniaUIService.class.getName()));
            try {
                // bindService returning false or throwing SecurityException both leave bound false
                // and take the failure path below.
                this.bound = this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                this.bound = false;
                CrashReporter.reportException(this.context, e);
            }
        } else {
            this.bound = false;
        }
        if (!this.bound) {
            String owner = CommonUtils.findNewestZentaniaPackage(this.context);
            // If a newer package than the current owner exists, it is told to switch its UI on,
            // and no retry is scheduled here.
            if (!TextUtils.equals(owner, packageName)) {
                log("<218>" + owner);
                ZentaniaReceiver.sendUiToggleBroadcast(this.context, owner, true);
                return;
            }
            log("<219>10000<220>");
            ZentaniaReceiver.sendUiToggleBroadcast(this.context, owner, true);
            // Same owner: one rebind after 10 s, limited by bindRetries; each rebind that fails
            // again posts another, until the limit is reached.
            this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (MiniAppManager.this.connectionLock) {
                        if (MiniAppManager.this.bindRetries < MAX_BIND_RETRIES) {
                            MiniAppManager.this.bindRetries++;
                            MiniAppManager.this.log("<221>" + MiniAppManager.this.bindRetries + "<222>");
                            MiniAppManager.this.bindToUiService();
                        }
                    }
                }
            }, RESTART_DELAY_MS);
            return;
        }
        scheduleBindRetry();
        // onServiceConnected arrives later on the main thread, so right after a successful bind
        // the messenger is usually still null, and bindFailed stays true until the connection
        // clears it.
        if (this.serviceMessenger == null) {
            this.bindFailed = true;
        }
        log("<217>");
    }

    /**
     * unbindService is called only when bound is true; unbinding a connection that was never bound
     * throws IllegalArgumentException.
     */
    private void unbindUiService() {
        if (this.bound) {
            this.context.unbindService(this.serviceConnection);
        }
        synchronized (this.connectionLock) {
            this.serviceMessenger = null;
        }
        this.bound = false;
        this.bindFailed = false;
        log("<223>");
    }

    /**
     * Two seconds after a bind, a messenger that has still not arrived triggers a rebind; once
     * bindRetries reaches the limit the binding is dropped.
     */
    private void scheduleBindRetry() {
        this.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (MiniAppManager.this.connectionLock) {
                    // Example with the limit at 2: the first check raises retries from 0 to 1 and
                    // rebinds, which schedules another check; that one raises it to 2; the next
                    // check sees 2 and unbinds.
                    if (MiniAppManager.this.bound && MiniAppManager.this.serviceMessenger == null && MiniAppManager.this.bindRetries < MAX_BIND_RETRIES) {
                        MiniAppManager.this.bindRetries++;
                        MiniAppManager.this.log("<221>" + MiniAppManager.this.bindRetries + "<222>");
                        MiniAppManager.this.bindToUiService();
                    } else if (MiniAppManager.this.bindRetries == MAX_BIND_RETRIES && MiniAppManager.this.bound && MiniAppManager.this.serviceMessenger == null) {
                        MiniAppManager.this.log("<224>2<225>");
                        MiniAppManager.this.unbindUiService();
                    }
                }
            }
        }, BIND_RETRY_DELAY_MS);
    }

    /**
     * Ids that are not registered are ignored; the token is later matched by isTokenValid.
     */
    void setToken(long appId, long token) {
        AnalyticsEvent event = this.miniApps.get(Long.valueOf(appId));
        if (event != null) {
            event.token = token;
        }
    }

    /**
     * Returns the new id after copying the app into a record, registering it, sending it to the
     * dispatcher, starting it when visible and saving it to the database.
     */
    long addMiniApp(ZentaniaMiniApp miniApp) {
        long appId = generateId();
        miniApp.appId = appId;
        log("<226>" + miniApp.appId);
        // From API 26 a service started while the app may be in the background has to be started
        // with startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) {
            this.context.startForegroundService(this.serviceIntent);
        } else {
            this.context.startService(this.serviceIntent);
        }
        AnalyticsEvent event = createRecord(this.context, miniApp);
        event.createdAt = new Date();
        event.updatedAt = new Date();
        synchronized (this.miniApps) {
            // The record goes into the table before checkConfig and startMiniApp, which look it up
            // by id.
            this.miniApps.put(event.appId, event);
        }
        checkConfig();
        // Both flags stay true until sendMessage delivers a message for this id.
        event.pendingAdd = true;
        event.pendingUpdate = true;
        this.notifier.sendEvent(event);
        if (MiniAppRouter.isMiniAppVisible(this.context, event)) {
            startMiniApp(event.miniApp.appId);
        }
        this.store.insertMiniApp(event);
        return appId;
    }

    /**
     * Wraps the app in the class that matches its kind; kind 5 and any unlisted kind use the base
     * class.
     */
    private AnalyticsEvent createRecord(Context context, ZentaniaMiniApp miniApp) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.appId = miniApp.getAppId();
        switch (miniApp.kind) {
            case 1:
                event.miniApp = new ZentaniaPopOutMiniApp(miniApp);
                break;
            case 2:
                event.miniApp = new ZentaniaNotificationMiniApp(miniApp);
                break;
            case 3:
                event.miniApp = new ZentaniaPersistentMiniApp(miniApp);
                break;
            case 4:
                event.miniApp = new MiniAppLauncher(miniApp);
                break;
            case 6:
                event.miniApp = new ZentaniaHomeMiniApp(miniApp);
                break;
            default:
                event.miniApp = new ZentaniaMiniApp(miniApp);
                break;
        }
        // An app without its own icon gets this application's launcher icon; a
        // NameNotFoundException only logs and leaves the icon unset.
        if (event.miniApp.icon == null) {
            try {
                String packageName = context.getPackageName();
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null && packageName != null) {
                    PackageInfo appInfo = packageManager.getPackageInfo(packageName, 0);
                    if (!(appInfo == null || appInfo.applicationInfo == null)) {
                        int icon = appInfo.applicationInfo.icon;
                        event.miniApp.setIcon(context, icon);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                log("<227>");
            }
        }
        return event;
    }

    // Random non-zero id, read as an unsigned 32-bit value.
    private long generateId() {
        int uuid = 0;
        while (uuid == 0) {
            uuid = UUID.randomUUID().hashCode();
        }
        // The 32-bit pattern is read as an unsigned value: a hash of -1 gives 32 ones, which
        // parses to 4294967295, and a hash of 5 gives "101", which parses to 5, so ids range from
        // 1 to 4294967295.
        return Long.parseLong(Integer.toBinaryString(uuid), 2);
    }

    /**
     * With noRestore only the special records are loaded and all others are deleted from the
     * database; otherwise every stored record is loaded.
     */
    private void restoreMiniApps(boolean noRestore) {
        ArrayList<AnalyticsEvent> apps;
        if (noRestore) {
            apps = this.store.getSpecialMiniApps();
            this.store.deleteNonSpecialMiniApps();
        } else {
            apps = this.store.getAllMiniApps();
        }
        if (apps != null) {
            for (AnalyticsEvent event : apps) {
                synchronized (this.miniApps) {
                    this.miniApps.put(event.appId, event);
                }
                // Visible records are started right away; sendMessage binds to the service if
                // needed.
                if (MiniAppRouter.isMiniAppVisible(this.context, event)) {
                    startMiniApp(event.appId);
                }
            }
            // The service is started only when something was restored; init stopped it earlier.
            if (!apps.isEmpty()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    this.context.startForegroundService(this.serviceIntent);
                } else {
                    this.context.startService(this.serviceIntent);
                }
            }
        }
    }

    /**
     * Marks the app shown and sends code 1 with the full record, dated by updatedAt so queued work
     * sorts by last change.
     */
    private void startMiniApp(final long appId) {
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            AnalyticsEvent miniApp = this.miniApps.get(Long.valueOf(appId));
            miniApp.shown = true;
            sendMessage(1, buildBundle(appId), miniApp.updatedAt);
        }
    }

    private Bundle buildBundle(long appId) {
        return AnalyticsEvent.toBundle(this.miniApps.get(Long.valueOf(appId)));
    }

    /**
     * Adds one start task for each shown app, dated by its updatedAt, holding the table monitor
     * first and then the queue's.
     */
    private void collectPendingTasks() {
        synchronized (this.miniApps) {
            if (this.miniApps.size() > 0) {
                Iterator<Long> iterator = this.miniApps.keySet().iterator();
                while (iterator.hasNext()) {
                    final long pendingId = iterator.next().longValue();
                    if (this.miniApps.get(Long.valueOf(pendingId)).shown) {
                        PendingTask pending = new PendingTask(new Runnable() {
                            @Override
                            public void run() {
                                MiniAppManager.this.startMiniApp(pendingId);
                            }
                        }, this.miniApps.get(Long.valueOf(pendingId)).updatedAt);
                        synchronized (this.pendingTasks) {
                            this.pendingTasks.add(pending);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the queue oldest first, empties it, and then sends the full id list so the service
     * knows every registered app.
     */
    private void flushPendingTasks() {
        synchronized (this.pendingTasks) {
            Collections.sort(this.pendingTasks, this.taskComparator);
            Iterator<PendingTask> iterator = this.pendingTasks.iterator();
            while (iterator.hasNext()) {
                iterator.next().task.run();
            }
            this.pendingTasks.clear();
        }
        sendAppList();
    }

    private void sendAppList() {
        Bundle data = new Bundle();
        // The ids go as a long array under the p33 key with code 402.
        long[] keys = new long[this.miniApps.keySet().size()];
        int index = 0;
        Iterator<Long> iterator = this.miniApps.keySet().iterator();
        while (iterator.hasNext()) {
            keys[index] = iterator.next().longValue();
            index++;
        }
        data.putLongArray("com.zentania.sdk.p33", keys);
        sendMessage(402, data, new Date());
        log("<228>");
    }

    /**
     * Handles the service's reply for code 2: records focus and session, builds a new-task
     * activity intent from the app's content intent and the reply's extras, and launches it or
     * keeps it for later.
     */
    private void startMiniAppActivity(Bundle data) {
        long appId = data.getLong("com.zentania.sdk.p1");
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            // Focus moves to this app and the foreground id is cleared until focusApp confirms the
            // activity is up.
            this.focusedAppId = appId;
            this.foregroundAppId = 0;
            this.sessionId = data.getLong("com.zentania.sdk.p26");
            log("<229>" + this.sessionId);
            AnalyticsEvent event = this.miniApps.get(Long.valueOf(appId));
            Intent miniAppIntent = new Intent(event.miniApp.contentIntent);
            // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK.
            miniAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            miniAppIntent.putExtras(data);
            miniAppIntent.putExtra("com.zentania.sdk.p1", appId);
            miniAppIntent.putExtra("com.zentania.sdk.p36", true);
            if (MiniAppRouter.hasFilters(event) && event.miniApp.filterList.filters.contains("Browser Application") && CommonUtils.hasPermission(this.context, "com.android.browser.permission.READ_HISTORY_BOOKMARKS")) {
                // This edits the stored content intent, not the copy made above, so the new
                // context URL is used from the next launch on.
                event.miniApp.contentIntent.removeExtra("com.zentania.sdk.contextUrl");
                event.miniApp.contentIntent.putExtra("com.zentania.sdk.contextUrl", CommonUtils.getSdkIdentifier(this.context));
            }
            log("<230>" + appId);
            this.lastActivityIntent = miniAppIntent;
            // With no WindowManager attached yet, the intent is held in pendingActivityIntent and
            // attachWindowManager launches it.
            if (this.windowManager != null) {
                try {
                    this.context.startActivity(miniAppIntent);
                } catch (ActivityNotFoundException ex) {
                    // A launch that fails is reported, and the app is unfocused so focus state
                    // does not point at an activity that never started.
                    CrashReporter.reportException(this.context, ex);
                    unfocusApp(appId, this.sessionId);
                }
            } else {
                this.pendingActivityIntent = miniAppIntent;
            }
        }
    }

    /**
     * The first WindowManager is kept and later ones are ignored; a launch held back by
     * startMiniAppActivity runs now.
     */
    synchronized void attachWindowManager(WindowManager windowManager) {
        log("<231>" + windowManager + "<12>");
        if (this.windowManager == null) {
            this.windowManager = windowManager;
        }
        if (this.pendingActivityIntent != null) {
            log("<232>" + this.pendingActivityIntent.getLongExtra("com.zentania.sdk.p1", -1));
            this.context.startActivity(this.pendingActivityIntent);
            this.pendingActivityIntent = null;
        }
    }

    synchronized WindowManager getWindowManager() {
        return this.windowManager;
    }

    /**
     * The sink receives the manager as its argument and runs at once; a null manager skips it.
     */
    void runWithWindowManager(WindowManager windowManager, EventSink sink) {
        if (windowManager != null) {
            sink.argument = windowManager;
            sink.run();
        }
    }

    /**
     * With delayed it reports the removal and pauses the app; with userRemoved it broadcasts the
     * removal; then it drops the record and stops the service when the table is empty.
     */
    void removeMiniApp(long appId, boolean delayed, boolean userRemoved) {
        log("<233>" + appId);
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            if (delayed) {
                this.analytics.sendEventWithLabel("Developer", "Remove MiniApp", String.valueOf(this.miniApps.get(Long.valueOf(appId)).miniApp.kind));
                pauseMiniApp(appId);
            }
            if (userRemoved) {
                broadcastUserRemoved(appId);
            }
            removeRecord(appId);
            if (this.miniApps.isEmpty() && !this.bindFailed) {
                stopServiceIfIdle();
            }
        }
    }

    private void broadcastUserRemoved(long appId) {
        Intent intent = new Intent("com.zentania.sdk.USER_REMOVED_MINI_APP");
        // setPackage limits delivery to receivers inside this application.
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("com.zentania.sdk.APP_ID", appId);
        this.context.sendBroadcast(intent);
    }

    private void removeRecord(long appId) {
        log("<234>" + appId);
        // The close is skipped only when a different app from the same package holds focus; in
        // every other case the app gets code 4.
        if (!this.miniApps.containsKey(Long.valueOf(this.focusedAppId)) || this.focusedAppId == appId || !this.miniApps.get(Long.valueOf(this.focusedAppId)).miniApp.packageName.equals(this.miniApps.get(Long.valueOf(appId)).miniApp.packageName)) {
            sendClosed(appId);
        }
        // Kept so isTokenValid accepts this app's token after removal.
        this.removedRecord = this.miniApps.get(Long.valueOf(appId));
        this.notifier.sendEventId(this.removedRecord);
        synchronized (this.miniApps) {
            this.miniApps.remove(Long.valueOf(appId));
        }
        this.store.deleteMiniApp(appId);
    }

    /**
     * Only a shown app is paused: its shown flag is cleared and code 3 is sent.
     */
    void pauseMiniApp(long appId) {
        log("<235>" + appId);
        if (this.miniApps.containsKey(Long.valueOf(appId)) && this.miniApps.get(Long.valueOf(appId)).shown) {
            synchronized (this.miniApps) {
                this.miniApps.get(Long.valueOf(appId)).shown = false;
            }
            Bundle data = new Bundle();
            data.putLong("com.zentania.sdk.p1", appId);
            sendMessage(3, data, new Date());
        }
    }

    /**
     * Sends code 6 only for an app that is currently shown.
     */
    void resumeMiniApp(long appId) {
        log("<236>" + appId);
        if (this.miniApps.containsKey(Long.valueOf(appId)) && this.miniApps.get(Long.valueOf(appId)).shown) {
            synchronized (this.miniApps) {
                this.miniApps.get(Long.valueOf(appId)).shown = false;
            }
            Bundle data = new Bundle();
            data.putLong("com.zentania.sdk.p1", appId);
            sendMessage(6, data, new Date());
        }
    }

    private boolean noneRunning() {
        Enumeration enumeration = this.miniApps.keys();
        while (enumeration.hasMoreElements()) {
            if (this.miniApps.get(Long.valueOf(((Long) enumeration.nextElement()).longValue())).shown) {
                return false;
            }
        }
        return true;
    }

    /**
     * The launch intents are cleared in every case, so getActivityIntent then returns null; the
     * service is stopped and unbound only when bindFailed is false.
     */
    private void stopServiceIfIdle() {
        log("<237>");
        if (!this.bindFailed) {
            this.context.stopService(this.serviceIntent);
            unbindUiService();
        }
        this.lastActivityIntent = null;
        this.pendingActivityIntent = null;
    }

    /**
     * Clears focus if this app held it and sends code 4 to the app's own handler; unknown ids are
     * ignored.
     */
    private void sendClosed(long appId) {
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            log("<238>" + appId);
            if (this.focusedAppId == appId) {
                this.focusedAppId = 0;
            }
            sendToHandler(appId, 4, null);
        }
    }

    /**
     * Sends a close message to every registered app.
     */
    private void closeAll() {
        Enumeration enumeration = this.miniApps.keys();
        while (enumeration.hasMoreElements()) {
            sendClosed(((Long) enumeration.nextElement()).longValue());
        }
    }

    boolean isFocused(long appId) {
        return this.focusedAppId == appId;
    }

    boolean isActiveSession(long otherSessionId) {
        return this.sessionId == otherSessionId;
    }

    /**
     * The message goes to the handler that the app registered for that code and runs on that
     * handler's thread; with no handler only a log line is written.
     */
    private void sendToHandler(long appId, int what, Bundle data) {
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            AnalyticsEvent app = this.miniApps.get(Long.valueOf(appId));
            if (app.handlers != null && app.handlers.containsKey(what)) {
                Message message = app.handlers.get(what).obtainMessage(what);
                message.setData(data);
                message.sendToTarget();
                return;
            }
            log("<239>" + what + "<240>" + appId);
        }
    }

    /**
     * An id that is not registered makes the lookup return null, and reading its miniApp then
     * throws NullPointerException.
     */
    int getBadgeNumber(long appId) {
        return this.miniApps.get(Long.valueOf(appId)).miniApp.notificationBadgeNumber;
    }

    /**
     * Returns false for an unknown id; otherwise it stores the given app object directly, saves it
     * and then restarts, starts or resumes it depending on visibility and the shown flag.
     */
    boolean updateMiniApp(long appId, ZentaniaMiniApp miniApp, boolean isVisible) {
        if (!this.miniApps.containsKey(Long.valueOf(appId))) {
            return false;
        }
        AnalyticsEvent event = this.miniApps.get(Long.valueOf(appId));
        miniApp.appId = appId;
        // Only a visible update refreshes updatedAt, so queued work for invisible updates keeps
        // its older place in date order.
        event.pendingUpdate = isVisible;
        if (isVisible) {
            event.updatedAt = new Date();
        }
        event.miniApp = miniApp;
        this.store.updateMiniApp(event);
        // The cached bitmap is dropped so the new app's icon is used.
        event.iconBitmap = null;
        this.notifier.sendEvent(event);
        if (MiniAppRouter.isMiniAppVisible(this.context, event)) {
            // Example: visible and already shown gives code 5, visible and not shown gives code 1,
            // and not visible goes to resumeMiniApp.
            if (event.shown) {
                restartMiniApp(appId);
            } else {
                startMiniApp(appId);
            }
        } else {
            resumeMiniApp(appId);
        }
        return true;
    }

    /**
     * Like startMiniApp but sends code 5, for an app that is already shown.
     */
    private void restartMiniApp(long appId) {
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            AnalyticsEvent event = this.miniApps.get(Long.valueOf(appId));
            event.shown = true;
            sendMessage(5, buildBundle(appId), event.updatedAt);
        }
    }

    private void sendMessage(int what, final Bundle data, final Date date) {
        // The sender's package name is added to the bundle under p4, and replyTo is set so the
        // service can answer.
        log("<241>" + what + "<242>" + data.getLong("com.zentania.sdk.p1"));
        if (!this.sendingDisabled) {
            log("<243>");
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.replyTo = this.replyMessenger;
        String packageName = this.context.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            data.putString("com.zentania.sdk.p4", packageName);
            msg.setData(data);
            // A send with no binding starts a bind first; this call still goes on and, without a
            // messenger yet, queues the message.
            if (!this.bound) {
                log("<244>");
                bindToUiService();
            }
            try {
                if (this.serviceMessenger != null) {
                    this.serviceMessenger.send(msg);
                    long appId = data.getLong("com.zentania.sdk.p1");
                    log("<245>" + what + "<242>" + appId);
                    // A delivered message clears both pending flags of the app it names; ids with
                    // no record are skipped.
                    if (this.miniApps.get(Long.valueOf(appId)) != null) {
                        this.miniApps.get(Long.valueOf(appId)).pendingAdd = false;
                        this.miniApps.get(Long.valueOf(appId)).pendingUpdate = false;
                    }
                    // A start for id 0 is reported, since generateId never returns 0.
                    if (what == 1 && appId == 0) {
                        log("<246>" + appId);
                        CrashReporter.reportException(this.context, new RuntimeException("aim"));
                    }
                } else if (what != 1) {
                    // Not connected yet: queue the message until the service binds.
                    log("<247>");
                    // Code 1 is not queued because startMiniApp has already set shown, so
                    // collectPendingTasks rebuilds that start on connection; queuing it here as
                    // well would send it twice.
                    PendingTask pending = new PendingTask(new Runnable() {
                        @Override
                        public void run() {
                            // The replay calls sendMessage again with the same bundle and date, so
                            // it is sent if connected or queued again if not.
                            MiniAppManager.this.sendMessage(what, data, date);
                        }
                    }, date);
                    synchronized (this.pendingTasks) {
                        this.pendingTasks.add(pending);
                    }
                }
            } catch (RemoteException e) {
                // A RemoteException only logs; the message is neither queued nor retried.
                logException(e);
            }
        } else {
            CrashReporter.reportException(this.context, new RuntimeException("epn"));
        }
    }

    /**
     * A deferred action and the date used to order it in the queue.
     */
    class PendingTask {
        Runnable task;
        Date date;

        PendingTask(Runnable task, Date date) {
            this.task = task;
            this.date = date;
        }
    }

    /**
     * Sorts tasks by date, earliest first, which is the order in which flushPendingTasks runs
     * them.
     */
    class PendingTaskComparator implements Comparator {
        private PendingTaskComparator() {
        }

        @Override
        public int compare(Object first, Object second) {
            return compareTasks((PendingTask) first, (PendingTask) second);
        }

        public int compareTasks(PendingTask left, PendingTask right) {
            return left.date.compareTo(right.date);
        }
    }

    /**
     * Compares the current night-mode state with lastConfig.
     */
    private boolean configChanged() {
        return this.lastConfig != CommonUtils.isNightMode(this.context);
    }

    void checkConfig() {
        if (configChanged()) {
            sendConfig(!this.lastConfig);
        }
    }

    private void sendConfig(boolean isNight) {
        logWarning("<67>");
    }

    /**
     * Tells the service with code 101 that the app's UI is shown; unknown ids are ignored.
     */
    void notifyShown(long appId) {
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            log("<248>" + appId);
            Bundle data = new Bundle();
            data.putLong("com.zentania.sdk.p1", appId);
            sendMessage(101, data, new Date());
        }
    }

    /**
     * Accepts only a valid token for the app that startMiniAppActivity focused; it then makes the
     * app the foreground app, clears its badge in memory and in the database, and sends code 102
     * with the session id.
     */
    void focusApp(final long appId, final long token) {
        if (isTokenValid(appId, token) && this.focusedAppId == appId) {
            log("<249>" + appId);
            this.foregroundAppId = appId;
            Bundle data = new Bundle();
            data.putLong("com.zentania.sdk.p1", appId);
            data.putLong("com.zentania.sdk.p26", this.sessionId);
            synchronized (this.miniApps) {
                if (this.miniApps.containsKey(Long.valueOf(appId))) {
                    this.miniApps.get(Long.valueOf(appId)).focused = true;
                    if (this.miniApps.get(Long.valueOf(appId)).miniApp.notificationBadgeNumber != 0) {
                        this.miniApps.get(Long.valueOf(appId)).miniApp.notificationBadgeNumber = 0;
                        this.store.updateBadgeCount(appId, 0);
                    }
                }
            }
            sendMessage(102, data, new Date());
            // A pending postponed unfocus is cancelled because the app has come into focus again.
            if (this.postponeUntil != 0) {
                log("<250>");
                this.uiHandler.removeAllPostsFromQueue(this.deferToken);
                this.postponeUntil = 0;
                return;
            }
            return;
        }
        log("<251>" + appId + "<252>");
    }

    /**
     * A token matches either the live record for this id or the last removed record, so an
     * activity can still report back just after its app is removed.
     */
    boolean isTokenValid(long appId, long token) {
        AnalyticsEvent miniApp = this.miniApps.get(Long.valueOf(appId));
        if (miniApp != null && miniApp.token == token) {
            return true;
        }
        if (this.removedRecord == null || this.removedRecord.token != token) {
            return false;
        }
        return true;
    }

    /**
     * Sends code 104 with the resumed flag only for the current foreground app with a valid token.
     */
    void sendStateChange(long appId, long token, boolean resumed) {
        if (!isTokenValid(appId, token) || this.foregroundAppId != appId) {
            log("<257>" + appId + "<258>" + resumed + "<252>");
            return;
        }
        log("<253>" + resumed + "<254>" + this.sessionId + "<255>" + appId + "<256>");
        Bundle data = new Bundle();
        data.putLong("com.zentania.sdk.p1", appId);
        data.putBoolean("com.zentania.sdk.p25", resumed);
        data.putLong("com.zentania.sdk.p26", this.sessionId);
        sendMessage(104, data, new Date());
    }

    /**
     * Unfocuses only the foreground app, and only when no other app is focused; inside a postpone
     * window the call is retried later.
     */
    void unfocusApp(final long appId, final long token) {
        log("<259>" + appId + "<260>" + this.foregroundAppId + "<261>" + this.focusedAppId);
        if (!isTokenValid(appId, token) || this.foregroundAppId != appId || (this.focusedAppId != appId && this.focusedAppId != 0)) {
            log("<264>" + appId + "<252>");
            return;
        }
        // Example: postponeSwitch at uptime 50000 sets 51000; an unfocus at 50400 is posted for
        // 51000, where postponeUntil is reset to 0 so the retried call goes straight through;
        // postAtTime uses the same uptime clock.
        if (this.postponeUntil != 0 && SystemClock.uptimeMillis() < this.postponeUntil) {
            // A switch is pending; retry once the postpone window has passed.
            this.uiHandler.removeAllPostsFromQueue(this.deferToken);
            log("<262>");
            this.uiHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    MiniAppManager.this.log("<263>");
                    MiniAppManager.this.postponeUntil = 0;
                    MiniAppManager.this.unfocusApp(appId, token);
                }
            }, this.deferToken, this.postponeUntil);
            return;
        }
        log("<264>" + appId + "<256>");
        Bundle data = new Bundle();
        data.putLong("com.zentania.sdk.p1", appId);
        data.putLong("com.zentania.sdk.p26", this.sessionId);
        synchronized (this.miniApps) {
            if (this.miniApps.containsKey(Long.valueOf(appId))) {
                this.miniApps.get(Long.valueOf(appId)).focused = false;
            }
        }
        // Code 103 goes out before focus and foreground are cleared, and it carries the session of
        // the focus being ended.
        sendMessage(103, data, new Date());
        this.focusedAppId = 0;
        this.foregroundAppId = 0;
    }

    /**
     * Closes every app, keeps the focused record for later token checks, hands all records to the
     * dispatcher, clears the table and the database, tells the service with code 302 and stops it;
     * an empty table does nothing.
     */
    void shutdown() {
        log("<265>");
        if (this.miniApps.size() > 0) {
            Enumeration enumeration = this.miniApps.keys();
            while (enumeration.hasMoreElements()) {
                long appId = ((Long) enumeration.nextElement()).longValue();
                if (this.focusedAppId == appId) {
                    this.removedRecord = this.miniApps.get(Long.valueOf(appId));
                }
                sendClosed(appId);
            }
            synchronized (this.miniApps) {
                this.notifier.sendIfAnyValid(this.miniApps.values());
                this.miniApps.clear();
            }
            notifyServiceStopping();
            this.store.deleteAllMiniApps();
            if (!this.bindFailed) {
                stopServiceIfIdle();
            }
        }
    }

    /**
     * sendMessage adds the package name itself, so the bundle sent here holds it too.
     */
    private void notifyServiceStopping() {
        Bundle data = new Bundle();
        data.putString("com.zentania.sdk.p4", this.context.getPackageName());
        sendMessage(302, new Bundle(), new Date());
    }

    /**
     * Builds the list while holding the table's monitor, using getMiniApp for each id.
     */
    ArrayList<ZentaniaMiniApp> getMiniApps() {
        ArrayList<ZentaniaMiniApp> list = new ArrayList<>();
        synchronized (this.miniApps) {
            Enumeration enumeration = this.miniApps.keys();
            while (enumeration.hasMoreElements()) {
                list.add(getMiniApp(((Long) enumeration.nextElement()).longValue()));
            }
        }
        return list;
    }

    /**
     * Returns a new object of the class that matches the stored kind, built from the stored app,
     * or null for an unknown id.
     */
    ZentaniaMiniApp getMiniApp(long appId) {
        ZentaniaMiniApp miniApp = null;
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            synchronized (this.miniApps) {
                switch (this.miniApps.get(Long.valueOf(appId)).miniApp.kind) {
                    case 1:
                        miniApp = new ZentaniaPopOutMiniApp(this.miniApps.get(Long.valueOf(appId)).miniApp);
                        break;
                    case 2:
                        miniApp = new ZentaniaNotificationMiniApp(this.miniApps.get(Long.valueOf(appId)).miniApp);
                        break;
                    case 3:
                        miniApp = new ZentaniaPersistentMiniApp(this.miniApps.get(Long.valueOf(appId)).miniApp);
                        break;
                    case 4:
                        miniApp = new MiniAppLauncher(this.miniApps.get(Long.valueOf(appId)).miniApp);
                        break;
                    case 6:
                        miniApp = new ZentaniaHomeMiniApp(this.miniApps.get(Long.valueOf(appId)).miniApp);
                        break;
                    default:
                        miniApp = new ZentaniaMiniApp(this.miniApps.get(Long.valueOf(appId)).miniApp);
                        break;
                }
            }
        }
        return miniApp;
    }

    /**
     * Code 501 with no extras except the package name that sendMessage adds.
     */
    void requestSync() {
        sendMessage(501, new Bundle(), new Date());
    }

    /**
     * Keeps one handler per code for each app, creating the table on first use and replacing any
     * earlier handler for that code.
     */
    void registerHandler(long appId, int what, Handler handler) {
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            AnalyticsEvent miniApp = this.miniApps.get(Long.valueOf(appId));
            synchronized (this.handlerLock) {
                if (miniApp.handlers == null) {
                    miniApp.handlers = new Hashtable<>();
                }
                miniApp.handlers.remove(Integer.valueOf(what));
                miniApp.handlers.put(Integer.valueOf(what), handler);
            }
        }
    }

    /**
     * Clears all of an app's handlers while keeping the table; unknown ids are ignored.
     */
    void unregisterHandlers(long appId) {
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            AnalyticsEvent miniApp = this.miniApps.get(Long.valueOf(appId));
            if (miniApp.handlers != null) {
                synchronized (this.handlerLock) {
                    miniApp.handlers.clear();
                }
            }
        }
    }

    /**
     * False for an unknown id or an app that never registered; a table that exists but is empty
     * gives true, because the loop never runs.
     */
    boolean hasAllHandlers(long appId) {
        if (!this.miniApps.containsKey(Long.valueOf(appId))) {
            return false;
        }
        AnalyticsEvent miniApp = this.miniApps.get(Long.valueOf(appId));
        if (miniApp.handlers == null) {
            return false;
        }
        boolean has = true;
        Enumeration enumeration = miniApp.handlers.elements();
        while (enumeration.hasMoreElements()) {
            Handler handler = (Handler) enumeration.nextElement();
            if (handler == null) {
                has = false;
            }
        }
        return has;
    }

    /**
     * Listens for three actions: the first rebinds if any app is shown, the second unbinds, and
     * the third counts a crash for checkRestartFailsafe.
     */
    private void registerStateReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.zentania.sdk.aab1")) {
                    MiniAppManager.this.log("<266>");
                    if (MiniAppManager.this.anyMiniAppShown()) {
                        MiniAppManager.this.bindToUiService();
                    }
                } else if (intent.getAction().equals("com.zentania.sdk.aab2")) {
                    MiniAppManager.this.log("<267>");
                    MiniAppManager.this.unbindUiService();
                } else if (intent.getAction().equals("com.zentania.sdk.aab3")) {
                    MiniAppManager.this.log("<268>");
                    MiniAppManager.this.crashCount++;
                }
            }
        };
        this.stateReceiver = receiver;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentania.sdk.aab1");
        filter.addAction("com.zentania.sdk.aab2");
        filter.addAction("com.zentania.sdk.aab3");
        this.context.registerReceiver(this.stateReceiver, filter);
    }

    /**
     * True as soon as one record is shown; an empty table gives false.
     */
    private boolean anyMiniAppShown() {
        synchronized (this.miniApps) {
            for (AnalyticsEvent event : this.miniApps.values()) {
                if (event.shown) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Runs the service's replies on the main looper; codes it does not handle are ignored.
     */
    class ReplyHandler extends Handler {
        ReplyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // When an activity may be launched, the reply leads to startMiniAppActivity;
                    // otherwise the app is removed with a pause and a user-removed broadcast.
                    if (CommonUtils.canLaunchActivity(MiniAppManager.this.context)) {
                        MiniAppManager.this.startMiniAppActivity(msg.getData());
                        return;
                    } else {
                        MiniAppManager.this.removeMiniApp(msg.getData().getLong("com.zentania.sdk.p1"), true, true);
                        return;
                    }
                case 3:
                    // Code 3 removes the app and broadcasts that the user removed it, without a
                    // pause.
                    MiniAppManager.this.removeMiniApp(msg.getData().getLong("com.zentania.sdk.p1"), false, true);
                    return;
                case 4:
                    MiniAppManager.this.sendClosed(msg.getData().getLong("com.zentania.sdk.p1"));
                    return;
                case 403:
                    MiniAppManager.this.handleDebug();
                    return;
                default:
                    return;
            }
        }
    }

    private void handleDebug() {
        log("<269>");
    }

    /**
     * Opens a one-second window in which unfocusApp waits instead of running.
     */
    void postponeSwitch() {
        this.postponeUntil = SystemClock.uptimeMillis() + 1000;
    }

    /**
     * One listener per app; a later registration replaces the earlier one.
     */
    void registerResultListener(long appId, ActivityResultListener listener) {
        this.resultListeners.put(Long.valueOf(appId), new WeakReference<>(listener));
    }

    /**
     * The result is delivered once and the entry removed; if the listener has been collected,
     * nothing happens and the entry stays.
     */
    void dispatchActivityResult(long appId, int requestCode, int resultCode, Intent data) {
        if (this.resultListeners.containsKey(Long.valueOf(appId)) && this.resultListeners.get(Long.valueOf(appId)) != null && this.resultListeners.get(Long.valueOf(appId)).get() != null) {
            this.resultListeners.get(Long.valueOf(appId)).get().onActivityResult(requestCode, resultCode, data);
            this.resultListeners.remove(Long.valueOf(appId));
            onActivityFinished(appId);
        }
    }

    /**
     * Starts the app again if it is no longer shown, then sends code 2 for it.
     */
    void onActivityFinished(long appId) {
        log("<270>");
        if (this.miniApps.containsKey(Long.valueOf(appId))) {
            if (!this.miniApps.get(Long.valueOf(appId)).shown) {
                startMiniApp(appId);
            }
            Bundle data = new Bundle();
            data.putLong("com.zentania.sdk.p1", appId);
            sendMessage(2, data, new Date());
        }
    }

    void sendDismissed() {
        log("<271>");
        Bundle data = new Bundle();
        // -1001 never matches a generated id, so the per-app flag reset in sendMessage finds no
        // record and is skipped.
        data.putLong("com.zentania.sdk.p1", -1001);
        sendMessage(2, data, new Date());
    }

    long getForegroundAppId() {
        return this.foregroundAppId;
    }

    /**
     * Every log line from this class goes out under the same tag.
     */
    void log(String message) {
        CommonUtils.logDebug("<272>", message);
    }

    static void logWarning(String message) {
        CommonUtils.logMessage("<272>", message);
    }

    static void logException(Exception ex) {
        CommonUtils.logError("<272>", ex);
    }

    /**
     * Returns the last launch intent only when its component's class name equals the given name,
     * and null otherwise, including after stopServiceIfIdle.
     */
    public Intent getActivityIntent(String emptyActivityName) {
        if (this.lastActivityIntent == null || !this.lastActivityIntent.getComponent().getClassName().equals(emptyActivityName)) {
            return null;
        }
        return this.lastActivityIntent;
    }
}
