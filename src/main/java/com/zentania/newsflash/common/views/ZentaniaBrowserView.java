/*
 * Hosts a web view inside a pull-to-refresh layout with a progress bar. Its chrome and web view
 * clients turn page events into progress and spinner updates, native alert and confirm dialogs,
 * file pickers and deep-link decisions. Construction inflates the layout, moves the fullscreen
 * video container into the activity's decor view and installs both clients, so the context must
 * lead to an Activity. The deep-link policy rests on two flags: one that loadUrl sets and each
 * page finish resets to true, and one for same-host links. Each file upload gets a fresh
 * UploadHandler, which starts an activity with request code 1 and finishes when onActivityResult
 * passes that code back.
 */
package com.zentania.newsflash.common.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zentania.celebs.R;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.dialogs.JSAlertDialog;
import com.zentania.newsflash.common.dialogs.JSConfirmDialog;
import com.zentania.sdk.WZentaniaHandler;

import java.io.File;

/**
 * Layout wrapping a ZentaniaWebView with a progress bar, pull-to-refresh, JS dialogs, file upload
 * and deep-link rules. It forwards page events to an OnActionsListener. The host must forward
 * onResume, onPause, onDestroy and onActivityResult.
 */
public class ZentaniaBrowserView extends LinearLayout {

    private ZentaniaWebView webView;
    private ProgressBar progressBar;

    private WZentaniaHandler bridgeHandler;
    private ExtendedSwipeRefreshLayout swipeRefreshLayout;

    private OnActionsListener actionsListener;
    /**
     * When false, http and https URLs are not handed off as deep links; URLs with other schemes
     * are unaffected (see shouldAllowDeepLink).
     */
    private boolean allowDeepLinking;
    /**
     * When true, http links to the same host as the current page may also deep-link.
     */
    private boolean sameDomainDeepLink;
    /**
     * Read by the delayed pause task, so a resume within the 5 s window skips that pause.
     */
    private boolean resumed;

    private ZentaniaWebView.WebViewClient webViewClient;
    private Activity activity;

    /**
     * Replaced on each file-chooser request; onActivityResult delivers to the most recent one.
     */
    UploadHandler uploadHandler;


    public ZentaniaBrowserView(Context context) {
        super(context);
        init();
    }

