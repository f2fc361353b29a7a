package com.zentania.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * ZentaniaMiniApps are represented by a small icon located in the Zentania bubble.
 * The MiniApp model is similar to the Android Notification one, but there are extra fields such as the background color or an own image.
 * The user will be able to launch the acitivity configured by the developer by tapping the corresponding bubble.
 */

public class ZentaniaMiniApp {

    /**
     * @see #setLockScreenAvailability(int)
     */
    public static final int FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN = 0x10000000;

    /**
     * @see #setLockScreenAvailability(int)
     */
    public static final int FLAG_AVAILABLE_ON_LOCK_SCREEN = 0x11000000;

    /**
     * @see #setLockScreenAvailability(int)
     */
    public static final int FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN = 0x01000000;

    private static final boolean DEBUG = false;

    //Base
    int kind;
    long appId;
    String className;
    // Intent to launch the mini app
    Intent contentIntent;

    //Appearance
    int iconOpacity = -1;
    /**
     * 0 means unset; getBubbleSize reports any value below 10 as 25.
     */
    int bubbleSize;
    public int bubbleBackgroundColor = 0;
    public byte[] icon = null;

    //Lock screen visibility
    int visibility;
    int lockScreenFlag = ZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN;

    //Texts
    public CharSequence contentTitle;
    public CharSequence contentText;
    @Deprecated
    Bundle extras;
    public CharSequence notificationText;

    //Other
    String packageName;
    public int notificationBadgeNumber;
    public Date when;
    boolean dismissible = false;
    /**
     * Only ZentaniaPersistentMiniApp sets this to false by default.
     */
    boolean userDismissible = true;
    public long notificationSnoozeDuration;

    //Alert options
    int defaults;
    int priority;
    int importance;
    Uri sound;
    long[] vibrationPattern;
    int ledArgb;
    int ledOnMs;
    int ledOffMs;
    int notificationId;
    boolean isVisibleOnFullScreen;

    //Filter list
    BrowserFilter filterList;
    int filterMode;

    /**
     * Creates an empty ZentaniaMiniApp.
     */
    /*package*/ ZentaniaMiniApp() {

    }

    /**
     * Creates a ZentaniaMiniApp with an Intent and a kind.
     *
     * @param context The application context
     * @param activity The activity to launch from the mini app
     */
    /*package*/ ZentaniaMiniApp(Context context, Intent activity, int kind) {

        init(context, activity, kind);

    }

    /**
     * Creates a ZentaniaMiniApp with a class and a kind.
     *
     * @param context The application context
     * @param activity The class of the activity to launch
     */
    /*package*/ ZentaniaMiniApp(Context context, Class<?> activity, int kind) {

        Intent intent = new Intent(context, activity);
        init(context, intent, kind);

    }

