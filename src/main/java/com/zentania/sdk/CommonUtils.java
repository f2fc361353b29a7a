package com.zentania.sdk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TimingLogger;
import android.util.TypedValue;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.core.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Utility functions used across the SDK.
 */
public class CommonUtils {
    public static final boolean DEBUG_LOGGING = false;
    public static final boolean TESTING = false;

    /**
     * Returns whether the app is installed on external storage.
     */
    static boolean isInstalledOnExternalStorage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
    }

    /**
     * Returns whether the string contains RTL characters.
     */
    static boolean containsRtlText(String string) {
        char[] characters = string.toCharArray();
        for (char character : characters) {
            // test for Hebrew and Arabic ranges
            if (character >= 0x05D0 && character <= 0x06FF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Performs HTTP POST on a provided URL with the given headers and parameters.
     *
     * @return true if the request was successful
     */
    static boolean postForm(
            ArrayList<Pair<String, String>> headers, ArrayList<Pair<String, String>> params, String urlString) {
        if (urlString == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("POST");
            // add headers
            for (Pair<String, String> header : headers) {
                connection.addRequestProperty(header.first, header.second);
            }

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(20 * 1000);

            // add parameters
            OutputStream os = connection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            bufferedWriter.write(buildQueryString(params));
            bufferedWriter.flush();
            bufferedWriter.close();
            os.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (Exception e) {
            logError("<123>", "<124>", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    private static String buildQueryString(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Pair<String, String> pair : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            if (pair.first == null || pair.second == null) {
                continue;
            }
            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Reads the contents of a text file and returns it as a String.
     */
    static String readTextFile(String path) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the PNG image bytes resulting from the bitmap and recycles it.
     */
    static byte[] toPngBytes(Bitmap bitmap) {
        return encodeBitmapToPng(bitmap, true);
    }

    static byte[] encodeBitmapToPng(Bitmap bitmap, boolean recycle) {
        byte[] bytes = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
            if (recycle) {
                bitmap.recycle();
            }
        }
        return bytes;
    }

    /**
     * Converts a number of pixels to a number of density independent pixels for the given context.
     */
    static float pxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts a number of density independent pixels to a number of pixels for the given context.
     */
    public static float convertDpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Scales the bitmap to fit within width x height and returns the scaled bitmap.
     */
    static Bitmap scaleBitmapToFit(Bitmap bitmap, float widthPx, float heightPx) {
        float heightScaleFactor = bitmap.getHeight() / heightPx;
        float widthScaleFactor = bitmap.getWidth() / widthPx;
        float scaleFactor = Math.max(heightScaleFactor, widthScaleFactor);
        return Bitmap.createScaledBitmap(bitmap,
                (int) Math.ceil(bitmap.getWidth() / scaleFactor),
                (int) Math.ceil(bitmap.getHeight() / scaleFactor), true);
    }

    /**
     * Describes a thrown exception as a single line, providing the exception class, message and
     * throwing code line converted to SDK standard {@code @...} format.
     */
    static String describeThrowable(Throwable throwable) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (element.toString().contains("com.zentania.sdk")) {
                return throwable.getClass().getSimpleName()
                        + ": " + throwable.getMessage()
                        + " @" + element.toString().substring(
                        element.toString().indexOf("com.zentania.sdk.") + "com.zentania.sdk.".length())
                        .replace(".java", "");
            }
        }
        return throwable.getClass().getSimpleName() + ": " + throwable.getMessage() + " " + "@" + stackTrace[0].toString();
    }

    static void placeholderWithMessage(String message) {}

    /**
     * Returns the overlay window type, depending on whether the keyguard is currently restricting input.
     */
    static int getOverlayWindowType(Context context) {
        return isKeyguardRestricted(context) ? getOverlayTypeKeyguard() : getOverlayTypeNonKeyguard();
    }

    static int getOverlayTypeKeyguard() {
        return (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    static int getOverlayTypeNonKeyguard() {
        return (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    static boolean isInteractive(Context context) {
        return ((android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns whether the header offers a way back for the item: true for mini apps, false for the
     * built-in folders, whose ids are negative.
     */
    static boolean canGoBack(long appId) {
        return appId > 0;
    }

    static boolean isKeyguardRestricted(Context context) {
        return ((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE))
                .inKeyguardRestrictedInputMode();
    }

    /**
     * Returns true if the device supports API 15 or higher.
     */
    static boolean supportsApi15() {
        return Build.VERSION.SDK_INT >= 15;
    }

    static void hideSoftKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    static void showSoftKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    static View addOnLayoutCallback(
            Context context, final ViewGroup parentGroup, final ClearablePoster handler, final Runnable scheduledRunnable) {
        final FrameLayout frame = new FrameLayout(context);
        final ViewTreeObserver vto = frame.getViewTreeObserver();
        if (vto != null && vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // remove the listener
                    removeGlobalLayoutListener(frame, this);
                    // remove the view
                    parentGroup.removeView(frame);
                    // re-schedule runnable
                    handler.post(scheduledRunnable);
                }
            });
            parentGroup.addView(frame);
        }
        return frame;
    }

    /**
     * Removes ViewTreeObserver.OnGlobalLayoutListener observer from a view.
     */
    static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        boolean removed = false;
        if (Build.VERSION.SDK_INT >= 16) {
            try {
                Method removeMethod = ViewTreeObserver.class.getMethod(
                        "removeOnGlobalLayoutListener", ViewTreeObserver.OnGlobalLayoutListener.class);
                removeMethod.invoke(view.getViewTreeObserver(), listener);
                removed = true;
            } catch (Exception ignored) { }
        }
        if (!removed) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            if (vto != null) {
                vto.removeGlobalOnLayoutListener(listener);
            }
        }
    }

    static Bitmap captureViewBitmap(View view, int width, int height) {
        view.clearFocus();
        view.setPressed(false);

        view.measure(width, height);
        view.layout(0, 0, width, height);

        // get bitmap
        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);
        int backgroundColor = view.getDrawingCacheBackgroundColor();
        view.setDrawingCacheBackgroundColor(0x0);
        if (backgroundColor != 0x0) {
            view.destroyDrawingCache();
        }

        view.buildDrawingCache();
        Bitmap outputBitmap = view.getDrawingCache();
        if (outputBitmap == null) {
            return null;
        }

        try {
            // copy the drawing cache bitmap, as the cache is destroyed below
            outputBitmap = Bitmap.createBitmap(outputBitmap);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            outputBitmap = Bitmap.createBitmap(outputBitmap);
        }

        // restore values
        view.destroyDrawingCache();
        view.setWillNotCacheDrawing(willNotCache);
        view.setDrawingCacheBackgroundColor(backgroundColor);
        return outputBitmap;
    }

    /**
     * Removes the first view and inserts the second view instead.
     */
    public static void replaceViewWithView(View viewToReplace, View replacementView) {
        ViewGroup parent = (ViewGroup)viewToReplace.getParent();
        ViewGroup.LayoutParams layoutParams = viewToReplace.getLayoutParams();
        if (parent != null) {
            int viewIndex = removeViewFromParent(viewToReplace);
            replacementView.setLayoutParams(layoutParams);
            replacementView.setPadding(viewToReplace.getPaddingLeft(), viewToReplace.getPaddingTop(),
                    viewToReplace.getPaddingRight(), viewToReplace.getPaddingBottom());
            replacementView.setId(viewToReplace.getId());
            parent.addView(replacementView, viewIndex);
        }
    }

    static void moveViewToParent(View view, ViewGroup parent) {
        removeViewFromParent(view);
        parent.addView(view);
    }

    static int removeViewFromParent(View view) {
        int childIndex = -1;
        if (view != null) {
            ViewGroup parent = (ViewGroup)view.getParent();
            if (parent != null) {
                childIndex = parent.indexOfChild(view);
                parent.removeView(view);
            }
        }
        return childIndex;
    }

    /**
     * Returns the width available for drawing content within the view (width, minus padding).
     */
    static int getViewContentWidth(View view) {
        // falls back to the layout width while the view has not been laid out yet
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        int viewWidth = (view.getWidth() > 0) ? view.getWidth() : layoutParams.width;
        return viewWidth - view.getPaddingRight() - view.getPaddingLeft();
    }

    static int getViewContentHeight(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        int viewHeight = (view.getHeight() > 0) ? view.getHeight() : layoutParams.height;
        return viewHeight - view.getPaddingTop() - view.getPaddingBottom();
    }

    CommonUtils() {}

    public static void moveAllChildrenToNewParent(ViewGroup oldParent, ViewGroup newParent) {
        while (oldParent.getChildCount() > 0) {
            moveViewToParent(oldParent.getChildAt(0), newParent);
        }
    }

    /**
     * Returns the bitmap represented by the Base64 string.
     */
    static Bitmap decodeBase64Bitmap(String bitmapString) {
        byte[] bitmapData = Base64.decode(bitmapString, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT); // prevent re-scaling DPIs
        return bitmap;
    }

    static Bitmap decodeBase64BitmapScaled(String bitmapString, int width, int height) {
        Bitmap bitmap = decodeBase64Bitmap(bitmapString);
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        return scaleBitmapToFit(bitmap, width, height);
    }

    static boolean isDisplayScaled(Context context) {
        int realWidth = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
        int actualWidth = context.getResources().getDisplayMetrics().widthPixels;
        return (actualWidth != realWidth || getDisplayScale(context) != 1.0f);
    }

    static float getDisplayScale(Context context) {
        float scale = 1.0f;
        if (Build.VERSION.SDK_INT >= 17) {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            try {
                Method realSizeMethod = display.getClass().getMethod("getRealMetrics", DisplayMetrics.class);
                DisplayMetrics realMetrics = new DisplayMetrics();
                realSizeMethod.invoke(display, realMetrics);
                DisplayMetrics actualMetrics = new DisplayMetrics();
                display.getMetrics(actualMetrics);
                scale = (float)realMetrics.widthPixels / actualMetrics.widthPixels;
                // small differences are treated as unscaled
                if (Math.abs(realMetrics.widthPixels - actualMetrics.widthPixels) <= 100) {
                    scale = 1.0f;
                }
                return scale;
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            }
        }
        try {
            Field scaleField;
            Object compatibilityObject;
            Method compatibilityMethod = findMethod(Resources.class, "getCompatibilityInfo");
            compatibilityObject = compatibilityMethod.invoke(context.getResources());
            scaleField = compatibilityObject.getClass().getField("applicationScale");
            scale = (Float) scaleField.get(compatibilityObject);
        } catch (NoSuchMethodException | InvocationTargetException | NoSuchFieldException | IllegalAccessException e) {
        }
        return scale;
    }

    /**
     * Tries by-API methods to find a class method.
     * <p>
     * Useful for accessing API-specific APIs.
     */
    static Method findMethod(Class<?> classType, String methodName) throws NoSuchMethodException {
        if (Build.VERSION.SDK_INT >= 9) {
            return classType.getMethod(methodName);
        } else {
            Method[] methods = classType.getMethods();
            for (Method method : methods) {
                if (methodName.equals(method.getName())) {
                    return method;
                }
            }
            throw new NoSuchMethodException(methodName);
        }
    }

    /**
     * Finds a declared field of a class and makes it accessible, or returns null if there is none.
     */
    static Field findDeclaredField(Class<?> classType, String fieldName) {
        Field field = null;
        try {
            field = classType.getDeclaredField(fieldName);
            if (field != null) {
                field.setAccessible(true);
            }
        } catch (NoSuchFieldException e) {
        }
        return field;
    }

    static void postInvalidateCompat(View view) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.postInvalidateOnAnimation();
        } else {
            view.postInvalidate();
        }
    }

    static void setWindowBackground(Context context, ViewGroup view) {
        TypedValue backgroundValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, backgroundValue, true);
        if (backgroundValue.resourceId != 0) {
            setBackgroundDrawable(view, context.getResources().getDrawable(backgroundValue.resourceId));
        }
    }

    static String getStringResource(String key, Context context) {
        String stringValue = null;
        try {
            stringValue = context.getString(context.getResources().getIdentifier(
                    key, "string", context.getPackageName()));
        } catch (Exception ignored) {
        }
        return stringValue;
    }

    static String getStringResourceOrDefault(String key, String defaultValue, Context context) {
        String result = getStringResource(key, context);
        return (result == null) ? defaultValue : result;
    }

    static View createTransparentOverlay(Context context) {
        return createColorOverlayView(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    static View createColorOverlayView(Context context, final int width, final int height) {
        View tintView = new View(context) {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                if (width > 0 && height > 0) {
                    canvas.clipRect(0, 0, width, height);
                }
                canvas.drawColor(0x55000000);
                canvas.restore();
            }
        };
        tintView.setWillNotDraw(false);
        return tintView;
    }

    static void setFieldValue(Object target, String fieldName, Object valueObject) {
        Field updateField = findDeclaredField(target.getClass(), fieldName);
        if (updateField != null) {
            try {
                updateField.set(target, valueObject);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    static void performClickFeedback(View view) {
        view.playSoundEffect(SoundEffectConstants.CLICK);
        performHapticFeedback(view);
    }

    static void performHapticFeedback(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    static void enableHardwareLayer(View view) {
        if (Build.VERSION.SDK_INT >= 11) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    static void disableHardwareLayer(View view) {
        if (Build.VERSION.SDK_INT >= 11) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public static Bitmap convertPictureToBitmap(Picture picture) {
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT); // ensure base density
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(picture);
        return bitmap;
    }

    static void setTouchDelegateTo(final View source, final View delegateView) {
        source.post(new Runnable() {

            @Override
            public void run() {
                Rect delegateArea = new Rect();
                delegateArea.set(0, 0, source.getWidth(), source.getHeight());
                TouchDelegate touchDelegate = new TouchDelegate(delegateArea, delegateView);
                source.setTouchDelegate(touchDelegate);
            }
        });
    }

    public static void delegateSiblingsTouch(final View senderView, final View targetView) {
        final ViewGroup parentView = (ViewGroup) senderView.getParent();
        if (parentView != (ViewGroup) targetView.getParent() || parentView == null) {
            // no common parent or no parent at all
            return;
        }
        parentView.post(new Runnable() {

            @Override
            public void run() {
                Rect delegateArea = new Rect();
                senderView.getHitRect(delegateArea);
                TouchDelegate touchDelegate = new TouchDelegate(delegateArea, targetView);
                parentView.setTouchDelegate(touchDelegate);
            }
        });
    }

    static DateFormat getShortDateFormat(Context context) {
        SimpleDateFormat dateFormat;
        try {
            // eliminate the year part from the short date pattern to make it shorter
            dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            String shortDateFormatPattern = dateFormat.toPattern()
                    .replaceAll("[^\\p{Alpha}\\.]*y+[^\\p{Alpha}]*", "");
            dateFormat.applyPattern(shortDateFormatPattern);
        } catch (IllegalArgumentException e) {
            dateFormat = new SimpleDateFormat();
            CrashReporter.reportException(context, e);
        }
        return dateFormat;
    }

    /**
     * Sets the alpha level of a view.
     * <p>
     * Uses an animation before API 11.
     */
    static void setViewAlpha(View view, int alpha) {
        if (Build.VERSION.SDK_INT < 11) {
            if (alpha < 0xFF) {
                AlphaAnimation animation = new AlphaAnimation(0.0f, alpha / 255.0f);
                animation.setDuration(0);
                animation.setFillAfter(true);
                view.startAnimation(animation);
            } else {
                view.clearAnimation();
            }
        } else {
            view.setAlpha(alpha / 255.0f);
        }
    }

    /**
     * Returns the current background color of the view.
     */
    static int getViewBackgroundColor(View view) {
        int colorValue = 0;
        if (view.getBackground() instanceof ColorDrawable) {
            if (Build.VERSION.SDK_INT < 11) {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Rect originalBounds = new Rect();
                ColorDrawable colorDrawable = (ColorDrawable)view.getBackground();
                originalBounds.set(colorDrawable.getBounds());
                colorDrawable.setBounds(0, 0, 1, 1);
                colorDrawable.draw(canvas);
                colorValue = bitmap.getPixel(0, 0);
                colorDrawable.setBounds(originalBounds);
            } else {
                try {
                    Method getColorMethod = ColorDrawable.class.getMethod("getColor");
                    colorValue = (Integer)getColorMethod.invoke(view.getBackground());
                } catch (NoSuchMethodException ignored) {
                } catch (InvocationTargetException ignored) {
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return colorValue;
    }

    /**
     * Backward compatible setBackground.
     */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    static boolean isDeviceRooted() {
        boolean isRooted = false;
        String[] pathsWithSu = new String[]{"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/"};
        for (String path : pathsWithSu) {
            if (new File(path + "su").exists()) {
                isRooted = true;
                break;
            }
        }
        return isRooted;
    }

    static boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    static String readCurrentProcessName() {
        BufferedReader cmdlineReader = null;
        try {
            cmdlineReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));
            int c;
            StringBuilder processNameStringBuilder = new StringBuilder();
            while ((c = cmdlineReader.read()) > 0) {
                processNameStringBuilder.append((char)c);
            }
            return processNameStringBuilder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cmdlineReader != null) {
                try {
                    cmdlineReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            return Settings.canDrawOverlays(context);
        }
        if (Settings.canDrawOverlays(context)) {
            return true;
        }
        // probe by adding and removing an empty overlay window
        try {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return false;
            View dummyView = new View(context);
            WindowManager.LayoutParams params;
            params = new WindowManager.LayoutParams(
                    0,
                    0,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT);
            dummyView.setLayoutParams(params);
            wm.addView(dummyView, params);
            wm.removeView(dummyView);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static boolean hasPermission(Context context, String name) {
        return (context.checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED);
    }

    static void startForegroundCompat(Service service, final int requestCode) {
        if (Build.VERSION.SDK_INT <= 17) {
            try {
                Notification notification = createLegacyNotification(service, false);
                service.startForeground(requestCode, notification);
            } catch (Exception ex) {
                logThrowable(ex);
                CrashReporter.reportException(service, ex);
                if (Build.VERSION.SDK_INT >= 16) {
                    try {
                        Notification notification = createBuilderNotification(service, false);
                        service.startForeground(requestCode, notification);
                    } catch (Exception ex2) {
                        CrashReporter.reportException(service, ex2);
                        Notification notification = createLegacyNotification(service, true);
                        service.startForeground(requestCode, notification);
                    }
                } else {
                    Notification notification = createLegacyNotification(service, true);
                    service.startForeground(requestCode, notification);
                }
            }
        } else if (Build.VERSION.SDK_INT < 26) {
            try {
                Notification notification = createBuilderNotification(service, false);
                service.startForeground(0, notification);
            } catch (Exception ex) {
                CrashReporter.reportException(service, ex);
                Notification notification = createBuilderNotification(service, true);
                service.startForeground(0, notification);
            }
        } else {
            Notification notification = createBubbleNotification(service);
            service.startForeground(3172, notification);
        }
    }

    private static Notification createLegacyNotification(Context context, boolean includeIcon) {
        Notification notification;
        if (includeIcon) {
            notification = new Notification(
                    context.getApplicationInfo().icon, null, System.currentTimeMillis());
        } else {
            notification = new Notification(0, null, System.currentTimeMillis());
        }
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    private static Notification createBuilderNotification(Context context, boolean includeIcon) {
        Notification notification;
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        if (includeIcon) {
            notificationBuilder = notificationBuilder
                    .setSmallIcon(context.getApplicationInfo().icon);
            notification = notificationBuilder
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();
        } else {
            notification = notificationBuilder
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();
        }
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    private static Notification createBubbleNotification(Context context) {
        final String CHAT_CHANNEL_ID = SdkConstants.getProcessName(context);
        CharSequence channelName = "Notification Bubble";
        NotificationChannel chatsChannel = new NotificationChannel(CHAT_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
        chatsChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        notificationManager.createNotificationChannel(chatsChannel);
        Notification.Builder notificationBuilder = new Notification.Builder(context, CHAT_CHANNEL_ID);
        final int pendingRequestCode = 1;
        Intent broadcastIntent = new Intent(context, ZentaniaNotificationBroadcastReceiver.class);
        PendingIntent intent = PendingIntent.getBroadcast(context, pendingRequestCode, broadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        boolean isOngoing = true;
        return notificationBuilder
                .setOngoing(isOngoing)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle("Notification Bubble Active")
                .setContentText("To hide me, click and uncheck \"Notification Bubble\"")
                .setContentIntent(intent)
                .build();
    }

    static String wildcardToRegex(String selectorString) {
        selectorString = selectorString.trim();

        final StringBuilder out = new StringBuilder(selectorString.length());
        out.append("^");
        char[] c = selectorString.toCharArray();
        boolean markPossibleEscaping = false;

        int currentCurly = 0;
        for (char curr : c) {
            boolean wasEscaping = markPossibleEscaping;
            markPossibleEscaping = false;
            switch(curr) {
                case '*': if (wasEscaping) {
                    out.append("\\*");
                } else {
                    out.append(".*");
                } break;
                case '?': if (wasEscaping) {
                    out.append("\\?");
                } else {
                    out.append('.');
                } break;
                case '.':
                case '$':
                case '%':
                case '^':
                case '@':
                case '(':
                case ')':
                case '+':
                case '|':
                    out.append('\\');
                    out.append(curr);
                    break;
                case '\\': // escape with \: then add \\ to emulate a single backslash in regex
                    if (wasEscaping) {
                        out.append("\\\\");
                    } else {
                        markPossibleEscaping = true;
                    }
                    break;
                case '{':
                    if (wasEscaping) {
                        out.append("\\{");
                    } else {
                        currentCurly ++;
                        out.append('(');
                    }
                    break;
                case '}':
                    if (currentCurly > 0 && !wasEscaping) {
                        currentCurly --;
                        out.append(')');
                    } else if (wasEscaping) {
                        out.append("\\}");
                    } else {
                        out.append("}");
                    }
                    break;
                case ',':
                    if (currentCurly > 0 && !wasEscaping) {
                        out.append('|');
                    } else if (wasEscaping) {
                        out.append("\\,");
                    } else {
                        out.append(",");
                    }
                    break;
                default:
                    out.append(curr);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Returns the top activity of the most recent task, or null if it can't be found.
     */
    static ComponentName getTopActivity(Context context) {
        try {
            final ActivityManager activityManager;
            activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningTaskInfo> taskInfoList;
            taskInfoList = activityManager.getRunningTasks(1);
            if ((taskInfoList != null) && (taskInfoList.size() > 0)) {
                ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(0);
                if (taskInfo != null) {
                    return taskInfo.topActivity;
                }
            }
        } catch (Exception e) {
            CrashReporter.reportException(context, e);
        }
        return null;
    }

    static ArrayList<String> getPackagesWithZentaniaActivity(Context context) {
        ArrayList<String> packageNames = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return packageNames;
        }
        String zentaniaActionName = getShowActionName(context);
        Intent zentaniaIntent = new Intent(zentaniaActionName);
        List<ResolveInfo> resolveList = pm.queryIntentActivities(zentaniaIntent, PackageManager.GET_ACTIVITIES);
        for (ResolveInfo resolveInfo : resolveList) {
            if ((resolveInfo.activityInfo != null)
                    && (!packageNames.contains(resolveInfo.activityInfo.packageName))) {
                // avoid duplicates
                packageNames.add(resolveInfo.activityInfo.packageName);
            }
        }
        return packageNames;
    }

    /**
     * Returns whether the given package has an activity that will be launched by a Zentania Intent.
     */
    static boolean hasZentaniaActivity(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        String zentaniaActionName = getShowActionName(context);
        Intent zentaniaIntent = new Intent(zentaniaActionName);
        zentaniaIntent.setPackage(packageName);
        List<ResolveInfo> resolveList = pm.queryIntentActivities(zentaniaIntent, PackageManager.GET_ACTIVITIES);
        for (ResolveInfo resolveInfo : resolveList) {
            if (resolveInfo.activityInfo != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the given package has a specific activity.
     */
    static boolean hasActivityNamed(Context context, String packageName, String activityName) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        String zentaniaActionName = getShowActionName(context);
        Intent zentaniaIntent = new Intent(zentaniaActionName);
        zentaniaIntent.setPackage(packageName);
        List<ResolveInfo> resolveList = pm.queryIntentActivities(zentaniaIntent, PackageManager.GET_ACTIVITIES);
        for (ResolveInfo resolveInfo : resolveList) {
            if (resolveInfo.activityInfo.name.equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasZentaniaTaskAffinity(Context context, String activityName) {
        return hasTaskAffinity(context, activityName, ".zentania");
    }

    static boolean hasTaskAffinity(Context context, String activityName, String affinityName) {
        ComponentName activityComponentName = new ComponentName(context, activityName);
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        try {
            ActivityInfo activityInfo = pm.getActivityInfo(activityComponentName, PackageManager.GET_META_DATA);
            return TextUtils.equals(activityInfo.taskAffinity, affinityName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static boolean hasSingleInstanceLaunchMode(Context context, String activityName) {
        ComponentName activityComponentName = new ComponentName(context, activityName);
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        try {
            ActivityInfo activityInfo = pm.getActivityInfo(activityComponentName, PackageManager.GET_META_DATA);
            return (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static boolean hasZentaniaReceiver(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        String zentaniaActionName = "com.zentania.sdk.ZENTANIA_ACTION";
        Intent zentaniaIntent = new Intent(zentaniaActionName);
        zentaniaIntent.setPackage(packageName);
        List<ResolveInfo> resolveList = pm.queryBroadcastReceivers(zentaniaIntent, PackageManager.GET_RECEIVERS);
        if (resolveList == null) {
            return false;
        }
        for (ResolveInfo resolveInfo : resolveList) {
            if (resolveInfo.activityInfo == null) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns whether this package has an activity that a Zentania show intent launches.
     */
    static boolean canLaunchActivity(Context context) {
        return hasZentaniaActivity(context, context.getPackageName());
    }

    static void startUiService(Context context) {
        context.startService(new Intent(context, ZentaniaUIService.class));
    }

    /**
     * Returns whether the night UI mode is on.
     */
    static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Returns the screen size class, 1 (small) to 4 (xlarge), or 0 when undefined.
     */
    static int getDeviceClass(Context context) {
        return context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    static String getShowActionName(Context context) {
        return "com.zentania.sdk.ZENTANIA_SHOW";
    }

    static ArrayList<String> getZentaniaActivityNames(Context context) {
        ArrayList<String> activityNames = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return activityNames;
        }
        String zentaniaActionName = getShowActionName(context);
        Intent zentaniaIntent = new Intent(zentaniaActionName);
        List<ResolveInfo> resolveList = pm.queryIntentActivities(zentaniaIntent, PackageManager.GET_ACTIVITIES);
        for (ResolveInfo resolveInfo : resolveList) {
            if (resolveInfo.activityInfo == null) {
                continue;
            }
            activityNames.add(resolveInfo.activityInfo.name);
        }
        return activityNames;
    }

    static String findNewestZentaniaPackage(Context context) {
        String local = context.getPackageName(); // default if no packages found
        String newestPackage = local;
        String newestVersion = ""; // default if no packages found
        ArrayList<String> installedPackages = getPackagesWithZentaniaActivity(context);
        for (String packageName : installedPackages) {
            String packageVersion = getPackageSdkVersion(context, packageName);
            if (packageVersion != null) {
                if (packageVersion.compareTo(newestVersion) > 0) {
                    newestVersion = packageVersion;
                    newestPackage = packageName;
                }
            } else {
                placeholderWithMessage("<125>");
            }
        }
        return newestPackage;
    }

    static String getPackageSdkVersion(Context context, String packageName) {
        try {
            String sdkVersion = null;
            Context packageContext = context.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            if (packageContext != null) {
                ClassLoader packageClassLoader = packageContext.getClassLoader();
                if (packageClassLoader != null) {
                    Class<?> sdkInfoClass = packageClassLoader.loadClass("com.zentania.sdk.ZentaniaSDKInfo");
                    Field sdkVersionField = sdkInfoClass.getDeclaredField("ZENTANIA_SDK_VERSION");
                    sdkVersion = (String)sdkVersionField.get(null);
                }
            }
            return sdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    static int comparePackageSdkVersion(Context context, String packageName) {
        String sdkVersion = getPackageSdkVersion(context, packageName);
        return compareToSdkVersion(sdkVersion);
    }

    static int compareToSdkVersion(String compareVersion) {
        if (compareVersion == null) {
            return 1;
        }
        return compareVersions(ZentaniaSDKInfo.ZENTANIA_SDK_VERSION, compareVersion);
    }

    static int compareVersions(String currentVersion, String compareVersion) {
        String[] thisParts = currentVersion.split("\\.");
        String[] thatParts = compareVersion.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for (int index = 0; index < length; index++) {
            int thisPart = (index < thisParts.length) ? Integer.parseInt(thisParts[index]) : 0;
            int thatPart = (index < thatParts.length) ? Integer.parseInt(thatParts[index]) : 0;
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    static String getSdkIdentifier(Context context) {
        if (context == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        boolean hasContentProvider = (pm.resolveContentProvider(SdkConstants.BOOKMARKS_URI.toString(), 0) != null);
        return hasContentProvider ? getProviderSdkIdentifier(context) : getFallbackSdkIdentifier(context);
    }

    static String getProviderSdkIdentifier(Context context) {
        return null;
    }

    static String getFallbackSdkIdentifier(Context context) {
        return null;
    }

    static void sendRefreshBroadcast(Context context) {
        logDebug("<126>");
        final String action = "com.zentania.sdk.aab2";
        final Intent refreshIntent = new Intent(action);
        context.sendBroadcast(refreshIntent);
    }

    static void sendRefreshBroadcastToPackage(Context context, String packageName) {
        final Intent refreshIntent = new Intent("com.zentania.sdk.aab2");
        refreshIntent.setPackage(packageName);
        context.sendBroadcast(refreshIntent);
    }

    static void sendStatusBroadcast(Context context) {
        final String action = "com.zentania.sdk.aab1";
        final Intent statusIntent = new Intent(action);
        context.sendBroadcast(statusIntent);
    }

    static void broadcastIntentToPackages(Context context, Intent senderIntent, Class<?> receiverClass) {
        // send to every package that has a Zentania activity
        String receiverClassName = receiverClass.getName();
        ArrayList<String> activityPackages = getPackagesWithZentaniaActivity(context);
        for (String packageName : activityPackages) {
            ComponentName componentName = new ComponentName(packageName, receiverClassName);
            senderIntent.setComponent(componentName);
            context.sendBroadcast(senderIntent);
        }
    }

    /**
     * Looks up the receivers of the action; the lookup does not change the result, which is always true.
     */
    static boolean hasPackageBroadcastReceiver(Context context, String action, String packageReceiver) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return true;
            }
            Intent actionIntent = new Intent(action);
            if (TextUtils.equals(packageReceiver, "package")) {
                actionIntent.setData(Uri.fromParts(packageReceiver, context.getPackageName(), null));
            }
            Iterator<ResolveInfo> iterator = pm.queryBroadcastReceivers(actionIntent, PackageManager.GET_INTENT_FILTERS).iterator();
            while (iterator.hasNext()
                    && !iterator.next().activityInfo.packageName.equals(context.getPackageName())) {
            }
            return true;
        }
        return true;
    }

    static boolean isServiceDeclared(Context context, Class<?> serviceClass) {
        ComponentName serviceComponent = new ComponentName(context, serviceClass);
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return true;
        }
        try {
            pm.getServiceInfo(serviceComponent, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static boolean isActivityDeclared(Context context, Class<?> activityClass) {
        ComponentName activityComponent = new ComponentName(context, activityClass);
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return true;
        }
        try {
            pm.getActivityInfo(activityComponent, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static TimingLogger createTimingLogger() {
        return new TimingLogger("Zentania", "run()");
    }

    static boolean canResolveIntent(Context context, Intent intent) {
        List<ResolveInfo> resolveList = context.getPackageManager().queryIntentActivities(intent, 0);
        return (resolveList.size() > 0);
    }

    /**
     * Used when intensively debugging some logic.
     */
    public static void logDebug(String message) {
        logDebugTagged("<123>", message);
    }

    static void logDebug(String tag, String message) {
        logDebugTagged(tag, message);
    }

    public static void logDebugTagged(String tag, String message) {
        LogBuffer.getInstance().append(tag + "| " + message);
    }

    /**
     * Used when information could be useful.
     */
    static void logMessage(String tag, String message) {
        LogBuffer.getInstance().append(tag + "| " + message);
    }

    static void logError(String tag, String message, Throwable throwable) {
        LogBuffer.getInstance().append(tag + "| " + message);
        LogBuffer.getInstance().append(tag + "| " + describeThrowable(throwable));
    }

    /**
     * Logs a one-line description of the throwable.
     */
    static void logThrowable(Throwable throwable) {
        LogBuffer.getInstance().append(describeThrowable(throwable));
    }

    static void logThrowableWithTag(String tag, Throwable throwable) {
        LogBuffer.getInstance().append(describeThrowable(throwable));
    }

    static void logError(String tag, Exception exception) {
        Log.e("Zentania", tag, exception);
    }

    /**
     * Logs an error message to logcat.
     */
    static void logError(String tag, String message) {
        Log.e("Zentania", tag + "| " + message);
    }

    static void placeholder() {}

    /**
     * Combines the RGB part of the color with the alpha value.
     */
    static int combineColorAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) + (alpha << 24);
    }

    static boolean isFatalErrorCode(long resultValue) {
        return (resultValue <= -1001L);
    }

    static boolean isErrorResult(long resultValue) {
        return resultValue <= -1L;
    }

    static boolean isPositiveResult(long resultValue) {
        return resultValue > 0L;
    }

    public static void recordEvent(Context context, String event) {
    }
}
