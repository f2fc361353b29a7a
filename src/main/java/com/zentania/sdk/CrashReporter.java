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
	static void install(Context context, boolean only_report_sdk_crashes_flag) {

		installWithCallback(context,
				only_report_sdk_crashes_flag, null /* no runnable */);
	}

	/**
	 * Install a default uncaught exception handler with a callback that runs
	 * before a crash is reported.
	 */
	static void installWithCallback(Context context,
									boolean only_report_sdk_crashes_flag,
									Runnable crash_handler) {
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
					only_report_sdk_crashes_flag,
					crash_handler));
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

	static private void logDebug(String mMessage) {
		CommonUtils.logDebug("<392>", mMessage);
	}

	static private void logInfo(String mMessage) {
		CommonUtils.logMessage("<392>", mMessage);
	}

	static private void logException(String mMessage, Exception exception) {
		CommonUtils.logError("<392>", mMessage, exception);
	}

	static private void logStackTrace(Exception e) {
		CommonUtils.logThrowable(e);
	}
}