    /**
     * Creates a ZentaniaMiniApp with a class name and a kind.
     *
     * @param context The application context
     * @param activity The class name of the activity to launch
     */
    /*package*/ ZentaniaMiniApp(Context context, String activity, int kind) {

        try {
            // Needs a fully qualified class name. A missing class is rethrown unchecked, wrapping
            // the ClassNotFoundException.
            Class<?> activityClass = Class.forName(activity);
            Intent intent = new Intent(context, activityClass);
            init(context, intent, kind);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Creates a copy of the given mini app.
     *
     * @param originalApp The mini app to copy properties from
     */
    /*package*/ ZentaniaMiniApp(ZentaniaMiniApp originalApp) {

        // The copy is deep for the mutable fields: Intent, icon bytes, Bundle, Date, vibration
        // array and filter list. CharSequence texts are shared by reference.
        this.appId = originalApp.appId;
        this.className = originalApp.className;

        if (originalApp.contentIntent != null)
            this.contentIntent = new Intent(originalApp.contentIntent);
        if (originalApp.icon != null)
            this.icon = originalApp.icon.clone();
        this.bubbleBackgroundColor = originalApp.bubbleBackgroundColor;
        this.iconOpacity = originalApp.iconOpacity;
        this.bubbleSize = originalApp.bubbleSize;
        if(originalApp.extras != null)
            this.extras = new Bundle(originalApp.extras);
        this.packageName = originalApp.packageName;
        this.kind = originalApp.kind;
        this.notificationBadgeNumber = originalApp.notificationBadgeNumber;
        this.contentTitle = originalApp.contentTitle;
        this.contentText = originalApp.contentText;
        this.notificationText = originalApp.notificationText;
        if(originalApp.when != null)
            this.when = new Date(originalApp.when.getTime());
        this.priority = originalApp.priority;
        this.importance = originalApp.importance;
        this.visibility = originalApp.visibility;
        if(originalApp.sound != null){
            this.sound = originalApp.sound.buildUpon().build();
        }
        if(originalApp.vibrationPattern != null)
            this.vibrationPattern = originalApp.vibrationPattern.clone();
        this.defaults = originalApp.defaults;
        this.dismissible = originalApp.dismissible;
        this.userDismissible = originalApp.userDismissible;
        this.lockScreenFlag = originalApp.lockScreenFlag;
        this.notificationSnoozeDuration = originalApp.notificationSnoozeDuration;
        if(originalApp.filterList != null) {
            try {
                // The filter list is rebuilt through its no-arg constructor. If that fails, the
                // copy is left with no filter list.
                this.filterList = originalApp.filterList.getClass().newInstance();
                // The mode is copied explicitly, so a subclass constructor that does not set it
                // still ends up matching the source.
                this.filterList.mode = originalApp.filterList.mode;
                for (String filter : originalApp.filterList.filters) {
                    this.filterList.filters.add(filter);
                }
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InstantiationException e) {
                // ignore
            }
        }
        this.filterMode = originalApp.filterMode;
    }

    /**
     * Initializes the package name, class name, kind, default title and content intent.
     */
    /*package*/ void init(Context context, Intent intent, int kind) {

        this.packageName = context.getPackageName();
        // The intent must be explicit. An intent without a component makes getComponent return
        // null, and the next line throws NullPointerException.
        ComponentName componentName = intent.getComponent();
        this.className = componentName.getClassName();
        //Define the type of the mini app.
        this.kind = kind;
        // Set the default mini app title as the app name
        try {
            // When labelRes is 0, getString throws and the title falls back to an empty string.
            this.contentTitle = context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception sink) {
            this.contentTitle = "";
        }
        // Create a defensive copy of the Intent supplied
        this.contentIntent = new Intent(intent);
        // Restrict the intent to the current package
        this.contentIntent.setPackage(packageName);

    }

    /**
     * Set the icon of the ZentaniaMiniApp to any PNG icon
     * @see #setIcon(Context, int)
     * @see #setIcon(android.graphics.Bitmap)
     * @param iconData The png icon representation as a byte array
     * @return Returns itself for fluent class use
     */
    public ZentaniaMiniApp setIcon(byte[] iconData) {

        // Stores the array itself, so later changes by the caller show in the icon.
        icon = iconData;
        return this;

    }

    /**
     * Set the icon of the ZentaniaMiniApp as a Android Bitmap.
     * This method will convert it to a PNG representation.
     * @param bitmap Bitmap to use as mini app icon
     * @see #setIcon(byte[])
     * @see #setIcon(Context, int)
     * @return Returns itself for fluent class use
     */
    public ZentaniaMiniApp setIcon(Bitmap bitmap) {

        // Encodes an immutable copy, so later edits to the caller's bitmap do not affect the
        // stored PNG bytes.
        return setIcon(CommonUtils.toPngBytes(bitmap.copy(bitmap.getConfig(), false)));

    }

    /**
     * Set the icon of the ZentaniaMiniApp as a Android id resource previously added to the project.
     * The resource will be converted to a PNG representation.
     * @param resourceId Resource id of image
     * @param context Context in which to retrieve the resource
     * @see #setIcon(byte[])
     * @see #setIcon(android.graphics.Bitmap)
     * @return Returns itself for fluent class use
     */
    public ZentaniaMiniApp setIcon(Context context, int resourceId) {

        try {
            // Assumes a bitmap resource. Other drawable types throw an uncaught
            // ClassCastException. Quality 100 has no effect on lossless PNG.
            BitmapDrawable resource = (BitmapDrawable)context.getResources().getDrawable(resourceId);
            Bitmap bitmap = resource.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            icon = stream.toByteArray();
            return this;
        } catch (Resources.NotFoundException ex) {
            throw new ZentaniaException("Mini app icon not found - Does your application has an icon?");
        }

    }

    /**
     * Sets the Intent that is launched when the mini app is tapped.
     *
     * @param contentIntent Intent to launch the mini app
     */
    public ZentaniaMiniApp setContentIntent(Intent contentIntent) {
        // Same precondition as init: the intent must name a component, or getComponent returns
        // null and getClassName throws.
        this.contentIntent = new Intent(contentIntent);
        ComponentName componentName = contentIntent.getComponent();
        this.className = componentName.getClassName();
        this.contentIntent.setPackage(packageName);
        return this;
    }

    /**
     * Get the Intent that is launched when the mini app is tapped.
     *
     * @return A copy of the mini app Intent
     */
    public Intent getContentIntent() {
        return new Intent(contentIntent);
    }

    /**
     * Gets the id assigned to the mini app by the SDK.
     *
     * @return id The id of the mini app
     */
    public long getAppId() {
      return this.appId;
    }

    /**
     * Set the mini app icon opacity. The opacity will depend on the alpha channel value provided.
     * @param alpha The mini app icon opacity - valid values are 0 - 255
     */
    public void setIconOpacity(int alpha) {
        // Both bounds are inclusive, so 0 and 255 are accepted.
        if (alpha < 0 || alpha > 255) {
            throw new ZentaniaException("Invalid bubble opacity. Alpha channel value should be between 0 - 255");
        } else {
            this.iconOpacity = alpha;
        }
    }

    /**
     * Get the mini app icon opacity, 255 when unset.
     * @return An int with the icon opacity
     */
    public int getIconOpacity() {
        return iconOpacity == -1 ? 255 : iconOpacity;
    }

    /**
     * Set the mini app bubble radius in density independent pixels.
     * @param radius The mini app bubble radius - valid values are 10 - 50 dp
     */
    public void setBubbleSize(int radius) {
        // Both bounds are inclusive, so 10 and 50 dp are accepted.
        if (radius < 10 || radius > 50) {
            throw new ZentaniaException("Invalid bubble size. Bubble radius should be between 10 - 50 dp");
        } else {
            this.bubbleSize = radius;
        }
    }

    /**
     * Get the mini app bubble radius, 25 when unset.
     * @return The bubble radius in density independent pixels
     */
    public int getBubbleSize() {
        // An unset size (0) and anything below 10 report the 25 dp default.
        return bubbleSize < 10 ? 25 : bubbleSize;
    }

    /**
     * Validates the mini app lock screen availability flag. Only
     * FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN is applied.
     * @param availabilityFlag The mini app lock screen availability flag:
     * - FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN
     * - FLAG_AVAILABLE_ON_LOCK_SCREEN
     * - FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN
     */
    public void setLockScreenAvailability(int availabilityFlag) {
        if (availabilityFlag != FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN &&
                availabilityFlag != FLAG_AVAILABLE_ON_LOCK_SCREEN &&
                availabilityFlag != FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN) {
            throw new ZentaniaException("Invalid lock screen avaialabiliy flag. You shuold use one of the following: \n" +
                    "ZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN, \n" +
                    "ZentaniaMiniApp.FLAG_AVAILABLE_ON_LOCK_SCREEN, \n" +
                    "ZentaniaMiniApp.FLAG_AVAILABLE_ONLY_ON_LOCK_SCREEN");
        } else {
            this.lockScreenFlag = FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN;
        }
    }

    /**
     * Get the mini app lock screen availability.
     * @return Always FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN
     */
    public int getLockScreenAvailability() {
        return FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN;
    }

    /**
     * Logger
     */
    /*package*/ void logMiniApp(String extraInfo) {

        CommonUtils.logDebugTagged("<377>", extraInfo);

    }

}
