package com.zentania.sdk;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The sidebar's search screen: an address box and a web view. Addresses typed in the box load in
 * the view; links followed from a loaded page go to the navigation listener.
 */
class BaseSearchView extends ZentaniaContainer {
    interface LinkCallback {
        void onLinkClicked(String uri);
    }

    private final WebView webView;
    private final AnalyticsTracker tracker;
    private LinkCallback navigationListener;

    BaseSearchView(Context context, AnalyticsTracker tracker) {
        super(context);
        this.tracker = tracker;
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFFFFFFFF);
        addView(column, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final EditText searchBox = new EditText(context);
        searchBox.setSingleLine(true);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_GO);
        column.addView(searchBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webView = new WebView(context);
        webView.setWebChromeClient(new ZentaniaChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (navigationListener != null) {
                    BaseSearchView.this.tracker.sendEventFlagged("Search", "Search External Navigate", true);
                    navigationListener.onLinkClicked(url);
                }
                return true;
            }
        });
        column.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                BaseSearchView.this.tracker.sendEventFlagged("Search", "Search", true);
                webView.loadUrl(view.getText().toString().trim());
                return true;
            }
        });
    }

    void setNavigationListener(LinkCallback listener) {
        navigationListener = listener;
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    void reload() {
        webView.reload();
    }
}
