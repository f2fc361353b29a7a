package com.zentania.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Bound service in the ":UIService" process that draws the mini apps' bubbles for every app with
 * the SDK. The apps bind to the one in the newest SDK package (getServiceOwner) and send it their
 * mini apps over a Messenger; it hosts the OverlayController and replies 2 to launch a mini app, 3
 * when the user removed one and 4 when one was closed.
 */
public class ZentaniaUIService extends Service implements OverlayController.SidebarCallback,
        OverlayController.BackHandler, OverlayController.SidebarEvents, OverlayController.ItemSelectListener,
        OverlayController.ItemActivateListener, OverlayController.DrawerListener {
    private static final String PREFS_NAME = "zuis";
    private static final String PREF_ENABLED = "enabled";

    private final Messenger messenger = new Messenger(new MessageHandler());
    private final LinkedHashMap<Long, AnalyticsEvent> apps = new LinkedHashMap<>();
    private final LinkedHashMap<String, Messenger> senders = new LinkedHashMap<>();
    private OverlayController overlay;
    private AnalyticsEvent current;
    private boolean sidebarOpen;
    private long sessionId;
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (overlay == null) {
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                overlay.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                overlay.onScreenOff();
            } else {
                overlay.onWindowResume();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (overlay != null) {
            overlay.checkOrientation();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        if (overlay != null) {
            overlay.destroy();
            overlay = null;
        }
        super.onDestroy();
    }

    /**
     * The overlay is made on the first mini app to show, once the app may draw over other apps.
     */
    private OverlayController getOverlay() {
        if (overlay == null && CommonUtils.canDrawOverlays(this)) {
            overlay = new OverlayController(this, this);
            overlay.setBackHandler(this);
            overlay.setSidebarEvents(this);
            overlay.setItemSelectListener(this);
            overlay.setItemActivateListener(this);
            overlay.getSidebar().setDrawerListener(this);
        }
        return overlay;
    }

    private void show(AnalyticsEvent event, String packageName) {
        if (getOverlay() == null) {
            return;
        }
        event.miniApp.packageName = packageName;
        OverlayController.SidebarPanel sidebar = overlay.getSidebar();
        if (sidebar.containsItem(event.appId)) {
            sidebar.updateItem(event, true, true);
        } else {
            sidebar.addItem(event);
        }
        apps.put(event.appId, event);
        select(event);
        SettingsStore settings = SettingsStore.from(this);
        overlay.setBubbleSize(settings.getBubbleSize() > 0 ? settings.getBubbleSize() : event.miniApp.getBubbleSize());
        overlay.setBubbleAlpha(event.miniApp.getIconOpacity());
        overlay.setDockingEnabled(event.miniApp.userDismissible);
        // A notified change brings its notification text up in the balloon, unless the user hid them.
        CharSequence text = event.miniApp.notificationText;
        if (event.pendingUpdate && !TextUtils.isEmpty(text) && !settings.isHideBalloon()) {
            overlay.showMessage(text.toString());
        } else {
            overlay.showBubble();
        }
    }

    private void select(AnalyticsEvent event) {
        current = event;
        overlay.getSidebar().setCurrentItemInfo(event);
        overlay.applyBubbleInfo(event);
        if (event.miniApp.notificationBadgeNumber > 0) {
            overlay.setBubbleBadge(event.miniApp.notificationBadgeNumber, false);
        } else {
            overlay.clearBubbleBadge();
        }
    }

    private void remove(long appId) {
        AnalyticsEvent event = apps.remove(appId);
        if (event == null) {
            return;
        }
        overlay.getSidebar().removeItem(appId, false);
        if (event == current) {
            ArrayList<AnalyticsEvent> rest = new ArrayList<>(apps.values());
            if (rest.isEmpty()) {
                current = null;
                close(false);
                overlay.hideBubble(true);
            } else {
                select(rest.get(rest.size() - 1));
            }
        }
    }

    // The mini apps of a package that are not in its list (all of them, without a list) are removed.
    private void removePackage(String packageName, long[] keep) {
        long[] kept = keep != null ? keep.clone() : new long[0];
        Arrays.sort(kept);
        for (AnalyticsEvent event : new ArrayList<>(apps.values())) {
            if (TextUtils.equals(packageName, event.miniApp.packageName) && Arrays.binarySearch(kept, event.appId) < 0) {
                remove(event.appId);
            }
        }
    }

    private void open() {
        if (current == null) {
            return;
        }
        sidebarOpen = true;
        overlay.onSidebarOpened();
        sessionId++;
        reply(2, current);
    }

    private void close(boolean notify) {
        if (!sidebarOpen) {
            return;
        }
        sidebarOpen = false;
        overlay.getSidebar().closeMenu(false);
        overlay.getSidebar().hideFooterView();
        overlay.onSidebarClosed(true);
        if (notify && current != null) {
            reply(4, current);
        }
    }

    private void reply(int what, AnalyticsEvent event) {
        Messenger sender = senders.get(event.miniApp.packageName);
        if (sender == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putLong(SdkConstants.ExtraKeys.EXTRA_P1, event.appId);
        data.putLong(SdkConstants.ExtraKeys.EXTRA_P26, sessionId);
        message.setData(data);
        try {
            sender.send(message);
        } catch (RemoteException e) {
            CrashReporter.reportException(this, e);
        }
    }

    @Override
    public boolean handleBack() {
        // The bubble was dropped on the close target: the user removed the current mini app.
        AnalyticsEvent event = current;
        if (event == null || !event.miniApp.userDismissible) {
            return false;
        }
        reply(3, event);
        remove(event.appId);
        return true;
    }

    @Override
    public void onBackDismissed() {
    }

    @Override
    public void onMenuClosed() {
    }

    @Override
    public void onSystemUiChanged(boolean fullScreen) {
        onLayoutRefreshed(fullScreen);
    }

    @Override
    public void onBubbleDocked() {
    }

    @Override
    public void onLayoutRefreshed(boolean fullScreen) {
        // Over a full-screen app the bubble stays only when the user asked for it in the settings.
        if (current != null && !sidebarOpen) {
            if (fullScreen && !SettingsStore.from(this).isFullScreenEnabled()) {
                overlay.hideBubble(false);
            } else {
                overlay.setBubbleVisible(true);
            }
        }
    }

    @Override
    public void onBubbleTapped() {
        open();
    }

    @Override
    public void onPortraitChanged(boolean portrait) {
    }

    @Override
    public void onOpenRequested() {
        open();
    }

    @Override
    public void onClickSource(OverlayController.ClickSource source) {
        close(true);
    }

    @Override
    public void onMenuRequested(String source) {
        overlay.getSidebar().openMenu();
    }

    @Override
    public void onCloseRequested() {
        close(true);
    }

    @Override
    public void onDismissRequested(String source) {
        overlay.getSidebar().closeMenu(true);
    }

    @Override
    public void onItemCloseRequested(long id) {
        AnalyticsEvent event = apps.get(id);
        if (event != null) {
            reply(3, event);
            remove(id);
        }
    }

    @Override
    public void onItemSelected(long id, String source) {
        AnalyticsEvent event = apps.get(id);
        if (event != null) {
            overlay.getSidebar().closeMenu(false);
            overlay.getSidebar().hideFooterView();
            select(event);
            sessionId++;
            reply(2, event);
        }
    }

    @Override
    public void onItemActivated(long id) {
        if (id == SdkConstants.SettingsFolder.SETTINGS_FOLDER_ID) {
            overlay.getSidebar().closeMenu(false);
            overlay.getSidebar().showFooterView();
        }
    }

    @Override
    public void onUrlOpened() {
        close(true);
    }

    @Override
    public void onDetached() {
        // The footer stores a new bubble size when it goes; the bubble takes it at once.
        int size = SettingsStore.from(this).getBubbleSize();
        if (current != null && size > 0) {
            overlay.setBubbleSize(size);
        }
    }

    /**
     * Answers the messages MiniAppManager sends: 1 show and 5 update a mini app, 3 and 6 take it off
     * the screen, 2 reopens it after its activity returned (or closes the panel), 101, 102 and 104
     * report its activity on screen, 103 its activity gone, 302 and 402 a package's mini apps.
     */
    private class MessageHandler extends Handler {
        MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String packageName = data.getString(SdkConstants.ExtraKeys.EXTRA_P4);
            if (msg.replyTo != null && packageName != null) {
                senders.put(packageName, msg.replyTo);
            }
            long appId = data.getLong(SdkConstants.ExtraKeys.EXTRA_P1);
            if (msg.what == 1 || msg.what == 5) {
                show(AnalyticsEvent.fromBundle(data), packageName);
            } else if (overlay == null) {
                return;
            }
            switch (msg.what) {
                case 2:
                    if (apps.containsKey(appId)) {
                        select(apps.get(appId));
                        open();
                    } else {
                        close(false);
                    }
                    break;
                case 3:
                case 6:
                    remove(appId);
                    break;
                case 101:
                case 102:
                case 104:
                    overlay.getSidebar().hideLoading(msg.what == 101);
                    break;
                case 103:
                    close(false);
                    break;
                case 302:
                    removePackage(packageName, null);
                    break;
                case 402:
                    removePackage(packageName, data.getLongArray(SdkConstants.ExtraKeys.EXTRA_P33));
                    break;
            }
        }
    }

    /**
     * Whether this package's UI service is the one to bind to. It is turned off while a newer SDK
     * package hosts the bubbles, and on again by the trb1 toggle broadcast.
     */
    static void setEnabled(Context context, boolean enabled) {
        new PrefStore(PREFS_NAME, context).put(PREF_ENABLED, enabled).commit();
    }

    static boolean isEnabled(Context context) {
        return new PrefStore(PREFS_NAME, context).getBoolean(PREF_ENABLED, true);
    }

    /**
     * The package whose UI service to bind to, or null while this package's one is turned off.
     */
    static String getServiceOwner(Context context) {
        return isEnabled(context) ? CommonUtils.findNewestZentaniaPackage(context) : null;
    }

    static String getBindAction(Context context) {
        return "com.zentania.sdk." + SdkConstants.IntentActions.ACTION_BIND_UI_SERVICE;
    }
}
