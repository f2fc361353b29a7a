package com.zentania.sdk;

import android.content.Context;

import java.util.Date;

/**
 * Use ZentaniaNotificationHelper (Zentania.buildNotification(appId))
 * to update the visible content of a mini app.
 * Each call changes the mini app; call buildAndNotify to send the update to the user.
 * @see ZentaniaMiniApp
 */

public class ZentaniaNotificationHelper {

    /**
     * Edits go straight to the given mini app object; no copy is made here.
     */
    private ZentaniaMiniApp miniApp;
    private Context context;

    /**
     * Creates a ZentaniaNotificationHelper for a given mini app and a given context.
     * <br>Do not instantiate directly from client code. use Zentania.buildNotification(appId) instead.
     * @param app The mini app to modify
     * @param context A context
     */
    /*package*/ ZentaniaNotificationHelper(ZentaniaMiniApp app, Context context) {
        miniApp = app;
        this.context = context;
    }

    /**
     * Increments the badge number of the mini app by one.
     */
    public ZentaniaNotificationHelper incrementBadge() {
        // There is no upper bound; past Integer.MAX_VALUE the count wraps to negative.
        miniApp.notificationBadgeNumber ++;
        return this;
    }

    /**
     * Sets the content text of the mini app
     *
     * @param contentText The text
     * @return You can keep calling methods on this object to do batch updates
     */
    public ZentaniaNotificationHelper setContentText(CharSequence contentText) {
        // Stored as a plain String, so any spans are dropped. A null argument throws
        // NullPointerException.
        miniApp.contentText = contentText.toString();
        return this;
    }

    /**
     * Sets the notification text of the mini app
     *
     * @param notificationText The text
     * @return You can keep calling methods on this object to do batch updates
     */
    public ZentaniaNotificationHelper setNotificationText(CharSequence notificationText) {
        miniApp.notificationText = notificationText.toString();
        return this;
    }

    /**
     * Set the item's timestamp.
     *
     * @param when The timestamp for the item
     * @return You can keep calling methods on this object to do batch updates
     */
    public ZentaniaNotificationHelper setWhen(Date when) {
        // The Date is copied so later changes by the caller do not reach the mini app. A null
        // argument throws.
        miniApp.when = new Date(when.getTime());
        return this;
    }

    /**
     * Sends to the user all the updates done to the given mini app.
     * @return The result of the mini app update
     */
    public boolean buildAndNotify() {
        // Passes the edited object itself, not a copy as Zentania.updateMiniApp does. true asks the
        // manager to notify the user.
        return MiniAppManager.getInstance(context).updateMiniApp(miniApp.appId, miniApp, true);
    }

}