    public ZentaniaBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZentaniaBrowserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public ZentaniaBrowserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    private void init() {

        inflate(getContext(), R.layout.browser, this);
        // Schedules the delayed pause in onPause(boolean).
        bridgeHandler = new WZentaniaHandler();

        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

        allowDeepLinking = true;
        sameDomainDeepLink = false;

        // Swipe Refresh Layout
        swipeRefreshLayout = (ExtendedSwipeRefreshLayout) this.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.gen_primaryColor);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the current page; the spinner is stopped later by
                // onProgressChanged, onReceivedTitle or showLoading.
                webView.reload();
            }
        });
        swipeRefreshLayout.setCanChildScrollUpCallback(new ExtendedSwipeRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public boolean canSwipeRefreshChildScrollUp() {
                // The refresh gesture may start only while the web content is scrolled to its top
                // (scrollY 0).
                return webView.getScrollY() > 0;
            }
        });

        initWebView();
    }


    private void initWebView() {
        webView = (ZentaniaWebView) this.findViewById(R.id.webView);
        // The fullscreen setup below calls getWindow on this activity, so it must be non-null at
        // this point.
        activity = Utils.getActivity(getContext());

        ViewGroup fullscreenVideoView = (ViewGroup) this.findViewById(R.id.fullscreenVideo);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup parent = (ViewGroup) fullscreenVideoView.getParent();
        // The video container is moved out of this layout into the window's decor view; if adding
        // it fails, the error is logged and the container stays detached.
        parent.removeView(fullscreenVideoView);
        try {
            decorView.addView(fullscreenVideoView);
        } catch (Exception ex) {
            ExceptionHandler.logException(ex);
        }

        ZentaniaWebView.WebChromeClient webChromeClient = new ZentaniaWebView.WebChromeClient(decorView.getChildAt(0), fullscreenVideoView, null, webView) {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // WebView reports progress from 0 to 100; it is rescaled to the bar's max.
                progressBar.setProgress((int) (newProgress / 100f * progressBar.getMax()));

                // Stop animating the refresh icon when the page has loaded at least half
                if (progressBar.getProgress() >= 50 && swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                log("Website: " + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + "):"
                        + consoleMessage.message());
                // Returning true marks the message as handled, so WebView does not log it itself.
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (actionsListener != null)
                    actionsListener.onReceivedTitle(title);

                // A received title also ends the refresh spinner, even when progress is still
                // below 50.
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true tells WebView the app shows the dialog; the page's script waits
                // until the dialog confirms or cancels the JsResult.
                new JSAlertDialog(activity, message, result).showDlg();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new JSConfirmDialog(activity, message, result).showDlg();
                return true;
            }

            // Entry points with fewer arguments fill in an empty accept type and the capture value
            // "filesystem".
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, "filesystem");
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
                // No chooser is started when the activity is missing or finishing, and the
                // callback then gets no value.
                if (activity != null && !activity.isFinishing()) {
                    uploadHandler = new UploadHandler(activity);
                    uploadHandler.openFileChooser(filePathCallback, acceptType, capture);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The superclass gets the first chance; only if it declines is an accept string
                // built here.
                boolean result = super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                if (result) {
                    return true;
                }

                String acceptType = "";
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                for (String item : acceptTypes) {
                    if (item != null && item.length() != 0) {
                        acceptType += item + ";";
                    }
                }
                if (acceptType.length() == 0) {
                    acceptType = "*/*";
                }
                openFileChooser(
                        new ValueCallback<Uri>() {
                            @Override
                            public void onReceiveValue(Uri uri) {
                                Uri[] result = (uri != null) ? new Uri[]{uri} : null;
                                filePathCallback.onReceiveValue(result);
                            }
                        }, acceptType, "filesystem");

                return true;
            }

        };

        webView.setWebChromeClient(webChromeClient);

        webViewClient = new ZentaniaWebView.WebViewClient(webView) {
            @Override
            public boolean shouldAllowDeepLink(String url) {
                return ZentaniaBrowserView.this.shouldAllowDeepLink(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (actionsListener != null)
                    return actionsListener.shouldOverrideUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                showLoading(true);

                if (actionsListener != null)
                    actionsListener.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                showLoading(false);
                // Every finished page turns deep linking back on, so a false passed to loadUrl
                // covers only that load and any redirects before it finishes.
                allowDeepLinking = true;

                if (actionsListener != null)
                    actionsListener.onPageFinished(webView, url);

                // Pause web view if not showing
                if (!isShown())
                    ZentaniaBrowserView.this.webView.onPause();
            }
        };
        webView.setWebViewClient(webViewClient);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one UploadHandler.startActivity uses; other codes are ignored
        // here.
        if (requestCode == 1 && uploadHandler != null)
            uploadHandler.onResult(resultCode, intent);
    }


    public boolean shouldAllowDeepLink(String url) {
        return (!TextUtils.isEmpty(url) && !url.startsWith("http")) || (allowDeepLinking &&
                (sameDomainDeepLink || !TextUtils.equals(Utils.getHost(getWebView().getUrl()), Utils.getHost(url))));
    }

    public void setShouldDeepLinkSameDomainUrl(boolean allow) {
        sameDomainDeepLink = allow;
    }

    /////////////////////////////////
    // WebView Lifecycle Handling
    /////////////////////////////////

    public void onResume() {
        resumed = true;
        webView.onResume();
    }

    public void onPause(boolean forcePause) {
        // Cleared first so a delayed pause posted below, or one posted earlier, sees that the view
        // is no longer resumed.
        resumed = false;

        // Pause webView as soon as loading has finished or after a timeout (if progress is less than 100)
        if (progressBar.getProgress() == 100 || forcePause)
            webView.onPause();
        else
            bridgeHandler.clearAndPost(new Runnable() {
                public void run() {
                    // If onResume ran in the meantime, resumed is true and the pause is skipped.
                    if (webView != null && !resumed) {
                        webView.onPause();
                        log("WebView paused (timeout)");
                    }
                }
            }, 5000);
    }

    public void onPause() {
        onPause(false);
    }

    public void onLowMemory() {
        webView.onLowMemory();
    }

    public void onDestroy() {
        // With activity null, openFileChooser starts no further choosers after destroy.
        activity = null;
        webView.onDestroy();
    }

    public void setOnActionsListener(OnActionsListener actionsListener) {
        this.actionsListener = actionsListener;
    }

    public ZentaniaWebView getWebView() {
        return webView;
    }

    private void showLoading(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The spinner is only touched while it is already running: the start of a load keeps it on
        // and the finish turns it off, so a load not started by pull-to-refresh never shows it.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(visible);
    }


    /////////////////////////////////
    // WebView Methods
    /////////////////////////////////

    public void loadUrl(String url, boolean allowDeepLink) {
        // Reset so onPause does not read the previous page's 100 during the new load and pause too
        // early.
        progressBar.setProgress(0);
        // This value lasts only until the page finishes, when onPageFinished sets it back to true.
        allowDeepLinking = allowDeepLink;
        webView.loadUrl(url);
    }

    public void setAllowDeepLinking(boolean allow) {
        allowDeepLinking = allow;
    }

    public void openDeepLink(String url) {
        if (webViewClient != null)
            webViewClient.openDeepLink(url);
    }


    private void log(String message) {
        Utils.d(message, ZentaniaBrowserView.class.getSimpleName());
    }


    /**
     * A base class with no-op defaults, so a listener overrides only the callbacks it needs;
     * shouldOverrideUrlLoading returns false by default, which leaves the decision to the web view
     * client.
     */
    public static class OnActionsListener {
        public void onReceivedTitle(String title) {
        }

        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
        }

        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        }

        public void onPageFinished(WebView webView, String url) {
        }
    }

    class UploadHandler {
        /*
         * The Object used to inform the WebView of the file to upload.
         */
        private ValueCallback<Uri> filesCallback;
        /**
         * Path chosen by the latest createCameraIntent call; onResult looks here when a capture
         * returns OK without an intent.
         */
        private String cameraImagePath;
        /**
         * Set when the requested app is missing and the generic picker is launched instead; a
         * cancel while it is set returns without answering the callback.
         */
        private boolean fallbackPending;
        private Activity activity;

        public UploadHandler(Activity activity) {
            this.activity = activity;
        }

        /* Complete the process */
        void onResult(int resultCode, Intent intent) {
            if (resultCode == Activity.RESULT_CANCELED && fallbackPending) {
                fallbackPending = false;
                return;
            }

            Uri result = null;
            // The result is the returned intent's data when OK. If OK came back with no intent at
            // all, the camera file is used when it exists. Otherwise the result is null, which
            // reports no file.
            if (intent != null && resultCode == Activity.RESULT_OK)
                result = intent.getData();

            if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
                File cameraFile = new File(cameraImagePath);
                if (cameraFile.exists()) {
                    result = Uri.fromFile(cameraFile);
                    // Broadcast to the media scanner that we have a new photo
                    // so it will be added into the gallery for the user.
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                }
            }

            // The callback is answered once here, with null for a cancel or an empty result.
            filesCallback.onReceiveValue(result);
            fallbackPending = false;
        }

        void openFileChooser(ValueCallback<Uri> filesCallback, String acceptTypes, String capture) {
            // A handler serves only its first request; the chrome client creates a new handler for
            // each request.
            if (this.filesCallback != null) {
                return;
            }

            this.filesCallback = filesCallback;

            String[] acceptTypesArray = acceptTypes.split(";");
            String acceptType = acceptTypesArray[0];
            String mediaSource = capture.length() > 0 ? capture : "filesystem";
            if (capture.equals("filesystem")) {
                for (String type : acceptTypesArray) {
                    String[] split = type.split("=");
                    if (split.length == 2) {
                        if ("capture".equals(split[0])) {
                            mediaSource = split[1];
                        }
                    }
                }
            }

            // Cleared so an earlier request's path is not reused; createCameraIntent sets it again
            // when a camera intent is built.
            cameraImagePath = null;
            // Each known media type either launches its capture app directly when the source asks
            // for it, or opens a chooser that lists that capture app alongside a picker for the
            // type; any other type gets the generic picker.
            switch (acceptType) {
                case "image/*":
                    if (mediaSource.equals("camera")) {
                        startActivity(createCameraIntent());
                        return;
                    }

                    // Building the camera intent sets cameraImagePath even if the user then picks
                    // from the gallery; onResult tells the two apart by whether an intent comes
                    // back.
                    Intent imageChooser = createChooserIntent(createCameraIntent());
                    imageChooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
                    startActivity(imageChooser);
                    break;
                case "video/*":
                    if (mediaSource.equals("camcorder")) {
                        startActivity(createCamcorderIntent());
                        return;
                    }

                    Intent videoChooser = createChooserIntent(createCamcorderIntent());
                    videoChooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
                    startActivity(videoChooser);
                    break;
                case "audio/*":
                    if (mediaSource.equals("microphone")) {
                        startActivity(createSoundRecorderIntent());
                        return;
                    }

                    Intent audioChooser = createChooserIntent(createSoundRecorderIntent());
                    audioChooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
                    startActivity(audioChooser);
                    break;
                default:
                    startActivity(createDefaultOpenableIntent());
                    break;
            }
        }

        private void startActivity(Intent intent) {
            try {
                // Request code 1 must match the check in ZentaniaBrowserView.onActivityResult.
                activity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                try {
                    // If no app handles the intent, the generic picker is tried; if that is
                    // missing too, nothing starts and the callback stays unanswered.
                    fallbackPending = true;
                    activity.startActivityForResult(createDefaultOpenableIntent(), 1);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }

        private Intent createDefaultOpenableIntent() {
            // Create and return a chooser with the default OPENABLE
            // actions including the camera, camcorder and sound
            // recorder options.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            // The camera intent built here also sets cameraImagePath.
            Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(),
                    createSoundRecorderIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, intent);
            return chooser;
        }

        private Intent createChooserIntent(Intent... intents) {
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            // Intents in EXTRA_INITIAL_INTENTS are shown as extra entries ahead of the chooser's
            // main EXTRA_INTENT, which callers add afterwards.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
            return chooser;
        }

        private Intent createOpenableIntent(String type) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type);
            return intent;
        }

        private Intent createCameraIntent() {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Photos go under DCIM/browser-photos in public external storage, named with
            // System.currentTimeMillis() plus ".jpg".
            File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator +
                    "browser-photos");
            cameraDataDir.mkdirs();
            cameraImagePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
            return cameraIntent;
        }

        private Intent createCamcorderIntent() {
            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        private Intent createSoundRecorderIntent() {
            return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        }
    }
}
