package com.zentania.newsflash.common;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zentania.celebs.R;
import com.zentania.newsflash.AdsProvider;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.asynctasks.QueryInitProvidersTask;
import com.zentania.newsflash.common.asynctasks.RssTask;
import com.zentania.newsflash.common.asynctasks.ShareImageFromUrlTask;
import com.zentania.newsflash.common.asynctasks.UrlShortenerTask;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.dialogs.ArticleContextMenuDialog;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.newsflash.common.dialogs.RateUsDialog;
import com.zentania.newsflash.common.dialogs.SortSelection;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;
import com.zentania.newsflash.common.views.ExtendedListView;
import com.zentania.newsflash.common.views.ExtendedSwipeRefreshLayout;
import com.zentania.sdk.ZentaniaActivities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main screen: the stored articles as cards, newest first by the chosen sort. Pull to refresh
 * reads the enabled built-in feeds and polls the custom providers; a tap opens the article, a long
 * press offers copy and share. The first run asks for the sources; later runs may ask for the
 * overlay permission, a rating, or show what's new.
 */
public class InternalMainScreen extends ZentaniaActivities.AppCompatActivity implements ArticleListAdapter.EventListener {

    private static final int REQUEST_OVERLAY_PERMISSION = 2;

    private static boolean shown = false;
    private static boolean shouldDisplayBubbleOnExit = true;

    private ApplicationContext app;
    private Api api;
    private AdsProvider adsProvider;
    private ExtendedSwipeRefreshLayout swipeRefreshLayout;
    private ExtendedListView listView;
    private ArticleListAdapter adapter;
    private BroadcastReceiver refreshReceiver;
    private int runningFeeds;

    public static boolean isShown() {
        return shown;
    }

