package com.zentania.newsflash.common.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.zentania.newsflash.common.ObservableWebView;

/**
 * The web view of ZentaniaBrowserView: JavaScript on, full-screen video through its chrome client
 * and links that an installed app claims (deep links) opened in that app through its view client.
 */
public class ZentaniaWebView extends ObservableWebView {

    public ZentaniaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public void onDestroy() {
        stopLoading();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }

    public void onLowMemory() {
        freeMemory();
    }

    /**
     * Shows a page's full-screen video in videoView in place of the activity's own content
     * (nonVideoView), and puts it back when the video leaves full screen.
     */
    public static class WebChromeClient extends android.webkit.WebChromeClient {
        private final View nonVideoView;
        private final ViewGroup videoView;
        private final View loadingView;
        private final ZentaniaWebView webView;
        private View customView;
        private CustomViewCallback customViewCallback;

        public WebChromeClient(View nonVideoView, ViewGroup videoView, View loadingView, ZentaniaWebView webView) {
            this.nonVideoView = nonVideoView;
            this.videoView = videoView;
            this.loadingView = loadingView;
            this.webView = webView;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            customView = view;
            customViewCallback = callback;
            videoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoView.setVisibility(View.VISIBLE);
            nonVideoView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onHideCustomView() {
            if (customView == null) {
                return;
            }
            videoView.removeView(customView);
            videoView.setVisibility(View.GONE);
            nonVideoView.setVisibility(View.VISIBLE);
            customView = null;
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
        }

        /**
         * The file chooser of older WebViews; without a handler the request is answered as
         * cancelled, so the page can ask again.
         */
        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
            filePathCallback.onReceiveValue(null);
        }

        public ZentaniaWebView getWebView() {
            return webView;
        }
    }

    /**
     * Opens in an installed app the links that shouldAllowDeepLink lets through: any non-web link,
     * and a web link that an app other than a browser claims. Everything else loads in the view.
     */
    public static class WebViewClient extends android.webkit.WebViewClient {
        private final ZentaniaWebView webView;

        public WebViewClient(ZentaniaWebView webView) {
            this.webView = webView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldAllowDeepLink(url) && openDeepLink(url);
        }

        public boolean shouldAllowDeepLink(String url) {
            return url != null && !url.startsWith("http");
        }

        /**
         * @return true if an app was started for the url.
         */
        public boolean openDeepLink(String url) {
            Context context = webView.getContext();
            try {
                Intent intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                if (url.startsWith("http") && !isClaimedByApp(context, intent)) {
                    return false;
                }
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                // no app for the link, or a malformed intent: the view loads it instead
                return false;
            }
        }

        /**
         * A browser's filter takes any host; an app that claims the link names the host.
         */
        private boolean isClaimedByApp(Context context, Intent intent) {
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)) {
                if (info.filter != null && info.filter.countDataAuthorities() > 0
                        && !TextUtils.equals(info.activityInfo.packageName, context.getPackageName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
