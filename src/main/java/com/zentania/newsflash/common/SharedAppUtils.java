package com.zentania.newsflash.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zentania.newsflash.AppUtils;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * What differs from one app of this family to another; get() hands out this app's AppUtils.
 */
public abstract class SharedAppUtils {

    private static SharedAppUtils instance;

    public static synchronized SharedAppUtils get() {
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    public abstract DateFormat getDateInstance();

    public abstract DateFormat getTimeInstance();

    /**
     * Crash reports carry the app version.
     */
    public void initFabric(Context context) {
        try {
            ExceptionHandler.setCustomInfo("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionHandler.logException(e);
        }
    }

    /**
     * Crash reports carry the user's country and languages.
     */
    public void setUserData(Context context) {
        Api api = Api.getInstance(ApplicationContext.get(context));
        ExceptionHandler.setCustomInfo("country", api.getUserCountry());
        ExceptionHandler.setCustomInfo("languages", String.valueOf(api.getUserLanguages()));
    }

    /**
     * Milliseconds added to the 14 days before the first rating request.
     */
    public long delayRateRequest(Context context) {
        return 0;
    }

    public String getDefaultMopubKeywords() {
        return "news";
    }

    public boolean shouldDisplayLocalChannels() {
        return true;
    }

    /**
     * On a first run with nothing selected yet, the catalogue's default providers for the user's
     * language are added.
     */
    public void initFirstTimeProviders(Context context) {
        Api api = Api.getInstance(ApplicationContext.get(context));
        if (!api.hasSelectedProviders()) {
            api.setCustomProviders(api.readFixedProviders(true));
        }
    }

    public String fixProviderListName(String name) {
        return name;
    }

    /**
     * Rows of links this app adds after the built-in channels in the channels screen; none here.
     */
    public void addLinks(ArrayList<?> items, Context context) {
    }
}
