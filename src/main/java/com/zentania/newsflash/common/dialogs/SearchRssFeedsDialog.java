/*
 * Shows a feed search dialog that runs RssSearchTask on the query text and passes its results
 * straight to the base class listener. Previews load through a FeedlyRssTask that is forced to
 * fetch all articles. There is no login step or network check, and rssSearchTask is kept so the
 * current search can be cancelled.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.Analytics;
import com.zentania.newsflash.common.asynctasks.FeedlyRssTask;
import com.zentania.newsflash.common.asynctasks.RssSearchTask;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;

import java.util.List;
import java.util.Map;

public class SearchRssFeedsDialog extends BaseSearchDialog {
    /**
     * The last search task started; it stays assigned after it finishes, so
     * cancelCurrentSearchRequest may call cancel on a task that has already completed.
     */
    private RssSearchTask rssSearchTask;

    public SearchRssFeedsDialog(Activity activity, Map<String, ProviderData> appProviders, Map<String, ProviderData> customProviders) {
        super(activity, appProviders, customProviders);
    }

    @Override
    protected void runSearchRequest(final OnSearchFinishedListener listener) {
        //launch search request
        rssSearchTask = new RssSearchTask(0, new RssSearchTask.IOnPostExecute() {
            @Override
            public void onPostExecute(List<SearchResult> result) {
                listener.onSearchFinished(result);
            }
        });
        rssSearchTask.run(searchInput.getText().toString());
        // The analytics events are sent right after the task is started, and Answers tags the
        // search with the provider "feedly".
        Analytics.getInstance(getContext()).sendEvent("User", "Search custom providers", searchInput.getText().toString());
        Answers.getInstance().logSearch(new SearchEvent().putQuery(searchInput.getText().toString())
                .putCustomAttribute("Provider", "feedly"));
    }

    @Override
    protected void cancelCurrentSearchRequest() {
        if (rssSearchTask != null)
            rssSearchTask.cancel(true);
    }

    @Override
    protected void loadArticles(final ProviderData data, final FeedPreviewDialog.OnCompleteListener listener) {
        // Each preview creates its own task that is not stored, so cancelCurrentSearchRequest has
        // no effect on it. The null and true arguments are passed as they are.
        FeedlyRssTask task = new FeedlyRssTask(data, null, getContext(), true, new FeedlyRssTask.IOnPostExecute() {
            @Override
            public void onPostExecute(List<FeedlyArticle> result) {
                listener.onComplete(result);
            }
        });
        // Forcing a full fetch must be set before run is called.
        task.setForceFetchAll(true);
        task.run(data.rssUrl);
    }

    @Override
    protected int getDialogTitle() {
        return R.string.add_new_sources;
    }
}
