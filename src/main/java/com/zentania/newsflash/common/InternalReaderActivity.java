package com.zentania.newsflash.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.views.ZentaniaBrowserView;

/**
 * The in-app reader: loads the article url (extras "url" and "ArticleLink", set by Api.openLink)
 * in a ZentaniaBrowserView and shows the page's title.
 */
public class InternalReaderActivity extends AppCompatActivity {

    private static boolean shown = false;

    private ZentaniaBrowserView browserView;

    public static boolean isShown() {
        return shown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        browserView = new ZentaniaBrowserView(this);
        setContentView(browserView);
        browserView.setOnActionsListener(new ZentaniaBrowserView.OnActionsListener() {
            @Override
            public void onReceivedTitle(String title) {
                setTitle(title);
            }
        });
        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        load(intent);
    }

    /**
     * The article's own title shows until the page reports its title. Links to apps open only
     * once the first page has loaded.
     */
    private void load(Intent intent) {
        ArticleLink articleLink = ArticleLink.fromJson(intent.getStringExtra("ArticleLink"));
        if (articleLink != null && !TextUtils.isEmpty(articleLink.title)) {
            setTitle(articleLink.title);
        }
        browserView.loadUrl(intent.getStringExtra("url"), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = true;
        browserView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown = false;
        browserView.onPause();
    }

    @Override
    protected void onDestroy() {
        browserView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        browserView.onLowMemory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        browserView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (browserView.getWebView().canGoBack()) {
            browserView.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }
}
