/*
 * Receives boot completed, package replaced or fully removed, and the SDK's own action broadcast,
 * and routes each to a handler that works on the mini-app manager, the UI service or preference
 * stores. onReceive saves the context and intent in fields that every handler reads, so handlers
 * only make sense during the current onReceive call. For the SDK action, a command extra selects
 * the handler, and a missing command is logged as an error. Two static senders build broadcasts
 * aimed at this receiver inside a given package.
 */
package com.zentania.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * {@link BroadcastReceiver} to handle system-level broadcasts used by the SDK.
 */
public final class ZentaniaReceiver extends BroadcastReceiver {
    private Context appContext;
    private Intent receivedIntent;

    static final boolean debugEnabled = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handlers take no parameters and read these fields, so both must be set before any
        // dispatch below.
        this.appContext = context;
        this.receivedIntent = intent;

        // Called on every broadcast, before any handler runs.
        CrashReporter.install(appContext, true);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            logDebug("<277>");
            handleBootCompleted();
            
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
                || intent.getAction().equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
            // Both actions share one handler, which acts only when the intent's data names this
            // app's package.
            handlePackageReplaced();
            
        } else if (intent.getAction().equals("com.zentania.sdk.ZENTANIA_ACTION")) {
            String command = intent.getStringExtra("com.zentania.sdk.p28");
            if (command != null) {
                // Commands are compared exactly; a value matching none of the seven branches falls
                // through with no action and no log.
                if (command.equals("com.zentania.sdk.trb1")) {
                    logDebug("<280>");
                    handleUiToggle();

                } else if (command.equals("com.zentania.sdk.trb2")) {
                    logDebug("<279>");
                    handleStopRequest();

                } else if (command.equals("com.zentania.sdk.trb3")) {
                    handlePrefsUpdate();

                } else if (command.equals("com.zentania.sdk.trb4")) {
                    handlePrefWrite();

                } else if (command.equals("com.zentania.sdk.tcc1")) {
                    logDebug("<283>");
                    handleContextUpdate();

                } else if (command.equals("com.zentania.sdk.tcc2")) {
                    logDebug("<284>");
                    handleLoadRequest();

                } else if (command.equals("com.zentania.sdk.tcc3")) {
                    logDebug("<285>");
                    handleCloseRequest();
                }

            } else {
                logError("<276>");
            }
        }
    }

    /* package */ static void sendUiToggleBroadcast(final Context context, String pkg, boolean enabled) {
        Intent broadcastIntent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        broadcastIntent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb1");
        // Read back in handleUiToggle, where an absent value counts as true.
        broadcastIntent.putExtra("com.zentania.sdk.p29", enabled);
        // The explicit component sends the broadcast only to this receiver class inside pkg, not
        // to every app listening for the action.
        broadcastIntent.setComponent(new ComponentName(pkg,
                ZentaniaReceiver.class.getName()));
        context.sendBroadcast(broadcastIntent);
    }

    /* package */ static void sendStopBroadcast(final Context context, String pkg) {
        Intent broadcastIntent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        broadcastIntent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb2");
        broadcastIntent.setComponent(new ComponentName(pkg,
                ZentaniaReceiver.class.getName()));
        context.sendBroadcast(broadcastIntent);
    }

    private void handleBootCompleted() {
        // The only call here that uses the two-argument getInstance with true; the other handlers
        // use the one-argument form.
        MiniAppManager.getInstance(appContext.getApplicationContext(), true);
    }

    /**
     * Reinitializes the manager when this package was replaced or fully removed.
     */
    private void handlePackageReplaced() {
        // A package broadcast carries the package name as the data URI's scheme-specific part,
        // e.g. package:com.example.app gives com.example.app; only a match with this app
        // reinitialises the manager.
        if (receivedIntent.getData() != null
                && TextUtils.equals(receivedIntent.getData().getSchemeSpecificPart(),
                appContext.getPackageName())) {
            logDebug("<278>");
            MiniAppManager.getInstance(appContext.getApplicationContext());
        }
    }

    private void handleStopRequest() {

        // Only obtains the manager instance; nothing else happens for the stop command here.
        MiniAppManager.getInstance(appContext.getApplicationContext());
    }

    private void handleUiToggle() {

        // A missing flag defaults to true, so a toggle sent without it enables the UI service.
        if (receivedIntent.getBooleanExtra("com.zentania.sdk.p29", true)) {
            // Checking first keeps a repeated enable from starting the service again.
            if (!ZentaniaUIService.isEnabled(appContext)) {
                ZentaniaUIService.setEnabled(appContext, true);
                CommonUtils.startUiService(appContext);
            }
        } else {
            // Disabling does not clear the enabled flag here; it only asks the manager to sync,
            // and only while the service is currently enabled.
            if (ZentaniaUIService.isEnabled(appContext)) {
                MiniAppManager.getInstance(appContext).requestSync();
            }
        }
    }

    private void handlePrefsUpdate() {
        // Only broadcasts naming a package other than this app's are applied; both values default
        // to 0 when absent and go into the uprf store.
        if (!receivedIntent.getStringExtra("com.zentania.sdk.p4")
                .equals(appContext.getPackageName())) {
            logDebug("<281>"
                    + receivedIntent.getLongExtra("com.zentania.sdk.p30", 0));
            PrefStore prefs = new PrefStore("uprf", appContext.getApplicationContext());
            prefs.put("uiprf2", receivedIntent.getLongExtra(
                    "com.zentania.sdk.p31", 0));
            prefs.put("uiprf1", receivedIntent.getLongExtra(
                    "com.zentania.sdk.p30", 0));
            // Both values are written before the single commit, so they are saved together.
            prefs.commit();
        }
    }

    private void handlePrefWrite() {
        String prefName = receivedIntent.getStringExtra("com.zentania.sdk.p40");
        String prefKey = receivedIntent.getStringExtra("com.zentania.sdk.p37");
        int keyType = receivedIntent.getIntExtra("com.zentania.sdk.p39", 0);
        String packageForUiSync = receivedIntent.getStringExtra(
                "com.zentania.sdk.p4");

        PrefStore prefs = new PrefStore(prefName, appContext);

        // A write needs a store name, a key, a non-zero type and a package differing from this
        // app's; keyType 0 is also what a missing type extra reads as.
        if (!TextUtils.equals(appContext.getPackageName(), packageForUiSync)
                && prefName != null && prefKey != null && keyType != 0) {
            logDebug("<282>"
                    + prefKey);
            // Value type: 1 int, 2 string, 3 long, 4 boolean, 5 float
            switch (keyType) {
                // A type outside 1 to 5 matches no case, so nothing is put but commit still runs;
                // e.g. keyType 3 reads p38 as a long, defaulting to 0.
                case 2:
                    prefs.put(prefKey, receivedIntent.getStringExtra(
                            "com.zentania.sdk.p38"));
                    break;
                case 1:
                    prefs.put(prefKey, receivedIntent.getIntExtra(
                            "com.zentania.sdk.p38", 0));
                    break;
                case 3:
                    prefs.put(prefKey, receivedIntent.getLongExtra(
                            "com.zentania.sdk.p38", 0));
                    break;
                case 5:
                    prefs.put(prefKey, receivedIntent.getFloatExtra(
                            "com.zentania.sdk.p38", 0));
                    break;
                case 4:
                    prefs.put(prefKey, receivedIntent.getBooleanExtra(
                            "com.zentania.sdk.p38", false));
                    break;
            }

            prefs.commit();
        }
    }

    private void handleContextUpdate() {

        // A missing id reads as 0; the package and URL may be null and are passed on as they are.
        long miniAppId = receivedIntent.getLongExtra("com.zentania.sdk.p1", 0);
        String contextPackage = receivedIntent.getStringExtra("com.zentania.sdk.contextPackage");
        String contextUrl = receivedIntent.getStringExtra("com.zentania.sdk.contextUrl");

        MiniAppManager.getInstance(appContext).getNotifier().trackEvent(miniAppId, contextPackage,
                contextUrl);
    }

    private void handleLoadRequest() {

        // As in handleContextUpdate, a missing id reaches the notifier as 0.
        long miniAppId = receivedIntent.getLongExtra("com.zentania.sdk.p1", 0);
        MiniAppManager.getInstance(appContext).getNotifier().trackSession(miniAppId);
    }

    private void handleCloseRequest() {

        // No mini-app id is read here; the close command syncs every mini app at once.
        MiniAppManager.getInstance(appContext).syncAllMiniApps();
    }

    /**
     * Debug and error lines share one fixed tag, with the caller's text as the message.
     */
    void logDebug(String explanation) {
        CommonUtils.logDebug("<286>", explanation);
    }

    void logError(String explanation) {
        CommonUtils.logError("<286>", explanation);
    }
}
