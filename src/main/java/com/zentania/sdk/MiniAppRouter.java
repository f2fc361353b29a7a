/*
 * Routes mini app events inside the host app and decides whether a mini app may show over the
 * foreground app. The three broadcast helpers address ZentaniaReceiver in this package, and
 * startContextService sends commands to ZentaniaContextService. For visibility, checkVisibility
 * takes the top activity's package and passes it to matchesVisibility, which lazily fills
 * event.filterEntries through resolveFilterTargets and then walks those entries to a verdict.
 * hasFilters gates the check, so checkVisibility treats a mini app without a non-empty filter list
 * as visible.
 */
package com.zentania.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*package*/
class MiniAppRouter {

    /**
     * Sends the foreground context (package and URL) for one mini app to this app's own
     * ZentaniaReceiver; the explicit component keeps the broadcast inside the package.
     */
    static void broadcastContext(Context context, long appId, String packageName, String url) {
        Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.tcc1");
        intent.putExtra("com.zentania.sdk.p1", appId);
        intent.putExtra("com.zentania.sdk.contextPackage", packageName);
        intent.putExtra("com.zentania.sdk.contextUrl", url);
        intent.setComponent(new ComponentName(context.getPackageName(), ZentaniaReceiver.class.getName()));
        context.sendBroadcast(intent);
    }

    /**
     * Like broadcastContext but with its own p28 value and only the app id as payload.
     */
    static void broadcastAppId(Context context, long appId) {
        Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.tcc2");
        intent.putExtra("com.zentania.sdk.p1", appId);
        intent.setComponent(new ComponentName(context.getPackageName(), ZentaniaReceiver.class.getName()));
        context.sendBroadcast(intent);
    }

    /**
     * Carries no app id or context, only its own p28 value.
     */
    static void broadcastReset(Context context) {
        Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.tcc3");
        intent.setComponent(new ComponentName(context.getPackageName(), ZentaniaReceiver.class.getName()));
        context.sendBroadcast(intent);
    }

    /**
     * Passes a null bundle, so the service receives only the command extra.
     */
    static void sendToService(Context context, int command) {
        startContextService(context, command, null);
    }

    /**
     * Starts ZentaniaContextService with the command folded into the given bundle; a null bundle is
     * replaced by an empty one, so callers may pass null. The caller's bundle is modified in
     * place.
     */
    static void startContextService(Context context, int command, Bundle data) {

        if (data == null) {
            data = new Bundle();
        }

        data.putInt("com.zentania.sdk.p42", command);

        Intent intent = new Intent(context, ZentaniaContextService.class);
        // The explicit class together with setPackage limits the start to this app's own service.
        intent.setPackage(context.getPackageName());
        intent.putExtras(data);

        context.startService(intent);
    }

    /*package*/
    static boolean isMiniAppVisible(Context context, AnalyticsEvent event) {

        // A null URL makes URL-based filters match against CommonUtils.getSdkIdentifier instead.
        return checkVisibility(context, event, null);
    }


    /*package*/
    static boolean checkVisibility(Context context, AnalyticsEvent event, String url) {
        // Starts visible, so a mini app without filters, or one checked when the top activity
        // cannot be found, is shown.
        boolean isVisible = true;

        if (MiniAppRouter.hasFilters(event)) {
            ComponentName componentName = CommonUtils.getTopActivity(context);
            if (componentName != null) {
                isVisible = matchesVisibility(context, event, componentName.getPackageName(), url);
            }
        }

        return isVisible;

    }

    /*package*/
    static boolean matchesVisibility(Context context, AnalyticsEvent event, String packageName, String url) {
        // Entries are built once and cached on the event; an empty list counts as unresolved and
        // is rebuilt on every call.
        if (event.filterEntries == null || event.filterEntries.isEmpty()) {
            MiniAppRouter.resolveFilterTargets(context, event);
        }

        boolean isVisible = true;
        // Set on any decisive match, white list or black list, and ends the loop; without one the
        // verdict comes from the last entry examined, and an empty entry list leaves the app
        // visible.
        boolean foundWhiteList = false;

        // Example with white-list entries for A and B: foreground B gives false at A, then true at
        // B and stops, so visible; foreground C gives false twice, so hidden. Black-list entries
        // for A and B hide only A or B.
        for (int i = 0; i < event.filterEntries.size() && !foundWhiteList; i++) {
            AnalyticsEvent.FilterEntry filter = event.filterEntries.get(i);

            switch (filter.listType) {
                case BrowserFilter.FilterMode.MODE_WHITE_LIST:
                    if (filter.packageName.equals(packageName)) {
                        foundWhiteList = true;
                        isVisible = true;
                        // This break leaves the switch only; the loop ends through foundWhiteList.
                        break;
                    } else {
                        isVisible = false;
                    }
                    break;
                case BrowserFilter.FilterMode.MODE_BLACK_LIST:
                    if (filter.packageName.equals(packageName)) {
                        foundWhiteList = true;
                        isVisible = false;
                        break;
                    } else {
                        isVisible = true;
                    }
                    break;
                case BrowserFilter.FilterMode.MODE_URL_WHITE_LIST:
                    if (filter.packageName.equals(packageName)) {
                        // A missing URL is replaced by the SDK identifier, and the replaced value
                        // is reused by later entries.
                        if (url == null) {
                            url = CommonUtils.getSdkIdentifier(context);
                        }

                        // A matching package with no matching pattern stays hidden and the loop
                        // goes on; matches() requires the whole URL to fit the pattern.
                        isVisible = false;

                        for (int j = 0; j < filter.patterns.size() && !foundWhiteList; j++) {
                            Pattern pattern = filter.patterns.get(j);

                            Matcher matcher = pattern.matcher(url);
                            if (matcher.matches()) {
                                foundWhiteList = true;
                                isVisible = true;
                            }
                        }
                    } else {
                        isVisible = false;
                    }
                    break;
                case BrowserFilter.FilterMode.MODE_URL_BLACK_LIST:
                    if (filter.packageName.equals(packageName)) {
                        if (url == null) {
                            url = CommonUtils.getSdkIdentifier(context);
                        }

                        // Mirror of the white-list case: the app stays visible unless a pattern
                        // matches the whole URL, which hides it and ends the loop.
                        isVisible = true;

                        for (int j = 0; j < filter.patterns.size() && !foundWhiteList; j++) {
                            Pattern pattern = filter.patterns.get(j);

                            Matcher matcher = pattern.matcher(url);
                            if (matcher.matches()) {
                                foundWhiteList = true;
                                isVisible = false;
                            }
                        }
                    } else {
                        isVisible = true;
                    }
                    break;
            }
        }

        return isVisible;
    }


