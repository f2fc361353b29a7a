package com.zentania.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AppCompatActivity base that hands its lifecycle, back handling and
 * activity-start calls to an {@link ActivityLifecycleDelegate}.
 */
public abstract class ZentaniaAppCompatActivity extends
        AppCompatActivity implements
        ZentaniaCompat {

    /** Coordinator that handles the lifecycle and start calls of this activity. */
    private ActivityLifecycleDelegate delegate;

    /**
     * Package-private, so only classes in this package can subclass this otherwise public abstract
     * class.
     */
    ZentaniaAppCompatActivity() {
    }

    // -------------------------------------------------------------------------
    // Lifecycle overrides — each delegates to the coordinator
    // -------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle bundle) {
        // Created before super.onCreate, so the delegate exists for any overridden method reached
        // from there.
        delegate = new ActivityLifecycleDelegate(this, new ActivitySuperDelegate(), new ActivityResultForwarder());
        super.onCreate(bundle);
        delegate.onCreate(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    public void onBackPressed() {
        // super is not called here. The delegate decides, and it can reach the superclass through
        // ActivitySuperDelegate.
        delegate.onBackPressed();
    }

    /**
     * Lets the coordinator decide how the task is moved to the back.
     */
    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        return delegate.moveTaskToBack(nonRoot);
    }

    @Override
    public void onDestroy() {
        // The delegate runs before super, the reverse of the other teardown callbacks.
        delegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        delegate.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onRestart() {
        delegate.onRestart();
        super.onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        delegate.onNewIntent(intent);
    }

    // -------------------------------------------------------------------------
    // Zentania API and activity-start overrides — delegated to the coordinator
    // -------------------------------------------------------------------------

    /** Returns the Zentania app id known to the coordinator. */
    @Override
    public long getZentaniaAppId() {
        return delegate.getAppId();
    }

    /** Returns true if this Activity was started by Zentania. */
    @Override
    public boolean isStartedByZentania() {
        return delegate.isMiniApp();
    }

    /**
     * Passes the dialog to the coordinator to make it Zentania compatible.
     */
    @Override
    public void makeDialogZentaniaCompatible(Dialog dialog) {
        delegate.trackDialog(dialog);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode,
            Bundle options) {
        delegate.startActivityProxied(intent, requestCode, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Both overloads take the same path. This one passes null options.
        delegate.startActivityProxied(intent, requestCode, null);
    }

// -------------------------------------------------------------------------
    // Callbacks handed to the coordinator; the super delegate calls back into
    // the superclass without re-triggering interception
    // -------------------------------------------------------------------------
    class ActivityResultForwarder implements ActivityResultListener {

        private ActivityResultForwarder() {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results obtained through the delegate reach this activity's own onActivityResult.
            ZentaniaAppCompatActivity.this.onActivityResult(requestCode, resultCode, data);
        }
    }

    class ActivitySuperDelegate implements ActivityHost {

        private ActivitySuperDelegate() {
        }

        /** Calls the superclass startActivityForResult without re-triggering mini-app interception. */
        @Override
        public void startActivityForResultWithOptions(Intent intent,
                int requestCode, Bundle options) {
            // A qualified super call. Calling this.startActivityForResult would loop back into the
            // delegate.
            ZentaniaAppCompatActivity.super.startActivityForResult(intent, requestCode, options);
        }

        /** Calls the superclass startActivityForResult without re-triggering mini-app interception. */
        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            ZentaniaAppCompatActivity.super.startActivityForResult(intent, requestCode, null);
        }

        /** Calls the superclass moveTaskToBack without re-triggering finish interception. */
        @Override
        public boolean moveTaskToBack(boolean nonRoot) {
            return ZentaniaAppCompatActivity.super.moveTaskToBack(nonRoot);
        }

        /** Calls the superclass onBackPressed without re-triggering back-press interception. */
        @Override
        public void onBackPressed() {
            ZentaniaAppCompatActivity.super.onBackPressed();
        }

        /** Calls the superclass onCreateOptionsMenu. */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return ZentaniaAppCompatActivity.super.onCreateOptionsMenu(menu);
        }
    }

}
