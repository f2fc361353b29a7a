/*
 * Looks for one new social source to suggest to the user and then stops. onStartCommand runs a
 * Facebook check and a Twitter check, and each compares the newest liked page or followed account
 * with what the last run stored. When the entry is new, the check saves it through Api as the
 * recommended provider, loads its picture with Picasso and posts a channel notification. Each
 * check is a task key in pendingTasks: onStart marks it running, onFinish marks it done, and the
 * service stops itself once no task is still running.
 */
package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.facebook.GraphRequestAsyncTask;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.newsflash.common.datasets.TwitterProviderData;
import com.zentania.newsflash.common.datasets.TwitterSearchResult;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;
import com.zentania.sdk.WZentaniaHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OfferProvidersService extends Service {

    /**
     * Set when a check has made a suggestion, so the other check makes none; onFinish clears it
     * when the run ends.
     */
    boolean providerFound = false;
    Api api;
    /**
     * Task key ("fbp" or "twu") to whether it is still running; null between runs, so a non-null
     * map at start means an earlier run has not finished.
     */
    private HashMap<String, Boolean> pendingTasks;
    /**
     * Holds the timeout posts, tagged by task key so onFinish can drop them.
     */
    private WZentaniaHandler zentaniaHandler;
    // Picasso holds its targets weakly: the service keeps them until the pictures arrive
    private Target facebookPictureTarget, twitterPictureTarget;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O the service first goes to the foreground, through a helper, with
        // notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int NOTIFICATION_ID = 0x1;
            Utils.startForegroundInvisible(this, NOTIFICATION_ID);
        }
        // An earlier run still pending is only logged; its state is kept and this run adds to it.
        if (pendingTasks != null){
            ExceptionHandler.logException(new RuntimeException("Invalid start command"));
        }
        api = Api.getInstance(ApplicationContext.get(this));

        // Without network, or with offers turned off, the service stops at once and no task
        // starts.
        if (Utils.isNetworkAvailable(this) && api.getShouldOfferProviders()) {
            if (zentaniaHandler == null) {
                zentaniaHandler = new WZentaniaHandler();
            }
            checkForNewFBPages();
            checkForNewTwitterUsers();
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void checkForNewFBPages() {
        try {
            // Needs a login with both public_profile and user_likes; without it no task starts, so
            // this check does not hold the service.
            if (!providerFound && FBUtils.getInstance().isLoggedIn(Arrays.asList("public_profile", "user_likes"))) {
                onStart("fbp");
                final GraphRequestAsyncTask likedPagesTask = FBUtils.getInstance().getLikedPages(new OnActionListener<List<SearchResult>>() {
                    @Override
                    public void onComplete(final List<SearchResult> result) {
                        // result.get(0) is taken as the latest like; an empty result or a
                        // suggestion already made just ends the task.
                        if (!providerFound && !result.isEmpty()) {
                            SearchResult lastLike = result.get(0);
                            logMessage("last like " + lastLike.link +" "+ lastLike.title);
                            final String id = FBUtils.getInstance().getProviderId(lastLike.link, lastLike.id);
                            // Only a like newer than the stored time counts. Example: stored 0 and
                            // a like at 1000 records 1000 without a suggestion, as the first run
                            // only sets the baseline; a later like at 1500 is suggested unless its
                            // id is already a custom provider.
                            if (api.getLastFacebookLikeTime() < lastLike.timestamp) {
                                if (api.getLastFacebookLikeTime() != 0 && !api.getCustomProviders().containsKey(id)) {
                                    final ProviderData data = new ProviderData();
                                    data.id = id;
                                    data.channelId = id;
                                    data.isCustom = true;
                                    data.image = lastLike.image;
                                    data.rssUrl = lastLike.link;
                                    data.setProviderName(lastLike.title);
                                    data.type = 2;
                                    data.setCategory(R.string.social);
                                    data.subType = lastLike.id;
                                    // Set before the picture loads, so a Twitter result arriving
                                    // meanwhile makes no second suggestion.
                                    providerFound = true;
                                    logMessage("Found recommended provider - type: " + data.type + " | id: " + data.rssUrl + " | name: " + data.getProviderName());
                                    Analytics.getInstance(ApplicationContext.get(OfferProvidersService.this)).sendEventInfo("Stats", "Offer Provider", "Facebook", data.rssUrl);
                                    api.setRecommendedProvider(data);
                                    // The notification is posted whether the picture loads or
                                    // fails, only the bitmap differs, and either way the task
                                    // ends.
                                    Picasso.get().load(data.image).into(facebookPictureTarget = new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            logMessage("Bitmap loaded");
                                            Common.addChannelNotification(ApplicationContext.get(OfferProvidersService.this), data.getProviderName(), "com.zentania.newsflash.common.evt6", bitmap);
                                            onFinish("fbp");
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                            logMessage("Bitmap failed");
                                            Common.addChannelNotification(ApplicationContext.get(OfferProvidersService.this), data.getProviderName(), "com.zentania.newsflash.common.evt6");
                                            onFinish("fbp");
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    });
                                } else {
                                    onFinish("fbp");
                                }
                                // The stored time moves to this like whether or not it was
                                // suggested, so it is not offered again.
                                api.setLastFacebookLikeTime(lastLike.timestamp);
                            } else {
                                logMessage("No new providers for type 2");
                                onFinish("fbp");
                            }
                        } else {
                            onFinish("fbp");
                        }
                    }
                }, 1);
                // If the request is still running after 30 seconds it is cancelled and the task
                // ended; a task that already finished had its timeout removed by onFinish.
                setTimeout("fbp", new Runnable() {
                    @Override
                    public void run() {
                        logMessage("Timeout Triggered for task fbp");
                        if (likedPagesTask != null && !likedPagesTask.isCancelled()){
                            likedPagesTask.cancel(true);
                            onFinish("fbp");
                        }
                    }
                });
            } else {
                logMessage("Not connected to Facebook");
            }
        } catch (final Exception e) {
            ExceptionHandler.logException(e);
            onFinish("fbp");
        }
    }

    private void checkForNewTwitterUsers() {
        try {
            if (!providerFound && TwitterUtils.getInstance().isLoggedIn()) {
                onStart("twu");
                TwitterUtils.getInstance().getFollowedUsers(new OnActionListener<List<TwitterSearchResult>>() {
                    @Override
                    public void onComplete(List<TwitterSearchResult> result) {
                        // result.get(0) is taken as the account followed most recently.
                        if (!providerFound && !result.isEmpty()) {
                            final TwitterSearchResult lastUserFollowed = result.get(0);
                            final String id = TwitterUtils.getInstance().getProviderId(lastUserFollowed.link);
                            // A suggestion needs the newest link to be absent from the stored list
                            // and the stored list to be non-empty, since the first run only
                            // records it. The id must not already be a custom provider.
                            if (!api.getLastTwitterUsersFollowed().contains(lastUserFollowed.link) && !api.getLastTwitterUsersFollowed().isEmpty() && !api.getCustomProviders().containsKey(id)) {
                                final TwitterProviderData data = new TwitterProviderData();
                                data.id = id;
                                data.channelId = id;
                                data.isCustom = true;
                                data.image = lastUserFollowed.image;
                                data.rssUrl = lastUserFollowed.link;
                                data.setProviderName(lastUserFollowed.title);
                                data.type = 3;
                                data.setCategory(R.string.social);
                                data.subType = lastUserFollowed.id;

                                // Removes every "_bigger" from the picture URL before loading it.
                                if (!TextUtils.isEmpty(data.image))
                                    data.image = data.image.replace("_bigger", "");

                                logMessage("Found recommended provider - type: " + data.type + " | id: " + data.rssUrl + " | name: " + data.getProviderName());
                                Analytics.getInstance(ApplicationContext.get(OfferProvidersService.this)).sendEventInfo("Stats", "Offer Provider", "Twitter", data.rssUrl);
                                api.setRecommendedProvider(data);
                                Picasso.get().load(data.image).into(twitterPictureTarget = new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        logMessage("Bitmap loaded");
                                        Common.addChannelNotification(ApplicationContext.get(OfferProvidersService.this),
                                                data.getProviderName(),
                                                "com.zentania.newsflash.common.evt6", bitmap);
                                        onFinish("twu");
                                    }

                                    @Override
                                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                        logMessage("Bitmap failed");
                                        Common.addChannelNotification(ApplicationContext.get(OfferProvidersService.this),
                                                data.getProviderName(),
                                                "com.zentania.newsflash.common.evt6");
                                        onFinish("twu");
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                });
                            } else {
                                logMessage("No new providers for type 3");
                                onFinish("twu");
                            }
                            // The stored list is replaced by all links of this result, suggested
                            // or not. Example: stored [a, b] and result [c, a, b] suggests c and
                            // stores [c, a, b].
                            ArrayList<String> users = new ArrayList<>();
                            for (TwitterSearchResult twitterSearchResult : result) {
                                users.add(twitterSearchResult.link);
                            }
                            api.setLastTwitterUserFollowed(users);
                        } else {
                            onFinish("twu");
                        }
                    }
                }, 10);
            } else {
                logMessage("Not connected to Twitter");
                // The task is started and ended at once, so when Facebook started no task either,
                // this onFinish is what stops the service.
                onStart("twu");
                onFinish("twu");
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
            onFinish("twu");
        }
    }

    /**
     * Creates the map on the first task of a run and marks the task running; starting a key again
     * just marks it running again.
     */
    private void onStart(String task) {
        logMessage("onStart " + task);
        if (pendingTasks == null) pendingTasks = new HashMap<>();
        pendingTasks.put(task, true);
    }

    /**
     * With no map, as after the run has ended, nothing happens, so a repeated onFinish is
     * harmless. Otherwise the task is marked done and its timeout posts dropped. Only when no task
     * is still running are the state and all posts cleared and the service stopped. Example: with
     * fbp and twu running, onFinish("twu") returns early, and onFinish("fbp") then stops the
     * service.
     */
    private void onFinish(String task) {
        logMessage("onFinish " + task);
        if (pendingTasks == null) return;
        pendingTasks.put(task, false);

        zentaniaHandler.removeAllPostsFromQueue(task);

        if (!pendingTasks.containsValue(true)) {
            pendingTasks = null;
            providerFound = false;
        } else {
            return;
        }
        zentaniaHandler.removeAllPostsFromQueue();
        stopSelf();
    }

    /**
     * Posts r with a 30000 ms (30 s) delay under the task key that onFinish uses to remove it.
     */
    private void setTimeout(String task, Runnable r) {
        zentaniaHandler.clearAndPost(r, 30000, task);
    }

    @Override
    public void onDestroy() {
        logMessage("onDestroy");
        super.onDestroy();
    }

    private static void logMessage(String message) {
        Utils.d(message, OfferProvidersService.class.getSimpleName());
    }
}
