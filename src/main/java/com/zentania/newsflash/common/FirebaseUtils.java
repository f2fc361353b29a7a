package com.zentania.newsflash.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zentania.newsflash.common.datasets.ReferrerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Firebase: the push topics of the selected built-in providers, the user's record in the database,
 * and the daily check that renews the topic subscription.
 */
public class FirebaseUtils {

    /**
     * Topics are subscribed again when the last subscription is older than this.
     */
    private static final long TOPICS_RENEW_INTERVAL = 7 * 24 * 60 * 60 * 1000L;
    private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    private static final String PREF_TOPICS = "com.zentania.celebs.frbsprf1";
    private static final String PREF_TOPICS_TIME = "com.zentania.celebs.frbsprf2";

    public static void initialize(ApplicationContext context) {
        logDebug("Instance id: " + FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * The Firebase id of this installation.
     */
    public static String getUserId() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Arms alarm 17004 (com.zentania.celebs.prs1 to FirebaseReceiver) a day ahead, unless an
     * earlier one is armed.
     */
    public static void startCheckFirebaseIfNeeded(Context context) {
        ApplicationContext appContext = ApplicationContext.get(context);
        Api api = Api.getInstance(appContext);
        long time = System.currentTimeMillis() + CHECK_INTERVAL;
        int alarmId = 17004;
        if (api.shouldSetAlarm(alarmId, time)) {
            Intent intent = new Intent(appContext, FirebaseReceiver.class);
            intent.setAction("com.zentania.celebs.prs1");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, time, pendingIntent);
            api.setNextAlarmTime(alarmId, time);
            logDebug("Setting firebase check");
        }
    }

    public static boolean shouldRenewTopicSubscription(ApplicationContext context) {
        return System.currentTimeMillis() - getPrefs(context).getLong(PREF_TOPICS_TIME, 0) > TOPICS_RENEW_INTERVAL;
    }

    /**
     * A new instance id brings a new token, and the topics are subscribed again for it.
     */
    public static void refreshFCMInstanceId(ApplicationContext context) {
        context.startService(new Intent(context, FirebaseRefreshTokenService.class));
    }

    /**
     * Subscribes to the topic of every selected built-in provider and leaves the topics of those no
     * longer selected.
     */
    public static void updateFirebaseTopics(ApplicationContext context) {
        PersistentData prefs = getPrefs(context);
        Set<String> topics = Api.getInstance(context).getSelectedFixedProviders().keySet();
        String oldTopics = prefs.getString(PREF_TOPICS, "");
        for (String topic : oldTopics.isEmpty() ? new String[0] : oldTopics.split(",")) {
            if (!topics.contains(topic)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        }
        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
        prefs.put(PREF_TOPICS, TextUtils.join(",", topics)).put(PREF_TOPICS_TIME, System.currentTimeMillis()).apply();
        logDebug("Subscribed to topics " + topics);
    }

    /**
     * Writes the user's record: version, device, country, languages and providers.
     */
    public static void updateFirebaseDatabase(ApplicationContext context) {
        Api api = Api.getInstance(context);
        Map<String, Object> user = new HashMap<>();
        try {
            user.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionHandler.logException(e);
        }
        user.put("api_level", Build.VERSION.SDK_INT);
        user.put("country", api.getUserCountry());
        user.put("languages", new ArrayList<>(api.getUserLanguages()));
        user.put("providers", api.getSelectedProvidersNames());
        DatabaseReference reference = getUserReference();
        for (Map.Entry<String, Object> entry : user.entrySet()) {
            reference.child(entry.getKey()).setValue(entry.getValue());
        }
    }

    public static void updateFirebaseReferrerData(ApplicationContext context) {
        ReferrerData referrerData = Api.getInstance(context).getReferrerData();
        if (referrerData != null) {
            getUserReference().child("referrer").setValue(referrerData.toString());
        }
    }

    public static void updateFirebaseProviders(Context context) {
        ApplicationContext appContext = ApplicationContext.get(context);
        getUserReference().child("providers").setValue(Api.getInstance(appContext).getSelectedProvidersNames());
        updateFirebaseTopics(appContext);
    }

    private static DatabaseReference getUserReference() {
        return FirebaseDatabase.getInstance().getReference("users").child(getUserId());
    }

    private static PersistentData getPrefs(Context context) {
        return new PersistentData("prf10", context);
    }

    private static void logDebug(String message) {
        Utils.d(message, FirebaseUtils.class.getSimpleName());
    }
}
