package com.zentania.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/*
 * Installs the uncaught exception handler and reports caught exceptions.
 */
class CrashReporter {

	/* enable logging for debugging */
	private static final boolean DEBUG = false;

	/**
	 * Install a default uncaught exception handler without a crash callback.
	 */
	static void install(Context context, boolean sdkOnly) {

		installWithCallback(context,
				sdkOnly, null /* no runnable */);
	}

	/**
	 * Install a default uncaught exception handler with a callback that runs
	 * before a crash is reported.
	 */
	static void installWithCallback(Context context,
									boolean sdkOnly,
									Runnable beforeCrash) {
		/* ensure report manager is created */
		ReportManager.getInstance(context);

		Thread.UncaughtExceptionHandler currentHandler =
				Thread.getDefaultUncaughtExceptionHandler();

		// Avoids wrapping an existing CrashHandler, so installing twice does not chain it to
		// itself.
		if (!(currentHandler instanceof CrashHandler)) {
			/* send crashes to the new handler */
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
					context,
					currentHandler,
					sdkOnly,
					beforeCrash));
		}
	}

	static void recordMessage(Context context, String tag, String data) {
		ReportManager reporter = ReportManager.getInstance(context);
		// Messages are capped at 128 characters before recording.
		data = SdkUtils.truncateMessage(data);
		reporter.recordMessage(tag, data);
	}

	/**
	 * All failures are swallowed so reporting never throws into the caller.
	 */
	static void reportException(Context context, Exception exception) {
		try {
			ReportManager reporter = ReportManager.getInstance(context);
			StringWriter strWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(strWriter);
			exception.printStackTrace(pWriter);

			/* logging */
			String unencodedString = "";
			String encodedString = "";
			logStackTrace(exception);

			try {
				unencodedString = strWriter.toString();
				encodedString = reporter.encodeReport(unencodedString, false);
			} catch (Exception e) {
				logException("<390>", e);
			}

			// Sends even when encoding failed, then with an empty string.
			reporter.reportException(encodedString, false);
			try {
				ExceptionStore storage = ExceptionStore.getInstance(context);
				storage.store(exception, false);
			} catch (Exception e) {
				logException("<389>", e);
			}
		} catch (Exception ex) {
			/* do nothing */
		}

	}

	/* Reports an exception which does not crash the app. */
	static void reportNonFatal(Context context, Exception exception) {
		try {
			ReportManager reporter = ReportManager.getInstance(context);
			StringWriter strWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(strWriter);
			exception.printStackTrace(pWriter);

			/* logging */
			String unencodedString = "";
			String encodedString = "";
			logStackTrace(exception);

			try {
				unencodedString = strWriter.toString();
				encodedString = reporter.encodeReport(unencodedString, false);
			} catch (Exception e) {
				logException("<390>", e);
			}

			reporter.reportNonFatal(encodedString, false);
			// Skips storage for a null context, though getInstance above already receives that
			// context.
			if (context != null) {
				ExceptionStore storage = ExceptionStore.getInstance(context);
				storage.store(exception, false);
			}
		} catch (Exception ex) {
			/* do nothing */
		}
	}

	static private void logDebug(String message) {
		CommonUtils.logDebug("<392>", message);
	}

	static private void logInfo(String message) {
		CommonUtils.logMessage("<392>", message);
	}

	static private void logException(String message, Exception exception) {
		CommonUtils.logError("<392>", message, exception);
	}

	static private void logStackTrace(Exception e) {
		CommonUtils.logThrowable(e);
	}
}
