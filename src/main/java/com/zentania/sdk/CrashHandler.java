/*
 * Uncaught exception handler that decides for each crash whether to report it, then hands it on to
 * the handler it replaced. Crashes outside the SDK in sdkOnly mode, and ZentaniaException traces
 * unless the manifest flag enables them, are passed straight on. Two known window errors are
 * reported as non-fatal and end the process with exit code 0. All other crashes run the
 * beforeCrash callback, are reported as fatal and stored. Reports and storage go through the
 * shared ReportManager and ExceptionStore obtained from the application context.
 */
package com.zentania.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

class CrashHandler implements Thread.UncaughtExceptionHandler {

	static final boolean DEBUG = false;

	private Thread.UncaughtExceptionHandler defaultHandler;
	private boolean sdkOnly;
	private Runnable beforeCrash;
	private boolean reportZentaniaExceptions = false;
	private ReportManager reporter;
	private ExceptionStore storage;

	public CrashHandler(Context context,
						Thread.UncaughtExceptionHandler defaultHandler,
						boolean sdkOnly,
						Runnable beforeCrash) {
		this.defaultHandler = defaultHandler;
		this.sdkOnly = sdkOnly;
		this.reporter = ReportManager.getInstance(context.getApplicationContext());
		this.storage = ExceptionStore.getInstance(context.getApplicationContext());
		this.beforeCrash = beforeCrash;
		reportZentaniaExceptions = SdkUtils.shouldReportZentaniaExceptions(context);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// Skipped crashes (non-SDK ones in sdkOnly mode, or ZentaniaException traces when reporting
		// is off) are neither reported nor stored, only forwarded.
		if ((sdkOnly && !SdkUtils.isSdkException(throwable)) ||
				(!reportZentaniaExceptions && SdkUtils.isZentaniaException(throwable))) {
			logDebug("<385>");
		} else if (SdkUtils.isWindowTypeChangeError(throwable)) {
			logDebug("<386>");
			report(throwable, false);
			System.exit(0);
		} else if (SdkUtils.isEglBadAllocError(throwable)) {
			logDebug("<387>");
			report(throwable, false);
			System.exit(0);
		} else {
			try {
				if (beforeCrash != null) {
					beforeCrash.run();
				}
			} catch (Exception e) {
				logInfo("<388>" + CommonUtils.describeThrowable(e));

				/* save throwable to file storage */
				try {
					storage.store(throwable, true);
				} catch (Exception e1) {
					logException("<389>", e1);
				}
			}

			report(throwable, true);
		}

		// Reached by forwarded crashes and fatal ones; passes the crash to the handler that was
		// the default when this one was installed.
		defaultHandler.uncaughtException(thread, throwable);
	}

	/**
	 * Prints the stack trace to a string, encodes it and sends it through the reporter, stores the
	 * throwable, then blocks the crashing thread before returning.
	 */
	private void report(Throwable throwable, boolean fatal) {
		final StringWriter sWriter = new StringWriter();
		final PrintWriter pWriter = new PrintWriter(sWriter);
		throwable.printStackTrace(pWriter);

		// If encoding throws, this empty string is what gets sent.
		String fileContentB64 = "";
		try {
			fileContentB64 = reporter.encodeReport(sWriter.toString(), fatal);
		} catch (Exception e) {
			logException("<390>", e);
		}

		reporter.reportCrash(fileContentB64, fatal);

		/* save throwable to file storage */
		try {
			storage.store(throwable, true);
		} catch (Exception e) {
			logException("<389>", e);
		}

		try {
			/* wait 2.5 seconds before handing the throwable on */
			Thread.sleep(2500);
		} catch (InterruptedException ex) {
			/* do nothing */
		}
	}

	static void logDebug(String message) {
		CommonUtils.logDebug("<391>", message);
	}

	static void logInfo(String message) {
		CommonUtils.logMessage("<391>", message);
	}

	static void logException(String message, Throwable exception) {
		CommonUtils.logError("<391>", message, exception);
	}
}
