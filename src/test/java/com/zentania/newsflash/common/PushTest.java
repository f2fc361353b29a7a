package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.zentania.newsflash.common.datasets.Article;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String ARTICLE = "{\"id\": \"walla_3001\", \"date\": 1733823000000, \"title\": \"Summer tour announced\","
            + " \"link\": \"http://rss.walla.co.il/item/3001\", \"provider\": {\"id\": \"walla\", \"name\": \"Walla!\"}}";

    private Application app;
    private Api api;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        api = Api.getInstance(ApplicationContext.get(app));
        api.setShouldUseZentania(false);
        api.setIsProviderEnabled("walla", true);
    }

    @Test
    public void aPushedArticleIsStoredAndNotified() {
        FirebaseMessagingServiceExt service = Robolectric.buildService(FirebaseMessagingServiceExt.class).create().get();
        service.onMessageReceived(new RemoteMessage(Map.of("payload", "{\"version\": 1, \"latest\": " + ARTICLE + "}")));

        assertEquals(1, api.getAllArticles().size());
        Article article = api.getAllArticles().get(0);
        assertEquals("Summer tour announced", article.title);
        assertEquals("walla", article.channel);
        assertEquals(1, alerts());

        service.onMessageReceived(new RemoteMessage(Map.of("payload", "{\"type\": \"upgrade\", \"data\": {\"version\": \"2.1\"}}")));
        assertEquals("2.1", api.getUpdateDialogVersion());
    }

    @Test
    public void aParsePushTakesTheSamePath() {
        Intent push = new Intent("com.parse.push.intent.RECEIVE");
        push.putExtra("com.parse.Data", "{\"payload\": \"" + ("{\"version\": 1, \"latest\": " + ARTICLE + "}").replace("\"", "\\\"") + "\"}");
        new PushReceiver().onReceive(app, push);
        // the alert stays when the service that posted it is gone
        AppTestUtil.runStartedService(PushHandlerService.class).destroy();
        assertEquals(1, alerts());

        assertEquals(1, api.getAllArticles().size());
        assertEquals("http://rss.walla.co.il/item/3001", api.getAllArticles().get(0).link);
    }

    private long alerts() {
        return org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().stream().filter(n -> "Summer tour announced".equals(
                        String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))).count();
    }
}
