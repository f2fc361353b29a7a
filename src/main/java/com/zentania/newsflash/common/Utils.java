package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import com.squareup.okhttp.OkHttpClient;
import com.zentania.celebs.R;
import com.zentania.sdk.WUtils;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers shared by the app: logging, the shared http client, resources looked up by name,
 * strings and urls, views and system checks.
 */
public class Utils {

    private static OkHttpClient okHttpClient;

    public static void d(String msg, String tag) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logDebug(String msg, String tag) {
        d(msg, tag);
    }

    public static void e(String msg, String tag) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Throwable throwable, String tag) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logError(String msg, String tag) {
        e(msg, tag);
    }

    /**
     * One client for the whole app; callers clone() it before changing timeouts.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
            okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
            okHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);
        }
        return okHttpClient;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static float convertDpToPx(float dp, Context context) {
        return WUtils.convertDpToPx(dp, context);
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isUrl(String url) {
        return !TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url) && Uri.parse(url).getHost() != null;
    }

    public static boolean isImageUrl(String url) {
        if (!isUrl(url)) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|gif|webp|bmp)$");
    }

    public static String getHost(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The plain text of an html fragment, entities decoded and surrounding white space trimmed.
     */
    public static String fromHtml(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html).toString().trim();
    }

    public static String capitalizeEveryWord(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /**
     * The first letters of up to maxLetters words, e.g. ("Daily News Feed", 2) gives "DN".
     */
    public static String getInitials(String text, int maxLetters) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            for (String word : text.trim().split("\\s+")) {
                if (sb.length() == maxLetters) {
                    break;
                }
                if (word.length() > 0) {
                    sb.append(word.charAt(0));
                }
            }
        }
        return sb.toString();
    }

    public static int setColorAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalledLastHour(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return System.currentTimeMillis() - installed < 60 * 60 * 1000;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The resource ids held by an array resource.
     */
    public static int[] getResIdArray(Context context, int arrayResId) {
        TypedArray array = context.getResources().obtainTypedArray(arrayResId);
        int[] ids = new int[array.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        return ids;
    }

    public static int getIntegerResource(String name, int defaultValue, Context context) {
        int id = context.getResources().getIdentifier(name, "integer", context.getPackageName());
        return id == 0 ? defaultValue : context.getResources().getInteger(id);
    }

    public static CharSequence getHtmlStringResource(String name, CharSequence defaultValue, Context context) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? defaultValue : Html.fromHtml(context.getString(id));
    }

    /**
     * The raw sound of an alert sound code (raw/alert_sound1, alert_sound2, ...); unknown codes get
     * the first one.
     */
    public static int getSoundFromCode(Context context, int soundCode) {
        int id = context.getResources().getIdentifier("alert_sound" + soundCode, "raw", context.getPackageName());
        return id != 0 ? id : context.getResources().getIdentifier("alert_sound1", "raw", context.getPackageName());
    }

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public static void gotoManageOverlayScreen(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Keeps the service in the foreground with a minimal notification on the app's channel.
     */
    public static void startForegroundInvisible(Service service, int notificationId) {
        Notification notification = new NotificationCompat.Builder(service, service.getString(R.string.app_name))
                .setSmallIcon(service.getApplicationInfo().icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        service.startForeground(notificationId, notification);
    }

    /**
     * True when the text appears in the throwable or one of its causes.
     */
    public static boolean isExceptionContains(Throwable throwable, String text) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t.toString().contains(text)) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    public static Set<String> getQueryParameterNames(Uri uri) {
        return uri.getQueryParameterNames();
    }

    /**
     * "a=1&b=x%20y" gives {a: "1", b: "x y"}.
     */
    public static Map<String, String> getHashMapFromQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int index = pair.indexOf('=');
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    public static Object getPrivateFieldUsingReflection(Object object, Class<?> declaringClass, String fieldName) {
        try {
            Field field = declaringClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            e(e, "Utils");
            return null;
        }
    }

    public static String getOwnProcessName() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        try (FileInputStream in = new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline")) {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) > 0) {
                sb.append((char) c);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The browser's bookmarked urls; empty where the browser doesn't share them.
     */
    public static List<String> getBookmarks(Context context) {
        return queryBrowserUrls(context, "bookmark = 1", null);
    }

    public static List<String> getMostVisitedUrls(Context context, int count) {
        return queryBrowserUrls(context, "visits > 0", "visits DESC LIMIT " + count);
    }

    private static List<String> queryBrowserUrls(Context context, String selection, String sortOrder) {
        List<String> urls = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://browser/bookmarks"),
                new String[]{"url"}, selection, null, sortOrder)) {
            while (cursor != null && cursor.moveToNext()) {
                urls.add(cursor.getString(0));
            }
        } catch (Exception e) {
            d("Browser urls not available: " + e, "Utils");
        }
        return urls;
    }

    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Lays the dialog out right to left when the user's language is written that way.
     */
    public static void dialogRTL(Context context, Dialog dialog) {
        if (dialog.getWindow() != null && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /**
     * 1 when version a is higher than version b, -1 when lower, 0 when equal ("1.10" > "1.9").
     */
    public static int compareVersions(String a, String b) {
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            int aPart = i < aParts.length ? Integer.parseInt(aParts[i]) : 0;
            int bPart = i < bParts.length ? Integer.parseInt(bParts[i]) : 0;
            if (aPart != bPart) {
                return aPart > bPart ? 1 : -1;
            }
        }
        return 0;
    }

    public static ArrayList<View> getAllClickableChildren(View view) {
        ArrayList<View> result = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.isClickable()) {
                    result.add(child);
                }
                result.addAll(getAllClickableChildren(child));
            }
        }
        return result;
    }
}
