/*
 * Collects static helpers used across the app: API-level feature checks, article sorting, and the
 * floating bubble and notifications built with the Zentania SDK. showZentaniaBubble and
 * incrementZentaniaNotificationBadge check overlay permission first. Without it they remove the
 * SDK's mini apps and post the notification from addEnableFloatingAlertsNotification instead. The
 * bubble's mini app id is kept through Api, so later calls update that bubble rather than adding
 * another. Both notification builders post under a fixed id, so posting again replaces the earlier
 * notification of the same kind.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.zentania.celebs.R;
import com.zentania.newsflash.AppConsts;
import com.zentania.newsflash.AppUtils;
import com.zentania.newsflash.MainScreen;
import com.zentania.newsflash.common.asynctasks.UrlShortenerTask;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.dialogs.EnableOverlayDialog;
import com.zentania.newsflash.common.dialogs.IOnDialogResult;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;
import com.zentania.sdk.ZentaniaPersistentMiniApp;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Common {

    /**
     * Facebook providers need API 15 or higher; CustomProvidersService skips type 2 providers
     * below that.
     */
    public static boolean isFbSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * The Feedly and Twitter checks both return true, so CustomProvidersService gates type 0 and
     * type 3 providers only by provider type and, for Twitter, by login.
     */
    public static boolean isFeedlySupported() {
        return true;
    }

    public static boolean isTwitterSupported() {
        return true;
    }

    public static void forceRTLIfSupported(Activity act) {
        // setLayoutDirection exists only from API 17, so older devices keep their default layout
        // direction.
        if (Build.VERSION.SDK_INT >= 17) {
            act.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /**
     * Sorts the given list in place, newest first: the comparator returns 1 when the left date is
     * smaller, so larger dates move to the front. For example, dates 10, 30, 20 end as 30, 20, 10.
     * Equal dates return 0, and Collections.sort is stable, so those keep their input order.
     */
    public static void sortArticles(final int sortType, List<? extends Article> articles) {
        Collections.sort(articles, new Comparator<Article>() {
            @Override
            public int compare(Article lhs, Article rhs) {
                long leftArticleDate = getArticleSortDate(sortType, lhs);
                long rightArticleDate = getArticleSortDate(sortType, rhs);
                if (leftArticleDate < rightArticleDate)
                    return 1;
                else if (leftArticleDate > rightArticleDate)
                    return -1;
                else
                    return 0;
            }
        });
    }

    /**
     * Sort type 2 always uses the publication date. Any other type uses arrivalDate for push
     * articles and the publication date for the rest, so pushed items rank by when they reached
     * the device.
     */
    private static long getArticleSortDate(int sortType, Article article) {
        long result;
        switch (sortType) {
            case 2:
                result = article.date;
                break;
            default:
                if (article.push)
                    result = article.arrivalDate;
                else
                    result = article.date;
        }
        return result;
    }

    public static void releaseMopubImageCache() {
    }

    /**
     * Clears the menu-key flag on this context's ViewConfiguration by reflection, so the overflow
     * menu button shows even where a hardware menu key exists. Any exception, such as a missing
     * field, is ignored and leaves the default behavior.
     */
    public static void forceOverflowMenuButton(Context context) {
        try {
            ViewConfiguration viewConfig = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(viewConfig, false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same as the full overload, with the three-minute snooze kept.
     */
    public static void showZentaniaBubble(String popText, boolean increaseBadge, Api api, ApplicationContext app, int badgeDifference) {
        showZentaniaBubble(popText, increaseBadge, api, app, badgeDifference, false);
    }

    public static void showZentaniaBubble(String popText, boolean increaseBadge, Api api, ApplicationContext app, int badgeDifference, boolean ignoreSnooze) {
        // Without overlay permission no bubble can be drawn, so existing mini apps are removed and
        // the user is asked through a notification to grant it.
        if (!Utils.canDrawOverlays(app)) {
            Zentania.getInstance(app).removeAllMiniApps();

            addEnableFloatingAlertsNotification(app);
        } else {
            Zentania instance = Zentania.getInstance(app);
            long lastId = api.getLastZentaniaMiniAppId();
            // lock screen availability flags passed to the Zentania SDK
            int availability = ZentaniaMiniApp.FLAG_AVAILABLE_ON_LOCK_SCREEN;
            if (!api.getShouldShowOnLockScreen())
                availability = ZentaniaMiniApp.FLAG_NOT_AVAILABLE_ON_LOCK_SCREEN;
            // The snooze is three minutes in milliseconds (180000); ignoreSnooze sets it to zero.
            long snoozeDuration = 3 * 60 * 1000;
            if (ignoreSnooze)
                snoozeDuration = 0;
            // A null lookup means the saved id matches no live mini app, so a new persistent mini
            // app is built and its id is saved.
            if (instance.getMiniApp(lastId) == null) {
                ZentaniaPersistentMiniApp miniApp = new ZentaniaPersistentMiniApp(app, new Intent(app, FloatingMainActivity.class));
                float sizeScale = api.getBubbleSize() / 100f;
                // Maps the stored percentage onto a bubble size of 10 to 50 for inputs from 0 to
                // 100. For example, 50 gives (int)(40 * 0.5) + 10 = 30, and 100 gives 50.
                int size = (int) (40 * sizeScale) + 10;
                miniApp.setBubbleSize(size);
                miniApp.setIconOpacity(api.getIconOpacity());
                miniApp.setLockScreenAvailability(availability);
                miniApp.notificationSnoozeDuration = snoozeDuration;

                // getIdentifier returns 0 when no such drawable exists; in that case setIcon is
                // skipped and the SDK's own icon stays.
                int iconId = app.getResources().getIdentifier("bubble_icon", "drawable", app.getPackageName());
                if (iconId != 0)
                    miniApp.setIcon(app, iconId);

                // The text appears only when the user enabled notification text, while the title
                // is always the app name.
                if (api.getShouldShowNotificationText())
                    miniApp.notificationText = popText;
                miniApp.contentTitle = app.getResources().getString(R.string.app_name);
                miniApp.bubbleBackgroundColor = app.getResources().getColor(R.color.bubble_color);
                // A new bubble starts its badge at badgeDifference capped at 99, so 120 becomes
                // 99. Without increaseBadge the badge is left unset.
                if (increaseBadge) {
                    if (badgeDifference <= 99)
                        miniApp.notificationBadgeNumber = badgeDifference;
                    else
                        miniApp.notificationBadgeNumber = 99;
                }
                miniApp.allowUserToDismiss(true);

                long id = instance.addMiniApp(miniApp);
                // Saving the returned id lets the next call find this bubble and take the update
                // branch.
                api.saveLastZentaniaMiniAppId(id);
            } else {
                // Size, opacity, lock-screen availability and snooze are reapplied on every call,
                // so changed settings reach a bubble that already exists.
                ZentaniaPersistentMiniApp miniApp = (ZentaniaPersistentMiniApp) instance.getMiniApp(lastId);
                float sizeScale = api.getBubbleSize() / 100f;
                int size = (int) (40 * sizeScale) + 10;
                miniApp.setBubbleSize(size);
                miniApp.setIconOpacity(api.getIconOpacity());
                miniApp.setLockScreenAvailability(availability);
                miniApp.notificationSnoozeDuration = snoozeDuration;

                if (popText != null) {
                    miniApp.notificationText = popText;
                    if (increaseBadge) {
                        // The sum is taken as a long and capped at 99. For example, a badge of 95
                        // plus 10 gives 105, stored as 99.
                        long totalBadge = miniApp.notificationBadgeNumber + badgeDifference;
                        if (totalBadge <= 99)
                            miniApp.notificationBadgeNumber = (int) totalBadge;
                        else
                            miniApp.notificationBadgeNumber = 99;
                    }
                    // With new text the update also notifies. Without text, the branch below only
                    // stores a raised badge through updateMiniApp, and makes no SDK call when the
                    // badge is not increased.
                    instance.updateMiniAppAndNotify(lastId, miniApp);
                } else {
                    if (increaseBadge) {
                        long totalBadge = miniApp.notificationBadgeNumber + badgeDifference;
                        if (totalBadge <= 99)
                            miniApp.notificationBadgeNumber = (int) totalBadge;
                        else
                            miniApp.notificationBadgeNumber = 99;

                        instance.updateMiniApp(lastId, miniApp);
                    }
                }
            }
        }
    }

    /**
     * With requireExist, the badge grows only when it already shows 1 to 98, so 0 stays 0 and the
     * badge never passes 99. Without it, an existing mini app is incremented with no cap. A
     * missing mini app is left alone.
     */
    public static void incrementZentaniaNotificationBadge(boolean requireExist, long miniAppId, Context context) {
        if (!Utils.canDrawOverlays(context)) {
            Zentania.getInstance(context).removeAllMiniApps();

            addEnableFloatingAlertsNotification(ApplicationContext.get(context));
        } else {
            Zentania zentaniaSDK = Zentania.getInstance(context);

            ZentaniaMiniApp miniApp = zentaniaSDK.getMiniApp(miniAppId);
            if (miniApp != null &&
                    ((requireExist && miniApp.notificationBadgeNumber > 0 && miniApp.notificationBadgeNumber < 99) || !requireExist)) {
                miniApp.notificationBadgeNumber++;
                zentaniaSDK.updateMiniApp(miniAppId, miniApp);
            }
        }
    }

    /**
     * True only when the mini app exists and shows a badge above zero.
     */
    public static boolean isZentaniaNotificationBadgeExists(long miniAppId, Context context) {
        ZentaniaMiniApp miniApp = Zentania.getInstance(context).getMiniApp(miniAppId);

        return miniApp != null && miniApp.notificationBadgeNumber > 0;
    }

    /**
     * Counts every mini app the SDK holds, not only the one whose id Api saves.
     */
    public static boolean isZentaniaBubbleExists(Context ctx) {
        return Zentania.getInstance(ctx).getAllMiniApps().size() > 0;
    }

    /**
     * Returns the stored test group, generating one on first use. Type and value are saved only
     * when generation returns non-null, so a null result is retried on the next call and may be
     * returned to the caller.
     */
    public static String getABTestingValue(ApplicationContext app) {
        String ab = Api.getInstance(app).getABTestingValue();
        if (ab == null) {
            ab = AppUtils.generateAbTesting(app);
            if (ab != null) {
                Api.getInstance(app).setABTestingType(AppConsts.appKey);
                Api.getInstance(app).setABTestingValue(ab);
            }
        }

        return ab;
    }

    /**
     * Builds a test article as JSON, using the current time for the id and date and the test
     * string as both title and content. It then passes the article through ArticleHandler as if it
     * had arrived.
     */
    public static void generateTestArticle(ApplicationContext ctx) {
        String json = " { \"id\" : \"" + System.currentTimeMillis() + "\", \"date\" : " + System.currentTimeMillis() + ", \"title\" : \"" + ctx.getString(R.string.test_newsflash)
                + "\", \"content\" : \"" + ctx.getString(R.string.test_newsflash) + "\", \"test\" : true }";
        Article test = Article.fromJson(json);
        // arrivalDate and the test flag are set directly on the parsed object, independent of what
        // the JSON parser fills in.
        test.arrivalDate = System.currentTimeMillis();
        test.test = true;
        new ArticleHandler(ctx).handleArticle(test);
    }

    public static void openPromoAppLink(ApplicationContext appCtx) {
        // The store link is the promo prefix string followed by this package name. Android
        // requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is not
        // an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appCtx.getString(R.string.zentania_app_promo) + "com.zentania.celebs"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appCtx.startActivity(intent);
    }

    /**
     * Same as the full overload, with the app icon as the large icon.
     */
    static void addChannelNotification(ApplicationContext ctx, String chName, String action) {
        addChannelNotification(ctx, chName, action, null);
    }

    static void addChannelNotification(ApplicationContext ctx, String chName, String action, Bitmap channelIcon) {
        // The text is formatted with the channel name and the app name, and the channel name also
        // serves as the title.
        String notifText = ctx.getString(R.string.click_to_add_channel, chName, ctx.getString(R.string.app_name));

        int icon = ctx.getApplicationInfo().icon;
        Bitmap iconBitmap = channelIcon != null ? channelIcon : BitmapFactory.decodeResource(ctx.getResources(), icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(icon)
                .setLargeIcon(iconBitmap)
                .setContentTitle(chName)
                .setContentText(notifText)
                .setTicker(notifText)
                .setVibrate(new long[]{})
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(ctx, R.color.gen_primaryColor))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notifText)
                        .setBigContentTitle(null));

        // Only the evt4 and evt8 actions get high priority; other actions keep the default one.
        if ((TextUtils.equals(action, "com.zentania.newsflash.common.evt4") || TextUtils.equals(action, "com.zentania.newsflash.common.evt8")) &&
                Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            builder = builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // From Lollipop on, the small icon becomes the notification drawable, replacing the
        // launcher icon set above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(com.zentania.newsflash.R.drawable.notification);
        }

        // Approve broadcasts the caller's action and Cancel broadcasts evt7, both to
        // AddProvidersBroadcastReceiver. They share request code 0 but differ by action, so
        // Android keeps them as separate PendingIntents, each able to fire once.
        Intent approveIntent = new Intent(ctx, AddProvidersBroadcastReceiver.class);
        approveIntent.setAction(action);
        PendingIntent approvePendingIntent = PendingIntent.getBroadcast(ctx, 0, approveIntent, PendingIntent.FLAG_ONE_SHOT);
        Intent cancelIntent = new Intent(ctx, AddProvidersBroadcastReceiver.class);
        cancelIntent.setAction("com.zentania.newsflash.common.evt7");
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(ctx, 0, cancelIntent, PendingIntent.FLAG_ONE_SHOT);
        // Tapping the notification body has the same effect as the Approve button.
        builder.setContentIntent(approvePendingIntent);
        builder.addAction(com.zentania.newsflash.R.drawable.ic_notification_ok, ctx.getString(R.string.approve), approvePendingIntent);
        builder.addAction(com.zentania.newsflash.R.drawable.ic_notification_cancel, ctx.getString(R.string.cancel), cancelPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means a newer channel notification replaces any that is still shown.
        mNotificationManager.notify(415893, builder.build());
    }

    /**
     * Wraps the callback so the result of UrlShortenerTask for this url is passed straight
     * through.
     */
    static void shortenUrl(String url, Activity act, final UrlShortenerTask.IOnPostExecute callback) {
        UrlShortenerTask shortTask = new UrlShortenerTask(act, new UrlShortenerTask.IOnPostExecute() {
            @Override
            public void onPostExecute(String res) {
                callback.onPostExecute(res);
            }
        });
        shortTask.run(url);
    }

    /**
     * Returns null and shows nothing when overlay permission is already granted; otherwise it
     * returns the dialog it showed.
     */
    static EnableOverlayDialog showEnableFloatingNotificationsDialog(final Activity activity, final int requestCode, final IOnDialogResult dialogResult) {
        EnableOverlayDialog dlg = null;
        if (!Utils.canDrawOverlays(activity)) {
            dlg = new EnableOverlayDialog(activity, new IOnDialogResult() {
                @Override
                public void onApprove() {
                    // Opens the overlay settings screen. About 500 ms later a hint toast is shown
                    // on the main thread, worded for MIUI when that system is detected.
                    Utils.gotoManageOverlayScreen(activity, requestCode);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!MiuiUtils.isMIUI())
                                Toast.makeText(activity, activity.getString(R.string.enable_drawing_over_other_apps_hint), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(activity, activity.getString(R.string.enable_drawing_over_other_apps_miui_hint), Toast.LENGTH_LONG).show();
                        }
                    }, 500);

                    // The caller's callback may be null; it runs right after the settings screen
                    // and the delayed toast are started.
                    if (dialogResult != null)
                        dialogResult.onApprove();
                }

                @Override
                public void onCancel() {
                    if (dialogResult != null)
                        dialogResult.onCancel();
                }
            });

            dlg.showDlg();
        }
        return dlg;
    }

    /**
     * Posted by the bubble methods whenever overlay permission is missing.
     */
    static void addEnableFloatingAlertsNotification(ApplicationContext ctx) {
        String notifText = ctx.getString(R.string.press_to_enable_floating_notifications);

        int icon = ctx.getApplicationInfo().icon;
        Bitmap iconBitmap = BitmapFactory.decodeResource(ctx.getResources(), icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(icon)
                .setLargeIcon(iconBitmap)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(notifText)
                .setTicker(notifText)
                .setVibrate(new long[]{})
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(ctx, R.color.gen_primaryColor))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notifText)
                        .setBigContentTitle(null));

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            builder = builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(com.zentania.newsflash.R.drawable.notification);
        }

        // Every bubble call made without permission reposts under the same id, so only the first
        // post alerts and later ones update silently.
        builder.setOnlyAlertOnce(true);

        // Tapping opens MainScreen with its declared parent stack behind it. FLAG_UPDATE_CURRENT
        // reuses the PendingIntent for request code 0 and refreshes its extras.
        Intent mainApp = new Intent(ctx, MainScreen.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        stackBuilder.addParentStack(MainScreen.class);
        stackBuilder.addNextIntent(mainApp);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(22243, builder.build());
    }
}
