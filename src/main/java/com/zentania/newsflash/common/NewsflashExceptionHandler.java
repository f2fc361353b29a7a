/*
 * Decides what happens to an uncaught exception by which screen is up. When one of the three
 * in-app screens is shown, the exception goes to the previously installed handler. Otherwise it is
 * logged, sent to both crash reporters, and the process exits with status 0. Outside the
 * EGL_BAD_ALLOC and OutOfMemoryError case, an article link opened under 20 seconds earlier is
 * reopened first.
 */
package com.zentania.newsflash.common;

import android.text.format.DateUtils;

import com.zentania.sdk.WReporting;

public class NewsflashExceptionHandler implements Thread.UncaughtExceptionHandler {

    Thread.UncaughtExceptionHandler defaultHandler;
    private ApplicationContext appContext;

    public NewsflashExceptionHandler(ApplicationContext context, Thread.UncaughtExceptionHandler handler) {
        appContext = context;
        defaultHandler = handler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logMessage("Exception Received");
        // An EGL_BAD_ALLOC or OutOfMemoryError takes this quiet exit only when none of the three
        // screens is shown; on a shown screen it falls to the next branch.
        if ((Utils.isExceptionContains(e, "createWindowSurface failed EGL_BAD_ALLOC") || Utils.isExceptionContains(e, "java.lang.OutOfMemoryError"))
                && !InternalMainScreen.isShown() && !InternalSettings.isShown() && !InternalReaderActivity.isShown()) {
            logMessage("EGL_BAD_ALLOC / OutOfMemoryError exception");
            ExceptionHandler.logException(asException(e));
            WReporting.sendZentaniaCrash(appContext, asException(e));

            System.exit(0);
        } else if (InternalMainScreen.isShown() || InternalSettings.isShown() || InternalReaderActivity.isShown()) {
            logMessage("Regular exception");
            defaultHandler.uncaughtException(t, e);
        } else {
            // 20 * DateUtils.SECOND_IN_MILLIS is 20000 ms: a link opened at 1000 ms and a crash at
            // 15000 ms gives 14000, so the link is reopened and then cleared.
            if (Api.pendingArticleLink != null && System.currentTimeMillis() - Api.interstitialOpenTime < 20 * DateUtils.SECOND_IN_MILLIS) {
                logMessage("Exception during open link");
                Api api = Api.getInstance(appContext);
                api.openLink(appContext, Api.pendingArticleLink, api.getShouldUseInternalBrowser());
                Api.pendingArticleLink = null;
            } else {
                logMessage("Out of app exception");
            }
            ExceptionHandler.logException(asException(e));
            WReporting.sendZentaniaCrash(appContext, asException(e));
            System.exit(0);
        }
    }

    /**
     * The crash reporters take exceptions; an Error such as OutOfMemoryError goes as the cause of
     * one.
     */
    private static Exception asException(Throwable e) {
        return e instanceof Exception ? (Exception) e : new RuntimeException(e);
    }

    private void logMessage(String message) {
        Utils.d(message, NewsflashExceptionHandler.class.getSimpleName());
    }
}
