package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;

import com.zentania.newsflash.common.datasets.ProviderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    private static List<String> alarmActions(MainApplication app) {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        Collections.sort(actions);
        return actions;
    }

    @Test
    public void startArmsTheAlarmsMakesTheChannelAndKeepsTheVersions() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Api api = Api.getInstance(ApplicationContext.get(app));

        // without custom providers there is nothing to poll
        assertEquals(List.of("com.zentania.celebs.prs1", "com.zentania.newsflash.common.evt6"), alarmActions(app));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("Newsflash"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof NewsflashExceptionHandler);
        assertTrue(api.getShowWhatsNew());
        assertTrue(api.getLastArticlesSeenTime() > 0);

        // the next start, with a custom provider, polls it too
        ProviderData feed = new ProviderData();
        feed.id = "feed1";
        feed.rssUrl = "http://feeds.example.com/tech.xml";
        api.addCustomProvider(feed);
        app.onCreate();
        assertEquals(List.of("com.zentania.celebs.evt1", "com.zentania.celebs.prs1", "com.zentania.newsflash.common.evt6"), alarmActions(app));
    }
}
