package com.zentania.newsflash.common;

import static com.zentania.newsflash.common.AppTestUtil.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.fb.FBUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderOffersTest {

    private static void runOffers(Application app) {
        new CommonBroadcastReceiver().onReceive(app, new Intent("com.zentania.newsflash.common.evt6"));
        AppTestUtil.runStartedService(OfferProvidersService.class);
    }

    @Test
    public void aNewlyLikedPageIsOfferedAndTheOfferCanBeDeclinedOrAccepted() {
        Robolectric.setupContentProvider(PicassoProvider.class); // as the host starts the app's providers
        SocialAccounts.signIn(true, false);
        Application app = RuntimeEnvironment.getApplication();
        final Api api = Api.getInstance(ApplicationContext.get(app));
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        api.setLastFacebookLikeTime(1730419200000L); // 2024-11-01, before the last like

        runOffers(app);
        // Picasso hands on the loaded picture in batches, after a short delay; it holds its target
        // weakly, so a collection meanwhile must not lose the offer
        until(() -> {
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(notifications).getNotification(415893) != null;
        });
        ProviderData offered = api.getRecommendedProvider();
        String id = FBUtils.getInstance().getProviderId("1001", 1);
        assertEquals(id, offered.id);
        assertEquals("Tel Aviv Music Scene", offered.getProviderName());
        assertEquals("https://scontent.xx.fbcdn.net/v/1001_200x200.jpg", offered.image);

        // The notification's own actions: decline (evt7) only dismisses it, accept (evt6) adds the page
        Notification offer = shadowOf(notifications).getNotification(415893);
        new AddProvidersBroadcastReceiver().onReceive(app, shadowOf(offer.actions[1].actionIntent).getSavedIntent());
        assertNull(shadowOf(notifications).getNotification(415893));
        assertTrue(api.getCustomProviders().isEmpty());
        new AddProvidersBroadcastReceiver().onReceive(app, shadowOf(offer.contentIntent).getSavedIntent());
        assertEquals(1, api.getCustomProvider(id).subType);
        assertNull(api.getRecommendedProvider());
    }

    @Test
    public void aFollowedUserWhoIsAlreadyAChannelIsNotOffered() {
        SocialAccounts.signIn(false, true);
        Application app = RuntimeEnvironment.getApplication();
        final Api api = Api.getInstance(ApplicationContext.get(app));
        api.setLastTwitterUserFollowed(new ArrayList<>(Arrays.asList("2002")));
        api.setCustomProviders(Arrays.asList(TwitterProvidersTest.twitterUser("2001", "Dana Levi")));

        runOffers(app);
        until(() -> api.getLastTwitterUsersFollowed().size() == 2);
        assertNull(api.getRecommendedProvider());
    }

    @Test
    public void withNoAccountTheCheckStopsAtOnce() {
        SocialAccounts.signIn(false, false);
        OfferProvidersService service = Robolectric.buildService(OfferProvidersService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // its foreground notice goes on the app's channel
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannel(notice.getChannelId()));
    }
}
