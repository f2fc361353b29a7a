/*
 * Keeps analytics hits in an in-memory queue and sends them as Google Analytics Measurement
 * Protocol form posts on one background thread. enqueue drops the oldest hit once 200 are queued.
 * Online, it schedules one shared flush 5 s later, or for exception hits it flushes at once;
 * offline, it registers a connectivity receiver that schedules a flush when the network returns.
 * flushQueue sends from the head of the queue in batches of up to 10 and removes a hit only after
 * its post succeeds. Client id, screen resolution and the other device fields are static, so every
 * instance shares them, and the client id is saved in a PrefStore.
 */
package com.zentania.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class HitDispatcher {
    private static final String STORE_NAME = "ZentaniaAnalytics";
    /**
     * Queue capacity: when it is full, each new hit pushes out the oldest one.
     */
    private static final long MAX_QUEUE_SIZE = 200;
    /**
     * Number of sends in one batch; after a batch that runs through without a failure, flushQueue
     * pauses 2 s.
     */
    private static final long MAX_BATCH_SIZE = 10;
    /**
     * Delay before a scheduled flush, so hits enqueued within this window go out in the same
     * flush.
     */
    private static final long RETRY_DELAY_MS = 5000;

    static final boolean DEBUG = false;
    private static final Object LOCK = new Object();

    /**
     * These values are static and shared across instances. clientId and screenResolution load only
     * while null; the other four are overwritten each time an instance runs init.
     */
    private static String clientId, appSource, deviceClass,
            appBuild, screenResolution, userLanguage;

    /**
     * Concurrent queue, because callers add hits on their own threads while the executor thread
     * drains it.
     */
    private Queue<HitData> queue;
    private ScheduledFuture<?> pendingFlush;
    private ScheduledExecutorService executor;
    private BroadcastReceiver connectivityReceiver;
    private ConnectivityManager connectivityManager;
    private Context context;
    private PrefStore store;

    private boolean receiverRegistered = false;
    /**
     * True while a delayed flush is pending; scheduleFlush checks it so that only one delayed
     * flush is pending at a time.
     */
    private boolean flushScheduled = false;

    /**
     * Sent as the tracking id until setTrackingId replaces it.
     */
    private String trackingId = "UA-00000000-0";

    Runnable flushTask;

    HitDispatcher(Context context) {
        this.context = context.getApplicationContext();
        init();
    }

    /**
     * Unregisters the connectivity receiver when the dispatcher is collected, so the application
     * context does not keep delivering broadcasts to it.
     */
    @Override
    protected void finalize() throws Throwable {
        if (connectivityReceiver != null) {
            unregisterReceiver();
        }

        super.finalize();
    }

    private void init() {
        // The store has to exist before loadClientId runs, and the queue and connectivityManager
        // have to exist before enqueue or the receiver can use them.
        store = new PrefStore(STORE_NAME, context);

        Locale locale = context.getResources().getConfiguration().locale;
        if (locale != null) {
            // Uses Locale.toString form, such as "en_US"; a null locale keeps whatever value the
            // static field already held.
            userLanguage = locale.toString();
        }

        loadClientId();
        loadScreenResolution();

        deviceClass = String.valueOf(CommonUtils.getDeviceClass(context));
        appBuild = String.valueOf(AppInfo.getVersionCode(context));
        appSource = AppInfo.getSource(context);

        queue = new ConcurrentLinkedQueue<HitData>();
        connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Clears the scheduled flag before the flush starts, so a hit added while it runs schedules
        // the next delayed flush.
        flushTask = new Runnable() {
            @Override
            public void run() {
                flushScheduled = false;
                flushQueue();
            }
        };

        // A single thread, so two flushes never run at the same time, and an immediate flush waits
        // behind one that is already running.
        executor = Executors.newScheduledThreadPool(1);
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While hits are waiting, the receiver stays registered and schedules a delayed
                // flush on each broadcast that finds the network up; it unregisters itself once
                // the queue is empty.
                if (queue.isEmpty()) {
                    unregisterReceiver();
                } else if (isNetworkAvailable()) {
                    scheduleFlush();
                }
            }
        };
    }

    /**
     * A flush is scheduled only when none is pending, so a burst of hits shares a single flush 5 s
     * after the first of them.
     */
    private void scheduleFlush() {
        if (!flushScheduled) {
            flushScheduled = true;
            pendingFlush = executor.schedule(flushTask, RETRY_DELAY_MS,
                    TimeUnit.MILLISECONDS);
        }
    }

    private void flushNow() {
        // The pending delayed flush is cancelled without interrupting it; if it has already
        // started, cancel returns false, the flag stays as the task left it, and a second flush
        // still follows.
        if (flushScheduled && pendingFlush != null) {
            if (pendingFlush.cancel(false)) {
                flushScheduled = false;
            }
        }

        executor.execute(flushTask);
    }

    void enqueue(HitData hit) {
        // With 200 hits queued, the oldest is removed before the new one is added, so the size
        // stays at 200.
        if (queue.size() >= MAX_QUEUE_SIZE) {
            queue.poll();
        }

        queue.add(hit);
        if (isNetworkAvailable()) {
            // Exception hits skip the 5 s delay; any other hit type waits for the shared delayed
            // flush.
            if (hit.type.equals(HitParams.HitType.EXCEPTION)) {
                flushNow();
            } else {
                scheduleFlush();
            }
        } else {
            // Offline hits stay queued until a connectivity broadcast finds the network up.
            registerReceiver();
        }
    }

    private void flushQueue() {
        if (isNetworkAvailable()) {
            boolean canSend = true;
            boolean success = false;

            // Each hit is read with peek and removed with poll only after its post succeeds, so a
            // failed hit stays at the head of the queue, and the first failure ends the whole
            // flush.
            while (!queue.isEmpty() && canSend) {
                int i = 1;

                // When the queue runs dry, peek returns null and i keeps counting up to 11, so any
                // batch without a failure ends with the 2 s pause. For example, 25 hits give
                // batches of 10, 10 and 5, each followed by a pause.
                while (i <= MAX_BATCH_SIZE && canSend) {
                    HitData hit = queue.peek();
                    if (hit != null) {
                        if (hit.type.equals(HitParams.HitType.EVENT)) {
                            success = sendEventHit(hit);
                        } else if (hit.type.equals(HitParams.HitType.APPVIEW)) {
                            success = sendScreenHit(hit);
                        } else if (hit.type.equals(HitParams.HitType.EXCEPTION)) {
                            success = sendExceptionHit(hit);
                        }

                        if (success) {
                            queue.poll();
                        } else {
                            canSend = false;
                        }
                    }

                    i++;
                }

                if (i > MAX_BATCH_SIZE) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
            }
        } else {
            registerReceiver();
        }

        // If the network dropped during the flush and hits remain, the receiver is registered so
        // that it can retry when the network returns.
        if (!queue.isEmpty() && !isNetworkAvailable()) {
            registerReceiver();
        }
    }

    private boolean sendEventHit(HitData hit) {
        ArrayList<Pair<String, String>> postParams = buildBaseParams(hit);

        postParams.add(new Pair<String, String>(HitParams.HIT_TYPE,
                HitParams.HitType.EVENT));
        postParams.add(new Pair<String, String>(HitParams.EVENT_CATEGORY,
                hit.category));
        postParams.add(new Pair<String, String>(HitParams.EVENT_ACTION,
                hit.action));
        // Every event carries a value of 1.
        postParams.add(new Pair<String, String>(HitParams.EVENT_VALUE,
                String.valueOf(1)));

        // A null or empty label sends no label parameter at all.
        if (hit.label != null && hit.label.length() > 0) {
            postParams.add(new Pair<String, String>(HitParams.EVENT_LABEL,
                    hit.label));
        }

        return postParams(postParams);
    }

    private boolean sendScreenHit(HitData hit) {
        ArrayList<Pair<String, String>> postParams = buildBaseParams(hit);

        postParams.add(new Pair<String, String>(HitParams.HIT_TYPE,
                HitParams.HitType.APPVIEW));
        postParams.add(new Pair<String, String>(HitParams.SCREEN_NAME,
                hit.screenName));

        return postParams(postParams);
    }

    private boolean sendExceptionHit(HitData hit) {
        ArrayList<Pair<String, String>> postParams = buildBaseParams(hit);

        postParams.add(new Pair<String, String>(HitParams.HIT_TYPE,
                HitParams.HitType.EXCEPTION));
        postParams.add(new Pair<String, String>(HitParams.EXCEPTION_DESCRIPTION,
                hit.exceptionDescription));
        postParams.add(new Pair<String, String>(HitParams.EXCEPTION_FATAL,
                String.valueOf(hit.fatal)));

        return postParams(postParams);
    }

    /**
     * These parameters are shared by all hit types; the type-specific senders append their own
     * parameters after them.
     */
    private ArrayList<Pair<String, String>> buildBaseParams(HitData hit) {
        ArrayList<Pair<String, String>> postParams =
                new ArrayList<Pair<String, String>>();

        postParams.add(new Pair<String, String>(HitParams.PROTOCOL_VERSION,
                "1"));
        postParams.add(new Pair<String, String>(HitParams.TRACKING_ID,
                trackingId));
        postParams.add(new Pair<String, String>(HitParams.CLIENT_ID,
                clientId));
        postParams.add(new Pair<String, String>(HitParams.SCREEN_RESOLUTION,
                screenResolution));
        postParams.add(new Pair<String, String>(HitParams.USER_LANGUAGE,
                userLanguage));
        // The queue time is the delay since sendHit stamped the hit; for example, a hit stamped at
        // 1,000,000 ms and sent at 1,004,500 ms reports 4500.
        postParams.add(new Pair<String, String>(HitParams.QUEUE_TIME,
                String.valueOf(System.currentTimeMillis() - hit.timestamp)));
        postParams.add(new Pair<String, String>(HitParams.APP_NAME,
                hit.appName));
        // The "av" parameter carries the SDK version, while custom dimension 2 carries the host
        // app's version.
        postParams.add(new Pair<String, String>(HitParams.APP_VERSION,
                hit.sdkVersion));
        postParams.add(new Pair<String, String>(HitParams.CUSTOM_DIMENSION_1,
                hit.orientation));
        postParams.add(new Pair<String, String>(HitParams.CUSTOM_DIMENSION_2,
                hit.appVersion));
        postParams.add(new Pair<String, String>(HitParams.CUSTOM_DIMENSION_3,
                deviceClass));
        postParams.add(new Pair<String, String>(HitParams.CUSTOM_DIMENSION_4,
                appBuild));
        postParams.add(new Pair<String, String>(HitParams.CUSTOM_DIMENSION_5,
                appSource));

        return postParams;
    }

    /**
     * Appends a fresh cache-busting value to the caller's list, so each post differs, then sends
     * the list as a form post with the system HTTP agent as its User-Agent header. The boolean
     * returned by CommonUtils.postForm decides whether flushQueue removes the hit.
     */
    private boolean postParams(ArrayList<Pair<String, String>> postParams) {
        boolean success = false;
        ArrayList<Pair<String, String>> reqHeaders =
                new ArrayList<Pair<String, String>>();

        postParams.add(new Pair<String, String>(
                HitParams.CACHE_BUSTER, randomSeed()));
        reqHeaders.add(new Pair<String, String>("User-Agent",
                System.getProperty("http.agent")));

        success = CommonUtils.postForm(reqHeaders, postParams, HitParams.COLLECT_URL);
        logDebug("<0>" + success);

        return success;
    }

    private void loadClientId() {
        // The lookup order is static field, then stored value, then a newly derived id; only the
        // derived id is written back.
        if (clientId == null) {
            clientId = store.getString(HitParams.CLIENT_ID, null);

            if (clientId == null) {
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // An empty or missing ANDROID_ID, or one equal to this fixed value, falls back to
                // Build.SERIAL on API 9 and later, and then to a random UUID if the serial is
                // still empty.
                if (androidId == null || androidId.length() == 0
                        || "9774d56d682e549c".equals(androidId)) {
                    if (Build.VERSION.SDK_INT >= 9) {
                        androidId = Build.SERIAL;
                    }

                    if (androidId == null || androidId.length() == 0) {
                        androidId = UUID.randomUUID().toString();
                    }
                }

                try {
                    // The raw id is replaced by a name-based UUID built from its UTF-8 bytes, so
                    // the same input always gives the same client id; if the encoding is
                    // unsupported, the string's hashCode is used instead.
                    clientId = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                } catch (UnsupportedEncodingException e) {
                    clientId = String.valueOf(androidId.hashCode());
                }

                // Saving matters most when a random UUID was used, since the saved value is the
                // only thing that keeps that client id the same.
                store.putString(HitParams.CLIENT_ID, clientId);
                store.save();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void loadScreenResolution() {
        if (screenResolution == null) {
            WindowManager wm = (WindowManager)
                    context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            if (Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                display.getSize(size);
                // The format is width "x" height, such as "1080x1920", read once and kept in a
                // static field.
                screenResolution = size.x + "x" + size.y;
            } else {
                screenResolution =
                        display.getWidth() + "x" + display.getHeight();
            }
        }
    }

    /**
     * The hashCode of a random UUID, written as a decimal that may be negative.
     */
    private String randomSeed() {
        return String.valueOf(UUID.randomUUID().hashCode());
    }

    private boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting already counts as available.
        return info != null && info.isConnectedOrConnecting();
    }

    private void registerReceiver() {
        // Guarded by the static LOCK and the receiverRegistered flag, so repeated calls register
        // the receiver only once.
        synchronized (LOCK) {
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                context.registerReceiver(connectivityReceiver, filter);
                receiverRegistered = true;
            }
        }
    }

    private void unregisterReceiver() {
        synchronized (LOCK) {
            if (connectivityReceiver != null) {
                try {
                    // Context.unregisterReceiver throws IllegalArgumentException for a receiver
                    // that is not registered; that exception is swallowed, so this is harmless to
                    // call more than once.
                    context.unregisterReceiver(connectivityReceiver);
                } catch (IllegalArgumentException e) {
                    // do nothing
                }
            }

            receiverRegistered = false;
        }
    }

    void setTrackingId(String id) {
        trackingId = id;
    }

    void logDebug(String logMsg) {
        CommonUtils.logDebug("<1>", logMsg);
    }

    static void logInfo(String logMsg) {
        CommonUtils.logMessage("<1>", logMsg);
    }

    static void logException(String logMsg, Throwable error) {
        CommonUtils.logError("<1>", logMsg, error);
    }
}
