/*
 * Keeps the app's settings, its cached articles and its provider choices in several separate
 * PersistentData stores, and runs the logic built on them: scheduling alarms, capping how many
 * articles are kept, loading the provider catalogue, opening links and resolving locations.
 * Callers share one instance from getInstance, and the constructor opens every store except the
 * tweet-id store, which is opened on first use. Methods that take a commit flag call commit when
 * it is true and apply when it is false; batch callers pass false and then flush through the
 * commit* helpers. The article stores hold at most about 100 entries, and each article dropped to
 * keep that limit records its date as its provider's cleared time. Provider lookups go through two
 * lazily built caches, one for custom providers and one for the catalogue read from the raw JSON
 * resource.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.jr.ob.JSON;
import com.zentania.celebs.R;
import com.zentania.newsflash.AdsProvider;
import com.zentania.newsflash.AppConsts;
import com.zentania.newsflash.AppUtils;
import com.zentania.newsflash.BuildConfig;
import com.zentania.newsflash.ProviderUtils;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.ReaderActivity;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.LocationData;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;
import com.zentania.newsflash.common.dialogs.UpdateDialog;
import com.zentania.newsflash.common.dialogs.WhatsNew;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Api {
    /**
     * Guards the lazy creation of instance so that racing first calls build only one Api.
     */
    private static final Object lock = new Object();
    private static Api instance;
    protected ApplicationContext context;
    protected PersistentData prefs;
    PersistentData twitterIdsPrefs;
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms, which is three hours.
     */
    final long refreshIntervalMs = 3 * 60 * 60 * 1000;
    PersistentData articlesPrefs;
    PersistentData clearedArticleTimePrefs;
    PersistentData latestArticleTimePrefs;
    PersistentData enabledProvidersPrefs;
    PersistentData deletedArticlesPrefs;
    PersistentData pushReceivedPrefs;
    PersistentData customProvidersPrefs;
    PersistentData providerCrawledTimePrefs;
    /**
     * Built on demand by getCustomProviders from customProvidersPrefs. A null value means the next
     * read rebuilds it from the store. setCustomProviders resets it to null, while
     * addCustomProvider and removeCustomProvider edit it in place when it already exists.
     */
    private Hashtable<String, ProviderData> customProvidersCache;
    /**
     * -1 means the default opacity has not been worked out yet. Any value of zero or more is the
     * resolved default, used until the process ends.
     */
    private int iconOpacityCache = -1;
    /**
     * Keyed by provider id and filled only by a full readFixedProviders(false) call.
     * isFixedProvider and getFixedProvider trigger that call when the cache is still null.
     */
    private Hashtable<String, ProviderData> fixedProvidersCache;
    /**
     * Holds the link waiting behind an interstitial shown by openLinkWithInterstitial; openLink
     * sets it back to null each time it runs.
     */
    public static ArticleLink pendingArticleLink = null;
    public static long interstitialOpenTime = 0;

    /**
     * Each name opens its own store, so keys in one store never collide with the same key in
     * another. For example, a provider key can hold an enabled flag in "prf3" and a timestamp in
     * "prf5" at the same time.
     */
    protected Api(ApplicationContext context) {
        this.context = context;
        prefs = new PersistentData("prf1", context);
        enabledProvidersPrefs = new PersistentData("prf3", context);
        articlesPrefs = new PersistentData("prf2", context);
        deletedArticlesPrefs = new PersistentData("prf4", context);
        pushReceivedPrefs = new PersistentData("prf5", context);
        latestArticleTimePrefs = new PersistentData("prf6", context);
        clearedArticleTimePrefs = new PersistentData("prf7", context);
        customProvidersPrefs = new PersistentData("prf8", context);
        providerCrawledTimePrefs = new PersistentData("prf9", context);
    }

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored. The null check sits inside the synchronized block so that only one thread can
     * construct the object.
     */
    public static Api getInstance(ApplicationContext context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new Api(context);
            }
        }
        return instance;
    }

    /**
     * Each setter below writes a single key and applies it asynchronously, and the matching getter
     * reads the same literal key with its own default. Both sides must use exactly the same key
     * string, or the getter will only ever return its default.
     */
    public void setShouldSoundNotification(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf4", value).apply();
    }

    public void setShouldUseInternalBrowser(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf53", value).apply();
    }

    public boolean getShouldSoundNotification() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf4", false);
    }

    public void setShouldShowArticleImages(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf39", value).apply();
    }

    public boolean getShouldShowArticleImages() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf39", true);
    }

    public void setShouldShowNotificationText(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf19", value).apply();
    }

    public boolean getShouldShowNotificationText() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf19", true);
    }

    public void setShouldShowBubbleBadge(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf21", value).apply();
    }

    public boolean getShouldShowBubbleBadge() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf21", true);
    }

    public void setShouldUseZentania(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf10", value).apply();
    }

    public boolean getShouldShowOnLockScreen() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf52", true);
    }

    public void setShouldShowOnLockScreen(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf52", value).apply();
    }

    public void setVolumeLevel(int value) {
        prefs.put("com.zentania.celebs.gnrlprf22", value).apply();
    }

    public int getVolumeLevel() {
        return prefs.getInt("com.zentania.celebs.gnrlprf22", 100);
    }

    public int getBubbleSize() {
        return prefs.getInt("com.zentania.celebs.gnrlprf46", 38);
    }

    public void setBubbleSize(int size) {
        prefs.put("com.zentania.celebs.gnrlprf46", size).apply();
    }

    /**
     * Works out the default opacity once and caches it. When the A/B type is "Icon Opacity" and
     * Common.getABTestingValue returns text that parses, such as "80", the default becomes 80. A
     * null value, or one that fails to parse, falls back to the integer resource
     * default_icon_opacity, and to 51 if that resource is missing.
     */
    public int getIconOpacity() {
        if (iconOpacityCache < 0) {
            if (TextUtils.equals(getABTestingType(), "Icon Opacity")) {
                String defaultVal = Common.getABTestingValue(context);
                try {
                    if (defaultVal != null) {
                        iconOpacityCache = Integer.parseInt(Common.getABTestingValue(context));
                    } else {
                        iconOpacityCache = Utils.getIntegerResource("default_icon_opacity", 51, context);
                    }
                } catch (Exception ex) {
                    iconOpacityCache = Utils.getIntegerResource("default_icon_opacity", 51, context);
                }
            } else {
                iconOpacityCache = Utils.getIntegerResource("default_icon_opacity", 51, context);
            }
        }
        // A value the user has saved under gnrlprf47 always wins over the cached default, which
        // only applies while that key is absent.
        return prefs.getInt("com.zentania.celebs.gnrlprf47", iconOpacityCache);
    }

    public void setIconOpacity(int opacity) {
        prefs.put("com.zentania.celebs.gnrlprf47", opacity).apply();
    }

    public boolean getShouldUseZentania() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf10", true);
    }

    public boolean getShouldUseInternalBrowser() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf53", true);
    }

    public void setNotificationFrequency(long value) {
        prefs.put("com.zentania.celebs.gnrlprf34", value).apply();
    }

    /**
     * The default is 0 unless the A/B type is "Notification Frequency" and a value exists; a value
     * of "600000" would give 600000. Text that is not numeric makes Long.parseLong throw
     * NumberFormatException out of this getter.
     */
    public long getNotificationFrequency() {
        long defaultVal = 0;
        if (TextUtils.equals(getABTestingType(), "Notification Frequency") && Common.getABTestingValue(context) != null) {
            defaultVal = Long.parseLong(Common.getABTestingValue(context));
        }
        return prefs.getLong("com.zentania.celebs.gnrlprf34", defaultVal);
    }

    public void setABTestingType(String type) {
        prefs.put("com.zentania.celebs.gnrlprf49", type).apply();
    }

    /**
     * When no type has been saved, the type reads as AppConsts.appKey. The checks in
     * getIconOpacity and getNotificationFrequency then match only if appKey happens to equal their
     * literal strings.
     */
    public String getABTestingType() {
        return prefs.getString("com.zentania.celebs.gnrlprf49", AppConsts.appKey);
    }

    public void setABTestingValue(String value) {
        prefs.put("com.zentania.celebs.gnrlprf29", value).apply();
    }

    public String getABTestingValue() {
        return prefs.getString("com.zentania.celebs.gnrlprf29", null);
    }

    public void setLastNotificationTime(long time) {
        prefs.put("com.zentania.celebs.gnrlprf35", time).apply();
    }

    public long getLastNotificationTime() {
        return prefs.getLong("com.zentania.celebs.gnrlprf35", 0);
    }

    /**
     * Writes only when the count is not already zero, so repeated calls do not queue an apply each
     * time.
     */
    public void clearNumberOfSkippedNotifications() {
        if (getNumberOfSkippedNotifications() != 0) {
            setNumberOfSkippedNotifications(0);
        }
    }

    public void setNumberOfSkippedNotifications(int numberOfSkippedNotifications) {
        prefs.put("com.zentania.celebs.gnrlprf37", numberOfSkippedNotifications).apply();
    }

    public int getNumberOfSkippedNotifications() {
        return prefs.getInt("com.zentania.celebs.gnrlprf37", 0);
    }

    public void setSoundCode(int soundCode) {
        prefs.put("com.zentania.celebs.gnrlprf11", soundCode).apply();
    }

    public int getSoundCode() {
        return prefs.getInt("com.zentania.celebs.gnrlprf11", 1);
    }

    public void setShouldVibrate(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf13", value).apply();
    }

    public boolean getShouldVibrate() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf13", false);
    }

    public void setShouldOverrideRingerMode(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf14", value).apply();
    }

    public boolean getShouldOverrideRingerMode() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf14", false);
    }

    public void setShouldShowNotifications(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf18", value).apply();
    }

    public boolean getShouldShowNotifications() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf18", true);
    }

    void setInstallReferrer(String referrer) {
        prefs.put("com.zentania.celebs.gnrlprf48", referrer).apply();
    }

    public String getInstallReferrer() {
        return prefs.getString("com.zentania.celebs.gnrlprf48", null);
    }

    /**
     * Saves the JSON produced by ReferrerData.toString; a null argument stores null under the key.
     */
    void setReferrerData(ReferrerData data) {
        if (data != null) {
            prefs.put("com.zentania.celebs.gnrlprf55", data.toString()).apply();
        } else {
            prefs.put("com.zentania.celebs.gnrlprf55", null).apply();
        }
    }

    /**
     * A missing or empty value returns null without parsing. Anything else is passed to
     * ReferrerData.fromJson.
     */
    ReferrerData getReferrerData() {
        String data = prefs.getString("com.zentania.celebs.gnrlprf55", null);
        if (!TextUtils.isEmpty(data)) {
            return ReferrerData.fromJson(data);
        }
        return null;
    }

    public boolean isAlarmOn() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf7", true);
    }

    /**
     * Returns true only if all three conditions hold: the gnrlprf61 flag is set (true by default),
     * the app was first installed more than 14 days ago (1,209,600,000 ms) plus the extra delay
     * from delayRateRequest, and the last rate request was more than 6 hours ago (21,600,000 ms).
     */
    public boolean shouldShowRateRequest() {
        if (prefs.getBoolean("com.zentania.celebs.gnrlprf61", true)) {
            long firstInstallTime = 0;
            try {
                // If the package lookup fails, firstInstallTime stays 0. The install age is then
                // measured from the epoch, so the 14-day condition passes.
                firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (System.currentTimeMillis() - firstInstallTime > 24 * 60 * 60 * 1000 * 14 + AppUtils.get().delayRateRequest(context) &&
                    System.currentTimeMillis() - getLastRateRequestTime() > 6 * 60 * 60 * 1000) {
                return true;
            }
        }
        return false;
    }

    public void setShouldShowRateRequest(boolean shouldShow) {
        prefs.put("com.zentania.celebs.gnrlprf61", shouldShow).apply();
    }

    public long getLastRateRequestTime() {
        return prefs.getLong("com.zentania.celebs.gnrlprf60", 0);
    }

    public void setLastRateRequestTime(long lastRateRequestTime) {
        prefs.put("com.zentania.celebs.gnrlprf60", lastRateRequestTime).apply();
    }

    public boolean isFirstRun() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf6", true);
    }

    public void setIsFirstRun(boolean isFirstRun) {
        // A separate put followed by apply has the same effect as the chained form used by the
        // other setters.
        prefs.put("com.zentania.celebs.gnrlprf6", isFirstRun);
        prefs.apply();
    }

    public boolean hasWaitedForReferrer() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf57", false);
    }

    public void setHasWaitedForReferrer(boolean hasWaited) {
        prefs.put("com.zentania.celebs.gnrlprf57", hasWaited).apply();
    }

    public void setHasSeenProvidersScreen(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf58", value).apply();
    }

    public boolean shouldDisplayIntroBubble() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf42", false);
    }

    public void setShouldDisplayIntroBubble(boolean shouldDisplay) {
        prefs.put("com.zentania.celebs.gnrlprf42", shouldDisplay).apply();
    }

    /**
     * The key ends in the alarm id, so each alarm keeps its own next fire time, for example
     * gnrlprf66_17001 and gnrlprf66_17003.
     */
    public void setNextAlarmTime(int alarmId, long time) {
        prefs.put("com.zentania.celebs.gnrlprf66_" + alarmId, time).apply();
    }

    /**
     * Returns true when the stored fire time is less than five minutes from now (including already
     * past, or 0 if never set), or when the requested time comes before the stored one. Example:
     * stored = now+40 min and requested = now+60 min gives false, so the existing alarm stays.
     */
    public boolean shouldSetAlarm(int alarmId, long time) {
        long currentNextAlarm = prefs.getLong("com.zentania.celebs.gnrlprf66_" + alarmId, 0);
        long minutesFive = 5 * 60 * 1000;
        return currentNextAlarm < (System.currentTimeMillis() + minutesFive) || time < currentNextAlarm;
    }

    /**
     * Schedules a broadcast one hour from now under request code 17001 with action evt6, and only
     * does so while offering providers is enabled. FLAG_UPDATE_CURRENT reuses the PendingIntent
     * with that request code, so setting the alarm again replaces it. RTC alarms do not wake a
     * sleeping device.
     */
    public void startOfferProviders() {
        if (getShouldOfferProviders()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.HOUR, 1);
            long time = calendar.getTimeInMillis();
            int alarmId = 17001;
            if (shouldSetAlarm(alarmId, time)) {
                Intent intent = new Intent(context, CommonBroadcastReceiver.class);
                intent.setAction("com.zentania.newsflash.common.evt6");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, time, pendingIntent);
                setNextAlarmTime(alarmId, time);
                log("Setting next providers offering");
            } else {
                // The literal key suffix 17001 must match alarmId above for this log to show the
                // stored time.
                log("Next providers offering set to " + prefs.getLong("com.zentania.celebs.gnrlprf66_17001", 0));
            }
        }
    }

    public void setShouldOfferProviders(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf62", value).apply();
        // Only a true value starts scheduling; false just stores the flag.
        if (value) {
            startOfferProviders();
        }
    }

    public boolean getShouldOfferProviders() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf62", true);
    }

    /**
     * Stores the provider as its JSON string; null clears the key so that getRecommendedProvider
     * returns null.
     */
    public void setRecommendedProvider(ProviderData provider) {
        String providerStr = null;
        if (provider != null) {
            providerStr = provider.toString();
        }
        prefs.put("com.zentania.celebs.gnrlprf63", providerStr).apply();
    }

    public ProviderData getRecommendedProvider() {
        String providerStr = prefs.getString("com.zentania.celebs.gnrlprf63", null);
        ProviderData provider = null;
        if (providerStr != null) {
            provider = ProviderData.fromJson(providerStr);
        }
        return provider;
    }

    public void setLastFacebookLikeTime(long time) {
        prefs.put("com.zentania.celebs.gnrlprf64", time).apply();
    }

    /**
     * If reading the value throws, the key is reset to 0 and 0 is returned, so the next read
     * succeeds.
     */
    public long getLastFacebookLikeTime() {
        long result = 0;
        try {
            result = prefs.getLong("com.zentania.celebs.gnrlprf64", 0);
        } catch (Exception e) {
            setLastFacebookLikeTime(0);
        }
        return result;
    }

    public void setLastTwitterUserFollowed(ArrayList<String> channels) {
        // Names are joined with ";". A name that contains ";" would come back as two entries from
        // getLastTwitterUsersFollowed.
        prefs.put("com.zentania.celebs.gnrlprf65", TextUtils.join(";", channels)).apply();
    }

    public List<String> getLastTwitterUsersFollowed() {
        // When nothing is stored, splitting "" gives a one-element list, not an empty one.
        // Arrays.asList returns a fixed-size list, so callers cannot add to it or remove from it.
        return Arrays.asList(prefs.getString("com.zentania.celebs.gnrlprf65", "").split(";"));
    }

    /**
     * Parses every stored entry. An entry that throws while parsing is logged, and because item
     * stays null it is then also reported to analytics and removed. Entries that parse to null are
     * reported and removed in the same way, so each call also prunes the store.
     */
    public ArrayList<Article> getAllArticles() {
        ArrayList<Article> allArticles = new ArrayList<>();
        for (String key : articlesPrefs.getAll().keySet()) {
            Article item = null;

            try {
                item = Article.fromJson(articlesPrefs.getString(key, ""));
            } catch (Exception e) {
                ExceptionHandler.logException(e);
                articlesPrefs.remove(key).apply();
            }

            if (item != null) {
                allArticles.add(item);
            } else {
                Analytics.getInstance(context).sendEvent("Error", "Bad Article", articlesPrefs.getString(key, ""));
                articlesPrefs.remove(key).apply();
            }
        }
        return allArticles;
    }

    /**
     * Unlike getAllArticles, entries that parse to null are skipped but left in the store, and a
     * parse exception is not caught here.
     */
    public ArrayList<Article> getAllDeletedArticles() {
        ArrayList<Article> allDeletedArticles = new ArrayList<>();
        for (String key : deletedArticlesPrefs.getAll().keySet()) {
            Article item = Article.fromJson(deletedArticlesPrefs.getString(key, ""));
            if (item != null) {
                allDeletedArticles.add(item);
            }
        }
        return allDeletedArticles;
    }

    /**
     * Queues the removals, and the single apply after the try block runs even when parsing throws
     * part way, so removals queued before the failure are still written.
     */
    public void removeBadArticles() {
        try {
            for (String key : articlesPrefs.getAll().keySet()) {
                Article item = Article.fromJson(articlesPrefs.getString(key, ""));
                if (item == null) {
                    articlesPrefs.remove(key);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
        articlesPrefs.apply();
    }

    /**
     * Removes the article from the live store and records it in the deleted store only if its id
     * is not already there. The oldest deleted entry is trimmed first, which keeps the deleted
     * store close to the 100-entry limit.
     */
    public void deleteArticle(Article article) {
        if (article != null) {
            articlesPrefs.remove(article.articleId).apply();
            if (!deletedArticlesPrefs.contains(article.articleId)) {
                removeOldestDeletedArticle();
                deletedArticlesPrefs.put(article.articleId, article.toString()).apply();
            }
        }
    }

    /**
     * Empties both article stores. Then, for each catalogue provider that has a latest article
     * time, it saves that time as the provider's cleared time. The puts use commit=false and are
     * flushed together with a single apply at the end.
     */
    public void clearAllArticles() {
        log("clearAllArticles");
        articlesPrefs.clear().apply();
        deletedArticlesPrefs.clear().apply();

        boolean needCommit = false;

        for (String key : Providers.providersByKey.keySet()) {
            if (latestArticleTimePrefs.contains(key)) {
                long articleTime = getLatestArticleTime(key);
                // 7,200,000 ms is two hours. A latest time more than two hours ahead of now is
                // clamped to now before it is saved.
                if (articleTime > (System.currentTimeMillis() + 7200000L)) {
                    articleTime = System.currentTimeMillis();
                }
                setLastClearedArticleTime(key, articleTime, false);
                needCommit = true;
            }
        }
        if (needCommit) {
            commitLastClearedArticleTime();
        }
    }

    /**
     * Overwrites only entries that already exist, looked up first by articleId and then by the
     * article date as a string. Articles that match neither key are not added. Every put is
     * flushed with one apply.
     */
    public void updateArticles(ArrayList<Article> articles) {
        for (Article article : articles) {
            if (articlesPrefs.contains(article.articleId)) {
                articlesPrefs.put(article.articleId, article.toString());
            } else {
                if (articlesPrefs.contains(String.valueOf(article.date))) {
                    articlesPrefs.put(String.valueOf(article.date), article.toString());
                }
            }
        }
        articlesPrefs.apply();
    }

    public void saveArticle(Article article) {
        saveArticle(article, true);
    }

    /**
     * Trims the oldest entry before adding the new one. When commitChanges is false, nothing is
     * flushed, and the caller must call apply later on articlesPrefs, for example through another
     * saveArticle(..., true).
     */
    public void saveArticle(Article article, boolean commitChanges) {
        removeOldestArticle(commitChanges);
        articlesPrefs.put(article.articleId, article.toString());
        if (commitChanges) {
            articlesPrefs.apply();
        }
    }

    /**
     * Merges the stored and the new articles, sorts them with the current sort type and keeps the
     * first 100. Example: 95 stored + 10 new = 105 after sorting, so the last 5 are dropped, and
     * each dropped article's date becomes its provider's cleared time. Entries with the same
     * articleId collapse into one key on put, and the later one in sorted order wins.
     */
    public void saveArticles(List<Article> articles) {
        ArrayList<Article> storedArticles = getAllArticles();
        for (Article a : articles) {
            storedArticles.add(a);
        }

        Common.sortArticles(getArticlesSortType(), storedArticles);
        // The store is cleared before the kept articles are put back, so the final apply writes
        // only the kept set and removes anything that was dropped.
        articlesPrefs.clear();

        while (storedArticles.size() > 100) {
            Article a = storedArticles.get(storedArticles.size() - 1);
            setLastClearedArticleTime(a.providerId, a.date, false);
            storedArticles.remove(storedArticles.size() - 1);
        }

        for (Article a : storedArticles) {
            articlesPrefs.put(a.articleId, a.toString());
        }
        articlesPrefs.apply();
        commitLastClearedArticleTime();
    }

    /**
     * Acts only above 100 entries, so a store can hold 101 entries after saveArticle adds one. A
     * linear scan finds the earliest date, treating earliestDate == 0 as "no candidate yet". The
     * oldest entry is removed under both its id and its date key, because updateArticles can match
     * either one.
     */
    private void removeOldestArticle(boolean commitChanges) {
        if (articlesPrefs.getAll().size() > 100) {
            Article oldestItem = null;
            long earliestDate = 0;
            for (Article item : getAllArticles()) {
                if (earliestDate == 0) {
                    earliestDate = item.date;
                    oldestItem = item;
                } else {
                    if (item.date < earliestDate) {
                        earliestDate = item.date;
                        oldestItem = item;
                    }
                }
            }
            if (oldestItem != null) {
                articlesPrefs.remove(oldestItem.articleId);
                articlesPrefs.remove(String.valueOf(oldestItem.date));
                setLastClearedArticleTime(oldestItem.providerId, oldestItem.date, commitChanges);
            }
        }
    }

    /**
     * Works the same way as removeOldestArticle, but on the deleted store, removes only the id key
     * and records no cleared time.
     */
    private void removeOldestDeletedArticle() {
        if (deletedArticlesPrefs.getAll().size() > 100) {
            Article oldestItem = null;
            long earliestDate = 0;
            for (Article item : getAllDeletedArticles()) {
                if (earliestDate == 0) {
                    earliestDate = item.date;
                    oldestItem = item;
                } else {
                    if (item.date < earliestDate) {
                        earliestDate = item.date;
                        oldestItem = item;
                    }
                }
            }
            if (oldestItem != null) {
                deletedArticlesPrefs.remove(oldestItem.articleId);
            }
        }
    }

    /**
     * A stored time more than two hours ahead of now is replaced with now, and the replacement is
     * committed straight away, so later reads return it without clamping again.
     */
    public long getLastClearedArticleTime(String providerKey) {
        long time = clearedArticleTimePrefs.getLong(providerKey, 0);
        if (time > (System.currentTimeMillis() + 7200000L)) {
            time = System.currentTimeMillis();
            setLastClearedArticleTime(providerKey, time);
        }
        return time;
    }

    public void setLastClearedArticleTime(String providerKey, long time) {
        setLastClearedArticleTime(providerKey, time, true);
    }

    /**
     * commit writes to storage synchronously, while apply writes asynchronously. Batch paths pass
     * false and rely on a later apply from commitLastClearedArticleTime.
     */
    public void setLastClearedArticleTime(String providerKey, long time, boolean commit) {
        clearedArticleTimePrefs.put(providerKey, time);
        if (commit) {
            clearedArticleTimePrefs.commit();
        } else {
            clearedArticleTimePrefs.apply();
        }
    }

    /**
     * Flushes cleared times that were queued with commit=false. Despite its name, it flushes with
     * apply.
     */
    private void commitLastClearedArticleTime() {
        clearedArticleTimePrefs.apply();
    }

    public long getLatestArticleTime(String providerKey) {
        return latestArticleTimePrefs.getLong(providerKey, 0);
    }

    /**
     * Updates the provider's latest article time only for dates that are no more than two hours in
     * the future and newer than the stored value. Example: stored 1000, date 1500, now 2000 gives
     * a stored value of 1500. Separately, it keeps the newest arrivalDate across all providers in
     * gnrlprf2.
     */
    public void setLatestArticleTime(Article article, boolean commit) {
        if (article.date < (System.currentTimeMillis() + 7200000L) &&
                article.date > getLatestArticleTime(article.providerId)) {
            latestArticleTimePrefs.put(article.providerId, article.date);
            if (commit) {
                latestArticleTimePrefs.commit();
            } else {
                latestArticleTimePrefs.apply();
            }
        }
        if (article.arrivalDate > getLatestArticleReceivedTime()) {
            prefs.put("com.zentania.celebs.gnrlprf2", article.arrivalDate);
            if (commit) {
                prefs.commit();
            } else {
                prefs.apply();
            }
        }
    }

    /**
     * Flushes both stores after a batch of setLatestArticleTime(..., false) calls.
     */
    public void commitLatestArticleTime() {
        latestArticleTimePrefs.apply();
        prefs.apply();
    }

    public long getLatestArticleReceivedTime() {
        return prefs.getLong("com.zentania.celebs.gnrlprf2", 0);
    }

    public long getLastArticlesSeenTime() {
        return prefs.getLong("com.zentania.celebs.gnrlprf23", 0);
    }

    public void setLastArticlesSeenTime() {
        prefs.put("com.zentania.celebs.gnrlprf23", System.currentTimeMillis()).apply();
    }

    public String getLastTwitterIdForProvider(String providerKey) {
        // The tweet-id store is opened on first use, not in the constructor. Both the getter and
        // the setter check for null so that either can be called first.
        if (twitterIdsPrefs == null) {
            twitterIdsPrefs = new PersistentData("prf11", context);
        }
        return twitterIdsPrefs.getString(providerKey, null);
    }

    public void setLastTwitterIdForProvider(String providerKey, String lastTimeline) {
        if (twitterIdsPrefs == null) {
            twitterIdsPrefs = new PersistentData("prf11", context);
        }
        twitterIdsPrefs.put(providerKey, lastTimeline).apply();
    }

    public int getArticlesSortType() {
        return prefs.getInt("com.zentania.celebs.gnrlprf24", 1);
    }

    public void setArticlesSortType(int sortType) {
        prefs.put("com.zentania.celebs.gnrlprf24", sortType).apply();
        Analytics.getInstance(context).sendEvent("User", "Set Articles Sort Type", String.valueOf(sortType));
    }

    /**
     * Launches the ringtone picker with request code 1, so the choice arrives in the activity's
     * onActivityResult. When a custom sound has been saved, it is passed as both the default and
     * the preselected tone.
     */
    public void pickSound(Activity activity) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        if (getCustomSound().toString().length() > 0) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, getCustomSound());
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getCustomSound());
        }

        activity.startActivityForResult(intent, 1);
    }

    public void setCustomSound(Uri value) {
        prefs.put("com.zentania.celebs.gnrlprf12", value.toString()).apply();
    }

    public Uri getCustomSound() {
        return Uri.parse(prefs.getString("com.zentania.celebs.gnrlprf12", ""));
    }

    /**
     * Unless the ringer override is on, silent and vibrate ringer modes suppress the sound. In
     * every other case the AlarmPlayer service is started.
     */
    public void startAlarmSound() {
        boolean playSound = true;
        if (!getShouldOverrideRingerMode()) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                case AudioManager.RINGER_MODE_VIBRATE:
                    playSound = false;
                    break;
            }
        }

        if (playSound) {
            Intent svc = new Intent(context, AlarmPlayer.class);
            context.startService(svc);
        }
    }

    /**
     * Vibrates only when the app holds the VIBRATE permission and either the override is on or the
     * ringer is not silent; vibrate mode still allows it. The pattern {0, 100} starts at once and
     * runs for 100 ms, and -1 means it does not repeat.
     */
    public void startVibrate() {
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED &&
                (getShouldOverrideRingerMode()
                        || ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {
            long[] pattern = {0, 100};
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
        }
    }

    /**
     * A null key gives false. A catalogue provider counts as enabled only if its stored flag is
     * true. A custom provider counts as enabled just by existing in the custom store.
     */
    public boolean getIsProviderEnabled(String providerKey) {
        return providerKey != null && ((Providers.providersByKey.containsKey(providerKey) && enabledProvidersPrefs.getBoolean(providerKey, false)) ||
                getCustomProviders().containsKey(providerKey));
    }

    /**
     * Does nothing if the value has not changed. Disabling removes the provider's push-received
     * time; enabling stamps it with the current time.
     */
    public void setIsProviderEnabled(String providerKey, boolean value) {
        if (enabledProvidersPrefs.getBoolean(providerKey, false) != value) {
            enabledProvidersPrefs.put(providerKey, value).apply();
            if (!value) {
                deleteLatestPushReceivedTime(providerKey);
            } else {
                pushReceivedPrefs.put(providerKey, System.currentTimeMillis()).apply();
            }
        }
    }

    /**
     * Builds the cache once from the store. Any entry that fails to parse, or whose value is not a
     * String, is logged and left out of the cache. The live Hashtable is returned, so callers that
     * change its objects change the cache as well.
     */
    public Hashtable<String, ProviderData> getCustomProviders() {
        if (customProvidersCache == null) {
            customProvidersCache = new Hashtable<>();
            Map<String, ?> data = customProvidersPrefs.getAll();
            for (Map.Entry<String, ?> pair : data.entrySet()) {
                try {
                    customProvidersCache.put(pair.getKey(), ProviderData.fromJson((String) pair.getValue()));
                } catch (Exception ex) {
                    ExceptionHandler.logException(ex);
                }
            }
        }
        return customProvidersCache;
    }

    public ProviderData getCustomProvider(String key) {
        return getCustomProviders().get(key);
    }

    public boolean hasFbProviders() {
        for (ProviderData providerData : getCustomProviders().values()) {
            // Type 2 is the type that readFixedProviders builds through FBUtils; type 3, checked
            // below, is the one it builds through TwitterUtils.
            if (providerData.type == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the rssUrl of the first type-2 provider whose rssUrl equals the slug, working
     * directly on the cached objects. It then rewrites the whole store through setCustomProviders,
     * which also clears the cache and sends an "Add Custom Provider" event for every provider.
     */
    public void replaceFbProviderId(String slug, String id) {
        Hashtable<String, ProviderData> customProviders = getCustomProviders();
        boolean needSave = false;
        for (ProviderData providerData : customProviders.values()) {
            if (providerData.type == 2 && TextUtils.equals(providerData.rssUrl, slug)) {
                providerData.rssUrl = id;
                needSave = true;
                break;
            }
        }
        if (needSave) {
            setCustomProviders(customProviders.values());
        }
    }

    public boolean hasTwitterProviders() {
        for (ProviderData providerData : getCustomProviders().values()) {
            if (providerData.type == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the map holds more than 100 entries, it removes size - 100 entries in place and returns
     * the same map. Example: with 103 providers, three distinct indexes are drawn, and each key
     * whose position in keySet iteration order matches one of them is removed. If an exception
     * occurs, it is logged and the map is returned with whatever removals had finished.
     */
    public Hashtable<String, ProviderData> trimCustomProviders(Hashtable<String, ProviderData> providers) {
        if (providers.size() > 100) {
            try {
                ArrayList<String> keysToRemove = new ArrayList<>();
                ArrayList<Integer> pickedIndexes = new ArrayList<>();

                Random random = new Random();
                int index = 0;

                // pick distinct random positions to drop
                for (int i = 0; i < providers.size() - 100; i++) {
                    int randomIndex = 0;
                    do {
                        randomIndex = random.nextInt(providers.size() - 1);
                    } while (pickedIndexes.contains(randomIndex));

                    pickedIndexes.add(randomIndex);
                }

                // Positions are matched against keySet iteration order, which a Hashtable does not
                // fix. Which keys are removed therefore depends on the table's internal layout.
                for (String key : providers.keySet()) {
                    if (pickedIndexes.contains(index)) {
                        keysToRemove.add(key);
                    }
                    index++;
                }
                for (String key : keysToRemove) {
                    providers.remove(key);
                }
            } catch (Exception ex) {
                ExceptionHandler.logException(ex);
            }
        }
        return providers;
    }

    /**
     * Replaces the whole store in one batch: clear, a put per provider, then a single apply.
     * Providers whose JSON is empty are logged and left out. Setting the cache to null first makes
     * the next getCustomProviders rebuild it from the new contents.
     */
    public void setCustomProviders(Collection<ProviderData> providers) {
        customProvidersCache = null;

        customProvidersPrefs.clear();
        for (ProviderData item : providers) {
            String providerStr = item.toString();
            if (!TextUtils.isEmpty(providerStr)) {
                customProvidersPrefs.put(item.id, providerStr);
                Analytics.getInstance(context).sendEvent("User", "Add Custom Provider", item.rssUrl);
            } else {
                ExceptionHandler.logException(new RuntimeException("invalid custom rss " + item.getProviderName() + item.rssUrl));
            }
        }
        customProvidersPrefs.apply();
    }

    /**
     * Ignores ids that are already stored. If the cache has not been built yet, it is left null,
     * and the next read picks up this provider from the store.
     */
    public void addCustomProvider(ProviderData providerData) {
        if (!customProvidersPrefs.contains(providerData.id)) {
            String data = providerData.toString();
            if (!TextUtils.isEmpty(data)) {
                customProvidersPrefs.put(providerData.id, data).apply();
                if (customProvidersCache != null) {
                    customProvidersCache.put(providerData.id, providerData);
                }
                Analytics.getInstance(context).sendEvent("User", "Add Custom Provider", providerData.rssUrl);
            } else {
                ExceptionHandler.logException(new RuntimeException("invalid custom rss " + providerData.getProviderName() + providerData.rssUrl));
            }
        }
    }

    public void removeCustomProvider(ProviderData providerData) {
        removeCustomProvider(providerData.id);
    }

    /**
     * Removes the key from the store, and also from the cache if the cache has been built, so both
     * stay in step.
     */
    public void removeCustomProvider(String providerKey) {
        if (customProvidersPrefs.contains(providerKey)) {
            customProvidersPrefs.remove(providerKey).apply();
            if (customProvidersCache != null) {
                customProvidersCache.remove(providerKey);
            }
        }
    }

    /**
     * Schedules polling 15 minutes ahead under request code 17003 with action evt1, but only while
     * at least one custom provider exists. The shouldSetAlarm check stops an earlier pending alarm
     * from being pushed later.
     */
    public void startCustomProvidersPolling() {
        if (!getCustomProviders().isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MINUTE, 15);
            long time = calendar.getTimeInMillis();
            int alarmId = 17003;
            if (shouldSetAlarm(alarmId, time)) {
                Intent intent = new Intent(context, CommonBroadcastReceiver.class);
                intent.setAction("com.zentania.celebs.evt1");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, time, pendingIntent);
                setNextAlarmTime(alarmId, time);
                log("Setting custom providers polling");
            }
        }
    }

    /**
     * Returns null when Providers.keyByProvider has no entry for the tag.
     */
    public String getProviderId(String tag) {
        return Providers.keyByProvider.get(tag);
    }

    /**
     * Runs the topic update once. The gnrlprf73 flag is set only after updateFirebaseTopics
     * returns, so an exception thrown from it leaves the migration pending for the next call.
     */
    public void migrateToFirebase() {
        if (!prefs.getBoolean("com.zentania.celebs.gnrlprf73", false)) {
            log("migrating to firebase");
            FirebaseUtils.updateFirebaseTopics(context);
            prefs.put("com.zentania.celebs.gnrlprf73", true).apply();
        }
    }

    private int getLastVersionCode() {
        return prefs.getInt("com.zentania.celebs.gnrlprf38", 0);
    }

    private void setLastVersionCode(int value) {
        prefs.put("com.zentania.celebs.gnrlprf38", value).apply();
    }

    /**
     * Saves the installed versionCode only when it is higher than the saved one. If the package
     * lookup fails, version stays 0 and nothing is written.
     */
    public void updateVersionCode() {
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionHandler.logException(e);
        }
        if (version > getLastVersionCode()) {
            setLastVersionCode(version);
            log("update version code " + version);
        }
    }

    private int getLastShortVersionCode() {
        return prefs.getInt("com.zentania.celebs.gnrlprf43", 0);
    }

    private void setLastShortVersionCode(int value) {
        prefs.put("com.zentania.celebs.gnrlprf43", value).apply();
    }

    /**
     * 20000 is this build's short version. When the saved value is lower, the previous value
     * becomes the last what's-new version and the what's-new flag is raised. Example: a saved
     * 19990 leads to whatsnew entries after 19990 being shown.
     */
    public void updateShortVersionCode() {
        if (20000 > getLastShortVersionCode()) {
            setLastWhatsNewVersion(getLastShortVersionCode());
            setShowWhatsNew(true);
            setLastShortVersionCode(20000);
            log("update short version code " + 20000);
        }
    }

    public void setLastWhatsNewVersion(int value) {
        prefs.put("com.zentania.celebs.gnrlprf51", value).apply();
    }

    public int getLastWhatsNewVersionCode() {
        return prefs.getInt("com.zentania.celebs.gnrlprf51", 0);
    }

    public void setShowWhatsNew(boolean value) {
        prefs.put("com.zentania.celebs.gnrlprf50", value).apply();
    }

    public boolean getShowWhatsNew() {
        return prefs.getBoolean("com.zentania.celebs.gnrlprf50", false);
    }

    /**
     * Clears the flag before doing anything else, so the dialog is tried at most once per raised
     * flag. Nothing is shown when Utils.isAppInstalledLastHour returns true.
     */
    void showWhatsNew(Activity activity) {
        if (getShowWhatsNew()) {
            setShowWhatsNew(false);
            if (!Utils.isAppInstalledLastHour(context)) {
                SpannableStringBuilder whatsNew = new SpannableStringBuilder("");
                // Walks down from 20000 while the code is above 19985 and above the last version
                // seen. Example: with a last version of 19990 it tries whatsnew_20000 down to
                // whatsnew_19991, joining the resources that exist newest first, each followed by
                // a blank line.
                for (int versionCode = 20000; versionCode > 19985 && versionCode > getLastWhatsNewVersionCode(); versionCode--) {
                    CharSequence newString = Utils.getHtmlStringResource("whatsnew_" + versionCode, null, context);
                    if (newString != null) {
                        whatsNew.append(newString).append("\n\n");
                    }
                }

                if (!TextUtils.isEmpty(whatsNew)) {
                    try {
                        new WhatsNew(activity, whatsNew).showDlg();
                    } catch (Exception ex) {
                        ExceptionHandler.logException(ex);
                    }
                }
            }
        }
    }

    public String getOriginalVersion() {
        return prefs.getString("com.zentania.celebs.gnrlprf45", "");
    }

    /**
     * Writes only while nothing is stored, so the first version name ever recorded is kept.
     */
    private void setOriginalVersion(String version) {
        if (TextUtils.isEmpty(getOriginalVersion())) {
            prefs.put("com.zentania.celebs.gnrlprf45", version).apply();
        }
    }

    /**
     * The version name is looked up only when none is stored. If the lookup fails, needToUpdate
     * stays false and nothing is written.
     */
    public void updateOriginalVersion() {
        String version = getOriginalVersion();
        boolean needToUpdate = false;
        if (TextUtils.isEmpty(version)) {
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                needToUpdate = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (needToUpdate) {
            setOriginalVersion(version);
            log("update original version " + version);
        }
    }

    private void setLastDeviceApiLevel(int value) {
        prefs.put("com.zentania.celebs.gnrlprf40", value).apply();
    }

    private int getLastDeviceApiLevel() {
        return prefs.getInt("com.zentania.celebs.gnrlprf40", 0);
    }

    /**
     * Saves the device API level only when it is higher than the saved one.
     */
    public void updateDeviceDetails() {
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel > getLastDeviceApiLevel()) {
            setLastDeviceApiLevel(apiLevel);
            log("update api level " + apiLevel);
        }
    }

    /**
     * Records the current time only while the stored value is still 0.
     */
    public void updateFirstOpenTime() {
        if (getFirstOpenTime() == 0) {
            prefs.put("com.zentania.celebs.gnrlprf59", System.currentTimeMillis()).apply();
        }
    }

    public long getFirstOpenTime() {
        return prefs.getLong("com.zentania.celebs.gnrlprf59", 0);
    }

    /**
     * Looks in the built-in catalogue by key first. If that gives nothing, it scans the custom
     * providers for a matching channelId, which need not equal their map key. Returns null when
     * neither matches.
     */
    public String getChannelName(String key) {
        String result = null;
        if (Providers.providersByKey.containsKey(key)) {
            result = Providers.providersByKey.get(key).getProviderName(context);
        }
        if (result == null) {
            Hashtable<String, ProviderData> customProviders = getCustomProviders();
            for (ProviderData provider : customProviders.values()) {
                if (TextUtils.equals(key, provider.channelId)) {
                    result = provider.getProviderName(context);
                    break;
                }
            }
        }
        return result;
    }

    public boolean hasSelectedProviders() {
        return !getCustomProviders().isEmpty() || !getSelectedFixedProviders().isEmpty();
    }

    /**
     * Walks the keys in the enabled-provider store, keeps those that getIsProviderEnabled accepts,
     * and maps each one through getChannelId, which returns it unchanged.
     */
    public Hashtable<String, Boolean> getSelectedFixedProviders() {
        Hashtable<String, Boolean> providers = new Hashtable<>();
        for (String key : enabledProvidersPrefs.getAll().keySet()) {
            if (getIsProviderEnabled(key)) {
                providers.put(getChannelId(key), true);
            }
        }
        return providers;
    }

    /**
     * Collects the names of enabled catalogue providers, skipping empty ones, and the names of
     * every custom provider. It then sorts them in natural String order, which puts upper case
     * before lower case.
     */
    public ArrayList<String> getSelectedProvidersNames() {
        ArrayList<String> providers = new ArrayList<>();
        for (String key : enabledProvidersPrefs.getAll().keySet()) {
            if (getIsProviderEnabled(key)) {
                String providerName = Providers.providersByKey.get(key).getProviderName(context);
                if (!TextUtils.isEmpty(providerName)) {
                    providers.add(providerName);
                }
            }
        }
        Hashtable<String, ProviderData> customProviders = getCustomProviders();
        for (ProviderData providerData : customProviders.values()) {
            providers.add(providerData.getProviderName());
        }
        Collections.sort(providers);
        return providers;
    }

    /**
     * Reads the "providers" array from the raw JSON resource and keeps the entries that suit the
     * user. With defaultOnly it reads the resource every time, keeps only entries marked
     * "default", matches them against the single default language, and leaves the cache alone.
     * Without defaultOnly, the first successful read fills fixedProvidersCache and later calls
     * return a copy of its values.
     */
    public ArrayList<ProviderData> readFixedProviders(boolean defaultOnly) {
        if (!defaultOnly && fixedProvidersCache != null) {
            return new ArrayList<>(fixedProvidersCache.values());
        }

        ArrayList<ProviderData> list = new ArrayList<>();
        InputStream input = context.getResources().openRawResource(R.raw.providers);
        try {
            Map<String, ?> map = JSON.std.mapFrom(input);
            if (map.containsKey("providers")) {
                ArrayList<Map<String, ?>> providers = (ArrayList<Map<String, ?>>) map.get("providers");
                String country = getUserCountry().toLowerCase();
                List<String> languages = getUserLanguages();
                String defaultLanguage = null;
                if (defaultOnly) {
                    defaultLanguage = getUserDefaultLanguage();
                }

                // True when any of the user's languages appears in BuildConfig.supportedLocales.
                boolean isLanguageSupported = false;
                for (String item : languages) {
                    if (Arrays.asList(BuildConfig.supportedLocales).contains(item)) {
                        isLanguageSupported = true;
                        break;
                    }
                }

                List<String> localeOverrides = Arrays.asList(BuildConfig.localeOverrides);
                boolean isLocaleOverride = localeOverrides.contains(country);

                for (Map<String, ?> providerMap : providers) {
                    if (defaultOnly && !(Boolean) providerMap.get("default")) {
                        continue;
                    }

                    ProviderData providerData = new ProviderData();
                    int type = (Integer) providerMap.get("type");
                    // Ids depend on type. Type 2 gets its id from FBUtils using sub_type, type 3
                    // from TwitterUtils, and every other type uses the decimal hashCode of the raw
                    // id string. Each entry keeps its raw id in rssUrl and uses its id as
                    // channelId.
                    if (type == 2) {
                        providerData.subType = Integer.valueOf((String) providerMap.get("sub_type"));
                        providerData.id = FBUtils.getInstance().getProviderId((String) providerMap.get("id"), providerData.subType);
                    } else if (type == 3) {
                        providerData.id = TwitterUtils.getInstance().getProviderId((String) providerMap.get("id"));
                    } else {
                        providerData.id = String.valueOf(providerMap.get("id").hashCode());
                    }
                    providerData.type = type;
                    providerData.channelId = providerData.id;
                    providerData.isCustom = true;
                    providerData.rssUrl = (String) providerMap.get("id");
                    providerData.setProviderName((String) providerMap.get("name"));

                    if (providerMap.containsKey("selection_name")) {
                        providerData.setProviderSelectionName((String) providerMap.get("selection_name"));
                    }
                    if (providerMap.containsKey("cover_image_id")) {
                        providerData.coverImageId = (String) providerMap.get("cover_image_id");
                    }

                    ArrayList<String> countries = null;
                    ArrayList<String> providerLanguages = null;

                    if (providerMap.containsKey("countries")) {
                        countries = (ArrayList<String>) providerMap.get("countries");
                        providerData.countries = countries.toArray(new String[countries.size()]);
                    }

                    if (providerMap.containsKey("languages")) {
                        providerLanguages = (ArrayList<String>) providerMap.get("languages");
                        providerData.languages = providerLanguages.toArray(new String[providerLanguages.size()]);
                    }

                    if (providerMap.containsKey("category_name")) {
                        providerData.setCategory((String) providerMap.get("category_name"));
                    } else if (providerMap.containsKey("category_id")) {
                        providerData.setCategory((Integer) providerMap.get("category_id"));
                    }

                    // providers without country or language restrictions are always shown
                    boolean isProviderSupported = false;
                    // Example: country "fr", languages ["fr"], with "fr" supported. A provider
                    // listing countries ["us"] and languages ["fr", "en"] fails the country check,
                    // matches on "fr" and is kept. When neither the locale override nor a
                    // supported language applies, only providers that list "iw" among their
                    // languages are kept.
                    if (providerLanguages == null && countries == null) {
                        isProviderSupported = true;
                    } else {
                        if (isLocaleOverride || isLanguageSupported) {
                            if (countries != null && !TextUtils.isEmpty(country) && countries.contains(country)) {
                                isProviderSupported = true;
                            } else if (providerLanguages != null) {
                                for (String language : providerLanguages) {
                                    if (defaultOnly) {
                                        if (TextUtils.equals(defaultLanguage, language)) {
                                            isProviderSupported = true;
                                            break;
                                        }
                                    } else if (languages.contains(language)) {
                                        isProviderSupported = true;
                                        break;
                                    }
                                }
                            }
                        } else if (providerLanguages != null && providerLanguages.contains("iw")) {
                            isProviderSupported = true;
                        }
                    }

                    if (isProviderSupported) {
                        // Even after the locale checks pass, a provider is dropped when Common
                        // reports that its type's service (types 2, 3 or 0) is not supported.
                        if ((providerData.type == 2 && !Common.isFbSupported()) ||
                                (providerData.type == 3 && !Common.isTwitterSupported()) ||
                                (providerData.type == 0 && !Common.isFeedlySupported())) {
                            isProviderSupported = false;
                        }
                    }

                    if (isProviderSupported) {
                        list.add(providerData);
                    }
                }
            }
            if (!defaultOnly) {
                if (fixedProvidersCache == null) {
                    fixedProvidersCache = new Hashtable<>();
                }
                for (ProviderData provider : list) {
                    fixedProvidersCache.put(provider.id, provider);
                }
            }
        } catch (IOException e) {
            ExceptionHandler.logException(e);
        }
        return list;
    }

    /**
     * Checks the built-in catalogue first, then the JSON catalogue, which is loaded on first use.
     */
    public boolean isFixedProvider(String id) {
        if (Providers.providersByKey.containsKey(id)) {
            return true;
        }
        if (fixedProvidersCache == null) {
            readFixedProviders(false);
        }
        return fixedProvidersCache.containsKey(id);
    }

    public ProviderData getFixedProvider(String id) {
        if (Providers.providersByKey.containsKey(id)) {
            return Providers.providersByKey.get(id);
        }
        if (fixedProvidersCache == null) {
            readFixedProviders(false);
        }
        return fixedProvidersCache.get(id);
    }

    public void setLatestPushReceivedTime(Article article, boolean commit) {
        setLatestPushReceivedTime(article.providerId, article.arrivalDate, commit);
    }

    /**
     * Stores the time under the provider id. commit writes synchronously, apply asynchronously,
     * and batch callers flush later with commitLatestPushReceivedTime.
     */
    public void setLatestPushReceivedTime(String providerId, long time, boolean commit) {
        pushReceivedPrefs.put(providerId, time);
        if (commit) {
            pushReceivedPrefs.commit();
        } else {
            pushReceivedPrefs.apply();
        }
    }

    public void commitLatestPushReceivedTime() {
        pushReceivedPrefs.apply();
    }

    public void deleteLatestPushReceivedTime(String providerId) {
        pushReceivedPrefs.remove(providerId).apply();
    }

    /**
     * Returns the live store itself, so callers can read every provider's time from it.
     */
    public PersistentData getLatestPushReceivedTime() {
        return pushReceivedPrefs;
    }

    /**
     * For each article it takes sortKey when the article is a FeedlyArticle and date otherwise,
     * and stores the value only if it is newer than the provider's saved time. Every such put is
     * applied at once, and one more apply follows when anything changed and commitChanges is true.
     */
    public void setLatestProviderCrawledTime(List<? extends Article> articles, boolean commitChanges) {
        boolean needCommit = false;
        for (Article article : articles) {
            long date = 0;
            if (article instanceof FeedlyArticle) {
                date = ((FeedlyArticle) article).sortKey;
            } else {
                date = article.date;
            }
            if (getLatestProviderCrawledTime(article.providerId) < date) {
                providerCrawledTimePrefs.put(article.providerId, date).apply();
                needCommit = true;
            }
        }
        if (needCommit && commitChanges) {
            providerCrawledTimePrefs.apply();
        }
    }

    public long getLatestProviderCrawledTime(String providerId) {
        return providerCrawledTimePrefs.getLong(providerId, 0);
    }

    /**
     * Does nothing unless Utils.canDrawOverlays returns true. It resets the badge of the first
     * mini app only when the badge is positive, so no update call is made when it is already zero.
     */
    public void clearNotificationsBadge() {
        if (!Utils.canDrawOverlays(context)) {
            return;
        }
        Zentania zentania = Zentania.getInstance(context);
        ArrayList<ZentaniaMiniApp> apps = zentania.getAllMiniApps();
        if (!apps.isEmpty()) {
            ZentaniaMiniApp app = apps.get(0);
            if (app.notificationBadgeNumber > 0) {
                app.notificationBadgeNumber = 0;
                zentania.updateMiniApp(app.getAppId(), app);
            }
        }
    }

    public String getUpdateDialogVersion() {
        return prefs.getString("com.zentania.celebs.gnrlprf26", "");
    }

    public void setUpdateDialogVersion(String version) {
        prefs.put("com.zentania.celebs.gnrlprf26", version).apply();
    }

    /**
     * When a forced version is stored and Utils.compareVersions(forceVersion, versionName) returns
     * 1, the update dialog is shown at most once per 3 hours (10,800,000 ms) since the last update
     * message. Any other result clears a stored non-empty version. The time of the message itself
     * is recorded only by setLastUpdateMessageTime.
     */
    public void showUpdateDialogIfNeeded(Activity activity) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String forceVersion = getUpdateDialogVersion();
            if (forceVersion.length() > 0 && Utils.compareVersions(forceVersion, versionName) == 1) {
                if (System.currentTimeMillis() - getLastUpdateMessageTime() > 10800000L) {
                    new UpdateDialog(activity).showDlg();
                }
            } else if (!TextUtils.isEmpty(getUpdateDialogVersion())) {
                setUpdateDialogVersion("");
            }
        } catch (Exception ex) {
            ExceptionHandler.logException(ex);
        }
    }

    public void setLastUpdateMessageTime() {
        prefs.put("com.zentania.celebs.gnrlprf27", System.currentTimeMillis()).apply();
    }

    public long getLastUpdateMessageTime() {
        return prefs.getLong("com.zentania.celebs.gnrlprf27", 0);
    }

    public long getLastZentaniaMiniAppId() {
        return prefs.getLong("com.zentania.celebs.gnrlprf5", 0);
    }

    public void saveLastZentaniaMiniAppId(long miniAppId) {
        prefs.put("com.zentania.celebs.gnrlprf5", miniAppId).apply();
    }

    /**
     * A stored value takes priority; when none exists, the default from SharedAppUtils is returned
     * on every call without being saved.
     */
    public String getMopubKeywords() {
        String result = prefs.getString("com.zentania.celebs.gnrlprf71", null);
        if (result == null) {
            result = SharedAppUtils.get().getDefaultMopubKeywords();
        }
        return result;
    }

    public void openLink(Context activity, ArticleLink articleLink, boolean internalBrowser) {
        ApplicationContext context = ApplicationContext.get(activity);
        pendingArticleLink = null;
        if (!TextUtils.isEmpty(articleLink.link) && !ProviderUtils.openInAppLink(context, articleLink.link, articleLink.providerId)) {
            if (internalBrowser && !articleLink.link.startsWith("market://")) {
                openUrlInInternalReader(activity, articleLink);
            } else {
                openArticleInExternalApp(context, articleLink);
            }
        }
    }

    /**
     * Builds the reader URL with the final argument set to true, whereas the external path passes
     * false. Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
     * non-Activity context, which is why the flag is added for the application context.
     */
    private void openUrlInInternalReader(Context activity, ArticleLink articleLink) {
        final ApplicationContext context = ApplicationContext.get(activity);
        String url = ProviderUtils.getProviderArticleUrl(context, articleLink.link, articleLink.providerId, true);
        log("Opening URL: " + url);
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("ArticleLink", articleLink.toString());
        if (activity instanceof ApplicationContext) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.browser_app_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When no ads object exists, or ad slot 1 has not loaded, it opens the link at once and logs
     * the cancellation. Otherwise it records the pending link and the open time, registers a close
     * callback that opens the link through the application context, and shows the interstitial.
     */
    public void openLinkWithInterstitial(final Context activity, final ArticleLink articleLink, AdsProvider ads, final boolean internalBrowser) {
        final ApplicationContext context = ApplicationContext.get(activity);
        if (ads == null || !ads.isAdLoaded(1)) {
            openLink(context, articleLink, internalBrowser);
            Analytics.getInstance(context).sendEvent("Ads", "Cancel Interstitial Ad", "No Ad Loaded");
        } else {
            log("openLinkWithInterstitial " + articleLink.toString());
            pendingArticleLink = articleLink;
            interstitialOpenTime = System.currentTimeMillis();
            ads.setOnInterstitialAdClose(new Runnable() {
                @Override
                public void run() {
                    openLink(context, articleLink, internalBrowser);
                }
            });
            ads.showInterstitial();
        }
    }

    /**
     * Type-1 links recognised as Facebook URLs go to the Facebook app when com.facebook.katana is
     * installed. All other links go to the browser with the URL from getProviderArticleUrl.
     */
    public void openArticleInExternalApp(ApplicationContext context, ArticleLink articleLink) {
        final String url = ProviderUtils.getProviderArticleUrl(context, articleLink.link, articleLink.providerId, false);
        log("Opening URL: " + url);
        if (!TextUtils.isEmpty(articleLink.link)) {
            if (articleLink.type == 1 &&
                    FBUtils.getInstance().isFacebookUrl(articleLink.link) &&
                    Utils.isPackageInstalled("com.facebook.katana", context)) {
                openArticleInFbApp(context, articleLink.link);
            } else {
                openUrlInExternalBrowser(context, url);
            }
        }
    }

    private void openArticleInFbApp(ApplicationContext context, String link) {
        String id = link.substring(link.indexOf("facebook.com/") + 13, link.length());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://post/" + id));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            openUrlInExternalBrowser(context, link);
        } catch (Exception ex) {
            ExceptionHandler.logException(ex);
        }
    }

    public void openUrlInExternalBrowser(ApplicationContext context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // This is the Browser.EXTRA_APPLICATION_ID extra, carrying the package name so that the
        // browser can reuse one window for launches from this app.
        intent.putExtra("com.android.browser.application_id", context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.browser_app_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads channels_db.csv. Column 0 is the name, 1 the label, 2 a ";"-separated keyword list, 3
     * the location, 4 a flag for catalogue rows, 5 the category and 6 the URL or provider tag.
     * With readTechOnly, only rows with a non-empty column 3 are kept. A row that throws is logged
     * and skipped; an IOException stops reading, and errors on close are ignored.
     */
    public List<ProviderData> readChannelsDB(boolean readTechOnly) {
        List<ProviderData> channels = new ArrayList<>();
        CSVReader reader = null;
        try {
            reader = new CSVReader(new InputStreamReader(context.getAssets().open("channels_db.csv")), 1);
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                ProviderData data = new ProviderData();
                try {
                    if (!readTechOnly || !TextUtils.isEmpty(nextLine[3])) {
                        // Boolean.valueOf returns true only for "true" in any letter case, so
                        // every other value in column 4 marks the row as custom.
                        data.isCustom = !Boolean.valueOf(nextLine[4]);

                        if (data.isCustom) {
                            // A custom row's id is the decimal hashCode of its URL, so rows with
                            // the same URL share an id.
                            data.id = String.valueOf(nextLine[6].hashCode());
                            data.channelId = data.id;
                            data.rssUrl = nextLine[6];
                            if (!TextUtils.isEmpty(nextLine[3])) {
                                data.location = nextLine[3];
                                // A non-empty location also becomes the category; otherwise column
                                // 5 supplies it.
                                data.setCategory(data.location);
                            } else {
                                data.setCategory(nextLine[5]);
                            }
                            data.setProviderName(nextLine[0]);
                            if (!TextUtils.isEmpty(nextLine[2])) {
                                data.keywords = nextLine[2].split(";");
                            }
                        } else {
                            // Catalogue rows reuse the shared ProviderData object from
                            // Providers.providersByKey, so setting label below changes that shared
                            // object as well.
                            data = Providers.providersByKey.get(getProviderId(nextLine[6]));
                        }
                        data.label = nextLine[1];
                        channels.add(data);
                    }
                } catch (Exception ex) {
                    ExceptionHandler.logException(ex);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
        }
        return channels;
    }

    /**
     * Reads locations.csv with the columns name, latitude, longitude and address. Empty
     * coordinates keep the LocationData defaults. A row that throws is logged but still added,
     * carrying whatever fields were set before the failure.
     */
    public List<LocationData> readLocationsDB() {
        List<LocationData> locations = new ArrayList<>();
        CSVReader reader = null;
        try {
            reader = new CSVReader(new InputStreamReader(context.getAssets().open("locations.csv")), 1);
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                LocationData data = new LocationData();
                try {
                    data.name = nextLine[0];
                    if (!TextUtils.isEmpty(nextLine[1])) {
                        data.latitude = Double.valueOf(nextLine[1]);
                    }
                    if (!TextUtils.isEmpty(nextLine[2])) {
                        data.longitude = Double.valueOf(nextLine[2]);
                    }
                    data.address = nextLine[3];
                } catch (Exception ex) {
                    ExceptionHandler.logException(ex);
                }
                locations.add(data);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
        }
        return locations;
    }

    public String getUserCountry() {
        return prefs.getString("com.zentania.celebs.gnrlprf70", "");
    }

    public void setUserCountry(String country) {
        prefs.put("com.zentania.celebs.gnrlprf70", country).apply();
    }

    /**
     * Languages are stored comma-separated. When nothing is stored, the result is a single-element
     * list holding the device language.
     */
    public List<String> getUserLanguages() {
        String languages = prefs.getString("com.zentania.celebs.gnrlprf69", "");
        try {
            if (TextUtils.isEmpty(languages)) {
                return Collections.singletonList(Locale.getDefault().getLanguage());
            } else {
                return Arrays.asList(languages.split(","));
            }
        } catch (Exception ex) {
            ExceptionHandler.logException(ex);
        }
        return Collections.emptyList();
    }

    /**
     * With one language, that language is returned. With several, the device language is returned
     * if it is among them, otherwise the first one; for example, ["de", "fr"] on a "fr" device
     * gives "fr". An empty list gives null.
     */
    public String getUserDefaultLanguage() {
        List<String> languages = getUserLanguages();
        String defaultLanguage = null;
        if (languages.size() == 1) {
            defaultLanguage = languages.get(0);
        } else if (languages.size() > 1) {
            String systemLanguage = Locale.getDefault().getLanguage();
            for (String language : languages) {
                if (TextUtils.equals(language, systemLanguage)) {
                    defaultLanguage = language;
                    break;
                }
            }
            if (defaultLanguage == null) {
                defaultLanguage = languages.get(0);
            }
        }
        return defaultLanguage;
    }

    public void setUserLanguages(List<String> languages) {
        prefs.put("com.zentania.celebs.gnrlprf69", TextUtils.join(",", languages)).apply();
    }

    /**
     * Collects, without duplicates, the supported languages of installed locales whose country
     * matches, ignoring case. Example: "CH" with de_CH and fr_CH available and both languages
     * supported gives [de, fr]. When nothing matches, the device language is returned.
     */
    public ArrayList<String> getLanguageByCountry(String country) {
        ArrayList<String> languagesByCountry = new ArrayList<>();
        List<String> supportedLanguages = Arrays.asList(BuildConfig.supportedLocales);
        if (!TextUtils.isEmpty(country)) {
            for (Locale locale : Locale.getAvailableLocales()) {
                if (locale.getCountry().equalsIgnoreCase(country) && supportedLanguages.contains(locale.getLanguage())) {
                    if (!languagesByCountry.contains(locale.getLanguage())) {
                        languagesByCountry.add(locale.getLanguage());
                    }
                }
            }
        }
        if (languagesByCountry.isEmpty()) {
            languagesByCountry.add(Locale.getDefault().getLanguage());
        }
        return languagesByCountry;
    }

    /**
     * Uses Locale.US so that the address fields come back in a fixed locale. Only the first match
     * is requested. A null location, an IOException or no results all give null.
     */
    public Address getAddressFromLocation(Location location) {
        if (location != null) {
            Geocoder geocoder = new Geocoder(context, Locale.US);
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException ex) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        }
        return null;
    }

    public String getCountryFromLocation(Location location) {
        Address address = getAddressFromLocation(location);
        if (address != null) {
            return address.getCountryCode();
        }
        return null;
    }

    /**
     * Returns null for a null location, for a failed lookup and for addresses outside "US". When
     * exactly one entry in locationsDB matches the address's admin area, that entry's name is
     * returned. When several match, the nearest of them wins; when none match, the nearest of all
     * entries wins.
     */
    public String getDefaultLocation(Location location, List<LocationData> locationsDB) {
        if (location == null) {
            return null;
        }

        Address address = getAddressFromLocation(location);
        if (address != null && TextUtils.equals(address.getCountryCode(), "US")) {
            ArrayList<LocationData> options = new ArrayList<>();
            for (LocationData data : locationsDB) {
                if (TextUtils.equals(address.getAdminArea(), data.address)) {
                    options.add(data);
                }
            }

            if (!options.isEmpty() && options.size() <= 1) {
                return options.get(0).name;
            }

            if (options.isEmpty()) {
                options = new ArrayList<>(locationsDB);
            }

            // pick the nearest location
            float currentDistance = 0;
            String nearestName = null;
            for (LocationData data : options) {
                Location destLocation = new Location("dest");
                destLocation.setLatitude(data.latitude);
                destLocation.setLongitude(data.longitude);

                float newDistance = location.distanceTo(destLocation);
                // currentDistance == 0 means no candidate has been measured yet, so the first
                // location always becomes the nearest and later ones replace it only if they are
                // closer.
                if (currentDistance == 0 || newDistance < currentDistance) {
                    currentDistance = newDistance;
                    nearestName = data.name;
                }
            }
            return nearestName;
        } else {
            return null;
        }
    }

    /**
     * Keeps only custom channels whose location equals the given name. A null name matches
     * channels whose location is null.
     */
    public List<ProviderData> getDefaultLocalChannels(List<ProviderData> allChannels, String defaultLocation) {
        List<ProviderData> localDefaults = new ArrayList<>();
        for (ProviderData data : allChannels) {
            if (data.isCustom && TextUtils.equals(data.location, defaultLocation)) {
                localDefaults.add(data);
            }
        }
        return localDefaults;
    }

    /**
     * A channel is marked visible if any of its keywords is the name of an installed package, or
     * if its label appears inside any bookmark or inside any of the 10 most-visited URLs.
     * Bookmarks and visited URLs are loaded once before the loop.
     */
    public List<ProviderData> getDefaultEnabledChannels(List<ProviderData> providers) {
        List<ProviderData> visibleProviders = new ArrayList<>();

        List<String> bookmarks = Utils.getBookmarks(context);
        List<String> visitedUrls = Utils.getMostVisitedUrls(context, 10);

        for (ProviderData data : providers) {
            boolean visible = false;
            if (data.keywords != null) {
                for (String packageName : data.keywords) {
                    if (Utils.isPackageInstalled(packageName, context)) {
                        visible = true;
                        break;
                    }
                }
            }

            if (!visible && !TextUtils.isEmpty(data.label)) {
                for (String url : bookmarks) {
                    if (url.contains(data.label)) {
                        visible = true;
                        break;
                    }
                }
            }

            if (!visible && !TextUtils.isEmpty(data.label)) {
                for (String url : visitedUrls) {
                    if (url.contains(data.label)) {
                        visible = true;
                        break;
                    }
                }
            }

            if (visible) {
                visibleProviders.add(data);
            }
        }
        return visibleProviders;
    }

    private void log(String message) {
        Utils.logDebug(message, "Api");
    }

    /**
     * Returns the provider id unchanged, so channel ids and provider keys are the same in this
     * class.
     */
    public String getChannelId(String providerId) {
        return providerId;
    }

    /**
     * Always returns 0 and changes no state.
     */
    public int incrementTabBadge() {
        return 0;
    }
}
