/*
 * Fetches new articles from the user's custom providers in one pass and hands them to
 * ArticleHandler. Each Feedly provider runs its own task. Facebook and Twitter providers are
 * gathered into one batch per network, and only while the user is logged in there. pendingSources
 * tracks each outstanding source: a Feedly provider id, fb_batch or twitter_batch. Each callback
 * marks its entry false, and once none are true the collected articles are processed and the
 * service stops.
 */
package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.zentania.newsflash.common.asynctasks.FeedlyRssTask;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.FbArticle;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CustomProvidersService extends Service {
    private Api api;
    private HashMap<String, Long> providerCrawledTimes;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final ApplicationContext appContext = ApplicationContext.get(this);

        // On API 26 and later, a service started with startForegroundService must enter the
        // foreground soon, so it does so without a visible notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Utils.startForegroundInvisible(this, 1);

        // These collections are created for each start, so every run keeps its own pending set and
        // article list.
        final HashMap<String, Boolean> pendingSources = new HashMap<>();
        api = Api.getInstance(appContext);
        providerCrawledTimes = new HashMap<>();
        final ArrayList<Article> articles = new ArrayList<>();

        FBUtils.BatchPostsRequest fbBatch = FBUtils.getInstance().prepareBatchPostsRequest(appContext);
        TwitterUtils.BatchRequest twitterBatch = TwitterUtils.getInstance().prepareBatchRequest(appContext);

        Collection<ProviderData> providers = api.trimCustomProviders(api.getCustomProviders()).values();
        for (final ProviderData provider : providers) {
            if (provider.type == 2 && Common.isFbSupported()) {
                if (FBUtils.getInstance().isLoggedIn()) {
                    long lastCrawled = api.getLatestProviderCrawledTime(provider.id);
                    // With no record of a previous crawl, posts from the last 24 hours (86,400,000
                    // ms) are requested.
                    if (lastCrawled == 0)
                        lastCrawled = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
                    fbBatch.addGetPostsRequest(provider.rssUrl, provider.getProviderName(), lastCrawled, null, 0, provider.subType);
                }
            } else if (Common.isFeedlySupported() && provider.type == 0) {
                FeedlyRssTask task = new FeedlyRssTask(provider, null, appContext, false, new FeedlyRssTask.IOnPostExecute() {
                    @Override
                    public void onPostExecute(List<FeedlyArticle> res) {
                        handleProviderArticles(provider.id, articles, pendingSources, res);
                    }
                });
                task.run(provider.rssUrl);
                pendingSources.put(provider.id, true);
            } else if (Common.isTwitterSupported() && provider.type == 3) {
                if (TwitterUtils.getInstance().isLoggedIn()) {
                    twitterBatch.addRequest(provider);
                }
            }

            providerCrawledTimes.put(provider.id, api.getLatestProviderCrawledTime(provider.id));

        }

        // Empty batches are not sent and so never enter pendingSources.
        if (fbBatch.size() > 0) {
            pendingSources.put("fb_batch", true);
            fbBatch.execute(new OnActionListener<List<FbArticle>>() {
                @Override
                public void onComplete(List<FbArticle> res) {
                    handleProviderArticles("fb_batch", articles, pendingSources, res);
                }
            }, 100);
        }

        if (twitterBatch.size() > 0) {
            pendingSources.put("twitter_batch", true);
            twitterBatch.execute(new OnActionListener<List<? extends Article>>() {
                @Override
                public void onComplete(List<? extends Article> res) {
                    handleProviderArticles("twitter_batch", articles, pendingSources, res);
                }
            });
        }

        // When no source was queued, nothing calls handleProviderArticles, so the service stops
        // here.
        if (pendingSources.isEmpty())
            stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called once per source. A null or empty result still marks the source done, so a source with
     * no news does not hold up the others.
     */
    private void handleProviderArticles(String sourceId, ArrayList<Article> articles, HashMap<String, Boolean> pendingSources, List<? extends Article> sourceArticles) {
        if (sourceArticles != null && !sourceArticles.isEmpty()) {
            articles.addAll(sourceArticles);
        }

        pendingSources.put(sourceId, false);

        // Only the callback that finishes last processes the combined list.
        if (!pendingSources.containsValue(true)) {
            handleAllArticles(articles);

            stopSelf();
        }
    }

    /**
     * Sorting newest first and then reversing puts the articles oldest first. Each one gets an
     * arrival time 1 ms after the previous, so arrival order follows publication order. For
     * example, dates 30, 10, 20 become 10, 20, 30, with arrival times now, now+1 and now+2.
     */
    private void handleAllArticles(final List<? extends Article> articles) {
        if (articles != null && !articles.isEmpty()) {
            Common.sortArticles(2, articles);
            Collections.reverse(articles);

            long nextArrivalDate = System.currentTimeMillis();
            ArticleHandler articleHandler = new ArticleHandler(ApplicationContext.get(this));
            for (Article article : articles) {
                article.arrivalDate = nextArrivalDate;
                nextArrivalDate++;

                articleHandler.handleArticle(article, false);
            }

            // The latest times and each provider's crawl time are committed only after all
            // articles are handled, and only when there were articles.
            api.commitLatestArticleTime();
            api.commitLatestPushReceivedTime();

            api.setLatestProviderCrawledTime(articles, true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
