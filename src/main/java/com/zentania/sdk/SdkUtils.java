/*
 * Static device and crash helpers. Permission-guarded checks of network, GPS and process state
 * return numeric or string codes, and getDeviceInfo reads display size, rotation and dpi. Messages
 * are truncated to 128 characters. Crash classification prints the throwable's stack trace to a
 * string and searches it for fixed substrings, so a match can come from any frame, message or
 * cause in the trace. Manifest meta-data decides whether ZentaniaException crashes are reported.
 */
package com.zentania.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

class SdkUtils {

	/* determine the connection status of a network interface on the device */
	static int getConnectionStatus(Context context, String packageName, String targetName) {

		/* default value */
		int result = 2;

		// Without ACCESS_NETWORK_STATE for the given package, the result stays 2 and the network
		// is never queried.
		final int hasPermission = context.getPackageManager().checkPermission(
				android.Manifest.permission.ACCESS_NETWORK_STATE, packageName);

		if (hasPermission == PackageManager.PERMISSION_GRANTED) {

			/* get the name of connected networks */
			ConnectivityManager conManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conManager != null) {
				NetworkInfo[] itemList = conManager.getAllNetworkInfo();

				// Every entry is checked, so any matching interface that is connected gives 1;
				// type names compare case-insensitively, so "wifi" matches "WIFI".
				for (NetworkInfo currentItem : itemList) {
					if ((currentItem.getTypeName()).equalsIgnoreCase(targetName)) {
						if ((currentItem.isConnected())) {
							result = 1;
						}
					}
				}
			}
		}
		return result;
	}

	/* 1 = connected, 2 = otherwise */
	static int isWifiConnected(Context context, String packageName) {
		return getConnectionStatus(context, packageName, "WIFI");
	}

	/* 1 = connected, 2 = otherwise */
	static int isMobileConnected(Context context, String packageName) {
		return getConnectionStatus(context, packageName, "MOBILE");
	}

	/* 0 = disabled, 1 = enabled, 2 = not available */
	static int isGpsEnabled(Context context, String packageName) {

		/* default value */
		int result = 2;

		final int hasGPS = context.getPackageManager().checkPermission(
				android.Manifest.permission.ACCESS_FINE_LOCATION, packageName);

		// Without ACCESS_FINE_LOCATION the result is 2; with it, the result is 1 or 0 depending on
		// whether the GPS provider is enabled.
		if (hasGPS == PackageManager.PERMISSION_GRANTED) {
			LocationManager locationManager =
					(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			result = isGPSEnabled ? 1 : 0;
		}

		return result;
	}

	@SuppressWarnings("deprecation")
	static String[] getDeviceInfo(Context context) {
		// Order of the returned array: width, height, orientation, xdpi, ydpi; every entry is
		// overwritten below.
		String[] info = {
				"Not available", "Not available", "Not available",
				"Not available", "Not available"
		};

		int width;
		int height;
		int rotation;
		String orientation;
		DisplayMetrics metrics = new DisplayMetrics();
		Display display =
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// At or above HONEYCOMB_MR2 the size comes from getSize and the rotation from
		// getOrientation; below it, from getWidth, getHeight and getRotation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
			rotation = display.getOrientation();
		} else {
			width = display.getWidth();
			height = display.getHeight();
			rotation = display.getRotation();
		}

		/* rotation may be a Surface constant or a value in degrees */
		switch (rotation) {
			// ROTATION_0 is 0, so 0 degrees also maps to "normal"; Surface constants 1 to 3 share
			// their cases with 90, 180 and 270.
			case Surface.ROTATION_0:
				orientation = "normal";
				break;
			case Surface.ROTATION_90:
			case 90:
				orientation = "90";
				break;
			case Surface.ROTATION_180:
			case 180:
				orientation = "180";
				break;
			case Surface.ROTATION_270:
			case 270:
				orientation = "270";
				break;
			default:
				// Any other value, such as 45, yields an empty orientation string.
				orientation = "";
				break;
		}

		/* store data in SDK format, get the dpi */
		info[0] = Integer.toString(width);
		info[1] = Integer.toString(height);
		info[2] = orientation;

		// xdpi and ydpi are physical pixels per inch along each axis, written with Float.toString,
		// e.g. "320.0".
		display.getMetrics(metrics);
		info[3] = Float.toString(metrics.xdpi);
		info[4] = Float.toString(metrics.ydpi);

		return info;
	}

	/* determine the # of running processes, external apps run as processes
	 * so running process = running apps, services */
	static String getRunningTaskCount(Context context, String packageName) {
		// Returns the number of running app processes as a string, "0" when the list is null, or
		// "no_permissions" when GET_TASKS is not granted to the package.
		String numberValue;

		final int hasTasks = context.getPackageManager().checkPermission(
				android.Manifest.permission.GET_TASKS, packageName);

		if (hasTasks == PackageManager.PERMISSION_GRANTED) {
			ActivityManager aManager =
					(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> running = aManager.getRunningAppProcesses();
			numberValue = (running == null) ? "0" : String.valueOf(running.size());
		} else {
			numberValue = "no_permissions";
		}
		return numberValue;
	}

	static String truncateMessage(String msg) {
		String result = "";
		// Null or empty input gives ""; inputs of up to 128 characters are returned unchanged;
		// longer ones keep 125 characters plus "...", so 200 characters become 128.
		if (msg != null && msg.length() >= 1) {
			// 128 is the max message size, 3 characters are used for the dots
			if (msg.length() == 128) {
				result = msg;
			} else if (msg.length() > 128) {
				result = msg.substring(0, 125);
				result += "...";
			} else {
				result = msg;
			}
		}
		return result;
	}

	/* true if the stack trace mentions the SDK package */
	static boolean isSdkException(Throwable throwable) {
		boolean hasSdk = false; // have not found SDK package name yet

		/* extract error string from the throwable object */
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		throwable.printStackTrace(pWriter);
		String backtrace = sWriter.toString();
		pWriter.close();

		// Plain substring test: any frame, message or cause text containing the package name
		// counts.
		if (backtrace != null && (backtrace.contains("com.zentania.sdk"))) {
			hasSdk = true;
		}

		return hasSdk;
	}

	static boolean isWindowTypeChangeError(Throwable t) {
		boolean r = false;
		String proc = CommonUtils.readCurrentProcessName();
		// The trace is only checked when the process name is unknown or contains ":UIService"; in
		// any other process the result is false.
		if (proc == null || proc.contains(":UIService")) {
			String m = getStackTrace(t);
			if (m.contains("Window type can not be changed after the window is added"))
				r = true;
		}
		return r;
	}

	static boolean isEglBadAllocError(Throwable t) {
		boolean r = false;
		String proc = CommonUtils.readCurrentProcessName();
		// Same process rule as isWindowTypeChangeError, matching the EGL_BAD_ALLOC window surface
		// message instead.
		if (proc == null || proc.contains(":UIService")) {
			String m = getStackTrace(t);
			if (m.contains("createWindowSurface failed EGL_BAD_ALLOC"))
				r = true;
		}
		return r;
	}

	static boolean isZentaniaException(Throwable t) {
		// Matches the class's simple name anywhere in the trace, so a cause or a message that
		// mentions it also counts.
		String clsName = ZentaniaException.class.getSimpleName();
		String m = getStackTrace(t);
		return m.contains(clsName);
	}

	private static String getStackTrace(Throwable t) {
		StringWriter serr = new StringWriter();
		PrintWriter perr = new PrintWriter(serr);
		t.printStackTrace(perr);
		String m = serr.toString();
		perr.close();
		return m;
	}

	/**
	 * Reads the boolean reportZentaniaExceptions meta-data entry from the application's manifest;
	 * a missing bundle, a missing key or any exception during lookup gives false.
	 */
	static boolean shouldReportZentaniaExceptions(Context c) {
		boolean r = false;
		try {
			final Bundle md =
					c.getPackageManager() != null ?
							c.getPackageManager().getApplicationInfo(c.getPackageName(),
									PackageManager.GET_META_DATA).metaData : null;
			if (md != null)
				r = md.getBoolean("com.zentania.sdk.reportZentaniaExceptions", false);
		} catch (Exception err) {
		}
		return r;
	}
}
