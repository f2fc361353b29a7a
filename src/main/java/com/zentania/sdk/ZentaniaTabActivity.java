/*
 * Tab activity that hands its lifecycle, back handling and activity starts to an
 * ActivityLifecycleDelegate. Each lifecycle override calls both super and the delegate. The two
 * inner adapters give the delegate a way back to the superclass methods and to this activity's
 * onActivityResult.
 */
package com.zentania.sdk;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * Abstract superclass for an Activity used by Zentania.
 *
 */
abstract class ZentaniaTabActivity extends TabActivity implements ZentaniaCompat {

    private ActivityLifecycleDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is assigned only here, so every other override relies on onCreate having
        // run first.
        delegate = new ActivityLifecycleDelegate(this, new SuperCallAdapter(), new ActivityResultForwarder());
        super.onCreate(savedInstanceState);
        delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    public void onBackPressed() {
        // Back presses go only to the delegate; it reaches the default behaviour through
        // SuperCallAdapter.onBackPressed.
        delegate.onBackPressed();
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // The delegate decides the result; the default behaviour is reached only through
        // SuperCallAdapter.moveTaskToBack.
        return delegate.moveTaskToBack(nonRoot);
    }

    @Override
    protected void onDestroy() {
        // The delegate is told before super here, while onPause and onStop tell it after super.
        delegate.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onRestart() {
        // As in onDestroy, the delegate runs before super.
        delegate.onRestart();
        super.onRestart();

    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        delegate.onNewIntent(newIntent);
    }

    /**
     * Returns the Zentania app id.
     *
     * @return long
     */
    @Override
    public long getZentaniaAppId() {
        return delegate.getAppId();
    }

    /**
     * Returns true if this Activity was started by Zentania, false otherwise.
     *
     * @return boolean
     */
    @Override
    public boolean isStartedByZentania() {
        return delegate.isMiniApp();
    }

    @Override
    public void makeDialogZentaniaCompatible(Dialog dialog) {
        delegate.trackDialog(dialog);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Both overloads go through the delegate; the two-argument one passes null options.
        delegate.startActivityProxied(intent, requestCode, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        delegate.startActivityProxied(intent, requestCode, null);
    }

    /**
     * Gives the delegate the superclass versions of methods this activity overrides; calling the
     * activity's own versions would re-enter the delegate and recurse.
     */
    class SuperCallAdapter implements ActivityHost {
        private SuperCallAdapter() {}

        @Override
        public boolean moveTaskToBack(boolean nonRoot) {
            return ZentaniaTabActivity.super.moveTaskToBack(nonRoot);
        }

        @Override
        public void onBackPressed() {
            ZentaniaTabActivity.super.onBackPressed();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return ZentaniaTabActivity.super.onCreateOptionsMenu(menu);
        }

        @Override
        public void startActivityForResultWithOptions(Intent intent, int requestCode, Bundle options) {
            ZentaniaTabActivity.super.startActivityForResult(intent, requestCode, options);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Uses the three-argument super with null options, the same path the two-argument
            // override takes through the delegate.
            ZentaniaTabActivity.super.startActivityForResult(intent, requestCode, null);
        }
    }

    class ActivityResultForwarder implements ActivityResultListener {
        private ActivityResultForwarder() {}

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Hands the result to this activity's onActivityResult, so a subclass overriding it
            // receives the result.
            ZentaniaTabActivity.this.onActivityResult(requestCode, resultCode, data);
        }
    }

}
