package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Binds the UI service and sends it what MiniAppManager sends, with the overlay permission granted.
 * The sdk package is instrumented so that its tweens run on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = "com.zentania.sdk")
public class ZentaniaUIServiceTest {
    private final ArrayList<Message> replies = new ArrayList<>();
    private ZentaniaUIService service;
    private Messenger toService;
    private Messenger replyTo;

    @Before
    public void bind() {
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(ZentaniaUIService.class).create().get();
        toService = new Messenger(service.onBind(new Intent(ZentaniaUIService.getBindAction(service))));
        replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
    }

    private AnalyticsEvent miniApp(long appId, int badge) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.appId = appId;
        event.miniApp = new ZentaniaMiniApp();
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        event.miniApp.setIcon(icon);
        event.miniApp.bubbleBackgroundColor = Color.GREEN;
        event.miniApp.setBubbleSize(30);
        event.miniApp.setIconOpacity(200);
        event.miniApp.notificationBadgeNumber = badge;
        event.miniApp.contentTitle = "App " + appId;
        return event;
    }

    private void send(int what, Bundle data) throws Exception {
        Message message = Message.obtain(null, what);
        data.putString("com.zentania.sdk.p4", "com.example.app");
        message.setData(data);
        message.replyTo = replyTo;
        toService.send(message);
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private OverlayController overlay() throws Exception {
        return (OverlayController) field(service, "overlay");
    }

    private ChatHeadView chatHead() throws Exception {
        return (ChatHeadView) field(field(overlay(), "bubble"), "bubble");
    }

    private DragOverlayView dragOverlay() throws Exception {
        return (DragOverlayView) field(field(overlay(), "bubble"), "dragOverlay");
    }

    @Test
    public void showsTheBubbleAndUpdatesItsBadge() throws Exception {
        send(1, AnalyticsEvent.toBundle(miniApp(42, 3)));

        ChatHeadView head = chatHead();
        OverlayManager manager = (OverlayManager) field(overlay(), "overlayManager");
        DragOverlayView window = dragOverlay();
        assertTrue(manager.layers.contains(head));
        assertNotNull(manager.getView().getParent());
        assertNotNull(window.getParent());
        assertEquals(View.VISIBLE, window.getVisibility());
        assertTrue(window.isShowRequested());
        assertEquals(255, head.getAlpha());
        assertNotNull(field(head, "avatarBitmap"));
        assertEquals(Color.GREEN, ((android.graphics.Paint) field(head, "fillPaint")).getColor());
        assertEquals(CommonUtils.convertDpToPx(30, service), (float) field(head, "radius"), 0.01f);
        assertEquals(200, field(head, "restAlpha"));
        assertTrue(head.isLabelVisible());
        assertEquals("3", field(head, "labelText"));

        send(5, AnalyticsEvent.toBundle(miniApp(42, 7)));
        assertEquals("7", field(head, "labelText"));
    }
}
