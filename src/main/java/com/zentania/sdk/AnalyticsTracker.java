/*
 * Builds analytics hits for events, screen views and exceptions, stamps each with app name, app
 * version, SDK version, wall-clock time and screen orientation, and hands it to a HitDispatcher,
 * which queues and sends it. getZentaniaInstance lazily creates one tracker under LOCK, and that
 * tracker keeps the application context of the first caller. Orientation is read from the default
 * display once and then cached; the update and flip methods change that cached value under the
 * same LOCK. A PrefStore keeps one flag per action, so the "First" event for an action is queued
 * only while its flag is unset. A separate repeating timer on a ClearablePoster is started by
 * rescheduleDispatch and stopped by cancelDispatch.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

class AnalyticsTracker {
    /**
     * These two constants are the only values orientation takes, and updateOrientationBySize and
     * flipOrientation compare against them with equals.
     */
    private static final String PORTRAIT = "Portrait";
    private static final String LANDSCAPE = "Landscape";
    /**
     * Shared by every caller: it guards creation of the singleton and each write to the cached
     * orientation.
     */
    private static final Object LOCK = new Object();

    private static AnalyticsTracker instance = null;

    private HitDispatcher dispatcher;
    private ClearablePoster handler;

    private String orientation;
    private String appName;
    private String appVersion;
    /**
     * Marks the timer's posts so that cancelDispatch can remove them as a group; it stays null
     * until the first rescheduleDispatch, so an earlier cancelDispatch does nothing.
     */
    private Object postToken;
    private Context context;
    private PrefStore store;

    protected AnalyticsTracker(Context context, boolean isZentania) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // the caller's activity.
        this.context = context.getApplicationContext();
        initialize(isZentania);
    }

    private void initialize(boolean isZentania) {
        dispatcher = new HitDispatcher(context);
        handler = new ClearablePoster();

        // getZentaniaInstance always passes true, so the singleton opens "ZentaniaAnalytics", the
        // same store name HitDispatcher uses.
        String storeName = "SearchAnalytics";
        if (isZentania) {
            storeName = "ZentaniaAnalytics";
        }

        store = new PrefStore(storeName, context);

        PackageManager manager = context.getPackageManager();
        final ApplicationInfo info = context.getApplicationInfo();

        CharSequence applicationName = manager.getApplicationLabel(info);
        String packageName = context.getPackageName();
        // For example, label "Notes" and package "com.example.notes" give "Notes
        // (com.example.notes)".
        appName = applicationName + " (" + packageName + ")";

        try {
            final PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // A null or empty versionName and a package that cannot be found both end up as "N/A",
            // so a hit never carries an empty app version.
            appVersion = packageInfo.versionName;
            if (appVersion == null || appVersion.equals("")) {
                appVersion = "N/A";
            }
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "N/A";
        }

        // Fills the orientation cache at construction time, so the update and flip methods never
        // see null and sendHit reuses this value.
        orientation = getOrientation();
    }

    /**
     * Only the first call creates the tracker; the context passed in later calls is ignored.
     */
    static AnalyticsTracker getZentaniaInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AnalyticsTracker(context, true);
            }
        }

        return instance;
    }

    void sendEvent(String category, String action) {
        sendEventWithLabel(category, action, null);
    }

    void sendEventFlagged(String category, String action, boolean isFirst) {
        sendEventAndFirst(category, action, null, isFirst);
    }

    /**
     * The normal event is always queued first; when withFirst is true, a one-time "First" event is
     * queued as well.
     */
    void sendEventAndFirst(String category, String action, String label, boolean withFirst) {
        sendEventWithLabel(category, action, label);

        if (withFirst) {
            sendFirstOnce(action, label);
        }
    }

    void sendEventWithLabel(String category, String action, String label) {
        HitData hit = new HitData();
        hit.type = HitParams.HitType.EVENT;
        hit.category = category;
        hit.action = action;
        hit.label = label;

        sendHit(hit);
    }

    /**
     * For action "Bubble Click" the key and action are both "First Bubble Click". The event is
     * sent under category "First" and reuses the caller's label.
     */
    private void sendFirstOnce(String action, String label) {
        String firstAction = Labels.CategoryLabels.FIRST + " " + action;

        if (!store.getFlag(firstAction, false)) {
            sendEventWithLabel(Labels.CategoryLabels.FIRST, firstAction, label);
            // The flag is set once the hit is queued, not once it is delivered, and save() is
            // called right away so the flag is kept in the store.
            store.setFlag(firstAction, true);
            store.save();
        }
    }

    void sendScreenView(String screenName) {
        HitData hit = new HitData();
        hit.type = HitParams.HitType.APPVIEW;
        hit.screenName = screenName;

        sendHit(hit);
    }

    /**
     * The dispatcher sends exception hits at once instead of waiting for its delayed flush.
     */
    void sendException(Throwable throwable, boolean isFatal) {
        HitData hit = new HitData();
        hit.type = HitParams.HitType.EXCEPTION;
        hit.exceptionDescription = CommonUtils.describeThrowable(throwable);
        hit.fatal = isFatal;

        sendHit(hit);
    }

    /**
     * Each run posts itself again with the same interval and reads the current postToken, so it
     * repeats every intervalMillis of uptime until the posts for that token are removed.
     */
    private void scheduleDispatch(final int intervalMillis) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                new HitData();
                scheduleDispatch(intervalMillis);
            }
        }, postToken, SystemClock.uptimeMillis() + intervalMillis);
    }

    /**
     * The wall-clock timestamp set here is what the dispatcher later subtracts to report how long
     * the hit sat in the queue.
     */
    private void sendHit(HitData hit) {
        hit.appName = appName;
        hit.timestamp = System.currentTimeMillis();
        hit.orientation = getOrientation();
        hit.appVersion = appVersion;
        hit.sdkVersion = ZentaniaSDKInfo.ZENTANIA_SDK_VERSION;

        dispatcher.enqueue(hit);
    }

    void rescheduleDispatch(int intervalMillis) {
        // The old chain is removed before the token is replaced; otherwise its posts would keep
        // running alongside the new chain.
        cancelDispatch();
        postToken = new Object();
        scheduleDispatch(intervalMillis);
    }

    void cancelDispatch() {
        if (postToken != null) {
            handler.removeAllPostsFromQueue(postToken);
        }
    }

    /**
     * The display is queried only while the cache is null; every later call returns the cached
     * value, even after the device rotates, unless the update or flip methods change it.
     */
    private String getOrientation() {
        if (orientation == null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width, height;

            // API 13 and later fill a Point through getSize; older levels fall back to the width
            // and height getters.
            if (Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            } else {
                width = display.getWidth();
                height = display.getHeight();
            }

            String sizeOrientation;

            // A square screen counts as portrait; for example, 1080 wide by 1920 high gives
            // Portrait.
            if (height >= width) {
                sizeOrientation = PORTRAIT;
            } else {
                sizeOrientation = LANDSCAPE;
            }

            // When the configuration's orientation value equals 90 or 270, the size-based answer
            // is swapped; any other value keeps it.
            int rotation = context.getResources().getConfiguration().orientation;
            boolean isRotated = rotation == 90 || rotation == 270;

            synchronized (LOCK) {
                if (isRotated) {
                    if (sizeOrientation.equals(PORTRAIT)) {
                        orientation = LANDSCAPE;
                    } else {
                        orientation = PORTRAIT;
                    }
                } else if (sizeOrientation.equals(PORTRAIT)) {
                    orientation = PORTRAIT;
                } else {
                    orientation = LANDSCAPE;
                }
            }
        }

        return orientation;
    }

    /**
     * Sets the cache from the given size, with a square again counted as portrait; for example,
     * w=1920, h=1080 turns a cached Portrait into Landscape.
     */
    void updateOrientationBySize(int w, int h) {
        synchronized (LOCK) {
            if (h >= w) {
                if (orientation.equals(LANDSCAPE)) {
                    orientation = PORTRAIT;
                }
            } else {
                if (orientation.equals(PORTRAIT)) {
                    orientation = LANDSCAPE;
                }
            }
        }
    }

    /**
     * true always leaves Portrait and false always leaves Landscape, whatever the cached value was
     * before.
     */
    void flipOrientation(boolean isFlipped) {
        synchronized (LOCK) {
            if (isFlipped) {
                if (orientation.equals(LANDSCAPE)) {
                    orientation = PORTRAIT;
                }
            } else {
                if (orientation.equals(PORTRAIT)) {
                    orientation = LANDSCAPE;
                }
            }
        }
    }

    /**
     * The dispatcher reads the id when each hit is sent, so hits already queued but not yet sent
     * also go out under the new id.
     */
    public void setTrackerId(String id) {
        dispatcher.setTrackingId(id);
    }

    /**
     * x is used as a vertical fraction, with 0 at the top and 1 at the bottom, and edge -1 means
     * left and 1 means right. For example, x=0.5 and edge=1 give "Middle Right", x=1 and edge=-1
     * give "Bottom Corner Left", and x=1.2 with edge=0 gives "Unknown Height Unknown Side".
     */
    static String describePosition(float x, int edge) {
        String upDown = null;

        if (x == 1) {
            upDown = "Bottom Corner ";
        } else if (x < 1 && x >= 0.66) {
            upDown = "Bottom ";
        } else if (x < 0.66 && x >= 0.33) {
            upDown = "Middle ";
        } else if (x < 0.33 && x > 0) {
            upDown = "Upper ";
        } else if (x == 0) {
            upDown = "Upper Corner ";
        } else {
            upDown = "Unknown Height ";
        }

        switch (edge) {
            case -1:
                return upDown + "Left";
            case 1:
                return upDown + "Right";
            default:
                return upDown + "Unknown Side";
        }
    }

    /**
     * These are label texts for UI elements; the private constructor keeps the holder class from
     * being instantiated.
     */
    class UiElementLabels {
        static final String SIDE_TAB = "Side Tab";
        static final String SIDE_BAR = "Side Bar";
        static final String SEARCH_SCREEN = "Search Screen";
        static final String SETTINGS_SCREEN = "Settings Screen";
        static final String MINI_APP = "Mini App";
        static final String EXIT_ALL_MINI_APPS_REMOVED = "Exit - All Mini apps removed from UI";
        static final String STATIC_IMAGE_AD = "Static Image Ad";
        static final String REWARDED_VIDEO = "Rewarded Video";

        private UiElementLabels() {
        }
    }

    class Labels {

        /**
         * Category names for events; sendFirstOnce uses FIRST as both the category and the action
         * prefix.
         */
        class CategoryLabels {
            static final String USER = "User";
            static final String DEVELOPER = "Developer";
            static final String ZENTANIA = "Zentania";
            static final String SEARCH = "Search";
            static final String SETTINGS = "Settings";
            static final String FAIL = "Fail";
            static final String FIRST = "First";
            static final String ADS = "Ads";

            private CategoryLabels() {
            }
        }

        /**
         * Action names for events. Some constants share the same text, so events that use them
         * cannot be told apart by action.
         */
        class ActionLabels {

            static final String TOGGLE_PREVENT_TEXT_BALLOON = "Toggle prevent text balloon";
            static final String CHANGE_BUBBLE_SIZE = "Change bubble size";
            static final String ZENTANIA_VERSION_CLICK = "Zentania Version Click";
            static final String SIDETAB_CLICK_FAILSAFE = "Sidetab Click Failsafe";
            static final String CLOSE_SIDEBAR_FAILSAFE = "Close Sidebar Failsafe";
            static final String APP_AGENT_RESTART_FAILSAFE = "App Agent Restart Failsafe";
            static final String UI_AGENT_CRASH_RESTART_FAILSAFE = "UI Agent Crash Restart Failsafe";
            static final String UI_AGENT_KEEPS_RESTARTING = "UI Agent Keeps Restarting";
            static final String USER_RESTARTED_APP_AGENT = "User Restarted App Agent With Mini Apps";
            static final String AD_LOADED = "Ad Loaded";
            static final String AD_FAILED = "Ad Failed";
            static final String AD_VIDEO_FAILED = "Ad Video Failed";
            static final String AD_SHOWN = "Ad Shown";
            static final String AD_BUBBLE_CLICKED = "Ad Bubble Clicked";
            static final String AD_CTA_CLICKED = "Ad CTA Clicked";

            static final String SIDETAB_MOVE = "Sidetab Move";
            static final String SIDETAB_LONG_PRESS = "Sidetab Long Press";
            static final String BUBBLE_CLICK = "Bubble Click";
            static final String SIDEBAR_OPEN = "Sidebar Open";
            static final String SIDEBAR_CLOSE = "Sidebar Close";

            static final String SIDEBAR_MENU_OPEN = "Sidebar Menu Open";
            static final String SIDEBAR_MENU_CLOSE = "Sidebar Menu Close";
            static final String REMOVE_MINI_APP = "Remove MiniApp";
            static final String NAVIGATE_TO_MINI_APP = "Navigate To MiniApp";
            static final String NAVIGATE_TO_SEARCH_SCREEN = "Navigate To Search Screen";
            static final String NAVIGATE_TO_SETTINGS_SCREEN = "Navigate To Settings Screen";
            static final String NAVIGATE_BACK = "Navigate Back";

            static final String UI_SERVICE_START = "UI Service Start";
            static final String SYSTEM_SIDEBAR_CLOSE = "System Sidebar Close";

            static final String HEARTBEAT = "Heartbeat";
            static final String APP_AGENT_HEARTBEAT = "App Agent Heartbeat";
            static final String ADD_MINI_APP = "Add MiniApp";
            /**
             * Holds the same text as REMOVE_MINI_APP, and SIDEBAR_OPEN_ALT matches SIDEBAR_OPEN.
             */
            static final String REMOVE_MINI_APP_ALT = "Remove MiniApp";
            static final String REMOVE_ALL_MINI_APPS = "Remove All MiniApps";
            static final String SIDEBAR_OPEN_ALT = "Sidebar Open";

            static final String SEARCH = "Search";
            static final String SEARCH_EXTERNAL_NAVIGATE = "Search External Navigate";
            static final String SEARCH_INTERNAL_NAVIGATE = "Search Internal Navigate";

            static final String CLEAR_SEARCH_TEXT_BOX = "Clear Search Text Box";
            static final String EDIT_SEARCH_TEXT_BOX = "Edit Search Text Box";
            static final String TOGGLE_FULL_SCREEN = "Toggle full screen";

            private ActionLabels() {
            }
        }

        private Labels() {
        }
    }
}
