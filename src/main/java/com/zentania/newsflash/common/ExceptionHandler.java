/*
 * Reports exceptions and extra key-value data to both Crashlytics and BugSense, and writes stack
 * traces to the local log.
 */
package com.zentania.newsflash.common;

import android.app.Application;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler {
    public ExceptionHandler() {
    }

    /**
     * The full stack trace is written into a string first so it can be logged as a single error
     * message.
     */
    public static void logException(Exception exception) {
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);
        exception.printStackTrace(pWriter);
        logError(sWriter.toString());

        Crashlytics.logException(exception);

        BugSenseHandler.sendException(exception);
    }

    /**
     * Attaches the category and data to both services before reporting, so the report carries
     * them.
     */
    public static void logException(Exception exception, String category, String data) {
        Crashlytics.setString(category, data);

        BugSenseHandler.addCrashExtraData(category, data);
        logException(exception);
    }

    public static void initExceptionHandler(Application application) {
        BugSenseHandler.initAndStartSession(application.getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
    }

    public static void setCustomInfo(String category, String data) {
        BugSenseHandler.addCrashExtraData(category, data);
        Crashlytics.setString(category, data);
    }

    public static void debugLog(String tag, String message) {
        Crashlytics.log(tag + "| " + message);
    }

    public static void debugLogException(Exception exception, String category, String data) {
        // Reports only when the debug level is 30 or higher; otherwise the exception is dropped.
        if (AppDefaults.debugLevel >= 30)
            logException(exception, category, data);
    }

    private static void logError(String message) {
        Utils.logError(message, "ExceptionHandler");
    }
}
