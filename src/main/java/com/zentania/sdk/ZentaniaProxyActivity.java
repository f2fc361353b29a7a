/*
 * Short-lived activity that starts a native activity for a mini app and hands its result back to
 * the mini-app manager. onCreate reads a pending id and gets the manager, then launches only when
 * the launch mode extra is 1. The target intent is rebuilt from a URI string, given a forwarded
 * extras bundle and started for result. onActivityResult passes the pending id and result to the
 * manager and finishes. Two package-level helpers check the manifest declaration and task
 * affinity.
 */
package com.zentania.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.net.URISyntaxException;

public class ZentaniaProxyActivity extends Activity {

    private MiniAppManager controller;
    private Intent launchIntent;
    private long pendingId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logEvent("<144>");
        // Retrieve params from Intent extras.
        launchIntent = this.getIntent();
        // Defaults to 0 when absent; the same value goes back to the manager in onActivityResult
        // so the result can be matched to its request.
        pendingId = launchIntent.getLongExtra("com.zentania.sdk.pp1", 0);
        controller = MiniAppManager.getInstance(this);

        int launchMode = launchIntent.getIntExtra("com.zentania.sdk.pp2", 0);
        // With any other mode, including a missing extra, nothing is launched and the activity is
        // not finished here.
        if (launchMode == 1) {
            launchTargetActivity();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void launchTargetActivity() {
        Intent nativeIntent = null;
        String uri = launchIntent.getStringExtra("com.zentania.sdk.pp3");
        if (uri != null) {
            try {
                nativeIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        // A missing or unparsable URI leaves nativeIntent null, so the proxy finishes at once and
        // no result is ever dispatched.
        if (nativeIntent == null) {
            finish();
            return;
        }

        nativeIntent.putExtras(launchIntent.getBundleExtra("com.zentania.sdk.pp6"));

        Bundle options = launchIntent.getBundleExtra("com.zentania.sdk.pp4");
        int requestCode = launchIntent.getIntExtra("com.zentania.sdk.pp5", 0);

        // Actually launch intent.
        if (Build.VERSION.SDK_INT >= 16) { // API 16
            // The overload that takes an options bundle exists only from API 16, so older devices
            // launch without the options.
            startActivityForResult(nativeIntent, requestCode, options);
        } else {
            startActivityForResult(nativeIntent, requestCode);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logEvent("<275>");
        controller.dispatchActivityResult(pendingId, requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logEvent("<143>");
    }

    /* package */ static boolean isProxyComponentEnabled(Context context) {
        return CommonUtils.hasTaskAffinity(context, ZentaniaProxyActivity.class.getName(), ".zentaniaProxy");
    }

    /* package */ static boolean isActivityComponentEnabled(Context context) {
        return CommonUtils.isActivityDeclared(context, ZentaniaProxyActivity.class);
    }

    /* package */ void logEvent(String explanation) {
        Log.d("ZentaniaProxyActivity", explanation);
    }
}
