package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.stubs.server.HostsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomProvidersPollingTest {

    private static int refreshBroadcasts(Application app) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.zentania.celebs.REFRESH_ALERTS".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static int articleNotifications(Application app) {
        int count = 0;
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).contains("Late three wins")) {
                count++;
            }
        }
        return count;
    }

    /** Fires the polling alarm and runs the crawl it starts. */
    private static void poll(Application app) throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm polling = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.zentania.celebs.evt1".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                polling = alarm;
            }
        }
        assertNotNull(polling);
        polling.operation.send();
        ServiceController<CustomProvidersService> service = AppTestUtil.runStartedService(CustomProvidersService.class);
        AppTestUtil.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void aCustomFeedIsPolledFilteredConvertedAndPostedOnce() throws Exception {
        HostsServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Api api = Api.getInstance(ApplicationContext.get(app));
        api.setShouldUseZentania(false);
        ProviderData feed = new ProviderData();
        feed.id = "1492";
        feed.rssUrl = "http://feeds.example.com/sport.xml";
        feed.setProviderName("Court Side");
        api.addCustomProvider(feed);
        api.startCustomProvidersPolling();

        poll(app);
        // the catalogue's link filter keeps the derby only, its title converter trims the title
        List<Article> articles = api.getAllArticles();
        assertEquals(1, articles.size());
        assertEquals("Late three wins", articles.get(0).title);
        assertEquals("http://feeds.example.com/sport/derby", articles.get(0).link);
        assertEquals(1, refreshBroadcasts(app));
        assertEquals(1, articleNotifications(app));

        // the next poll finds nothing new
        shadowOf(app).clearBroadcastIntents();
        app.getSystemService(NotificationManager.class).cancelAll();
        poll(app);
        assertEquals(1, api.getAllArticles().size());
        assertEquals(0, refreshBroadcasts(app));
        assertEquals(0, articleNotifications(app));
    }

    @Test
    public void aPollWithNoSourceStopsAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        CustomProvidersService service = Robolectric.buildService(CustomProvidersService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // its foreground notice goes on the app's channel
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notice.getChannelId()));
    }
}
