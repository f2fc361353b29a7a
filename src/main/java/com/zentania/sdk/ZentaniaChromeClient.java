package com.zentania.sdk;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A basic implementation of the WebChromeClient that logs console messages to LogCat, and ignores all alerts.
 *
 */
class ZentaniaChromeClient extends WebChromeClient {

    /**
     * Return true such that alerts are ignored within a Zentania.
     *
     * @param view WebView
     * @param url String
     * @param message String
     * @param result JsResult
     * @return boolean
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true tells the WebView the alert was handled, so no dialog is shown; the
        // result is confirmed so the page's script goes on.
        result.confirm();
        return true;
    }

    /**
     * Return true such that prompts are ignored within a Zentania.
     *
     * @param view WebView
     * @param url String
     * @param message String
     * @param defaultValue String
     * @param result JsPromptResult
     * @return boolean
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Same as onJsAlert: no prompt dialog; the prompt is cancelled, so the page gets null.
        result.cancel();
        return true;
    }

    /**
     * Return true such that confirmations are ignored within a Zentania.
     *
     * @param view WebView
     * @param url String
     * @param message String
     * @param result JsResult
     * @return boolean
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }

    /**
     * Return true such that timeouts are ignored within a Zentania.
     *
     * @return boolean
     */
    @Override
    public boolean onJsTimeout() {
        // Returning true lets the long-running script go on running.
        return true;
    }

    /**
     * Logs JavaScript console messages.
     *
     * @param consoleMessage ConsoleMessage
     * @return boolean
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("Zentania JS", consoleMessage.message() + " -- From line "
                + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
        // True marks the message as handled, so the WebView does not log it again.
        return true;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // Older callback; the super call is kept and the message is logged in the same format as
        // the newer overload.
        super.onConsoleMessage(message, lineNumber, sourceID);
        Log.d("Zentania JS", message + " -- From line "
                + lineNumber + " of " + sourceID);
    }
}
