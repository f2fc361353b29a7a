package com.zentania.sdk;

import android.app.Dialog;

/**
 * Compatibility hooks for activities hosting Zentania content.
 */
interface ZentaniaCompat {

	public long getZentaniaAppId();

	public boolean isStartedByZentania();

	public void makeDialogZentaniaCompatible(Dialog dialog);
}
