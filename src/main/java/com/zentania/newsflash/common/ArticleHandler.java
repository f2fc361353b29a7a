/*
 * Decides what happens to each incoming article and raises the matching user alert. handleArticle
 * sorts an article into one of four cases: flagged, test, new, or ignored. New and test articles
 * go through showNotification, which plays sound, vibrates, and then shows either a bubble or a
 * system notification. Accepted articles also bump the tab badge, send a package-scoped refresh
 * broadcast and are saved through Api. The skipped-notification count and last-notification time
 * are kept in Api, so they carry over from one call to the next.
 */
package com.zentania.newsflash.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zentania.celebs.R;
import com.zentania.newsflash.MainScreen;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.FbArticle;

/**
 * Holds three PersistentData stores opened on one context. Only notifiedArticles is written here;
 * the other two are only read.
 */
public class ArticleHandler {
    private Context context;
    private Api api;

    PersistentData deletedArticleIds;

    PersistentData notifiedArticles;

    PersistentData articleIds;

    /**
     * The handler reads the context field, so the constructor must assign it before the stores and
     * Api are built.
     */
    public ArticleHandler(ApplicationContext context) {
        this.context = context;
        articleIds = new PersistentData("prf2", this.context);
        deletedArticleIds = new PersistentData("prf4", this.context);
        notifiedArticles = new PersistentData("prf1", this.context);
        api = Api.getInstance(context);
    }

    /**
     * Same as calling the two-argument form with isServerFlagged set to true.
     */
    public void handleArticle(Article article) {
        handleArticle(article, true);
    }

