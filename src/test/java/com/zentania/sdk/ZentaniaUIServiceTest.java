package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Binds the UI service and sends it what MiniAppManager sends, with the overlay permission granted.
 * The sdk package is instrumented so that its tweens run on Robolectric's clock, and the animation
 * frames come one vsync at a time as the tests move that clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.zentania.sdk")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZentaniaUIServiceTest {
    private final ArrayList<Message> replies = new ArrayList<>();
    private ZentaniaUIService service;
    private Messenger toService;
    private Messenger replyTo;

    static class MiniAppActivity extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.newProcess();
        bind();
    }

    private void bind() {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowChoreographer.setPaused(true);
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
        post(what, data);
        settle();
    }

    // Hands the message to the service and lets it handle it, and nothing after it.
    private void post(int what, Bundle data) throws Exception {
        Message message = Message.obtain(null, what);
        data.putString("com.zentania.sdk.p4", "com.example.app");
        message.setData(data);
        message.replyTo = replyTo;
        toService.send(message);
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    // Lets two seconds pass, one animation frame at a time.
    private void settle() {
        settle(2000);
    }

    private void settle(int millis) {
        for (int time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void touch(View view, int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        ((View.OnTouchListener) view).onTouch(view, event);
        event.recycle();
    }

    // A press and release on the bubble's touch window, at its centre.
    private void tap(DragOverlayView window) {
        press(window);
        touch(window, MotionEvent.ACTION_UP, window.getLayoutParams().width / 2f, window.getLayoutParams().height / 2f, 1000, 1050);
        settle();
    }

    // A finger put down on the bubble's touch window, at its centre, at time 1000.
    private void press(DragOverlayView window) {
        float x = window.getLayoutParams().width / 2f, y = window.getLayoutParams().height / 2f;
        touch(window, MotionEvent.ACTION_DOWN, x, y, 1000, 1000);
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

    @Test
    public void showsTheNotificationTextInABalloon() throws Exception {
        send(1, AnalyticsEvent.toBundle(miniApp(42, 0)));
        AnalyticsEvent update = miniApp(42, 1);
        update.miniApp.notificationText = "New story";
        update.pendingUpdate = true;
        post(5, AnalyticsEvent.toBundle(update));

        SpeechBubble balloon = (SpeechBubble) field(overlay(), "hintView");
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals("New story", field(balloon, "text"));
        settle(8000);
        assertEquals(View.INVISIBLE, balloon.getVisibility());
    }

    // A mini app that the app adds; its MiniAppManager gets the UI service's replies.
    private MiniAppManager manager;

    private long addMiniApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.declareMiniAppActivity(app, MiniAppActivity.class);
        // A pop-out mini app (kind 1), which the user may dismiss.
        ZentaniaMiniApp miniApp = new ZentaniaMiniApp(app, new Intent(app, MiniAppActivity.class), 1)
                .setIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        long appId = Zentania.getInstance(app).addMiniApp(miniApp);
        // The keep-alive service the manager starts hands it the window manager it launches with.
        Robolectric.buildService(ZentaniaAppService.class).create();
        manager = MiniAppManager.getInstance(app);
        replyTo = (Messenger) field(manager, "replyMessenger");
        @SuppressWarnings("unchecked")
        Hashtable<Long, AnalyticsEvent> records = (Hashtable<Long, AnalyticsEvent>) field(manager, "miniApps");
        send(1, AnalyticsEvent.toBundle(records.get(appId)));
        return appId;
    }

    @Test
    public void aTapOnTheBubbleStartsTheMiniApp() throws Exception {
        long appId = addMiniApp();

        tap(dragOverlay());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MiniAppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(appId, started.getLongExtra("com.zentania.sdk.p1", 0));
    }

    @Test
    public void aDraggedBubbleDocksAtTheNearerEdgeAndShowsThereAgain() throws Exception {
        send(1, AnalyticsEvent.toBundle(miniApp(42, 0)));
        DragOverlayView window = dragOverlay();
        press(window);
        touch(window, MotionEvent.ACTION_MOVE, 100, 400, 1000, 1100);
        touch(window, MotionEvent.ACTION_MOVE, 100, 400, 1000, 1500);
        touch(window, MotionEvent.ACTION_UP, 100, 400, 1000, 1600);
        settle();

        assertEquals(0, chatHead().getX());
        assertEquals(400, chatHead().getY());
        PrefStore prefs = new PrefStore("uprf", service);
        assertEquals(DragOverlayView.DIRECTION_BACKWARD, prefs.getInt("uiprf4", 0));
        float ratio = prefs.getFloat("uiprf3", 0);
        assertEquals(400f / chatHead().screenHeight, ratio, 0.001f);

        service.onDestroy();
        bind();
        send(1, AnalyticsEvent.toBundle(miniApp(42, 0)));
        settle(3000);
        assertEquals(0, chatHead().getX());
        assertEquals(400, chatHead().getY());
    }

    @Test
    public void aDragRaisesTheCloseTargetAndABubbleDroppedAtTheEdgeShowsInItsWindowAgain() throws Exception {
        send(1, AnalyticsEvent.toBundle(miniApp(42, 0)));
        DragOverlayView window = dragOverlay();
        press(window);
        touch(window, MotionEvent.ACTION_MOVE, 0, 400, 1000, 1100);
        settle(800);
        CloseTargetView target = (CloseTargetView) field(field(overlay(), "bubble"), "closeTarget");
        assertEquals((int) (target.screenHeight * 0.85f - target.getHeight() / 2), target.getY());

        touch(window, MotionEvent.ACTION_MOVE, 0, 400, 1000, 1800);
        touch(window, MotionEvent.ACTION_UP, 0, 400, 1000, 1900);
        settle();
        assertEquals(false, window.isOverlayShown());
        assertEquals(View.INVISIBLE, chatHead().getVisibility());
    }

    @Test
    public void aBubbleDroppedOnTheCloseTargetRemovesTheMiniApp() throws Exception {
        long appId = addMiniApp();
        DragOverlayView window = dragOverlay();
        press(window);
        touch(window, MotionEvent.ACTION_MOVE, 100, 400, 1000, 1100);
        settle(1000);
        android.graphics.Point target = chatHead().anchorPoint;
        touch(window, MotionEvent.ACTION_MOVE, target.x, target.y, 1000, 2100);
        touch(window, MotionEvent.ACTION_UP, target.x, target.y, 1000, 2600);
        settle();

        Intent removed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.zentania.sdk.USER_REMOVED_MINI_APP", removed.getAction());
        assertEquals(appId, removed.getLongExtra("com.zentania.sdk.APP_ID", 0));
        assertEquals(null, manager.getMiniApp(appId));
    }

    @Test
    public void theSidebarListsTheMiniAppsAndItsFooterStoresTheSettings() throws Exception {
        send(1, AnalyticsEvent.toBundle(miniApp(42, 3)));
        AnalyticsEvent dated = miniApp(43, 5);
        dated.createdAt = new java.util.Date();
        send(1, AnalyticsEvent.toBundle(dated));
        tap(dragOverlay());

        Object sidebar = overlay().getSidebar();
        android.widget.LinearLayout items = (android.widget.LinearLayout) field(sidebar, "navMenuLayout");
        assertEquals(2, items.getChildCount());
        assertEquals("3", field(items.getChildAt(0), "text"));
        assertEquals("5", field(items.getChildAt(1), "text"));
        assertTrue((boolean) field(items.getChildAt(1), "badgeVisible"));
        assertEquals(2, replies.get(0).what);
        assertEquals(43, replies.get(0).getData().getLong("com.zentania.sdk.p1"));

        View menuButton = (View) field(sidebar, "btnMenu");
        menuButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle();
        ((android.view.ViewGroup) field(sidebar, "altMenuLayout")).getChildAt(0).performClick();
        settle();
        FooterView footer = (FooterView) field(sidebar, "footerView");
        ((SettingsLayout) field(footer, "settingsLayout")).findViewByName("rowBubbleSize").performClick();
        ((View) field(footer, "hideBalloonSwitch")).performClick();
        View hideButton = ((View) field(sidebar, "sidebarRoot")).findViewById(ViewIdRegistry.getViewId("zentania_btnHideSidebar"));
        hideButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle();

        SettingsStore settings = SettingsStore.from(service);
        assertEquals(20, settings.getBubbleSize());
        assertTrue(settings.isHideBalloon());
    }

    @Test
    public void withoutTheOverlayPermissionNothingIsDrawn() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        send(1, AnalyticsEvent.toBundle(miniApp(42, 3)));
        assertEquals(null, overlay());
    }

    @Test
    public void balloonsTheUserHidAndRemovedMiniAppsStayOffTheScreen() throws Exception {
        SettingsStore.from(service).setHideBalloon(true);
        send(1, AnalyticsEvent.toBundle(miniApp(42, 0)));
        AnalyticsEvent update = miniApp(42, 0);
        update.miniApp.notificationText = "New story";
        update.pendingUpdate = true;
        post(5, AnalyticsEvent.toBundle(update));
        assertEquals(View.INVISIBLE, ((SpeechBubble) field(overlay(), "hintView")).getVisibility());

        Bundle remove = new Bundle();
        remove.putLong("com.zentania.sdk.p1", 42);
        send(3, remove);
        assertEquals(false, dragOverlay().isShowRequested());
    }
}
