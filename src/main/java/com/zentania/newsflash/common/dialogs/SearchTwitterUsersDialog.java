/*
 * Shows a Twitter user search dialog in which every action first logs in through TwitterUtils. The
 * first results shown are the user's followed accounts. A query starting with "@" looks up one
 * screen name, and any other query runs a user search; both deliver TwitterSearchResult lists to
 * the base listener. Providers are built as TwitterProviderData through generateProvider, which
 * getProviderData relies on for its cast. No request is tracked, so cancelling does nothing, and a
 * failed login shows a toast.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.Analytics;
import com.zentania.newsflash.common.SuperToast;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.newsflash.common.datasets.TwitterArticle;
import com.zentania.newsflash.common.datasets.TwitterProviderData;
import com.zentania.newsflash.common.datasets.TwitterSearchResult;
import com.zentania.newsflash.common.twitter.OnLoginListener;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import java.util.List;
import java.util.Map;

public class SearchTwitterUsersDialog extends BaseSearchDialog {
    public SearchTwitterUsersDialog(Activity activity, Map<String, ProviderData> appProviders, Map<String, ProviderData> customProviders) {
        super(activity, appProviders, customProviders);

        searchInput.setHint(R.string.twitter_search_hint);
    }

    /**
     * getProviderData casts the base result to TwitterProviderData, so the base class must create
     * providers through this override.
     */
    @Override
    ProviderData generateProvider() {
        return new TwitterProviderData();
    }

    @Override
    protected ProviderData getProviderData(SearchResult result) {
        TwitterProviderData providerData = (TwitterProviderData) super.getProviderData(result);
        // For custom providers, the result is cast to TwitterSearchResult. Every listener in this
        // dialog receives TwitterSearchResult lists, and the handle is stored as screenName next
        // to type 3 and the social category.
        if (providerData.isCustom) {
            providerData.type = 3;
            providerData.setCategory(R.string.social);
            providerData.screenName = ((TwitterSearchResult) result).handle;
        }

        return providerData;
    }

    @Override
    protected String getProviderId(SearchResult result) {
        // The id depends on the link alone.
        return TwitterUtils.getInstance().getProviderId(result.link);
    }

    @Override
    protected void fetchInitialResults(final OnSearchFinishedListener listener) {
        // When offline, the method returns without calling the listener, so no initial results are
        // shown.
        if (!Utils.isNetworkAvailable(getContext()))
            return;

        TwitterUtils.getInstance().login(getActivity(), new OnLoginListener() {
            @Override
            public void onSuccess() {
                TwitterUtils.getInstance().getFollowedUsers(new OnActionListener<List<TwitterSearchResult>>() {
                    @Override
                    public void onComplete(List<TwitterSearchResult> items) {
                        listener.onSearchFinished(items);
                    }
                });
            }

            @Override
            public void onFailure() {
                onFailedLogin();
            }
        });
    }

    @Override
    protected void runSearchRequest(final OnSearchFinishedListener listener) {
        TwitterUtils.getInstance().login(getActivity(), new OnLoginListener() {
            @Override
            public void onSuccess() {
                // The query is read after login succeeds rather than when the search was started.
                String query = searchInput.getText().toString();
                // Only the leading "@" is removed: "@alice" calls getUserByScreenName("alice"),
                // while "alice" calls searchUsers("alice").
                if (query.startsWith("@")) {
                    TwitterUtils.getInstance().getUserByScreenName(query.substring(1), new OnActionListener<List<TwitterSearchResult>>() {
                        @Override
                        public void onComplete(List<TwitterSearchResult> items) {
                            listener.onSearchFinished(items);
                        }
                    });
                } else {
                    TwitterUtils.getInstance().searchUsers(query, new OnActionListener<List<TwitterSearchResult>>() {
                        @Override
                        public void onComplete(List<TwitterSearchResult> items) {
                            listener.onSearchFinished(items);
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                onFailedLogin();
            }
        });
        // The analytics events are sent immediately, before login or any result.
        Analytics.getInstance(getContext()).sendEvent("User", "Search twitter", searchInput.getText().toString());
        Answers.getInstance().logSearch(new SearchEvent().putQuery(searchInput.getText().toString())
                .putCustomAttribute("Provider", "twitter"));
    }

    /**
     * Nothing is tracked here, so requests that have already started keep running and still call
     * their listeners.
     */
    @Override
    protected void cancelCurrentSearchRequest() {

    }

    @Override
    protected void loadArticles(final ProviderData data, final FeedPreviewDialog.OnCompleteListener listener) {
        TwitterUtils.getInstance().login(getActivity(), new OnLoginListener() {
            @Override
            public void onSuccess() {
                // The null and 50 arguments are passed to getTweets as given.
                TwitterUtils.getInstance().getTweets(data.rssUrl, data.getProviderName(), null, new OnActionListener<List<TwitterArticle>>() {
                    @Override
                    public void onComplete(List<TwitterArticle> items) {
                        listener.onComplete(items);
                    }
                }, 50);
            }

            @Override
            public void onFailure() {
                onFailedLogin();
            }
        });
    }

    private void onFailedLogin() {
        // The callback can arrive after the dialog's activity is gone, so the toast is shown only
        // while getActivity() returns one.
        if (getActivity() != null) {
            SuperToast.create(getActivity(), getActivity().getString(R.string.twitter_connect_error), 2500).show();
        }
    }

    @Override
    protected int getDialogTitle() {
        return R.string.add_twitter_users;
    }
}
