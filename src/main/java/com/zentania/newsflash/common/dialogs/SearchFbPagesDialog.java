/*
 * Shows a Facebook page and group search dialog built on BaseSearchDialog. Every network action
 * first goes through FBUtils login with the public_profile and user_likes permissions, and only
 * then starts Graph requests whose callbacks pass results to the base class's
 * OnSearchFinishedListener or to a FeedPreviewDialog listener. The first results shown are the
 * user's liked pages. A typed query starts a page search and a group search together; a shared
 * flags map joins them, and prepareResults merges their lists before the listener is called once.
 * pendingRequest holds the most recently started Graph task so that cancelCurrentSearchRequest can
 * stop it. A failed login shows a toast instead of results.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.facebook.GraphRequestAsyncTask;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.Analytics;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.SuperToast;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.FbArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.fb.OnLoginListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchFbPagesDialog extends BaseSearchDialog {
    /**
     * The Graph task started last; cancelCurrentSearchRequest cancels and clears it. A query
     * starts the group search after the page search, so afterwards this field refers to the group
     * search.
     */
    GraphRequestAsyncTask pendingRequest;

    public SearchFbPagesDialog(Activity activity, Map<String, ProviderData> appProviders, Map<String, ProviderData> customProviders) {
        super(activity, appProviders, customProviders);
        // searchInput is used right after the super call, so the base constructor must already
        // have created it.
        searchInput.setHint(R.string.fb_search_hint);
    }

    @Override
    protected ProviderData getProviderData(SearchResult result) {
        ProviderData providerData = super.getProviderData(result);
        // Only custom providers are changed: they get type 2, which SocialConnectDialog also
        // treats as Facebook, the social category, and the result id as subType.
        if (providerData.isCustom) {
            providerData.type = 2;
            providerData.setCategory(R.string.social);
            // loadArticles passes this subType to getPosts as its last argument.
            providerData.subType = result.id;
        }

        return providerData;
    }

    @Override
    protected String getProviderId(SearchResult result) {
        // The provider id is built from both the result's link and its id, which differs from the
        // Twitter dialog's link-only id.
        return FBUtils.getInstance().getProviderId(result.link, result.id);
    }

    @Override
    protected void fetchInitialResults(final OnSearchFinishedListener listener) {
        // When offline, the method returns without calling the listener, so no initial results are
        // delivered.
        if (!Utils.isNetworkAvailable(getContext()))
            return;

        // onLogin receives the set of requested permissions that were not granted; an empty set
        // means both were granted.
        FBUtils.getInstance().login(getActivity(), Arrays.asList("public_profile", "user_likes"), new OnLoginListener() {
            @Override
            public void onLogin(final Set<String> loginAttemptFailedPermissions) {
                // The liked-pages request runs even when permissions are missing. The check
                // happens in the callback, which drops the items and shows the error toast.
                pendingRequest = FBUtils.getInstance().getLikedPages(new OnActionListener<List<SearchResult>>() {
                    @Override
                    public void onComplete(List<SearchResult> items) {
                        if (loginAttemptFailedPermissions.isEmpty()) {
                            listener.onSearchFinished(items);
                        } else {
                            onFailedLogin();
                        }
                    }
                });
            }

            @Override
            public void onError() {
                onFailedLogin();
            }
        });
    }

    @Override
    protected void runSearchRequest(final OnSearchFinishedListener listener) {
        // These maps are fresh for each query and are captured by both callbacks. flags is true
        // for a search that is still running, and resultsByType keeps each non-empty result list
        // under the id of its first item.
        final HashMap<String, Boolean> flags = new HashMap<>();
        final HashMap<Integer, List<SearchResult>> resultsByType = new HashMap<>();
        FBUtils.getInstance().login(getActivity(), Arrays.asList("public_profile", "user_likes"), new OnLoginListener() {
            @Override
            public void onLogin(Set<String> loginAttemptFailedPermissions) {
                // The flag is raised before the request starts, so that handleSearchResult waits
                // for this search before it reports.
                flags.put("pages", true);
                pendingRequest = FBUtils.getInstance().searchPages(getContext(), searchInput.getText().toString(), new OnActionListener<List<SearchResult>>() {
                    @Override
                    public void onComplete(List<SearchResult> items) {
                        flags.put("pages", false);
                        handleSearchResult(listener, flags, resultsByType, items);
                    }
                }, 0);

                flags.put("groups", true);
                pendingRequest = FBUtils.getInstance().searchGroups(getContext(), searchInput.getText().toString(), new OnActionListener<List<SearchResult>>() {
                    @Override
                    public void onComplete(List<SearchResult> items) {
                        flags.put("groups", false);
                        handleSearchResult(listener, flags, resultsByType, items);
                    }
                }, 0);
            }

            @Override
            public void onError() {
                onFailedLogin();
            }
        });
        // Analytics and Answers record the query as soon as the search is started, before login
        // finishes or any result arrives.
        Analytics.getInstance(getContext()).sendEvent("User", "Search facebook", searchInput.getText().toString());
        Answers.getInstance().logSearch(new SearchEvent().putQuery(searchInput.getText().toString())
                .putCustomAttribute("Provider", "facebook"));
    }

    private void handleSearchResult(OnSearchFinishedListener listener, HashMap<String, Boolean> flags, HashMap<Integer, List<SearchResult>> resultsByType, List<SearchResult> items) {
        // Null or empty lists are not stored. If both searches come back empty, the listener still
        // fires with an empty list.
        if (items != null && !items.isEmpty()) {
            resultsByType.put(items.get(0).id, items);
        }
        // Both callbacks clear their own flag before calling here, so the listener fires only
        // after the second one arrives.
        if (!flags.containsValue(true)) //all requests finished
            listener.onSearchFinished(prepareResults(resultsByType));
    }

    /**
     * Keys 1 and 2 are read in two passes, and any other key is ignored. For example, with 7
     * results under key 1 and 3 under key 2, the first pass adds items 0–4 of key 1, then items
     * 0–2 of key 2. The second pass adds items 5–6 of key 1, giving 10 results.
     */
    private List<SearchResult> prepareResults(HashMap<Integer, List<SearchResult>> resultsByType) {
        List<SearchResult> list = new ArrayList<>();
        for (int i = 1; i < 3; i++)
            if (resultsByType.containsKey(i)) {
                List<SearchResult> results = resultsByType.get(i);
                if (results != null && !results.isEmpty()) {
                    int add = 5;//first 5 of each type come first
                    list.addAll(results.subList(0, Math.min(add, results.size())));
                }
            }
        for (int i = 1; i < 3; i++)
            if (resultsByType.containsKey(i)) {
                List<SearchResult> results = resultsByType.get(i);
                // Only lists longer than five add items in this pass, starting at index 5, so no
                // item is added twice.
                if (results != null && results.size() > 5) {
                    int left = 5;//then the rest of each type
                    list.addAll(results.subList(left, results.size()));
                }
            }
        return list;
    }

    @Override
    protected void cancelCurrentSearchRequest() {
        // Any exception from cancel is logged rather than thrown, and the reference is cleared
        // either way.
        if (pendingRequest != null) {
            try {
                pendingRequest.cancel(true);
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
            pendingRequest = null;
        }
    }

    @Override
    protected void loadArticles(final ProviderData data, final FeedPreviewDialog.OnCompleteListener listener) {
        FBUtils.getInstance().login(getActivity(), Arrays.asList("public_profile", "user_likes"), new OnLoginListener() {
            @Override
            public void onLogin(Set<String> loginAttemptFailedPermissions) {
                // Unlike fetchInitialResults, this path does not check the failed-permission set.
                // It passes 0L, 20 and the provider's subType to getPosts as given.
                FBUtils.getInstance().getPosts(getContext(), data.rssUrl, data.getProviderName(), 0L, new OnActionListener<List<FbArticle>>() {
                    @Override
                    public void onComplete(List<FbArticle> items) {
                        listener.onComplete(items);
                    }
                }, 20, data.subType);
            }

            @Override
            public void onError() {
                onFailedLogin();
            }
        });
    }

    private void onFailedLogin() {
        // The callback can arrive after the dialog's activity is gone, so the toast is shown only
        // while getActivity() returns one.
        if (getActivity() != null) {
            SuperToast.create(getActivity(), getActivity().getString(R.string.fb_connect_error), 2500).show();
        }
    }

    @Override
    protected int getDialogTitle() {
        return R.string.add_fb_pages;
    }
}