    /**
     * Whether leaving the screen shows the floating bubble; reset to true each time the screen
     * shows.
     */
    public static void setShouldDisplayBubbleOnExit(boolean value) {
        shouldDisplayBubbleOnExit = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ApplicationContext.get(this);
        api = Api.getInstance(app);
        adsProvider = new AdsProvider(this);

        listView = new ExtendedListView(this);
        swipeRefreshLayout = new ExtendedSwipeRefreshLayout(this);
        swipeRefreshLayout.addView(listView);
        setContentView(swipeRefreshLayout);

        adapter = new ArticleListAdapter(new ArrayList<Article>(), this, this, getResources().getConfiguration().orientation);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openArticle(adapter.getItem(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                new ArticleContextMenuDialog(InternalMainScreen.this, adapter.getItem(position), articleMenuCallback).showDlg();
                return true;
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.gen_primaryColor);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeeds();
            }
        });
        swipeRefreshLayout.setCanChildScrollUpCallback(new ExtendedSwipeRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public boolean canSwipeRefreshChildScrollUp() {
                return listView.getChildCount() > 0 && !listView.isScrolledToTop();
            }
        });

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadArticles();
            }
        };
        registerReceiver(refreshReceiver, new IntentFilter("com.zentania.celebs.REFRESH_ALERTS"));

        loadArticles();
        if (api.isFirstRun()) {
            queryInitProviders();
        } else {
            showStartDialogs();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        shown = true;
        shouldDisplayBubbleOnExit = true;
        loadArticles();
        api.clearNotificationsBadge();
    }

    @Override
    public void onPause() {
        super.onPause();
        shown = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (shouldDisplayBubbleOnExit && api.getShouldUseZentania()) {
            Common.showZentaniaBubble(null, false, api, app, 0);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a Facebook or Twitter sign-in started from the source dialogs reports here
        FBUtils.getInstance().onActivityResult(requestCode, resultCode, data);
        TwitterUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adapter.onScreenRotate(newConfig.orientation);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.providers:
                showProviderSelection(new ProviderSelection(this, false, true));
                return true;
            case R.id.sort:
                new SortSelection(this).showDlg().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadArticles();
                    }
                });
                return true;
            case R.id.settings:
                shouldDisplayBubbleOnExit = false;
                startActivity(new Intent(this, Settings.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemVisible(int position, Article article) {
        if (!article.read) {
            article.read = true;
            api.updateArticles(new ArrayList<>(Collections.singletonList(article)));
        }
    }

    private void loadArticles() {
        ArrayList<Article> articles = api.getAllArticles();
        Common.sortArticles(api.getArticlesSortType(), articles);
        adapter.setShouldShowImages(api.getShouldShowArticleImages());
        adapter.clear();
        adapter.addAll(articles);
    }

    private void openArticle(Article article) {
        if (api.getShouldUseInternalBrowser()) {
            shouldDisplayBubbleOnExit = false;
        }
        api.openLinkWithInterstitial(this, article.generateArticleLink(), adsProvider, api.getShouldUseInternalBrowser());
    }

    /**
     * Reads the enabled built-in feeds now and has the custom providers polled; new articles
     * arrive through ArticleHandler, which stores them and broadcasts REFRESH_ALERTS.
     */
    private void refreshFeeds() {
        final ArticleHandler articleHandler = new ArticleHandler(app);
        runningFeeds = 0;
        for (String providerId : Providers.providerIds) {
            String key = api.getProviderId(providerId);
            if (!api.getIsProviderEnabled(key)) {
                continue;
            }
            ProviderData provider = Providers.providersByKey.get(key);
            runningFeeds++;
            new RssTask(this, key, api.getChannelName(key), provider.channelId, new RssTask.IOnPostExecute() {
                @Override
                public void onPostExecute(List<Article> result) {
                    if (result != null) {
                        for (Article article : result) {
                            articleHandler.handleArticle(article, false);
                        }
                        api.commitLatestArticleTime();
                        api.commitLatestPushReceivedTime();
                    }
                    if (--runningFeeds == 0) {
                        swipeRefreshLayout.setRefreshing(false);
                        loadArticles();
                    }
                }
            }).run(provider.rssUrl);
        }
        if (!api.getCustomProviders().isEmpty()) {
            sendBroadcast(new Intent(this, CommonBroadcastReceiver.class).setAction("com.zentania.celebs.evt1"));
        }
        if (runningFeeds == 0) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * First run: the sources start preselected from the user's country and installed apps.
     */
    private void queryInitProviders() {
        new QueryInitProvidersTask(app, new QueryInitProvidersTask.IOnPostExecute() {
            @Override
            public void onPostExecute(String country, List<ProviderData> localChannels, List<ProviderData> enabledChannels) {
                if (isFinishing()) {
                    return;
                }
                ProviderSelection selection = new ProviderSelection(InternalMainScreen.this, true, true, localChannels, enabledChannels);
                showProviderSelection(selection);
            }
        }).run();
    }

    private void showProviderSelection(ProviderSelection selection) {
        selection.setOnSelectionListener(new ProviderSelection.ActionSelection() {
            @Override
            public void onDismiss() {
                if (api.isFirstRun()) {
                    api.setIsFirstRun(false);
                    api.setHasSeenProvidersScreen(true);
                    refreshFeeds();
                }
                loadArticles();
            }
        });
        selection.showDlg();
    }

    private void showStartDialogs() {
        if (api.getShouldUseZentania() && !Utils.canDrawOverlays(this)) {
            Common.showEnableFloatingNotificationsDialog(this, REQUEST_OVERLAY_PERMISSION, null);
        } else if (api.shouldShowRateRequest()) {
            new RateUsDialog(this).showDlg();
        } else {
            api.showWhatsNew(this);
            api.showUpdateDialogIfNeeded(this);
        }
    }

    /**
     * The article's text: its title, followed by its content when it has one.
     */
    private String getArticleText(Article article) {
        if (TextUtils.isEmpty(article.content)) {
            return article.title;
        }
        String content = Utils.fromHtml(article.content);
        return TextUtils.isEmpty(article.title) ? content : article.title + "\n\n" + content;
    }

    private void sendText(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    // the image being shared, kept until its picture arrives
    private ShareImageFromUrlTask shareImageTask;

    private void shareImage(Article article, String message) {
        shareImageTask = new ShareImageFromUrlTask(this, new ShareImageFromUrlTask.IOnPostExecute() {
            @Override
            public void onShareFailed() {
                Toast.makeText(InternalMainScreen.this, R.string.share_failed, Toast.LENGTH_SHORT).show();
            }
        });
        shareImageTask.run(article.imageUrl, message, this);
    }

    private final ArticleContextMenuDialog.Callback articleMenuCallback = new ArticleContextMenuDialog.Callback() {
        @Override
        public void onCopyArticle(Article article) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(article.title, getArticleText(article)));
        }

        @Override
        public void onShareImage(Article article) {
            shareImage(article, null);
        }

        @Override
        public void onShareImageText(Article article) {
            shareImage(article, getArticleText(article));
        }

        @Override
        public void onShareText(Article article) {
            sendText(article.title, getArticleText(article));
        }

        @Override
        public void onShareArticle(final Article article) {
            Common.shortenUrl(article.link, InternalMainScreen.this, new UrlShortenerTask.IOnPostExecute() {
                @Override
                public void onPostExecute(String shortUrl) {
                    sendText(article.title, article.title + "\n" + shortUrl);
                }
            });
        }

        @Override
        public void onOpenArticle(Article article) {
            api.openArticleInExternalApp(app, article.generateArticleLink());
        }
    };
}
