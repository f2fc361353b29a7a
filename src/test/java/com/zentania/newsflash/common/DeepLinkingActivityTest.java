package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zentania.newsflash.common.datasets.ProviderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkingActivityTest {

    @Test
    public void aCampaignLinkOffersItsChannelAndAcceptingAddsItOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Api api = Api.getInstance(ApplicationContext.get(app));
        Uri link = Uri.parse("http://deeplink.example/?rid=http%3A%2F%2Ffeeds.example.com%2Ftech.xml&t=feedly&n=Gadget%20Weekly");
        Robolectric.buildActivity(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();

        assertEquals("http://feeds.example.com/tech.xml", api.getReferrerData().referrerId);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification offer = shadowOf(notifications).getNotification(415893);
        assertEquals("Gadget Weekly", String.valueOf(offer.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // the notification's accept action
        offer.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, api.getCustomProviders().size());
        ProviderData added = api.getCustomProviders().values().iterator().next();
        assertEquals("http://feeds.example.com/tech.xml", added.rssUrl);
        assertNull(shadowOf(notifications).getNotification(415893));

        // accepting again adds nothing
        new AddProvidersBroadcastReceiver().onReceive(app, new Intent("com.zentania.newsflash.common.evt8"));
        assertEquals(1, api.getCustomProviders().size());
    }

    @Test
    public void aFacebookLinkWithoutItsPageKindAddsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Uri link = Uri.parse("http://deeplink.example/?rid=1001&t=fb&n=Music");
        Robolectric.buildActivity(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        new AddProvidersBroadcastReceiver().onReceive(app, new Intent("com.zentania.newsflash.common.evt8"));
        assertEquals(0, Api.getInstance(ApplicationContext.get(app)).getCustomProviders().size());
    }
}