    /*package*/
    static void resolveFilterTargets(Context context, AnalyticsEvent event) {
        if (hasFilters(event)) {
            // Replaces any earlier entries; each filter becomes one or more FilterEntry objects
            // tagged with the list's mode and the app id.
            event.filterEntries = new ArrayList<>();
            // A filter list of neither kind leaves the new list empty, which matchesVisibility
            // treats as visible.
            if (ZentaniaApplicationFilterList.class.isAssignableFrom(event.miniApp.filterList.getClass())) {
                for (String filter : event.miniApp.filterList.filters) {
                    int queryFlags = PackageManager.GET_ACTIVITIES;
                    // Three reserved names expand to packages: Browser Application to every
                    // activity handling an http view intent, Home Activity to every home screen,
                    // My Application to this package; any other string is taken as a package name.
                    // A package with several matching activities is added once per activity.
                    if (filter.equals("Browser Application")) {
                        // any web address resolves to the installed browsers
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www." + Long.toString(Math.round(Math.random() * 10000)) + ".com"));
                        PackageManager pm = context.getPackageManager();
                        List<ResolveInfo> activities = pm.queryIntentActivities(browserIntent, queryFlags);
                        for (ResolveInfo info : activities) {
                            AnalyticsEvent.FilterEntry e = new AnalyticsEvent.FilterEntry();
                            e.listType = event.miniApp.filterList.mode;
                            e.appId = event.miniApp.appId;
                            e.packageName = info.activityInfo.packageName;
                            event.filterEntries.add(e);
                        }
                    } else if (filter.equals("Home Activity")) {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        PackageManager pm = context.getPackageManager();
                        List<ResolveInfo> activities = pm.queryIntentActivities(homeIntent, queryFlags);
                        for (ResolveInfo info : activities) {
                            AnalyticsEvent.FilterEntry e = new AnalyticsEvent.FilterEntry();
                            e.listType = event.miniApp.filterList.mode;
                            e.appId = event.miniApp.appId;
                            e.packageName = info.activityInfo.packageName;
                            event.filterEntries.add(e);
                        }
                    } else if (filter.equals("My Application")) {
                        AnalyticsEvent.FilterEntry e = new AnalyticsEvent.FilterEntry();
                        e.listType = event.miniApp.filterList.mode;
                        e.appId = event.miniApp.appId;
                        e.packageName = context.getPackageName();
                        event.filterEntries.add(e);
                    } else {
                        AnalyticsEvent.FilterEntry e = new AnalyticsEvent.FilterEntry();
                        e.listType = event.miniApp.filterList.mode;
                        e.appId = event.miniApp.appId;
                        e.packageName = filter;
                        event.filterEntries.add(e);
                    }
                }
            } else if (AbstractFilter.class.isAssignableFrom(event.miniApp.filterList.getClass())) {
                // URL filters instead get one entry per package in BrowserFilter.browserPackages,
                // each holding every wildcard filter as a case-insensitive regex.
                for (String packageName : BrowserFilter.browserPackages) {
                    AnalyticsEvent.FilterEntry e = new AnalyticsEvent.FilterEntry();
                    e.listType = event.miniApp.filterList.mode;
                    e.appId = event.miniApp.appId;
                    e.packageName = packageName;
                    for (String filter : event.miniApp.filterList.filters) {
                        // Patterns are compiled per browser package, so n packages and m filters
                        // compile n times m patterns.
                        Pattern pattern = Pattern.compile(CommonUtils.wildcardToRegex(filter), Pattern.CASE_INSENSITIVE);
                        e.patterns.add(pattern);
                    }
                    event.filterEntries.add(e);
                }
            }
        }
    }

    /*package*/
    static boolean hasFilters(AnalyticsEvent event) {
        // Null-safe: a missing event, mini app, filter list or filter strings, or an empty list,
        // returns false.
        return event != null
                && event.miniApp != null
                && event.miniApp.filterList != null
                && event.miniApp.filterList.filters != null
                && event.miniApp.filterList.filters.size() > 0;
    }
}
