package com.zentania.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * The SDK's record of one added mini app: the mini app itself, its display state and the context
 * filter entries resolved from its filter list. toBundle carries it to the UI and context services.
 */
class AnalyticsEvent {
    long appId;
    ZentaniaMiniApp miniApp;
    boolean shown = false;
    boolean focused = false;
    /**
     * Set on a record rebuilt from a bundle, once its mini app is there to be drawn.
     */
    boolean ready = false;
    boolean pendingAdd = false;
    boolean pendingUpdate = false;
    long token;
    Date createdAt;
    Date updatedAt;
    Hashtable<Integer, Handler> handlers;
    Bitmap iconBitmap;
    ArrayList<FilterEntry> filterEntries;

    /**
     * One resolved filter target: a package, with URL patterns for the browser list types 3 and 4.
     */
    static class FilterEntry {
        int listType;
        long appId;
        String packageName;
        ArrayList<Pattern> patterns = new ArrayList<>();
    }

    static Bundle toBundle(AnalyticsEvent event) {
        Bundle data = new Bundle();
        ZentaniaMiniApp app = event.miniApp;
        data.putLong(SdkConstants.ExtraKeys.EXTRA_P1, event.appId);
        data.putInt(SdkConstants.ExtraKeys.EXTRA_P2, app.kind);
        data.putByteArray(SdkConstants.ExtraKeys.EXTRA_P3, app.icon);
        data.putInt(SdkConstants.ExtraKeys.EXTRA_P5, app.bubbleBackgroundColor);
        data.putInt(SdkConstants.ExtraKeys.EXTRA_P6, app.iconOpacity);
        data.putInt(SdkConstants.ExtraKeys.EXTRA_P7, app.bubbleSize);
        data.putCharSequence(SdkConstants.ExtraKeys.EXTRA_P8, app.contentTitle);
        data.putCharSequence(SdkConstants.ExtraKeys.EXTRA_P9, app.contentText);
        data.putCharSequence(SdkConstants.ExtraKeys.EXTRA_P10, app.notificationText);
        data.putInt(SdkConstants.ExtraKeys.EXTRA_P11, app.notificationBadgeNumber);
        data.putBoolean(SdkConstants.ExtraKeys.EXTRA_P12, app.userDismissible);
        data.putInt(SdkConstants.ExtraKeys.EXTRA_P13, app.lockScreenFlag);
        data.putLong(SdkConstants.ExtraKeys.EXTRA_P14, app.notificationSnoozeDuration);
        data.putSerializable(SdkConstants.ExtraKeys.EXTRA_P15, app.filterList);
        if (event.createdAt != null) {
            data.putLong(SdkConstants.ExtraKeys.EXTRA_P16, event.createdAt.getTime());
        }
        if (event.updatedAt != null) {
            data.putLong(SdkConstants.ExtraKeys.EXTRA_P17, event.updatedAt.getTime());
        }
        data.putBoolean(SdkConstants.ExtraKeys.EXTRA_P18, event.pendingAdd);
        data.putBoolean(SdkConstants.ExtraKeys.EXTRA_P19, event.pendingUpdate);
        return data;
    }

    static AnalyticsEvent fromBundle(Bundle data) {
        AnalyticsEvent event = new AnalyticsEvent();
        ZentaniaMiniApp app = new ZentaniaMiniApp();
        event.appId = app.appId = data.getLong(SdkConstants.ExtraKeys.EXTRA_P1);
        app.kind = data.getInt(SdkConstants.ExtraKeys.EXTRA_P2);
        app.icon = data.getByteArray(SdkConstants.ExtraKeys.EXTRA_P3);
        app.bubbleBackgroundColor = data.getInt(SdkConstants.ExtraKeys.EXTRA_P5);
        app.iconOpacity = data.getInt(SdkConstants.ExtraKeys.EXTRA_P6, -1);
        app.bubbleSize = data.getInt(SdkConstants.ExtraKeys.EXTRA_P7);
        app.contentTitle = data.getCharSequence(SdkConstants.ExtraKeys.EXTRA_P8);
        app.contentText = data.getCharSequence(SdkConstants.ExtraKeys.EXTRA_P9);
        app.notificationText = data.getCharSequence(SdkConstants.ExtraKeys.EXTRA_P10);
        app.notificationBadgeNumber = data.getInt(SdkConstants.ExtraKeys.EXTRA_P11);
        app.userDismissible = data.getBoolean(SdkConstants.ExtraKeys.EXTRA_P12, true);
        app.lockScreenFlag = data.getInt(SdkConstants.ExtraKeys.EXTRA_P13, ZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN);
        app.notificationSnoozeDuration = data.getLong(SdkConstants.ExtraKeys.EXTRA_P14);
        app.filterList = (BrowserFilter) data.getSerializable(SdkConstants.ExtraKeys.EXTRA_P15);
        if (data.containsKey(SdkConstants.ExtraKeys.EXTRA_P16)) {
            event.createdAt = new Date(data.getLong(SdkConstants.ExtraKeys.EXTRA_P16));
        }
        if (data.containsKey(SdkConstants.ExtraKeys.EXTRA_P17)) {
            event.updatedAt = new Date(data.getLong(SdkConstants.ExtraKeys.EXTRA_P17));
        }
        event.pendingAdd = data.getBoolean(SdkConstants.ExtraKeys.EXTRA_P18);
        event.pendingUpdate = data.getBoolean(SdkConstants.ExtraKeys.EXTRA_P19);
        event.miniApp = app;
        event.ready = true;
        return event;
    }
}