    /**
     * Any exception, including a failed FbArticle cast in getNotificationText, is caught and
     * logged, so the caller never sees one.
     */
    @SuppressWarnings("ConstantConditions")
    public void handleArticle(Article article, boolean isServerFlagged) {
        try {
            // The checks run in order. Flagged articles are only logged. Test articles always
            // notify, with a count of 1. Any other article is accepted only if all of these hold:
            // its id is in neither store, it is newer than the provider's last-cleared time, it is
            // newer than the latest crawl when it is type 1, and its provider is enabled or is
            // "system".
            if (article.flagged == true)
                log("Received Test: " + article);

            else if (article.test == true) {
                showNotification(article, 1);
                Intent intent = new Intent("com.zentania.celebs.REFRESH_ALERTS");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                api.saveArticle(article);
                api.incrementTabBadge();
            }

            else if ((!articleIds.contains(article.articleId) && !deletedArticleIds.contains(article.articleId) && article.date > api.getLastClearedArticleTime(article.providerId)
                    && (article.type != 1 || article.date > api.getLatestProviderCrawledTime(article.providerId))
                    && (api.getIsProviderEnabled(article.providerId) || TextUtils.equals(article.providerId, "system")))) {

                // Nothing is shown while MainScreen is visible, but the badge, broadcast and save
                // below still run.
                if (api.getShouldShowNotifications() && MainScreen.isShown() == false) {
                    int numberOfSkippedNotifications = api.getNumberOfSkippedNotifications();
                    // When a bubble badge already exists, it is incremented and the skip counter
                    // is left alone. Otherwise the skip is counted, so the next alert can show how
                    // many it covers.
                    if (shouldSkipNotification()) {
                        if(Common.isZentaniaNotificationBadgeExists(api.getLastZentaniaMiniAppId(), context))
                            Common.incrementZentaniaNotificationBadge(true, api.getLastZentaniaMiniAppId(), context);
                        else {
                            api.setNumberOfSkippedNotifications(++numberOfSkippedNotifications);
                            log("increase number of skipped notifications to " + numberOfSkippedNotifications);
                        }

                    } else {
                        // The count includes skipped alerts. For example, with 3 skipped, the
                        // alert shows 4, and the counter is then reset to zero.
                        showNotification(article, numberOfSkippedNotifications + 1);
                        api.setLastNotificationTime(System.currentTimeMillis());
                        api.clearNumberOfSkippedNotifications();
                    }

                }

                // The badge and broadcast still happen when the notification was suppressed or
                // skipped.
                api.incrementTabBadge();
                try {
                    Intent intent = new Intent("com.zentania.celebs.REFRESH_ALERTS");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
                // This runs after showNotification, so the bubble's newer-than-latest check
                // compares against the previous latest time.
                api.setLatestArticleTime(article, isServerFlagged);
                api.saveArticle(article);
            }
            else {
                // Logs the first matching reason. An article that fails only the crawl-time check
                // gets no specific message here.
                if (articleIds.contains(article.articleId))
                    log("article id already exist " + article.articleId);
                else if (deletedArticleIds.contains(article.articleId))
                    log("article id already deleted " + article.articleId);
                else if (article.date <= api.getLastClearedArticleTime(article.providerId))
                    log("article id " + article.articleId + " already deleted. Last cleared article time: " + api.getLastClearedArticleTime(article.providerId) + " Article time: " + article.date);
                else if (!api.getIsProviderEnabled(article.providerId))
                    log("Provider " + article.providerId + " not enabled");

                ExceptionHandler.debugLogException(new RuntimeException("Article Ignored"), "Article", article.toString());
                log("No New Articles");
            }
            // Runs for flagged, test, accepted and ignored articles alike, but not after an
            // exception.
            api.setLatestPushReceivedTime(article, isServerFlagged);
        } catch (NumberFormatException e) {
            log("NumberFormatException");
        } catch (Exception e) {
            // If article.toString() itself throws, only the provider id is attached, and only when
            // it is not null.
            try {
                ExceptionHandler.setCustomInfo("Article", article.toString());
            }
            catch (Exception e1) {
                if(article.providerId != null)
                    ExceptionHandler.setCustomInfo("Article Provider", article.providerId);
            }
            ExceptionHandler.logException(e);
        }
    }

    /**
     * The sound and vibration settings are checked on their own, so either can fire whether a
     * bubble or a system notification follows.
     */
    @SuppressWarnings("ConstantConditions")
    private void showNotification(Article article, int notificationCount) {

        if (api.getShouldSoundNotification()) {
            api.startAlarmSound();
        }
        if (api.getShouldVibrate()) {

            api.startVibrate();
        }

        // The bubble path never builds a system notification. Its text stays null unless every
        // condition on the next line holds.
        if (api.getShouldUseZentania()) {
            String zentaniaBubbleText = null;
            // Text is shown only when the article is newer than the provider's latest article, or
            // when more than 5000 ms have passed since the last one was received. For example, a
            // second article arriving 2000 ms later with an older date gets no text.
            if (api.getShouldShowNotificationText() && !InternalMainScreen.isShown() && (article.date > api.getLatestArticleTime(article.providerId) || System.currentTimeMillis() - api.getLatestArticleReceivedTime() > 5000))
                zentaniaBubbleText = getNotificationText(article);

            // A zero counter is sent while InternalMainScreen is visible.
            int zentaniaBubbleCounter = (InternalMainScreen.isShown() ? 0: notificationCount);
            Common.showZentaniaBubble(zentaniaBubbleText, api.getShouldShowBubbleBadge(), api, ApplicationContext.get(context), zentaniaBubbleCounter, article.test);
        } else {
            // The channel id is the app_name string, so it follows that resource.
            String notificationText = getNotificationText(article);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon))
                    .setContentTitle(notificationText)
                    .setSubText(notificationText)
                    .setContentText(context.getText(R.string.android_notification_content))
                    .setTicker(article.content)
                    .setVibrate(new long[]{})
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText).setSummaryText(context.getText(R.string.android_notification_content)).setBigContentTitle(null));

            // Priority is set only on API 16 and above. On API 21 and above, the app icon is
            // replaced by a dedicated small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(com.zentania.newsflash.R.drawable.notification);
            }

            Intent resultIntent = new Intent(context, MainScreen.class);

            // Open the main screen with its parent stack when the notification is tapped
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainScreen.class);
            stackBuilder.addNextIntent(resultIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT makes each alert reuse and update one
            // PendingIntent.
            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));


            NotificationManager manager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = builder.build();


            // Every alert uses id 2, so a new one replaces the previous alert instead of stacking;
            // the services' foreground notices use other ids, so stopping them leaves it standing.
            manager.notify(2, notification);

        }

        // One fixed key holds only the most recent notified id. Each new id overwrites the last,
        // and test articles are not recorded.
        if (!article.flagged && !article.test) {
            notifiedArticles.put("com.zentania.celebs.gnrlprf3", article.articleId).apply();
        }
    }

    /**
     * Type 1 articles must be FbArticle instances for the cast to work. The result can be null if
     * the final fallback field is null.
     */
    private String getNotificationText(Article article) {
        String text;
        // For type 1, the first non-empty field wins, in this order: content, attachmentTitle,
        // attachmentText, title, providerName.
        if (article.type == 1) {
            FbArticle fbArticle = ((FbArticle) article);
            if (!TextUtils.isEmpty(fbArticle.content))
                text = fbArticle.content;
            else if (!TextUtils.isEmpty(fbArticle.attachmentTitle))
                text = fbArticle.attachmentTitle;
            else if (!TextUtils.isEmpty(fbArticle.attachmentText))
                text = fbArticle.attachmentText;
            else if (!TextUtils.isEmpty(fbArticle.title))
                text = fbArticle.title;
            else
                text = fbArticle.providerName;
        }
        else if (article.type == 2) {
            // Type 2 uses content, then title, then providerName. Every other type uses title
            // directly.
            if (!TextUtils.isEmpty(article.content))
                text = article.content;
            else if (!TextUtils.isEmpty(article.title))
                text = article.title;
            else
                text = article.providerName;
        } else
            text = article.title;

        return text;
    }

    /**
     * A frequency of 0 turns throttling off. Otherwise, an alert is skipped while the time since
     * the last one is under the frequency. For example, with 60000 and 20000 ms elapsed, it is
     * skipped.
     */
    private boolean shouldSkipNotification() {
        boolean shouldSkip = api.getNotificationFrequency() != 0 && System.currentTimeMillis() - api.getLastNotificationTime() < api.getNotificationFrequency();
        log("shouldSkipNotification " + shouldSkip);
        return shouldSkip;
    }

    private void log(String msg) {
        Utils.d(msg, ArticleHandler.class.getSimpleName());
    }

}
