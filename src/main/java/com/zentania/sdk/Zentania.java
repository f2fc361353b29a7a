package com.zentania.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Zentania is the main SDK class and the entry point to interact with the SDK.
 * You can use it to add/remove/update/show mini apps.
 */
public final class Zentania {

    /**
     * Guards the lazy creation of the single shared instance.
     */
    private static final Object INSTANCE_LOCK = new Object();
    private static Zentania instance;
    
    private Context context;
    private ContextHelper registry;
    private ExceptionStore storage;
    private MiniAppManager manager;

    /**
     * Use this method to create a Zentania object and any dependent objects
     *
     * @param context The context to use; its application context is kept
     * @return A Zentania object
     */
    public static Zentania getInstance(Context context) {

        // Only the first call builds the instance, so the context passed on any later call is
        // ignored.
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new Zentania(context);
            }
        }
        return instance;

    }

    /**
     * Private constructor. Sets a reference to the application context
     * and checks that the application api key is present
     *
     * @param context The context to use
     */
    private Zentania(Context context) {

        // Keeps the application context rather than the caller's, so a passed Activity is not held
        // for the life of the singleton.
        this.context = context.getApplicationContext();
        CrashReporter.install(this.context, true);
        storage = ExceptionStore.getInstance(this.context);
        registry = new ContextHelper(this.context);
        registry.initialize();
        notifyInvalidApiKey();
        manager = MiniAppManager.getInstance(this.context, false, true);

    }

    /**
     * Checks that the api key is valid, otherwise notifies the developer with a status bar notification
     */
    private void notifyInvalidApiKey() {

        // Runs only when the key check fails. It is posted to the main looper after 500 ms, so the
        // notification is built on the main thread whatever thread called the constructor.
        if (!AppInfo.checkValid(context))
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Prepare messages
                    String contentTitle = null;
                    String ticker = null;
                    // A key that is present but fails the check gets the "invalid" text; no key at
                    // all gets the "missing" text.
                    if (AppInfo.hasApiKey(context)) {
                        contentTitle = "Invalid Zentania API key";
                        ticker = "Running zentania with an invalid api key. Contact support@vendor.example to get a valid key";
                    } else {
                        contentTitle = "Missing Zentania API key";
                        ticker = "Running zentania without a api key. Contact support@vendor.example to get a valid key";
                    }
                    String appName = null;
                    try {

                        // When the app label is not a string resource, labelRes is 0 and getString
                        // throws. The catch below leaves appName null.
                        appName = context.getString(context.getApplicationInfo().labelRes);

                    } catch (Exception sink) {
                        // no app name, the package name is used instead
                    }
                    // A null or empty label falls back to the package name.
                    String contentText = ((TextUtils.isEmpty(appName)) ? context.getPackageName() : appName) + " - Contact support@vendor.example to get a valid api key";
                    String viewUrl = "http://vendor.example/api-key";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl));
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                    // Build and send notification
                    Notification notification = null;
                    // Below HONEYCOMB neither branch runs, so notification stays null and nothing
                    // is shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        notification = new Notification.Builder(context).setContentTitle(contentTitle).setContentText(contentText).setTicker(ticker).setContentIntent(contentIntent).setSmallIcon(android.R.drawable.ic_dialog_alert).getNotification();
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        // from JELLY_BEAN onwards we can use BigTextStyle
                        notification = new Notification.BigTextStyle(new Notification.Builder(context).setContentTitle(contentTitle).setContentText(contentText).setTicker(ticker).setContentIntent(contentIntent).setSmallIcon(android.R.drawable.ic_dialog_alert)).bigText(contentText).build();
                    if (notification != null) {
                        // Plain assignment replaces any flags the builder set. FLAG_ONGOING_EVENT
                        // keeps the user from swiping the notice away.
                        notification.flags = Notification.FLAG_ONGOING_EVENT;
                        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // A fixed id means each repeated post replaces the same notification
                        // instead of adding another.
                        notificationManager.notify(34050, notification);
                    }

                }
            }, 500);

    }

    /**
     * Add a Zentania mini app bubble.
     *
     * @param miniApp
     *          The ZentaniaMiniApp to add
     * @return The id of the added mini app
     */
    public long addMiniApp(ZentaniaMiniApp miniApp) {
        // Both checks run before the manager sees the app; the first applies only to newly added
        // apps.
        registry.checkNewMiniApp(miniApp);
        registry.checkMiniApp(miniApp);
        return manager.addMiniApp(miniApp);
    }
    
    /**
     * Remove a mini app.
     *
     * @param appKey
     *          The id of the mini app to remove
     */
    public void removeMiniApp(long appKey) {

        manager.removeMiniApp(appKey, true, false);

    }

    /**
     * Remove ALL Zentania mini apps.
     */
    public void removeAllMiniApps() {

        // Removing every mini app is done by shutting the manager down.
        manager.shutdown();

    }

    /**
     * Shows the mini app with the given id
     *
     * @param appKey The id of the mini app to show
     */
    public void showMiniApp(long appKey) {

        manager.onActivityFinished(appKey);

    }

    /**
     * Forwards a dismiss to the mini app manager.
     */
    void sendDismissed() {

        manager.sendDismissed();

    }

    /**
     * Get all the added mini apps
     *
     * @return An ArrayList with the mini apps
     */
    public ArrayList<ZentaniaMiniApp> getAllMiniApps() {

        return manager.getMiniApps();

    }

    /**
     * Gets the badge number for a given mini app.
     *
     * @param appKey The id of the mini app from which to retrieve the badge count
     * @return An int with the badge number
     */
    public int getMiniAppNotificationBadge(long appKey) {

        return manager.getBadgeNumber(appKey);

    }

    /**
     * Get a mini app with the specified id, if present
     *
     * @param appKey The id of the mini app to retrieve
     * @return A ZentaniaMiniApp with the provided id if present, null otherwise
     */
    public ZentaniaMiniApp getMiniApp(long appKey) {

        return manager.getMiniApp(appKey);

    }

    /**
     * Updates a mini app with the new info provided
     *
     * @param appKey The id of the mini app to update
     * @param newMiniApp The new mini app with the new parameters
     */
    public boolean updateMiniApp(long appKey, ZentaniaMiniApp newMiniApp) {

        // The manager receives a copy, so later edits to the caller's object do not reach the
        // stored app. The false argument means no notification, unlike updateMiniAppAndNotify.
        registry.checkMiniApp(newMiniApp);
        return manager.updateMiniApp(appKey, new ZentaniaMiniApp(newMiniApp), false);

    }

    /**
     * Updates a mini app with the new info provided and notifies the user
     *
     * @param appKey The id of the mini app to update
     * @param newMiniApp             The new mini app with the new parameters
     */
    public boolean updateMiniAppAndNotify(long appKey, ZentaniaMiniApp newMiniApp) {

        // Same as updateMiniApp, but passes true so the user is notified of the change.
        registry.checkMiniApp(newMiniApp);
        return manager.updateMiniApp(appKey, new ZentaniaMiniApp(newMiniApp), true);

    }

    /**
     * Retrieves a notification helper for the given application key
     *
     * @param appKey The application key for which to get the helper
     * @return A notification helper or null if key is invalid
     */
    public ZentaniaNotificationHelper buildNotification(long appKey) {

        ZentaniaMiniApp app = manager.getMiniApp(appKey);

        // Returns null when no mini app has this id. The helper edits the object returned by the
        // manager.
        return app != null ? new ZentaniaNotificationHelper(app, context) : null;

    }

    /**
     * Retrieve the current visible application key
     *
     * @return The visible application key
     */
    public long getVisibleAppId() {

        return manager.getForegroundAppId();

    }

    /**
     * Broadcast action and extra key strings used by the SDK.
     */
    public static class Consts{

        public static final String USER_REMOVED_MINI_APP = "com.zentania.sdk.USER_REMOVED_MINI_APP";

        public static final String APP_ID = "com.zentania.sdk.APP_ID";

        public static final String CONTEXT_PACKAGE = "com.zentania.sdk.contextPackage";

    }

}
