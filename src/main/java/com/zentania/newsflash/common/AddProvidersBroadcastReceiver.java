/*
 * Handles notification action broadcasts that add news channels. Depending on the action, it
 * merges the install referrer's providers or the stored recommended provider into the custom
 * provider list saved through Api. It then confirms with a toast, either refreshes an open
 * provider picker or opens Settings on the channel list, and clears the offer notification. The
 * evt7 action only dismisses that notification. Each adding branch does nothing when its source
 * (referrer data or recommended provider) is null.
 */
package com.zentania.newsflash.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zentania.celebs.R;
import com.zentania.newsflash.MainScreen;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;
import com.zentania.newsflash.common.dialogs.ProviderSelection;

import java.util.ArrayList;

public class AddProvidersBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // Referrer providers go first and existing custom providers follow them; unlike the evt8
        // branch, no id check is made before merging.
        if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt4")) {
            Api api = Api.getInstance(ApplicationContext.get(context));
            ReferrerData referrerData = api.getReferrerData();
            if (referrerData != null) {
                FirebaseUtils.updateFirebaseReferrerData(ApplicationContext.get(context));
                ArrayList<ProviderData> providers = new ArrayList<>();
                providers.addAll(referrerData.getProviders(ApplicationContext.get(context)));
                // getCustomProviders returns a map whose values are appended here, so the whole
                // list is rebuilt and handed back in one setCustomProviders call.
                providers.addAll(api.getCustomProviders()
                        .values());
                api.setCustomProviders(providers);
                refreshProviders(context, referrerData.name);
                deleteNotification(context);
                closeNotificationDrawer(context);
            }
        } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt6")) {
            Api api = Api.getInstance(ApplicationContext.get(context));
            ProviderData recommendedProvider = api.getRecommendedProvider();
            if (recommendedProvider != null) {
                ArrayList<ProviderData> providers = new ArrayList<>();
                providers.addAll(api.getCustomProviders()
                        .values());
                // The recommended provider is appended after the existing ones and then cleared in
                // Api, so the same offer cannot be added again.
                providers.add(recommendedProvider);
                api.setCustomProviders(providers);
                refreshProviders(context, recommendedProvider.getProviderName());
                api.setRecommendedProvider(null);
                deleteNotification(context);
                closeNotificationDrawer(context);
                // The acceptance is reported twice: to Google Analytics, with the type as label
                // and the RSS URL as custom dimension 2 through sendEventInfo, and to Answers as a
                // custom event.
                Analytics.getInstance(ApplicationContext.get(context))
                        .sendEventInfo("User",
                                "Accepted Provider Offer",
                                "Type: " + String.valueOf(recommendedProvider.type),
                                recommendedProvider.rssUrl);
                Answers.getInstance()
                        .logCustom(new CustomEvent("User Accepted Offer")
                                .putCustomAttribute("Type", recommendedProvider.type)
                                .putCustomAttribute("Name", recommendedProvider.getProviderName())
                                .putCustomAttribute("Id", recommendedProvider.rssUrl));
            }
        } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt8")) {
            Api api = Api.getInstance(ApplicationContext.get(context));
            ReferrerData referrerData = api.getReferrerData();
            if (referrerData != null) {
                ArrayList<ProviderData> providers = new ArrayList<>();
                for (ProviderData providerData : referrerData.getProviders(ApplicationContext.get(context))) {
                    // Skips referrer providers whose id is already a key of the custom provider
                    // map. For example, with referrer ids {a, b} and stored {b}, only a is added,
                    // in front of the stored b.
                    if (!api.getCustomProviders().containsKey(providerData.id)) {
                        providers.add(providerData);
                    }
                }
                providers.addAll(api.getCustomProviders().values());
                api.setCustomProviders(providers);
                refreshProviders(context, referrerData.name);
                deleteNotification(context);
                closeNotificationDrawer(context);
            }
        } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt7")) {
            deleteNotification(context);
        }
    }

    private void deleteNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the offer notification posted under this fixed id once the offer has been
        // handled.
        notificationManager.cancel(415893);
    }

    private void closeNotificationDrawer(Context context) {
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the toast and the
        // Settings screen are not hidden behind it.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private void refreshProviders(Context context, String name) {
        Toast.makeText(context, context.getString(R.string.channel_added_successfully, name), Toast.LENGTH_SHORT)
                .show();
        // When the provider selection dialog is open over MainScreen or Settings, its list is
        // refreshed in place by a broadcast limited to this package. Otherwise Settings is brought
        // to front, or started in a new task because a receiver context has no activity, with
        // extras asking for the providers and add-channels view.
        if ((MainScreen.isShown() || Settings.isShown()) && ProviderSelection.isShown()) {
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction("com.zentania.celebs.evt5");
            context.sendBroadcast(intent);
        } else {
            if (MainScreen.isShown()) {
                // Turns off MainScreen's exit bubble before Settings is opened over it.
                MainScreen.setShouldDisplayBubbleOnExit(false);
            }
            Intent settingsIntent = new Intent(context, Settings.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsIntent.putExtra("providers", true);
            settingsIntent.putExtra("addChannels", true);
            context.startActivity(settingsIntent);
        }
    }

}
