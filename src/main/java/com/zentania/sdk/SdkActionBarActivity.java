/*
 * Connects an ActionBarActivity to an ActivityLifecycleDelegate, forwarding each lifecycle
 * callback to it. Back presses, moveTaskToBack and both startActivityForResult overloads are
 * routed to the delegate. HostSuperCalls gives the delegate direct access to the superclass
 * versions of those methods, so it can run the default behaviour without re-entering these
 * overrides. ResultForwarder passes results back to this activity's onActivityResult.
 */
package com.zentania.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBarActivity;

/**
 * Activity base class that forwards its lifecycle calls to an {@link ActivityLifecycleDelegate}.
 */
abstract class SdkActionBarActivity extends ActionBarActivity implements ZentaniaCompat {
    private ActivityLifecycleDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is created before super.onCreate, so it is already non-null if any
        // overridden method is reached during that call.
        this.delegate = new ActivityLifecycleDelegate(this, new HostSuperCalls(), new ResultForwarder());
        super.onCreate(savedInstanceState);
        // The delegate's setup runs after the framework's onCreate has finished.
        this.delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // For start, resume, pause, stop and new intents, the superclass runs first and then the
        // delegate.
        this.delegate.onStart();
    }

    @Override
    public void onBackPressed() {
        // Back handling belongs to the delegate. The default back behaviour runs only through
        // HostSuperCalls.onBackPressed.
        this.delegate.onBackPressed();
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Redirected to the delegate. The real moveTaskToBack is reached only through
        // HostSuperCalls.moveTaskToBack, which bypasses this override.
        return this.delegate.moveTaskToBack(nonRoot);
    }

    @Override
    protected void onDestroy() {
        // Destroy reverses that order: the delegate runs before super.onDestroy tears the activity
        // down.
        this.delegate.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.delegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.delegate.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.delegate.onResume();
    }

    @Override
    protected void onRestart() {
        // Restart also runs the delegate before the superclass.
        this.delegate.onRestart();
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.delegate.onNewIntent(intent);
    }

    @Override
    public long getZentaniaAppId() {
        return this.delegate.getAppId();
    }

    @Override
    public boolean isStartedByZentania() {
        return this.delegate.isMiniApp();
    }

    @Override
    public void makeDialogZentaniaCompatible(Dialog dialog) {
        this.delegate.trackDialog(dialog);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Every result-bearing launch goes through the delegate. The two-argument overload below
        // passes null options.
        this.delegate.startActivityProxied(intent, requestCode, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        this.delegate.startActivityProxied(intent, requestCode, null);
    }

    /**
     * The private constructor means only this activity creates instances. Each method calls the
     * superclass directly.
     */
    class HostSuperCalls implements ActivityHost {
        private HostSuperCalls() {}

        @Override
        public boolean moveTaskToBack(boolean nonRoot) {
            return SdkActionBarActivity.super.moveTaskToBack(nonRoot);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return SdkActionBarActivity.super.onCreateOptionsMenu(menu);
        }

        @Override
        public void onBackPressed() {
            SdkActionBarActivity.super.onBackPressed();
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Both launch methods call the three-argument superclass version, which skips the
            // overrides above.
            SdkActionBarActivity.super.startActivityForResult(intent, requestCode, null);
        }

        @Override
        public void startActivityForResultWithOptions(Intent intent, int requestCode, Bundle options) {
            SdkActionBarActivity.super.startActivityForResult(intent, requestCode, options);
        }
    }

    class ResultForwarder implements ActivityResultListener {
        private ResultForwarder() {}

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Calls this activity's onActivityResult, so subclasses that override it receive
            // results the delegate forwards.
            SdkActionBarActivity.this.onActivityResult(requestCode, resultCode, data);
        }
    }
}
